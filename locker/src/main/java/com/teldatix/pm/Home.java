/*
 * Builds the signed-in main window: a painted app bar with search and account actions over a
 * two-column body, where the left column lists records and the right column switches between a
 * dashboard and one inline page at a time. loadRecords fetches the vault through HttpUtils and
 * decrypts each title and field with ContentManager.key. It sorts the result into allRecords, and
 * applyFilter copies the records that match the search into shown, which RecordsModel exposes to
 * the JList. After each change, updateDashboard redraws the count, the status line, the licence
 * chip and the rebuilt overview. The flags loading, keyMismatch, currentPage, viewing and
 * selecting are shared by these paths, and selecting stops selections made in code from reopening
 * a record. Changes to records go through requirePro and, for add and edit, requireKey. Sign-out
 * removes the theme and licence listeners before the frame is disposed.
 */
package com.teldatix.pm;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.FlatLaf;
import com.teldatix.pm.bean.Item;
import com.teldatix.pm.bean.Record;
import com.teldatix.pm.utils.ContentManager;
import com.teldatix.pm.utils.EncryptionUtils;
import com.teldatix.pm.utils.HttpUtils;
import com.teldatix.pm.utils.SQLiteUtils;
import com.teldatix.pm.utils.Utils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The signed-in application window.
 *
 * <p>An app bar with the brand, search, actions and window controls, then a
 * master-detail body whose left column lists the records and whose right
 * column shows the overview or the open page.
 *
 * <p>Pages &mdash; add, edit, view and settings &mdash; swap into the right
 * column, so only one is ever open and Cancel goes back to the overview;
 * confirmations stay modal.
 */
public class Home extends JFrame implements InlineDialog.Host {

    /**
     * Serves both as the FlatLaf title-bar height and as NightBar's fixed preferred height, so the
     * painted bar and the area FlatLaf reserves for the title bar stay the same size.
     */
    private static final int APP_BAR_HEIGHT = 60;

    /**
     * Fixed preferred width of the list card; the WEST slot of BorderLayout keeps this width and
     * leaves every extra pixel to the detail column.
     */
    private static final int LIST_WIDTH = 340;      // the record list column

    /** Detail card ids &mdash; the default page and every inline prompt. */
    private static final String OVERVIEW = "#overview";

    /**
     * The single card id that hosts pageFrame, into which every prompt's content is placed in
     * turn.
     */
    private static final String PAGE = "#page";

    /** How a key check against the stored records turned out. */
    enum KeyLoadResult {
        /**
         * Every title and field in the response was decrypted and parsed without an exception.
         */
        MATCH,
        /**
         * Reading or decrypting the response threw, so the vault was emptied and keyMismatch is
         * now set.
         */
        MISMATCH,
        /**
         * The server call itself reported an error, and the key was never tried.
         */
        FAILED
    }

    /**
     * The full decrypted vault, sorted by lower-cased title. Each load assigns a new list to this
     * field rather than changing the old one, and ContentManager.records is given the same list.
     */
    private List<Record> allRecords = new ArrayList<>();

    /**
     * The records from allRecords that pass the search, in the same order. RecordsModel reads this
     * list directly, so every change to it must be followed by model.changed().
     */
    private final List<Record> shown = new ArrayList<>();

    /**
     * True from construction until a load finishes, and again at the start of each reload. While
     * it is set, the count stays blank, the figures show an ellipsis and the empty-list card is
     * not chosen.
     */
    private boolean loading = true;

    /**
     * Set when the last successful response could not be read or decrypted. It is cleared at the
     * start of each successful response, and a failed call leaves it as it was.
     */
    private boolean keyMismatch;

    /**
     * Lets the body of checkLicenseOnStart run once for this window, on the first load that
     * succeeds.
     */
    private boolean licenseShownOnStart;

    /**
     * Every edit to its text reruns applyFilter through the document listener added in appBar.
     */
    private final JTextField search = new JTextField(28);

    private final JButton newButton = Ui.primary("New record", Icons.Glyph.PLUS);

    /**
     * Gets its text, icon, tooltip and colours from updateLicenseChip, which runs on every
     * dashboard update.
     */
    private final JButton licenseChip = new JButton();

    private final RecordsModel model = new RecordsModel();

    /**
     * Single-selection list over RecordsModel. A change of selection opens the chosen record in
     * the detail column.
     */
    private final JList<Record> list = new JList<>(model);

    /**
     * Blank while loading, the total when there is no query, or "shown of total" while a search is
     * active.
     */
    private final JLabel listCount = new JLabel();

    private final JLabel vaultStatus = new JLabel();

    private final CardLayout listCards = new CardLayout();

    /**
     * Holds two cards named "list" and "empty"; updateDashboard shows one of them.
     */
    private final JPanel listArea = new JPanel(listCards);

    /**
     * Its message is picked in updateDashboard from the query, the key state or an empty vault.
     */
    private final WrapText listEmpty = new WrapText("", true).muted();

    /** The detail column &mdash; it swaps between overview and the prompts. */
    private final PageStack detail = new PageStack();

    /** The one host page reused by whichever prompt is open. */
    private final PageFrame pageFrame = new PageFrame();

    /**
     * Rebuilt from scratch by rebuildOverview on every dashboard update.
     */
    private final JPanel overview = Ui.column();

    /**
     * The card that wraps the overview scroll pane, kept so showOverview can switch the detail
     * stack back to it.
     */
    private JComponent overviewCard;

    /** The prompt showing now, if any &mdash; only ever one at a time. */
    private InlineDialog currentPage;

    /** The record the right panel shows, so it can be refreshed in place. */
    private Record viewing;

    /** Popup menus whose look is updated on theme change. */
    private final List<JComponent> popups = new ArrayList<>();

    /**
     * Kept in a field because two evaluations of a method reference need not give equal objects,
     * and closeAndShowLogin must pass the same instance to removeThemeChangeListener.
     */
    private final Runnable themeListener = this::onThemeChanged;

    /**
     * Kept in a field so closeAndShowLogin can unregister the same instance. Any licence change
     * reruns updateDashboard.
     */
    private final Runnable licenseListener = this::updateDashboard;

    /**
     * True only inside select(). The selection listener ignores events while it is set, which
     * stops viewRecord → select → listener → viewRecord from looping.
     */
    private boolean selecting;

