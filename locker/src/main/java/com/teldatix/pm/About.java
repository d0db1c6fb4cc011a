/*
 * Builds the About dialog as one vertical column of sections: a header, a description, feature
 * bullets, numbered steps, a phone-app card, a maker card and a legal note, with a footer bar
 * below. The constructor assembles every section in display order, then packs the window to fit.
 * Static helpers wrap text and icons into left-aligned rows, and two small Icon classes paint the
 * check marks and step numbers with Java2D. Every link button and the email label goes through
 * browse, which falls back to a message showing the address if it cannot open it. showCompany
 * scrolls to the companySection that the constructor stores.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatLaf;
import com.teldatix.pm.utils.Utils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.net.URI;
import java.time.Year;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/** About dialog: what the app is, its features, and how to get started. */
@SuppressWarnings("SpellCheckingInspection")
public class About extends InlineDialog {
    /**
     * Opened only through browse. A malformed address makes URI.create throw, which browse catches
     * like any other failure and reports with the text shown.
     */
    private static final String APP_STORE = "https://apps.apple.com/us/app/locker-v2/idAPP_STORE_ID";
    private static final String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=GOOGLE_PLAY_APP_ID";

    /** The "Made by" section, scrolled into view by showCompany(). */
    private JComponent companySection;

    /**
     * Builds the whole dialog eagerly. The order of the add calls below is the order in which the
     * sections appear in the column.
     */
    public About(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("About !Locker");
        setIconImages(AppLogo.windowIcons());
        // DISPOSE_ON_CLOSE releases the window when it is closed, so showing About again means
        // constructing a new instance.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        var content = Ui.column();
        // Insets are top 24, left 28, bottom 8 and right 28. The bottom is small because the
        // footer bar adds its own separator line and 12-pixel top padding.
        content.setBorder(BorderFactory.createEmptyBorder(24, 28, 8, 28));
        content.add(header());
        content.add(Box.createVerticalStrut(18));
        content.add(paragraph("!Locker keeps the personal details you need to protect in one private,"
                + " locked place: accounts and passwords, card and bank details, private documents and"
                + " notes. Each record is encrypted with a key only you know before it is saved, on this"
                + " computer or on the !Locker server.", false));

        content.add(Box.createVerticalStrut(18));
        content.add(sectionTitle("Key features"));
        content.add(bullet("Records with a title and the fields you need, such as username, password,"
                + " PIN or notes."));
        content.add(bullet("Everything encrypted with your own encryption key before it is stored."));
        content.add(bullet("Local mode keeps an encrypted database on this computer; Server mode keeps"
                + " your records with your !Locker account."));
        content.add(bullet("Instant search across titles, field names and values."));
        content.add(bullet("Secrets hidden until you show them, and copied values cleared from the"
                + " clipboard after 30 seconds."));
        content.add(bullet("Light and dark themes, all in the !Locker gold."));

        content.add(Box.createVerticalStrut(16));
        content.add(sectionTitle("Getting started"));
        content.add(step(1, "Create an account on the sign-in screen, in Local or Server mode."));
        content.add(step(2, "Start your 7-day free trial of !Locker Pro (the key button at the top),"
                + " or buy it: ₹499 a year in India, US$24 elsewhere. Without Pro your records stay"
                + " readable."));
        content.add(step(3, "Set your encryption key under Settings, and keep it somewhere safe."));
        content.add(step(4, "Click New record, give it a title and add its fields."));
        content.add(step(5, "Pick a record on the left to open it; right-click it to copy a field,"
                + " edit or delete it."));

        content.add(Box.createVerticalStrut(16));
        content.add(sectionTitle("Also on your phone"));
        content.add(phoneApps());

        content.add(Box.createVerticalStrut(20));
        content.add(sectionTitle("Made by Brightfield Studio"));
        // Kept in a field so showCompany can find it later. It is null until this line runs, which
        // is why showCompany checks for null.
        companySection = company();
        content.add(companySection);
        content.add(Box.createVerticalStrut(14));
        content.add(paragraph("App Store is a service mark of Apple Inc. Google Play is a trademark"
                + " of Google LLC.", true));

        var pane = new JPanel(new BorderLayout());
        // BorderLayout gives SOUTH its preferred height and CENTER the rest, so the footer stays
        // at the bottom at its natural size.
        pane.add(topAligned(content), BorderLayout.CENTER);
        pane.add(footer(), BorderLayout.SOUTH);
        setContentPane(pane);
        // pack measures the preferred sizes of the finished tree, so it must run after
        // setContentPane.
        pack();
    }

