package com.teldatix.pm;

import com.formdev.flatlaf.FlatLaf;
import com.teldatix.pm.utils.Utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

/**
 * Runtime theme switching built on FlatLaf. Six themes, three light and three
 * dark:
 * <ul>
 *   <li>Light: IVORY (app default), PEARL, PARCHMENT.</li>
 *   <li>Dark: ONYX, GRAPHITE, DEEP OCEAN.</li>
 * </ul>
 * The brand gold stays on every theme. Each theme re-derives all its gold-based
 * colours (accent, primary buttons, progress fills and the list/table
 * selection colour, which is mixed against that theme's own background).
 * Registered listeners are notified after a switch.
 */
public final class ThemeManager {

    /** A selectable theme: display name, FlatLaf class, and its family. */
    public static final class Theme {
        private final String name;
        private final String className;
        private final boolean dark;

        Theme(String name, String className, boolean dark) {
            this.name = name;
            this.className = className;
            this.dark = dark;
        }

        public String getName() { return name; }
        public String getClassName() { return className; }
        /** True for dark themes; in the theme popup they follow a separator. */
        public boolean isDark() { return dark; }
    }

    private static final String PREF_THEME = "theme.className";
    private static final String DEFAULT_THEME = "com.formdev.flatlaf.themes.FlatMacLightLaf";

    private static final List<Theme> THEMES = new ArrayList<>();

    static {
        THEMES.add(new Theme("Ivory", DEFAULT_THEME, false));
        THEMES.add(new Theme("Pearl", "com.formdev.flatlaf.FlatLightLaf", false));
        THEMES.add(new Theme("Parchment",
                "com.formdev.flatlaf.intellijthemes.FlatSolarizedLightIJTheme", false));
        THEMES.add(new Theme("Onyx", "com.formdev.flatlaf.themes.FlatMacDarkLaf", true));
        THEMES.add(new Theme("Graphite", "com.formdev.flatlaf.FlatDarculaLaf", true));
        THEMES.add(new Theme("Deep Ocean",
                "com.formdev.flatlaf.intellijthemes.materialthemeuilite.FlatMTMaterialDeepOceanIJTheme", true));
    }

    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static Theme current;

    private ThemeManager() { }

    /** All available themes, light first then dark. */
    public static List<Theme> getThemes() {
        return Collections.unmodifiableList(THEMES);
    }

    public static Theme getCurrentTheme() {
        return current;
    }

    /**
     * Install the saved theme, falling back to the default, then to plain
     * FlatLaf Light.
     */
    public static void init() {
        // An unknown or stale saved class name yields null here, so the default is looked up
        // instead.
        Theme theme = find(prefs().get(PREF_THEME, DEFAULT_THEME));
        if (theme == null) theme = find(DEFAULT_THEME);
        // If even the default fails to install, plain FlatLaf Light is tried once; a second
        // failure is only logged and leaves the previous Look&Feel in place.
        if (!install(theme)) {
            install(find("com.formdev.flatlaf.FlatLightLaf"));
        }
    }

