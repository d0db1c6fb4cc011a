package com.teldatix.pm;

import java.awt.Color;

/** The brand colours and the addresses !Locker talks to. */
final class AppInfo {

	/** The !Locker gold. */
	static final Color GOLD = new Color(0xC9A008);
	/** The gold on dark surfaces. */
	static final Color GOLD_BRIGHT = new Color(0xF0C93A);
	/** The gold for text and marks on light surfaces. */
	static final Color GOLD_DEEP = new Color(0x8F7000);
	static final Color IRIS = new Color(0x6A4DFF);
	/** The night ink: dark text on gold, and the night backdrop. */
	static final Color INK = new Color(0x1C1830);

	private AppInfo() {
	}

	/** The licence service's base address; set with {@code -Dlocker.license.api=http://host:port}. */
	static String licenseApi() {
		// Read on every call. With no property set, it is port 8091 on this computer.
		return System.getProperty("locker.license.api", "http://localhost:8091");
	}
}
