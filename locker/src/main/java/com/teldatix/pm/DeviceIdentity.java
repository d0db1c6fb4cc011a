package com.teldatix.pm;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** Who this computer is to the licence service: a lasting id and a readable name. */
final class DeviceIdentity {

	private static String id;

	private DeviceIdentity() {
	}

	/** A random id made once and kept beside the licence data, so it stays the same on this computer. */
	static synchronized String id() {
		// The method is synchronized, so two first calls cannot make and save two different ids.
		if (id == null) {
			File file = new File(LicenseStore.folder(), "device.id");
			try {
				if (file.isFile()) {
					id = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
				}
				// An empty or whitespace-only file counts as missing and gets a new id.
				if (id == null || id.isEmpty()) {
					id = UUID.randomUUID().toString();
					// The folder is created on first use. If the write fails, the catch below
					// keeps the new id for this run only.
					file.getParentFile().mkdirs();
					Files.writeString(file.toPath(), id, StandardCharsets.UTF_8);
				}
			} catch (IOException e) {
				// Unsaved, the id still holds for this run.
				com.teldatix.pm.utils.Utils.log.warn("Could not keep the device id: " + e.getMessage());
			}
		}
		return id;
	}

	/** The computer's name, as its owner knows it. */
	static String name() {
		// The environment variable is tried first, then the network host name, then a fixed label,
		// so the result is never null.
		String name = System.getenv(com.teldatix.pm.utils.Utils.isWindows() ? "COMPUTERNAME" : "HOSTNAME");
		if (name == null || name.isBlank()) {
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				name = "This computer";
			}
		}
		return name;
	}
}
