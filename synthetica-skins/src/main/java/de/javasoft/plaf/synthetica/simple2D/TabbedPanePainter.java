package de.javasoft.plaf.synthetica.simple2D;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaSimple2DLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.synth.SynthContext;

/**
 * Only tabs and the content border produce output in this painter; the pane border, content
 * background, tab area and per-tab border hooks paint nothing.
 */
public class TabbedPanePainter extends de.javasoft.plaf.synthetica.painter.TabbedPanePainter {
	
	/**
	 * Arc diameters, passed through scaleArc before use. createTabShape halves the value for its
	 * corner inset, so TAB_ARC 8 gives a 4-unit corner before scaling.
	 */
	private static final float TAB_ARC = 8;
	private static final float CONTENT_ARC = 10;
	
	/**
	 * Paints the background of the tabbed pane
	 * @param context SynthContext identifying the <code>JComponent</code>
	 *                to paint
	 * @param g <code>Graphics</code> to paint to
	 * @param x X coordinate of the area to paint to
	 * @param y Y coordinate of the area to paint to
	 * @param w Width of the area to paint to
	 * @param h Height of the area to paint to         
	 */
	@Override
	public void paintTabbedPaneBackground(SynthContext context, Graphics g,
			int x, int y, int w, int h) {
		
		JComponent c = context.getComponent();
		Border border = c.getBorder();
		Border defaultBorder = SyntheticaLookAndFeel.findDefaultBorder(border);
		
		if (defaultBorder == null) return;
		
		boolean customBorderUsed = border instanceof CompoundBorder &&
								   ((CompoundBorder)border).getInsideBorder() == defaultBorder;
		
		if (customBorderUsed) {
			//Compute x, y, w and h to paint to when a border was set
			Insets customInsets = border.getBorderInsets(c);
			Insets defaultInsets = defaultBorder.getBorderInsets(c);
			
			x+=customInsets.left-defaultInsets.left;
			y+=customInsets.top-defaultInsets.top;
			w-=customInsets.left-defaultInsets.left + customInsets.right-defaultInsets.right;
			h-=customInsets.top-defaultInsets.top  + customInsets.bottom-defaultInsets.bottom;
		}
	}
	
	
	/**
	 * Paints the border of the tabbed pane
	 * @param context SynthContext identifying the <code>JComponent</code>
	 *                to paint
	 * @param g <code>Graphics</code> to paint to
	 * @param x X coordinate of the area to paint to
	 * @param y Y coordinate of the area to paint to
	 * @param w Width of the area to paint to
	 * @param h Height of the area to paint to         
	 */
	@Override
	public void paintTabbedPaneBorder(SynthContext context, Graphics g,
			int x, int y, int w, int h) {
		//ignore tab border
	}
	
	/**
	 * Paints the background of the content area
	 * @param context SynthContext identifying the <code>JComponent</code>
	 *                to paint
	 * @param g <code>Graphics</code> to paint to
	 * @param x X coordinate of the area to paint to
	 * @param y Y coordinate of the area to paint to
	 * @param w Width of the area to paint to
	 * @param h Height of the area to paint to         
	 */
	@Override
	public void paintTabbedPaneContentBackground(SynthContext context, Graphics g,
			int x, int y, int w, int h) {
		//ignore
	}

	
	/**
	 * Paints the border of the content area
	 * @param context SynthContext identifying the <code>JComponent</code>
	 *                to paint
	 * @param g <code>Graphics</code> to paint to
	 * @param x X coordinate of the area to paint to
	 * @param y Y coordinate of the area to paint to
	 * @param w Width of the area to paint to
	 * @param h Height of the area to paint to         
	 */
	@Override
	public void paintTabbedPaneContentBorder(SynthContext context,
			Graphics g, int x, int y, int w, int h) {
		
		// The Synth context's component must be a JTabbedPane; anything else fails here with a
		// ClassCastException.
		JTabbedPane tabbedPane = (JTabbedPane) context.getComponent();
		modifyChildOpacity(context);
		paintTabbedPaneContentBorder(tabbedPane, new SyntheticaState(context.getComponentState()), tabbedPane.getTabPlacement(), true, g, x, y, w, h);
	}
	
