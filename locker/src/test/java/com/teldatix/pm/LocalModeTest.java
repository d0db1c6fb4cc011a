/*
 * Drives the program in Local mode through Gui, the way a user would: the mode buttons, account
 * creation, sign-in, records, the encryption key, the profile, the password and sign-out. Each
 * test starts the program afresh, with either start or newUser, because the session lives in
 * ContentManager's static fields. Each test acts on the windows from the event thread and waits
 * for answers that come back from the background worker. It then checks what the windows show,
 * what ContentManager holds, or what the store returns through Gui.call. Records are saved by
 * building the record page directly, because Home's own buttons open the licence page without Pro.
 */
package com.teldatix.pm;

import static com.teldatix.pm.Gui.button;
import static com.teldatix.pm.Gui.call;
import static com.teldatix.pm.Gui.edt;
import static com.teldatix.pm.Gui.field;
import static com.teldatix.pm.Gui.find;
import static com.teldatix.pm.Gui.newUser;
import static com.teldatix.pm.Gui.register;
import static com.teldatix.pm.Gui.run;
import static com.teldatix.pm.Gui.saveRecord;
import static com.teldatix.pm.Gui.signIn;
import static com.teldatix.pm.Gui.start;
import static com.teldatix.pm.Gui.texts;
import static com.teldatix.pm.Gui.titles;
import static com.teldatix.pm.Gui.type;
import static com.teldatix.pm.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldatix.pm.bean.Settings;
import com.teldatix.pm.utils.ContentManager;
import com.teldatix.pm.utils.EncryptionUtils;
import com.teldatix.pm.utils.Utils;
import com.teldatix.pm.utils.Utils.AppMode;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** The jobs of the program in Local mode, from the sign-in window on. */
class LocalModeTest {

	/**
	 * Builds a settings page on Home and opens it there, with no menu involved.
	 */
	private static void openSettings(Home home) throws Exception {
		run(() -> new SettingsUI(home, true).open(home, "settings"));
	}

	/**
	 * Types the same key into both fields and saves; each caller checks or waits for the outcome
	 * itself.
	 */
	private static void saveKey(Home home, String key) throws Exception {
		run(() -> {
			type(home, "Your encryption key", key);
			type(home, "The same key again", key);
			button(home, "Save key").doClick();
		});
	}

	@Test
	void modeButtonsChooseWhereRecordsAreKept() throws Exception {
		Login login = start();
		// Each mode button stores its mode in the settings at once, as fetchSettingsTheme reads
		// back, and changes the line that says where records are kept; clicking Local last leaves
		// the saved mode as Local.
		run(() -> button(login, "Server").doClick());
		assertEquals(AppMode.SERVER, Utils.fetchSettingsTheme().getMode());
		assertTrue(edt(() -> texts(login)).contains("On the !Locker server"));
		run(() -> button(login, "Local").doClick());
		assertEquals(AppMode.LOCAL, Utils.fetchSettingsTheme().getMode());
		assertTrue(edt(() -> texts(login)).contains("On this computer"));
	}

