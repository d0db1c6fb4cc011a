package com.teldatix.pm.bean;

/** One field of a record: a name and its value. */
public class Item {

	private final Long recordId;
	private final String property;
	private final String value;

	/**
	 * Any argument may be null; ViewDetails turns a null property or value into an empty string.
	 */
	public Item(Long recordId, String property, String value) {
		this.recordId = recordId;
		this.property = property;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getValue() {
		return value;
	}
}
