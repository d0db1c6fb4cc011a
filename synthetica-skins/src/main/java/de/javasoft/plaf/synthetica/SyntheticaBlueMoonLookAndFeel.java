/*
 * Passes the theme resource "bluemoon/synth.xml" to the SyntheticaLookAndFeel constructor, which
 * can fail with ParseException, and reports a fixed ID and display name.
 */
package de.javasoft.plaf.synthetica;

import java.text.ParseException;

/**
 * The Synthetica BlueMoon skin lookAndFeel
 */
public class SyntheticaBlueMoonLookAndFeel extends SyntheticaLookAndFeel {    
    public SyntheticaBlueMoonLookAndFeel() throws ParseException {
      super("bluemoon/synth.xml");
    }

    public String getID() {
        return "SyntheticaBlueMoonLookAndFeel";
    }

    public String getName() {
        return "Synthetica BlueMoon Look and Feel";
    }
}
