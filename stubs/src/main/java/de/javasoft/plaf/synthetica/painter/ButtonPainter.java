// Stand-in for the Synthetica engine's button painter base, which the Simple2D ButtonPainter extends.
package de.javasoft.plaf.synthetica.painter;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.synth.SynthContext;

import de.javasoft.plaf.synthetica.SyntheticaState;

/** Base of button painters. */
public abstract class ButtonPainter extends SyntheticaPainter {

    /**
     * Paints a button's background and border.
     * @param segmentPos "first", "middle", "last", "only" or null for a plain button
     */
    public abstract void paintButtonBackground(JComponent c, SyntheticaState state, String segmentPos,
                                               Graphics g, int x, int y, int w, int h);

    /** Returns false for a button that does not fill its content area, which paints no background. */
    protected boolean paintCheck(SynthContext ctx) {
        JComponent c = ctx.getComponent();
        return !(c instanceof AbstractButton) || ((AbstractButton) c).isContentAreaFilled();
    }
}
