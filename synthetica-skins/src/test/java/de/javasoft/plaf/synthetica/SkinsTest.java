/*
 * Installs every Synthetica skin class through UIManager and checks its ID, name and description
 * against strings built from the class name, then restores whatever look and feel was current
 * before.
 */
package de.javasoft.plaf.synthetica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class SkinsTest {

    /**
     * Job 19: each skin constructs and installs as the look and feel with its ID and name, on the
     * theme file in its own folder.
     */
    @Test
    void skinsInstallWithIdAndName() throws Exception {
        // Restoring the saved look and feel in finally keeps the skins installed here from leaking
        // into later tests in the same JVM, even when an assertion fails.
        LookAndFeel before = UIManager.getLookAndFeel();
        try {
            for (LookAndFeel skin : new LookAndFeel[]{new SyntheticaBlackEyeLookAndFeel(),
                    new SyntheticaBlackStarLookAndFeel(), new SyntheticaBlueIceLookAndFeel(),
                    new SyntheticaBlueMoonLookAndFeel(), new SyntheticaBlueSteelLookAndFeel(),
                    new SyntheticaGreenDreamLookAndFeel(), new SyntheticaOrangeMetallicLookAndFeel(),
                    new SyntheticaSkyMetallicLookAndFeel()}) {
                UIManager.setLookAndFeel(skin);
                // assertSame checks that this very instance became current, not just one of the
                // same class.
                assertSame(skin, UIManager.getLookAndFeel());
                // The regex strips the prefix and the suffix; for example,
                // SyntheticaBlueIceLookAndFeel gives BlueIce, so the expected name is "Synthetica
                // BlueIce Look and Feel" and the expected theme path is blueice/synth.xml.
                String kind = skin.getClass().getSimpleName().replaceAll("^Synthetica|LookAndFeel$", "");
                assertEquals("Synthetica" + kind + "LookAndFeel", skin.getID());
                assertEquals("Synthetica " + kind + " Look and Feel", skin.getName());
                assertEquals(skin.getName() + " (theme " + kind.toLowerCase() + "/synth.xml)",
                        skin.getDescription());
            }
        } finally {
            UIManager.setLookAndFeel(before);
        }
    }
}