	@Test
	void createAccountChecksTheFormThenAddsTheUser() throws Exception {
		Login login = start();
		run(() -> button(login, "Create an account").doClick());
		// Each row holds the name, username, e-mail, password and confirmation, then the message
		// the form must show; each row breaks one rule, such as the empty name in the first row.
		String[][] refused = {
			{"", "cy", "cy@example.com", "password1", "password1", "Fill in your name"},
			{"Cy", "cy", "not-an-address", "password1", "password1", "Enter a valid e-mail address."},
			{"Cy", "cy", "cy@example.com", "short", "short", "Use at least 8 characters"},
			{"Cy", "cy", "cy@example.com", "password1", "password2", "The two passwords are not the same."},
		};
		for (String[] form : refused) {
			run(() -> {
				type(login, "Your full name", form[0]);
				type(login, "Choose a username", form[1]);
				type(login, "you@example.com", form[2]);
				type(login, "At least 8 characters", form[3]);
				type(login, "The same password again", form[4]);
				button(login, "Create account").doClick();
			});
			// The message is checked right after the click with no wait, so these form rules must
			// be applied within the click itself, before any request is sent.
			assertTrue(edt(() -> texts(login)).contains(form[5]), form[5]);
		}
		// Returns to sign-in first, because register opens the Create an account page itself.
		run(() -> button(login, "\u2039  Back to sign in").doClick());
		register(login, "Cy", "cy", "cy@example.com", "password1");
		// authenticate.php answers with a user object whose name is the registered full name; any
		// other answer gives null and fails the assertion.
		assertEquals("Cy", call("authenticate.php", "username", "cy", "password", "password1")
				.get("user") instanceof JSONObject user ? user.get("name") : null);

		// Registering the same username again passes the form checks, but the store refuses it;
		// that answer comes back from the worker, so this case waits for it.
		run(() -> button(login, "Create an account").doClick());
		run(() -> {
			type(login, "Your full name", "Cy Two");
			type(login, "Choose a username", "cy");
			type(login, "you@example.com", "cy@example.com");
			type(login, "At least 8 characters", "password1");
			type(login, "The same password again", "password1");
			button(login, "Create account").doClick();
		});
		waitFor("the taken username", () -> texts(login).contains("Username already exists"));
	}

	@Test
	void signInRefusesAWrongPasswordThenOpensTheVault() throws Exception {
		Login login = start();
		register(login, "Di", "di", "di@example.com", "password1");
		run(() -> {
			type(login, "Username", "di");
			type(login, "Password", "password2");
			button(login, "Sign in").doClick();
		});
		waitFor("the error", () -> texts(login).contains("Invalid username or password"));
		// A refused sign-in also empties the password field.
		assertEquals("", edt(() -> field(login, "Password").getText()));

		Home home = signIn(login, "di", "password1");
		// Signing in sets ContentManager.user for the session.
		assertEquals("di", ContentManager.user.getUsername());
		assertTrue(edt(() -> texts(home)).contains("Records"));
	}

	@Test
	void aUserWithoutEmailIsAskedToCompleteTheProfile() throws Exception {
		Login login = start();
		// The account is made by a direct request with no e-mail, which the Create an account form
		// would not allow, so that sign-in triggers the profile prompt.
		call("registerUser.php", "name", "Ed", "username", "ed", "password", "password1");
		Home home = signIn(login, "ed", "password1");
		waitFor("the profile toast", () -> find(home.getLayeredPane(), Toast.class, t -> true) != null);
		Toast toast = edt(() -> find(home.getLayeredPane(), Toast.class, t -> true));
		// Toast's title and text fields are read through reflection with setAccessible, so
		// renaming either field breaks this test.
		Field title = Toast.class.getDeclaredField("title");
		Field text = Toast.class.getDeclaredField("text");
		title.setAccessible(true);
		text.setAccessible(true);
		assertEquals("Complete your profile", title.get(toast));
		assertTrue(((String) text.get(toast)).contains("Add your e-mail address under Profile"));
	}

