/*
 * Drives Execution with GraphModule models and the deadlock verifier through its lifecycle:
 * loading and retrying after a failed load, running to the end, pausing, resuming, stopping,
 * resetting, and closing. The tests check statuses, verification and completeness results, the
 * counterexample trace each storage type can keep, metric strings, graph views and the
 * notInAcceptAll filter. Large-cycle runs poll counts across threads, so their timing is bounded
 * by sleeps and joins.
 */
package obp2.core.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import obp2.algorithms.verifiers.deadlock.DeadlockVerifier;
import obp2.core.IGraphAccess;
import obp2.core.execution.Execution.CompletenessStatus;
import obp2.core.execution.Execution.Status;
import obp2.core.execution.Execution.TransitionStorageType;
import obp2.core.execution.Execution.VerificationStatus;
import obp2.example.GraphModule;
import obp2.example.GraphModule.Node;
import obp2.language.buchikripke.runtime.KripkeBuchiConfiguration;
import obp2.simulation.trace_storage.TraceStore.Step;

class ExecutionTest {

    /** A cycle large enough that a run is still going when the test acts on it */
    static final int CYCLE = 300_000;
    /**
     * Yields 0>1 1>2 … 299999>0, one cycle where each node has exactly one successor and none is a
     * deadlock, so a complete run reaches exactly CYCLE configurations.
     */
    static final String CYCLE_GRAPH = IntStream.range(0, CYCLE).mapToObj(i -> i + ">" + (i + 1) % CYCLE).collect(Collectors.joining(" "));

    static Execution execution(String graph, TransitionStorageType storage) {
        // The supplier builds a new GraphModule on each call, and the constructor reference fits
        // ControllerProviderFunction.
        return new Execution("test", () -> new GraphModule(graph), DeadlockVerifier::new, storage);
    }

    static Execution finished(String graph, TransitionStorageType storage) throws InterruptedException {
        Execution execution = execution(graph, storage);
        execution.initialize();
        // run returns the exploring thread; joining it makes the assertions see the final counts.
        execution.run().join();
        return execution;
    }

    /** Waits, at most ten seconds, until the execution has seen a configuration */
    static void awaitStarted(Execution execution) throws InterruptedException {
        // A zero signum means nothing has been counted yet; the loop ends at the first positive
        // count, and the assertion fails if the limit passes first.
        for (int i = 0; i < 1000 && execution.configurationCount().signum() == 0; i++)
            Thread.sleep(10);
        assertTrue(execution.configurationCount().signum() > 0);
    }

    static Step step(String source, String target) {
        // GraphModule uses the edge text itself as the transition, so this Step is equal to a
        // recorded one when source, text and target all match.
        return new Step(new Node(source), source + ">" + target, new Node(target));
    }

    @Test
    void loadGivesTheModuleAndRetriesAfterAFailure() {
        GraphModule module = new GraphModule("a>b");
        Execution execution = new Execution("load", () -> module, DeadlockVerifier::new);
        // Before initialize, run returns null instead of a thread.
        assertNull(execution.run());
        execution.initialize();
        assertEquals(Status.INITIALIZED, execution.status());
        assertSame(module, execution.getTransitionRelation());
        // GraphModule is its own relation and tree projector, hence the same instance from both
        // getters.
        assertSame(module, execution.getRuntimeView());

        // A one-element array lets the lambda see the flag change, since captured locals must be
        // effectively final.
        boolean[] broken = {true};
        Execution retried = new Execution("load", () -> {
            if (broken[0])
                throw new IllegalStateException("no model");
            return module;
        }, DeadlockVerifier::new);
        retried.initialize();
        assertEquals(Status.FAILED, retried.status());
        assertEquals("no model", retried.getException().getMessage());
        broken[0] = false;
        // After a FAILED load, initialize can be called again and succeeds once the supplier stops
        // throwing.
        retried.initialize();
        assertEquals(Status.INITIALIZED, retried.status());
    }

    @Test
    void exploresToTheEnd() throws InterruptedException {
        // Trace: a fires a>b and a>c, reaching b and c; b>c and c>a reach known nodes. That gives
        // 3 configurations and 4 transitions, and since every node has an edge, no deadlock
        // occurs.
        Execution execution = finished("a>b b>c c>a a>c", TransitionStorageType.PARENT);
        assertEquals(Status.FINISHED, execution.status());
        assertEquals(VerificationStatus.SATISFIED, execution.verificationStatus());
        assertEquals(CompletenessStatus.COMPLETE, execution.resultStatus());
        assertEquals(BigInteger.valueOf(3), execution.configurationCount());
        assertEquals(BigInteger.valueOf(4), execution.stepCount());
        assertFalse(execution.traceStore.hasCounterExample());
    }

