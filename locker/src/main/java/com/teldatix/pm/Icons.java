/*
 * Supplies Swing Icon objects that stroke line glyphs with Java2D. Each of the three of factories
 * wraps a Glyph, a pixel size and an optional fixed colour in a LineIcon. When Swing paints one,
 * paintIcon works on a copy of the Graphics: it turns on antialiasing, scales the 16-unit grid to
 * the requested size, picks a colour from the component's state and the look-and-feel, and sets a
 * 1.5-unit round stroke. It then hands off to draw, which switches on the glyph. Each glyph is
 * built from small private helpers for lines, polylines, circles, filled dots and arrowed arcs,
 * all in grid coordinates. Colours are looked up in UIManager on every paint, so icons follow
 * theme changes without being rebuilt.
 */
package com.teldatix.pm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

/**
 * Vector icons drawn with java2d at runtime, so they are crisp at any
 * scale and follow the active theme's colours. No image assets, no
 * external libraries.
 *
 * <p>Icons are authored on a 16x16 grid and scaled to the requested
 * size. Each glyph keeps its coordinates in one place ({@link #draw}),
 * shared by every icon regardless of size.
 */
public final class Icons {

    /**
     * Every constant has a case in draw's switch. That switch is a statement, not an expression,
     * so a constant added here without a matching case compiles but paints nothing.
     */
    public enum Glyph {
        GEAR, KEY, EXIT, PALETTE, SUN, MOON,
        TERMINAL, PANEL_RIGHT, ALERT, INFO, PLUG, UNPLUG,
        TRASH, PLUS, UNDO, REFRESH, SAVE, COPY, CLEAR, CLOSE, EDIT,
        VAULT, SEARCH, EXTERNAL, ARROW_UP, ARROW_DOWN, IMPORT, EXPORT,
        SERVER, DATABASE, CLOUD, SHIELD, FLASK, CODE, ROCKET, GLOBE,
        BUG, WRENCH, LOCK, STAR, FLAG, HOME, BOLT, USER_CHECK, LIFEBUOY,
        BOX, PRESENTATION, LINK, MORE, RECORD, EYE, EYE_OFF, USER, MAIL,
        CHEVRON_RIGHT, LIST
    }

    /**
     * Only static factories and helpers; never instantiated.
     */
    private Icons() {
    }

    /** 16px icon; colour follows the component's foreground. */
    public static Icon of(Glyph glyph) {
        return new LineIcon(glyph, 16, null);
    }

    /** 16px icon in a fixed colour. */
    public static Icon of(Glyph glyph, Color fixedColor) {
        return new LineIcon(glyph, 16, fixedColor);
    }

    /**
     * size becomes both width and height in pixels. A null fixedColor makes the colour follow the
     * component. Any size other than 16 scales the whole glyph, stroke included: at size 32 the
     * scale is 2.0, so the 1.5 stroke paints 3 pixels wide.
     */
    public static Icon of(Glyph glyph, int size, Color fixedColor) {
        return new LineIcon(glyph, size, fixedColor);
    }

    /**
     * Immutable and square. Because the colour is resolved on each paint from the component passed
     * in, one instance can be shared by several components.
     */
    private static final class LineIcon implements Icon {
        private final Glyph glyph;
        private final int size;
        /**
         * Null means no fixed colour; colorFor then falls back to component and theme colours.
         */
        private final Color fixed;

        LineIcon(Glyph glyph, int size, Color fixed) {
            this.glyph = glyph;
            this.size = size;
            this.fixed = fixed;
        }

        public int getIconWidth() {
            return size;
        }

