package obp2.core;

/**
 * A configuration (a state) of a model; equals and hashCode identify it.
 */
public interface IConfiguration {
}
