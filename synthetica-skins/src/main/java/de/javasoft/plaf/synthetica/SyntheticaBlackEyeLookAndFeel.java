package de.javasoft.plaf.synthetica;

import java.text.ParseException;

/**
 * The Synthetica BlackEye plaf.
 */
public class SyntheticaBlackEyeLookAndFeel extends SyntheticaLookAndFeel {
    /**
     * Loads the theme from "blackeye/synth.xml"; a parse failure surfaces as ParseException.
     */
    public SyntheticaBlackEyeLookAndFeel() throws ParseException {
        super("blackeye/synth.xml");
    }

    public String getID() {
        return "SyntheticaBlackEyeLookAndFeel";
    }

    public String getName() {
        return "Synthetica BlackEye Look and Feel";
    }
}
