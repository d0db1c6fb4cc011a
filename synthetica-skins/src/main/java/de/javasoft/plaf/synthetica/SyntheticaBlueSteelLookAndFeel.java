/*
 * Passes the theme resource "bluesteel/synth.xml" to the SyntheticaLookAndFeel constructor, which
 * can fail with ParseException, and reports a fixed ID and display name.
 */
package de.javasoft.plaf.synthetica;

import java.text.ParseException;

/**
 * The Synthetica BlueSteel skin lookAndFeel
 */
public class SyntheticaBlueSteelLookAndFeel extends SyntheticaLookAndFeel {    
    public SyntheticaBlueSteelLookAndFeel() throws ParseException {
      super("bluesteel/synth.xml");
    }

    public String getID() {
        return "SyntheticaBlueSteelLookAndFeel";
    }

    public String getName() {
        return "Synthetica BlueSteel Look and Feel";
    }
}
