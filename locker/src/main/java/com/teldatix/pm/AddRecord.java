/*
 * Builds a page for creating or editing a record: a required title plus rows of name and value
 * fields, kept in the same order in the `fields` list and the `rows` panel. loadRecord swaps the
 * header and refills the rows from a Record, and each row's trash button removes its entry from
 * both. save trims the title and skips rows whose name and value are both empty. It encrypts the
 * title, names and values with ContentManager.key and posts them to insertRecord.php through
 * HttpUtils.call. On success the page closes and Home learns whether the record was new; on
 * failure the message shows under the form.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatClientProperties;
import com.teldatix.pm.Icons.Glyph;
import com.teldatix.pm.bean.Item;
import com.teldatix.pm.bean.Record;
import com.teldatix.pm.utils.ContentManager;
import com.teldatix.pm.utils.EncryptionUtils;
import com.teldatix.pm.utils.HttpUtils;
import com.teldatix.pm.utils.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Adds a record or edits one: a title and any number of fields, each a name
 * and a value. Everything is encrypted with the user's key before it is sent.
 */
@SuppressWarnings("unchecked")
public class AddRecord extends InlineDialog {

	private final Home home;
	/** 0 for a new record. */
	private Long recordId = 0L;

	private final JPanel content = Ui.column();
	private final JTextField title = Ui.field("For example, Bank account", Glyph.RECORD);
	private final JPanel rows = Ui.column();
	/**
	 * Each entry holds one row's name and value fields; arrays compare by identity, so removing a
	 * row takes out exactly its own pair even when two rows hold the same text.
	 */
	private final List<JTextField[]> fields = new ArrayList<>();
	private final JLabel error = Ui.errorLabel();
	private final JButton save = Ui.primary("Save record", Glyph.SAVE);

	public AddRecord(Home home, boolean modal) {
		super(home, modal);
		this.home = home;
		setTitle("New record");
		setIconImages(AppLogo.windowIcons());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JButton addField = Ui.link("+  Add a field");
		// addRow returns the new row's name field, so the cursor lands in the row just added.
		addField.addActionListener(e -> addRow("", "").requestFocusInWindow());
		JPanel addFieldRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		addFieldRow.setOpaque(false);
		addFieldRow.add(addField);

		content.add(Ui.header(Glyph.PLUS, "New record",
				"A title and the fields you need. They are encrypted with your key before they are saved."));
		content.add(Box.createVerticalStrut(20));
		JLabel fieldsLabel = new JLabel("Fields");
		fieldsLabel.putClientProperty(FlatClientProperties.STYLE, "font: bold");
		Ui.Form form = new Ui.Form()
				.add("Title", title, null)
				.add(fieldsLabel, 12)
				.add(rows, 6)
				.add(addFieldRow, 4)
				.add(error, 10);
		content.add(form);
		// A new record starts with one empty row, so there is always a field to fill in at first.
		addRow("", "");

		JButton cancel = Ui.secondary("Cancel", null);
		cancel.addActionListener(e -> dispose());
		save.addActionListener(e -> save());
		JPanel footer = new JPanel(new BorderLayout());
		footer.setBorder(BorderFactory.createEmptyBorder(8, 28, 6, 22));
		footer.add(Ui.buttons(cancel, save), BorderLayout.EAST);

		JPanel root = new JPanel(new BorderLayout());
		root.add(Ui.centered(content, 680), BorderLayout.CENTER);
		root.add(footer, BorderLayout.SOUTH);
		setContentPane(root);
		getRootPane().setDefaultButton(save);
		pack();
	}

