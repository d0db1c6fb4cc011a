// Stand-in for the helpers the Synthetica engine's painters share, used by the Simple2D painters.
package de.javasoft.plaf.synthetica.painter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.plaf.synth.SynthPainter;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

/**
 * Drawing helpers of the painters. A painter draws into a Graphics2D from prepareGraphics2D, in
 * one of two modes: fill mode, where shapes span the whole area, or outline mode, where strokes
 * are drawn inside the area (the Graphics is shifted by half the stroke width and relative
 * lengths shrink by the stroke width).
 */
public abstract class SyntheticaPainter extends SynthPainter {
    /** Marks a Graphics2D prepared in outline mode. */
    private static final RenderingHints.Key OUTLINE = new RenderingHints.Key(0) {
        @Override
        public boolean isCompatibleValue(Object value) {
            return value instanceof Boolean;
        }
    };

    /** The scale of the UI; sizes in the painters are given at scale 1. It is always 1 here. */
    protected float getScale() {
        return 1;
    }

    /** Prepares antialiased graphics with a stroke one scaled pixel wide, see the 7-arg form. */
    protected Graphics2D prepareGraphics2D(Shape clip, Graphics g, int x, int y, boolean outline) {
        return prepareGraphics2D(clip, g, x, y, outline, true, new BasicStroke(getScale()));
    }

    /**
     * Returns a copy of g translated to x, y, clipped to clip (in the translated space) when it is
     * not null, and drawing with the given stroke (null keeps g's). In outline mode the copy is
     * shifted by half the stroke width, so a 1-pixel stroke lands on whole pixels.
     */
    protected Graphics2D prepareGraphics2D(Shape clip, Graphics g, int x, int y, boolean outline,
                                           boolean antialias, Stroke stroke) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(x, y);
        if (clip != null) g2.clip(clip);
        if (stroke != null) g2.setStroke(stroke);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias
                ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(OUTLINE, outline);
        if (outline) g2.translate(strokeWidth(g2) / 2, strokeWidth(g2) / 2);
        return g2;
    }

    /** Releases graphics from prepareGraphics2D. */
    protected void restoreGraphics2D(Graphics2D g2) {
        g2.dispose();
    }

    /**
     * Returns length plus the scaled offset; in outline mode less the stroke width, so a shape of
     * that length drawn from 0 keeps its stroke inside the area.
     */
    protected float calcRelativeLength(Graphics2D g2, float length, float offset) {
        float stroke = Boolean.TRUE.equals(g2.getRenderingHint(OUTLINE)) ? strokeWidth(g2) : 0;
        return length + offset * getScale() - stroke;
    }

    /** Returns pos moved by the scaled offset. */
    protected float calcRelativePos(Graphics2D g2, float pos, float offset) {
        return pos + offset * getScale();
    }

    /** Returns a gradient end moved by the scaled offset, as calcRelativePos does for a shape. */
    protected float calcRelativeGradientPos(Graphics2D g2, float pos, float offset) {
        return calcRelativePos(g2, pos, offset);
    }

    /** Returns arc changed by the scaled offset, never below 0. */
    protected float calcRelativeArc(Graphics2D g2, float arc, float offset) {
        return Math.max(0, arc + offset * getScale());
    }

    protected float scaleArc(float arc) {
        return arc * getScale();
    }

    /**
     * Returns the shape less a band one stroke width wide on each side of its stroked segments,
     * so a fill stays inside a border drawn along those segments.
     */
    protected Shape subtractStroke(Graphics2D g2, Shape s) {
        Area area = new Area(s);
        area.subtract(new Area(new BasicStroke(2 * strokeWidth(g2)).createStrokedShape(s)));
        return area;
    }

    /** Returns a linear gradient, or the first colour when start and end are the same point. */
    protected Paint createLinearGradientPaint(float x1, float y1, float x2, float y2,
                                              float[] fractions, Color[] colors) {
        if (x1 == x2 && y1 == y2) return colors[0];
        return new LinearGradientPaint(x1, y1, x2, y2, fractions, colors);
    }

    /**
     * Returns the colour set under "Synthetica.background" on the component (or in UIManager),
     * which covers the theme's own background; null when none is set.
     */
    protected Color getSyntheticaBackgroundColor(JComponent c) {
        Object color = SyntheticaLookAndFeel.get("Synthetica.background", c);
        return color instanceof Color ? (Color) color : null;
    }

    private static float strokeWidth(Graphics2D g2) {
        Stroke s = g2.getStroke();
        return s instanceof BasicStroke ? ((BasicStroke) s).getLineWidth() : 1;
    }
}