        public int getIconHeight() {
            return size;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy so that the hints, transform, colour and stroke set below never leak
            // into the caller's Graphics; the finally block disposes the copy even if drawing
            // throws. The cast assumes Swing hands over a Graphics2D.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // Pure stroke control keeps the fractional grid coordinates as authored instead of
                // nudging them onto whole pixels, which matters for the many x.5 and x.2 positions
                // in draw.
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                        RenderingHints.VALUE_STROKE_PURE);
                // Translate happens before scale, so x and y stay in device pixels. At size 24 the
                // scale is 1.5, and grid point (8, 8) lands at (x + 12, y + 12).
                g2.translate(x, y);
                // At the native 16 the transform is left untouched, which avoids a needless
                // identity scale.
                if (size != 16) {
                    double s = size / 16.0;
                    g2.scale(s, s);
                }
                g2.setColor(colorFor(c));
                // Width, caps and joins are in grid units and shared by every stroked glyph;
                // filled dots ignore the stroke.
                g2.setStroke(new BasicStroke(1.5f,
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // draw only strokes and fills; it relies on the colour, stroke and transform set
                // above.
                Icons.draw(g2, glyph);
            } finally {
                g2.dispose();
            }
        }

        /**
         * Order of precedence: disabled wins over everything, even a fixed colour. Next comes the
         * armed menu item or selected menu, then the fixed colour, then the foreground of a button
         * or label, then the theme's label foreground. A null component skips the disabled and
         * menu tests and, having no type match, ends at the last fallback unless a fixed colour is
         * set.
         */
        private Color colorFor(Component c) {
            if (c != null && !c.isEnabled()) {
                return ui("Label.disabledForeground", Color.GRAY);
            }
            // Keep icons legible when their item (or parent menu) is armed
            // or selected: paint them in the selection foreground.
            if (c instanceof JMenuItem m
                    && (m.isArmed() || m instanceof JMenu && m.isSelected())) {
                // Without this key in the look-and-feel the method falls through to the fixed or
                // foreground colour, so the icon may match the unselected text instead.
                Color selected = UIManager.getColor("MenuItem.selectionForeground");
                if (selected != null) return selected;
            }
            if (fixed != null) return fixed;
            // Only buttons (which include menu items) and labels lend their foreground. Any other
            // component, such as a panel or table cell renderer of another type, gets the theme
            // label colour.
            if (c instanceof AbstractButton || c instanceof JLabel) {
                return c.getForeground();
            }
            return ui("Label.foreground", Color.DARK_GRAY);
        }
    }

    /**
     * UIManager lookup that substitutes fallback when the active look-and-feel defines no colour
     * under key.
     */
    private static Color ui(String key, Color fallback) {
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }

    // ------------------------------------------------------------------
    // Glyph definitions on a 16x16 grid
    // ------------------------------------------------------------------