	@Test
	void recordsAreListedByTitleAndSearched() throws Exception {
		Home home = newUser("fay");
		// The records are saved as zeta, Alpha, beta bank and listed by title as Alpha, beta bank,
		// zeta.
		saveRecord(home, "zeta", "Password", "s3cret");
		saveRecord(home, "Alpha", "PIN", "1234");
		saveRecord(home, "beta bank", "Account", "9876");
		assertEquals(List.of("Alpha", "beta bank", "zeta"), titles(home));

		// Each search matches one of the three records: by title in a different case (ALPHA), by
		// field name (account finds Account), and by part of a value (s3cr finds s3cret); the
		// count then reads 1 of 3.
		String[][] searches = {{"ALPHA", "Alpha"}, {"account", "beta bank"}, {"s3cr", "zeta"}};
		for (String[] search : searches) {
			run(() -> Gui.field(home, "Search your vault  (Ctrl+F)").setText(search[0]));
			assertEquals(List.of(search[1]), titles(home));
			assertTrue(edt(() -> texts(home)).contains("1 of 3"));
		}
		// A search with no match shows a message that quotes the search text in curly quotes.
		run(() -> Gui.field(home, "Search your vault  (Ctrl+F)").setText("nothing"));
		assertTrue(edt(() -> texts(home)).contains("No records match \u201cnothing\u201d."));

		// A title filter in the request's params lists only the records whose stored title has it.
		Object stored = ((JSONObject) ((JSONArray) call("listRecords.php").get("records")).get(0)).get("title");
		// The stored titles are encrypted, so the filter uses the stored form taken from the first
		// listed record and is sent as JSON text in the params field; the answer must contain only
		// that record.
		JSONArray found = (JSONArray) call("listRecords.php", "params", "{\"title\":\"" + stored + "\"}").get("records");
		assertEquals(List.of(stored), found.stream().map(r -> ((JSONObject) r).get("title")).toList());
	}

