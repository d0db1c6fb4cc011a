package com.teldatix.pm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * A FlowLayout whose preferred size is the wrapped one: the rows it really
 * lays out at the container's width, so the container grows in height
 * instead of cutting off the last components.
 */
class WrapLayout extends FlowLayout {

	/** The width of the last layout; a new width means new rows. */
	private int laidOutWidth = -1;

	WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			// Before the first layout the container has no width: then one row is wanted.
			Insets insets = target.getInsets();
			// The two hgaps match the gaps FlowLayout leaves at the left and right edges.
			int maxWidth = target.getWidth() > 0
					? target.getWidth() - insets.left - insets.right - getHgap() * 2 : Integer.MAX_VALUE;
			int width = 0;
			int height = 0;
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = c.getPreferredSize();
				// A row is broken only when it already holds something, so an over-wide component
				// still gets a row of its own.
				if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			// Two 100px components with hgap 5 and no insets in one row give a width of 205 + 10 =
			// 215.
			return new Dimension(Math.max(width, rowWidth) + insets.left + insets.right + getHgap() * 2,
					height + rowHeight + insets.top + insets.bottom + getVgap() * 2);
		}
	}

	/** As narrow as the widest component, so the rows can wrap down to one a row. */
	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension size = preferredLayoutSize(target);
		Insets insets = target.getInsets();
		// The width is reset to insets and gaps only; the widest visible component is added below.
		size.width = insets.left + insets.right + getHgap() * 2;
		int widest = 0;
		for (Component c : target.getComponents()) {
			widest = c.isVisible() ? Math.max(widest, c.getPreferredSize().width) : widest;
		}
		size.width += widest;
		return size;
	}

	@Override
	public void layoutContainer(Container target) {
		super.layoutContainer(target);
		// At a new width the rows change, so the parent is asked for the new height.
		if (target.getWidth() != laidOutWidth) {
			laidOutWidth = target.getWidth();
			if (target instanceof JComponent component) {
				component.revalidate();
			}
		}
	}
}
