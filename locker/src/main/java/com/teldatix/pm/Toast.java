/*
 * Shows a short notification in the popup layer of the anchor's root pane. show() drops any toast
 * already on screen without animation, adds the new one, slides it in over 320 ms through Anim
 * while place() recomputes its bounds from progress, and starts a one-shot timer that calls
 * hide(true). The static showing field holds the single active toast, and hide() clears it only
 * while it still points to this instance, so a dismissed toast never clears its successor.
 * paintComponent reads the same progress value for opacity, so the slide and the fade move
 * together.
 */
package com.teldatix.pm;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Transient, non-modal notification that slides down at the top-center of
 * the anchor component, shows for a few seconds and dismisses itself.
 * Click to dismiss early; showing a new one cancels the current one.
 */
final class Toast extends JComponent {

    /**
     * Each kind sets the badge tint and glyph: the color is painted solid for the icon and at 20%
     * alpha for the circle behind it.
     */
    enum Kind {
        SUCCESS(0x22C55E, Icons.Glyph.SHIELD),
        INFO(0x60A5FA, Icons.Glyph.INFO),
        ERROR(0xF87171, Icons.Glyph.ALERT);

        final Color color;
        final Icons.Glyph glyph;

        Kind(int rgb, Icons.Glyph glyph) {
            this.color = new Color(rgb);
            this.glyph = glyph;
        }
    }

    private static final Color BG = AppInfo.INK;
    /**
     * Counted from the moment show() starts the slide-in, so the 320 ms entrance falls inside this
     * time.
     */
    private static final int SHOW_MS = 3600;

    private static Toast showing;

    private final JComponent anchor;
    private final Kind kind;
    private final String title;
    private final String text;
    private float progress;        // 0 = hidden above, 1 = at rest
    private Anim anim;
    private javax.swing.Timer hideTimer;