    @Test
    void deadlockKeepsThePathThatTheStorageAllows() throws InterruptedException {
        // the parent walk from the final state back to the initial one
        Execution parent = finished("a>b b>c", TransitionStorageType.PARENT);
        // c has no outgoing edge, so reaching it is a deadlock; walking parents c, b, a gives the
        // two steps below.
        assertEquals(VerificationStatus.VIOLATED, parent.verificationStatus());
        assertEquals("deadlock", parent.getViolation().getName());
        assertTrue(parent.traceStore.hasCounterExample());
        assertEquals(List.of(step("a", "b"), step("b", "c")), parent.traceStore.getSteps());

        // both a>b>d and a>d are stored when d is found: the shortest is kept
        Execution full = finished("a>b b>d a>d", TransitionStorageType.FULL);
        assertEquals(VerificationStatus.VIOLATED, full.verificationStatus());
        // a is expanded first and fires a>d before b is expanded, so a is d's first parent and the
        // trace is the single step a>d.
        assertEquals(List.of(step("a", "d")), full.traceStore.getSteps());

        // These storages keep no parents, so the deadlock is still detected but no trace steps are
        // kept.
        for (TransitionStorageType storage : List.of(TransitionStorageType.COUNTING, TransitionStorageType.NONE)) {
            Execution counting = finished("a>b b>c", storage);
            assertEquals(Status.FINISHED, counting.status());
            assertEquals(VerificationStatus.VIOLATED, counting.verificationStatus());
            assertEquals(List.of(), counting.traceStore.getSteps());
        }
    }

    @Test
    void pauseHoldsTheExplorationUntilResume() throws InterruptedException {
        Execution execution = execution(CYCLE_GRAPH, TransitionStorageType.PARENT);
        execution.initialize();
        Thread thread = execution.run();
        // Pausing right after run; the status is PAUSED at once.
        execution.pause();
        assertEquals(Status.PAUSED, execution.status());
        awaitStarted(execution);
        Thread.sleep(50);
        // The count sampled here must still be the same 100 ms later, showing the run is held
        // rather than merely slow.
        BigInteger held = execution.configurationCount();
        Thread.sleep(100);
        assertEquals(held, execution.configurationCount());
        assertTrue(thread.isAlive());

        execution.resume();
        thread.join(10_000);
        assertEquals(Status.FINISHED, execution.status());
        // After resume the whole cycle is explored.
        assertEquals(BigInteger.valueOf(CYCLE), execution.configurationCount());
    }

    @Test
    void stopEndsTheRunFromRunningAndFromPaused() throws InterruptedException {
        // The first pass stops a running exploration; the second stops a paused one, since goOn
        // returns false once finishing even while paused.
        for (boolean paused : new boolean[] {false, true}) {
            Execution execution = execution(CYCLE_GRAPH, TransitionStorageType.PARENT);
            execution.initialize();
            Thread thread = execution.run();
            if (paused)
                execution.pause();
            execution.stop();
            thread.join(10_000);
            assertFalse(thread.isAlive());
            assertEquals(Status.STOPPED, execution.status());
            assertEquals(CompletenessStatus.INCOMPLETE, execution.resultStatus());
            assertEquals(VerificationStatus.UNKNOWN, execution.verificationStatus());
            // Fewer than CYCLE configurations shows the run ended early.
            assertTrue(execution.configurationCount().compareTo(BigInteger.valueOf(CYCLE)) < 0);
        }
    }

