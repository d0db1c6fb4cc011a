/*
 * Holds process-wide helpers: operating-system checks on os.name, the shared logger, the current
 * AppMode, the location of data files and storage of serialized Settings. dataFile resolves a name
 * inside a platform data folder, creating the folder. On Mac and Windows, the first time a file is
 * missing it also copies one, or its .enc twin, from the working or home directory. The settings
 * methods read and write Java-serialized Settings through dataFile: one file per mode and user id
 * for the encryption settings, and one shared Settings.pm.
 */
package com.teldatix.pm.utils;

import com.teldatix.pm.bean.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

public class Utils {

	/**
	 * Lower-cased once at class load, so the checks below are plain substring tests; for example,
	 * "mac os x" contains "mac" and "linux" contains "nux".
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();

	public static boolean isWindows() {

		return (OS.indexOf("win") >= 0);

	}

	public static boolean isMac() {

		return (OS.indexOf("mac") >= 0);

	}

	public static boolean isUnix() {

		return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0);

	}

	public static boolean isSolaris() {

		return (OS.indexOf("sunos") >= 0);

	}

	public final static Logger log = Logger.getLogger("PM");

	public enum AppMode {
		LOCAL, SERVER
	};

	public static AppMode appMode = AppMode.LOCAL;   	

	/**
	 * Mac uses Library/Application Support under the home folder, and Windows uses LOCALAPPDATA,
	 * or the home folder when that is unset. Other systems use the working directory, so there the
	 * data sits wherever the app was started.
	 */
	private static File dataFolder() {
		String userHome = System.getProperty("user.home");
		if (isMac()) {
			return new File(userHome, "Library/Application Support/Northwind Studio/Locker/data");
		} else if (isWindows()) {
			String localAppData = System.getenv("LOCALAPPDATA");
			File appData = new File(localAppData != null ? localAppData : userHome, "Northwind Studio/Locker");
			return new File(appData, "data");
		} else {
			return new File(System.getProperty("user.dir", "."));
		}
	}

	/**
	 * Returns the path even when no file exists yet. A plain or .enc file already in the data
	 * folder takes priority over older copies. Throws IllegalStateException when the folder cannot
	 * be created or a copy fails.
	 */
	public static File dataFile(String fileName) {
		File file = new File(dataFolder(), fileName);
		try {
			Files.createDirectories(file.toPath().getParent());
		} catch (IOException e) {
			log.error("Could not create !Locker data folder " + file.getParent(), e);
			throw new IllegalStateException("Could not create !Locker data folder.", e);
		}

		if (file.isFile() || new File(file.getPath() + ".enc").isFile()) {
			return file;
		}

		// Copy a file left in the working or home directory into the data folder
		if (isMac() || isWindows()) {
			File[] legacyCandidates = new File[] {
					new File(System.getProperty("user.dir", "."), fileName),
					new File(System.getProperty("user.home", "."), fileName)
			};
			for (File legacyFile : legacyCandidates) {
				// Skips a candidate that is the target itself, for example when the working
				// directory is the data folder.
				if (legacyFile.equals(file)) {
					continue;
				}
				File legacyEncryptedFile = new File(legacyFile.getPath() + ".enc");
				// The plain file is preferred over its .enc twin, and the copy keeps the .enc
				// suffix so the file's encrypted state carries over.
				File migrationSource = legacyFile.isFile() ? legacyFile : legacyEncryptedFile.isFile() ? legacyEncryptedFile : null;
				if (migrationSource != null) {
					try {
						Files.createDirectories(file.toPath().getParent());
						File migrationTarget = migrationSource.getName().endsWith(".enc")
								? new File(file.getPath() + ".enc") : file;
						// An existing target is left as is, and the first candidate found still
						// ends the search.
						if (!migrationTarget.exists()) {
							Files.copy(migrationSource.toPath(), migrationTarget.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
						}
					} catch (IOException e) {
						log.error("Could not migrate app data file " + migrationSource.getAbsolutePath(), e);
						throw new IllegalStateException("Could not migrate !Locker data.", e);
					}
					return file;
				}
			}
		}
		return file;
	}

	public static Settings fetchSettings() {

		// The name joins mode and user id; for example, mode LOCAL and user id 5 give
		// Settings_LOCAL5.pm. Returns null when the file is missing or cannot be read, after
		// logging the error.
		File settingsFile = dataFile("Settings_" + appMode.name() + ContentManager.user.getUserId() + ".pm");
		Settings settings = null;
		if (settingsFile.exists()) {
			try (FileInputStream fi = new FileInputStream(settingsFile);
					ObjectInputStream oi = new ObjectInputStream(fi)) {
				settings = (Settings) oi.readObject();
			} catch (Exception e) {
				Utils.log.error(e);
			}
		}
		return settings;
	}

	/**
	 * Writes to a temporary file in the same folder and moves it over the target, atomically where
	 * the file system allows, so an interrupted write leaves the previous file in place. The
	 * finally block removes the temporary file if the move did not happen. ContentManager.key and
	 * keyConfigured change only after a successful save.
	 */
	public static void updateSettings(Settings appSettings) throws IOException {

		File settingsFile = dataFile("Settings_" + appMode.name() + ContentManager.user.getUserId() + ".pm");
		Path settingsDir = settingsFile.toPath().getParent();
		File temporarySettings = Files.createTempFile(settingsDir, "locker-settings-", ".tmp").toFile();
		try {
			try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(temporarySettings))) {
				oos.writeObject(appSettings);
			}
			try {
				Files.move(temporarySettings.toPath(), settingsFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(temporarySettings.toPath(), settingsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			Utils.log.error("Could not save !Locker encryption settings.", e);
			throw e;
		} finally {
			Files.deleteIfExists(temporarySettings.toPath());
		}
		if (appSettings != null && appSettings.getPassword() != null) {
			ContentManager.key = appSettings.getPassword();
			ContentManager.keyConfigured = true;
		}
	}

	/**
	 * Shared by all users, and read by closeConnection. Returns null when Settings.pm is missing
	 * or cannot be deserialized.
	 */
	public static Settings fetchSettingsTheme() {

		File settingsFile = dataFile("Settings.pm");
		Settings appSettings = null;
		if (settingsFile.exists()) {
			try (FileInputStream fi = new FileInputStream(settingsFile);
					ObjectInputStream oi = new ObjectInputStream(fi)) {
				appSettings = (Settings) oi.readObject();
			} catch (Exception e) {
				Utils.log.error(e);
			}
		}

		return appSettings;
	}

	/**
	 * Overwrites Settings.pm in place and, unlike updateSettings, only logs errors instead of
	 * throwing them.
	 */
	public static void updateSettingsTheme(Settings appSettings) {

		try {
			File settingsFile = dataFile("Settings.pm");

			if (!settingsFile.exists()) {
				try {
					settingsFile.createNewFile();
				} catch (IOException e) {
					Utils.log.error(e);
				}
			}
			try (FileOutputStream fos = new FileOutputStream(settingsFile);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(appSettings);
			}
		} catch (Exception e) {
			Utils.log.error(e);
		}
	}
}
