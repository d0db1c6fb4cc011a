/*
 * Builds the styled Swing pieces the dialogs are assembled from: FlatLaf-styled buttons and text
 * fields, icon-badged headers, a label-over-field form and a footer button row. All styling goes
 * through FlatLaf client properties, so a later STYLE value replaces an earlier one rather than
 * merging with it. A page is built by filling column() with headers and a Form, then passing it to
 * centered(), whose private Spacer caps the width and centers it. Form keeps a running grid row so
 * successive add calls stack downward.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatClientProperties;
import com.teldatix.pm.Icons.Glyph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A handful of helpers shared by the smaller dialogs: buttons, form fields,
 * titles and the centered content column.
 */
final class Ui {

	/**
	 * Only static helpers live here, so instances are blocked.
	 */
	private Ui() {
	}

	/** Big, pill-shaped primary action button (filled with the accent color). */
	static JButton primary(String text, Glyph glyph) {
		JButton b = glyph == null ? new JButton(text) : new JButton(text, Icons.of(glyph));
		// INK is turned into a hex string so it can sit inside the style string; hover and pressed
		// darken the accent by 6% and 12%, and zero border and focus widths leave only the filled
		// pill.
		b.putClientProperty(FlatClientProperties.STYLE, "background: $Component.accentColor; foreground: "
				+ ThemeManager.hex(AppInfo.INK)
				+ "; hoverBackground: darken($Component.accentColor,6%); pressedBackground: darken($Component.accentColor,12%); focusedBackground: $Component.accentColor; borderWidth: 0; focusWidth: 0; font: bold; arc: 999; margin: 7,20,7,20");
		b.setIconTextGap(8);
		return b;
	}

	/** Pill-shaped secondary button. */
	static JButton secondary(String text, Glyph glyph) {
		JButton b = glyph == null ? new JButton(text) : new JButton(text, Icons.of(glyph));
		b.putClientProperty(FlatClientProperties.STYLE, "arc: 999; margin: 7,18,7,18");
		b.setIconTextGap(7);
		return b;
	}

	/** Secondary button with a red foreground, for destructive actions. */
	static JButton danger(String text, Glyph glyph) {
		// The whole STYLE value is replaced, not merged, so the arc and margin from secondary are
		// restated beside the red foreground.
		JButton b = secondary(text, glyph);
		b.putClientProperty(FlatClientProperties.STYLE, "arc: 999; margin: 7,18,7,18; foreground: #D13438");
		return b;
	}