    @Test
    void resetAndHardResetCloseTheModuleAndStartAgain() throws Exception {
        List<GraphModule> modules = new ArrayList<>();
        // Each supplier call appends its module, so the test can check which one was closed.
        Execution execution = new Execution("reset", () -> {
            modules.add(new GraphModule("a>b b>c"));
            return modules.get(modules.size() - 1);
        }, DeadlockVerifier::new);
        execution.initialize();
        execution.run().join();
        execution.reset();
        assertEquals(Status.CREATED, execution.status());
        // reset clears the counts, the violation and the trace, and closes the first module.
        assertEquals(BigInteger.ZERO, execution.configurationCount());
        assertNull(execution.getViolation());
        assertEquals(List.of(), execution.traceStore.getSteps());
        assertTrue(modules.get(0).closed);

        // Initializing again calls the supplier anew, so the second module is used and yields the
        // same deadlock trace.
        execution.initialize();
        execution.run().join();
        assertEquals(VerificationStatus.VIOLATED, execution.verificationStatus());
        assertEquals(List.of(step("a", "b"), step("b", "c")), execution.traceStore.getSteps());

        // hardReset acts from any state and ends a paused run
        Execution large = execution(CYCLE_GRAPH, TransitionStorageType.PARENT);
        large.initialize();
        // The cast holds because the transition relation is the module itself.
        GraphModule module = (GraphModule) large.getTransitionRelation();
        Thread thread = large.run();
        large.pause();
        awaitStarted(large);
        // Called on a paused run: the thread must end, the status returns to CREATED, the step
        // count is zero, and the module is closed.
        large.hardReset();
        thread.join(10_000);
        assertFalse(thread.isAlive());
        assertEquals(Status.CREATED, large.status());
        assertEquals(BigInteger.ZERO, large.stepCount());
        assertTrue(module.closed);
        large.initialize();
        large.run().join();
        assertEquals(Status.FINISHED, large.status());
        assertEquals(BigInteger.valueOf(CYCLE), large.configurationCount());

        // Closing the execution closes the module currently in use, the second one.
        execution.close();
        assertTrue(modules.get(1).closed);
    }

    @Test
    void reportsShowTheControllerMetrics() throws InterruptedException {
        Execution execution = execution("a>b b>c c>a", TransitionStorageType.PARENT);
        // The details string differs before initialize and before any run.
        assertEquals("initializing", execution.getDetails());
        execution.initialize();
        assertEquals("no results", execution.getDetails());
        execution.run().join();
        assertEquals("[configurations : 3] [transitions : 3] elapsed: 0s", execution.getDetails());
        // the rate is shown only above one per second
        assertEquals(Optional.of("[configurations : 3 (3/s)] [transitions : 3 (3/s)] elapsed: 1s"), execution.getMetricString(BigInteger.valueOf(1000)));
        // 3 configurations over 3000 ms is 1 per second, not above one, so no rate is shown; at
        // 1000 ms it is 3/s.
        assertEquals(Optional.of("[configurations : 3] [transitions : 3] elapsed: 3s"), execution.getMetricString(BigInteger.valueOf(3000)));
    }

    @Test
    void graphViewShowsWhatTheStorageKept() throws InterruptedException {
        String graph = "a>b a>c b>c c>a";
        Execution full = execution(graph, TransitionStorageType.FULL);
        // There is no graph view before initialize.
        assertNull(full.getGraphView());
        full.initialize();
        full.run().join();
        IGraphAccess fullView = full.getGraphView();
        // a's successors come in edge order; c's parent is a because a>c fires before b is
        // expanded.
        assertEquals(List.of(new Node("b"), new Node("c")), fullView.getSuccessors(new Node("a")));
        assertEquals(new Node("a"), fullView.getParent(new Node("c")));

        IGraphAccess parentView = finished(graph, TransitionStorageType.PARENT).getGraphView();
        assertEquals(new Node("a"), parentView.getParent(new Node("c")));
        // Parent storage keeps no successors.
        assertEquals(List.of(), parentView.getSuccessors(new Node("a")));

        IGraphAccess countingView = finished(graph, TransitionStorageType.COUNTING).getGraphView();
        // Counting storage keeps no parents.
        assertNull(countingView.getParent(new Node("c")));
    }

    @Test
    void acceptAllFilterKeepsOnlyTheFirstAcceptAllConfiguration() {
        Execution execution = execution("a>b b>c* c*>d* d*>a", TransitionStorageType.PARENT);
        execution.initialize();
        List<Object> path = Stream.of("a", "b", "c*", "d*").map(KripkeBuchiConfiguration::new).collect(Collectors.toList());
        List<Object> kept = path.stream().filter(execution::notInAcceptAll).collect(Collectors.toList());
        // Of the path a, b, c*, d*, only d*, the second starred configuration, is filtered out.
        assertEquals(path.subList(0, 3), kept);
    }
}
