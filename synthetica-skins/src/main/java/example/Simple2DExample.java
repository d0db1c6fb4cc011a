/*
 * Installs each of eight Synthetica skins in turn through UIManager, printing the ID and name it
 * reports, then paints a sample sheet onto one white 540 by 550 image. The top part is a grid with
 * one row per Synth state and one column per segment position; the bottom part holds four tabbed
 * panes, one per placement, each painted by paintTabs into its own clipped and translated
 * Graphics. All painting goes through an empty SynthStyle. Only after every cell is drawn is the
 * image written as PNG.
 */
package example;

import de.javasoft.plaf.synthetica.*;
import de.javasoft.plaf.synthetica.simple2D.ButtonPainter;
import de.javasoft.plaf.synthetica.simple2D.TabbedPanePainter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthStyle;

/**
 * Installs each Synthetica skin as the look and feel, then paints Simple2D buttons (each segment
 * position in each state) and tabbed panes (each placement) into one PNG, args[0] or simple2d.png.
 */
public class Simple2DExample {
    /** A style with nothing in it; the Simple2D painters take their colours from the theme. */
    static final SynthStyle STYLE = new SynthStyle() {
        @Override protected Color getColorForState(SynthContext c, ColorType t) { return null; }
        @Override protected Font getFontForState(SynthContext c) { return null; }
    };

    public static void main(String[] args) throws Exception {
        // The skins are only installed one after another, so the last one set, SkyMetallic, is
        // still the current look and feel while the sheet below is painted.
        LookAndFeel[] skins = {new SyntheticaBlackEyeLookAndFeel(), new SyntheticaBlackStarLookAndFeel(),
                new SyntheticaBlueIceLookAndFeel(), new SyntheticaBlueMoonLookAndFeel(),
                new SyntheticaBlueSteelLookAndFeel(), new SyntheticaGreenDreamLookAndFeel(),
                new SyntheticaOrangeMetallicLookAndFeel(), new SyntheticaSkyMetallicLookAndFeel()};
        for (LookAndFeel skin : skins) {
            UIManager.setLookAndFeel(skin);
            // The ID and name are read back from UIManager rather than from skin, so each printed
            // line shows what actually became current.
            System.out.println(UIManager.getLookAndFeel().getID() + ": " + UIManager.getLookAndFeel().getName());
        }

        // TYPE_INT_RGB has no alpha, so the white fill below is the background that every painter
        // blends over.
        BufferedImage image = new BufferedImage(540, 550, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 540, 550);

        // stateNames and states are parallel arrays, one grid row per index; pressed is combined
        // with MOUSE_OVER, and default and focused with ENABLED.
        String[] stateNames = {"normal", "hover", "pressed", "disabled", "default", "focused"};
        int[] states = {SynthConstants.ENABLED, SynthConstants.MOUSE_OVER, SynthConstants.PRESSED | SynthConstants.MOUSE_OVER,
                SynthConstants.DISABLED, SynthConstants.ENABLED | SynthConstants.DEFAULT, SynthConstants.ENABLED | SynthConstants.FOCUSED};
        // null gives a button with no segment position; the other three form one segmented group.
        String[] segments = {null, "first", "middle", "last"};
        ButtonPainter buttons = new ButtonPainter();
        for (int row = 0; row < states.length; row++) {
            // Rows are 34 pixels apart for 26-pixel buttons, so the six rows cover y 10 to 206,
            // clear of the tab panes that start at y 230.
            int y = 10 + row * 34;
            g.setColor(Color.BLACK);
            g.drawString(stateNames[row], 10, y + 17);
            for (int i = 0; i < segments.length; i++) {
                JButton b = new JButton();
                b.putClientProperty("JButton.segmentPosition", segments[i]);
                // The plain button stands apart; the segments sit side by side.
                int x = i == 0 ? 90 : 110 + i * 80;
                // Example: i = 0 gives x 90, ending at 170; i = 1, 2 and 3 give 190, 270 and 350,
                // so the three 80-wide segments touch edge to edge up to 430. g.create clips and
                // translates to the cell, which is why the painter gets origin 0, 0.
                buttons.paintButtonBackground(new SynthContext(b, Region.BUTTON, STYLE, states[row]),
                        g.create(x, y, 80, 26), 0, 0, 80, 26);
            }
        }

        int[] placements = {SwingConstants.TOP, SwingConstants.BOTTOM, SwingConstants.LEFT, SwingConstants.RIGHT};
        // p % 2 picks the column (x 10 or 280) and p / 2 the row (y 230 or 390), each cell 250 by
        // 150, the same size paintTabs gives the pane.
        for (int p = 0; p < placements.length; p++)
            paintTabs(placements[p], g.create(10 + p % 2 * 270, 230 + p / 2 * 160, 250, 150));

        String path = args.length > 0 ? args[0] : "simple2d.png";
        ImageIO.write(image, "png", new File(path));
        System.out.println("Wrote " + path);
    }

    /** Paints a tabbed pane's tabs (1 selected and focused, 2 hovered) and its content border. */
    static void paintTabs(int placement, Graphics g) {
        JTabbedPane pane = new JTabbedPane(placement);
        for (String title : new String[]{"One", "Two", "Three"}) pane.addTab(title, new JPanel());
        pane.setSelectedIndex(1);
        // The pane gets the same 250 by 150 area as its graphics cell, so the tab bounds it
        // reports line up with what is painted.
        pane.setSize(250, 150);
        TabbedPanePainter painter = new TabbedPanePainter();
        Rectangle area = new Rectangle();
        for (int i = 0; i < pane.getTabCount(); i++) {
            Rectangle b = pane.getBoundsAt(i);
            // area starts as tab 0's bounds and then grows by union; beginning the union from the
            // empty Rectangle would instead pull in its origin at 0, 0.
            area = i == 0 ? b : area.union(b);
            int state = i == 1 ? SynthConstants.SELECTED | SynthConstants.FOCUSED
                    : i == 2 ? SynthConstants.MOUSE_OVER : SynthConstants.ENABLED;
            // Every tab is given selected index 1, matching setSelectedIndex above, and run 0,
            // treating all three tabs as one run.
            painter.paintTabbedPaneTab(pane, new SyntheticaState(state), i, placement, 1, 0, g, b.x, b.y, b.width, b.height);
        }
        // The content is what the tab area leaves of the pane.
        Rectangle content = new Rectangle(0, 0, 250, 150);
        // Example for TOP: if the tabs end at y 25, the content is y 25 with height 125; LEFT
        // mirrors this along x, while BOTTOM and RIGHT keep the origin and stop where the tab area
        // begins.
        if (placement == SwingConstants.TOP) content.setBounds(0, area.y + area.height, 250, 150 - area.y - area.height);
        if (placement == SwingConstants.BOTTOM) content.height = area.y;
        if (placement == SwingConstants.LEFT) content.setBounds(area.x + area.width, 0, 250 - area.x - area.width, 150);
        if (placement == SwingConstants.RIGHT) content.width = area.x;
        // The content border is handed a SynthContext for the TABBED_PANE_CONTENT region, whereas
        // each tab got the pane itself and a SyntheticaState.
        painter.paintTabbedPaneContentBorder(new SynthContext(pane, Region.TABBED_PANE_CONTENT, STYLE, SynthConstants.ENABLED),
                g, content.x, content.y, content.width, content.height);
    }
}
