package obp2.runtime.core;

import java.util.Collection;

import obp2.core.IConfiguration;

/**
 * The configurations of a model and the transitions between them; implemented by the caller.
 */
public interface ITransitionRelation {

    /** Returns the module that owns this relation */
    ILanguageModule getModule();

    /** Returns the initial configurations */
    Collection<IConfiguration> initialConfigurations();

    /** Returns the transitions that can be fired from the source */
    Collection<Object> fireableTransitionsFrom(IConfiguration source);

    /** Fires the transition from the source and returns its targets */
    Collection<IConfiguration> fireOneTransition(IConfiguration source, Object transition);

    /** Returns a fireable transition leading from the source to the target, or null if none does */
    default Object transitionFromSourceToTarget(IConfiguration source, IConfiguration target) {
        for (Object transition : fireableTransitionsFrom(source)) {
            if (fireOneTransition(source, transition).contains(target))
                return transition;
        }
        return null;
    }
}
