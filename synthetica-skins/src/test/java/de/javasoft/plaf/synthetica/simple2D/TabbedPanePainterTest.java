/*
 * Tests the Simple2D TabbedPanePainter on a 200 by 120 three-tab pane for each placement, painting
 * into a white RGB image and reading pixels back. Tabs are painted at the bounds the pane reports,
 * and the content border is painted into the rectangle that content derives from the first and
 * last tab bounds. The checks cover distinct fills for each tab state, the focus ring, the border
 * colour, and the line that joins the selected tab to the content. They also check that this line
 * is absent with no selection or when a client property disables it, and where the hover tint
 * applies.
 */
package de.javasoft.plaf.synthetica.simple2D;

import static de.javasoft.plaf.synthetica.simple2D.Pixels.count;
import static de.javasoft.plaf.synthetica.simple2D.Pixels.rgb;
import static javax.swing.SwingConstants.*;
import static javax.swing.plaf.synth.SynthConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import de.javasoft.plaf.synthetica.SyntheticaSimple2DLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaState;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthContext;

import org.junit.jupiter.api.Test;

class TabbedPanePainterTest {
    static final int[] PLACEMENTS = {TOP, BOTTOM, LEFT, RIGHT};
    /** The content border: black at alpha 0x66 over white. */
    static final int BORDER = 0x999999;

    static JTabbedPane pane(int placement, int selected) {
        JTabbedPane pane = new JTabbedPane(placement);
        for (String title : new String[]{"One", "Two", "Three"}) pane.addTab(title, new JPanel());
        pane.setSelectedIndex(selected);
        // The pane size matches the 200 by 120 image, so every tab bound and content rectangle
        // falls inside it.
        pane.setSize(200, 120);
        return pane;
    }

    static BufferedImage white() {
        BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // fillRect uses the default colour of a new image Graphics, which is white; every expected
        // colour here assumes that white background.
        g.fillRect(0, 0, 200, 120);
        return img;
    }

    /** The content area: what the tab area leaves of the pane. */
    static Rectangle content(JTabbedPane p) {
        // The union of the first and last tabs covers the middle one only while all three sit in
        // one row or column. Example for TOP: if the tabs end at y 30, the content is y 30 with
        // height 90.
        Rectangle a = p.getBoundsAt(0).union(p.getBoundsAt(p.getTabCount() - 1));
        return switch (p.getTabPlacement()) {
            case TOP -> new Rectangle(0, a.y + a.height, 200, 120 - a.y - a.height);
            case BOTTOM -> new Rectangle(0, 0, 200, a.y);
            case LEFT -> new Rectangle(a.x + a.width, 0, 200 - a.x - a.width, 120);
            // default handles RIGHT: the content runs from x 0 up to the left edge of the tabs.
            default -> new Rectangle(0, 0, a.x, 120);
        };
    }

    static BufferedImage paintContent(JTabbedPane p, BufferedImage img) {
        Rectangle c = content(p);
        new TabbedPanePainter().paintTabbedPaneContentBorder(new SynthContext(p, Region.TABBED_PANE_CONTENT,
                Pixels.STYLE, ENABLED), img.createGraphics(), c.x, c.y, c.width, c.height);
        return img;
    }

    static BufferedImage paintTab(JTabbedPane p, int tab, int state, BufferedImage img) {
        Rectangle b = p.getBoundsAt(tab);
        // Each tab gets the pane's own selected index and run 0, so only the state argument
        // changes from call to call.
        new TabbedPanePainter().paintTabbedPaneTab(p, new SyntheticaState(state), tab, p.getTabPlacement(),
                p.getSelectedIndex(), 0, img.createGraphics(), b.x, b.y, b.width, b.height);
        return img;
    }

    /** The pixel on the content border next to the middle of the tab. */
    static int borderNextTo(JTabbedPane p, int tab, BufferedImage img) {
        // The sampled pixel is the content's outer edge facing the tabs: first row for TOP, last
        // row for BOTTOM, first column for LEFT, last column for RIGHT, taken at the tab's
        // midpoint along the other axis.
        Rectangle c = content(p), b = p.getBoundsAt(tab);
        return switch (p.getTabPlacement()) {
            case TOP -> rgb(img, b.x + b.width / 2, c.y);
            case BOTTOM -> rgb(img, b.x + b.width / 2, c.y + c.height - 1);
            case LEFT -> rgb(img, c.x, b.y + b.height / 2);
            default -> rgb(img, c.x + c.width - 1, b.y + b.height / 2);
        };
    }

