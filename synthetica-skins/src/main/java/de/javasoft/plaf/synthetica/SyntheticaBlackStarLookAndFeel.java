/*
 * Passes the theme resource "blackstar/synth.xml" to the SyntheticaLookAndFeel constructor, which
 * can fail with ParseException, and reports a fixed ID and display name.
 */
package de.javasoft.plaf.synthetica;

import java.text.ParseException;

/**
 * The Synthetica BlackStar plaf.
 */
public class SyntheticaBlackStarLookAndFeel extends SyntheticaLookAndFeel {
    public SyntheticaBlackStarLookAndFeel() throws ParseException {
        super("blackstar/synth.xml");
    }

    public String getID() {
        return "SyntheticaBlackStarLookAndFeel";
    }

    public String getName() {
        return "Synthetica BlackStar Look and Feel";
    }
}
