/*
 * Drives the Swing screens through the Gui helpers: Escape or Cancel on an inline page brings back
 * the previous view, a page whose owner cannot host pages opens as its own window, and the licence
 * form appears inside Home. Further tests check that disabled animations finish at once, that
 * themes are stored in Preferences, and where the About page scrolls to. Preferences outlive each
 * test, so the animation test turns the setting back on at its end.
 */
package com.teldatix.pm;

import static com.teldatix.pm.Gui.button;
import static com.teldatix.pm.Gui.edt;
import static com.teldatix.pm.Gui.field;
import static com.teldatix.pm.Gui.find;
import static com.teldatix.pm.Gui.newUser;
import static com.teldatix.pm.Gui.run;
import static com.teldatix.pm.Gui.texts;
import static com.teldatix.pm.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatLaf;

import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** Pages shown inline, the themes and animations, and About. */
class PagesTest {

	/**
	 * Sends a synthetic key press straight to the field, with no modifiers and no character, so
	 * the page's Escape handling runs without a real keyboard.
	 */
	private static void pressEscape(JTextComponent field) {
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
				KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
	}

	/** Opens a menu of Home's app bar and picks an item. */
	private static void pick(Home home, String tooltipOrText, String item) throws Exception {
		run(() -> find(home, AbstractButton.class,
				b -> tooltipOrText.equals(b.getToolTipText()) || tooltipOrText.equals(b.getText())).doClick());
		// A second run, so the click above has already opened the popup; the first element of the
		// selected path is then that popup, and with no menu open the empty path fails here.
		run(() -> {
			JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			find(menu, JMenuItem.class, m -> item.equals(m.getText())).doClick();
		});
	}

	@Test
	void escapeAndCancelGoBackFromAPage() throws Exception {
		Home home = newUser("ana");
		run(() -> new UpdateProfile(home, true).open(home, "profile"));
		// Leaving the profile page shows as no Save profile button and the dashboard text back in
		// Home.
		run(() -> pressEscape(field(home, "Your full name")));
		assertNull(edt(() -> button(home, "Save profile")));
		assertTrue(edt(() -> texts(home)).contains("Your vault at a glance."));

		run(() -> new PasswordUI(home, true).open(home, "password"));
		run(() -> button(home, "Cancel").doClick());
		assertTrue(edt(() -> texts(home)).contains("Your vault at a glance."));

		Gui.signOut(home);
		Login login = Gui.window(Login.class);
		run(() -> button(login, "Create an account").doClick());
		run(() -> pressEscape(field(login, "Your full name")));
		assertTrue(edt(() -> texts(login)).contains("Welcome back"));
	}

	@Test
	void withAnOwnerThatShowsNoPagesAPageIsADialog() throws Exception {
		// A bare JFrame has no page area, so open shows About as its own window; Close disposes
		// it, which isDisplayable turning false confirms.
		JFrame owner = edt(JFrame::new);
		About about = edt(() -> new About(owner, false));
		run(() -> about.open(owner, "about"));
		assertTrue(edt(about::isVisible));
		run(() -> button(about.getContentPane(), "Close").doClick());
		assertFalse(edt(about::isDisplayable));
	}

	@Test
	void theInlineLicencePageStaysWholeWhenItsContentChanges() throws Exception {
		Home home = newUser("bea");
		// Looked up before the click so the check at the end can show that this window stayed
		// hidden while its form was drawn inside Home.
		LicenseUI page = edt(() -> Gui.window(LicenseUI.class));
		run(() -> button(home, "Activate with a license key").doClick());
		assertNotNull(edt(() -> field(home, "LK-XXXXX-XXXXX-XXXXX-XXXXX")));
		assertTrue(edt(() -> texts(home)).contains("E-mail address"));
		assertFalse(page.isVisible());
	}

	@Test
	void animationsSwitchedOffJumpToTheEndAndStaySo() throws Exception {
		Home home = newUser("cal");
		run(() -> new SettingsUI(home, true).open(home, "settings"));
		run(() -> button(home, "Animations").doClick());
		assertFalse(Preferences.userNodeForPackage(Anim.class).getBoolean("animations.enabled", true));

		float[] seen = {0};
		CompletableFuture<Boolean> done = new CompletableFuture<>();
		// With animations off, a one-minute animation must call its frame with t = 1 and its end
		// callback before run returns; get with a zero timeout throws rather than waits if the
		// future is not yet complete.
		run(() -> Anim.run(60_000, t -> seen[0] = t, () -> done.complete(true)));
		assertEquals(1f, seen[0]);
		assertTrue(done.get(0, TimeUnit.SECONDS));
		Anim.setEnabled(true);
	}

	@Test
	void themesComeFromSettingsAndTheMenuAndAreRemembered() throws Exception {
		Home home = newUser("dan");
		run(() -> new SettingsUI(home, true).open(home, "settings"));
		run(() -> button(home, "Deep Ocean").doClick());
		// Choosing a theme applies it through FlatLaf and stores its class name under
		// theme.className.
		assertEquals("Deep Ocean", ThemeManager.getCurrentTheme().getName());
		assertTrue(FlatLaf.isLafDark());
		assertEquals(ThemeManager.getCurrentTheme().getClassName(),
				Preferences.userNodeForPackage(ThemeManager.class).get("theme.className", null));

		pick(home, "Theme", "Reset to Default");
		assertEquals("Ivory", ThemeManager.getCurrentTheme().getName());
		assertFalse(FlatLaf.isLafDark());
	}

	/** The scroll position of the page that shows the "Made by" title, once the page has settled. */
	private static int madeByScroll(Home home) throws Exception {
		// Lets the page's scroll settle before the position is read, since an earlier read could
		// catch it still moving.
		Thread.sleep(300);
		JLabel madeBy = edt(() -> find(home, JLabel.class, l -> "Made by Brightfield Studio".equals(l.getText())));
		assertNotNull(madeBy);
		// The y of the enclosing viewport's view position: 0 means the page sits at its top, a
		// larger value that it has scrolled down.
		return edt(() -> ((JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, madeBy))
				.getViewPosition().y);
	}

	@Test
	void aboutOpensAtItsTopAndTheCompanyLinkAtTheCompany() throws Exception {
		Home home = newUser("eve");
		pick(home, "Test eve", "About !Locker");
		assertEquals(0, madeByScroll(home));
		run(() -> button(home, "Close").doClick());

		pick(home, "Test eve", "A Marlow Works product");
		assertTrue(madeByScroll(home) > 0);
		assertTrue(edt(() -> find(home, JLabel.class, l -> "Made by Brightfield Studio".equals(l.getText()))
				.getVisibleRect().height > 0));
		assertTrue(edt(() -> texts(home)).contains(CompanyBrand.PRINCIPLES[2][1]));

		// Without a browser here, the address is shown to open by hand.
		SwingUtilities.invokeLater(() -> button(home, "Visit brightfieldstudio.example").doClick());
		// The click is queued with invokeLater rather than run, so the test thread goes on to
		// Gui.answer, which is given OK_OPTION and returns text that must hold the site address.
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("https://brightfieldstudio.example"));
	}
}
