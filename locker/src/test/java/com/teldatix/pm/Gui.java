package com.teldatix.pm;

import static org.junit.jupiter.api.Assertions.fail;

import com.formdev.flatlaf.FlatClientProperties;
import com.teldatix.pm.bean.Record;
import com.teldatix.pm.utils.HttpUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.json.simple.JSONObject;

/** Drives the program's windows in tests, on the event thread, the way a user would. */
@SuppressWarnings("unchecked")
final class Gui {

	private Gui() {
	}

	/**
	 * Runs the task on the event thread and returns its result. Called from the event thread it
	 * runs directly, since invokeAndWait throws there. An exception from the task is rethrown on
	 * the caller's thread.
	 */
	static <T> T edt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	static void run(Runnable task) throws Exception {
		edt(() -> {
			task.run();
			return null;
		});
	}

	/** Waits up to ten seconds for {@code condition}, checked on the event thread. */
	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Checks every 50 ms until ten seconds have passed.
		long end = System.currentTimeMillis() + 10_000;
		while (!edt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				// What the windows show tells why.
				for (Window window : Window.getWindows()) {
					if (window.isShowing()) {
						System.err.println(window.getClass().getSimpleName() + ":\n" + edt(() -> texts(window)));
					}
				}
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** The first showing component of {@code type} under {@code root} that matches. */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		return find(root, type, match, true);
	}