	/**
	 * The id is sent as "id" by the next save, and any value other than 0 makes save report the
	 * record as not created; it must not be null, because save unboxes it to compare with 0.
	 */
	void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	/** Fills the page with a record to edit. */
	void loadRecord(Record record) {
		setRecordId(record.getRecordId());
		setTitle("Edit record");
		// The header is the first child added to content in the constructor, so index 0 replaces
		// it in place with the edit header.
		content.remove(0);
		content.add(Ui.header(Glyph.EDIT, "Edit record",
				"Change the title or the fields. They are encrypted with your key before they are saved."), 0);
		title.setText(record.getTitle());
		// Rows and their field pairs are cleared together so the two lists stay aligned before the
		// record's items are added back.
		rows.removeAll();
		fields.clear();
		if (record.getItems() != null) {
			for (Item item : record.getItems()) {
				addRow(item.getProperty(), item.getValue());
			}
		}
		// A record with no items, or a null item list, still gets one empty row to type into.
		if (fields.isEmpty()) {
			addRow("", "");
		}
	}

	/** Adds a field row and returns its name field. */
	private JTextField addRow(String name, String value) {
		JTextField nameField = Ui.field("Field name, e.g. Password", null);
		JTextField valueField = Ui.field("Value", null);
		nameField.setText(name);
		valueField.setText(value);
		JTextField[] pair = {nameField, valueField};
		fields.add(pair);

		JPanel inputs = new JPanel(new GridLayout(1, 2, 8, 0));
		inputs.setOpaque(false);
		inputs.add(nameField);
		inputs.add(valueField);
		JButton remove = Ui.iconButton(Glyph.TRASH, "Remove this field");
		JPanel row = new JPanel(new BorderLayout(6, 0));
		row.setOpaque(false);
		row.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		row.add(inputs, BorderLayout.CENTER);
		row.add(remove, BorderLayout.EAST);
		row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		// Removing the only row leaves none, and save then sends an empty items array.
		remove.addActionListener(e -> {
			fields.remove(pair);
			rows.remove(row);
			rows.revalidate();
			rows.repaint();
		});
		rows.add(row);
		// Without revalidate a row added after the page is showing would not be laid out until
		// something else triggered a layout.
		rows.revalidate();
		return nameField;
	}

	private void save() {
		Ui.showError(error, null);
		String name = title.getText().trim();
		if (name.isEmpty()) {
			Ui.showError(error, "Enter a title.");
			title.requestFocusInWindow();
			return;
		}
		JSONObject params = new JSONObject();
		try {
			JSONArray items = new JSONArray();
			for (JTextField[] pair : fields) {
				String property = pair[0].getText().trim();
				// Only the name is trimmed; the value is encrypted exactly as typed, so spaces in
				// a value are kept.
				String value = pair[1].getText();
				// A row left empty is not a field.
				if (property.isEmpty() && value.isEmpty()) {
					continue;
				}
				JSONObject item = new JSONObject();
				// A GeneralSecurityException from any encrypt call ends the save before anything
				// is sent.
				item.put("property", EncryptionUtils.encrypt(property, ContentManager.key));
				item.put("value", EncryptionUtils.encrypt(value, ContentManager.key));
				items.add(item);
			}
			params.put("id", String.valueOf(recordId));
			params.put("title", EncryptionUtils.encrypt(name, ContentManager.key));
			params.put("created_by", String.valueOf(ContentManager.user.getUserId()));
			// The items go as one JSON text string inside the parameters, not as a nested array.
			params.put("items", items.toJSONString());
		} catch (GeneralSecurityException e) {
			Utils.log.error(e);
			Ui.showError(error, "The record could not be encrypted.");
			return;
		}
		// Taken before the call: with recordId 0 the save counts as created, and with 42 it counts
		// as an edit.
		boolean created = recordId == 0;
		// Save stays disabled while the request is pending so a second click cannot send the
		// record twice; both callbacks enable it again.
		save.setEnabled(false);
		HttpUtils.call("insertRecord.php", params, prompts(), response -> {
			save.setEnabled(true);
			dispose();
			// The plain title is passed on, not its encrypted form.
			home.recordSaved(name, created);
		}, message -> {
			save.setEnabled(true);
			Ui.showError(error, message);
		});
	}
}
