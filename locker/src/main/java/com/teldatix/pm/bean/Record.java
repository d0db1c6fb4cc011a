/*
 * Holds a record's id and title, with its item list supplied afterwards through setItems; until
 * that call getItems returns null.
 */
package com.teldatix.pm.bean;

import java.util.List;

/** A decrypted record: its title and its fields. */
public class Record {

	private final Long recordId;
	private final String title;
	private List<Item> items;

	public Record(Long recordId, String title) {
		this.recordId = recordId;
		this.title = title;
	}

	public Long getRecordId() {
		return recordId;
	}

	public String getTitle() {
		return title;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}
}
