/*
 * Explores the transition relation breadth-first and announces a FinalStateDetected for every
 * dequeued configuration that has no fireable transition. The state space manager decides whether
 * a configuration is new, and only new ones are queued, so each configuration is expanded once
 * even on cycles. The monitor's goOn is consulted before each expansion; it may block while
 * paused, and a false answer ends the run at once. An ExecutionEndedEvent follows only when the
 * queue drains and the monitor is not finishing. The counts are read back from the manager.
 */
package obp2.algorithms.verifiers.deadlock;

import announce4j.Announcer;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import obp2.core.IConfiguration;
import obp2.core.IStateSpaceManager;
import obp2.core.execution.ExecutionMonitor;
import obp2.core.execution.IExecutionController;
import obp2.events.ExecutionEndedEvent;
import obp2.runtime.core.ITransitionRelation;

/**
 * Explores a transition relation breadth-first, each configuration once, and announces a
 * {@link FinalStateDetected} for each configuration that has no fireable transition.
 */
public class DeadlockVerifier implements IExecutionController {

    final ITransitionRelation transitionRelation;
    final IStateSpaceManager stateSpaceManager;
    final ExecutionMonitor monitor = new ExecutionMonitor();
    final Announcer announcer = new Announcer();

    public DeadlockVerifier(ITransitionRelation transitionRelation, IStateSpaceManager stateSpaceManager) {
        this.transitionRelation = transitionRelation;
        this.stateSpaceManager = stateSpaceManager;
    }

    @Override
    public ExecutionMonitor getMonitor() {
        return monitor;
    }

    @Override
    public Announcer getAnnouncer() {
        return announcer;
    }

    @Override
    public IStateSpaceManager getStateSpaceManager() {
        return stateSpaceManager;
    }

    /** Explores until all is seen or the monitor asks to finish; only the first ends with an ExecutionEndedEvent */
    @Override
    public void execute() throws InterruptedException {
        // Adding at the tail and polling from the head makes this first-in first-out, so
        // configurations reached in fewer steps are expanded first.
        Deque<IConfiguration> toExplore = new ArrayDeque<>();
        for (IConfiguration initial : transitionRelation.initialConfigurations()) {
            // Only initial configurations the manager did not know yet are queued, so a duplicate
            // initial configuration is explored once.
            if (stateSpaceManager.addInitialConfiguration(initial))
                toExplore.add(initial);
        }
        while (!toExplore.isEmpty()) {
            // Initial configurations are already recorded before this first check, so a run paused
            // from the start still shows a nonzero configuration count.
            if (!monitor.goOn())
                return;
            IConfiguration source = toExplore.poll();
            Collection<Object> fireables = transitionRelation.fireableTransitionsFrom(source);
            // Such a configuration is announced and queues nothing, but the exploration goes on
            // with the rest of the queue.
            if (fireables.isEmpty())
                announcer.announce(new FinalStateDetected(source));
            for (Object transition : fireables) {
                for (IConfiguration target : transitionRelation.fireOneTransition(source, transition)) {
                    // Every fired transition is recorded, but only a new target is queued. For
                    // example, with a>b and b>a, a is expanded, then b, whose transition leads
                    // back to the known a, so the loop stops.
                    if (stateSpaceManager.addTransition(source, transition, target))
                        toExplore.add(target);
                }
            }
        }
        // Asked again so that a finish request arriving after the last expansion suppresses the
        // end event.
        if (monitor.goOn())
            announcer.announce(new ExecutionEndedEvent());
    }

    @Override
    public BigInteger configurationCount() {
        return BigInteger.valueOf(stateSpaceManager.configurationCount());
    }

    @Override
    public BigInteger stepCount() {
        // Transitions to already known targets are included, so this can exceed the configuration
        // count; for example, a>b b>c c>a a>c gives 4 steps over 3 configurations.
        return BigInteger.valueOf(stateSpaceManager.transitionCount());
    }

    /** Returns the two counts by name */
    @Override
    public Map<String, BigInteger> metrics() {
        // A LinkedHashMap keeps configurations before transitions when the map is iterated.
        Map<String, BigInteger> metrics = new LinkedHashMap<>();
        metrics.put("configurations", configurationCount());
        metrics.put("transitions", stepCount());
        return metrics;
    }
}