    static int centre(JTabbedPane p, int tab, int state) {
        Rectangle b = p.getBoundsAt(tab);
        // Each sample paints onto a fresh white image, so no earlier paint can change the centre
        // pixel.
        return rgb(paintTab(p, tab, state, white()), b.x + b.width / 2, b.y + b.height / 2);
    }

    /** Job 21: plain, selected+focused and hover tabs differ, and the content border is drawn. */
    @Test
    void paintsTabsAndContentBorder() {
        for (int placement : PLACEMENTS) {
            JTabbedPane p = pane(placement, 1);
            BufferedImage img = white();
            int[] states = {ENABLED, SELECTED | FOCUSED, MOUSE_OVER};
            // Tabs 0, 1 and 2 get plain, selected-and-focused and hover states; all three share
            // one image with the content border.
            for (int tab = 0; tab < 3; tab++) paintTab(p, tab, states[tab], img);
            paintContent(p, img);
            Rectangle[] b = {p.getBoundsAt(0), p.getBoundsAt(1), p.getBoundsAt(2)};
            int plain = rgb(img, (int) b[0].getCenterX(), (int) b[0].getCenterY());
            int selected = rgb(img, (int) b[1].getCenterX(), (int) b[1].getCenterY());
            int hover = rgb(img, (int) b[2].getCenterX(), (int) b[2].getCenterY());
            // plain must differ from white, which proves the tab was filled, and the three centre
            // colours must all differ from each other.
            assertTrue(plain != 0xffffff && plain != selected && plain != hover && selected != hover, "placement " + placement);
            assertTrue(count(img, SyntheticaSimple2DLookAndFeel.FOCUS) > 0, "focus ring, placement " + placement);
            // More than 100 pixels of the border grey rules out a few stray matches and shows a
            // real outline was drawn.
            assertTrue(count(img, new Color(BORDER)) > 100, "content border, placement " + placement);
        }
    }

    @Test
    void selectedTabLineCoversContentBorder() {
        // The colours are listed per placement in PLACEMENTS order. No tab is painted, yet the
        // border next to selected tab 1 takes the line colour while the border next to tab 0 stays
        // plain.
        int[] lineColours = {0xcfe0e7, 0xf5fcff, 0xe5eff4, 0xe5eff4};
        for (int i = 0; i < PLACEMENTS.length; i++) {
            JTabbedPane p = pane(PLACEMENTS[i], 1);
            BufferedImage img = paintContent(p, white());
            assertEquals(lineColours[i], borderNextTo(p, 1, img), "placement " + PLACEMENTS[i]);
            assertEquals(BORDER, borderNextTo(p, 0, img), "placement " + PLACEMENTS[i]);
        }
    }

    @Test
    void noSelectedTabLine() {
        for (int placement : PLACEMENTS) {
            // Index -1 means no selection; the second check selects tab 1 but sets the client
            // property to true, and the border must stay plain in both cases.
            JTabbedPane p = pane(placement, -1);
            assertEquals(BORDER, borderNextTo(p, 1, paintContent(p, white())), "no selection, placement " + placement);
            p.setSelectedIndex(1);
            p.putClientProperty("Synthetica.tabbedPane.tab.selected.paintOverContentBorder.disabled", true);
            assertEquals(BORDER, borderNextTo(p, 1, paintContent(p, white())), "disabled, placement " + placement);
        }
    }

    @Test
    void hoverTintOnlyOnUnselectedEnabledTab() {
        JTabbedPane p = pane(TOP, 1);
        // Only the unselected enabled tab changes with MOUSE_OVER; the selected tab and the
        // disabled tab keep the same centre colour.
        assertNotEquals(centre(p, 0, ENABLED), centre(p, 0, MOUSE_OVER));
        assertEquals(centre(p, 1, ENABLED), centre(p, 1, MOUSE_OVER), "selected");
        assertEquals(centre(p, 0, DISABLED), centre(p, 0, DISABLED | MOUSE_OVER), "disabled");
    }
}
