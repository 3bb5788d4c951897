package obp2.events;

/**
 * Announced when an exploration has seen everything without being asked to finish.
 */
public class ExecutionEndedEvent {
}