    /**
     * Builds the chrome, registers the shortcuts and listeners, sizes the window, and then starts
     * the first load with an empty request body. Each startup message becomes its own info toast.
     */
    public Home(String... startupMessages) {
        boolean mac = Utils.isMac();
        // On macOS the frame drops native decoration and MacWindowFrame supplies the window
        // controls. Elsewhere FULL_WINDOW_CONTENT (set below to !mac) lets the content run under
        // FlatLaf's title bar.
        if (mac) {
            setUndecorated(true);
        }
        setTitle("!Locker");
        setIconImages(AppLogo.windowIcons());
        // The close box goes through signOut, which asks first; DO_NOTHING keeps the window open
        // if that dialog is cancelled.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                signOut();
            }
        });

        // The title bar hides its icon and title and takes the night colours, so that only the
        // painted app bar is seen.
        getRootPane().putClientProperty(FlatClientProperties.FULL_WINDOW_CONTENT, !mac);
        getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_HEIGHT, APP_BAR_HEIGHT);
        getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_SHOW_ICON, false);
        getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_SHOW_TITLE, false);
        getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_FOREGROUND, Palette.NIGHT_TEXT);
        getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_BACKGROUND, Palette.NIGHT_TOP);

        JPanel shell = new JPanel(new BorderLayout());
        JComponent bar = appBar();
        shell.add(bar, BorderLayout.NORTH);
        shell.add(body(), BorderLayout.CENTER);
        setContentPane(shell);
        installShortcuts();
        // Both listeners are removed again in closeAndShowLogin.
        ThemeManager.addThemeChangeListener(themeListener);
        LicenseManager.get().addListener(licenseListener);

        // The minimum is set before fitToScreen, which never makes the window smaller than it.
        setMinimumSize(new Dimension(1000, 660));
        setSize(1240, 780);
        // For example, on a 1366×768 screen with a 40-pixel taskbar, the height becomes min(780,
        // 728) = 728, which is still above 660, giving 1240×728.
        fitToScreen();
        setLocationRelativeTo(null);
        if (mac) {
            MacWindowFrame.install(this, true, bar);
        }

        // Draws the chrome in its loading state before any records arrive.
        updateDashboard();
        loadRecords(new JSONObject());
        // Deferred to after construction. Because toast checks isShowing when it runs, a message
        // that arrives before the detail column is on screen is dropped.
        SwingUtilities.invokeLater(() -> {
            for (String message : startupMessages) {
                toast(Toast.Kind.INFO, "Complete your profile", message);
            }
        });
    }

    // --------------------------------------------------------------------
    // App bar
    // --------------------------------------------------------------------

    private JComponent appBar() {
        // The brand label is white on the night bar whatever the theme.
        JLabel brand = new JLabel("!Locker", new AppLogo(34), SwingConstants.LEADING);
        brand.setIconTextGap(10);
        brand.setForeground(Color.WHITE);
        brand.putClientProperty(FlatClientProperties.STYLE, "font: bold +4");

        JPanel brandWrap = new JPanel(new GridBagLayout());
        brandWrap.setOpaque(false);
        brandWrap.setBorder(BorderFactory.createEmptyBorder(0, 18, 0, 10));
        brandWrap.add(brand);

        // Search sits in the otherwise empty middle of the bar, so the
        // filter is one keystroke away on every page.
        search.putClientProperty(FlatClientProperties.PLACEHOLDER_TEXT, "Search your vault  (Ctrl+F)");
        search.putClientProperty(FlatClientProperties.TEXT_FIELD_LEADING_ICON,
                Icons.of(Icons.Glyph.SEARCH, 16, Palette.NIGHT_MUTED));
        search.putClientProperty(FlatClientProperties.TEXT_FIELD_SHOW_CLEAR_BUTTON, true);
        search.putClientProperty(FlatClientProperties.STYLE,
                "arc: 999; margin: 5,12,5,12; "
                        + "background: #2E2748; foreground: #FFFFFF; caretColor: #FFFFFF; "
                        + "placeholderForeground: #9C98B0; "
                        + "borderColor: #3E3660; focusedBorderColor: $Component.accentColor; focusWidth: 0");
        search.setSelectionColor(new Color(0x6E5A1C));
        search.setSelectedTextColor(Color.WHITE);
        // Filtering runs on every insert, remove or attribute change, so the list narrows with
        // each keystroke.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { applyFilter(); }
            @Override public void removeUpdate(DocumentEvent e) { applyFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { applyFilter(); }
        });
        // Clearing the text fires the document listener, which brings back the full list.
        search.registerKeyboardAction(event -> search.setText(""),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
        // Arrow down leaves the field for the list.
        search.registerKeyboardAction(event -> {
            // Selecting row 0 fires the list's selection listener, which opens that record as well
            // as moving focus.
            if (!shown.isEmpty()) {
                list.setSelectedIndex(0);
                list.requestFocusInWindow();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);

        JPanel searchWrap = new JPanel(new GridBagLayout());
        searchWrap.setOpaque(false);
        searchWrap.add(search);

        // Borderless so that the colours and rounded style come only from updateLicenseChip.
        licenseChip.putClientProperty(FlatClientProperties.BUTTON_TYPE, "borderless");
        licenseChip.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        licenseChip.addActionListener(event -> openLicense());

        newButton.setToolTipText("Add a record (Ctrl+N)");
        newButton.addActionListener(event -> newRecord());

        // ----- theme ------------------------------------------------------
        JCheckBoxMenuItem animations = new JCheckBoxMenuItem("Animations", Anim.isEnabled());
        // The checkbox starts from Anim's current setting and writes its state back on each
        // toggle.
        animations.addActionListener(event -> Anim.setEnabled(animations.isSelected()));
        JPopupMenu themeMenu = ThemeManager.createThemePopup(animations);

        JButton themeButton = barButton(Icons.Glyph.PALETTE, "Theme");
        themeButton.addActionListener(event -> showBelow(themeMenu, themeButton));

        // ----- refresh ----------------------------------------------------
        JButton refresh = barButton(Icons.Glyph.REFRESH, "Refresh (Ctrl+R)");
        refresh.addActionListener(event -> refresh());

        // ----- account ----------------------------------------------------
        JPopupMenu accountMenu = new JPopupMenu();
        // Shows the full name, or the username when the full name is blank.
        JLabel name = new JLabel(userName());
        name.putClientProperty(FlatClientProperties.STYLE, "font: bold");
        name.setBorder(BorderFactory.createEmptyBorder(6, 12, 2, 12));
        accountMenu.add(name);
        // Because of how the ternary groups, a missing user gives an empty line, and otherwise the
        // line is the username followed by the app mode.
        String userLine = ContentManager.user == null ? "" : ContentManager.user.getUsername()
                + "  ·  " + (Utils.appMode == Utils.AppMode.SERVER ? "Server mode" : "Local mode");
        JLabel userLabel = new JLabel(userLine);
        userLabel.putClientProperty(FlatClientProperties.STYLE,
                "foreground: $Label.disabledForeground; font: -1");
        userLabel.setBorder(BorderFactory.createEmptyBorder(0, 12, 6, 12));
        accountMenu.add(userLabel);
        accountMenu.addSeparator();
        // These Ctrl accelerators match the root-pane bindings in installShortcuts. Items given 0
        // show no accelerator.
        accountMenu.add(menuItem("Settings", Icons.Glyph.GEAR, KeyEvent.VK_S, this::openSettings));
        accountMenu.add(menuItem("Profile", Icons.Glyph.USER, KeyEvent.VK_U, this::openProfile));
        accountMenu.add(menuItem("Change password", Icons.Glyph.LOCK, KeyEvent.VK_P, this::openPassword));
        accountMenu.add(menuItem("License & subscription", Icons.Glyph.KEY, 0, this::openLicense));
        accountMenu.addSeparator();
        accountMenu.add(menuItem("About !Locker", Icons.Glyph.INFO, 0, this::openAbout));
        accountMenu.add(menuItem("A Marlow Works product", Icons.Glyph.EXTERNAL, 0, this::openCompany));
        accountMenu.addSeparator();
        accountMenu.add(menuItem("Sign out", Icons.Glyph.EXIT, KeyEvent.VK_L, this::signOut));
        accountMenu.add(menuItem("Exit", Icons.Glyph.CLOSE, 0, this::exitApp));

        // The avatar's colour and letter come from the display name, so they stay the same across
        // sessions.
        JButton account = new JButton(userName(), new Avatar(userName(), 28));
        account.putClientProperty(FlatClientProperties.BUTTON_TYPE, "toolBarButton");
        account.putClientProperty(FlatClientProperties.STYLE,
                "arc: 999; margin: 4,5,4,12; font: bold; foreground: #FFFFFF; "
                        + "toolbar.hoverBackground: #FFFFFF1F; toolbar.pressedBackground: #FFFFFF33");
        account.setIconTextGap(8);
        account.setToolTipText("Your account, settings and more");
        account.addActionListener(event -> showBelow(accountMenu, account));

        // Kept so onThemeChanged can restyle them, because a closed popup menu is not in the
        // frame's component tree.
        this.popups.add(themeMenu);
        this.popups.add(accountMenu);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        actions.setOpaque(false);
        actions.add(licenseChip);
        actions.add(newButton);
        actions.add(Box.createHorizontalStrut(4));
        actions.add(refresh);
        actions.add(themeButton);
        actions.add(account);
        JPanel actionsWrap = new JPanel(new GridBagLayout());
        actionsWrap.setOpaque(false);
        actionsWrap.add(actions);

        JPanel windowControls = new JPanel();
        windowControls.setOpaque(false);
        // On macOS the empty panel is replaced by drawn controls whose close action signs out.
        // Elsewhere it stays empty and is marked as the placeholder where FlatLaf puts the native
        // window buttons.
        if (Utils.isMac()) {
            // Window controls drawn on the undecorated bar.
            windowControls = MacWindowFrame.controls(this, this::signOut, true);
        } else {
            windowControls.putClientProperty(FlatClientProperties.FULL_WINDOW_CONTENT_BUTTONS_PLACEHOLDER, "win");
        }

        JPanel east = new JPanel(new BorderLayout(10, 0));
        east.setOpaque(false);
        east.add(actionsWrap, BorderLayout.CENTER);
        east.add(windowControls, BorderLayout.EAST);

        // The app bar paints itself: a night gradient, a faint gold bloom
        // behind the brand, and a gold hairline below.
        NightBar bar = new NightBar();
        bar.add(brandWrap, BorderLayout.WEST);
        bar.add(searchWrap, BorderLayout.CENTER);
        bar.add(east, BorderLayout.EAST);
        return bar;
    }

    /** The app bar's painted backdrop &mdash; see {@link #appBar()}. */
    private static final class NightBar extends JPanel {

        /**
         * A BorderLayout with a 12-pixel horizontal gap between the brand, the search and the
         * actions.
         */
        NightBar() {
            super(new BorderLayout(12, 0));
            setOpaque(true);
        }

        @Override
        public Dimension getPreferredSize() {
            // Fixes the height to APP_BAR_HEIGHT and takes the width from the children.
            return new Dimension(super.getPreferredSize().width, APP_BAR_HEIGHT);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Paints on a copy so the composite and paint changes below cannot leak to other
            // painting; the copy is disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                // The base night gradient.
                g2.setPaint(new GradientPaint(0, 0, Palette.NIGHT_TOP, w, 0, Palette.NIGHT_BOTTOM));
                g2.fillRect(0, 0, w, h);
                // A soft gold bloom warming the brand corner.
                g2.setComposite(AlphaComposite.SrcOver.derive(0.28f));
                g2.setPaint(new RadialGradientPaint(
                        new Point2D.Float(40, h / 2f), 160f, new float[] {0f, 1f},
                        new Color[] {AppInfo.GOLD, Palette.withAlpha(AppInfo.GOLD, 0f)}));
                g2.fillRect(0, 0, w, h);
                // Resets to full-opacity SrcOver so the hairline shows only its own colour alpha.
                g2.setComposite(AlphaComposite.SrcOver);
                // The gold hairline under it all, strongest at the brand.
                g2.setPaint(new GradientPaint(0, 0, Palette.withAlpha(AppInfo.GOLD_BRIGHT, 0.85f),
                        w * 0.6f, 0, Palette.withAlpha(AppInfo.GOLD_BRIGHT, 0.05f)));
                g2.fillRect(0, h - 1, w, 1);
            } finally {
                g2.dispose();
            }
        }
    }

    /** A quiet icon button for the right side of the night-blue bar. */
    private static JButton barButton(Icons.Glyph glyph, String tip) {
        // A fixed 18-pixel glyph in the bar's text colour, shown as a round toolbar button with
        // translucent white hover and press fills.
        JButton button = new JButton(Icons.of(glyph, 18, Palette.NIGHT_TEXT));
        button.putClientProperty(FlatClientProperties.BUTTON_TYPE, "toolBarButton");
        button.putClientProperty(FlatClientProperties.STYLE,
                "arc: 999; margin: 8,8,8,8; "
                        + "toolbar.hoverBackground: #FFFFFF1F; toolbar.pressedBackground: #FFFFFF33");
        button.setToolTipText(tip);
        return button;
    }

    /**
     * An accelerator of 0 means none; any other key code is bound with Ctrl. The runnable is
     * called on each action event.
     */
    private JMenuItem menuItem(String text, Icons.Glyph glyph, int accelerator, Runnable action) {
        JMenuItem item = new JMenuItem(text, Icons.of(glyph));
        if (accelerator != 0) {
            item.setAccelerator(KeyStroke.getKeyStroke(accelerator, InputEvent.CTRL_DOWN_MASK));
        }
        item.addActionListener(event -> action.run());
        return item;
    }

    private static void showBelow(JPopupMenu menu, JButton anchor) {
        // Lines the menu's right edge up with the button's right edge, 6 pixels below it. For a
        // 40-pixel button and a 200-pixel menu, x = -160.
        menu.show(anchor, anchor.getWidth() - menu.getPreferredSize().width, anchor.getHeight() + 6);
    }

    // --------------------------------------------------------------------
    // Keyboard
    // --------------------------------------------------------------------

    private void installShortcuts() {
        // WHEN_IN_FOCUSED_WINDOW makes these Ctrl shortcuts fire wherever focus is inside the
        // frame, including inside an open page.
        JRootPane root = getRootPane();
        bind(root, KeyEvent.VK_N, this::newRecord);
        bind(root, KeyEvent.VK_R, this::refresh);
        bind(root, KeyEvent.VK_S, this::openSettings);
        bind(root, KeyEvent.VK_P, this::openPassword);
        bind(root, KeyEvent.VK_U, this::openProfile);
        bind(root, KeyEvent.VK_L, this::signOut);
        // Selecting all after focusing means the next keystroke replaces the old query.
        bind(root, KeyEvent.VK_F, () -> {
            search.requestFocusInWindow();
            search.selectAll();
        });
    }

    /**
     * Every binding is Ctrl plus the key, on the root pane's window-wide input map.
     */
    private static void bind(JComponent root, int key, Runnable action) {
        root.registerKeyboardAction(event -> action.run(),
                KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /** Fit the window inside the usable area of its own screen. */
    private void fitToScreen() {
        // Before the frame has a graphics configuration, the preset size is kept.
        GraphicsConfiguration gc = getGraphicsConfiguration();
        if (gc == null) {
            return;
        }
        Rectangle bounds = gc.getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // The usable area is the screen bounds minus the insets, such as a taskbar or menu bar.
        int width = Math.min(getWidth(), bounds.width - screenInsets.left - screenInsets.right);
        int height = Math.min(getHeight(), bounds.height - screenInsets.top - screenInsets.bottom);
        // The minimum size wins over the screen fit, so on a screen smaller than 1000×660 the
        // window goes past the usable area.
        setSize(Math.max(width, getMinimumSize().width), Math.max(height, getMinimumSize().height));
    }

    // --------------------------------------------------------------------
    // Body
    // --------------------------------------------------------------------

    private JComponent body() {
        // Master: the record list, always present.
        JLabel listTitle = new JLabel("Records");
        listTitle.putClientProperty(FlatClientProperties.STYLE, "font: bold +4");
        // The count is styled as small, bold, muted text beside the title.
        listCount.putClientProperty(FlatClientProperties.STYLE,
                "font: bold -1; foreground: $Label.disabledForeground");

        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.setBorder(BorderFactory.createEmptyBorder(14, 18, 8, 16));
        header.add(listTitle, BorderLayout.WEST);
        JPanel countWrap = new JPanel(new GridBagLayout());
        countWrap.setOpaque(false);
        countWrap.add(listCount);
        header.add(countWrap, BorderLayout.EAST);

        // Sets up selection, rendering, mouse and key handling before the list is placed in its
        // scroll pane.
        setUpList();
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setBorder(BorderFactory.createEmptyBorder());
        listScroll.setOpaque(false);
        listScroll.getViewport().setOpaque(false);
        listScroll.getVerticalScrollBar().setUnitIncrement(18);

        // The GridBag centres the empty message vertically, and the HORIZONTAL fill lets it wrap
        // across the column width.
        JPanel emptyWrap = new JPanel(new GridBagLayout());
        emptyWrap.setOpaque(false);
        listEmpty.setBorder(BorderFactory.createEmptyBorder(0, 26, 0, 26));
        GridBagConstraints egc = new GridBagConstraints();
        egc.fill = GridBagConstraints.HORIZONTAL;
        egc.weightx = 1;
        emptyWrap.add(listEmpty, egc);

        listArea.setOpaque(false);
        // The card names must match the strings passed to listCards.show in updateDashboard.
        listArea.add(listScroll, "list");
        listArea.add(emptyWrap, "empty");

        // The vault's encryption and licence status under the list.
        vaultStatus.putClientProperty(FlatClientProperties.STYLE,
                "foreground: $Label.disabledForeground; font: -1");
        // The status line sits under the list and holds a 14-pixel icon and the mode text.
        vaultStatus.setIconTextGap(7);
        vaultStatus.setBorder(BorderFactory.createEmptyBorder(10, 18, 4, 14));

        // An anonymous card that keeps the list column at LIST_WIDTH while its height follows the
        // layout.
        Surface.CardPanel listCard = new Surface.CardPanel(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(LIST_WIDTH, super.getPreferredSize().height);
            }
        };
        listCard.add(header, BorderLayout.NORTH);
        listCard.add(listArea, BorderLayout.CENTER);
        listCard.add(vaultStatus, BorderLayout.SOUTH);

        // Detail: the dashboard overview by default; prompts and chosen
        // records open in this same column.
        Surface.CardPanel detailCard = new Surface.CardPanel(new BorderLayout());
        JScrollPane overviewScroll = new JScrollPane(Ui.centered(overview, 760));
        overviewScroll.setBorder(BorderFactory.createEmptyBorder());
        overviewScroll.setOpaque(false);
        overviewScroll.getViewport().setOpaque(false);
        overviewScroll.getVerticalScrollBar().setUnitIncrement(18);
        detailCard.add(overviewScroll, BorderLayout.CENTER);
        // The overview card is kept so showOverview can pass it back to showPage.
        overviewCard = detailCard;
        detail.addPage(OVERVIEW, detailCard);
        detail.addPage(PAGE, pageFrame);
        // Escape on any focused descendant of the page calls closePage.
        pageFrame.registerKeyboardAction(event -> closePage(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // The list card is added WEST and the detail stack CENTER, with a 10-pixel gap and border.
        Surface.Page column = new Surface.Page(new BorderLayout(10, 0));
        column.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        column.add(listCard, BorderLayout.WEST);
        column.add(detail, BorderLayout.CENTER);
        return column;
    }

    /** Re-tint everything the theme changes &mdash; popups included. */
    private void onThemeChanged() {
        // Applies the new look to the popups that are closed and so outside the tree.
        for (JComponent popup : popups) {
            SwingUtilities.updateComponentTreeUI(popup);
        }
        // RecordCell reads theme colours each time it paints, so a repaint is enough for the list.
        list.repaint();
        // The chip style holds hex colours built from the theme, and the overview widgets are
        // recreated, so both are rebuilt.
        updateDashboard();
    }

    // --------------------------------------------------------------------
    // Dashboard
    // --------------------------------------------------------------------

    /** Refreshes the chrome around the records &mdash; list, status, licence chip and overview. */
    private void updateDashboard() {
        // The total is over allRecords and the filtered count over shown.
        int total = allRecords.size();
        String query = search.getText().trim();
        // With 12 records and a query matching 3, the label reads "3 of 12".
        listCount.setText(loading ? "" : query.isEmpty() ? String.valueOf(total)
                : shown.size() + " of " + total);

        boolean server = Utils.appMode == Utils.AppMode.SERVER;
        // allowsUse alone decides between the lock icon with the mode text and the eye icon with
        // the read-only text.
        boolean editable = LicenseManager.get().allowsUse();
        vaultStatus.setIcon(Icons.of(editable ? Icons.Glyph.LOCK : Icons.Glyph.EYE, 14,
                editable ? ThemeManager.gold() : Palette.WARN));
        vaultStatus.setText(editable
                ? "Encrypted with your key  ·  " + (server ? "Server mode" : "Local mode")
                : "Read-only  ·  !Locker Pro adds and edits");
        updateLicenseChip();

        // The empty card appears only after loading. Its message order is: the search gave no
        // match, then the key does not fit, then the vault is empty.
        if (shown.isEmpty() && !loading) {
            listEmpty.setText(!query.isEmpty() ? "No records match “" + query + "”."
                    : keyMismatch ? "Your records are locked. Enter the key you saved them with in Settings."
                    : "No records yet. Click New record to add your first one.");
            listCards.show(listArea, "empty");
        } else {
            listCards.show(listArea, "list");
        }
        // The overview is rebuilt on every call, so its ring and figures always match the current
        // state.
        rebuildOverview();
    }

    /** The licence state chip, which also opens the licence page. */
    private void updateLicenseChip() {
        LicenseManager licence = LicenseManager.get();
        Entitlement e = licence.entitlement();
        String text;
        Color color;
        String tip;
        // The four states are tested in order: usable with isPro, usable with isTrial, signed out,
        // and otherwise read-only. The first match decides the chip.
        if (licence.allowsUse() && e.isPro()) {
            text = "PRO";
            color = AppInfo.GOLD_BRIGHT;
            tip = "!Locker Pro is active";
        } else if (licence.allowsUse() && e.isTrial()) {
            // The time left is the Duration from now until the trial's end, formatted by
            // LicenseUI.remaining.
            text = "Trial · " + LicenseUI.remaining(Duration.between(Instant.now(), e.until)) + " left";
            color = new Color(0xFBBF24);
            tip = "Free trial of !Locker Pro. Click to buy.";
        } else if (!licence.isSignedIn()) {
            text = "Try Pro free";
            color = new Color(0x34D399);
            tip = "Start your 7-day free trial of !Locker Pro";
        } else {
            text = "Read-only · Get Pro";
            color = new Color(0xF87171);
            tip = "Your vault is read-only. Buy !Locker Pro to add and edit records.";
        }
        licenseChip.setText(text);
        licenseChip.setIcon(Icons.of(Icons.Glyph.KEY, 14, color));
        licenseChip.setToolTipText(tip);
        // The chip colour becomes the text colour, and three mixes of it with NIGHT_TOP, at ratios
        // of 0.16, 0.26 and 0.34, give the rest, hover and pressed backgrounds.
        licenseChip.putClientProperty(FlatClientProperties.STYLE,
                "arc: 999; margin: 4,12,4,12; font: bold -1; foreground: " + ThemeManager.hex(color)
                        + "; background: " + ThemeManager.hex(Palette.mix(color, Palette.NIGHT_TOP, 0.16f))
                        + "; hoverBackground: " + ThemeManager.hex(Palette.mix(color, Palette.NIGHT_TOP, 0.26f))
                        + "; pressedBackground: " + ThemeManager.hex(Palette.mix(color, Palette.NIGHT_TOP, 0.34f)));
    }

    /** Rebuilds the dashboard's content from the current state. */
    private void rebuildOverview() {
        // Clears and re-adds everything. A new Ring is made each time, so its fill animation plays
        // again.
        overview.removeAll();
        // Takes the first word of the name. An empty name splits to one empty string, so the
        // greeting then has no name.
        String name = userName().split(" ")[0];
        // Hours 0–11 give morning, 12–16 give afternoon, and 17–23 give evening.
        int hour = LocalTime.now().getHour();
        String greeting = (hour < 12 ? "Good morning" : hour < 17 ? "Good afternoon" : "Good evening")
                + (name.isEmpty() ? "" : ", " + name);

        JLabel title = new JLabel(greeting);
        title.putClientProperty(FlatClientProperties.STYLE_CLASS, "h1");
        title.setAlignmentX(LEFT_ALIGNMENT);
        overview.add(title);
        overview.add(Box.createVerticalStrut(4));
        overview.add(new WrapText(loading ? "Unlocking your vault…" : "Your vault at a glance.").muted());
        overview.add(Box.createVerticalStrut(20));

        // A mismatched key is shown first.
        if (keyMismatch) {
            overview.add(notice(Palette.BAD, Icons.Glyph.ALERT, "Your encryption key doesn't match",
                    "These records were saved with a different key. Enter the right key in Settings to open them.",
                    "Open Settings", this::openSettings));
            overview.add(Box.createVerticalStrut(14));
        }

        // ----- Protection ring --------------------------------------------
        boolean hasKey = ContentManager.keyConfigured;
        boolean hasEmail = ContentManager.user != null && ContentManager.user.getEmail() != null
                && !ContentManager.user.getEmail().isBlank();
        LicenseManager licence = LicenseManager.get();
        boolean editable = licence.allowsUse();
        Entitlement e = licence.entitlement();
        boolean pro = editable && e.isPro();
        // Counts one point each for a personal key, an e-mail address and a usable isPro
        // entitlement, giving 0 to 3 for the ring.
        int done = (hasKey ? 1 : 0) + (hasEmail ? 1 : 0) + (pro ? 1 : 0);

        JPanel checks = Ui.column();
        checks.add(check(hasKey, "Your own encryption key",
                hasKey ? "Records are encrypted with a key only you know."
                       : "Records use the built-in key. Set your own, and they are re-encrypted with it.",
                "Set key", this::openSettings));
        checks.add(Box.createVerticalStrut(12));
        checks.add(check(hasEmail, "E-mail for password resets",
                hasEmail ? ContentManager.user.getEmail()
                         : "Add your e-mail address so you can reset a forgotten password.",
                "Add e-mail", this::openProfile));
        checks.add(Box.createVerticalStrut(12));
        // When the entitlement has an end date, it is shown with the day, the short month and the
        // four-digit year in the system time zone.
        checks.add(check(pro, "!Locker Pro",
                pro ? "Active" + (e.until == null || e.hasNoEndDate() ? "" : " until "
                        + DateTimeFormatter.ofPattern("d MMM yyyy").withZone(ZoneId.systemDefault()).format(e.until))
                        : editable
                                ? "Free trial: " + LicenseUI.remaining(Duration.between(Instant.now(), e.until))
                                        + " left. Buy to keep editing."
                                : "Read-only for now: add and edit records with !Locker Pro.",
                editable ? "Buy !Locker Pro"
                         : licence.isSignedIn() ? "Get !Locker Pro" : "Start free trial",
                this::openLicense));

        JPanel protection = new JPanel(new BorderLayout(26, 0));
        protection.setOpaque(false);
        JPanel ringWrap = new JPanel(new GridBagLayout());
        ringWrap.setOpaque(false);
        ringWrap.add(new Ring(done, 3));
        protection.add(ringWrap, BorderLayout.WEST);
        protection.add(checks, BorderLayout.CENTER);
        overview.add(panel(protection));
        overview.add(Box.createVerticalStrut(14));

        // ----- Vault at a glance ------------------------------------------
        int fields = 0;
        for (Record record : allRecords) {
            fields += record.getItems() == null ? 0 : record.getItems().size();
        }
        // Three equal cells: the record count, the field count, and the storage mode.
        JPanel figures = new JPanel(new GridLayout(1, 3, 0, 0));
        figures.setOpaque(false);
        figures.add(figure(loading ? "…" : String.valueOf(allRecords.size()),
                allRecords.size() == 1 ? "record" : "records"));
        figures.add(figure(loading ? "…" : String.valueOf(fields), fields == 1 ? "field" : "fields"));
        figures.add(figure(Utils.appMode == Utils.AppMode.SERVER ? "Server" : "Local",
                Utils.appMode == Utils.AppMode.SERVER ? "synced with your account" : "on this computer"));
        overview.add(panel(figures));
        overview.add(Box.createVerticalStrut(18));

        // Shown only when the load has finished, the vault is empty and the key matched.
        if (!loading && allRecords.isEmpty() && !keyMismatch) {
            JButton add = Ui.primary("Add your first record", Icons.Glyph.PLUS);
            add.addActionListener(event -> newRecord());
            JPanel addWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            addWrap.setOpaque(false);
            addWrap.setAlignmentX(LEFT_ALIGNMENT);
            addWrap.add(add);
            overview.add(addWrap);
            overview.add(Box.createVerticalStrut(14));
        }

        overview.add(new WrapText("Pick a record on the left to open it. Ctrl+N adds a record, Ctrl+F searches, "
                + "and right-click copies a field.").muted().small());

        // Needed after removeAll and add, which do not lay out or repaint the panel themselves.
        overview.revalidate();
        overview.repaint();
    }

    /** One security checklist line with an optional fix action. */
    private static JComponent check(boolean done, String title, String detail, String action, Runnable fix) {
        JLabel marker = new JLabel(new CheckIcon(done));
        marker.setVerticalAlignment(SwingConstants.TOP);

        JLabel heading = new JLabel(title);
        heading.putClientProperty(FlatClientProperties.STYLE, "font: bold +1");
        JPanel text = new JPanel(new BorderLayout(0, 2));
        text.setOpaque(false);
        text.add(heading, BorderLayout.NORTH);
        text.add(new WrapText(detail).muted(), BorderLayout.CENTER);

        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        row.add(marker, BorderLayout.WEST);
        row.add(text, BorderLayout.CENTER);
        // The link is added only for an unfinished check that has an action label.
        if (!done && action != null) {
            JButton fixButton = Ui.link(action + "  ›");
            fixButton.addActionListener(event -> fix.run());
            JPanel fixWrap = new JPanel(new GridBagLayout());
            fixWrap.setOpaque(false);
            fixWrap.add(fixButton);
            row.add(fixWrap, BorderLayout.EAST);
        }
        row.setAlignmentX(LEFT_ALIGNMENT);
        return row;
    }

    /** A single figure with its caption. */
    private static JComponent figure(String number, String label) {
        JLabel big = new JLabel(number);
        big.putClientProperty(FlatClientProperties.STYLE, "font: bold +12");
        JLabel small = new JLabel(label);
        small.putClientProperty(FlatClientProperties.STYLE, "foreground: $Label.disabledForeground");
        JPanel cell = new JPanel(new BorderLayout(0, 0));
        cell.setOpaque(false);
        cell.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        cell.add(big, BorderLayout.NORTH);
        cell.add(small, BorderLayout.CENTER);
        return cell;
    }

    /** A soft bordered panel using the shared {@link ViewDetails.FieldPanel}. */
    private static JComponent panel(JComponent content) {
        // The shared FieldPanel gives the rounded, bordered look, and 20/22-pixel padding
        // surrounds the content.
        JPanel panel = new ViewDetails.FieldPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));
        panel.add(content, BorderLayout.CENTER);
        panel.setAlignmentX(LEFT_ALIGNMENT);
        return panel;
    }

    /** A tinted notice card with a single call-to-action. */
    private static JComponent notice(Color color, Icons.Glyph glyph, String title, String detail,
                                     String action, Runnable fix) {
        JLabel icon = new JLabel(Icons.of(glyph, 22, color));
        icon.setVerticalAlignment(SwingConstants.TOP);
        JLabel heading = new JLabel(title);
        heading.putClientProperty(FlatClientProperties.STYLE, "font: bold +1");
        JPanel text = new JPanel(new BorderLayout(0, 2));
        text.setOpaque(false);
        text.add(heading, BorderLayout.NORTH);
        text.add(new WrapText(detail).muted(), BorderLayout.CENTER);
        // The button has text but no icon, and it runs the given action on click.
        JButton button = Ui.secondary(action, null);
        button.addActionListener(event -> fix.run());
        JPanel buttonWrap = new JPanel(new GridBagLayout());
        buttonWrap.setOpaque(false);
        buttonWrap.add(button);

        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        row.add(icon, BorderLayout.WEST);
        row.add(text, BorderLayout.CENTER);
        row.add(buttonWrap, BorderLayout.EAST);
        return panel(row);
    }

    /** Shows a toast over the detail column, if it is on screen. */
    void toast(Toast.Kind kind, String title, String detail) {
        // The toast is posted to the event queue and dropped if, by then, the detail column is not
        // on screen, for example after the frame is disposed.
        SwingUtilities.invokeLater(() -> {
            if (this.detail.isShowing()) {
                Toast.show(this.detail, kind, title, detail);
            }
        });
    }

    // --------------------------------------------------------------------
    // Data + filtering
    // --------------------------------------------------------------------

    private void refresh() {
        // Reloads with an empty request body. The licence is refreshed in the background only for
        // a signed-in account.
        loadRecords(new JSONObject());
        if (LicenseManager.get().isSignedIn()) {
            LicenseManager.get().refreshInBackground();
        }
    }

    /**
     * Loads without telling anyone whether the key opened the records.
     */
    public void loadRecords(JSONObject body) {
        loadRecords(body, null);
    }

    /** Whether the saved records are locked under a different key. */
    boolean hasKeyMismatch() {
        return keyMismatch;
    }

    /**
     * Fetches and decrypts the records, replacing the in-memory vault and
     * refreshing the dashboard. A listener, if given, is told whether the key
     * opened the records or the call failed.
     */
    void loadRecords(JSONObject body, Consumer<KeyLoadResult> onResult) {
        // Marks the vault as loading and redraws the chrome before the call, so the count clears
        // and the figures show an ellipsis until a callback runs.
        loading = true;
        updateDashboard();
        HttpUtils.call("listRecords.php", body, this,
                response -> {
                    // The success path: every record must decrypt, or the whole load is discarded.
                    loading = false;
                    keyMismatch = false;
                    List<Record> loaded = new ArrayList<>();
                    try {
                        // Expects a "records" array. Each entry has a string "id", an encrypted
                        // "title" and an "items" array whose entries hold an encrypted "property"
                        // and "value".
                        JSONArray records = (JSONArray) response.get("records");
                        for (@SuppressWarnings("unchecked")
                             Iterator<JSONObject> iterator = records.iterator(); iterator.hasNext();) {
                            JSONObject recordJSON = iterator.next();
                            // Each title, property and value is decrypted with the key currently
                            // held in ContentManager.key.
                            String title = EncryptionUtils.decrypt((String) recordJSON.get("title"), ContentManager.key);
                            Record record = new Record(Long.valueOf((String) recordJSON.get("id")), title);
                            JSONArray items = (JSONArray) recordJSON.get("items");
                            List<Item> itemList = new ArrayList<>();
                            for (int i = 0; i < items.size(); i++) {
                                JSONObject item = (JSONObject) items.get(i);
                                String property = EncryptionUtils.decrypt((String) item.get("property"), ContentManager.key);
                                String value = EncryptionUtils.decrypt((String) item.get("value"), ContentManager.key);
                                itemList.add(new Item(Long.valueOf((String) recordJSON.get("id")), property, value));
                            }
                            record.setItems(itemList);
                            loaded.add(record);
                        }
                        ContentManager.addRecordStatus = true;
                    } catch (Exception e) {
                        Utils.log.error(e);
                        loaded.clear();
                        ContentManager.addRecordStatus = false;
                        keyMismatch = true;
                    }
                    // Sorts case-insensitively with Locale.ROOT, treating a null title as empty.
                    // RecordCell's initial-letter headings depend on this order to group rows.
                    loaded.sort(Comparator.comparing(
                            r -> r.getTitle() == null ? "" : r.getTitle().toLowerCase(Locale.ROOT)));
                    // The shared cache and this window now refer to the same list.
                    ContentManager.records = loaded;
                    allRecords = loaded;
                    // A record open in the right panel may have changed;
                    // reopen it fresh instead of showing stale data.
                    if (viewing != null && currentPage instanceof ViewDetails) {
                        Record current = find(viewing.getRecordId());
                        if (current == null) {
                            closePage();
                        } else {
                            // Opens a new view with the fresh record; showInline disposes the old
                            // one first.
                            viewRecord(current.getRecordId());
                        }
                    }
                    // Filters before the licence check so that any licence page opens over an
                    // up-to-date list.
                    applyFilter();
                    checkLicenseOnStart();
                    if (onResult != null) {
                        // Tells the caller whether the key opened the records, after the vault and
                        // the list are updated.
                        onResult.accept(keyMismatch ? KeyLoadResult.MISMATCH : KeyLoadResult.MATCH);
                    }
                }, message -> {
                    // On failure, the vault is emptied and a modal error is shown. keyMismatch
                    // keeps its earlier value.
                    loading = false;
                    ContentManager.records = new ArrayList<>();
                    allRecords = new ArrayList<>();
                    applyFilter();
                    JOptionPane.showMessageDialog(this, message, "Records", JOptionPane.ERROR_MESSAGE);
                    if (onResult != null) {
                        onResult.accept(KeyLoadResult.FAILED);
                    }
                });
    }

    /**
     * On the first load of the session, refreshes the license in the
     * background when signed in, then opens the license page if the vault
     * cannot be used and no page is open.
     */
    private void checkLicenseOnStart() {
        if (licenseShownOnStart) {
            return;
        }
        licenseShownOnStart = true;
        LicenseManager licence = LicenseManager.get();
        // Starts a background refresh only when the account is signed in and needsOnlineCheck()
        // returns false.
        if (licence.isSignedIn() && !licence.needsOnlineCheck()) {
            licence.refreshInBackground();
        }
        // Opens the licence page only when no page is open, so it never replaces a prompt the user
        // has already opened.
        if (!licence.allowsUse() && currentPage == null) {
            openLicense();
        }
    }

    private void applyFilter() {
        // Lower-cased with Locale.ROOT, the same as in matches(), so the comparison ignores case
        // the same way on both sides.
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        // The selected id is read before shown is cleared, because the model change can drop the
        // selection.
        Long selectedId = list.getSelectedValue() == null ? null : list.getSelectedValue().getRecordId();
        shown.clear();
        for (Record record : allRecords) {
            if (!query.isEmpty() && !matches(record, query)) {
                continue;
            }
            shown.add(record);
        }
        // Tells the list that every row may have changed.
        model.changed();
        Record reselect = null;
        // Looks for the previously selected record among the rows that survived the filter. If
        // none did, reselect stays null.
        for (Record record : shown) {
            if (selectedId != null && Objects.equals(record.getRecordId(), selectedId)) {
                reselect = record;
            }
        }
        // Keep the selection when the record survives the filter.
        select(reselect);
        // Runs last so the count and empty-state card reflect the new contents of shown.
        updateDashboard();
    }

    /**
     * A case-insensitive substring test on the title and on each field's name and value; the query
     * must already be lower-case. The query "mail" matches a field named "Email".
     */
    private static boolean matches(Record record, String query) {
        if (record.getTitle() != null && record.getTitle().toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        if (record.getItems() != null) {
            for (Item item : record.getItems()) {
                if ((item.getProperty() != null && item.getProperty().toLowerCase(Locale.ROOT).contains(query))
                        || (item.getValue() != null && item.getValue().toLowerCase(Locale.ROOT).contains(query))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches allRecords rather than shown, so a record hidden by the search can still be found.
     * It returns null for an unknown id.
     */
    private Record find(Long recordId) {
        for (Record record : allRecords) {
            if (Objects.equals(record.getRecordId(), recordId)) {
                return record;
            }
        }
        return null;
    }

    // --------------------------------------------------------------------
    // Master: the record list
    // --------------------------------------------------------------------

    /**
     * The list chrome: single selection that opens the record, the record
     * cell, hover tracking, a context menu, and Delete and Enter keys.
     */
    private void setUpList() {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new RecordCell());
        list.setOpaque(false);
        list.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));

        // Ignores events during a drag and events caused by select() itself; otherwise it opens
        // the record that was chosen.
        list.addListSelectionListener(event -> {
            Record chosen = list.getSelectedValue();
            // Arrow keys browse the records and the detail column follows.
            if (event.getValueIsAdjusting() || selecting || chosen == null) {
                return;
            }
            viewRecord(chosen.getRecordId());
        });

        // Keeps the hovered row index in a list client property, which RecordCell reads while
        // painting.
        final class Pointer extends MouseAdapter {

            @Override
            public void mouseMoved(MouseEvent event) {
                int hit = list.locationToIndex(event.getPoint());
                // locationToIndex returns the nearest row even below the last one, so the cell
                // bounds decide whether a row is really under the pointer; otherwise the index is
                // -1.
                int pointed = hit >= 0 && list.getCellBounds(hit, hit).contains(event.getPoint()) ? hit : -1;
                // Repaints only when the hovered row changes, not on every mouse move.
                if (!Objects.equals(list.getClientProperty(RecordCell.HOVER), pointed)) {
                    list.putClientProperty(RecordCell.HOVER, pointed);
                    list.repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent event) {
                list.putClientProperty(RecordCell.HOVER, -1);
                list.repaint();
            }

            @Override
            public void mousePressed(MouseEvent event) {
                // The popup trigger comes on press on some platforms and on release on others, so
                // both events are checked.
                popup(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                popup(event);
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // Clicking a row that is already selected does not change the selection. This
                // reopens the record when another page, such as the edit prompt, is showing. When
                // a view is already open, the selection listener has handled the click.
                int row = list.locationToIndex(event.getPoint());
                if (SwingUtilities.isLeftMouseButton(event) && row >= 0
                        && !(currentPage instanceof ViewDetails)) {
                    viewRecord(shown.get(row).getRecordId());
                }
            }

            private void popup(MouseEvent event) {
                if (!event.isPopupTrigger()) {
                    return;
                }
                int row = list.locationToIndex(event.getPoint());
                if (row < 0) {
                    return;
                }
                // A new menu is built for the clicked row, so its Copy entries match that record's
                // fields.
                recordMenu(shown.get(row)).show(list, event.getX(), event.getY());
            }
        }
        Pointer pointer = new Pointer();
        list.addMouseListener(pointer);
        list.addMouseMotionListener(pointer);

        // Delete and Enter are bound in the list's focused input map, so they act only while the
        // list has focus.
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "locker.delete");
        list.getActionMap().put("locker.delete", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Record chosen = list.getSelectedValue();
                if (chosen != null) {
                    deleteRecord(chosen.getRecordId());
                }
            }
        });
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "locker.edit");
        list.getActionMap().put("locker.edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Record chosen = list.getSelectedValue();
                if (chosen != null) {
                    editRecord(chosen.getRecordId());
                }
            }
        });
    }

    private JPopupMenu recordMenu(Record record) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem open = new JMenuItem("Open", Icons.of(Icons.Glyph.EYE));
        open.addActionListener(event -> viewRecord(record.getRecordId()));
        JMenuItem edit = new JMenuItem("Edit…", Icons.of(Icons.Glyph.EDIT));
        edit.addActionListener(event -> editRecord(record.getRecordId()));
        menu.add(open);
        menu.add(edit);

        // The Copy submenu appears only when the record has fields, with one entry per field,
        // labelled by its name.
        if (record.getItems() != null && !record.getItems().isEmpty()) {
            JMenu copy = new JMenu("Copy");
            copy.setIcon(Icons.of(Icons.Glyph.COPY));
            for (Item field : record.getItems()) {
                JMenuItem fieldItem = new JMenuItem(field.getProperty());
                fieldItem.addActionListener(
                        event -> copyToClipboard(field.getProperty(), field.getValue()));
                copy.add(fieldItem);
            }
            menu.addSeparator();
            menu.add(copy);
        }

        menu.addSeparator();
        JMenuItem delete = new JMenuItem("Delete…", Icons.of(Icons.Glyph.TRASH, new Color(0xE5484D)));
        delete.addActionListener(event -> deleteRecord(record.getRecordId()));
        menu.add(delete);
        return menu;
    }

    /**
     * Copies to the system clipboard, says so, and clears the value again
     * after 30&nbsp;seconds &mdash; but only if it is still the copied secret,
     * so anything else the user copied meanwhile survives.
     */
    void copyToClipboard(String label, String value) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // A null value is placed on the clipboard as an empty string.
        clipboard.setContents(new StringSelection(value == null ? "" : value), null);
        toast(Toast.Kind.SUCCESS, label + " copied", "It is cleared from the clipboard in 30 seconds.");

        // A one-shot Swing timer runs after 30,000 ms. It clears the clipboard only if it still
        // holds exactly the copied value, so later copies are left alone.
        Timer clearAfter = new Timer(30_000, event -> {
            try {
                if (Objects.equals(clipboard.getData(DataFlavor.stringFlavor), value)) {
                    clipboard.setContents(new StringSelection(""), null);
                }
            } catch (Exception ignored) {
                // The clipboard may refuse reads; nothing to clear then.
            }
        });
        clearAfter.setRepeats(false);
        clearAfter.start();
    }

    // --------------------------------------------------------------------
    // Actions
    // --------------------------------------------------------------------

    /**
     * Gate for every mutation: can the current account use !Locker Pro?
     * When not, the licence page opens and a toast says why.
     */
    boolean requirePro() {
        // Returns true when the licence allows use. Otherwise it opens the licence page and
        // explains why in a toast whose wording depends on whether the user is signed in.
        if (LicenseManager.get().allowsUse()) {
            return true;
        }
        openLicense();
        toast(Toast.Kind.INFO, "Your vault is read-only",
                LicenseManager.get().isSignedIn() ? "Get !Locker Pro to add and edit records"
                                                  : "Start your free 7-day trial to add and edit records");
        return false;
    }

    /**
     * Gate for the add/edit prompts: does the stored key open the records?
     * If not, the user is sent to Settings to enter the right key first.
     */
    private boolean requireKey() {
        // Both the last load's status and the mismatch flag must allow it. Otherwise a warning is
        // shown and Settings opens.
        if (ContentManager.addRecordStatus && !keyMismatch) {
            return true;
        }
        JOptionPane.showMessageDialog(this,
                "Your encryption key does not open your records. Enter the right key in Settings first.",
                "Encryption key", JOptionPane.WARNING_MESSAGE);
        openSettings();
        return false;
    }

    private void newRecord() {
        // The licence check runs first, so a read-only user sees the licence page and never the
        // key warning.
        if (!requirePro() || !requireKey()) {
            return;
        }
        AddRecord prompt = new AddRecord(this, true);
        prompt.setRecordId(0L);
        prompt.open(this, "record");
    }

    /** Edits a record in the detail column. */
    public void editRecord(Long recordId) {
        // Looks the record up first, so an unknown id shows no prompts at all.
        Record current = find(recordId);
        if (current == null || !requirePro() || !requireKey()) {
            return;
        }
        AddRecord prompt = new AddRecord(this, true);
        prompt.loadRecord(current);
        prompt.open(this, "record");
        // Set after open, because showInline leaves viewing and the selection alone only for the
        // "view" and "record" ids.
        viewing = current;
        select(current);
    }

    /**
     * Shows a record's fields in the detail column and selects it in the
     * list; does nothing for an unknown id.
     */
    public void viewRecord(Long recordId) {
        Record current = find(recordId);
        if (current == null) {
            return;
        }
        // Each call makes a new view, and showInline disposes any page that was open.
        new ViewDetails(this, true, current).open(this, "view");
        viewing = current;
        select(current);
    }

    /** Selects a record in the list &mdash; or clears the selection for none. */
    private void select(Record record) {
        // The flag is reset in finally, so an exception from the list cannot leave selection
        // events ignored.
        selecting = true;
        try {
            if (record == null) {
                list.clearSelection();
            } else {
                // The true argument scrolls the list so the selected row is visible.
                list.setSelectedValue(record, true);
            }
        } finally {
            selecting = false;
        }
    }

    public void deleteRecord(Long recordId) {
        Record current = find(recordId);
        if (current == null || !requirePro()) {
            return;
        }
        // When a page is open, the confirmation is owned by that page's prompt component;
        // otherwise it is owned by the frame.
        Component owner = currentPage != null ? currentPage.prompts() : this;
        if (JOptionPane.showConfirmDialog(owner,
                "Delete “" + current.getTitle() + "” and all its fields?\n\nThis can't be undone.",
                "Delete record", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        JSONObject body = new JSONObject();
        // The id is sent as a string, as are the ids read in loadRecords.
        body.put("id", String.valueOf(recordId));
        HttpUtils.call("deleteRecord.php", body, this,
                response -> {
                    // An open view or edit prompt may show the deleted record, so it is closed
                    // before the reload.
                    if (currentPage instanceof ViewDetails || currentPage instanceof AddRecord) {
                        closePage();
                    }
                    loadRecords(new JSONObject());
                    // The title comes from the record captured before the reload replaced the
                    // vault.
                    toast(Toast.Kind.SUCCESS, "Record deleted", "“" + current.getTitle() + "” was removed from your vault");
                }, message ->
                        JOptionPane.showMessageDialog(owner, message, "Delete record", JOptionPane.ERROR_MESSAGE));
    }

    /** Called from the add/edit prompt on success. */
    void recordSaved(String title, boolean created) {
        // Reloads the whole vault so the list, the counts and any open view show the saved change.
        loadRecords(new JSONObject());
        toast(Toast.Kind.SUCCESS, created ? "Record added" : "Record saved",
                "“" + title + "” is encrypted and saved");
    }

    private void openSettings() {
        new SettingsUI(this, true).open(this, "settings");
    }

    private void openProfile() {
        new UpdateProfile(this, true).open(this, "profile");
    }

    private void openPassword() {
        new PasswordUI(this, true).open(this, "password");
    }

    private void openAbout() {
        new About(this, true).open(this, "about");
    }

    /** Opens the trial/subscription and activation page (see {@link LicenseUI}). */
    void openLicense() {
        // The licence page is opened through LicenseUI rather than made here.
        LicenseUI.open(this);
    }

    private void openCompany() {
        About about = new About(this, true);
        about.open(this, "about");
        // Opens the About page and then switches it to its company section.
        about.showCompany();
    }

    // --------------------------------------------------------------------
    // Prompts
    // --------------------------------------------------------------------

    @Override
    public void showInline(String id, InlineDialog prompt) {
        // Showing the page that is already current changes nothing.
        if (currentPage == prompt) {
            return; // one prompt instance is only ever inflated once
        }
        // One page only: replacing the prompt leaves the old one cleanly.
        leavePage();
        currentPage = prompt;
        // Only a record view or the record prompt keeps the list selection; any other page clears
        // it and forgets the viewed record.
        if (!"view".equals(id) && !"record".equals(id)) {
            viewing = null;
            select(null);
        }

        // The close callback clears the slot and goes back to the overview, but only while this
        // prompt is still current.
        JComponent content = prompt.inline(() -> {
            // Only clear the slot if this prompt is still the one showing.
            if (currentPage == prompt) {
                currentPage = null;
                showOverview();
            }
        });
        pageFrame.setContent(content, true);
        // Enter on the page triggers the prompt's default button.
        getRootPane().setDefaultButton(prompt.inlineDefaultButton());
        detail.showPage(PAGE, pageFrame, true);

        // Focus travels with the page for typing &mdash; but an open record
        // keeps the keyboard on the list so arrows keep browsing.
        SwingUtilities.invokeLater(() -> {
            // A record view skips the search for a text field, so focus can stay on the list.
            Component firstField = "view".equals(id) ? null : firstTextField(pageFrame);
            if (firstField != null) {
                firstField.requestFocusInWindow();
            } else if (!list.isFocusOwner() && !search.isFocusOwner()) {
                pageFrame.requestFocusInWindow();
            }
        });
    }

    /** First showing, editable text field in a tree, or {@code null}. */
    private static Component firstTextField(Container container) {
        // A depth-first search in component order that passes over text areas and anything hidden,
        // disabled or read-only.
        for (Component child : container.getComponents()) {
            if (child instanceof JTextComponent field && field.isShowing()
                    && field.isEnabled() && field.isEditable() && !(field instanceof JTextArea)) {
                return field;
            }
            if (child instanceof Container nested && child.isVisible()) {
                Component found = firstTextField(nested);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Escape/cancel on the open page. */
    private void closePage() {
        // Only disposes the prompt. currentPage is not cleared here.
        if (currentPage != null) {
            currentPage.dispose();
        }
    }

    /** Disposes whatever prompt is showing and clears the slot. */
    private void leavePage() {
        // The slot is cleared before dispose, so a close callback from this prompt sees that it is
        // no longer current and does not switch to the overview while it is being replaced.
        InlineDialog page = currentPage;
        currentPage = null;
        if (page != null) {
            page.dispose();
            pageFrame.setContent(null, false);
            getRootPane().setDefaultButton(null);
        }
    }

    /**
     * Clears the viewed record and the selection, empties the page host, drops the default button,
     * and shows the dashboard refreshed.
     */
    private void showOverview() {
        viewing = null;
        select(null);
        pageFrame.setContent(null, false);
        getRootPane().setDefaultButton(null);
        detail.showPage(OVERVIEW, overviewCard, true);
        updateDashboard();
    }

    private String userName() {
        // Returns an empty string when there is no user, which removes the name from the greeting
        // and gives the avatar a "?".
        if (ContentManager.user == null) {
            return "";
        }
        String fullname = ContentManager.user.getFullname();
        return fullname == null || fullname.isBlank() ? ContentManager.user.getUsername() : fullname;
    }

    /**
     * Confirms, then signs out: the session is revoked server-side (best
     * effort), the record cache is wiped, and the login window comes back.
     */
    private void signOut() {
        if (JOptionPane.showConfirmDialog(this,
                "Sign out of !Locker?\n\nYour records stay encrypted; sign in again to open them.",
                "Sign out", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        JSONObject body = new JSONObject();
        // The logout request carries the user's id as a string.
        body.put("id", String.valueOf(ContentManager.user.getUserId()));
        // The login window comes back whether the logout call succeeds or fails.
        HttpUtils.call("logout.php", body, this,
                response -> closeAndShowLogin(),
                message -> {
                    // The vault should not stay open just because the revocation
                    // call failed.
                    Utils.log.error("Sign out: " + message);
                    closeAndShowLogin();
                });
    }

    private void closeAndShowLogin() {
        // The listeners are removed first, so no theme or licence callback reaches this frame
        // after it is disposed.
        ThemeManager.removeThemeChangeListener(themeListener);
        LicenseManager.get().removeListener(licenseListener);
        leavePage();
        ContentManager.records = new ArrayList<>();
        ContentManager.user = null;
        // The login window is shown before this frame is disposed.
        new Login().setVisible(true);
        dispose();
    }

    private void exitApp() {
        if (JOptionPane.showConfirmDialog(this, "Close !Locker?", "Exit",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The database connection is closed before the process ends.
        SQLiteUtils.closeConnection();
        dispose();
        System.exit(0);
    }

    // --------------------------------------------------------------------
    // Model + cell
    // --------------------------------------------------------------------

    /** The filtered records, exposed to the list. */
    private final class RecordsModel extends AbstractListModel<Record> {

        @Override
        public int getSize() {
            // Backed directly by shown, so the size and rows are always those of the last filter.
            return shown.size();
        }

        @Override
        public Record getElementAt(int index) {
            return shown.get(index);
        }

        void changed() {
            // Integer.MAX_VALUE as the end index marks every row as changed, whatever the current
            // size.
            fireContentsChanged(this, 0, Integer.MAX_VALUE);
        }
    }

    /**
     * Paints a whole record row in one pass: an avatar, the bold title over a
     * row of field names. Hover and selection paint tinted fills; selection
     * adds a gold edge mark. Initial letters head their runs, like an address
     * book.
     */
    private final class RecordCell extends JComponent implements ListCellRenderer<Record> {

        /**
         * The client-property key written by Pointer and read for each row here.
         */
        static final String HOVER = "Locker.hoverIndex";

        /**
         * The height of a record row; a row that starts a new letter adds HEADING above it.
         */
        private static final int ROW = 58;

        private static final int HEADING = 30;

        /**
         * One renderer instance serves every row. Each getListCellRendererComponent call stores
         * that row's state here just before it is painted.
         */
        private Record record;

        private boolean selected;

        private boolean hover;

        /** The initial to print above this row, or {@code null} mid-run. */
        private String heading;

        @Override
        public Component getListCellRendererComponent(JList<? extends Record> list, Record value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            record = value;
            selected = isSelected;
            hover = Objects.equals(list.getClientProperty(HOVER), index);
            String letter = letter(value);
            // A row gets a heading when it is first or its initial differs from the row above. For
            // "Apple", "avocado", "Bank", the headings are A, none, B.
            heading = index == 0 || index > shown.size() - 1
                    || !letter.equals(letter(shown.get(index - 1))) ? letter : null;
            return this;
        }

        /**
         * Titles that are blank or start with something other than a letter are grouped under "#";
         * "42 Street" becomes "#".
         */
        private String letter(Record value) {
            String title = value.getTitle() == null ? "" : value.getTitle().trim();
            if (title.isEmpty()) {
                return "#";
            }
            char initial = Character.toUpperCase(title.charAt(0));
            return Character.isLetter(initial) ? String.valueOf(initial) : "#";
        }

        @Override
        public Dimension getPreferredSize() {
            // The row height is 58, or 88 when a heading sits above the row.
            return new Dimension(300, ROW + (heading != null ? HEADING : 0));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                Font base = UIManager.getFont("Label.font");
                int y0 = 0;

                // The initial heading strip in gold, with a rule after it.
                if (heading != null) {
                    g2.setFont(base.deriveFont(Font.BOLD, base.getSize2D() - 1f));
                    g2.setColor(ThemeManager.gold());
                    FontMetrics fm = g2.getFontMetrics();
                    int baseline = 21;
                    g2.drawString(heading, 12, baseline);
                    g2.setColor(Surface.border());
                    // The rule starts 10 pixels after the letter, runs to 8 pixels from the right
                    // edge and sits about level with the middle of the letter.
                    int lineX = 12 + fm.stringWidth(heading) + 10;
                    g2.fillRect(lineX, baseline - fm.getAscent() / 2 + 1,
                            getWidth() - lineX - 8, 1);
                    y0 = HEADING;
                }

                int width = getWidth();
                Color card = Surface.card();
                if (selected || hover) {
                    Color gold = ThemeManager.gold();
                    // A selected row mixes in gold, a little more strongly in dark themes; a
                    // hovered row mixes in a faint 4.5% of the text colour.
                    float shade = selected
                            ? (FlatLaf.isLafDark() ? 0.22f : 0.15f)
                            : 0.045f;
                    g2.setColor(selected
                            ? Palette.mix(gold, card, shade)
                            : Palette.mix(Surface.text(), card, shade));
                    g2.fill(new RoundRectangle2D.Float(2, y0 + 2, width - 4, ROW - 4, 16, 16));
                    if (selected) {
                        // The indicator: a short mark at the edge.
                        g2.setColor(gold);
                        // The 30-pixel mark starts 14 pixels down, which centres it in the
                        // 58-pixel row (14 + 30 + 14).
                        g2.fill(new RoundRectangle2D.Float(2, y0 + 14, 3.5f, 30, 3.5f, 3.5f));
                    }
                }

                String title = record.getTitle() == null ? "" : record.getTitle();
                int iconSize = 36;

                // The avatar is centred vertically: (58 − 36) / 2 = 11 pixels below the row's top.
                new Avatar(title, iconSize).paintIcon(this, g2, 14, y0 + (ROW - iconSize) / 2);

                // The text starts at 14 + 36 + 12 = 62, leaving a 14-pixel right margin for the
                // clipped text.
                int textX = 14 + iconSize + 12;
                Font titleFont = base.deriveFont(Font.BOLD, base.getSize2D() + 0.5f);
                Font fieldFont = base.deriveFont(base.getSize2D() - 1.5f);
                FontMetrics titleMetrics = g2.getFontMetrics(titleFont);
                FontMetrics fieldMetrics = g2.getFontMetrics(fieldFont);
                String fields = fieldNames(record);
                int blockHeight = titleMetrics.getHeight() + fieldMetrics.getHeight();
                // The title and the field-name line are centred together as one block in the row.
                int blockY = y0 + (ROW - blockHeight) / 2;
                int space = width - textX - 14;

                g2.setFont(titleFont);
                g2.setColor(Surface.text());
                g2.drawString(clip(title, titleMetrics, space), textX,
                        blockY + titleMetrics.getAscent());

                g2.setFont(fieldFont);
                g2.setColor(Surface.muted());
                g2.drawString(clip(fields, fieldMetrics, space), textX,
                        blockY + titleMetrics.getHeight() + fieldMetrics.getAscent());
            } finally {
                g2.dispose();
            }
        }

        private String fieldNames(Record value) {
            // A record with no fields shows "No fields" instead of an empty second line.
            if (value.getItems() == null || value.getItems().isEmpty()) {
                return "No fields";
            }
            List<String> names = new ArrayList<>();
            for (Item field : value.getItems()) {
                names.add(field.getProperty());
            }
            return String.join(" · ", names);
        }
    }

    /**
     * The protection ring: how many of the security checks are done, an
     * animated fill, and the "k/3" count in its centre.
     */
    private static final class Ring extends JComponent {

        /**
         * The ring's square size in pixels.
         */
        private static final int SIZE = 132;

        private final int done;
        private final int total;
        /**
         * Starts at 0 and animates towards done/total over 900, so the ring fills in whenever the
         * overview is rebuilt.
         */
        private final Anim.Value fill = new Anim.Value(this, 900, 0f);

        Ring(int done, int total) {
            this.done = done;
            this.total = total;
            // A total of 0 gives an empty ring instead of dividing by zero.
            fill.animateTo(total == 0 ? 0f : (float) done / total);
            setToolTipText(done + " of " + total + " security checks done");
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(SIZE, SIZE);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                float stroke = 12f;
                // With a 12-pixel stroke, the diameter is 132 − 16 = 116 and the inset is 8. Half
                // the stroke reaches 6 pixels outwards, so the ring's outer edge sits 2 pixels
                // inside the component.
                float inset = (SIZE - (SIZE - stroke - 4)) / 2f;
                float diameter = SIZE - stroke - 4;

                // Track.
                g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.setColor(Palette.mix(Surface.text(), Surface.card(), 0.08f));
                g2.draw(new Arc2D.Float(inset, inset, diameter, diameter, 0, 360, Arc2D.OPEN));

                // Sweep, starting from the top.
                float sweepFraction = fill.get();
                // A sweep this small is skipped, because round caps would still draw a visible
                // dot.
                if (sweepFraction > 0.001f) {
                    g2.setPaint(new GradientPaint(0, 0, AppInfo.GOLD_BRIGHT, SIZE, SIZE, AppInfo.GOLD_DEEP));
                    // The arc starts at 90° (the top) and uses a negative extent to run clockwise;
                    // 2 of 3 checks sweep −240°.
                    g2.draw(new Arc2D.Float(inset, inset, diameter, diameter,
                            90, -360 * sweepFraction, Arc2D.OPEN));
                }

                // Centre: the count with its qualifier below it.
                Font base = UIManager.getFont("Label.font");
                String value = done + "/" + total;
                Font number = base.deriveFont(Font.BOLD, base.getSize2D() + 15);
                Font qualifier = base.deriveFont(base.getSize2D() - 1);
                FontMetrics nm = g2.getFontMetrics(number);
                FontMetrics qm = g2.getFontMetrics(qualifier);
                // "all set" replaces "checks done" only when every check is done.
                String label = done == total ? "all set" : "checks done";
                // Centres the number's ascent and the label's height together in the ring.
                int blockY = (SIZE - (nm.getAscent() + qm.getHeight())) / 2 + nm.getAscent();

                g2.setFont(number);
                g2.setColor(Surface.text());
                g2.drawString(value, (SIZE - nm.stringWidth(value)) / 2f, blockY);
                g2.setFont(qualifier);
                g2.setColor(Surface.muted());
                g2.drawString(label, (SIZE - qm.stringWidth(label)) / 2f, blockY + qm.getHeight());
            } finally {
                g2.dispose();
            }
        }
    }

    /** A tick or a pending mark for a check row. */
    private static final class CheckIcon implements Icon {

        private final boolean done;

        CheckIcon(boolean done) {
            this.done = done;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // A finished check is drawn in the OK colour; a pending one is drawn in the
                // warning colour, on a 16% tinted disc.
                Color accent = done ? Palette.OK : Palette.WARN;
                g2.setColor(Palette.withAlpha(accent, 0.16f));
                g2.fillOval(x, y, 24, 24);
                g2.setColor(accent);
                g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                if (done) {
                    // Three points inside the 24-pixel disc form the tick.
                    Path2D tick = new Path2D.Float();
                    tick.moveTo(x + 7, y + 12.5);
                    tick.lineTo(x + 10.5, y + 16);
                    tick.lineTo(x + 17, y + 8.5);
                    g2.draw(tick);
                } else {
                    // The pending mark is a short vertical bar with a dot under it.
                    g2.drawLine(x + 12, y + 6, x + 12, y + 13);
                    g2.fillOval(x + 10, y + 16, 4, 4);
                }
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return 24;
        }

        @Override
        public int getIconHeight() {
            return 24;
        }
    }

    /**
     * A letter on a soft rounded square whose hue is fixed per name, so the
     * same record &mdash; or the same identity &mdash; always wears the same
     * colour.
     */
    static final class Avatar implements Icon {

        /**
         * Eight colours; each name's hash picks one.
         */
        private static final Color[] COLORS = {
                AppInfo.GOLD, AppInfo.IRIS, new Color(0x0EA5B7), new Color(0xE0567A),
                new Color(0x16A34A), new Color(0xF08A24), new Color(0x3F7CF4), new Color(0x8B5CF6)
        };

        private final String letter;
        private final Color color;
        private final int size;

        Avatar(String name, int size) {
            String trimmed = name == null ? "" : name.trim();
            // Takes the first code point rather than the first char, so a surrogate pair stays
            // whole.
            this.letter = trimmed.isEmpty() ? "?"
                    : trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
            // floorMod keeps the index in 0–7 for negative hash codes. Lower-casing first gives
            // "Bank" and "bank" the same colour.
            this.color = COLORS[Math.floorMod(trimmed.toLowerCase(Locale.ROOT).hashCode(), COLORS.length)];
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setPaint(new GradientPaint(x, y, color.brighter(), x + size, y + size, color.darker()));
                // The corner arc is 42% of the size, so small and large avatars keep the same
                // shape.
                g2.fill(new RoundRectangle2D.Float(x, y, size, size, size * 0.42f, size * 0.42f));
                g2.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, size * 0.44f));
                FontMetrics fm = g2.getFontMetrics();
                // A gold square gets dark ink text for contrast; every other colour gets white.
                g2.setColor(color == AppInfo.GOLD ? AppInfo.INK : Color.WHITE);
                g2.drawString(letter, x + (size - fm.stringWidth(letter)) / 2f,
                        y + (size - fm.getHeight()) / 2f + fm.getAscent());
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }

    /** Ellipsises text to fit the given width. */
    private static String clip(String text, FontMetrics fm, int maxWidth) {
        // With no room at all, nothing is drawn.
        if (maxWidth <= 0) {
            return "";
        }
        if (fm.stringWidth(text) <= maxWidth) {
            return text;
        }
        // Drops one char at a time from the end and adds an ellipsis, returning the longest prefix
        // that fits. If even one char and the ellipsis do not fit, it returns an empty string.
        for (int i = text.length() - 1; i > 0; i--) {
            String candidate = text.substring(0, i) + "…";
            if (fm.stringWidth(candidate) <= maxWidth) {
                return candidate;
            }
        }
        return "";
    }
}
