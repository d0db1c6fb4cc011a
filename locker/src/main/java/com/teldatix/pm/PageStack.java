package com.teldatix.pm;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Holds pages as CardLayout cards and animates page switches with a short
 * fade and slide. Only the painting is animated; the page stays at its final
 * layout position so content never reflows mid-animation.
 */
final class PageStack extends JPanel {
	private final CardLayout cards = new CardLayout();
	private Component current;
	private float alpha = 1f;
	private float offset;
	private Anim anim;

	PageStack() {
		setLayout(cards);
		setOpaque(false);
	}

	void addPage(String name, Component content) {
		add(content, name);
		if (current == null) {
			current = content;
		}
	}

	void removePages() {
		removeAll();
		current = null;
	}

	Component current() {
		for (Component child : getComponents()) {
			if (child.isVisible()) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Shows a card, fading and sliding the incoming page up into place.
	 * Re-showing the visible page is ignored. With animate=false the page is
	 * shown at once.
	 */
	void showPage(String name, Component card, boolean animate) {
		// A null card is always shown even when no page is visible, so showPage never returns
		// early on null.
		if (card == current() && card != null) {
			return;
		}
		cards.show(this, name);
		current = card;
		// A running animation is stopped first so two animations never write alpha and offset
		// together.
		if (anim != null) {
			anim.stop();
		}
		if (!animate) {
			alpha = 1f;
			offset = 0f;
			repaint();
			return;
		}
		alpha = 0f;
		offset = 14f;
		// Over 280 ms alpha goes 0 to 1 while the slide shrinks from 14 px to 0, e.g. halfway
		// gives alpha 0.5 and offset 7.
		anim = Anim.run(280, t -> {
			alpha = t;
			offset = 14f * (1f - t);
			repaint();
		}, null);
	}

	@Override
	public void paint(Graphics graphics) {
		// At rest the translucent composite copy is skipped and painting takes the plain path.
		if (alpha >= 1f && offset == 0f) {
			super.paint(graphics);
			return;
		}
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			// Alpha is clamped because AlphaComposite.derive rejects values outside 0..1.
			g.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, Math.min(1f, alpha))));
			g.translate(0, Math.round(offset));
			super.paint(g);
		} finally {
			g.dispose();
		}
	}
}