    /**
     * Switch to the given theme: apply the Look&Feel, persist the choice,
     * refresh the whole component tree, then notify registered listeners.
     */
    public static void apply(Theme theme) {
        // Re-selecting the active theme is a no-op, so no preference write, UI refresh or listener
        // call happens.
        if (theme == null || theme == current) return;
        // On a failed install nothing is persisted and listeners are not told, so the saved theme
        // keeps naming the last one that worked.
        if (!install(theme)) return;
        prefs().put(PREF_THEME, theme.getClassName());
        // The refresh must come after setLookAndFeel, and listeners run only after it, so they
        // read the new theme's colours.
        FlatLaf.updateUI();
        // The copy-on-write list lets a listener add or remove listeners during this loop without
        // a ConcurrentModificationException.
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    /** Register a callback invoked after every theme switch. */
    public static void addThemeChangeListener(Runnable onThemeChanged) {
        LISTENERS.add(onThemeChanged);
    }

    public static void removeThemeChangeListener(Runnable onThemeChanged) {
        LISTENERS.remove(onThemeChanged);
    }

    /**
     * The gold accent for custom painting on the current theme: GOLD_DEEP on
     * light themes, GOLD_BRIGHT on dark ones.
     */
    public static java.awt.Color gold() {
        // This reads the installed Look&Feel rather than current, so it follows whatever FlatLaf
        // has active.
        return FlatLaf.isLafDark() ? AppInfo.GOLD_BRIGHT : AppInfo.GOLD_DEEP;
    }

    /**
     * Build the theme popup: light themes first, then dark ones, separated by
     * a divider, followed by "Reset to Default". The active theme is
     * pre-selected each time the popup opens.
     *
     * @param extraItems optional trailing actions after a separator
     */
    public static javax.swing.JPopupMenu createThemePopup(javax.swing.JMenuItem... extraItems) {
        javax.swing.JPopupMenu popup = new javax.swing.JPopupMenu();
        javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
        final Map<Theme, javax.swing.JRadioButtonMenuItem> byTheme = new HashMap<>();
        boolean darkSectionStarted = false;
        for (Theme theme : THEMES) {
            // Relies on THEMES listing every light theme before any dark one; interleaving them
            // would put one separator before the first dark entry only.
            if (theme.isDark() && !darkSectionStarted) {
                popup.addSeparator();
                darkSectionStarted = true;
            }
            javax.swing.JRadioButtonMenuItem item = new javax.swing.JRadioButtonMenuItem(theme.getName(),
                    Icons.of(theme.isDark() ? Icons.Glyph.MOON : Icons.Glyph.SUN));
            // Each item captures its own theme, so selecting it calls apply with that entry.
            item.addActionListener(e -> apply(theme));
            group.add(item);
            byTheme.put(theme, item);
            popup.add(item);
        }
        popup.addSeparator();
        javax.swing.JMenuItem defaults = new javax.swing.JMenuItem("Reset to Default", Icons.of(Icons.Glyph.UNDO));
        // apply ignores this when the default is already active.
        defaults.addActionListener(e -> apply(find(DEFAULT_THEME)));
        popup.add(defaults);
        if (extraItems.length > 0) {
            popup.addSeparator();
            for (javax.swing.JMenuItem extra : extraItems) popup.add(extra);
        }
        popup.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
                // Selection is synced on every opening because a switch made elsewhere, or a
                // failed apply, would leave the radio group out of step with current.
                javax.swing.JRadioButtonMenuItem active = byTheme.get(current);
                if (active != null) active.setSelected(true);
            }
            @Override public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) { }
            @Override public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) { }
        });
        return popup;
    }

    /**
     * Install a theme's Look&Feel plus the shared brand defaults. Returns
     * true on success; failures are logged.
     */
    private static boolean install(Theme theme) {
        if (theme == null) return false;
        try {
            // Brand keys are layered on top of the shared polish, so a key present in both takes
            // the brand value.
            Map<String, String> defaults = modernDefaults();
            defaults.putAll(brandDefaults(theme));
            // Extra defaults must be registered before setLookAndFeel, because FlatLaf reads them
            // while the Look&Feel initialises.
            FlatLaf.setGlobalExtraDefaults(defaults);
            UIManager.setLookAndFeel(theme.getClassName());
            // current changes only after setLookAndFeel succeeds; an exception leaves it on the
            // previous theme.
            current = theme;
            // Clear any alternate row colour left over from earlier.
            UIManager.put("Table.alternateRowColor", null);
            return true;
        } catch (Exception e) {
            Utils.log.error("Could not apply theme " + theme.getName(), e);
            return false;
        }
    }

    /**
     * Re-derive every brand colour from AppInfo for the chosen theme, as
     * FlatLaf extra defaults that override the theme's own accent keys.
     */
    private static Map<String, String> brandDefaults(Theme theme) {
        Map<String, String> d = new HashMap<>();
        boolean dark = theme.isDark();

        // Dark themes use GOLD_BRIGHT and light ones GOLD, so every derived key below follows the
        // theme family.
        String gold = hex(dark ? AppInfo.GOLD_BRIGHT : AppInfo.GOLD);
        // Ink text on gold fills.
        String onGold = hex(AppInfo.INK);

        // Accent + focus
        d.put("@accentColor", gold);
        d.put("Component.accentColor", gold);
        d.put("Component.focusColor", gold);
        d.put("Component.focusedBorderColor", gold);

        // Default (primary) buttons
        d.put("Button.default.background", gold);
        d.put("Button.default.foreground", onGold);
        d.put("Button.default.focusedBackground", gold);
        // Hover and press move away from the background: lighter on dark themes, darker on light
        // ones.
        d.put("Button.default.hoverBackground", dark ? "lighten(" + gold + ",6%)" : "darken(" + gold + ",6%)");
        d.put("Button.default.pressedBackground", dark ? "lighten(" + gold + ",12%)" : "darken(" + gold + ",12%)");
        // no gradients or borders — flat gold
        d.put("Button.default.borderWidth", "0");
        // Gradient and border colours are set to the same gold so the default button paints as one
        // flat fill.
        for (String state : new String[] { "startBackground", "endBackground", "borderColor", "startBorderColor",
                "endBorderColor", "focusedBorderColor", "hoverBorderColor" }) {
            d.put("Button.default." + state, gold);
        }
        d.put("Button.default.focusColor", gold);

        // Controls + progress + tab ink
        d.put("CheckBox.icon.selectedBackground", gold);
        d.put("CheckBox.icon.checkmarkColor", onGold);
        d.put("ProgressBar.foreground", gold);
        d.put("TabbedPane.underlineColor", gold);
        // Links use GOLD_DEEP on light themes rather than GOLD, matching gold() for custom
        // painting.
        d.put("Component.linkColor", hex(dark ? AppInfo.GOLD_BRIGHT : AppInfo.GOLD_DEEP));

        // Selection colours: gold mixed with the background (dark) or white
        // (light) so selections take the brand hue without glaring.
        String sel = dark ? "mix(" + gold + ",@background,30%)" : "mix(" + gold + ",#FFFFFF,26%)";
        // White text on the dark-mixed selection; ink text on the pale light-theme selection.
        String selFg = dark ? "#FFFFFF" : onGold;
        for (String comp : new String[] { "List", "Table", "Tree", "MenuItem", "Menu", "RadioButtonMenuItem",
                "CheckBoxMenuItem", "ComboBox", "TextField", "PasswordField", "TextArea", "FormattedTextField" }) {
            d.put(comp + ".selectionBackground", sel);
            d.put(comp + ".selectionForeground", selFg);
        }
        // Inactive selection keys are set only for lists and tables so they keep the brand hue
        // after losing focus.
        d.put("List.selectionInactiveBackground", sel);
        d.put("List.selectionInactiveForeground", selFg);
        d.put("Table.selectionInactiveBackground", sel);
        d.put("Table.selectionInactiveForeground", selFg);

        return d;
    }

    /**
     * Shared modern-UI polish: rounded buttons and text controls, thin
     * thumb-only scrollbars, and roomier table rows.
     */
    private static Map<String, String> modernDefaults() {
        Map<String, String> d = new HashMap<>();

        // Pill buttons + rounded fields/boxes
        d.put("Button.arc", "999");
        d.put("Component.arc", "14");
        d.put("TextComponent.arc", "14");
        d.put("ProgressBar.arc", "999");
        d.put("CheckBox.arc", "6");

        // Thinner focus rings
        d.put("Component.focusWidth", "1");
        d.put("Component.innerFocusWidth", "0");

        // Chevrons for combo-box arrows and friends
        d.put("Component.arrowType", "chevron");

        d.put("Button.minimumWidth", "80");

        // Thin, arrowless scrollbars — thumb only
        d.put("ScrollBar.showButtons", "false");
        d.put("ScrollBar.width", "12");
        d.put("ScrollBar.thumbArc", "999");
        d.put("ScrollBar.trackArc", "999");
        d.put("ScrollBar.thumbInsets", "2,2,2,2");
        d.put("ScrollBar.trackInsets", "2,2,2,2");

        // Tab header: no separators, transparent strip, selection underline
        d.put("TabbedPane.tabHeight", "40");
        d.put("TabbedPane.tabSelectionHeight", "3");
        d.put("TabbedPane.showTabSeparators", "false");
        d.put("TabbedPane.tabsOpaque", "false");

        // Roomier table rows, no grid
        d.put("Table.rowHeight", "46");
        d.put("Table.showHorizontalLines", "false");
        d.put("Table.showVerticalLines", "false");
        d.put("Table.intercellSpacing", "0,0");
        d.put("Table.cellMargins", "4,12,4,12");

        // Header: taller, no dividers, filled with the table's background and
        // framed only by a bottom line
        d.put("TableHeader.height", "40");
        d.put("TableHeader.cellMargins", "4,12,4,12");
        d.put("TableHeader.showTrailingVerticalLine", "false");
        // $ references resolve to another UI key's value, so the header always matches the current
        // table background.
        d.put("TableHeader.background", "$Table.background");
        d.put("TableHeader.separatorColor", "$Table.background");
        d.put("TableHeader.bottomSeparatorColor", "$Component.borderColor");

        // Softer viewport corners
        d.put("ScrollPane.arc", "18");

        // Rounded selection in menus
        d.put("MenuItem.selectionArc", "10");
        d.put("MenuItem.selectionInsets", "0,4,0,4");
        d.put("Menu.selectionArc", "8");
        d.put("PopupMenu.borderCornerRadius", "14");

        // Unified title bar background
        d.put("TitlePane.unifiedBackground", "true");

        d.put("TitledBorder.titleColor", "$Label.foreground");

        return d;
    }

    /** {@link Color} → {@code #RRGGBB} for FlatLaf override strings. */
    static String hex(Color c) {
        // Alpha is dropped; only the RGB channels reach the override strings. For example,
        // Color(0x1C,0x18,0x30) gives "#1C1830".
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static Theme find(String className) {
        for (Theme theme : THEMES) {
            // Themes are matched by Look&Feel class name, the value stored in preferences.
            if (theme.getClassName().equals(className)) return theme;
        }
        return null;
    }

    private static Preferences prefs() {
        return Preferences.userNodeForPackage(ThemeManager.class);
    }
}
