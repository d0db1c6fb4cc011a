/*
 * Shows a dialog for entering and confirming a new password. It checks the input locally, then
 * sends it through `HttpUtils.call` to `updatePassword.php`. On success the dialog closes and a
 * toast appears on the parent `Home` window. On failure the message is shown in the dialog's error
 * label and the form stays open.
 */
package com.teldatix.pm;

import com.teldatix.pm.utils.ContentManager;
import com.teldatix.pm.utils.HttpUtils;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

import org.json.simple.JSONObject;

@SuppressWarnings("serial")
public class PasswordUI extends InlineDialog {
	private final Home home;
	private final JPasswordField password = Ui.password("At least 8 characters"),
			confirm = Ui.password("The same password again");
	private final JLabel error = Ui.errorLabel();
	private final JButton save = Ui.primary("Change password", Icons.Glyph.LOCK);

	public PasswordUI(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		// The parent must be a `Home`, otherwise this cast throws. It is used only to show the
		// success toast.
		home = (Home) parent;
		setTitle("Change password");
		setIconImages(com.teldatix.pm.AppLogo.windowIcons());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel body = Ui.column();
		body.add(Ui.header(Icons.Glyph.LOCK, "Change password",
				"The password you sign in to !Locker with. Your records stay encrypted with your encryption key, which does not change."));
		body.add(Box.createVerticalStrut(20));
		Ui.Form form = new Ui.Form();
		form.add("New password", password, null);
		form.add("Confirm new password", confirm, null);
		form.add(error, 10);
		body.add(form);

		JButton cancel = Ui.secondary("Cancel", null);
		cancel.addActionListener(event -> dispose());
		save.addActionListener(event -> save());
		JPanel footer = new JPanel(new BorderLayout());
		footer.setBorder(BorderFactory.createEmptyBorder(8, 28, 6, 22));
		footer.add(Ui.buttons(cancel, save), BorderLayout.EAST);
		JPanel column = new JPanel(new BorderLayout());
		column.add(Ui.centered(body, 560), BorderLayout.CENTER);
		column.add(footer, BorderLayout.SOUTH);
		setContentPane(column);
		// Makes Enter trigger `save` from either field.
		getRootPane().setDefaultButton(save);
		pack();
	}

	private void save() {
		// Clears any earlier error first. The checks then run in order (blank or whitespace-only,
		// fewer than 8 characters, mismatch), and only the first failure is shown. For example,
		// "abc" passes the blank check and stops at the length check.
		Ui.showError(error, null);
		String next = new String(password.getPassword());
		String check = new String(confirm.getPassword());
		if (next.trim().isEmpty()) {
			Ui.showError(error, "Enter a new password.");
			password.requestFocusInWindow();
			return;
		}
		if (next.length() < 8) {
			Ui.showError(error, "Use at least 8 characters.");
			password.requestFocusInWindow();
			return;
		}
		if (!next.equals(check)) {
			Ui.showError(error, "The two passwords are not the same.");
			confirm.requestFocusInWindow();
			return;
		}

		JSONObject fields = new JSONObject();
		fields.put("password", next);
		fields.put("id", String.valueOf(ContentManager.user.getUserId()));
		// Disabled so the request cannot be sent twice. Both the success and failure callbacks
		// enable it again.
		save.setEnabled(false);
		HttpUtils.call("updatePassword.php", fields, prompts(), response -> {
			save.setEnabled(true);
			dispose();
			home.toast(Toast.Kind.SUCCESS, "Password changed", "Use your new password next time you sign in");
		}, message -> {
			save.setEnabled(true);
			Ui.showError(error, message);
		});
	}
}