	/**
	 * Paints a border around the tab content. This method can be called from
	 * other paint methods.
	 * @param c <code>JComponent</code> to paint
	 * @param state a state representation of the component
	 * @param tabPlacement the placement of the tabs relative to the content
	 * @param drawSelectedTabLine true, if the content border should be adjacent
	 *                            with the selected tab
	 * @param g <code>Graphics</code> to paint to
	 * @param x X coordinate of the area to paint to
	 * @param y Y coordinate of the area to paint to
	 * @param w Width of the area to paint to
	 * @param h Height of the area to paint to         
	 */
	@Override
	public void paintTabbedPaneContentBorder( JComponent c, SyntheticaState state,
											  int tabPlacement, boolean drawSelectedTabLine,
											  Graphics g, int x, int y, int w, int h) {
		Graphics2D g2D = prepareGraphics2D(null, g, x, y, true);				
		Shape s = createContentShape(0, 0, calcRelativeLength(g2D, w, 0), calcRelativeLength(g2D, h, 0), scaleArc(CONTENT_ARC));
		// 0x66000000 with alpha enabled is black at alpha 0x66, about 40 percent opacity, so the
		// border darkens whatever lies beneath it.
		g2D.setPaint(new Color(0x66000000, true));
		g2D.draw(s);

		// The selected-tab line is drawn after the content border so it covers the border under
		// the selected tab. It is skipped for non-JTabbedPane callers and when the
		// paintOverContentBorder.disabled property is true.
		if (drawSelectedTabLine && c instanceof JTabbedPane &&
				!SyntheticaLookAndFeel.getBoolean("Synthetica.tabbedPane.tab.selected.paintOverContentBorder.disabled", c))
			drawContentBorderLine4SelectedTab((JTabbedPane)c, g2D, x, y, w, h);

		restoreGraphics2D(g2D);
	}
	
	/**
	 * Paints a line adjacent to the content border of the selected tab 
	 * @param tabPane JTabbedPane to paint
	 * @param g2D <code>Graphics2D</code> to paint to
	 * @param x X coordinate of the area to paint to
	 * @param y Y coordinate of the area to paint to
	 * @param w Width of the area to paint to
	 * @param h Height of the area to paint to         
	 */
	private void drawContentBorderLine4SelectedTab(JTabbedPane tabPane, Graphics2D g2D, int x, int y, int w, int h) {
		int selectedIndex = tabPane.getSelectedIndex();
		// With no selection the index is -1, and getBoundsAt would throw for it.
		if (selectedIndex==-1) return;
		
		// An unset rotateTabRuns property means the line is drawn for any run. Only when the
		// property is explicitly false does a selected tab outside run 0 get no line.
		if (SyntheticaLookAndFeel.get("Synthetica.tabbedPane.rotateTabRuns", tabPane)!=null &&
				!SyntheticaLookAndFeel.getBoolean("Synthetica.tabbedPane.rotateTabRuns", tabPane) &&
					getSelectedRun(tabPane)!=0)
				return;
		
		Insets i = tabPane.getInsets();
		Rectangle selectedTab = tabPane.getBoundsAt(selectedIndex);
		// Tab bounds are in the pane's coordinates. Removing the insets puts them in the same
		// space as the content shape, which is built from 0,0.
		selectedTab.x -= i.left;
		selectedTab.y -= i.top;
		
		int tabPlacement = tabPane.getTabPlacement();
		int tabPosition = getTabPosition(tabPane, selectedIndex);
		int x1,x2,y1,y2;
		// Start from the tab's full edges, then collapse one axis onto the content edge for the
		// placement. For example, TOP with tab x=10 and width=50 gives a line at y=0 from 11 to
		// 59, or from 11 to 58 when the tab position is 1.
		x1=x2=selectedTab.x;
		y1=y2=selectedTab.y;
		x2+=selectedTab.width;
		y2+=selectedTab.height;
		if (tabPlacement==SwingConstants.TOP) {
			x1++;
			y2=y1=0;
			x2-= tabPosition==1 ? 2 : 1;
			g2D.setPaint(new Color(13623527));
		} else if (tabPlacement==SwingConstants.BOTTOM) {
			x1++;
			// The pre-decrement moves both ends to one pixel above the tab's top edge. RIGHT does
			// the same along x.
			y2=--y1;
			x2-= tabPosition==1 ? 2 : 1;
			g2D.setPaint(new Color(16121087));
		} else if (tabPlacement==SwingConstants.LEFT) {
			x2=x1=0;
			y1++;
			y2-= tabPosition==4 ? 2 : 1;
			g2D.setPaint(new Color(15069172));
		} else if (tabPlacement==SwingConstants.RIGHT) {
			x2=--x1;
			y1++;
			y2-= tabPosition==4 ? 2 : 1;
			g2D.setPaint(new Color(15069172));
		}
		g2D.draw(new Line2D.Float(x1, y1, x2, y2));
	}
	
	
	/**
	 * Paints the background of the tab area
	 * @param c <code>JComponent</code> to paint
	 * @param state a state representation of the component
	 * @param tabPlacement the placement of the tabs relative to the content
	 * @param tabSelectedIndex the index of the selected tab
	 * @param g <code>Graphics</code> to paint to
	 * @param x X coordinate of the area to paint to
	 * @param y Y coordinate of the area to paint to
	 * @param w Width of the area to paint to
	 * @param h Height of the area to paint to         
	 */
	@Override
	public void paintTabbedPaneTabAreaBackground(JComponent c,
			SyntheticaState state, int tabPlacement, int tabSelectedIndex,
			Graphics g, int x, int y, int w, int h) {
		//ignore
	}
	