    private Toast(JComponent anchor, Kind kind, String title, String text) {
        this.anchor = anchor;
        this.kind = kind;
        this.title = title;
        this.text = text;
        setFont(javax.swing.UIManager.getFont("Label.font"));
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                hide(true);
            }
        });
    }

    /** Show a toast inside {@code anchor}'s window (silently no-ops offscreen). */
    static void show(JComponent anchor, Kind kind, String title, String text) {
        JRootPane root = SwingUtilities.getRootPane(anchor);
        if (root == null || !anchor.isShowing()) return;
        // The previous toast is removed at once, with no exit animation, so two toasts never
        // overlap.
        if (showing != null) showing.hide(false);

        Toast toast = new Toast(anchor, kind, title, text);
        showing = toast;
        root.getLayeredPane().add(toast, JLayeredPane.POPUP_LAYER);
        // Placing before the animation starts gives the toast its first bounds at progress 0: 22
        // px above its resting spot and fully transparent.
        toast.place();

        toast.anim = Anim.run(320, f -> {
            toast.progress = f;
            toast.place();
        }, null);

        toast.hideTimer = new javax.swing.Timer(SHOW_MS, e -> toast.hide(true));
        toast.hideTimer.setRepeats(false);
        toast.hideTimer.start();
    }

    private void hide(boolean animate) {
        // Stopping the timer and any running animation first means only the newest animation
        // drives progress, for example when a click arrives during the slide-in.
        if (hideTimer != null) hideTimer.stop();
        if (anim != null) anim.stop();
        if (showing == this) showing = null;
        if (!animate) {
            remove();
            return;
        }
        // The exit starts from the current progress, so a toast dismissed at 0.5 fades from 0.5 to
        // 0 over 260 ms and then remove() runs.
        final float from = progress;
        anim = Anim.run(260, f -> {
            progress = from * (1f - f);
            place();
        }, this::remove);
    }

    private void remove() {
        Container parent = getParent();
        if (parent == null) return;
        // The old bounds are kept before removal so the area the toast leaves is repainted.
        Rectangle b = getBounds();
        parent.remove(this);
        parent.repaint(b.x, b.y, b.width, b.height);
    }

    /** Position below the top edge of the anchor, horizontally centered. */
    private void place() {
        Container parent = getParent();
        if (parent == null) return;
        Dimension pref = getPreferredSize();
        Point at = SwingUtilities.convertPoint(anchor, 0, 0, parent);
        // For example, an anchor 800 px wide with a 400 px toast gives x = at.x + 200. With the
        // anchor at y = 100, the rest position is 114, progress 0 gives y = 92 and progress 0.5
        // gives y = 103.
        int x = at.x + (anchor.getWidth() - pref.width) / 2;
        int restY = at.y + 14;
        int y = restY - Math.round((1f - progress) * 22f);
        // The previous bounds are repainted along with the new ones so the slide leaves no trail.
        Rectangle b = getBounds();
        setBounds(x, y, pref.width, pref.height);
        parent.repaint(b.x, b.y, b.width, b.height);
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Font base = getFont();
        FontMetrics fm1 = getFontMetrics(base.deriveFont(Font.BOLD));
        FontMetrics fm2 = getFontMetrics(base.deriveFont(base.getSize2D() - 1f));
        int textW = Math.max(fm1.stringWidth(title),
                text == null ? 0 : fm2.stringWidth(text));
        // The text width plus 96 px of badge and padding, clamped to 280–520. A width of 100 gives
        // 280, 300 gives 396, and 600 gives 520, in which case paintComponent clips the text.
        int w = Math.min(520, Math.max(280, textW + 32 + 54 + 10));
        int h = (text == null || text.isEmpty()) ? 48 : 58;
        return new Dimension(w, h);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            // The alpha is clamped to 0–1 because AlphaComposite.derive rejects values outside
            // that range.
            g2.setComposite(AlphaComposite.SrcOver.derive(
                    Math.max(0f, Math.min(1f, progress))));

            int w = getWidth();
            int h = getHeight();
            g2.setColor(BG);
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            g2.setColor(Palette.withAlpha(AppInfo.GOLD_BRIGHT, 0.45f));
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, h - 1, h - 1));

            // Icon badge: vertically centered circle near the left end
            int cd = 30;
            // With h = 58, the badge sits at cx = 16 and cy = 14. The 16 px icon, offset by 7, is
            // centred in the 30 px circle.
            int cx = (h - cd) / 2 + 2;
            int cy = (h - cd) / 2;
            g2.setColor(Palette.withAlpha(kind.color, 0.20f));
            g2.fill(new Ellipse2D.Float(cx, cy, cd, cd));
            Icons.of(kind.glyph, 16, kind.color).paintIcon(this, g2, cx + 7, cy + 7);

            int tx = cx + cd + 12;
            Font base = getFont();
            Font f1 = base.deriveFont(Font.BOLD);
            Font f2 = base.deriveFont(base.getSize2D() - 1f);
            FontMetrics fm1 = g2.getFontMetrics(f1);
            FontMetrics fm2 = g2.getFontMetrics(f2);
            int maxW = w - tx - 16;
            boolean two = text != null && !text.isEmpty();
            int blockH = fm1.getHeight() + (two ? fm2.getHeight() : 0);
            // Centres the one- or two-line text block vertically.
            int ty = (h - blockH) / 2;

            g2.setFont(f1);
            g2.setColor(Color.WHITE);
            g2.drawString(clip(title, fm1, maxW), tx, ty + fm1.getAscent());
            if (two) {
                g2.setFont(f2);
                g2.setColor(new Color(0xCBD5E1));
                g2.drawString(clip(text, fm2, maxW), tx, ty + fm1.getHeight() + fm2.getAscent());
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Text that fits is returned unchanged. Otherwise characters are dropped from the end, with an
     * ellipsis added, until the string fits. If even one character plus the ellipsis is too wide,
     * an empty string is returned.
     */
    private static String clip(String s, FontMetrics fm, int maxWidth) {
        if (fm.stringWidth(s) <= maxWidth) return s;
        for (int i = s.length() - 1; i > 0; i--) {
            String cand = s.substring(0, i) + "…";
            if (fm.stringWidth(cand) <= maxWidth) return cand;
        }
        return "";
    }
}
