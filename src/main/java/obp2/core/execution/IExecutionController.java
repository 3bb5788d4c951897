package obp2.core.execution;

import announce4j.Announcer;

import java.math.BigInteger;
import java.util.Map;

import obp2.core.IStateSpaceManager;

/**
 * Drives one exploration: execute runs it on the caller's thread, the monitor pauses or ends it,
 * and the announcer tells its events.
 */
public interface IExecutionController {

    /** Returns the monitor that pauses, resumes or ends the exploration */
    ExecutionMonitor getMonitor();

    /** Returns the announcer of the exploration's events */
    Announcer getAnnouncer();

    /** Runs the exploration until it is done or asked to finish */
    void execute() throws InterruptedException;

    /** Returns the state space manager that records the exploration */
    IStateSpaceManager getStateSpaceManager();

    /** Returns the number of known configurations */
    BigInteger configurationCount();

    /** Returns the number of fired transitions */
    BigInteger stepCount();

    /** Returns the metrics by name, or null when there are none */
    Map<String, BigInteger> metrics();
}
