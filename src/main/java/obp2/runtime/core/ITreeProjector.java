package obp2.runtime.core;

/**
 * A tree projection of a model's runtime; implemented by the caller.
 */
public interface ITreeProjector {
}
