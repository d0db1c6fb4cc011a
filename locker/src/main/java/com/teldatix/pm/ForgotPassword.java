/*
 * Asks for an account's e-mail address and posts it to forgotPassword.php. The address is checked
 * locally first. On success the page closes and the owning Login window is told through resetSent;
 * on failure the service's message shows under the field and the button works again.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatClientProperties;
import com.teldatix.pm.utils.HttpUtils;

import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.json.simple.JSONObject;

/**
 * The "forgot password" screen: the !Locker server sets a new sign-in
 * password and sends it to the account's e-mail address.
 */
public class ForgotPassword extends InlineDialog {

	private final Login login;

	private final JTextField email = Ui.field("you@example.com", Icons.Glyph.MAIL);
	private final JLabel error = Ui.errorLabel();
	private final JButton send = Ui.primary("Send my new password", Icons.Glyph.CHEVRON_RIGHT);

	public ForgotPassword(Frame parent, boolean modal) {
		super(parent, modal);
		// The owner must be a Login, or this cast throws ClassCastException.
		this.login = (Login) parent;
		setTitle("Forgot password");
		setIconImages(AppLogo.windowIcons());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Going back only disposes the page; when it is shown inline, InlineDialog.dispose runs
		// the host's close action.
		JButton back = Ui.link("\u2039  Back to sign in");
		back.addActionListener(e -> dispose());
		JPanel backRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		backRow.setOpaque(false);
		backRow.add(back);

		JLabel heading = new JLabel("Forgot your password?");
		heading.putClientProperty(FlatClientProperties.STYLE_CLASS, "h1");
		WrapText intro = new WrapText("Enter the e-mail address of your account. We send you a new "
				+ "password to sign in with; change it under Change password afterwards.").muted();

		send.addActionListener(e -> send());
		// Leading text puts the chevron icon after the label.
		send.setHorizontalTextPosition(SwingConstants.LEADING);

		Ui.Form form = new Ui.Form();
		form.add(backRow, 0);
		form.add(heading, 10);
		form.add(intro, 4);
		form.add("E-mail address", email, null);
		form.add(error, 10);
		form.add(send, 6);
		setContentPane(Ui.centered(form, 380));
		getRootPane().setDefaultButton(send);
		pack();
	}

	@SuppressWarnings("unchecked")
	private void send() {
		Ui.showError(error, null);
		String address = email.getText().trim();
		// An invalid address stops here with focus back in the field, so no request is made.
		if (!Ui.isValidEmail(address)) {
			Ui.showError(error, "Enter a valid e-mail address.");
			email.requestFocusInWindow();
			return;
		}
		JSONObject params = new JSONObject();
		params.put("email", address);
		// Disabled while the request runs so it cannot be sent twice; both callbacks enable it
		// again.
		send.setEnabled(false);
		// prompts() parents any messages on the inline content when the page is shown inline, else
		// on this dialog.
		HttpUtils.call("forgotPassword.php", params, prompts(), response -> {
			send.setEnabled(true);
			dispose();
			login.resetSent();
		}, message -> {
			send.setEnabled(true);
			Ui.showError(error, message);
		});
	}
}
