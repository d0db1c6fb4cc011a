// Stand-in for the Synthetica engine's SyntheticaLookAndFeel, the Synth-based look and feel the
// skins in synthetica-skins extend. It keeps the theme path but loads no theme, since the theme
// files are not part of this project.
package de.javasoft.plaf.synthetica;

import java.awt.Component;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.synth.SynthLookAndFeel;

/**
 * Base of the Synthetica skins. Each skin supplies its ID and name; everything else a look and
 * feel needs (support check, native flag, defaults) comes from SynthLookAndFeel.
 */
public abstract class SyntheticaLookAndFeel extends SynthLookAndFeel {
    private final String themePath;

    /**
     * @param themePath the skin's theme file, relative to the skin's package
     * @throws ParseException if the path is null or blank, so there is no theme to parse
     */
    protected SyntheticaLookAndFeel(String themePath) throws ParseException {
        if (themePath == null || themePath.isBlank())
            throw new ParseException("No theme path given", 0);
        this.themePath = themePath;
    }

    @Override
    public String getDescription() {
        return getName() + " (theme " + themePath + ")";
    }

    /**
     * Returns the look and feel's own border: the border itself when it is a UIResource, else the
     * one found inside the CompoundBorders the application wrapped around it, else null.
     */
    public static Border findDefaultBorder(Border border) {
        if (border instanceof UIResource) return border;
        if (border instanceof CompoundBorder)
            return findDefaultBorder(((CompoundBorder) border).getInsideBorder());
        return null;
    }

    /** Returns the component's client property for key when it has one, else UIManager's value. */
    public static Object get(String key, Component c) {
        Object value = c instanceof JComponent ? ((JComponent) c).getClientProperty(key) : null;
        return value != null ? value : UIManager.get(key);
    }

    /** Returns get(key, c) as a boolean: true for Boolean.TRUE or the string "true". */
    public static boolean getBoolean(String key, Component c) {
        return Boolean.parseBoolean(String.valueOf(get(key, c)));
    }
}