    private JComponent header() {
        var logo = new JLabel(new AppLogo(84));
        var name = new JLabel("!Locker");
        // "h00" is FlatLaf's largest heading style class.
        name.putClientProperty("FlatLaf.styleClass", "h00");
        var version = new JLabel("for Desktop  ·  Version 2.0.3");
        // Uses the theme's disabled-label colour and a font one point larger than the default.
        version.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground; font: +1");
        var slogan = new WrapText("Encrypt and lock your personal data.");
        slogan.setForeground(ThemeManager.gold());
        var base = UIManager.getFont("medium.font");
        // Some themes may not define "medium.font". In that case the slogan keeps its default
        // font; otherwise it grows by two points, so 13 becomes 15.
        if (base != null) slogan.setFont(base.deriveFont(base.getSize2D() + 2));

        var text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        // The glue here and below splits any spare height evenly, centring the text block
        // vertically beside the 84-pixel logo.
        text.add(Box.createVerticalGlue());
        text.add(leftAligned(name));
        text.add(leftAligned(version));
        text.add(Box.createVerticalStrut(6));
        text.add(leftAligned(slogan));
        text.add(Box.createVerticalGlue());

        // The logo in WEST keeps its own width. The text takes the remaining width, with an
        // 18-pixel gap between them.
        var row = new JPanel(new BorderLayout(18, 0));
        row.setOpaque(false);
        row.add(logo, BorderLayout.WEST);
        row.add(text, BorderLayout.CENTER);
        return leftAligned(row);
    }

