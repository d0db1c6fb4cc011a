package de.javasoft.plaf.synthetica.simple2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthStyle;

/** What the painter tests share: an empty Synth style and pixel reading. */
final class Pixels {
    /**
     * Both lookups return null, so any colour a painter uses must come from elsewhere.
     */
    static final SynthStyle STYLE = new SynthStyle() {
        @Override protected Color getColorForState(SynthContext c, ColorType t) { return null; }
        @Override protected Font getFontForState(SynthContext c) { return null; }
    };

    /** The pixel's RGB without alpha. */
    static int rgb(BufferedImage img, int x, int y) {
        // The alpha is masked off, so ARGB and RGB images compare alike.
        return img.getRGB(x, y) & 0xffffff;
    }

    /** Counts the pixels of the given colour (alpha ignored). */
    static int count(BufferedImage img, Color color) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if (rgb(img, x, y) == (color.getRGB() & 0xffffff)) n++;
        return n;
    }
}
