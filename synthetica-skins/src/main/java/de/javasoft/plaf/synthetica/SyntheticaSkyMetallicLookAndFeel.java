/*
 * Passes the theme resource "skymetallic/synth.xml" to the SyntheticaLookAndFeel constructor,
 * which can fail with ParseException, and reports a fixed ID and display name.
 */
package de.javasoft.plaf.synthetica;

import java.text.ParseException;

/**
 * The Synthetica SkyMetallic skin lookAndFeel
 */
public class SyntheticaSkyMetallicLookAndFeel extends SyntheticaLookAndFeel {    
    public SyntheticaSkyMetallicLookAndFeel() throws ParseException {
      super("skymetallic/synth.xml");
    }

    public String getID() {
        return "SyntheticaSkyMetallicLookAndFeel";
    }

    public String getName() {
        return "Synthetica SkyMetallic Look and Feel";
    }
}
