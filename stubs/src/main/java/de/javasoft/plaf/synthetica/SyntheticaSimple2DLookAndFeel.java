// Stand-in for the Synthetica engine's Simple2D look and feel; only the two colours the Simple2D
// painters use are here.
package de.javasoft.plaf.synthetica;

import java.awt.Color;

/** Colours of the Simple2D theme. */
public final class SyntheticaSimple2DLookAndFeel {
    /** Translucent light blue laid over a hovered button or tab. */
    public static final Color ROLLOVER = new Color(0x4099ccff, true);
    /** Opaque blue of the focus ring. */
    public static final Color FOCUS = new Color(0x3d8ee0);
}