    /** Store buttons that open the phone apps in the default browser. */
    private JComponent phoneApps() {
        var appStore = Ui.secondary("App Store", Icons.Glyph.EXTERNAL);
        appStore.setToolTipText("!Locker v2 for iPhone");
        // Each listener captures its own constant, so each button opens only its own store page.
        appStore.addActionListener(event -> browse(APP_STORE));

        var googlePlay = Ui.secondary("Google Play", Icons.Glyph.EXTERNAL);
        googlePlay.setToolTipText("!Locker v2 for Android");
        googlePlay.addActionListener(event -> browse(GOOGLE_PLAY));

        // The FlowLayout has zero gaps, so the 8-pixel strut is the only spacing between the two
        // buttons.
        var buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttons.setOpaque(false);
        buttons.add(appStore);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(googlePlay);

        var text = new JPanel(new BorderLayout(0, 8));
        text.setOpaque(false);
        text.add(new WrapText("!Locker v2 for iPhone and Android, free, with biometric sign-in.")
                .muted(), BorderLayout.NORTH);
        text.add(buttons, BorderLayout.CENTER);

        // The panel's layout and border are set here, replacing whatever FieldPanel starts with.
        var panel = new ViewDetails.FieldPanel();
        panel.setLayout(new BorderLayout(14, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        var icon = new JLabel(new AppLogo(44));
        // TOP keeps the 44-pixel logo at the top edge when the wrapped text makes the card taller
        // than the logo.
        icon.setVerticalAlignment(SwingConstants.TOP);
        panel.add(icon, BorderLayout.WEST);
        panel.add(text, BorderLayout.CENTER);
        return leftAligned(panel);
    }

    /** Scrolls the "Made by" section into view once the dialog has been laid out. */
    void showCompany() {
        // The nested invokeLater runs after events that are still pending, and then after any work
        // those events queue. This lets the section have its laid-out bounds before it is scrolled
        // to.
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
            // If the dialog is not showing yet, nothing happens.
            if (companySection != null && companySection.isShowing()) {
                // The rectangle reaches 40 pixels above the section, so the "Made by" title added
                // just before it also comes into view. A section 300 pixels high gives y = -40 and
                // height 340.
                companySection.scrollRectToVisible(new Rectangle(0, -40,
                        companySection.getWidth(), companySection.getHeight() + 40));
            }
        }));
    }

    private JComponent company() {
        // The light or dark logo is chosen once, at construction, from whether the current FlatLaf
        // look is dark.
        var companyLogo = new JLabel(CompanyBrand.logo(44, FlatLaf.isLafDark()));
        companyLogo.setToolTipText("Brightfield Studio · Beyond Eternal");

        // With 0 rows and 2 columns, rows are added as needed. For example, 5 principles fill 3
        // rows and leave the last cell empty; the gaps are 16 pixels across and 10 down.
        var principles = new JPanel(new GridLayout(0, 2, 16, 10));
        principles.setOpaque(false);
        for (var principle : CompanyBrand.PRINCIPLES) {
            // Each entry is read as a pair, with index 0 the title and index 1 the description, so
            // every entry needs at least two elements.
            var title = new JLabel(principle[0]);
            title.putClientProperty("FlatLaf.style", "font: bold");
            var item = new JPanel(new BorderLayout(0, 2));
            item.setOpaque(false);
            item.add(title, BorderLayout.NORTH);
            item.add(new WrapText(principle[1]).muted(), BorderLayout.CENTER);
            principles.add(item);
        }

        var website = Ui.secondary("Visit brightfieldstudio.example", Icons.Glyph.EXTERNAL);
        website.setToolTipText("Other products and news from Brightfield Studio");
        website.addActionListener(event -> browse("https://brightfieldstudio.example"));

        var email = new JLabel("support@brightfieldstudio.example", Icons.of(Icons.Glyph.MAIL),
                SwingConstants.LEADING);
        email.setIconTextGap(6);
        email.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");
        email.setToolTipText("Write to us: help with !Locker and questions for Brightfield Studio");
        email.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A JLabel fires no action events, so a mouse listener and a hand cursor make it
        // clickable. The mailto address goes through browse, so a failure gets the same fallback
        // message.
        email.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                browse("mailto:support@brightfieldstudio.example");
            }
        });

        var links = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        links.setOpaque(false);
        links.add(website);
        links.add(Box.createHorizontalStrut(16));
        links.add(email);

        var inner = Ui.column();
        inner.add(leftAligned(companyLogo));
        inner.add(Box.createVerticalStrut(12));
        inner.add(leftAligned(new WrapText("Brightfield Studio is a software company building simple,"
                + " private and dependable products for everyday life. We design, build and support"
                + " our products ourselves: mobile apps for remembering the occasions that matter"
                + " and keeping personal information safe, like !Locker, and tools that make technical"
                + " work simpler.")));
        inner.add(Box.createVerticalStrut(14));
        inner.add(leftAligned(principles));
        inner.add(Box.createVerticalStrut(14));
        inner.add(leftAligned(links));

        var panel = new ViewDetails.FieldPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        panel.add(inner, BorderLayout.CENTER);
        return leftAligned(panel);
    }

    /**
     * Desktop.getDesktop throws where the desktop API is unsupported, and browse throws when no
     * handler can open the URI. Catching Exception covers both; the error is logged and the
     * address is shown so the user can open it by hand.
     */
    private void browse(String url) {
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception e) {
            Utils.log.error(e);
            JOptionPane.showMessageDialog(prompts(),
                    "Could not open your browser. Open this address:\n" + url,
                    "Open link", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private JComponent footer() {
        // Year.now reads the system clock when the footer is built, not on each repaint.
        var note = new JLabel("© " + Year.now().getValue()
                + " Brightfield Studio. All rights reserved.  ·  Support: support@brightfieldstudio.example");
        note.putClientProperty("FlatLaf.styleClass", "small");

        // If no current theme is returned, the theme part is left out and the line shows only the
        // Java version and the mode.
        var theme = ThemeManager.getCurrentTheme();
        var environment = new JLabel("Java " + System.getProperty("java.version")
                + (theme != null ? "  ·  " + theme.getName() + " theme" : "")
                + "  ·  " + (Utils.appMode == Utils.AppMode.SERVER ? "Server mode" : "Local mode"));
        environment.putClientProperty("FlatLaf.styleClass", "small");
        environment.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");

        var text = new JPanel(new GridLayout(2, 1, 0, 2));
        text.setOpaque(false);
        text.add(note);
        text.add(environment);

        var close = Ui.secondary("Close", null);
        close.addActionListener(event -> dispose());
        // With Close as the default button, pressing Enter in the dialog closes it, unless the
        // focused component uses the key itself.
        getRootPane().setDefaultButton(close);

        var bar = new JPanel(new BorderLayout(16, 0));
        // A one-pixel top line in the separator colour divides the footer from the content, and
        // the empty border inside it pads the text.
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")),
                BorderFactory.createEmptyBorder(12, 28, 8, 20)));
        bar.add(text, BorderLayout.CENTER);
        // A GridBagLayout with one child under default constraints centres the Close button
        // vertically instead of stretching it to the bar's height.
        var buttons = new JPanel(new GridBagLayout());
        buttons.setOpaque(false);
        buttons.add(close);
        bar.add(buttons, BorderLayout.EAST);
        return bar;
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private static JComponent sectionTitle(String text) {
        var label = new JLabel(text);
        // "h4" is a FlatLaf heading style class. The 6-pixel bottom padding separates the title
        // from the section it heads.
        label.putClientProperty("FlatLaf.styleClass", "h4");
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        return leftAligned(label);
    }

    private static JComponent paragraph(String text, boolean muted) {
        var wrapped = new WrapText(text);
        // The value returned by muted() is not used; wrapped itself is aligned and returned.
        if (muted) wrapped.muted();
        return leftAligned(wrapped);
    }

    private static JComponent bullet(String text) {
        // The 2-pixel left inset plus the 16-pixel check mark equals the 18-pixel step circle.
        // This lines up the text of bullets and steps.
        return iconLine(new CheckMark(), text, BorderFactory.createEmptyBorder(2, 2, 3, 0));
    }

    private static JComponent step(int number, String text) {
        // No left inset is needed because the step icon is already 18 pixels wide.
        return iconLine(new StepNumber(number), text, BorderFactory.createEmptyBorder(2, 0, 3, 0));
    }

    private static JComponent iconLine(Icon icon, String text, Border lineBorder) {
        var iconLabel = new JLabel(icon);
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        // Centre the icon on the first text line.
        var font = UIManager.getFont("Label.font");
        // The line height comes from the Label.font metrics, not from the WrapText's own font.
        var lineHeight = iconLabel.getFontMetrics(font).getHeight();
        // Top padding is half the extra height, floored at 0. A 20-pixel line with an 18-pixel
        // icon gives 1 pixel; an icon taller than the line gives 0.
        iconLabel.setBorder(BorderFactory.createEmptyBorder(
                Math.max(0, (lineHeight - icon.getIconHeight()) / 2), 0, 0, 0));

        // The icon stays at its own width in WEST, with a 10-pixel gap before the wrapping text.
        var line = new JPanel(new BorderLayout(10, 0));
        line.setOpaque(false);
        line.setBorder(lineBorder);
        line.add(iconLabel, BorderLayout.WEST);
        line.add(new WrapText(text), BorderLayout.CENTER);
        return leftAligned(line);
    }

    /**
     * A BoxLayout column lines children up by their X alignment, so every child gets LEFT to keep
     * the left edges flush. The same object is returned with its own type, so calls can be
     * chained.
     */
    private static <T extends JComponent> T leftAligned(T component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }

    /** Gold check mark in a tinted circle for the feature list. */
    private static final class CheckMark implements Icon {
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // The painting works on a copy of the Graphics, so hints, colour and stroke never
            // carry over to the caller. The finally block disposes of the copy even if painting
            // throws.
            var g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                var gold = ThemeManager.gold();
                // The same gold at alpha 46 of 255 gives a light tint for the circle.
                g.setColor(new Color(gold.getRed(), gold.getGreen(), gold.getBlue(), 46));
                // The 16-pixel circle is drawn one pixel down inside the 18-pixel-high icon,
                // leaving one pixel above and one below.
                g.fillOval(x, y + 1, 16, 16);
                g.setColor(gold);
                g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                var check = new Path2D.Double();
                // The three points, all inside the 16-pixel circle, form a short down-stroke and a
                // longer up-stroke.
                check.moveTo(x + 4.5, y + 9.2);
                check.lineTo(x + 7.2, y + 11.8);
                check.lineTo(x + 11.8, y + 6.4);
                g.draw(check);
            } finally {
                g.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            // The height is 18 against a width of 16, matching the circle's one-pixel offset on
            // each side.
            return 18;
        }
    }

    /** Gold numbered circle for the getting-started steps. */
    private static final class StepNumber implements Icon {
        /**
         * SIZE is both the circle's diameter and the reported icon width and height.
         */
        private static final int SIZE = 18;
        private final String text;

        StepNumber(int number) {
            this.text = String.valueOf(number);
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            var g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // The fixed colours come from AppInfo constants, while CheckMark asks ThemeManager
                // for gold on each paint.
                g.setColor(AppInfo.GOLD);
                g.fillOval(x, y, SIZE, SIZE);
                g.setColor(AppInfo.INK);
                // The digit uses the painting component's font, made bold and two points smaller.
                g.setFont(component.getFont().deriveFont(Font.BOLD,
                        component.getFont().getSize2D() - 2));
                var metrics = g.getFontMetrics();
                // The text is centred in the circle. For a digit 7 wide the x offset is (18-7)/2 =
                // 5; for text 14 high with ascent 11 the baseline is (18-14)/2 + 11 = 13.
                g.drawString(text, x + (SIZE - metrics.stringWidth(text)) / 2,
                        y + (SIZE - metrics.getHeight()) / 2 + metrics.getAscent());
            } finally {
                g.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
