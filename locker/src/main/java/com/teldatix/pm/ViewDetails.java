/*
 * Shows one record read-only: a header with avatar, title, field count and edit and delete
 * actions, one rounded row per item, and a footer with Close. Items whose property name contains a
 * secret-like word show a fixed run of dots until the reveal button toggles the real value, and
 * copy always hands the real value to Home. Edit closes this dialog before passing the record id
 * to Home; delete and copy call Home directly.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.FlatLaf;
import com.teldatix.pm.Icons.Glyph;
import com.teldatix.pm.bean.Item;
import com.teldatix.pm.bean.Record;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class ViewDetails extends InlineDialog {
	
	private final Home home;
	private final Record record;

	/**
	 * Field names that look like secrets are masked until the reader asks to
	 * see them.
	 */
	private static final java.util.regex.Pattern SECRET = java.util.regex.Pattern.compile(
			"pass|pwd|pin|cvv|cvc|secret|otp|security|answer|key|code|token", java.util.regex.Pattern.CASE_INSENSITIVE);

	/**
	 * Ten bullets for every masked value, so the mask does not vary with the value's length; the
	 * reveal toggle also tests against this exact string.
	 */
	private static final String DOTS = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

	public ViewDetails(Home parent, boolean modal, Record record) {
		super(parent, modal);
		this.home = parent;
		this.record = record;
		setTitle(record.getTitle());
		setIconImages(AppLogo.windowIcons());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		build();
	}

	private void build() {
		JPanel content = Ui.column();
		content.add(header());
		content.add(Box.createVerticalStrut(20));

		// A null or empty item list shows a hint instead of rows; otherwise every row, the last
		// included, is followed by an 8-pixel gap.
		if (record.getItems() == null || record.getItems().isEmpty()) {
			WrapText none = new WrapText("This record has no fields yet. Click Edit to add some.").muted();
			content.add(none);
		} else {
			for (Item item : record.getItems()) {
				content.add(fieldRow(item));
				content.add(Box.createVerticalStrut(8));
			}
		}

		JPanel root = new JPanel(new BorderLayout());
		root.add(Ui.centered(content, 820), BorderLayout.CENTER);
		root.add(footer(), BorderLayout.SOUTH);
		setContentPane(root);
		pack();
	}

	/** Avatar and title on the left, edit / delete actions on the right. */
	private JComponent header() {
		JLabel avatar = new JLabel(new Home.Avatar(record.getTitle(), 56));
		JLabel title = new JLabel(record.getTitle());
		title.putClientProperty(FlatClientProperties.STYLE_CLASS, "h1");

		// Null items count as zero. Example: 1 gives "1 field", while 0 and 3 give "0 fields" and
		// "3 fields".
		int n = record.getItems() == null ? 0 : record.getItems().size();
		JLabel sub = new JLabel(n + (n == 1 ? " field" : " fields") + "  \u00b7  "
				+ "encrypted with your key", Icons.of(Glyph.LOCK, 14, ThemeManager.gold()), SwingConstants.LEADING);
		sub.setIconTextGap(6);
		sub.putClientProperty(FlatClientProperties.STYLE, "foreground: $Label.disabledForeground");

		JPanel text = new JPanel(new BorderLayout(0, 4));
		text.setOpaque(false);
		text.add(title, BorderLayout.CENTER);
		text.add(sub, BorderLayout.SOUTH);

		JButton edit = Ui.secondary("Edit", Glyph.EDIT);
		edit.addActionListener(e -> {
			dispose();
			home.editRecord(record.getRecordId());
		});
		JButton delete = Ui.danger("Delete", Glyph.TRASH);
		delete.addActionListener(e -> home.deleteRecord(record.getRecordId()));

		JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		actions.setOpaque(false);
		actions.add(delete);
		actions.add(edit);
		// A GridBagLayout with one child centers the buttons vertically in the header height
		// instead of stretching them.
		JPanel actionsRow = new JPanel(new GridBagLayout());
		actionsRow.setOpaque(false);
		actionsRow.add(actions);

		JPanel row = new JPanel(new BorderLayout(16, 0));
		row.setOpaque(false);
		row.add(avatar, BorderLayout.WEST);
		row.add(text, BorderLayout.CENTER);
		row.add(actionsRow, BorderLayout.EAST);
		row.setAlignmentX(LEFT_ALIGNMENT);
		return row;
	}

	/** One field: small caption, the value, and copy / reveal actions. */
	private JComponent fieldRow(Item item) {
		// Null property or value become empty strings, so matching, upper-casing and copying never
		// see null.
		String caption = item.getProperty() == null ? "" : item.getProperty();
		String secret = item.getValue() == null ? "" : item.getValue();
		// find() matches anywhere in the caption, ignoring case, so "Password", "PIN" and "Access
		// Key" are masked, and so is "Barcode" since it contains "code"; "Username" is shown
		// plainly.
		boolean hidden = SECRET.matcher(caption).find();

		JLabel capLabel = new JLabel(caption.toUpperCase(java.util.Locale.ROOT));
		capLabel.putClientProperty(FlatClientProperties.STYLE, "font: bold -2; foreground: $Label.disabledForeground");

		WrapText value = new WrapText(hidden ? DOTS : secret);
		// Masked values use the monospaced font so the dots are evenly spaced; either font is
		// resized to the label size plus 1.5 points, e.g. 13 becomes 14.5. If the chosen key is
		// missing, WrapText keeps its own font.
		java.awt.Font valueFont = UIManager.getFont(hidden ? "monospaced.font" : "Label.font");
		if (valueFont != null)
			value.setFont(valueFont.deriveFont(UIManager.getFont("Label.font").getSize2D() + 1.5f));

		JPanel text = new JPanel(new BorderLayout(0, 4));
		text.setOpaque(false);
		text.add(capLabel, BorderLayout.NORTH);
		text.add(value, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		buttons.setOpaque(false);

		if (hidden) {
			JButton reveal = Ui.iconButton(Glyph.EYE, "Show " + caption);
			reveal.addActionListener(e -> {
				// Text still equal to the dots means the value is about to be shown; icon and
				// tooltip switch to their hide form, and the next click restores the dots.
				boolean nowShown = DOTS.equals(value.getText());
				value.setText(nowShown ? secret : DOTS);
				reveal.setIcon(Icons.of(nowShown ? Glyph.EYE_OFF : Glyph.EYE, 16, null));
				reveal.setToolTipText((nowShown ? "Hide " : "Show ") + caption);
			});
			buttons.add(reveal);
		}
		JButton copy = Ui.iconButton(Glyph.COPY, "Copy " + caption);
		// Copy passes the real value even while it is masked.
		copy.addActionListener(e -> home.copyToClipboard(caption, secret));
		buttons.add(copy);

		JPanel buttonRow = new JPanel(new GridBagLayout());
		buttonRow.setOpaque(false);
		buttonRow.add(buttons);

		JPanel row = new FieldPanel();
		row.setLayout(new BorderLayout(12, 0));
		row.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 10));
		row.add(text, BorderLayout.CENTER);
		row.add(buttonRow, BorderLayout.EAST);
		row.setAlignmentX(LEFT_ALIGNMENT);
		return row;
	}

	private JComponent footer() {
		JButton close = Ui.secondary("Close", null);
		close.addActionListener(e -> dispose());
		// Enter closes the dialog.
		getRootPane().setDefaultButton(close);

		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createEmptyBorder(8, 28, 6, 22));

		WrapText hint = new WrapText("Copied values are cleared from the clipboard after 30 seconds.").muted().small();
		p.add(hint, BorderLayout.CENTER);
		p.add(Ui.buttons(close), BorderLayout.EAST);
		return p;
	}

	/** A subtle rounded surface for a field row. */
	static final class FieldPanel extends JPanel {
		FieldPanel() {
			setOpaque(false);
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Drawing on a copy keeps the antialiasing hint and colors from leaking into later
			// painting; finally disposes the copy even if drawing fails.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Color c = Surface.card();
				// The fill mixes the text and card colors with weight 0.05 on dark themes and 0.03
				// on light; one pixel is taken off width and height so the outline stays inside
				// the bounds.
				g2.setColor(Palette.mix(Surface.text(), c, FlatLaf.isLafDark() ? 0.05f : 0.03f));
				g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
				g2.setColor(Surface.border());
				g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
			} finally {
				g2.dispose();
			}
			// The panel is non-opaque, so the superclass paints no background over the rounded
			// shape.
			super.paintComponent(g);
		}

		@Override
		public Dimension getMaximumSize() {
			// Height is capped at the preferred height so the Y-axis BoxLayout column never
			// stretches a row vertically, while width can grow to fill the column.
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}
	}
}
