// Stand-in for the Synthetica engine's tabbed pane painter base, which the Simple2D
// TabbedPanePainter extends.
package de.javasoft.plaf.synthetica.painter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.synth.SynthContext;

import de.javasoft.plaf.synthetica.SyntheticaState;

/** Base of tabbed pane painters. */
public abstract class TabbedPanePainter extends SyntheticaPainter {

    /**
     * Paints the border around the tab content.
     * @param drawSelectedTabLine true to join the border to the selected tab
     */
    public abstract void paintTabbedPaneContentBorder(JComponent c, SyntheticaState state,
            int tabPlacement, boolean drawSelectedTabLine, Graphics g, int x, int y, int w, int h);

    /** Paints the background of the area holding the tabs. */
    public abstract void paintTabbedPaneTabAreaBackground(JComponent c, SyntheticaState state,
            int tabPlacement, int tabSelectedIndex, Graphics g, int x, int y, int w, int h);

    /** Paints one tab, tabIndex, lying in run tabRun. */
    public abstract void paintTabbedPaneTab(JComponent c, SyntheticaState state, int tabIndex,
            int tabPlacement, int tabSelectedIndex, int tabRun, Graphics g, int x, int y, int w, int h);

    /**
     * Returns where the tab lies in the tab order: 0 first (also a lone tab), 1 middle, 2 last for
     * TOP and BOTTOM placements; the same plus 3 (3, 4, 5) for LEFT and RIGHT.
     */
    protected int getTabPosition(JTabbedPane tabPane, int tabIndex) {
        int position = tabIndex == 0 ? 0 : tabIndex == tabPane.getTabCount() - 1 ? 2 : 1;
        int placement = tabPane.getTabPlacement();
        return placement == SwingConstants.LEFT || placement == SwingConstants.RIGHT ? position + 3 : position;
    }

    /**
     * Returns the run holding the selected tab, counted from the content side (0 is the run next
     * to the content), from the tab bounds; -1 with no selection.
     */
    protected int getSelectedRun(JTabbedPane tabPane) {
        int selected = tabPane.getSelectedIndex();
        if (selected < 0) return -1;
        int placement = tabPane.getTabPlacement();
        boolean vertical = placement == SwingConstants.LEFT || placement == SwingConstants.RIGHT;
        // The content lies at larger coordinates for TOP and LEFT, at smaller ones otherwise.
        int towardContent = placement == SwingConstants.TOP || placement == SwingConstants.LEFT ? 1 : -1;
        Rectangle s = tabPane.getBoundsAt(selected);
        int selectedPos = vertical ? s.x : s.y;
        Set<Integer> nearerRuns = new HashSet<>();
        for (int i = 0; i < tabPane.getTabCount(); i++) {
            Rectangle b = tabPane.getBoundsAt(i);
            int pos = vertical ? b.x : b.y;
            if ((pos - selectedPos) * towardContent > 0) nearerRuns.add(pos);
        }
        return nearerRuns.size();
    }

    /** Makes the panels shown in the tabs non-opaque, so the content area shows through them. */
    protected void modifyChildOpacity(SynthContext ctx) {
        JTabbedPane tabPane = (JTabbedPane) ctx.getComponent();
        for (int i = 0; i < tabPane.getTabCount(); i++)
            if (tabPane.getComponentAt(i) instanceof JPanel)
                ((JPanel) tabPane.getComponentAt(i)).setOpaque(false);
    }
}
