package obp2.algorithms.verifiers.deadlock;

import obp2.core.IConfiguration;

/**
 * Announced when a configuration has no fireable transition.
 */
public class FinalStateDetected {

    private final IConfiguration finalState;

    public FinalStateDetected(IConfiguration finalState) {
        this.finalState = finalState;
    }

    /** Returns the configuration without fireable transition */
    public IConfiguration getFinalState() {
        return finalState;
    }
}
