/*
 * Holds the signed-in account's details: the username is fixed when the object is built, while the
 * full name and e-mail can change later. The id stays 0 until setUserId is called.
 */
package com.teldatix.pm.bean;

/** The signed-in account. */
public class User {

	private long userId;
	private String fullname;
	private final String username;
	private String email;

	public User(String fullname, String username, String email) {
		this.fullname = fullname;
		this.username = username;
		this.email = email;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
