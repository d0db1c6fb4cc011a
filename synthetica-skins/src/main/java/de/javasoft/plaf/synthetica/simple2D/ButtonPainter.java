/*
 * Paints button backgrounds and borders, including buttons grouped into segments. The SynthContext
 * entry point checks the size and reads the segment position, then hands off to the
 * component-based method. That method fills a stack of layers into one shape and then draws the
 * border in a second Graphics2D. createShape builds every fill and outline from the segment
 * position, so only outer segments get rounded corners and inner edges are widened or left
 * unstroked. Each prepareGraphics2D call is matched by a restoreGraphics2D before the next one.
 */
package de.javasoft.plaf.synthetica.simple2D;

import de.javasoft.plaf.synthetica.SyntheticaSimple2DLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaState;
import de.javasoft.plaf.synthetica.SyntheticaState.State;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.synth.SynthContext;

public class ButtonPainter extends de.javasoft.plaf.synthetica.painter.ButtonPainter {
    /**
     * Corner arc before scaling; createShape uses half the scaled arc as the corner size, so a
     * scaled arc of 8 gives 4-unit corner curves.
     */
    private static final float ARC = 8;

    //---------------------------------------------------------------------- Background

    public void paintButtonBackground(SynthContext ctx,
                                      Graphics g,
                                      int x, int y, int w, int h) {
        // Skips painting when paintCheck refuses or either side is no larger than twice the scale
        // plus one; with a scale of 2, w and h must each be at least 6.
        if(!paintCheck(ctx) ||  h <= getScale() * 2 + 1 || w <= getScale() * 2 + 1) return;
        // The segment position may be null, which createShape treats as an unsegmented button, but
        // a non-String client property value fails the cast.
        paintButtonBackground(ctx.getComponent(),new SyntheticaState(ctx.getComponentState()),
                (String)ctx.getComponent().getClientProperty("JButton.segmentPosition"),g,x,y,w,h);
    }


    @Override
    public void paintButtonBackground(JComponent c, SyntheticaState state, String segmentPos, Graphics g, int x, int y, int w, int h) {

        // Only a background set by the application, not a UIResource default, is filled as the
        // first layer.
        Color backgroundColor = c.getBackground();

        boolean isSub = false;
        // Gradients start one unit below the top and end one unit above h-1; isSub false lets
        // middle and last segment fills extend one unit to the left.
        float offset = 1;

        // The fill shape is built at the origin, with x and y given only to prepareGraphics2D, and
        // the same shape s is reused for every layer below.
        Graphics2D g2 = prepareGraphics2D(null,g,x,y, false);
        Shape s = createShape(0,0,
                        calcRelativeLength(g2,w,0),calcRelativeLength(g2,h, 0),
                        scaleArc(ARC),segmentPos,isSub,false);

        if(backgroundColor != null && !(backgroundColor instanceof UIResource)){
            g2.setPaint(backgroundColor);
            g2.fill(subtractStroke(g2, s));
        }

        // Disabled buttons get a flat gray instead of the four-stop vertical gradient.
        if(state.isSet(State.DISABLED)){
            g2.setPaint(new Color(0xefefef));
        }else{
            g2.setPaint(createLinearGradientPaint(
                    0,calcRelativeGradientPos(g2, 0, offset),
                    0,calcRelativeGradientPos(g2, h-1, -offset),
                    new float[]{0,0.5f, 0.75f,1f},
                    new Color[]{new Color(0xf0f0f0),new Color(0xe7e7e7),
                            new Color(0xe1e1e1),new Color(0xd2d2d2)}));

        }
        g2.fill(subtractStroke(g2, s));

        //hover effect without borders
        if(state.isSet(State.HOVER) && !state.isSet(State.PRESSED)){
            g2.setPaint(SyntheticaSimple2DLookAndFeel.ROLLOVER);
            g2.fill(subtractStroke(g2, s));
        }

        // The default button gets its own four-color gradient over the base layer, with the same
        // stops and offsets.
        if(state.isSet(State.DEFAULT) ){
        

            g2.setPaint(createLinearGradientPaint(
                0,calcRelativeGradientPos(g2, 0, offset),
                0,calcRelativeGradientPos(g2, h-1, -offset),
                new float[]{0,0.5f, 0.75f,1f},
                new Color[]{new Color(0xf5fcff),new Color(0xedf7fc),
                        new Color(0xe5eff4),new Color(0xcfe0e7)}));
            g2.fill(subtractStroke(g2, s));
       }

        //regular background color
        Color color = getSyntheticaBackgroundColor(c);
        // When present, the Synthetica background color is the last fill and lies over all earlier
        // layers.
        if(color != null){
            g2.setPaint(color);
            g2.fill(subtractStroke(g2, s));
        }
      
        // The fill graphics is restored before the border pass prepares a new one with the other
        // flag.
        restoreGraphics2D(g2);

        g2 = prepareGraphics2D(null,g,x,y,true);        
        paintBorder(state, g2, x, y, w, h, segmentPos);
        restoreGraphics2D(g2);
    }

