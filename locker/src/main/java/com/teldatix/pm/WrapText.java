package com.teldatix.pm;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.text.DefaultCaret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Read-only text that wraps at word boundaries and looks like a label. Its
 * preferred height is the wrapped height at its current width, so it grows
 * and shrinks with the column it sits in. The text stays selectable.
 */
class WrapText extends JTextPane {

	/** The width text wraps at before the component has been laid out. */
	private static final int FIRST_WIDTH = 420;

	/**
	 * Alignment is fixed at construction and reapplied on every setText.
	 */
	private final boolean centered;
	private boolean muted;
	private boolean small;

	WrapText(String text) {
		this(text, false);
	}

	WrapText(String text, boolean centered) {
		this.centered = centered;
		setEditable(false);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
		// Like a label, it lines up on the left of a column.
		setAlignmentX(LEFT_ALIGNMENT);
		// The caret never scrolls the page, so a page opens at its top.
		((DefaultCaret) getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		setText(text);
	}

	/** In the theme's secondary text colour. */
	WrapText muted() {
		muted = true;
		return style();
	}

	/** One step smaller than body text. */
	WrapText small() {
		small = true;
		return style();
	}

	/**
	 * The whole style string is rebuilt, so muted and small combine whichever is called first.
	 */
	private WrapText style() {
		putClientProperty(FlatClientProperties.STYLE, (muted ? "foreground: $Label.disabledForeground;" : "")
				+ (small ? "font: -1" : ""));
		return this;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		SimpleAttributeSet paragraph = new SimpleAttributeSet();
		StyleConstants.setAlignment(paragraph, centered ? StyleConstants.ALIGN_CENTER : StyleConstants.ALIGN_LEFT);
		// Alignment is applied over the whole new text each time, since the text has just been
		// replaced.
		getStyledDocument().setParagraphAttributes(0, getDocument().getLength(), paragraph, false);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// Body text uses the label font, unless a font was set on purpose.
		if (getFont() == null || getFont() instanceof UIResource) {
			setFont(UIManager.getFont("Label.font"));
		}
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		Insets insets = getInsets();
		View root = getUI().getRootView(this);
		// An unbounded size gives the one-line width of the text.
		root.setSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
		int full = (int) Math.ceil(root.getPreferredSpan(View.X_AXIS)) + insets.left + insets.right;
		// Before layout the text wraps at no more than 420: a 900px line wraps at 420, and a 200px
		// line stays at 200.
		int width = getWidth() > 0 ? getWidth() : Math.min(full, FIRST_WIDTH);
		// Math.max(1, …) keeps the view width positive when the insets are wider than the
		// component.
		root.setSize(Math.max(1, width - insets.left - insets.right), Integer.MAX_VALUE);
		int height = (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom;
		// The width never exceeds the one-line width, so short text is not stretched.
		return new Dimension(Math.min(full, width), height);
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Only a width change triggers revalidate; a height change alone does not, which keeps
		// layout from looping.
		boolean resized = width != getWidth();
		super.setBounds(x, y, width, height);
		// A new width wraps the text anew, so the layout asks for the new height.
		if (resized) {
			revalidate();
		}
	}
}
