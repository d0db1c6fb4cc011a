package com.teldatix.pm.bean;

import com.teldatix.pm.utils.Utils.AppMode;

import java.io.Serializable;

/**
 * What !Locker keeps between runs. {@code Settings.pm} holds the storage mode
 * and whether the local database is encrypted at rest; the per-user
 * {@code Settings_<MODE><userId>.pm} holds that user's encryption key.
 */
public class Settings implements Serializable {

	/**
	 * The version stays fixed so that saved files still deserialize; changing it makes existing
	 * files fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/** The user's encryption key for records. */
	private String password;
	private AppMode mode;
	/** The local database file is encrypted at rest. */
	private boolean encrypted;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public AppMode getMode() {
		return mode;
	}

	public void setMode(AppMode mode) {
		this.mode = mode;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
