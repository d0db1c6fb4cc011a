/*
 * Builds and runs the application's sign-in window, and main prepares the AES key-length limit,
 * the storage mode and the local database before showing it. The constructor puts a painted brand
 * panel on the left and, on the right, a top bar, a card-stacked form area and a footer. The
 * sign-in card is added first and never removed. Pages opened through showInline are added as
 * extra cards and stripped again by showSignIn. Choosing Local or Server rewrites the stored
 * settings and reopens the local database, while signing in posts the credentials, fills
 * ContentManager's shared state, opens Home and disposes this frame.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatClientProperties;
import com.teldatix.pm.bean.Settings;
import com.teldatix.pm.bean.User;
import com.teldatix.pm.utils.ContentManager;
import com.teldatix.pm.utils.HttpUtils;
import com.teldatix.pm.utils.SQLiteUtils;
import com.teldatix.pm.utils.Utils;
import com.teldatix.pm.utils.Utils.AppMode;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.json.simple.JSONObject;

/**
 * Sign-in window. A branded panel sits beside the form. The form area is a
 * stack of cards: the forgotten-password and create-account pages replace the
 * sign-in card inline, while the sign-in card stays mounted underneath.
 *
 * <p>LOCAL or SERVER storage is chosen here because it changes where records
 * are stored.
 */
public class Login extends JFrame implements InlineDialog.Host {

	/** Height of the draggable bar holding the window buttons. */
	private static final int TOP_BAR_HEIGHT = 48;

	/**
	 * Created with the frame so that signInForm, selectMode, changeMode and signIn all reach the
	 * same instances; signInForm later joins localMode and serverMode into one ButtonGroup.
	 */
	private final JTextField    username     = Ui.field("Username", Icons.Glyph.USER);
	private final JPasswordField password     = Ui.password("Password");
	private final JToggleButton  localMode    = new JToggleButton("Local", Icons.of(Icons.Glyph.DATABASE));
	private final JToggleButton  serverMode   = new JToggleButton("Server", Icons.of(Icons.Glyph.CLOUD));
	private final WrapText       modeHint     = new WrapText("").muted().small();
	private final JLabel         error        = Ui.errorLabel();
	private final JButton        signIn       = Ui.primary("Sign in", Icons.Glyph.CHEVRON_RIGHT);

	/** The sign-in page, kept mounted so its fields and state survive a detour. */
	private final JComponent  signInPage;
	/** The page currently replacing the sign-in form, if any. */
	private       InlineDialog currentPage;
	/**
	 * cards switches formArea between the permanent "signin" card and whatever card name
	 * showInline is given.
	 */
	private final CardLayout  cards    = new CardLayout();
	private final JPanel      formArea = new JPanel(cards);