	/** Borderless, link-colored button with a hand cursor. */
	static JButton link(String text) {
		JButton b = new JButton(text);
		b.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_BORDERLESS);
		b.putClientProperty(FlatClientProperties.STYLE, "foreground: $Component.linkColor; font: bold; margin: 4,6,4,6");
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return b;
	}

	/** Small round icon-only button, for field actions such as copy and reveal. */
	static JButton iconButton(Glyph glyph, String tooltip) {
		JButton b = new JButton(Icons.of(glyph, 16, null));
		b.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_TOOLBAR_BUTTON);
		b.putClientProperty(FlatClientProperties.STYLE, "arc: 999; margin: 6,7,6,7");
		b.setToolTipText(tooltip);
		// Kept out of keyboard focus so tabbing moves between fields rather than their small
		// action buttons.
		b.setFocusable(false);
		return b;
	}

	static JTextField field(String placeholder, Glyph leading) {
		JTextField tf = new JTextField(22);
		decorate(tf, placeholder, leading);
		tf.putClientProperty(FlatClientProperties.TEXT_FIELD_SHOW_CLEAR_BUTTON, true);
		return tf;
	}

	static JPasswordField password(String placeholder) {
		JPasswordField pf = new JPasswordField(22);
		decorate(pf, placeholder, Glyph.LOCK);
		// This STYLE value replaces the margin decorate set a line earlier, so password fields get
		// the reveal and Caps Lock indicators but not that margin.
		pf.putClientProperty(FlatClientProperties.STYLE,
				"showRevealButton: true; showCapsLock: true");
		return pf;
	}

	private static void decorate(JTextField tf, String placeholder, Glyph leading) {
		tf.putClientProperty(FlatClientProperties.PLACEHOLDER_TEXT, placeholder);
		// Without a glyph no leading icon is set; with one it is drawn at 16 pixels in the muted
		// palette color.
		if (leading != null)
			tf.putClientProperty(FlatClientProperties.TEXT_FIELD_LEADING_ICON,
					Icons.of(leading, 16, Palette.muted()));
		tf.putClientProperty(FlatClientProperties.STYLE_CLASS, "large");
		tf.putClientProperty(FlatClientProperties.STYLE, "margin: 4,6,4,6");
	}

	/** Page title with an icon badge and an optional subtitle. */
	static JComponent header(Glyph icon, String title, String subtitle) {
		// Top alignment plus a 4-pixel push keeps the badge beside the title line even when a
		// wrapped subtitle makes the text block taller.
		JLabel badge = new JLabel(Icons.of(icon, 24, ThemeManager.gold()));
		badge.setVerticalAlignment(SwingConstants.TOP);
		badge.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

		JLabel t = new JLabel(title);
		t.putClientProperty(FlatClientProperties.STYLE_CLASS, "h2");

		JPanel text = new JPanel();
		text.setOpaque(false);
		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		// BoxLayout places children by their alignmentX; the title is set left so it starts at the
		// column edge.
		t.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		text.add(t);

		if (subtitle != null) {
			WrapText sub = new WrapText(subtitle).muted();
			text.add(Box.createVerticalStrut(4));
			text.add(sub);
		}

		JPanel row = new JPanel(new BorderLayout(14, 0));
		row.setOpaque(false);
		row.add(badge, BorderLayout.WEST);
		row.add(text, BorderLayout.CENTER);
		row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		return row;
	}

	/** Section header with icon and optional description. */
	static JComponent section(Glyph icon, String title, String description) {
		JLabel badge = new JLabel(Icons.of(icon, 20, ThemeManager.gold()));
		badge.setVerticalAlignment(SwingConstants.TOP);
		badge.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

		JLabel t = new JLabel(title);
		t.putClientProperty(FlatClientProperties.STYLE_CLASS, "h3");

		// Unlike header, a BorderLayout is used here: title on top, the optional description
		// filling the rest with a 4-pixel gap.
		JPanel text = new JPanel(new BorderLayout(0, 4));
		text.setOpaque(false);
		text.add(t, BorderLayout.NORTH);
		if (description != null)
			text.add(new WrapText(description).muted(), BorderLayout.CENTER);

		JPanel row = new JPanel(new BorderLayout(12, 0));
		row.setOpaque(false);
		row.add(badge, BorderLayout.WEST);
		row.add(text, BorderLayout.CENTER);
		row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		return row;
	}

	/**
	 * Vertical form: each row is built from a label and a component underneath it,
	 * with optional hint text.
	 */
	static final class Form extends JPanel {
		/**
		 * Next free grid row; each component placed takes one row, so form rows stack in call
		 * order.
		 */
		private int row = 0;

		Form() {
			super(new GridBagLayout());
			setOpaque(false);
			setAlignmentX(LEFT_ALIGNMENT);
		}

		/**
		 * Label goes at the current row, field at the next, optional hint after. Example: the
		 * first call puts the label at gridy 0 and, since row is already 1 when the insets are
		 * built, gives it no top gap; the field lands at gridy 1. A second call starts at gridy 2
		 * with a 12-pixel top gap.
		 */
		Form add(String label, JComponent field, String hint) {
			JLabel l = new JLabel(label);
			l.putClientProperty(FlatClientProperties.STYLE, "font: bold");
			l.setLabelFor(field);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = row++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.insets = new Insets(row == 1 ? 0 : 12, 0, 6, 0);
			super.add(l, c);

			// The field copies the label's constraints and changes only row and insets, so it
			// keeps the full-width horizontal fill.
			GridBagConstraints f = (GridBagConstraints) c.clone();
			f.gridy = row++;
			f.insets = new Insets(0, 0, 0, 0);
			super.add(field, f);

			if (hint != null) {
				WrapText h = new WrapText(hint).muted().small();
				GridBagConstraints hc = (GridBagConstraints) f.clone();
				hc.gridy = row++;
				hc.insets = new Insets(4, 2, 0, 0);
				super.add(h, hc);
			}
			return this;
		}

		/**
		 * Adds any component as an unlabeled full-width row with the given top gap, such as the
		 * error line under a form.
		 */
		Form add(JComponent comp, int topGap) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = row++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.insets = new Insets(topGap, 0, 0, 0);
			super.add(comp, c);
			return this;
		}
	}

	/** Right-aligned row of action buttons for dialog footers. */
	static JPanel buttons(JComponent... comps) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		p.setOpaque(false);
		for (JComponent c : comps)
			p.add(c);
		p.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		return p;
	}

	/** Inline colored error line, shown under a form. */
	static JLabel errorLabel() {
		// A single space instead of empty text keeps the label one line tall, so the form does not
		// shift when an error appears or clears.
		JLabel l = new JLabel(" ");
		l.setForeground(new Color(0xD13438));
		l.setIcon(null);
		l.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		return l;
	}

	static void showError(JLabel label, String message) {
		// Null or whitespace-only messages clear the line: text back to a space, alert icon
		// removed. Example: "   " clears, "Bad input" shows with the icon.
		boolean empty = message == null || message.isBlank();
		label.setText(empty ? " " : message);
		label.setIcon(empty ? null : Icons.of(Glyph.ALERT, 14, new Color(0xD13438)));
	}

	/** The content column of a settings-style page; pair with {@link #centered}. */
	static JPanel column() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		return p;
	}

	/**
	 * Places {@code content} at a readable width, horizontally centered and
	 * top-aligned.
	 */
	static JPanel centered(JComponent content, int width) {
		JPanel holder = new JPanel(new GridBagLayout());
		holder.setOpaque(false);
		holder.setBorder(BorderFactory.createEmptyBorder(22, 28, 18, 28));

		GridBagConstraints c = new GridBagConstraints();
		// Weighty 1 with a north anchor gives this single cell all spare height and pins the
		// content to its top; horizontal fill hands Spacer the full width so it can narrow the
		// child itself.
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 1;
		holder.add(new Spacer(content, width), c);
		return holder;
	}

	/** Lays out a single child at a maximum width, centered horizontally. */
	private static final class Spacer extends JPanel {
		private final JComponent child;
		private final int max;

		Spacer(JComponent child, int max) {
			super(null);
			this.child = child;
			this.max = max;
			setOpaque(false);
			add(child);
		}

		@Override
		public void doLayout() {
			// Width is the smaller of available width and the cap, offset by half the remainder.
			// Example: 1000 wide with a 560 cap gives width 560 at x 220; at 400 wide the child
			// takes all 400 at x 0.
			int w = Math.min(getWidth(), max);
			child.setBounds((getWidth() - w) / 2, 0, w, child.getPreferredSize().height);
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension d = child.getPreferredSize();
			return new Dimension(Math.min(d.width, max), d.height);
		}

		@Override
		public Dimension getMinimumSize() {
			// A zero minimum width lets GridBagLayout shrink the cell below the content's
			// preferred width in a narrow window.
			return new Dimension(0, child.getPreferredSize().height);
		}
	}

	private static final Pattern EMAIL = Pattern
			.compile("^[a-zA-Z0-9_+&*-]+(?:\\." + "[a-zA-Z0-9_+&*-]+)*@" + "(?:[a-zA-Z0-9-]+\\.)+[a-z"
					+ "A-Z]{2,24}$");

	/**
	 * Null gives false; otherwise the whole string must match, with no trimming here.
	 */
	static boolean isValidEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