    private void paintBorder(SyntheticaState state, Graphics2D g2, int x, int y, int w, int h, String segmentPos) {
        float arc = scaleArc(ARC);

        // Disabled borders are flat; a pressed border runs dark to light from top to bottom and a
        // normal one light to dark, so pressing inverts the bevel.
        if(state.isSet(State.DISABLED)){
            g2.setPaint(new Color(0xc4c4c4));
        }else if(state.isSet(State.PRESSED)){
            g2.setPaint(createLinearGradientPaint(
                    0,calcRelativeGradientPos(g2, 0, 0),
                    0,calcRelativeGradientPos(g2, h-1, 0),
                    new float[]{0,1},
                    new Color[]{new Color(0x808080),new Color(0xc0c0c0)}));

        }else{
            g2.setPaint(createLinearGradientPaint(
                    0,calcRelativeGradientPos(g2, 0, 0),
                    0,calcRelativeGradientPos(g2, h-1, 0),
                    new float[]{0,1},
                    new Color[]{new Color(0xcccccc),new Color(0x808080)}));

        }
        // With isSub true and isOutline false, middle and last outlines are not widened and leave
        // their left edge unstroked, so the neighbour's right edge serves as the divider.
        g2.draw(createShape(0,0,calcRelativeLength(g2,w, 0),calcRelativeLength(g2,h, 0),arc,segmentPos,true, false));

        //inner highlight
        if(!state.isSet(State.DISABLED)){
            g2.setPaint(createLinearGradientPaint(
                    0,calcRelativeGradientPos(g2, 0, 0),
                    0,calcRelativeGradientPos(g2, h-1, 0),
                    new float[]{0,1},
                    new Color[]{new Color(0x7fffffff, true), new Color(0x3fffffff, true)}));

            g2.draw(createShape(
                    calcRelativePos(g2, 0, 1),calcRelativePos(g2, 0, 1),
                    calcRelativeLength(g2, w, -2),calcRelativeLength(g2, h, -2),
                    calcRelativeArc(g2, arc, -2),segmentPos,true,false));
        }

        //focus indicator
        if(state.isSet(State.FOCUSED))
        {
            // Focus draws two rings, one at the bounds and one inset by getScale; isOutline true
            // closes every segment path, so all edges are stroked.
            g2.setPaint(SyntheticaSimple2DLookAndFeel.FOCUS);

            g2.draw(createShape(0,0,calcRelativeLength(g2,w, 0),calcRelativeLength(g2,h, 0),
                                arc,segmentPos,true,true));
            g2.draw(createShape(getScale(),getScale(),
                                calcRelativeLength(g2,w,-2),calcRelativeLength(g2,h,-2),
                                calcRelativeArc(g2,arc,-2),segmentPos,true,true));

        }
    }

    

    /**
     * Null, empty or "only" gives a plain rounded rectangle; "first", "middle" and "last" round
     * only their outer side; any other value falls back to a square rectangle at the origin that
     * ignores x, y and arc.
     */
    Shape createShape(float x, float y, float w, float h, float arc, String segmentPos, boolean isSub, boolean isOutline){
        if(segmentPos == null || segmentPos.length() == 0 || segmentPos.equals("only")){
            return new RoundRectangle2D.Float(x, y, w, h, arc, arc);
        }
        // Arc 8 gives am 4, so a first segment with w 50 and h 20 runs from (50,20) to (4,20),
        // curves to (0,16), rises to (0,4) and curves to (4,0) before returning to (50,0).
        float am = arc/2;
        boolean left  = segmentPos.equals("first");
        boolean right = segmentPos.equals("last");
        if(left){
            // Narrowing by one keeps the stroked right edge inside the bounds.
            if(isOutline) w--;
            GeneralPath p = new GeneralPath();
            p.moveTo(x+w, y+h);
            p.lineTo(x+am, y+h);
            p.quadTo(x,    y+h,   x,   y+h-am);
            p.lineTo(x,    y+am);
            p.quadTo(x,    y,   x+am, y);
            p.lineTo(x+w, y);
            p.closePath();
            return p;
        } else if(segmentPos.equals("middle")){
            // The segment grows one unit left while its right edge stays fixed, so x 0 and w 50
            // become x -1 and w 51.
            if(!isSub){
                x--;
                w++;
            }
            if(isOutline) w--;
            GeneralPath p = new GeneralPath();
            p.moveTo(x,   y);
            p.lineTo(x+w, y);
            p.lineTo(x+w, y+h);
            p.lineTo(x,   y+h);
            // Left open unless drawn as an outline, so a stroke omits the left edge while a fill
            // still closes it implicitly.
            if(isOutline) p.closePath();
            return p;
        } else if(right){
            if(!isSub){
                x--;
                w++;
            }
            GeneralPath p = new GeneralPath();
            p.moveTo(x, y);
            p.lineTo(x+w-am, y);
            p.quadTo(x+w,  y,   x+w,      y+am);
            p.lineTo(x+w,    y+h-am);
            p.quadTo(x+w,    y+h,   x+w-am, y+h);
            p.lineTo(x, y+h);
            // As with middle, the left edge is stroked only for outlines.
            if(isOutline) p.closePath();
            return p;
        }
        return new Rectangle2D.Float(0,0,w,h);
    }




}
