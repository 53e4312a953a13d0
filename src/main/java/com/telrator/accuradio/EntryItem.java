/*
 * Immutable entry row data for EntryAdapter; because isSection returns false, the adapter casts an
 * item to EntryItem. The constructor takes coid before oldid, and image fifth.
 */
package com.telrator.accuradio;

public class EntryItem implements Item{
	public final String name;
	public final String description;
	public final String image;
    public final String oldid;
    public final String coid;
    public final String copyNeeded;
    public final String url_name;



    public EntryItem(String name, String description, String coid,String oldid, String image,String copyNeeded,String url_name) {
		this.name = name;
        this.description = description;
        this.coid = coid;
        this.oldid = oldid;
        this.image = image;
        this.copyNeeded = copyNeeded;
        this.url_name = url_name;
        }
	
	@Override
	public boolean isSection() {
		return false;
	}

}
