// Stand-in for the Synthetica engine's SyntheticaState, a view of a Synth component state.
package de.javasoft.plaf.synthetica;

import javax.swing.plaf.synth.SynthConstants;

/** Answers which states are set in a Synth component state (SynthConstants bits). */
public class SyntheticaState {
    /** The states the painters ask about, each mapped onto its SynthConstants bit. */
    public enum State {
        DEFAULT(SynthConstants.DEFAULT),
        DISABLED(SynthConstants.DISABLED),
        FOCUSED(SynthConstants.FOCUSED),
        HOVER(SynthConstants.MOUSE_OVER),
        PRESSED(SynthConstants.PRESSED);

        private final int bit;

        State(int bit) {
            this.bit = bit;
        }
    }

    private final int synthState;

    public SyntheticaState(int synthState) {
        this.synthState = synthState;
    }

    public boolean isSet(State state) {
        return (synthState & state.bit) != 0;
    }
}
