/*
 * Builds the Settings dialog: one card for the encryption key and one for theme and animation
 * choices. The constructor pre-fills both key fields from the stored Settings, and build()
 * assembles the cards, a Close footer and the default button. Saving a key reads and writes the
 * static ContentManager.key, keyConfigured and records, and takes one of three paths: testing a
 * candidate key when Home reports a mismatch, persisting it directly when there are no records, or
 * re-encrypting and uploading every record through updateRecords. Each path first captures the
 * previous key state and restores it on any failure. Theme and animation choices apply immediately
 * through ThemeManager and Anim and are independent of Close.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatClientProperties;
import com.teldatix.pm.bean.Item;
import com.teldatix.pm.bean.Record;
import com.teldatix.pm.bean.Settings;
import com.teldatix.pm.utils.ContentManager;
import com.teldatix.pm.utils.EncryptionUtils;
import com.teldatix.pm.utils.HttpUtils;
import com.teldatix.pm.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JToggleButton;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The Settings screen: the encryption key on one card and the theme picker on
 * another.
 *
 * <p>Changing the key re-encrypts the active user's existing records with the
 * new key (see {@link #updateRecords(String, String, boolean, Settings)}).
 * Closing simply disposes the screen without persisting.</p>
 */
public class SettingsUI extends InlineDialog {

	/**
	 * Obtained by casting the parent frame, so the parent must be a Home; it supplies the mismatch
	 * state, record reloading and toasts.
	 */
	private final Home home;
	
	private final JPasswordField key = Ui.password("Your encryption key");
	private final JPasswordField keyConf = Ui.password("The same key again");
	private final JLabel error = Ui.errorLabel();
	private final JButton saveKey = Ui.primary("Save key", Icons.Glyph.KEY);

	public SettingsUI(Frame parent, boolean modal) {
		super(parent, modal);
		this.home = (Home) parent;
		setTitle("Settings");
		setIconImages(AppLogo.windowIcons());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		// Both fields start with the stored key, so they match until one is edited; with no
		// settings or no stored password both start empty.
		Settings settings = Utils.fetchSettings();
		if (settings != null && settings.getPassword() != null) {
			key.setText(settings.getPassword());
			keyConf.setText(settings.getPassword());
		}
		build();
	}
	
	private void build() {
		JPanel page = Ui.column();
		page.add(Ui.header(Icons.Glyph.GEAR, "Settings",
			"Your encryption key and how !Locker looks."));
		page.add(Box.createVerticalStrut(20));
		page.add(keyCard());
		page.add(Box.createVerticalStrut(14));
		page.add(appearanceCard());
		
		JButton close = Ui.secondary("Close", null);
		close.addActionListener(e -> dispose());
		JPanel footer = new JPanel(new BorderLayout());
		footer.setBorder(BorderFactory.createEmptyBorder(8, 28, 6, 22));
		footer.add(Ui.buttons(close), BorderLayout.EAST);
		
		JPanel content = new JPanel(new BorderLayout());
		content.add(Ui.centered(page, 760), BorderLayout.CENTER);
		content.add(footer, BorderLayout.SOUTH);
		setContentPane(content);
		
		// Enter runs saveKey even while focus is on the appearance card.
		getRootPane().setDefaultButton(saveKey);
		pack();
	}
	
	private JComponent keyCard() {
		// Counted once when the card is built; null records count as zero and leave out the
		// re-encryption hint.
		int recordCount = ContentManager.records == null ? 0 : ContentManager.records.size();
		Ui.Form form = new Ui.Form();
		form.add(Ui.section(Icons.Glyph.KEY, "Encryption key",
			"Every record is encrypted with this key before it is saved, so only you can read it. Keep it somewhere safe: without it your records can't be opened."), 0);
		form.add("Key", key, null);
		form.add("Confirm key", keyConf,
			recordCount > 0
				? "Changing the key re-encrypts all " + recordCount + (recordCount == 1 ? " record" : " records") + " with the new key."
				: null);
		form.add(error, 8);
		saveKey.addActionListener(e -> saveKey());
		form.add(Ui.buttons(saveKey), 4);
		return card(form);
	}
	
