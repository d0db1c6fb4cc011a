package com.teldatix.pm.utils;

import com.teldatix.pm.bean.Record;
import com.teldatix.pm.bean.User;

import java.util.ArrayList;
import java.util.List;

/** The state of the signed-in session, shared by the windows and pages. */
public class ContentManager {

	/**
	 * The !Locker server's base address; endpoint names such as
	 * {@code listRecords.php} are appended to it. Set with
	 * {@code -Dlocker.server=http://host:port/}.
	 */
	public static String server = System.getProperty("locker.server", "http://localhost:8090/");

	/** The signed-in user, or null when signed out. */
	public static User user;

	/** The key records are encrypted with. */
	public static String key;

	/** The user saved a key of their own, rather than using the built-in one. */
	public static boolean keyConfigured;

	/** The decrypted records of the last load. */
	public static List<Record> records = new ArrayList<>();

	/** Every record of the last load decrypted with {@link #key}, so records may be added. */
	public static boolean addRecordStatus;
}
