/*
 * Holds fixed colors plus helpers that read theme colors with a fallback, blend two colors, or set
 * an alpha value.
 */
package com.teldatix.pm;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Shared color palette. {@link #accent()} resolves to the active theme's
 * signature color.
 */
final class Palette {
	static final Color NIGHT_TOP = new Color(0x221C3A);
	static final Color NIGHT_BOTTOM = AppInfo.INK;
	static final Color NIGHT_TEXT = new Color(0xECE9F5);
	static final Color NIGHT_MUTED = new Color(0x9C98B0);

	static final Color OK = new Color(0x16A34A);
	static final Color WARN = new Color(0xD97706);
	static final Color BAD = new Color(0xDC2626);

	private Palette() {
	}

	static Color muted() {
		return color("Label.disabledForeground", Color.GRAY);
	}

	/** The theme's signature color. */
	static Color accent() {
		return ThemeManager.gold();
	}

	static Color color(String key, Color fallback) {
		// `UIManager.getColor` returns null when the key is missing or its value is not a `Color`;
		// the fallback covers both cases.
		Color value = UIManager.getColor(key);
		return value != null ? value : fallback;
	}

	/** Linear blend: entirely {@code from} when {@code fromWeight} is 1. */
	static Color mix(Color from, Color to, float fromWeight) {
		// The weight is clamped to 0–1 and the result is always opaque. For example, mixing black
		// into white with weight 0.25 gives 255*0.75 = 191.25, rounded to 191.
		float w = Math.max(0f, Math.min(1f, fromWeight));
		return new Color(Math.round(from.getRed() * w + to.getRed() * (1f - w)),
				Math.round(from.getGreen() * w + to.getGreen() * (1f - w)),
				Math.round(from.getBlue() * w + to.getBlue() * (1f - w)));
	}

	static Color withAlpha(Color c, float alpha) {
		// Alpha is clamped, then scaled and rounded; 0.5 gives 127.5, which rounds to 128.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(),
				Math.round(255f * Math.max(0f, Math.min(1f, alpha))));
	}
}