	private JComponent appearanceCard() {
		Ui.Form form = new Ui.Form();
		form.add(Ui.section(Icons.Glyph.PALETTE, "Appearance",
			"Light and dark themes, all with the !Locker gold. Changes apply at once."), 0);
		
		JPanel themes = new JPanel(new WrapLayout(FlowLayout.LEFT, 8, 8));
		themes.setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		// The ButtonGroup keeps at most one theme selected; the initial choice is the one
		// identical to the current theme, and clicking applies it at once.
		for (ThemeManager.Theme theme : ThemeManager.getThemes()) {
			JToggleButton option = new JToggleButton(theme.getName(),
				Icons.of(theme.isDark() ? Icons.Glyph.MOON : Icons.Glyph.SUN));
			option.putClientProperty(FlatClientProperties.STYLE,
				"arc: 999; margin: 6,14,6,14; selectedBackground: mix($Component.accentColor,$Panel.background,24%); selectedForeground: $Label.foreground");
			option.setSelected(theme == ThemeManager.getCurrentTheme());
			option.addActionListener(e -> ThemeManager.apply(theme));
			group.add(option);
			themes.add(option);
		}
		form.add(themes, 6);

		JCheckBox animations = new JCheckBox("Animations", Anim.isEnabled());
		animations.setToolTipText("Fades, slides and the pulsing status banner");
		// Only changes Anim's setting; nothing here writes it to Settings.
		animations.addActionListener(e -> Anim.setEnabled(animations.isSelected()));
		form.add(animations, 6);
		return card(form);
	}

	/**
	 * Shared by both cards: the contents fill a FieldPanel with fixed padding.
	 */
	private static JComponent card(JComponent contents) {
		JPanel card = new ViewDetails.FieldPanel();
		card.setLayout(new BorderLayout());
		card.setBorder(BorderFactory.createEmptyBorder(18, 20, 16, 20));
		card.add(contents, BorderLayout.CENTER);
		card.setAlignmentX(Component.LEFT_ALIGNMENT);
		return card;
	}
	