	/**
	 * Paints the border of the tab area
	 * @param context SynthContext identifying the <code>JComponent</code>
	 *                to paint
	 * @param g <code>Graphics</code> to paint to
	 * @param x X coordinate of the area to paint to
	 * @param y Y coordinate of the area to paint to
	 * @param w Width of the area to paint to
	 * @param h Height of the area to paint to         
	 */
	@Override
	public void paintTabbedPaneTabAreaBorder(SynthContext context,
			Graphics g, int x, int y, int w, int h) {
		//ignore tab area border
	}
	
	
	/**
	 * Paints the background of a tab
	 * @param c <code>JComponent</code> to paint
	 * @param state a state representation of the component
	 * @param tabIndex the index of the tab to paint
	 * @param tabPlacement the placement of the tabs relative to the content
	 * @param g <code>Graphics</code> to paint to
	 * @param tx X coordinate of the area to paint to
	 * @param ty Y coordinate of the area to paint to
	 * @param tw Width of the area to paint to
	 * @param th Height of the area to paint to         
	 */
	@Override
	public void paintTabbedPaneTab(JComponent c,
			SyntheticaState state, int tabIndex, int tabPlacement,
			int tabSelectedIndex, int tabRun, Graphics g, int tx, int ty, int tw, int th) {
		
		JTabbedPane  tabbedPane = (JTabbedPane) c;

		Graphics2D g2D = prepareGraphics2D(null, g, tx, ty, false);
		int position = getTabPosition(tabbedPane, tabIndex);
		// An offset of 1 pulls the gradient start and end one unit inward from the tab's top and
		// bottom.
		int offset = 1;
		float arc = scaleArc(TAB_ARC);
		int borderOffset = -1;
		Shape s = createTabShape(0, 0, calcRelativeLength(g2D, tw, 0), calcRelativeLength(g2D, th, 0), 
								 arc, tabPlacement, position, borderOffset, false);
		if (tabIndex==tabbedPane.getSelectedIndex()) {
			g2D.setPaint(createLinearGradientPaint(0, calcRelativeGradientPos(g2D, 0, offset),
									0, calcRelativeGradientPos(g2D, th-1, -offset),
										new float[]{0, 0.5f, 0.75f, 1},
										new Color[]{new Color(0xf5fcff), new Color(0xedf7fc), new Color(0xe5eff4), new Color(0xcfe0e7)}));
		} else {
			g2D.setPaint(createLinearGradientPaint(0, calcRelativeGradientPos(g2D, 0, offset),
									0, calcRelativeGradientPos(g2D, th-1, -offset),
										new float[]{0, 0.5f, 0.75f, 1},
										new Color[]{new Color(0xf0f0f0), new Color(0xe7e7e7), new Color(0xe1e1e1), new Color(0xd2d2d2)}));
		}
		g2D.fill(subtractStroke(g2D, s));
		
		// The rollover tint is laid over the base gradient, and only for tabs that are hovered,
		// enabled and not selected.
		if (state.isSet(SyntheticaState.State.HOVER) && !state.isSet(SyntheticaState.State.DISABLED) && tabIndex != tabbedPane.getSelectedIndex()) {
			g2D.setPaint(SyntheticaSimple2DLookAndFeel.ROLLOVER);
			g2D.fill(subtractStroke(g2D, s));
		}
		
		// A background color set for the component is painted over both the gradient and the
		// rollover tint.
		Color syntheticaBackgroundColor = getSyntheticaBackgroundColor(c);
		if (syntheticaBackgroundColor != null) {
			g2D.setPaint(syntheticaBackgroundColor);
			g2D.fill(subtractStroke(g2D, s));
		}		
		
		// The fill setup is restored before the border pass is prepared with its own settings
		// (true instead of false).
		restoreGraphics2D(g2D);

		// tab border
		g2D = prepareGraphics2D(null, g, tx, ty, true);
		s = createTabShape(0, 0, calcRelativeLength(g2D, tw, 0), calcRelativeLength(g2D, th, 0), 
						   arc, tabPlacement, position, borderOffset, true);
		
		// Horizontal placements get a top-to-bottom gradient border. LEFT and RIGHT use one flat
		// color, since a vertical gradient would run along their length.
		if (tabPlacement!=SwingConstants.LEFT && tabPlacement!=SwingConstants.RIGHT) {
			g2D.setPaint(createLinearGradientPaint(0, calcRelativeGradientPos(g2D, 0, 0),
					0, calcRelativeGradientPos(g2D, th-1, 0),
						new float[]{0, 1},
						new Color[]{new Color(0xc0c0c0), new Color(0x808080)}));
		} else {
			g2D.setPaint(new Color(0xa0a0a0));
		}
		g2D.draw(s);

		// Integer.MAX_VALUE is 0x7FFFFFFF, which is white at alpha 0x7F. Shifted right once, it
		// becomes 0x3FFFFFFF, white at alpha 0x3F. The inner highlight therefore fades from about
		// half to about a quarter opacity down the tab.
		g2D.setPaint(createLinearGradientPaint(0, calcRelativeGradientPos(g2D, 0, 0), 
									0, calcRelativeGradientPos(g2D, th-1, 0), 
									new float[]{0, 1},
									new Color[]{new Color(Integer.MAX_VALUE, true),
												new Color(Integer.MAX_VALUE >>> 1, true)}));

		// The inner highlight is inset by 1 on each side and is 2 smaller in width, height and
		// arc, so it sits just inside the outer border.
		s = createTabShape(calcRelativePos(g2D, 0, 1), calcRelativePos(g2D, 0, 1),
						   calcRelativeLength(g2D, tw, -2), calcRelativeLength(g2D, th, -2),
						   calcRelativeArc(g2D, arc, -2), tabPlacement, position, 
						   borderOffset, true);
		g2D.draw(s);
		restoreGraphics2D(g2D);

		
		// The focus ring is drawn last, with a 2-unit stroke, so it lies over both borders.
		if (state.isSet(SyntheticaState.State.FOCUSED)) {
			g2D = prepareGraphics2D(null, g, tx, ty, true, true, new BasicStroke(2));
			s = createTabShape(0, 0, calcRelativeLength(g2D, tw, 0), calcRelativeLength(g2D, th, 0), 
							   arc, tabPlacement, position, borderOffset, true);				
			g2D.setPaint(SyntheticaSimple2DLookAndFeel.FOCUS);
			g2D.draw(s);
			restoreGraphics2D(g2D);
		}
	}
	
	
	/**
	 * Paints the border of a tab
	 * @param context SynthContext identifying the <code>JComponent</code>
	 *                to paint
	 * @param g <code>Graphics</code> to paint to
	 * @param tabIndex the index of the tab to paint
	 * @param tabPlacement the placement of the tabs relative to the content
	 * @param x X coordinate of the area to paint to
	 * @param y Y coordinate of the area to paint to
	 * @param h Height of the area to paint to         
	 */
	@Override
	public void paintTabbedPaneTabBorder(SynthContext context, Graphics g,
			int tabIndex, int tabPlacement, int x, int y, int h) {
	}
	
	
	
