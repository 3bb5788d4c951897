package obp2.core.execution;

import obp2.core.IStateSpaceManager;
import obp2.runtime.core.ITransitionRelation;

/**
 * Creates the controller that explores a transition relation into a state space manager.
 */
@FunctionalInterface
public interface ControllerProviderFunction {

    /** Returns the controller for the relation and the manager */
    IExecutionController createController(ITransitionRelation transitionRelation, IStateSpaceManager stateSpaceManager);
}
