package obp2.runtime.core;

/**
 * A model, as its language gives it; implemented by the caller. close releases its resources.
 */
public interface ILanguageModule extends AutoCloseable {

    /** Returns the model's transition relation */
    ITransitionRelation getTransitionRelation();

    /** Returns the model's tree projection */
    ITreeProjector getTreeProjector();
}