	/**
	 * With showing false, hidden components count too. The search is depth-first, and each child
	 * is checked before its own children.
	 */
	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match, boolean showing) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && (child.isShowing() || !showing) && match.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container nested) {
				T found = find(nested, type, match, showing);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The text field with this placeholder. */
	static JTextComponent field(Container root, String placeholder) {
		return find(root, JTextComponent.class,
				f -> placeholder.equals(f.getClientProperty(FlatClientProperties.PLACEHOLDER_TEXT)));
	}

	/**
	 * Sets the text directly, without key events. Fails if no field has this placeholder.
	 */
	static void type(Container root, String placeholder, String text) {
		field(root, placeholder).setText(text);
	}

	/** All text showing under {@code root}, for checking what the user reads. */
	static String texts(Container root) {
		StringBuilder all = new StringBuilder();
		for (Component child : root.getComponents()) {
			if (!child.isShowing()) {
				continue;
			}
			if (child instanceof JLabel label) {
				all.append(label.getText()).append('\n');
			} else if (child instanceof JTextComponent text && !text.isEditable()) {
				all.append(text.getText()).append('\n');
			}
			if (child instanceof Container nested) {
				all.append(texts(nested));
			}
		}
		return all.toString();
	}

	static <T extends Window> T window(Class<T> type) {
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isShowing()) {
				return type.cast(window);
			}
		}
		return null;
	}

	/**
	 * Answers the next message or confirmation with {@code option} once it shows, and gives the
	 * message it showed.
	 */
	static String answer(int option) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end) {
			String message = edt(() -> {
				for (Window window : Window.getWindows()) {
					// Only a JOptionPane inside a showing dialog counts. Setting its value closes
					// the pane's dialog.
					JOptionPane pane = window instanceof JDialog && window.isShowing()
							? find((JDialog) window, JOptionPane.class, p -> true) : null;
					if (pane != null) {
						pane.setValue(option);
						return String.valueOf(pane.getMessage());
					}
				}
				return null;
			});
			if (message != null) {
				return message;
			}
			Thread.sleep(50);
		}
		// fail always throws; the return only satisfies the compiler.
		return fail("No message was shown");
	}

	private static boolean cleaned;

	/**
	 * Starts the program as its users do; the first start in a test run begins without the data
	 * an earlier test class left in the working folder.
	 */
	static Login start() throws Exception {
		// Deletes files, not folders, in the working folder, once per JVM. On systems other than
		// macOS and Windows that folder holds the database and settings.
		if (!cleaned) {
			for (File file : new File(System.getProperty("user.dir")).listFiles(File::isFile)) {
				file.delete();
			}
			cleaned = true;
		}
		// Closes old windows first, so window(Login.class) finds the new one.
		closeAll();
		Login.main(new String[0]);
		waitFor("the sign-in window", () -> window(Login.class) != null);
		return edt(() -> window(Login.class));
	}

	/** Sends a request through HttpUtils, as the pages do, and gives the answer or fails with its message. */
	static JSONObject call(String endpoint, String... fields) throws Exception {
		JSONObject body = new JSONObject();
		// Name, value pairs; an odd count throws.
		for (int i = 0; i < fields.length; i += 2) {
			body.put(fields[i], fields[i + 1]);
		}
		CompletableFuture<JSONObject> answer = new CompletableFuture<>();
		run(() -> HttpUtils.call(endpoint, body, null, answer::complete,
				message -> answer.completeExceptionally(new IllegalStateException(message))));
		// An error message arrives as the cause of an ExecutionException. No answer within ten
		// seconds throws TimeoutException.
		return answer.get(10, TimeUnit.SECONDS);
	}

	/** The titles the records list shows, in its order. */
	static List<String> titles(Home home) throws Exception {
		return edt(() -> {
			// The list is there even while the empty-state text shows in its place.
			JList<?> list = find(home, JList.class, l -> true, false);
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < list.getModel().getSize(); i++) {
				titles.add(((Record) list.getModel().getElementAt(i)).getTitle());
			}
			return titles;
		});
	}

	/**
	 * Saves a new record on the record page, as Home opens it behind the licence gate; fields
	 * are name, value pairs.
	 */
	static void saveRecord(Home home, String title, String... fields) throws Exception {
		run(() -> {
			AddRecord page = new AddRecord(home, true);
			page.setRecordId(0L);
			page.open(home, "record");
			type(home, "For example, Bank account", title);
			// One click for every pair after the first, since the page is expected to show one row
			// already. For example, six strings (three pairs) give two clicks.
			for (int i = 2; i < fields.length; i += 2) {
				button(home, "+  Add a field").doClick();
			}
			List<JTextComponent> names = all(home, "Field name, e.g. Password");
			List<JTextComponent> values = all(home, "Value");
			for (int i = 0; i < fields.length; i += 2) {
				names.get(i / 2).setText(fields[i]);
				values.get(i / 2).setText(fields[i + 1]);
			}
			button(home, "Save record").doClick();
		});
		// Saving goes through HttpUtils off the event thread, so the test waits for the list to
		// show the title. An error while the list is being built counts as not yet.
		waitFor("the saved record", () -> {
			try {
				return titles(home).contains(title);
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Every showing text field with this placeholder, top to bottom. */
	static List<JTextComponent> all(Container root, String placeholder) {
		List<JTextComponent> found = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (child instanceof JTextComponent field && child.isShowing()
					&& placeholder.equals(field.getClientProperty(FlatClientProperties.PLACEHOLDER_TEXT))) {
				found.add(field);
			} else if (child instanceof Container nested) {
				found.addAll(all(nested, placeholder));
			}
		}
		return found;
	}

	/** Closes every window, as after the end of a test. */
	static void closeAll() throws Exception {
		run(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	/** Creates an account on the sign-in window's Create an account page. */
	static void register(Login login, String name, String username, String email, String password) throws Exception {
		run(() -> button(login, "Create an account").doClick());
		run(() -> {
			type(login, "Your full name", name);
			type(login, "Choose a username", username);
			type(login, "you@example.com", email);
			type(login, "At least 8 characters", password);
			type(login, "The same password again", password);
			button(login, "Create account").doClick();
		});
		// Done once the sign-in page is back with the new username filled in.
		waitFor("the new account", () -> button(login, "Sign in") != null
				&& username.equals(field(login, "Username").getText()));
	}

	/** A new account, signed in; its password is the username and "-password". */
	static Home newUser(String username) throws Exception {
		Login login = start();
		register(login, "Test " + username, username, username + "@example.com", username + "-password");
		return signIn(login, username, username + "-password");
	}

	/** Signs out from Home's shortcut, confirming the question. */
	static void signOut(Home home) throws Exception {
		// The sign-out question is modal and blocks the event thread inside run, so it has to be
		// answered from another thread.
		new Thread(() -> {
			try {
				answer(JOptionPane.OK_OPTION);
			} catch (Exception ignored) {
				// the wait below tells
			}
		}).start();
		run(() -> home.getRootPane().getActionForKeyStroke(
				KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK)).actionPerformed(null));
		// Home is no longer displayable once it is disposed.
		waitFor("the sign-in window", () -> window(Login.class) != null && !home.isDisplayable());
	}

	/** Signs in and gives the window that opens. */
	static Home signIn(Login login, String username, String password) throws Exception {
		run(() -> {
			type(login, "Username", username);
			type(login, "Password", password);
			button(login, "Sign in").doClick();
		});
		waitFor("Home", () -> window(Home.class) != null);
		Home home = edt(() -> window(Home.class));
		// Waits until the loading text is gone, meaning the records have been loaded.
		waitFor("the records", () -> !texts(home).contains("Unlocking your vault"));
		return home;
	}
}