	/**
	 * On macOS the frame is undecorated and MacWindowFrame supplies the controls; elsewhere
	 * FlatLaf's full-window-content mode lets the native buttons overlay the top bar.
	 */
	public Login() {
		final boolean mac = Utils.isMac();
		if (mac) setUndecorated(true);

		setTitle("Sign in · !Locker");
		setIconImages(AppLogo.windowIcons());
		// DO_NOTHING_ON_CLOSE routes every close through the listener below, which closes the
		// SQLite connection before disposing the frame and exiting the JVM.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				SQLiteUtils.closeConnection();
				dispose();
				System.exit(0);
			}
		});
		// Hand the title bar over so the window buttons land over the bar.
		getRootPane().putClientProperty(FlatClientProperties.FULL_WINDOW_CONTENT, !mac);
		// The title bar height equals TOP_BAR_HEIGHT so the native buttons line up with the custom
		// bar; maximize is hidden, matching setResizable(false) below.
		getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_HEIGHT, TOP_BAR_HEIGHT);
		getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_SHOW_ICON, false);
		getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_SHOW_TITLE, false);
		getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_SHOW_MAXIMIZE, false);

		// Kept in a field so showSignIn can recognise it and remove every other card.
		signInPage = signInForm();
		formArea.setOpaque(false);
		formArea.add(signInPage, "signin");

		final JPanel right = new JPanel(new BorderLayout());
		final JComponent top = topBar(mac);
		right.add(top, BorderLayout.NORTH);
		right.add(formArea, BorderLayout.CENTER);
		right.add(footer(), BorderLayout.SOUTH);

		final JPanel root = new JPanel(new BorderLayout());
		root.add(new BrandPanel(), BorderLayout.WEST);
		root.add(right, BorderLayout.CENTER);
		setContentPane(root);

		// Runs after signInForm has put both toggles in their group, so selecting one clears the
		// other. When launched through main, Utils.appMode already holds the stored mode or LOCAL,
		// and this only reflects it without saving anything.
		selectMode(Utils.appMode);

		// The fixed 980 by 640 size exceeds the 880 by 600 minimum, and resizing is turned off, so
		// the layout is only ever shown at this size.
		setSize(980, 640);
		setMinimumSize(new Dimension(880, 600));
		setResizable(false);
		setLocationRelativeTo(null);

		// Installed after the content pane and size are set, with the top bar passed in.
		if (mac) MacWindowFrame.install(this, false, top);

		// Deferred to the event queue so the request runs after the caller's setVisible has shown
		// the frame.
		SwingUtilities.invokeLater(username::requestFocusInWindow);
	}

	/** The draggable bar that carries the window buttons. */
	private JComponent topBar(boolean mac) {
		// Width still comes from the children's layout, but the height is pinned so
		// BorderLayout.NORTH gives the bar exactly TOP_BAR_HEIGHT.
		final JPanel bar = new JPanel(new BorderLayout()) {
			@Override
			public Dimension getPreferredSize() {
				// Pin the bar's height to TOP_BAR_HEIGHT.
				return new Dimension(super.getPreferredSize().width, TOP_BAR_HEIGHT);
			}
		};
		bar.setOpaque(false);
		JPanel controls;
		if (mac) {
			// On macOS the window buttons come from MacWindowFrame, and pressing close goes to
			// closeFromWindowControl.
			controls = MacWindowFrame.controls(this, this::closeFromWindowControl, false);
		} else {
			// Elsewhere an empty transparent panel marked as FlatLaf's button placeholder keeps
			// room free where the native buttons are drawn.
			controls = new JPanel();
			controls.setOpaque(false);
			controls.putClientProperty(FlatClientProperties.FULL_WINDOW_CONTENT_BUTTONS_PLACEHOLDER, "win");
		}
		bar.add(controls, BorderLayout.EAST);
		return bar;
	}

	/**
	 * Same shutdown order as the windowClosing listener: database connection, then the frame, then
	 * the JVM.
	 */
	private void closeFromWindowControl() {
		SQLiteUtils.closeConnection();
		dispose();
		System.exit(0);
	}

	private JComponent signInForm() {
		final JLabel title = new JLabel("Welcome back");
		title.putClientProperty(FlatClientProperties.STYLE_CLASS, "h1");
		final WrapText subtitle = new WrapText("Sign in to open your vault.").muted();

		// LOCAL and SERVER change where records live, so they are chosen here,
		// while still signed out. The two buttons form a group so only one can
		// be selected.
		final ButtonGroup group = new ButtonGroup();
		// One row and two columns with a 6 px gap, so both toggles get the same width.
		final JPanel buttons = new JPanel(new GridLayout(1, 2, 6, 0));
		buttons.setOpaque(false);
		for (JToggleButton b : new JToggleButton[] {localMode, serverMode}) {
			b.putClientProperty(FlatClientProperties.STYLE,
				"arc: 10; margin: 6,12,6,12; " +
				"selectedBackground: mix($Component.accentColor,$Panel.background,22%); " +
				"selectedForeground: $Label.foreground");
			b.setIconTextGap(8);
			group.add(b);
			buttons.add(b);
		}
		localMode.setToolTipText("Records are kept in an encrypted database on this computer");
		serverMode.setToolTipText("Records are kept with your !Locker account on the server");
		// An action fires on every click, including a click on the already selected button, which
		// runs changeMode again.
		localMode.addActionListener(e -> changeMode(AppMode.LOCAL));
		serverMode.addActionListener(e -> changeMode(AppMode.SERVER));

		final JButton forgot = Ui.link("Forgot password?");
		// Each click builds a fresh ForgotPassword page and opens it with this frame and the card
		// name "forgot".
		forgot.addActionListener(e -> new ForgotPassword(this, true).open(this, "forgot"));
		final JPanel forgotRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		forgotRow.setOpaque(false);
		forgotRow.add(forgot);

		signIn.addActionListener(e -> signIn());
		signIn.setHorizontalTextPosition(SwingConstants.LEADING);
		// Appends to the style Ui.primary already set, so earlier keys stay unless these override
		// them.
		signIn.putClientProperty(FlatClientProperties.STYLE,
			signIn.getClientProperty(FlatClientProperties.STYLE) + "; margin: 10,18,10,18; font: bold +1");
		// Enter in any sign-in field triggers signIn; showInline swaps in the page's default
		// button and showSignIn restores this one.
		getRootPane().setDefaultButton(signIn);

		final JButton register = Ui.link("Create an account");
		register.addActionListener(e -> new RegisterUser(this, true).open(this, "register"));
		final JLabel newHere = new JLabel("New to !Locker?");
		newHere.putClientProperty(FlatClientProperties.STYLE, "foreground: $Label.disabledForeground");
		final JPanel registerRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
		registerRow.setOpaque(false);
		registerRow.add(newHere);
		registerRow.add(register);

		final Ui.Form form = new Ui.Form();
		form.add(title, 0);
		form.add(subtitle, 4);
		form.add("Username", username, null);
		form.add("Password", password, null);
		form.add(forgotRow, 4);
		form.add("Keep my records", buttons, null);
		form.add(modeHint, 6);
		form.add(error, 10);
		form.add(signIn, 6);
		form.add(registerRow, 16);
		return Ui.centered(form, 380);
	}

	private JComponent footer() {
		final JLabel label = new JLabel(
			"© " + Year.now().getValue() + " Corvane Works  ·  "
			+ "!Locker for Desktop  ·  Version 2.0.3");
		label.putClientProperty(FlatClientProperties.STYLE,
			"foreground: $Label.disabledForeground; font: -1");
		final JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
		p.setOpaque(false);
		p.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		p.add(label);
		return p;
	}

	/** Highlights the button for {@code mode} and explains it in plain words. */
	private void selectMode(AppMode mode) {
		// Any mode other than SERVER, null included, shows as Local.
		final JToggleButton active = mode == AppMode.SERVER ? serverMode : localMode;
		active.setSelected(true);
		modeHint.setText(mode == AppMode.SERVER
			? "On the !Locker server, with your account. Needs an internet connection."
			: "On this computer, in an encrypted database. Works offline.");
	}

	/** Switches LOCAL and SERVER and points the database layer at the new store. */
	private void changeMode(AppMode mode) {
		// Order matters: the global mode is set first, then the settings are loaded or defaulted,
		// saved with the new mode, and the local database is reinitialised with those settings'
		// encryption flag. With no stored settings, a new Settings supplies that flag.
		Utils.appMode = mode;
		Settings settings = Utils.fetchSettingsTheme();
		if (settings == null) settings = new Settings();
		settings.setMode(Utils.appMode);
		Utils.updateSettingsTheme(settings);
		// Runs for both modes, not only for LOCAL.
		SQLiteUtils.initLocalDb(settings.isEncrypted());
		selectMode(mode);
		// Passing null clears any earlier error once the mode has changed.
		Ui.showError(error, null);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void signIn() {
		Ui.showError(error, null);
		// Only the username is trimmed; the password is sent exactly as typed, spaces included.
		final String uname = username.getText().trim();
		final String pword = new String(password.getPassword());
		// Focus goes to the first empty field, with username checked before password.
		if (uname.isEmpty() || pword.isEmpty()) {
			Ui.showError(error, "Enter your username and password.");
			(uname.isEmpty() ? username : password).requestFocusInWindow();
			return;
		}

		final JSONObject payload = new JSONObject();
		payload.put("username", uname);
		payload.put("password", pword);
		// Disabled so a second request cannot start while one is pending; both callbacks below
		// enable it again.
		signIn.setEnabled(false);

		HttpUtils.call("authenticate.php", payload, this,
			response -> {
				signIn.setEnabled(true);
				// Expects a "user" object whose user_id is a decimal string, so "42" becomes 42L;
				// any other text makes Long.parseLong throw.
				final JSONObject user = (JSONObject) response.get("user");
				final User logged = new User((String) user.get("name"),
					(String) user.get("username"), (String) user.get("email"));
				logged.setUserId(Long.parseLong((String) user.get("user_id")));
				ContentManager.user = logged;

				// Without a stored master key, fall back to the default key.
				final Settings settings = Utils.fetchSettings();
				// storedKey is null when no settings exist.
				final String storedKey = settings != null ? settings.getPassword() : null;
				// An empty stored password counts the same as none, so keyConfigured is true only
				// for a non-empty value.
				ContentManager.keyConfigured = storedKey != null && !storedKey.isEmpty();
				ContentManager.key = ContentManager.keyConfigured
					? storedKey : "CHANGE_ME_DEFAULT_KEY";

				// Collected warnings go to Home; the only check here adds one when the e-mail is
				// missing or blank.
				final List<String> warnings = new ArrayList<>();
				if (logged.getEmail() == null || logged.getEmail().isBlank()) {
					warnings.add("Add your e-mail address under Profile, so you can reset your password.");
				}
				// Home is shown before this frame is disposed.
				new Home(warnings.toArray(new String[0])).setVisible(true);
				dispose();
			},
			message -> {
				// On failure the username stays, but the password is cleared and focused for a
				// retry.
				signIn.setEnabled(true);
				Ui.showError(error, message);
				password.setText("");
				password.requestFocusInWindow();
			});
	}

	// ---------------------------------------------------------------- navigation

	@Override
	public void showInline(String card, InlineDialog page) {
		// Opening a second page from inside the first replaces the first.
		if (currentPage != null) currentPage.dispose();
		// Recorded before inline() is called, so the close callback can compare against it.
		currentPage = page;

		// The identity check lets a page that was already replaced by a newer one close without
		// sending the user back to sign-in.
		final JComponent body = page.inline(() -> {
			// The page asks to be closed; return to sign-in.
			if (currentPage == page) {
				currentPage = null;
				showSignIn();
			}
		});

		// The wrapper gives the Escape binding a scope that covers every focusable child of the
		// page.
		final JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.setOpaque(false);
		wrapper.add(body, BorderLayout.CENTER);
		// Escape while focus is inside the page closes the page.
		wrapper.registerKeyboardAction(e -> page.dispose(),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// If a card with this name is still present, CardLayout points the name at this newer
		// wrapper; showSignIn later removes every card except sign-in.
		formArea.add(wrapper, card);
		cards.show(formArea, card);
		getRootPane().setDefaultButton(page.inlineDefaultButton());
		// Deferred until the wrapper is laid out and showing, because firstField skips components
		// that are not showing.
		SwingUtilities.invokeLater(() -> {
			final Component f = firstField(wrapper);
			if (f != null) f.requestFocusInWindow();
		});
	}

	/**
	 * getComponents returns a copy, so removing children inside this loop is allowed.
	 */
	private void showSignIn() {
		// Drop any page left behind so each visit gets a fresh form.
		for (Component c : formArea.getComponents()) {
			if (c != signInPage) formArea.remove(c);
		}
		cards.show(formArea, "signin");
		getRootPane().setDefaultButton(signIn);
		// Needed after removing children, or the removed pages could keep their old layout and
		// pixels.
		formArea.revalidate();
		formArea.repaint();
		SwingUtilities.invokeLater(username::requestFocusInWindow);
	}

	/** Prefills the new account's username and confirms with a toast. */
	void accountCreated(String name) {
		// The password is cleared, and focusing it plus the toast are deferred until the sign-in
		// card is back on screen.
		username.setText(name);
		password.setText("");
		SwingUtilities.invokeLater(() -> {
			password.requestFocusInWindow();
			Toast.show(formArea, Toast.Kind.SUCCESS, "Account created", "Sign in with your new password");
		});
	}

	/** Confirms that the reset e-mail was sent. */
	void resetSent() {
		// Deferred like accountCreated so the toast appears over the sign-in card.
		SwingUtilities.invokeLater(() -> Toast.show(formArea, Toast.Kind.SUCCESS,
			"Check your e-mail", "We sent your sign-in details to your registered address"));
	}

	/**
	 * Depth-first search in child order that returns the first JTextField that is showing,
	 * editable and enabled, and JPasswordField also qualifies. For example, with a disabled
	 * username and an editable e-mail field, the e-mail field is returned; with none found the
	 * result is null.
	 */
	private static Component firstField(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField field && field.isShowing()
					&& field.isEditable() && field.isEnabled()) return field;
			if (child instanceof Container) {
				Component f = firstField((Container) child);
				if (f != null) return f;
			}
		}
		return null;
	}

	// --------------------------------------------------------------- brand panel

	/** The left panel: app mark, name, tagline and a few benefits. */
	private static final class BrandPanel extends JPanel {

		/**
		 * Fixed preferred width of 420 px; the height still comes from the layout.
		 */
		private static final int WIDTH = 420;

		/**
		 * Opaque because paintComponent fills every pixel itself.
		 */
		BrandPanel() {
			super(new BorderLayout());
			setOpaque(true);
			setBorder(BorderFactory.createEmptyBorder(56, 44, 28, 40));

			final JLabel logo = new JLabel(new AppLogo(150));

			final JLabel name = new JLabel("!Locker");
			// All fonts derive from the theme's Label.font, so sizes follow the base font: +22, +1
			// and +3 points here, -1 for the credit line.
			final Font base = UIManager.getFont("Label.font");
			name.setFont(base.deriveFont(Font.BOLD, base.getSize2D() + 22f));
			name.setForeground(Color.WHITE);

			final JLabel edition = new JLabel("For Desktop");
			edition.setFont(base.deriveFont(base.getSize2D() + 1f));
			edition.setForeground(Palette.NIGHT_MUTED);

			final WrapText tagline = new WrapText("Encrypt and lock your personal data.");
			tagline.setFont(base.deriveFont(Font.BOLD, base.getSize2D() + 3f));
			tagline.setForeground(AppInfo.GOLD_BRIGHT);

			final JPanel stack = new JPanel();
			stack.setOpaque(false);
			stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
			final JComponent[] items = {logo, name, edition, tagline};
			// BoxLayout on the Y axis lines children up by alignmentX, so every child gets
			// LEFT_ALIGNMENT; benefit() sets it for the benefit rows.
			for (JComponent component : items) component.setAlignmentX(Component.LEFT_ALIGNMENT);
			stack.add(logo);
			stack.add(Box.createVerticalStrut(18));
			stack.add(name);
			stack.add(edition);
			stack.add(Box.createVerticalStrut(14));
			stack.add(tagline);
			stack.add(Box.createVerticalStrut(22));
			stack.add(benefit(Icons.Glyph.LOCK, "Encrypted with a key only you know"));
			stack.add(Box.createVerticalStrut(10));
			stack.add(benefit(Icons.Glyph.DATABASE, "On this computer, or synced in Server mode"));
			stack.add(Box.createVerticalStrut(10));
			stack.add(benefit(Icons.Glyph.SEARCH, "Find any record in an instant"));
			// Stack at the top and credit at the bottom, with the free height left between them.
			add(stack, BorderLayout.NORTH);

			// The maker's logo and credit sit at the foot of the panel.
			final JLabel maker = new JLabel(CompanyBrand.logo(30, true));
			maker.setToolTipText("!Locker is made by Corvane Works · Beyond Eternal");
			final JLabel madeBy = new JLabel("A Corvane Works product");
			madeBy.setFont(base.deriveFont(base.getSize2D() - 1f));
			madeBy.setForeground(Palette.NIGHT_MUTED);
			final JPanel credit = new JPanel(new BorderLayout(0, 6));
			credit.setOpaque(false);
			credit.add(madeBy, BorderLayout.NORTH);
			credit.add(maker, BorderLayout.CENTER);
			final JPanel creditRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			creditRow.setOpaque(false);
			creditRow.add(credit);
			add(creditRow, BorderLayout.SOUTH);
		}

		private static JComponent benefit(Icons.Glyph glyph, String text) {
			// Each benefit row is a gold 16 px icon before light text, with a 12 px gap.
			final JLabel l = new JLabel(text, Icons.of(glyph, 16, AppInfo.GOLD_BRIGHT), SwingConstants.LEADING);
			l.setIconTextGap(12);
			l.setForeground(Palette.NIGHT_TEXT);
			l.setAlignmentX(Component.LEFT_ALIGNMENT);
			return l;
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(WIDTH, super.getPreferredSize().height);
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			// Works on a copy so the composite, paint and stroke changes below don't leak into the
			// caller's Graphics; the finally block disposes it.
			final Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				final int w = getWidth(), h = getHeight();

				// Diagonal background gradient.
				g.setPaint(new GradientPaint(0, 0, Palette.NIGHT_TOP, w * 0.4f, h, Palette.NIGHT_BOTTOM));
				// The gradient runs from the top-left corner to (0.4w, h); at 420 by 640 that end
				// point is (168, 640).
				g.fillRect(0, 0, w, h);

				// Gold glow near the logo, fading to transparent.
				g.setComposite(AlphaComposite.SrcOver.derive(0.30f));
				// Centred at (120, 130) with a 300 px radius, drawn at 30% opacity over the whole
				// panel.
				g.setPaint(new RadialGradientPaint(new Point2D.Float(120, 130), 300f, new float[] {0f, 1f},
					new Color[] {AppInfo.GOLD, new Color(0x00C9A008, true)}));
				g.fillRect(0, 0, w, h);

				// Iris glow from the bottom right corner, fading to transparent.
				g.setComposite(AlphaComposite.SrcOver.derive(0.22f));
				// Centred at the bottom-right corner, raised by 40 px; at 420 by 640 that is (420,
				// 600).
				g.setPaint(new RadialGradientPaint(new Point2D.Float(w, h - 40), 320f, new float[] {0f, 1f},
					new Color[] {AppInfo.IRIS, new Color(0x006A4DFF, true)}));
				g.fillRect(0, 0, w, h);

				// Faint rings in the top right corner.
				g.setComposite(AlphaComposite.SrcOver.derive(0.07f));
				g.setColor(Color.WHITE);
				g.setStroke(new BasicStroke(1.4f));
				// The rings extend past the panel and are clipped. At w = 420 the larger ring
				// spans x 160 to 580 and starts 120 px above the top.
				g.draw(new Ellipse2D.Float(w - 260, -120, 420, 420));
				g.draw(new Ellipse2D.Float(w - 200, -60, 300, 300));
			} finally {
				g.dispose();
			}
		}
	}


	/*
		Overrides Key-length permissions for Java's cryptography extension.
	*/
	public static void fixKeyLength() {
		// newMaxKeyLength holds the AES limit, either as read at the start or as read again after
		// the reflective change.
		String errorString = "Failed manually overriding key-length permissions.";
		int newMaxKeyLength;
		try {
			// When the runtime already allows at least 256 bits, the whole reflective block is
			// skipped.
			if ((newMaxKeyLength = Cipher.getMaxAllowedKeyLength("AES")) < 256) {
				// Makes a permission collection with all_allowed set, files it under "*" in a
				// fresh CryptoPermissions, and installs that object as JceSecurityManager's
				// defaultPolicy.
				Class c = Class.forName("javax.crypto.CryptoAllPermissionCollection");
				Constructor con = c.getDeclaredConstructor();
				con.setAccessible(true);
				Object allPermissionCollection = con.newInstance();
				Field f = c.getDeclaredField("all_allowed");
				f.setAccessible(true);
				f.setBoolean(allPermissionCollection, true);
				c = Class.forName("javax.crypto.CryptoPermissions");
				con = c.getDeclaredConstructor();
				con.setAccessible(true);
				Object allPermissions = con.newInstance();
				f = c.getDeclaredField("perms");
				f.setAccessible(true);
				((Map) f.get(allPermissions)).put("*", allPermissionCollection);
				c = Class.forName("javax.crypto.JceSecurityManager");
				f = c.getDeclaredField("defaultPolicy");
				f.setAccessible(true);
				// defaultPolicy is final, so its FINAL bit is cleared through Field's own
				// modifiers field before the new value is set.
				Field mf = Field.class.getDeclaredField("modifiers");
				mf.setAccessible(true);
				mf.setInt(f, f.getModifiers() & ~Modifier.FINAL);
				f.set(null, allPermissions);
				newMaxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
			}
		} catch (Exception e) {
			// Any reflective failure is wrapped in a RuntimeException with the same message.
			throw new RuntimeException(errorString, e);
		}
		// Also throws when the steps ran but the limit is still below 256.
		if (newMaxKeyLength < 256) {
			throw new RuntimeException(errorString);
		}
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		/* Create and display the form */
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// fixKeyLength runs first; if it throws, mode selection and database setup are
					// skipped too, and the error is only logged.
					fixKeyLength();
					Settings settings = Utils.fetchSettingsTheme();
					if ((settings != null) && (settings.getMode() != null)) {
						Utils.appMode = settings.getMode();
					} else {
						Utils.appMode = AppMode.LOCAL;
					}
					// With no stored settings, the database is opened unencrypted.
					SQLiteUtils.initLocalDb(settings != null && settings.isEncrypted());
				} catch (Exception ex) {
					Utils.log.error(ex);
				}
				// Outside the try block, so the theme, license and window are set up even when the
				// steps above failed.
				ThemeManager.init();
				LicenseManager.get().init();
				new Login().setVisible(true);
			}
		});
	}
}
