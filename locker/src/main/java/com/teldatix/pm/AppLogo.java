/*
 * Paints the app mark at any square size: a gold rounded tile with the Icons lock glyph centred on
 * it in ink. windowIcons renders the mark into 16, 32, 48, 64 and 128 pixel images for window
 * decorations.
 */
package com.teldatix.pm;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/** The app mark, a placeholder until the artwork is added: the lock glyph on a gold tile. */
final class AppLogo implements Icon {

	private final int size;

	AppLogo(int size) {
		this.size = size;
	}

	/** The mark at the sizes window decorations pick from. */
	static List<Image> windowIcons() {
		List<Image> images = new ArrayList<>();
		for (int s : new int[] {16, 32, 48, 64, 128}) {
			BufferedImage image = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			new AppLogo(s).paintIcon(null, g, 0, 0);
			g.dispose();
			images.add(image);
		}
		return images;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Hints and colour are set on a copy, disposed in finally, so the caller's Graphics is
		// left unchanged.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(AppInfo.GOLD);
			g2.fill(new RoundRectangle2D.Float(x, y, size, size, size * 0.3f, size * 0.3f));
			// The glyph takes 60% of the tile: at size 32 it is round(19.2) = 19, offset by (32 -
			// 19) / 2 = 6.
			int glyph = Math.round(size * 0.6f);
			Icons.of(Icons.Glyph.LOCK, glyph, AppInfo.INK).paintIcon(null, g2, x + (size - glyph) / 2, y + (size - glyph) / 2);
		} finally {
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}
}
