package com.teldatix.pm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/** The maker's mark and principles, shown on the sign-in panel and in About. */
final class CompanyBrand {

	/** Each principle as {title, text}, from the company's own description; About shows them two a row. */
	static final String[][] PRINCIPLES = {
		{"Simple", "Simple products for everyday life."},
		{"Private", "Keeping personal information safe."},
		{"Dependable", "Dependable products for everyday life."},
		{"Our own work", "We design, build and support our products ourselves."},
	};

	private CompanyBrand() {
	}

	/** The maker's logo, a placeholder ring until the artwork is added; light on dark panels. */
	static Icon logo(int size, boolean dark) {
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setColor(dark ? Color.WHITE : AppInfo.INK);
					// The stroke is a tenth of the size but never under 1 px, so a 40 px logo gets
					// a 4 px ring.
					float stroke = Math.max(1f, size / 10f);
					g2.setStroke(new BasicStroke(stroke));
					// The stroke is centred on the path, so the oval is inset by half a stroke to
					// keep it inside the icon. At 40 px it runs from 2 to 38.
					g2.drawOval(Math.round(x + stroke / 2), Math.round(y + stroke / 2),
							Math.round(size - stroke), Math.round(size - stroke));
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
		};
	}
}