	//SHAPES
	/**
	 * Creates the content shape aka the border of the content
	 * @param x X coordinate of the shape
	 * @param y Y coordinate of the shape
	 * @param w width of the shape
	 * @param h height of the shape
	 * @param arc arc
	 * @return Shape 
	 */
	private Shape createContentShape(float x, float y, float w, float h, float arc) {
		// RoundRectangle2D takes the arc as the corner's full width and height, so CONTENT_ARC is
		// not halved here as the tab arc is.
		return new RoundRectangle2D.Float(x, y, w, h, arc, arc);
	}
	
	
	/**
	 * Creates a tab shape
	 * @param x X coordinate of the shape
	 * @param y Y coordinate of the shape
	 * @param w width of the shape
	 * @param h height of the shape
	 * @param arc arc
	 * @param tabPlacement The placement of the tab
	 * @param tabPosition The position of the tab
	 * @param borderOffset The amount the shape is narrowed by along the tab row
	 * @param border True, if this shape is a border for the tab, false if
	 *               it's a shape for the background
	 * @return Shape 
	 */
	private Shape createTabShape(float x, float y, float w, float h, float arc,
			int tabPlacement, int tabPosition, int borderOffset, boolean border) {

		// Each corner is a quadratic curve whose control point is the square corner, reaching half
		// the arc along each side.
		float realArc = arc / 2f;
		GeneralPath p = new GeneralPath();
		if (tabPlacement == SwingConstants.TOP) {
			// Integer division truncates toward zero, so the -1 passed by paintTabbedPaneTab gives
			// no shift. The subtraction then widens the shape by 1 unless the position is 1 or 2
			// (4 or 5 for vertical placements). A positive borderOffset always narrows the shape.
			float xLeft = x + (borderOffset / 2);
			if (borderOffset > 0 || !(tabPosition == 1 || tabPosition == 2)) w -= borderOffset;
			// The background shape is one unit longer toward the content side, so its fill meets
			// the content area without a gap.
			if (!border) h++;
			// The path is left open along the content side. Draw leaves that edge unstroked, while
			// fill closes it with a straight segment.
			p.moveTo(xLeft, y + h);
			p.lineTo(xLeft, y + realArc);
			p.quadTo(xLeft, y, xLeft + realArc, y);
			p.lineTo(xLeft + w - realArc, y);
			p.quadTo(xLeft + w, y, xLeft + w, y + realArc);
			p.lineTo(xLeft + w, y + h);

		} else if (tabPlacement == SwingConstants.BOTTOM) {
			float xLeft = x + (borderOffset / 2);
			if (borderOffset > 0 || !(tabPosition == 1 || tabPosition == 2)) w -= borderOffset;

			if (!border) {
				// Here the extra unit extends upward, again toward the content.
				y--;
				h++;
			}
			p.moveTo(xLeft + w, y);
			p.lineTo(xLeft + w, y + h - realArc);
			p.quadTo(xLeft + w, y + h, xLeft + w - realArc, y + h);
			p.lineTo(xLeft + realArc, y + h);
			p.quadTo(xLeft, y + h, xLeft, y + h - realArc);
			p.lineTo(xLeft, y);

		} else if (tabPlacement == SwingConstants.LEFT) {
			float yTop = y + (borderOffset / 2);
			if (borderOffset > 0 || !(tabPosition == 4 || tabPosition == 5)) h -= borderOffset;
			
			if (!border)
				w++;
			
			p.moveTo(x + w, yTop + h);
			p.lineTo(x + realArc, yTop + h);
			p.quadTo(x, yTop + h, x, yTop + h - realArc);
			p.lineTo(x, yTop + realArc);
			p.quadTo(x, yTop, x + realArc, yTop);
			p.lineTo(x + w, yTop);

		} else {
			float yTop = y + (borderOffset / 2);
			if (borderOffset > 0 || !(tabPosition == 4 || tabPosition == 5)) h -= borderOffset;

			if (!border) {
				x--;
				w++;
			}
			p.moveTo(x, yTop);
			p.lineTo(x + w - realArc, yTop);
			p.quadTo(x + w, yTop, x + w, yTop + realArc);
			p.lineTo(x + w, yTop + h - realArc);
			p.quadTo(x + w, yTop + h, x + w - realArc, yTop + h);
			p.lineTo(x, yTop + h);
		}
		return p;
	}
}
