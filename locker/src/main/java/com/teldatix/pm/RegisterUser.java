/*
 * Shows a registration dialog that collects a full name, username, e-mail address and a password
 * entered twice, then sends them to registerUser.php through HttpUtils.call. The constructor lays
 * the fields out in a Ui.Form and wires the Create button to create(). create() validates the
 * input in a fixed order and stops at the first failure, showing the problem in the inline error
 * label. On success the dialog closes and passes the username to the owning Login window; on
 * failure the button is re-enabled and the returned message is shown.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatClientProperties;
import com.teldatix.pm.utils.HttpUtils;
import com.teldatix.pm.utils.Utils;

import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.json.simple.JSONObject;

/**
 * The "create an account" screen. In Server mode the account is created on the
 * !Locker server through <code>registerUser.php</code>; in Local mode it is
 * created on this computer.
 */
public class RegisterUser extends InlineDialog {

    /**
     * Obtained by casting the parent frame, so this dialog may only be opened over a Login; it is
     * told about each successful registration.
     */
    private final Login login;
	
	private final JTextField fullName = Ui.field("Your full name", Icons.Glyph.USER);
	private final JTextField username = Ui.field("Choose a username", Icons.Glyph.USER);
	private final JTextField email = Ui.field("you@example.com", Icons.Glyph.MAIL);
	private final JPasswordField password = Ui.password("At least 8 characters");
	private final JPasswordField confirm = Ui.password("The same password again");
	private final JLabel error = Ui.errorLabel();
	private final JButton create = Ui.primary("Create account", Icons.Glyph.CHEVRON_RIGHT);

	public RegisterUser(Frame parent, boolean modal) {
		super(parent, modal);
		this.login = (Login) parent;
		setTitle("Create an account");
		setIconImages(AppLogo.windowIcons());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		// Back only disposes this dialog; login is not notified.
		JButton back = Ui.link("\u2039  Back to sign in");
		back.addActionListener(e -> dispose());
		JPanel backRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		backRow.setOpaque(false);
		backRow.add(back);
		
		JLabel heading = new JLabel("Create your account");
		heading.putClientProperty(FlatClientProperties.STYLE_CLASS, "h1");
		
		// The intro follows Utils.appMode as read once at construction; a later mode change does
		// not update it.
		WrapText intro = (new WrapText(Utils.appMode == Utils.AppMode.SERVER
			? "Your account is created on the !Locker server, so you can sign in from any computer."
			: "Your account is created on this computer, in Local mode."))
			.muted();
		
		create.addActionListener(e -> create());
		create.setHorizontalTextPosition(SwingConstants.LEADING);
		// Appends to the style that Ui.primary already set rather than replacing it, so the base
		// button styling is kept.
		create.putClientProperty(FlatClientProperties.STYLE,
			create.getClientProperty(FlatClientProperties.STYLE) + "; margin: 10,18,10,18; font: bold +1");
		
		Ui.Form form = new Ui.Form();
		form.add(backRow, 0);
		form.add(heading, 10);
		form.add(intro, 4);
		form.add("Full name", fullName, null);
		form.add("Username", username, null);
		form.add("E-mail address", email, "Used to reset your password if you forget it.");
		form.add("Password", password, null);
		form.add("Confirm password", confirm, null);
		form.add(error, 10);
		form.add(create, 6);
		setContentPane(Ui.centered(form, 380));
		
		// Makes Enter in any field run create().
		getRootPane().setDefaultButton(create);
		pack();
	}
	
	private void create() {
		Ui.showError(error, null);
		// The text fields are trimmed, so a name or username of only spaces counts as empty.
		String fullNameValue = fullName.getText().trim();
		String usernameValue = username.getText().trim();
		String emailValue = email.getText().trim();
		// Passwords are not trimmed: leading and trailing spaces are part of the password, count
		// toward the minimum and must match in both fields.
		String passwordValue = new String(password.getPassword());
		String confirmValue = new String(confirm.getPassword());
		if (fullNameValue.isEmpty() || usernameValue.isEmpty() || emailValue.isEmpty() || passwordValue.isEmpty()) {
			Ui.showError(error, "Fill in your name, username, e-mail address and password.");
			return;
		}
		if (!Ui.isValidEmail(emailValue)) {
			Ui.showError(error, "Enter a valid e-mail address.");
			email.requestFocusInWindow();
			return;
		}
		// For example "abc12345" (8 characters) passes and "abc1234" (7) is rejected.
		if (passwordValue.length() < 8) {
			Ui.showError(error, "Use at least 8 characters for your password.");
			password.requestFocusInWindow();
			return;
		}
		if (!passwordValue.equals(confirmValue)) {
			Ui.showError(error, "The two passwords are not the same.");
			confirm.requestFocusInWindow();
			return;
		}
		
		JSONObject params = new JSONObject();
		params.put("password", passwordValue);
		params.put("name", fullNameValue);
		params.put("username", usernameValue);
		params.put("email", emailValue);
		// Disabled while the request runs so a second click or Enter cannot send a duplicate
		// registration; both callbacks enable it again.
		create.setEnabled(false);
		HttpUtils.call("registerUser.php", params, prompts(), response -> {
			create.setEnabled(true);
			dispose();
			// Receives the trimmed username, the same value that was sent.
			login.accountCreated(usernameValue);
		}, message -> {
			create.setEnabled(true);
			Ui.showError(error, message);
		});
	}
	
}
