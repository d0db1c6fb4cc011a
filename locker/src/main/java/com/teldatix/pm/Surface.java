/*
 * Derives surface colours from the current FlatLaf palette through Palette and paints rounded
 * cards with a layered soft shadow. Every colour is recomputed on each call, so a theme switch
 * shows up on the next paint. CardPanel paints a card behind its children inside shadowInsets, and
 * Page reports the page colour as its background.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.util.ColorFunctions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Colours and card painting for !Locker's surfaces, derived from the active
 * FlatLaf palette.
 */
final class Surface {

	/** One shared corner radius for cards, dialogs and popovers. */
	static final int ARC = 16;

	private Surface() {}

	static Color card() {
		return Palette.color("Table.background", Color.WHITE);
	}

	/**
	 * Dark themes darken the card colour by 0.045; light themes also mix in the accent with a
	 * 0.035 factor.
	 */
	static Color page() {
		Color surface = card();
		if (FlatLaf.isLafDark()) {
			return ColorFunctions.darken(surface, 0.045f);
		}
		return Palette.mix(Palette.accent(), ColorFunctions.darken(surface, 0.045f), 0.035f);
	}

	static Color border() {
		return Palette.mix(Palette.color("Label.foreground", Color.BLACK), card(),
			FlatLaf.isLafDark() ? 0.10f : 0.075f);
	}

	static Color text() {
		return Palette.color("Label.foreground", Color.BLACK);
	}

	static Color muted() {
		return Palette.muted();
	}

	static void paintCard(Graphics2D g, float x, float y, float width, float height,
			float arc, float lift, Color accent) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean dark = FlatLaf.isLafDark();
		// Six rounded rectangles are filled outermost first, each wider by 1.4 and taller by 1.2
		// per step. Alpha rises toward the card: in a light theme with lift 0, step 6 gets
		// round(255 × 0.022/6) = 1 and step 1 gets round(255 × 0.022) = 6.
		int steps = 6;
		// Lift 0 gives a flat card. At lift 1 the shadow drops to 4 px, the alpha grows 2.4 times
		// and the card moves up 2 px.
		float offset = 1.5f + 2.5f * lift;
		for (int i = steps; i > 0; i--) {
			float alpha = (dark ? 0.060f : 0.022f) * (steps - i + 1) / steps * (1f + 1.4f * lift);
			g.setColor(new Color(dark ? 0 : 15, dark ? 0 : 23, dark ? 0 : 42,
				Math.round(255f * Math.min(1f, alpha))));
			g.fill(new RoundRectangle2D.Float(x - i * 0.7f, y - i * 0.5f + offset,
				width + i * 1.4f, height + i * 1.2f, arc + i * 1.4f, arc + i * 1.4f));
		}
		RoundRectangle2D.Float shape = new RoundRectangle2D.Float(x, y - 2f * lift, width, height, arc, arc);
		g.setColor(card());
		g.fill(shape);
		// The accent tints the border only while the card is lifted.
		g.setColor(accent != null && lift > 0f
			? Palette.mix(accent, border(), 0.45f * lift)
			: border());
		// The half-pixel inset and one-pixel shrink keep the stroke inside the filled shape.
		g.draw(new RoundRectangle2D.Float(x + 0.5f, y - 2f * lift + 0.5f,
			width - 1f, height - 1f, arc, arc));
	}

	static class CardPanel extends JPanel {
		CardPanel(LayoutManager layout) {
			super(layout);
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(6, 6, 8, 6));
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Works on a copy, disposed in finally, so the antialiasing hint and colour do not
			// reach the children's painting.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				Insets inset = shadowInsets();
				Surface.paintCard(g2, inset.left, inset.top, getWidth() - inset.left - inset.right,
					getHeight() - inset.top - inset.bottom, ARC, 0f, null);
			} finally {
				g2.dispose();
			}
		}

		/**
		 * Leaves room around the card for the shadow, more at the bottom because the shadow is
		 * offset downward.
		 */
		Insets shadowInsets() {
			return new Insets(4, 4, 6, 4);
		}
	}

	static class Page extends JPanel {
		Page(LayoutManager layout) {
			super(layout);
			setOpaque(true);
		}

		/**
		 * Recomputed on every call, so a theme change applies without resetting the background,
		 * and setBackground has no effect on what is reported.
		 */
		@Override
		public Color getBackground() {
			return Surface.page();
		}
	}
}
