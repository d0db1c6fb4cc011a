/*
 * Passes the theme resource "orangemetallic/synth.xml" to the SyntheticaLookAndFeel constructor,
 * which can fail with ParseException, and reports a fixed ID and display name.
 */
package de.javasoft.plaf.synthetica;

import java.text.ParseException;

/**
 * The Synthetica OrangeMetallic skin lookAndFeel
 */
public class SyntheticaOrangeMetallicLookAndFeel extends SyntheticaLookAndFeel {    
    public SyntheticaOrangeMetallicLookAndFeel() throws ParseException {
      super("orangemetallic/synth.xml");
    }

    public String getID() {
        return "SyntheticaOrangeMetallicLookAndFeel";
    }

    public String getName() {
        return "Synthetica OrangeMetallic Look and Feel";
    }
}