	@Test
	void viewMasksSecretsAndCopiesAValue() throws Exception {
		Home home = newUser("gus");
		saveRecord(home, "Mail", "Username", "gus.g", "Password", "hunter22");
		// Selecting the first entry opens the record page, which shows the username but masks the
		// password.
		run(() -> find(home, JList.class, l -> true).setSelectedIndex(0));
		waitFor("the record page", () -> texts(home).contains("gus.g"));
		assertFalse(edt(() -> texts(home)).contains("hunter22"));

		// Buttons are found by tooltips built from the field name, here Password; Copy places the
		// plain value on the system clipboard.
		run(() -> find(home, AbstractButton.class, b -> "Show Password".equals(b.getToolTipText())).doClick());
		assertTrue(edt(() -> texts(home)).contains("hunter22"));
		run(() -> find(home, AbstractButton.class, b -> "Copy Password".equals(b.getToolTipText())).doClick());
		assertEquals("hunter22", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void addRecordRefusesNoTitleThenSavesItEncrypted() throws Exception {
		Home home = newUser("hal");
		// The page starts with one field row, so adding a row and removing it leaves one Value
		// field; saving without a title shows the error and saves nothing.
		run(() -> {
			new AddRecord(home, true).open(home, "record");
			button(home, "+  Add a field").doClick();
			find(home, AbstractButton.class, b -> "Remove this field".equals(b.getToolTipText())).doClick();
			button(home, "Save record").doClick();
		});
		assertTrue(edt(() -> texts(home)).contains("Enter a title."));
		assertEquals(1, Gui.all(home, "Value").size());
		run(() -> button(home, "Cancel").doClick());

		saveRecord(home, "Bank", "IBAN", "DE00 1234");
		JSONObject stored = (JSONObject) ((JSONArray) call("listRecords.php").get("records")).get(0);
		// The store keeps the title encrypted, and it decrypts with the session key back to the
		// typed title.
		assertNotEquals("Bank", stored.get("title"));
		assertEquals("Bank", EncryptionUtils.decrypt((String) stored.get("title"), ContentManager.key));

		// The answer to a save names the record it saved.
		String id = String.valueOf(((JSONObject) call("insertRecord.php", "title", "Second", "items", "[]",
				"created_by", String.valueOf(ContentManager.user.getUserId())).get("pm_record")).get("id"));
		assertTrue(((JSONArray) call("listRecords.php").get("records")).stream().anyMatch(r ->
				id.equals(((JSONObject) r).get("id")) && "Second".equals(((JSONObject) r).get("title"))));
	}

	@Test
	void editRecordSavesTheChanges() throws Exception {
		Home home = newUser("ida");
		saveRecord(home, "Phone", "PIN", "1111");
		run(() -> {
			// loadRecord fills the page from the existing record, so saving replaces that record
			// instead of adding one.
			AddRecord page = new AddRecord(home, true);
			page.loadRecord(ContentManager.records.get(0));
			page.open(home, "record");
			type(home, "For example, Bank account", "Phone (old)");
			Gui.all(home, "Value").get(0).setText("2222");
			button(home, "Save record").doClick();
		});
		waitFor("the edited record", () -> {
			try {
				return titles(home).equals(List.of("Phone (old)"));
			} catch (Exception e) {
				return false;
			}
		});
		// The reloaded record carries the new value, 2222 instead of 1111.
		assertEquals("2222", ContentManager.records.get(0).getItems().get(0).getValue());
	}

	@Test
	void deleteRecordRemovesIt() throws Exception {
		Home home = newUser("jo");
		saveRecord(home, "Old", "Note", "x");
		saveRecord(home, "Kept", "Note", "y");
		// Records are listed by title as Kept, Old, so index 1 is Old; it is deleted by a direct
		// request, and the list changes only after Refresh.
		call("deleteRecord.php", "id", String.valueOf(ContentManager.records.get(1).getRecordId()));
		run(() -> find(home, AbstractButton.class, b -> "Refresh (Ctrl+R)".equals(b.getToolTipText())).doClick());
		waitFor("the list without the record", () -> {
			try {
				return titles(home).equals(List.of("Kept"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	void addEditAndDeleteOpenTheLicencePageWithoutPro() throws Exception {
		Home home = newUser("kim");
		saveRecord(home, "Mine", "Note", "z");
		Long id = ContentManager.records.get(0).getRecordId();
		// Home's own New record, edit and delete actions each open the licence page without a Save
		// record button; Close leaves that page before the next action.
		for (Runnable change : new Runnable[] {() -> button(home, "New record").doClick(),
				() -> home.editRecord(id), () -> home.deleteRecord(id)}) {
			run(change);
			assertTrue(edt(() -> texts(home)).contains("!Locker Pro"));
			assertNull(edt(() -> button(home, "Save record")));
			run(() -> button(home, "Close").doClick());
		}
		// The delete attempt went no further than the licence page, so the record is still listed.
		assertEquals(List.of("Mine"), titles(home));
	}

	@Test
	void refreshShowsRecordsSavedMeanwhile() throws Exception {
		Home home = newUser("lou");
		// The record is stored by a direct request, with its title encrypted under the session
		// key, so Home's list stays empty until Refresh reloads it.
		call("insertRecord.php", "id", "0", "title", EncryptionUtils.encrypt("Later", ContentManager.key),
				"created_by", String.valueOf(ContentManager.user.getUserId()), "items", "[]");
		assertEquals(List.of(), titles(home));
		run(() -> find(home, AbstractButton.class, b -> "Refresh (Ctrl+R)".equals(b.getToolTipText())).doClick());
		waitFor("the new record", () -> {
			try {
				return titles(home).equals(List.of("Later"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	void encryptionKeyIsSetChangedOnlyWithProAndAMismatchNeedsTheRightKey() throws Exception {
		Home home = newUser("max");
		openSettings(home);
		saveKey(home, "first key");
		// keyConfigured turns true once the key is saved, and the per-user settings then return
		// it.
		waitFor("the saved key", () -> ContentManager.keyConfigured);
		assertEquals("first key", Utils.fetchSettings().getPassword());
		// Reading the settings leaves none of their files open.
		try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
			assertTrue(open.noneMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().endsWith(".pm");
				} catch (IOException gone) {
					return false;
				}
			}));
		}

		saveRecord(home, "Safe", "Code", "42");
		// Once a record is stored under the first key, changing the key needs Pro: the page says
		// so and the saved key stays the same.
		openSettings(home);
		saveKey(home, "second key");
		assertTrue(edt(() -> texts(home)).contains("needs !Locker Pro"));
		assertEquals("first key", Utils.fetchSettings().getPassword());

		// Saved settings hold a key that does not match, so after a new start and sign-in the
		// records fail to decrypt and Home shows them as locked.
		Settings wrong = new Settings();
		wrong.setPassword("not the key");
		Utils.updateSettings(wrong);
		Home locked = signIn(start(), "max", "max-password");
		assertTrue(edt(() -> texts(locked)).contains("Your records are locked."));
		openSettings(locked);
		// A key that does not decrypt the records is refused with a message; the right key then
		// loads the one record again.
		saveKey(locked, "guess");
		waitFor("the refusal", () -> texts(locked).contains("This key does not open your records."));
		saveKey(locked, "first key");
		// The reload after the refusal may still be under way, so the key is written after it.
		waitFor("the records under the saved key", () -> ContentManager.records.size() == 1
				&& "first key".equals(Utils.fetchSettings().getPassword()));
		// The record's field decrypts under the restored key to its saved value, 42.
		assertEquals("42", ContentManager.records.get(0).getItems().get(0).getValue());
	}

	@Test
	void profileChecksTheFormThenSaves() throws Exception {
		Home home = newUser("ned");
		run(() -> new UpdateProfile(home, true).open(home, "profile"));
		run(() -> {
			// A name of one space is refused as empty; then an address without a domain is
			// refused.
			type(home, "Your full name", " ");
			button(home, "Save profile").doClick();
		});
		assertTrue(edt(() -> texts(home)).contains("Enter your full name."));
		run(() -> {
			type(home, "Your full name", "Ned Stone");
			type(home, "you@example.com", "ned@");
			button(home, "Save profile").doClick();
		});
		assertTrue(edt(() -> texts(home)).contains("Enter a valid e-mail address."));
		run(() -> {
			type(home, "you@example.com", "ned@stone.example");
			button(home, "Save profile").doClick();
		});
		// A valid save updates the session's user, and a new authenticate.php request returns the
		// new e-mail from the store.
		waitFor("the saved profile", () -> "Ned Stone".equals(ContentManager.user.getFullname()));
		JSONObject user = (JSONObject) call("authenticate.php", "username", "ned", "password", "ned-password").get("user");
		assertEquals("ned@stone.example", user.get("email"));
	}

	@Test
	void passwordChecksTheFormAndTheNewOneSignsIn() throws Exception {
		Home home = newUser("oz");
		run(() -> new PasswordUI(home, true).open(home, "password"));
		// Each row holds the new password, its confirmation and the expected message; a single
		// space is refused as no password at all.
		String[][] refused = {{" ", " ", "Enter a new password."}, {"short", "short", "Use at least 8 characters."},
				{"password1", "password2", "The two passwords are not the same."}};
		for (String[] form : refused) {
			run(() -> {
				type(home, "At least 8 characters", form[0]);
				type(home, "The same password again", form[1]);
				button(home, "Change password").doClick();
			});
			assertTrue(edt(() -> texts(home)).contains(form[2]), form[2]);
		}
		run(() -> {
			type(home, "At least 8 characters", "new password");
			type(home, "The same password again", "new password");
			button(home, "Change password").doClick();
		});
		// On success the page closes; a new start then signs in with the new password.
		waitFor("the page to close", () -> button(home, "Change password") == null);
		signIn(start(), "oz", "new password");
		assertEquals("oz", ContentManager.user.getUsername());
	}

	@Test
	void signOutReturnsToTheSignInWindow() throws Exception {
		// signOut confirms the question and waits for the sign-in window, after which the session
		// has no user.
		Gui.signOut(newUser("pat"));
		assertNull(ContentManager.user);
	}

	@Test
	void forgotPasswordInLocalModeSaysSoInPlace() throws Exception {
		Login login = start();
		run(() -> button(login, "Forgot password?").doClick());
		run(() -> {
			type(login, "you@example.com", "nobody");
			button(login, "Send my new password").doClick();
		});
		// An address without @ fails the form check, so no request is made.
		assertTrue(edt(() -> texts(login)).contains("Enter a valid e-mail address."));
		run(() -> {
			type(login, "you@example.com", "nobody@example.com");
			button(login, "Send my new password").doClick();
		});
		// A valid address reaches the request, and HttpUtils turns the null answer from the local
		// store into the message that this needs the server.
		waitFor("the message", () -> texts(login).contains("not available in Local mode"));
	}
}
