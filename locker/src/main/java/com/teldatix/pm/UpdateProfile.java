/*
 * Shows the signed-in user's username, full name and e-mail from ContentManager.user, lets the
 * last two be edited, and sends them to the server. save() validates locally, posts the values
 * with the user id, and only after a successful reply copies them back into ContentManager.user,
 * closes, and toasts on the Home window.
 */
package com.teldatix.pm;

import com.teldatix.pm.Icons.Glyph;
import com.teldatix.pm.utils.ContentManager;
import com.teldatix.pm.utils.HttpUtils;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.json.simple.JSONObject;

/**
 * json-simple's JSONObject is a raw map, so the put calls in save would otherwise raise unchecked
 * warnings.
 */
@SuppressWarnings("unchecked")
public class UpdateProfile extends InlineDialog {

	private final Home parent;

	private final JTextField username = Ui.field("", Glyph.USER);
	private final JTextField fullName = Ui.field("Your full name", Glyph.USER);
	private final JTextField email = Ui.field("you@example.com", Glyph.MAIL);
	private final JLabel error = Ui.errorLabel();
	private final JButton save = Ui.primary("Save profile", Glyph.SAVE);

	public UpdateProfile(Frame parent, boolean modal) {
		super(parent, modal);
		// The frame passed in must be a Home, since it is cast here and later used for the toast.
		this.parent = (Home) parent;
		setTitle("Profile");
		setIconImages(AppLogo.windowIcons());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// ContentManager.user must be set before the dialog opens; the username is read-only and
		// is sent back unchanged.
		username.setText(ContentManager.user.getUsername());
		username.setEditable(false);
		username.setEnabled(false);
		fullName.setText(ContentManager.user.getFullname());
		email.setText(ContentManager.user.getEmail());

		JPanel content = Ui.column();
		content.add(Ui.header(Glyph.USER, "Profile",
				"Your name and e-mail address. If you forget your password, the reset is sent to this address."));
		content.add(Box.createVerticalStrut(20));

		Ui.Form form = new Ui.Form()
				.add("Username", username, "Your username can't be changed.")
				.add("Full name", fullName, null)
				.add("E-mail address", email, null)
				.add(error, 10);
		content.add(form);

		JButton cancel = Ui.secondary("Cancel", null);
		cancel.addActionListener(e -> dispose());
		save.addActionListener(e -> save());

		JPanel footer = new JPanel(new BorderLayout());
		footer.setBorder(BorderFactory.createEmptyBorder(8, 28, 6, 22));
		footer.add(Ui.buttons(cancel, save), BorderLayout.EAST);

		JPanel root = new JPanel(new BorderLayout());
		root.add(Ui.centered(content, 560), BorderLayout.CENTER);
		root.add(footer, BorderLayout.SOUTH);
		setContentPane(root);
		getRootPane().setDefaultButton(save);
		pack();
	}

	private void save() {
		Ui.showError(error, null);
		// Trimming means a name of only spaces is rejected and surrounding spaces never reach the
		// server.
		String name = fullName.getText().trim();
		String mail = email.getText().trim();
		if (name.isEmpty()) {
			Ui.showError(error, "Enter your full name.");
			fullName.requestFocusInWindow();
			return;
		}
		if (!Ui.isValidEmail(mail)) {
			Ui.showError(error, "Enter a valid e-mail address.");
			email.requestFocusInWindow();
			return;
		}

		JSONObject param = new JSONObject();
		param.put("name", name);
		param.put("username", username.getText().trim());
		param.put("email", mail);
		param.put("id", String.valueOf(ContentManager.user.getUserId()));

		// Save stays disabled during the request and both callbacks re-enable it, so a second
		// click cannot send a duplicate.
		save.setEnabled(false);
		HttpUtils.call("updateUser.php", param, prompts(), json -> {
			save.setEnabled(true);
			// The local user changes only on success; a failed request leaves it as it was.
			ContentManager.user.setEmail(mail);
			ContentManager.user.setFullname(name);
			dispose();
			parent.toast(Toast.Kind.SUCCESS, "Profile saved", name + " \u00b7 " + mail);
		}, msg -> {
			save.setEnabled(true);
			Ui.showError(error, msg);
		});
	}
}
