package com.telrator.accuradio;

/**
 * A row of EntryAdapter's lists: a section header or an entry.
 */
public interface Item {
	boolean isSection();
}
