/*
 * Header row of a sectioned list: it holds a fixed title and always answers isSection with true.
 */
package com.telrator.accuradio;

public class SectionItem implements Item {
	private final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isSection() {
		return true;
	}
}
