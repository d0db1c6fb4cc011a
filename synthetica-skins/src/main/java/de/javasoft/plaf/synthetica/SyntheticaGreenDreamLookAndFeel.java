/*
 * Passes the theme resource "greendream/synth.xml" to the SyntheticaLookAndFeel constructor, which
 * can fail with ParseException, and reports a fixed ID and display name.
 */
package de.javasoft.plaf.synthetica;

import java.text.ParseException;

/**
 * The Synthetica GreenDream skin lookAndFeel
 */
public class SyntheticaGreenDreamLookAndFeel extends SyntheticaLookAndFeel {    
    public SyntheticaGreenDreamLookAndFeel() throws ParseException {
      super("greendream/synth.xml");
    }

    public String getID() {
        return "SyntheticaGreenDreamLookAndFeel";
    }

    public String getName() {
        return "Synthetica GreenDream Look and Feel";
    }
}
