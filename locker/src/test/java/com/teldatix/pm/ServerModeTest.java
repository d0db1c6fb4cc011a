/*
 * Runs account and record tasks against a local HTTP server started once for the class, whose
 * address is put in ContentManager.server before any test starts the program. Each test opens the
 * sign-in window, switches it to Server mode and registers a fresh account through the form. It
 * then checks the outcome in the screens, in ContentManager's static user and records, or through
 * direct calls to the server's PHP paths.
 */
package com.teldatix.pm;

import static com.teldatix.pm.Gui.button;
import static com.teldatix.pm.Gui.call;
import static com.teldatix.pm.Gui.find;
import static com.teldatix.pm.Gui.register;
import static com.teldatix.pm.Gui.run;
import static com.teldatix.pm.Gui.saveRecord;
import static com.teldatix.pm.Gui.signIn;
import static com.teldatix.pm.Gui.texts;
import static com.teldatix.pm.Gui.titles;
import static com.teldatix.pm.Gui.type;
import static com.teldatix.pm.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldatix.pm.stubs.LockerServer;
import com.teldatix.pm.utils.ContentManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;

import org.json.simple.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The record and account jobs in Server mode, against the !Locker server stand-in. */
class ServerModeTest {

	private static LockerServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; url() then gives the address the program calls.
		server = LockerServer.start(0);
		ContentManager.server = server.url();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/**
	 * Selecting Server before registering makes the sign-up and every later request in the test go
	 * over HTTP.
	 */
	private static Login serverLogin() throws Exception {
		Login login = Gui.start();
		run(() -> button(login, "Server").doClick());
		return login;
	}

	@Test
	void accountJobsRunOnTheServer() throws Exception {
		Login login = serverLogin();
		register(login, "Vi", "vi", "vi@example.com", "vi-password");
		run(() -> {
			type(login, "Password", "not-the-password");
			button(login, "Sign in").doClick();
		});
		// The error is not there right after the click, so waitFor polls until the message
		// appears.
		waitFor("the error", () -> texts(login).contains("Invalid username or password"));

		Home home = signIn(login, "vi", "vi-password");
		run(() -> {
			new UpdateProfile(home, true).open(home, "profile");
			type(home, "Your full name", "Vi Server");
			button(home, "Save profile").doClick();
		});
		// The page closing, with no Save profile button left, is what marks the save as done.
		waitFor("the saved profile", () -> button(home, "Save profile") == null);
		run(() -> {
			new PasswordUI(home, true).open(home, "password");
			type(home, "At least 8 characters", "vi-password-2");
			type(home, "The same password again", "vi-password-2");
			button(home, "Change password").doClick();
		});
		waitFor("the changed password", () -> button(home, "Change password") == null);
		Gui.signOut(home);

		// Signing in with the new password proves the change reached the server, and the full name
		// in ContentManager.user proves the profile did too.
		signIn(Gui.window(Login.class), "vi", "vi-password-2");
		assertEquals("Vi Server", ContentManager.user.getFullname());
	}

	@Test
	void forgotPasswordMailsANewPasswordThatSignsIn() throws Exception {
		Login login = serverLogin();
		register(login, "Wu", "wu", "wu@example.com", "wu-password");
		PrintStream console = System.out;
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		// The new password is read from standard output, so it is captured here and restored in
		// finally even if the wait fails.
		System.setOut(new PrintStream(mail, true));
		try {
			run(() -> button(login, "Forgot password?").doClick());
			run(() -> {
				type(login, "you@example.com", "wu@example.com");
				button(login, "Send my new password").doClick();
			});
			waitFor("the page to close", () -> button(login, "Send my new password") == null);
		} finally {
			System.setOut(console);
		}
		// Takes the run of non-whitespace after the label, e.g. New password: k3Jq9x gives k3Jq9x;
		// the captured output becomes the failure message when nothing matches.
		Matcher password = Pattern.compile("New password: (\\S+)").matcher(mail.toString());
		assertTrue(password.find(), mail.toString());
		signIn(login, "wu", password.group(1));
	}

	@Test
	void recordsComeBackDecryptedAndStayWithTheirAccount() throws Exception {
		Login login = serverLogin();
		register(login, "Xu", "xu", "xu@example.com", "xu-password");
		Home home = signIn(login, "xu", "xu-password");
		saveRecord(home, "Server note", "Text", "hello");
		saveRecord(home, "Another", "Text", "bye");
		// Matching hello, a record's text rather than its title, shows the list holds decrypted
		// contents.
		run(() -> Gui.field(home, "Search your vault  (Ctrl+F)").setText("hello"));
		assertEquals(List.of("Server note"), titles(home));
		run(() -> Gui.field(home, "Search your vault  (Ctrl+F)").setText(""));

		// Deletes straight through the server, bypassing the screens; since only Server note must
		// remain afterwards, records.get(0) is the record saved second.
		call("deleteRecord.php", "id", String.valueOf(ContentManager.records.get(0).getRecordId()));
		run(() -> find(home, AbstractButton.class, b -> "Refresh (Ctrl+R)".equals(b.getToolTipText())).doClick());
		waitFor("the list without the record", () -> {
			// titles may throw while the list is being rebuilt; that counts as not ready yet.
			try {
				return titles(home).equals(List.of("Server note"));
			} catch (Exception e) {
				return false;
			}
		});
		Gui.signOut(home);

		Login other = Gui.window(Login.class);
		register(other, "Yu", "yu", "yu@example.com", "yu-password");
		Home theirs = signIn(other, "yu", "yu-password");
		// A second account sees none of the first account's records, neither in its screen nor in
		// the server's own list.
		assertEquals(List.of(), titles(theirs));
		assertEquals(0, ((JSONArray) call("listRecords.php").get("records")).size());
	}
}
