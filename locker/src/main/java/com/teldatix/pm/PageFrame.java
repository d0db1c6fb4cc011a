package com.teldatix.pm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * The content card that hosts the current page, optionally in a scroll pane.
 * It tracks the viewport width so pages re-flow to the frame, and fades
 * shades over the top and bottom edges while content scrolls.
 */
final class PageFrame extends JPanel {
	private final Surface.CardPanel card = new Surface.CardPanel(new BorderLayout());

	PageFrame() {
		// A null layout means doLayout alone sizes the card to the full inner area.
		setLayout(null); // card.setBounds drives the layout; honest pref/min sizes below
		setOpaque(false);
		card.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 4));
		add(card);
		setFocusTraversalPolicyProvider(true);
		setFocusable(true);
	}

	void setContent(JComponent content, boolean wrapInScrollPane) {
		card.removeAll();
		if (content != null) {
			blendIntoCard(content);
			if (!wrapInScrollPane) {
				card.add(content, BorderLayout.CENTER);
			} else {
				// The pane paints the edge shade scrolled content would disappear behind.
				JScrollPane scroller = new JScrollPane(new WidthTracking(content)) {
					@Override
					public boolean isValidateRoot() {
						// Not a validate root, so revalidating page content re-lays out PageFrame
						// and the card around it too.
						return false;
					}

					@Override
					public void paint(Graphics g) {
						super.paint(g);
						// The shades are painted after super.paint so scrolled content never draws
						// over them.
						paintScrollEdges(g, this);
					}
				};
				scroller.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
				// Any scroll moves the shade conditions, so the whole pane repaints on viewport
				// change.
				scroller.getViewport().addChangeListener(event -> scroller.repaint());
				scroller.setOpaque(false);
				scroller.getViewport().setOpaque(false);
				scroller.getVerticalScrollBar().setUnitIncrement(16);
				card.add(scroller, BorderLayout.CENTER);
			}
		}
		revalidate();
		repaint();
	}

	/**
	 * Scroll affordance: a soft shade that fades in from a hard hairline on whichever
	 * edges have more content beyond the viewport, painted after the content so
	 * scrolled pages never draw over it.
	 */
	static void paintScrollEdges(Graphics graphics, JScrollPane scroller) {
		javax.swing.JViewport viewport = scroller.getViewport();
		java.awt.Component view = viewport.getView();
		if (view == null) {
			return;
		}
		Rectangle bounds = viewport.getBounds();
		int scrolled = viewport.getViewPosition().y;
		boolean above = scrolled > 0;
		// A shade shows only where content extends: above when scrolled past 0, below when the
		// viewport bottom ends before the view does, e.g. 400 + 300 < 900.
		boolean below = scrolled + bounds.height < view.getHeight();
		if (!above && !below) {
			return;
		}
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			Color card = Surface.card();
			// A transparent version of the card colour, so the gradient fades to the card instead
			// of to black.
			Color clear = new Color(card.getRed(), card.getGreen(), card.getBlue(), 0);
			// The shade is 22 px deep, with a 1 px border line at the outer edge.
			int depth = 22;
			int width = bounds.width;
			if (above) {
				g.setPaint(new GradientPaint(0, bounds.y, card, 0, bounds.y + depth, clear));
				g.fillRect(bounds.x, bounds.y, width, depth);
				g.setColor(Surface.border());
				g.fillRect(bounds.x, bounds.y, width, 1);
			}
			if (below) {
				int bottom = bounds.y + bounds.height;
				g.setPaint(new GradientPaint(0, bottom - depth, clear, 0, bottom, card));
				g.fillRect(bounds.x, bottom - depth, width, depth);
				g.setColor(Surface.border());
				g.fillRect(bounds.x, bottom - 1, width, 1);
			}
		} finally {
			g.dispose();
		}
	}

	/**
	 * Transparent page content lets the card show behind; page containers built
	 * as opaque panels (JPanel default) would paint their own box, so they are
	 * made transparent recursively. Other components keep their own
	 * backgrounds; viewports whose view is not a panel are left alone.
	 */
	private static void blendIntoCard(Component component) {
		if (component instanceof JPanel || component instanceof JTabbedPane) {
			((JComponent) component).setOpaque(false);
		}
		if (component instanceof JScrollPane scroller && scroller.getViewport().getView() instanceof JPanel) {
			scroller.setOpaque(false);
			scroller.getViewport().setOpaque(false);
		}
		if (component instanceof Container container
				&& (!(component instanceof javax.swing.JViewport viewport) || viewport.getView() instanceof JPanel)) {
			for (Component child : container.getComponents()) {
				blendIntoCard(child);
			}
		}
	}

	@Override
	public void doLayout() {
		Insets insets = getInsets();
		int width = getWidth() - insets.left - insets.right;
		int height = getHeight() - insets.top - insets.bottom;
		card.setBounds(insets.left, insets.top, width, height);
	}

	@Override
	public Dimension getPreferredSize() {
		return card.getPreferredSize();
	}

	// No minimum, so the window can shrink below the card's own minimum.
	@Override
	public Dimension getMinimumSize() {
		return new Dimension(0, 0);
	}

	/** Scroll host: pins the page to the viewport width, stretches it to the viewport
	 * height when shorter, and scrolls content taller than the viewport. */
	private static final class WidthTracking extends JPanel implements Scrollable {
		WidthTracking(JComponent content) {
			super(new BorderLayout());
			setOpaque(false);
			add(content, BorderLayout.CENTER);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// A page step keeps 32 px of overlap so the reader does not lose context.
			return orientation == SwingConstants.VERTICAL ? visibleRect.height - 32 : visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Fill the viewport when the page is shorter than it; otherwise scroll.
			return getParent() instanceof javax.swing.JViewport viewport && viewport.getHeight() > getPreferredSize().height;
		}
	}
}
