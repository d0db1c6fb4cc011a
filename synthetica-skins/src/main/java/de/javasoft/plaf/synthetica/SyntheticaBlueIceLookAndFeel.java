/*
 * Passes the theme resource "blueice/synth.xml" to the SyntheticaLookAndFeel constructor, which
 * can fail with ParseException, and reports a fixed ID and display name.
 */
package de.javasoft.plaf.synthetica;

import java.text.ParseException;

/**
 * The Synthetica BlueIce skin lookAndFeel
 */
public class SyntheticaBlueIceLookAndFeel extends SyntheticaLookAndFeel {    

    public SyntheticaBlueIceLookAndFeel() throws ParseException {
      super("blueice/synth.xml");
    }

    public String getID() {
        return "SyntheticaBlueIceLookAndFeel";
    }

    public String getName() {
        return "Synthetica BlueIce Look and Feel";
    }
}