	private void saveKey() {
		Ui.showError(error, null);
		String newKey = new String(key.getPassword());
		String confKey = new String(keyConf.getPassword());
		// The blank test trims, but the stored key is the untrimmed text, so surrounding spaces
		// become part of the key.
		if (newKey.trim().isEmpty()) {
			Ui.showError(error, "Enter a key.");
			key.requestFocusInWindow();
			return;
		}
		if (!newKey.equals(confKey)) {
			Ui.showError(error, "The two keys are not the same.");
			keyConf.requestFocusInWindow();
			return;
		}
		// Blocks re-saving the current key only while a key is configured and addRecordStatus is
		// set; otherwise the same key is persisted again.
		if (ContentManager.keyConfigured && newKey.equals(ContentManager.key)
				&& ContentManager.addRecordStatus) {
			Ui.showError(error, "This is already your key.");
			return;
		}
		
		// Captured before anything changes so every failure branch below can roll back;
		// previousSettings is used only when the upload in updateRecords fails.
		String previousKey = ContentManager.key;
		boolean previousKeyConfigured = ContentManager.keyConfigured;
		Settings previousSettings = Utils.fetchSettings();
		
		if (home.hasKeyMismatch()) {
			// The records could not be decrypted with the current key. Treat
			// this as picking out the key they were saved with: try it against
			// the records, and persist it only if it opens them.
			ContentManager.key = newKey;
			saveKey.setEnabled(false);
			home.loadRecords(new JSONObject(), result -> {
				saveKey.setEnabled(true);
				if (result == Home.KeyLoadResult.MISMATCH) {
					ContentManager.key = previousKey;
					ContentManager.keyConfigured = previousKeyConfigured;
					Ui.showError(error, "This key does not open your records. Enter the key you saved them with.");
					// Reloads with the restored key so Home reflects the previous key again.
					home.loadRecords(new JSONObject());
					return;
				}
				if (result == Home.KeyLoadResult.FAILED) {
					// Keep the mismatch state. The key was not proven wrong.
					ContentManager.key = previousKey;
					ContentManager.keyConfigured = previousKeyConfigured;
					return;
				}
				// Reached only when the result is neither MISMATCH nor FAILED, so the key is
				// written only after it opened the records.
				try {
					persistKey(newKey);
				} catch (IOException | IllegalStateException ex) {
					ContentManager.key = previousKey;
					ContentManager.keyConfigured = previousKeyConfigured;
					Ui.showError(error, "The key opened your records, but could not be saved on this Mac.");
					home.loadRecords(new JSONObject());
					return;
				}
				dispose();
				home.toast(Toast.Kind.SUCCESS, "Encryption key saved", "Your records are encrypted with this key");
			});
			return;
		}

		int recordCount = ContentManager.records == null ? 0 : ContentManager.records.size();
		// Checked only when records exist; with none, a key can be set without a licence.
		if (recordCount > 0 && !LicenseManager.get().allowsUse()) {
			Ui.showError(error,
				"Changing the key re-encrypts your records, which needs !Locker Pro. "
				+ "Your vault is read-only without a licence.");
			return;
		}

		// Cancelling or closing the confirmation returns before ContentManager.key is touched, so
		// there is nothing to roll back.
		if (recordCount > 0
				&& JOptionPane.showConfirmDialog(prompts(),
					"Re-encrypt all " + recordCount + (recordCount == 1 ? " record" : " records")
					+ " with the new key?\n\nFrom now on you need the new key to open them.",
					"Change encryption key", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
						!= JOptionPane.OK_OPTION) {
			return;
		}
		
		ContentManager.key = newKey;
		// With no records there is nothing to re-encrypt, so the key is only persisted and the
		// list reloaded with it.
		if (recordCount == 0) {
			try {
				persistKey(newKey);
			} catch (IOException | IllegalStateException ex) {
				ContentManager.key = previousKey;
				ContentManager.keyConfigured = previousKeyConfigured;
				Ui.showError(error, "The encryption key could not be saved on this Mac.");
				return;
			}
			dispose();
			home.loadRecords(new JSONObject());
			home.toast(Toast.Kind.SUCCESS, "Encryption key saved",
				"Your records are encrypted with this key");
			return;
		}
		updateRecords(newKey, previousKey, previousKeyConfigured, previousSettings);
	}

	/**
	 * Re-encrypts every loaded record with the new key and pushes the result to
	 * the back-end, then refreshes the list.
	 */
	private void updateRecords(String newKey, String previousKey, boolean previousKeyConfigured,
			Settings previousSettings) {
		// Order matters: build the payload, then persist the key locally, then upload. If the
		// upload fails, the failure callback writes previousSettings back over the newly saved
		// key.
		JSONObject params = new JSONObject();
		try {
			// Iterates a copy, so changes to ContentManager.records during the loop cannot disturb
			// it.
			List<Record> records = new ArrayList<>(
				ContentManager.records == null ? List.of() : ContentManager.records);
			JSONArray out = new JSONArray();
			for (Record record : records) {
				JSONObject jsonRecord = new JSONObject();
				// Ids stay plain strings while the title and each item's property and value are
				// encrypted; two records with three items each give two encrypted titles and six
				// property/value pairs.
				jsonRecord.put("id", String.valueOf(record.getRecordId()));
				jsonRecord.put("title", EncryptionUtils.encrypt(record.getTitle(), newKey));
				jsonRecord.put("created_by", String.valueOf(ContentManager.user.getUserId()));
				JSONArray itemsOut = new JSONArray();
				for (Item item : record.getItems()) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("property", EncryptionUtils.encrypt(item.getProperty(), newKey));
					jsonItem.put("value", EncryptionUtils.encrypt(item.getValue(), newKey));
					itemsOut.add(jsonItem);
				}
				jsonRecord.put("items", itemsOut.toJSONString());
				out.add(jsonRecord);
			}
			params.put("records", out.toJSONString());
		} catch (Exception ex) {
			Utils.log.error(ex);
			ContentManager.key = previousKey;
			ContentManager.keyConfigured = previousKeyConfigured;
			Ui.showError(error, "Your records could not be encrypted with the new key.");
			return;
		}

		try {
			persistKey(newKey);
		} catch (IOException | IllegalStateException ex) {
			ContentManager.key = previousKey;
			ContentManager.keyConfigured = previousKeyConfigured;
			Ui.showError(error, "The encryption key could not be saved on this Mac.");
			return;
		}

		// Disabled during the request so the upload cannot be started twice; both callbacks enable
		// it again.
		saveKey.setEnabled(false);
		HttpUtils.call("updateRecords.php", params, prompts(), response -> {
			saveKey.setEnabled(true);
			dispose();
			home.loadRecords(new JSONObject());
			home.toast(Toast.Kind.SUCCESS, "Encryption key saved",
				"Your records are encrypted with the new key");
		}, message -> {
			saveKey.setEnabled(true);
			ContentManager.key = previousKey;
			ContentManager.keyConfigured = previousKeyConfigured;
			try {
				// Restores the stored settings, or writes an empty Settings if none existed. If
				// that write fails, the message warns that the new key is still the one stored
				// locally.
				Utils.updateSettings(previousSettings == null ? new Settings() : previousSettings);
			} catch (IOException | IllegalStateException ex) {
				Ui.showError(error, message + " The previous key could not be restored locally; keep the new key safe.");
				return;
			}
			Ui.showError(error, message);
		});
	}

	/**
	 * Loads the current settings (or a fresh Settings), sets the key and reads it back, throwing
	 * IllegalStateException if Settings does not return the same value, then writes the file;
	 * callers catch both exception types.
	 */
	private static void persistKey(String newKey) throws IOException {
		Settings settings = Utils.fetchSettings();
		if (settings == null) {
			settings = new Settings();
		}
		settings.setPassword(newKey);
		if (!newKey.equals(settings.getPassword())) {
			throw new IllegalStateException("The encryption key did not round-trip through settings.");
		}
		Utils.updateSettings(settings);
	}

}
