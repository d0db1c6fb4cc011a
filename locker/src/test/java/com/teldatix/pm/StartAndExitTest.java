package com.teldatix.pm;

import static com.teldatix.pm.Gui.button;
import static com.teldatix.pm.Gui.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldatix.pm.utils.SQLiteUtils;
import com.teldatix.pm.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/** The program's start, and Exit leaving the local database encrypted for the next start. */
class StartAndExitTest {

	@Test
	void startOpensSignInWithTheSavedThemeAndLicenceStateInLocalMode() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(ThemeManager.class);
		// This saved theme class name must come up as the theme named "Graphite". Finally removes
		// it again, so other tests start with the default.
		prefs.put("theme.className", "com.formdev.flatlaf.FlatDarculaLaf");
		// A licence last verified tomorrow: this computer's clock is behind it.
		File saved = new File(LicenseStore.folder(), "license.json");
		saved.getParentFile().mkdirs();
		// The licence check time is now plus one day in epoch seconds, e.g. now + 86400.
		Files.writeString(saved.toPath(), "{\"session\":\"\",\"clock\":"
				+ Instant.now().plus(Duration.ofDays(1)).getEpochSecond() + "}");
		try {
			Login login = Gui.start();
			assertEquals("Graphite", ThemeManager.getCurrentTheme().getName());
			assertTrue(LicenseManager.get().clockTurnedBack());
			assertTrue(edt(() -> button(login, "Local").isSelected()));
			// Local mode opens the plain database file in the working directory.
			assertTrue(new File("pw_mngr.db").isFile());
		} finally {
			prefs.remove("theme.className");
			saved.delete();
		}
	}

	@Test
	void exitLeavesTheDatabaseEncryptedAndTheNextStartOpensIt() throws Exception {
		Gui.register(Gui.start(), "Una", "una", "una@example.com", "una-password");
		// What Exit and closing the sign-in window do before the process ends.
		SQLiteUtils.closeConnection();
		assertTrue(new File("pw_mngr.db.enc").isFile());
		assertFalse(new File("pw_mngr.db").exists());
		assertTrue(Utils.fetchSettingsTheme().isEncrypted());

		// The next start is a new process, without the old connection.
		Field connection = SQLiteUtils.class.getDeclaredField("conn");
		connection.setAccessible(true);
		connection.set(null, null);
		Gui.signIn(Gui.start(), "una", "una-password");
		// The start decrypts the database again and removes the encrypted copy.
		assertFalse(new File("pw_mngr.db.enc").exists());
	}
}
