/*
 * Tests the Simple2D ButtonPainter by painting a fresh JButton, with a segment client property and
 * an empty style, into a small ARGB image and reading pixels back. The checks cover opacity for
 * each segment and state, the smallest size that paints anything, the fill shape for each segment
 * position, fill and border colours per state, and the focus ring. The helpers centre and top
 * sample the middle and the top edge of a plain 40 by 20 button.
 */
package de.javasoft.plaf.synthetica.simple2D;

import static de.javasoft.plaf.synthetica.simple2D.Pixels.count;
import static de.javasoft.plaf.synthetica.simple2D.Pixels.rgb;
import static javax.swing.plaf.synth.SynthConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import de.javasoft.plaf.synthetica.SyntheticaSimple2DLookAndFeel;

import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthContext;

import org.junit.jupiter.api.Test;

class ButtonPainterTest {
    static final int W = 40, H = 20;

    /** Paints a w x h button with the segment position and Synth state onto a transparent image. */
    static BufferedImage paint(String segment, int state, int w, int h) {
        // The image is always W by H even when w or h is smaller, so blank can see whether
        // anything was drawn at all; a new ARGB image starts with every pixel 0.
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        JButton b = new JButton();
        b.putClientProperty("JButton.segmentPosition", segment);
        new ButtonPainter().paintButtonBackground(new SynthContext(b, Region.BUTTON, Pixels.STYLE, state),
                img.createGraphics(), 0, 0, w, h);
        return img;
    }

    static int centre(int state) {
        return rgb(paint(null, state, W, H), W / 2, H / 2);
    }

    static int top(int state) {
        return rgb(paint(null, state, W, H), W / 2, 0);
    }

    /**
     * The full ARGB value is compared with 0, so any pixel the painter touched, however faint,
     * counts as painted.
     */
    static boolean blank(BufferedImage img) {
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if (img.getRGB(x, y) != 0) return false;
        return true;
    }

    /** Job 20: every segment position in every state gets an opaque fill and border. */
    @Test
    void paintsBackgroundAndBorder() {
        for (String segment : new String[]{null, "only", "first", "middle", "last"})
            for (int state : new int[]{ENABLED, DISABLED, MOUSE_OVER, PRESSED, DEFAULT, FOCUSED}) {
                BufferedImage img = paint(segment, state, W, H);
                // >>> 24 extracts the alpha byte; 0xff at the centre shows an opaque fill, and
                // 0xff on row 0 shows an opaque border.
                assertEquals(0xff, img.getRGB(W / 2, H / 2) >>> 24, segment + " " + state);
                assertEquals(0xff, img.getRGB(W / 2, 0) >>> 24, segment + " " + state);
            }
    }

    @Test
    void nothingPaintedAtOrBelowTwiceScalePlusOne() {
        // Width or height 3 paints nothing, while 4 paints something; each limit is tested with
        // the other side at full size.
        assertTrue(blank(paint(null, ENABLED, 3, H)));
        assertTrue(blank(paint(null, ENABLED, W, 3)));
        assertFalse(blank(paint(null, ENABLED, 4, H)));
        assertFalse(blank(paint(null, ENABLED, W, 4)));
    }

    /** Fill shapes: which top corners are square, and whether the fill reaches one pixel left. */
    @Test
    void segmentShapes() {
        // Each expected row lists, in order: top left square, top right square, and fill reaching
        // x -0.5. Only "first", "middle" and "last" change the shape: "first" is square on its
        // right, "last" is square on its left and reaches left, and "middle" does all three. null,
        // empty and "only" stay fully rounded.
        String[] segments = {null, "", "only", "first", "middle", "last"};
        boolean[][] expected = {{false, false, false}, {false, false, false}, {false, false, false},
                {false, true, false}, {true, true, true}, {true, false, true}};
        for (int i = 0; i < segments.length; i++) {
            Shape s = new ButtonPainter().createShape(0, 0, W, H, 8, segments[i], false, false);
            // The probes at 0.5 lie inside the corner pixels, so a rounded corner leaves them
            // outside the shape and a square corner takes them in.
            assertEquals(expected[i][0], s.contains(0.5, 0.5), segments[i] + " top left");
            assertEquals(expected[i][1], s.contains(W - 0.5, 0.5), segments[i] + " top right");
            // x -0.5 lies half a pixel left of the given x, so it is inside only when the fill
            // extends one pixel beyond its bounds.
            assertEquals(expected[i][2], s.contains(-0.5, H / 2), segments[i] + " left of x");
        }
    }

    @Test
    void fillTints() {
        // The disabled fill is a fixed grey; pressed suppresses the hover tint, and the default
        // tint takes precedence over hover.
        assertEquals(0xefefef, centre(DISABLED));
        assertNotEquals(centre(ENABLED), centre(MOUSE_OVER));
        assertEquals(centre(ENABLED), centre(MOUSE_OVER | PRESSED), "no hover tint while pressed");
        assertNotEquals(centre(ENABLED), centre(DEFAULT));
        assertEquals(centre(DEFAULT), centre(DEFAULT | MOUSE_OVER), "default covers the hover tint");
    }

    @Test
    void borderColours() {
        // Row 0 is the border, so these values are the border colours for plain, pressed and
        // disabled buttons.
        assertEquals(0xcccccc, top(ENABLED));
        assertEquals(0x808080, top(PRESSED));
        assertEquals(0xc4c4c4, top(DISABLED));
        // At y 1, just inside the border, a disabled button shows its fill grey 0xefefef, the same
        // value as its centre.
        assertEquals(0xefefef, rgb(paint(null, DISABLED, W, H), W / 2, 1), "no inner highlight when disabled");
    }

    @Test
    void focusRingOnlyWhenFocused() {
        BufferedImage focused = paint(null, FOCUSED, W, H);
        // & 0xffffff drops alpha to match rgb; the ring colour on both y 0 and y 1 shows it covers
        // the border row and the row inside it.
        assertEquals(SyntheticaSimple2DLookAndFeel.FOCUS.getRGB() & 0xffffff, rgb(focused, W / 2, 0));
        assertEquals(SyntheticaSimple2DLookAndFeel.FOCUS.getRGB() & 0xffffff, rgb(focused, W / 2, 1));
        // For each of the other states, not a single pixel of the focus colour appears anywhere in
        // the image.
        for (int state : new int[]{ENABLED, MOUSE_OVER, PRESSED, DEFAULT, DISABLED})
            assertEquals(0, count(paint(null, state, W, H), SyntheticaSimple2DLookAndFeel.FOCUS), "state " + state);
    }
}