    private static void draw(Graphics2D g, Glyph glyph) {
        // Coordinates are on the 16x16 grid with the origin at top left and y growing downward.
        // Arc2D angles count counterclockwise from three o'clock as seen on screen, with 90 at the
        // top.
        switch (glyph) {
            case GEAR -> {
                Path2D p = new Path2D.Double();
                // Eight teeth 45 degrees apart. Each tooth is four points: two on the inner radius
                // 5.2 and two on the outer 7.0, at offsets of ±0.30 and ±0.17 radians from the
                // tooth's base angle. For tooth 0 the first point is about (12.97, 6.46). Only
                // that first point is a moveTo, so the whole rim is one path.
                for (int i = 0; i < 8; i++) {
                    double base = Math.toRadians(i * 45);
                    double[] a = {base - 0.30, base - 0.17, base + 0.17, base + 0.30};
                    double[] r = {5.2, 7.0, 7.0, 5.2};
                    for (int k = 0; k < 4; k++) {
                        double x = 8 + r[k] * Math.cos(a[k]);
                        double y = 8 + r[k] * Math.sin(a[k]);
                        if (i == 0 && k == 0) p.moveTo(x, y);
                        else p.lineTo(x, y);
                    }
                }
                // Closing joins the last tooth back to the first point, so the outline has no gap.
                p.closePath();
                g.draw(p);
                g.draw(circle(8, 8, 2.2));
            }
            case KEY -> {
                g.draw(circle(5, 11, 3));
                line(g, 7.2, 8.8, 14, 2);
                line(g, 11.6, 4.4, 13.4, 6.2);
                line(g, 9.6, 6.4, 11.0, 7.8);
            }
            case EXIT -> {
                Path2D p = new Path2D.Double();
                p.moveTo(9, 5);
                p.lineTo(9, 2.5);
                p.lineTo(2.5, 2.5);
                p.lineTo(2.5, 13.5);
                p.lineTo(9, 13.5);
                p.lineTo(9, 11);
                g.draw(p);
                line(g, 6, 8, 14, 8);
                polyline(g, 11.5, 5.5, 14, 8, 11.5, 10.5);
            }
            case PALETTE -> {
                g.draw(circle(8, 8, 6.5));
                dot(g, 5.2, 6.2, 1.1);
                dot(g, 8.2, 4.5, 1.1);
                dot(g, 11.0, 6.4, 1.1);
                dot(g, 5.6, 9.8, 1.1);
            }
            case SUN -> {
                g.draw(circle(8, 8, 2.8));
                for (int i = 0; i < 8; i++) {
                    double a = Math.toRadians(i * 45);
                    line(g, 8 + 4.8 * Math.cos(a), 8 + 4.8 * Math.sin(a),
                            8 + 6.6 * Math.cos(a), 8 + 6.6 * Math.sin(a));
                }
            }
            case MOON -> {
                // The crescent is the full disc minus a disc shifted up and right. The cutter
                // reaches past the grid (top -0.5, right 17.0), so only the lower-left rim
                // remains, and drawing the Area strokes just that outline.
                Area moon = new Area(new Ellipse2D.Double(2, 2, 12, 12));
                moon.subtract(new Area(new Ellipse2D.Double(6.5, -0.5, 10.5, 10.5)));
                g.draw(moon);
            }
            case TERMINAL -> {
                g.draw(new RoundRectangle2D.Double(1.5, 2.5, 13, 11, 3, 3));
                polyline(g, 4.5, 6.0, 6.5, 8.0, 4.5, 10.0);
                line(g, 8, 10.5, 11.5, 10.5);
            }
            case PANEL_RIGHT -> {
                g.draw(new RoundRectangle2D.Double(1.5, 2.5, 13, 11, 3, 3));
                line(g, 10, 2.5, 10, 13.5);
            }
            case ALERT -> {
                g.draw(circle(8, 8, 6.5));
                line(g, 8, 4.6, 8, 8.6);
                dot(g, 8, 11.2, 0.95);
            }
            case INFO -> {
                g.draw(circle(8, 8, 6.5));
                dot(g, 8, 4.9, 0.95);
                line(g, 8, 7.4, 8, 11.4);
            }
            // plug is shared with UNPLUG, which adds a full-grid diagonal slash on top.
            case PLUG -> plug(g);
            case UNPLUG -> {
                plug(g);
                line(g, 2, 14, 14, 2);
            }
            case TRASH -> {
                line(g, 2.5, 4, 13.5, 4);
                polyline(g, 6.0, 4, 6.0, 2.5, 10.0, 2.5, 10.0, 4);
                polyline(g, 3.8, 4, 4.6, 14, 11.4, 14, 12.2, 4);
                line(g, 6.7, 6.8, 6.7, 11.4);
                line(g, 9.3, 6.8, 9.3, 11.4);
            }
            case PLUS -> {
                line(g, 8, 3, 8, 13);
                line(g, 3, 8, 13, 8);
            }
            // A negative span runs clockwise on screen, from 150 degrees round to -130 degrees.
            // With arrowAtEnd false, the arrowhead sits at the 150-degree start in the upper left
            // and points back against the sweep.
            case UNDO -> arc(g, 8.3, 8.5, 5.5, 150, -280, false);
            case REFRESH -> {
                // Two 150-degree clockwise arcs, 200 to 50 and 20 to -130, leave 30-degree gaps
                // between them. Each has its arrowhead at its end, at 50 and -130 degrees, so the
                // pair reads as a rotating cycle.
                arc(g, 8, 8, 5.5, 200, -150, true);
                arc(g, 8, 8, 5.5, 20, -150, true);
            }
            case SAVE -> {
                Path2D p = new Path2D.Double();
                p.moveTo(2.5, 2.5);
                p.lineTo(11, 2.5);
                p.lineTo(13.5, 5);
                p.lineTo(13.5, 13.5);
                p.lineTo(2.5, 13.5);
                p.closePath();
                g.draw(p);
                polyline(g, 5.0, 2.5, 5.0, 5.5, 10.0, 5.5, 10.0, 2.5);
                g.draw(new RoundRectangle2D.Double(4.8, 9.0, 6.4, 4.5, 1, 1));
            }
            case COPY -> {
                g.draw(new RoundRectangle2D.Double(5.5, 5.5, 9, 9, 3, 3));
                Path2D p = new Path2D.Double();
                p.moveTo(3.5, 10.5);
                p.quadTo(1.5, 10.5, 1.5, 8.5);
                p.lineTo(1.5, 3.5);
                p.quadTo(1.5, 1.5, 3.5, 1.5);
                p.lineTo(8.5, 1.5);
                p.quadTo(10.5, 1.5, 10.5, 3.5);
                g.draw(p);
            }
            case CLEAR -> {
                line(g, 2, 4, 11, 4);
                line(g, 2, 8, 8, 8);
                line(g, 2, 12, 6, 12);
                line(g, 10, 9, 14, 13);
                line(g, 14, 9, 10, 13);
            }
            case CLOSE -> {
                line(g, 4, 4, 12, 12);
                line(g, 12, 4, 4, 12);
            }
            case EDIT -> {
                // Six points, the last repeating the first, because polyline never closes its
                // path; this traces the pencil outline.
                polyline(g, 2.6, 13.4, 3.2, 10.6, 10.9, 2.9, 13.1, 5.1, 5.4, 12.8, 2.6, 13.4);
                line(g, 9.3, 4.5, 11.5, 6.7);
            }
            case VAULT -> {
                g.draw(new RoundRectangle2D.Double(1.5, 2.5, 13, 11, 3, 3));
                g.draw(circle(8.5, 8, 2.4));
                line(g, 4, 5.5, 4, 10.5);
                line(g, 8.5, 4.2, 8.5, 5.0);
                line(g, 8.5, 11.0, 8.5, 11.8);
                line(g, 12.3, 8, 11.5, 8);
            }
            case SEARCH -> {
                g.draw(circle(7, 7, 4.5));
                line(g, 10.3, 10.3, 14, 14);
            }
            case EXTERNAL -> {
                polyline(g, 9.5, 2.5, 13.5, 2.5, 13.5, 6.5);
                line(g, 13.5, 2.5, 7.5, 8.5);
                polyline(g, 11.5, 9.5, 11.5, 13.5, 2.5, 13.5, 2.5, 4.5, 6.5, 4.5);
            }
            case ARROW_UP -> {
                line(g, 8, 13, 8, 3);
                polyline(g, 4, 7, 8, 3, 12, 7);
            }
            case ARROW_DOWN -> {
                line(g, 8, 3, 8, 13);
                polyline(g, 4, 9, 8, 13, 12, 9);
            }
            case IMPORT -> {
                line(g, 8, 2, 8, 10);
                polyline(g, 4.5, 6.5, 8, 10, 11.5, 6.5);
                polyline(g, 2.5, 10.5, 2.5, 13.5, 13.5, 13.5, 13.5, 10.5);
            }
            case EXPORT -> {
                line(g, 8, 10, 8, 2);
                polyline(g, 4.5, 5.5, 8, 2, 11.5, 5.5);
                polyline(g, 2.5, 10.5, 2.5, 13.5, 13.5, 13.5, 13.5, 10.5);
            }
            case SERVER -> {
                g.draw(new RoundRectangle2D.Double(2, 2.5, 12, 5, 2, 2));
                g.draw(new RoundRectangle2D.Double(2, 8.5, 12, 5, 2, 2));
                dot(g, 4.7, 5.0, 0.85);
                dot(g, 4.7, 11.0, 0.85);
                line(g, 8, 5.0, 11.5, 5.0);
                line(g, 8, 11.0, 11.5, 11.0);
            }
            case DATABASE -> {
                g.draw(new Ellipse2D.Double(2.5, 2.0, 11, 3.6));
                line(g, 2.5, 3.8, 2.5, 12.2);
                line(g, 13.5, 3.8, 13.5, 12.2);
                // Start 180 with extent 180 sweeps through the bottom, so each ring is the lower
                // half of an ellipse. The last one is centred at y 12.2, which is exactly where
                // the side lines stop, so the sides meet its endpoints.
                g.draw(new Arc2D.Double(2.5, 6.2, 11, 3.6, 180, 180, Arc2D.OPEN));
                g.draw(new Arc2D.Double(2.5, 10.4, 11, 3.6, 180, 180, Arc2D.OPEN));
            }
            case CLOUD -> {
                // The Area union merges the three circles and the rounded base into one outline,
                // removing their inner overlapping edges.
                Area c = new Area(new Ellipse2D.Double(2, 7, 6, 6));
                c.add(new Area(new Ellipse2D.Double(5, 3.5, 7.5, 7.5)));
                c.add(new Area(new Ellipse2D.Double(9.2, 7, 5, 5)));
                c.add(new Area(new RoundRectangle2D.Double(4, 8.5, 8.5, 4.5, 2, 2)));
                g.draw(c);
            }
            case SHIELD -> {
                Path2D p = new Path2D.Double();
                p.moveTo(8, 1.8);
                p.lineTo(13.5, 3.8);
                p.lineTo(13.5, 8.0);
                p.quadTo(13.5, 12.5, 8, 14.5);
                p.quadTo(2.5, 12.5, 2.5, 8.0);
                p.lineTo(2.5, 3.8);
                p.closePath();
                g.draw(p);
                polyline(g, 5.5, 8.0, 7.3, 9.8, 10.7, 6.3);
            }
            case FLASK -> {
                line(g, 5.6, 2, 10.4, 2);
                Path2D p = new Path2D.Double();
                p.moveTo(6.6, 2);
                p.lineTo(6.6, 6.4);
                p.lineTo(3.0, 12.8);
                p.quadTo(2.6, 14.0, 3.9, 14);
                p.lineTo(12.1, 14);
                p.quadTo(13.4, 14.0, 13.0, 12.8);
                p.lineTo(9.4, 6.4);
                p.lineTo(9.4, 2);
                g.draw(p);
                line(g, 4.6, 10.4, 11.4, 10.4);
            }
            case CODE -> {
                polyline(g, 5.2, 4.5, 1.8, 8, 5.2, 11.5);
                polyline(g, 10.8, 4.5, 14.2, 8, 10.8, 11.5);
                line(g, 9.2, 3, 6.8, 13);
            }
            case ROCKET -> {
                Path2D p = new Path2D.Double();
                p.moveTo(8, 1.5);
                p.quadTo(11.5, 4.0, 11.2, 8.8);
                p.lineTo(10.0, 11.5);
                p.lineTo(6.0, 11.5);
                p.lineTo(4.8, 8.8);
                p.quadTo(4.5, 4.0, 8, 1.5);
                p.closePath();
                g.draw(p);
                g.draw(circle(8, 6.4, 1.3));
                polyline(g, 4.9, 9.0, 3.0, 12.2, 6.0, 11.5);
                polyline(g, 11.1, 9.0, 13.0, 12.2, 10.0, 11.5);
                line(g, 8, 12.8, 8, 14.6);
            }
            case GLOBE -> {
                g.draw(circle(8, 8, 6.2));
                g.draw(new Ellipse2D.Double(5.2, 1.8, 5.6, 12.4));
                line(g, 1.8, 8, 14.2, 8);
                line(g, 3.0, 4.8, 13.0, 4.8);
                line(g, 3.0, 11.2, 13.0, 11.2);
            }
            case BUG -> {
                g.draw(new Ellipse2D.Double(4.8, 5.0, 6.4, 9.2));
                // Upper half-ellipse from 0 to 180 degrees forms the head above the body.
                g.draw(new Arc2D.Double(6.0, 2.6, 4, 4, 0, 180, Arc2D.OPEN));
                line(g, 8, 6.4, 8, 14);
                line(g, 4.8, 8.2, 2.4, 7.2);
                line(g, 4.8, 10.6, 2.4, 11.0);
                line(g, 5.4, 12.8, 3.4, 14.4);
                line(g, 11.2, 8.2, 13.6, 7.2);
                line(g, 11.2, 10.6, 13.6, 11.0);
                line(g, 10.6, 12.8, 12.6, 14.4);
                line(g, 6.8, 3.0, 5.4, 1.4);
                line(g, 9.2, 3.0, 10.6, 1.4);
            }
            case WRENCH -> {
                // Start 135 with extent 270 ends at 45 degrees, leaving the 90-degree opening at
                // the top as the jaw.
                g.draw(new Arc2D.Double(8.2, 1.6, 6.2, 6.2, 135, 270, Arc2D.OPEN));
                line(g, 9.1, 6.9, 3.0, 13.0);
                line(g, 7.2, 5.0, 9.1, 6.9);
                g.draw(circle(3.4, 12.6, 0.9));
            }
            case LOCK -> {
                g.draw(new RoundRectangle2D.Double(3, 7, 10, 7.5, 3, 3));
                // The shackle is the upper half of a 6x8 ellipse centred at y 6.2. The two short
                // lines below extend its ends from 6.2 down to the body's top edge at 7.0.
                g.draw(new Arc2D.Double(5.0, 2.2, 6, 8, 0, 180, Arc2D.OPEN));
                line(g, 5.0, 6.2, 5.0, 7.0);
                line(g, 11.0, 6.2, 11.0, 7.0);
                dot(g, 8, 10.4, 1.0);
                line(g, 8, 10.4, 8, 12.2);
            }
            case STAR -> {
                Path2D p = new Path2D.Double();
                // Ten vertices 36 degrees apart alternate between outer radius 6.6 and inner
                // radius 2.8, starting at -90 degrees, which is straight up because y grows
                // downward. With the centre at (8, 8.6), i = 0 gives (8, 2.0) and i = 1 gives
                // about (9.65, 6.33).
                for (int i = 0; i < 10; i++) {
                    double r = (i % 2 == 0) ? 6.6 : 2.8;
                    double a = Math.toRadians(-90 + i * 36);
                    double x = 8 + r * Math.cos(a);
                    double y = 8.6 + r * Math.sin(a);
                    if (i == 0) p.moveTo(x, y);
                    else p.lineTo(x, y);
                }
                p.closePath();
                g.draw(p);
            }
            case FLAG -> {
                line(g, 3.5, 2, 3.5, 14.5);
                Path2D p = new Path2D.Double();
                p.moveTo(3.5, 2.8);
                p.quadTo(6.0, 1.6, 8.5, 2.9);
                p.quadTo(11.0, 4.2, 13.5, 2.9);
                p.lineTo(13.5, 9.4);
                p.quadTo(11.0, 10.7, 8.5, 9.4);
                p.quadTo(6.0, 8.1, 3.5, 9.3);
                g.draw(p);
            }
            case HOME -> {
                polyline(g, 1.8, 8.2, 8, 2.4, 14.2, 8.2);
                polyline(g, 3.8, 6.6, 3.8, 13.8, 12.2, 13.8, 12.2, 6.6);
                polyline(g, 6.8, 13.8, 6.8, 9.6, 9.2, 9.6, 9.2, 13.8);
            }
            case BOLT -> {
                Path2D p = new Path2D.Double();
                p.moveTo(9.2, 1.5);
                p.lineTo(3.4, 9.0);
                p.lineTo(7.6, 9.0);
                p.lineTo(6.6, 14.5);
                p.lineTo(12.6, 6.8);
                p.lineTo(8.4, 6.8);
                p.closePath();
                g.draw(p);
            }
            case USER_CHECK -> {
                g.draw(circle(6.5, 4.8, 2.6));
                Path2D p = new Path2D.Double();
                p.moveTo(1.8, 14);
                p.quadTo(1.8, 9.4, 6.5, 9.4);
                p.quadTo(8.6, 9.4, 9.8, 10.4);
                g.draw(p);
                polyline(g, 9.8, 12.2, 11.5, 13.9, 14.6, 10.4);
            }
            case LIFEBUOY -> {
                g.draw(circle(8, 8, 6.2));
                g.draw(circle(8, 8, 2.8));
                for (int i = 0; i < 4; i++) {
                    // Four spokes at 45, 135, 225 and 315 degrees, each running from the inner
                    // ring (r 2.8) to the outer ring (r 6.2).
                    double a = Math.toRadians(45 + i * 90);
                    line(g, 8 + 2.8 * Math.cos(a), 8 + 2.8 * Math.sin(a),
                            8 + 6.2 * Math.cos(a), 8 + 6.2 * Math.sin(a));
                }
            }
            case BOX -> {
                Path2D top = new Path2D.Double();
                top.moveTo(8, 1.8);
                top.lineTo(14.0, 5.0);
                top.lineTo(8, 8.2);
                top.lineTo(2.0, 5.0);
                top.closePath();
                g.draw(top);
                polyline(g, 2.0, 5.0, 2.0, 11.2, 8, 14.4, 14.0, 11.2, 14.0, 5.0);
                line(g, 8, 8.2, 8, 14.4);
            }
            case PRESENTATION -> {
                g.draw(new RoundRectangle2D.Double(2, 2.4, 12, 8.6, 2, 2));
                polyline(g, 4.6, 8.6, 7.0, 6.2, 9.0, 7.6, 11.4, 4.9);
                line(g, 8, 11.0, 8, 13.2);
                line(g, 8, 13.2, 5.6, 14.8);
                line(g, 8, 13.2, 10.4, 14.8);
            }
            case LINK -> {
                // Rotation is applied to a separate copy, which still carries the colour and
                // stroke but keeps the -45 degree turn about (8, 8) away from g. The corner arc
                // 4.4 equals the height, so each link has fully rounded ends. The two links span x
                // 1.4 to 9.0 and 7.0 to 14.6, overlapping by 2.
                Graphics2D r = (Graphics2D) g.create();
                r.rotate(-Math.PI / 4, 8, 8);
                r.draw(new RoundRectangle2D.Double(1.4, 5.8, 7.6, 4.4, 4.4, 4.4));
                r.draw(new RoundRectangle2D.Double(7.0, 5.8, 7.6, 4.4, 4.4, 4.4));
                r.dispose();
            }
            case MORE -> {
                dot(g, 3.2, 8, 1.35);
                dot(g, 8, 8, 1.35);
                dot(g, 12.8, 8, 1.35);
            }
            case RECORD -> {
                Path2D p = new Path2D.Double();
                p.moveTo(3.5, 1.8);
                p.lineTo(9.5, 1.8);
                p.lineTo(12.5, 4.8);
                p.lineTo(12.5, 14.2);
                p.lineTo(3.5, 14.2);
                p.closePath();
                g.draw(p);
                polyline(g, 9.5, 1.8, 9.5, 4.8, 12.5, 4.8);
                line(g, 5.8, 8.2, 10.2, 8.2);
                line(g, 5.8, 11.0, 9.0, 11.0);
            }
            case EYE -> {
                eye(g);
                g.draw(circle(8, 8, 2.2));
            }
            case EYE_OFF -> {
                eye(g);
                line(g, 2.5, 13.5, 13.5, 2.5);
            }
            case USER -> {
                g.draw(circle(8, 5.2, 2.9));
                Path2D p = new Path2D.Double();
                p.moveTo(2.4, 14.2);
                p.quadTo(2.4, 9.4, 8, 9.4);
                p.quadTo(13.6, 9.4, 13.6, 14.2);
                g.draw(p);
            }
            case MAIL -> {
                g.draw(new RoundRectangle2D.Double(1.8, 3.3, 12.4, 9.4, 2.5, 2.5));
                polyline(g, 2.4, 4.4, 8, 8.8, 13.6, 4.4);
            }
            case CHEVRON_RIGHT -> polyline(g, 6.0, 3.5, 10.5, 8.0, 6.0, 12.5);
            case LIST -> {
                // Three rows at y 4, 8 and 12, each a filled bullet followed by a line.
                for (double y : new double[]{4.0, 8.0, 12.0}) {
                    dot(g, 3.0, y, 0.95);
                    line(g, 6.0, y, 13.5, y);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Path helpers
    // ------------------------------------------------------------------

    private static void eye(Graphics2D g) {
        // The almond outline uses two quadratic curves with control points 7.2 above and below the
        // centre line. The top curve's apex lands at y = (8 + 2*0.8 + 8)/4 = 4.4. EYE and EYE_OFF
        // both use this outline.
        Path2D p = new Path2D.Double();
        p.moveTo(1.5, 8.0);
        p.quadTo(8.0, 0.8, 14.5, 8.0);
        p.quadTo(8.0, 15.2, 1.5, 8.0);
        p.closePath();
        g.draw(p);
    }

    /**
     * Two prongs, a body that is square on top and rounded below, and a cord running to y 14.5.
     */
    private static void plug(Graphics2D g) {
        line(g, 5.5, 1.5, 5.5, 4.5);
        line(g, 10.5, 1.5, 10.5, 4.5);
        Path2D p = new Path2D.Double();
        p.moveTo(3, 4.5);
        p.lineTo(13, 4.5);
        p.lineTo(13, 7);
        p.quadTo(13, 11, 8, 11);
        p.quadTo(3, 11, 3, 7);
        p.closePath();
        g.draw(p);
        line(g, 8, 11, 8, 14.5);
    }

    /**
     * Turns a centre and radius into the bounding box Ellipse2D expects; circle(8, 8, 2.2) becomes
     * (5.8, 5.8, 4.4, 4.4).
     */
    private static Shape circle(double cx, double cy, double r) {
        return new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2);
    }

    /**
     * Filled rather than stroked, so r is the true painted radius. A stroked circle of the same r
     * looks 0.75 units larger, half the 1.5 stroke.
     */
    private static void dot(Graphics2D g, double cx, double cy, double r) {
        g.fill(circle(cx, cy, r));
    }

    private static void line(Graphics2D g, double x1, double y1, double x2, double y2) {
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    /**
     * xy holds interleaved x, y pairs and needs at least one pair. An empty or odd-length array
     * throws ArrayIndexOutOfBoundsException. The path is left open; callers repeat the first point
     * to close a shape.
     */
    private static void polyline(Graphics2D g, double... xy) {
        Path2D p = new Path2D.Double();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        g.draw(p);
    }

    /** Arc plus a small arrowhead at its end or, if {@code arrowAtEnd} is false, at its start. */
    private static void arc(Graphics2D g, double cx, double cy, double r,
                            double startDeg, double spanDeg, boolean arrowAtEnd) {
        // Negative spanDeg draws clockwise on screen. The arc and its arrowhead share centre,
        // radius and angles, so the barbs start exactly on the arc's tip.
        g.draw(new Arc2D.Double(cx - r, cy - r, r * 2, r * 2, startDeg, spanDeg, Arc2D.OPEN));
        double end = Math.toRadians(arrowAtEnd ? startDeg + spanDeg : startDeg);
        double ex = cx + r * Math.cos(end);
        // Sine is subtracted because Arc2D angles count upward while screen y grows downward. For
        // REFRESH's first arc the end is 50 degrees, giving about (11.54, 3.79).
        double ey = cy - r * Math.sin(end);
        boolean clockwise = spanDeg < 0;
        double dx = clockwise ? Math.sin(end) : -Math.sin(end);
        // (dx, dy) is the unit tangent in the direction of travel. Clockwise on screen it is (sin,
        // cos) of the angle; counterclockwise it is the negation.
        double dy = clockwise ? Math.cos(end) : -Math.cos(end);
        // At the start the arrow must point back against the sweep, so the tangent is reversed.
        if (!arrowAtEnd) {
            dx = -dx;
            dy = -dy;
        }
        double len = 3.2, spread = Math.toRadians(40);
        // Each barb is the reversed tangent rotated by ±40 degrees and scaled to 3.2 units, drawn
        // back from the tip. At 50 degrees clockwise the tangent is about (0.766, 0.643), so the
        // barbs splay behind (11.54, 3.79).
        for (int sign : new int[]{-1, 1}) {
            double t = sign * spread;
            double ax = -dx * Math.cos(t) + dy * Math.sin(t);
            double ay = -dx * Math.sin(t) - dy * Math.cos(t);
            line(g, ex, ey, ex + ax * len, ey + ay * len);
        }
    }
}
