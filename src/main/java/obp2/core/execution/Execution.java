/*
 * Runs one model exploration: a language module supplier and a controller factory are turned
 * lazily into a transition relation, a tree projector, a state space manager and a controller, and
 * the controller then runs on a thread of its own. A Status field tracks the lifecycle. initialize
 * moves CREATED or FAILED to INITIALIZED, run moves to RUNNING, pause and resume switch between
 * RUNNING and PAUSED, and stop gives STOPPED. Listeners on the controller's announcer set
 * FINISHED, any thrown error sets FAILED, and reset or hardReset go back to CREATED. The runner
 * thread registers those listeners and turns a detected final state into a failed "deadlock"
 * property event with a counterexample path. Violations, trace steps, timings, counts and metric
 * strings are then read back through the synchronized getters.
 */
package obp2.core.execution;

import announce4j.Announcer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import obp2.algorithms.verifiers.deadlock.FinalStateDetected;
import obp2.core.IConfiguration;
import obp2.core.IGraphAccess;
import obp2.core.IStateSpaceManager;
import obp2.events.ExecutionEndedEvent;
import obp2.events.PropertyEvent;
import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.ITreeProjector;
import obp2.simulation.trace_storage.TraceStore;
import obp2.statespace.SimpleStateSpaceManager;
import obp2.statespace.graph.FullTransitionStorage;
import obp2.statespace.graph.ParentTransitionStorage;

import plug.utils.graph.algorithms.DijkstraShortestPath;

/**
 * An execution is a complete object that aggregates an execution description, together with a {@link ILanguageModule} and the state of its execution.
 */
public class Execution implements AutoCloseable {

    /**
     * initialize maps FULL, PARENT and COUNTING to the matching manager call; NONE matches no
     * case, so the manager keeps whatever storage it starts with. Deadlock paths are rebuilt only
     * for FULL (shortest path) and PARENT (parent walk); other storages leave the counterexample
     * null.
     */
    public enum TransitionStorageType {
        NONE,
        COUNTING,
        PARENT,
        FULL
    };

    /**
     * Lifecycle states; which methods act depends on these values, since most of them return early
     * when the current status is not one they accept.
     */
    public enum Status { CREATED, INITIALIZED, RUNNING, PAUSED, STOPPED, FINISHED, FAILED }

    /**
     * Derived by verificationStatus: UNKNOWN until FINISHED, then SATISFIED or VIOLATED depending
     * on whether a violation was recorded.
     */
    public enum VerificationStatus { SATISFIED, VIOLATED, UNKNOWN}

    public enum CompletenessStatus { COMPLETE, INCOMPLETE }

    /**
     * The current execution status
     */
    public Status status = Status.CREATED;

    /**
     * The execution name
     */
    protected final String name;
    /**
     * The Language Module Supplier
     */
    Supplier<ILanguageModule> moduleSupplier;
    /*ControllerProvider*/
    ControllerProviderFunction description;
    /**
     * The configuration relation - the core model manipulated by the runtime
     */
    ITransitionRelation transitionRelation;
    /**
     * A tree Projection of the runtime
     */
    ITreeProjector runtimeView;

    /**
     * The controller - a core component that allows to drive the execution
     */
    IExecutionController controller;

    /** Defines the transition storage type */
    TransitionStorageType transitionStorageType;

    /**
     * Replaced by a fresh store on reset and hardReset, so references taken earlier keep the old
     * trace.
     */
    public TraceStore traceStore = new TraceStore();

    /**
     *  The thread associated to the computation
     */
    protected Thread thread;
    /**
     * The most recently raised error (if any)
     */
    Throwable exception;
    /**
     *  The discovered {@link PropertyEvent} if any
     */
    PropertyEvent violation;

    /**
     * Constructs an Execution object whose Language Module depends on the provided supplier.
     * This object uses a PARENT transition Storage.
     * @param name The execution name
     * @param moduleSupplier The Language Module Supplier
     * @param description The {@link ControllerProviderFunction}
     */
    public Execution(String name, Supplier<ILanguageModule> moduleSupplier, ControllerProviderFunction description) {
        // PARENT storage is the default, which is enough for the deadlock listener to rebuild a
        // path by walking parent links.
        this(name, moduleSupplier, description, TransitionStorageType.PARENT);
    }

    /**
     * Constructs an Execution object whose Language Module depends on the provided supplier.
     * @param name The execution name
     * @param moduleSupplier The Language Module Supplier
     * @param description The {@link ControllerProviderFunction}
     * @param transitionStorageType The type of the transition storage
     */
    public Execution(String name, Supplier<ILanguageModule> moduleSupplier, ControllerProviderFunction description, TransitionStorageType transitionStorageType) {
        this.name = name;
        this.moduleSupplier = moduleSupplier;
        this.description = description;
        this.transitionStorageType = transitionStorageType;
    }

    /** Coming from AutoCloseable */
    @Override
    public synchronized void close() throws Exception {
        /* Closes the module's transition relation */
        if (transitionRelation != null) {
            // Before initialize the relation is null and close does nothing; afterwards it closes
            // the module that owns the relation.
            transitionRelation.getModule().close();
        }
    }

    /** Returns the execution name */
    public synchronized String getName() {
        return name;
    }

    /**
     * Gets the status
     */
    public synchronized Status status() {
        return status;
    }

    /**
     * Returns the discovered property violation (if any)
     */
    public synchronized PropertyEvent getViolation() {
        return violation;
    }

    /**
     * Gets the occured exception if any
     */
    public synchronized Throwable getException() {
        return exception;
    }

    /**
     * Gets the underlying transition relation
     */
    public ITransitionRelation getTransitionRelation() {
        // initialize only acts in CREATED or FAILED, so while RUNNING, PAUSED, STOPPED or FINISHED
        // this returns the existing relation; from FAILED it retries and may still return null.
        if (status != Status.INITIALIZED) {
            initialize();
        }
        return transitionRelation;
    }

    /** Gets the tree projection */
    public synchronized ITreeProjector getRuntimeView() {
        if (status != Status.INITIALIZED) {
            initialize();
        }
        return runtimeView;
    }

    /** the time in ms needed to perform loading */
    protected long loadingTime = 0;

    /** Initializes the state of the execution. Does nothing if not in a ready state (created of failed) */
    public synchronized void initialize() {
        // FAILED is accepted as well as CREATED, so a failed load can be retried by calling
        // initialize again without a reset.
        if ((status == Status.CREATED) || (status == Status.FAILED)) {
            try {
                long startLoading = System.currentTimeMillis();
                /* Create the ILanguageModule Object */
                ILanguageModule languageModule = moduleSupplier.get();
                /* Create the configuration relation */
                this.transitionRelation = languageModule.getTransitionRelation();
                /* Create the runtime view */
                this.runtimeView = languageModule.getTreeProjector();
                /* Create the StateSpaceManager */
                IStateSpaceManager manager = new SimpleStateSpaceManager();
                // Picks how transitions are kept before the controller is built, since the
                // controller receives this manager.
                switch (this.transitionStorageType) {
                    case FULL:
                        manager.fullTransitionStorage();
                        break;
                    case PARENT:
                        manager.parentTransitionStorage();
                        break;
                    case COUNTING:
                        manager.countingTransitionStorage();
                        break;
                }
                /* Create the controller */
                this.controller = this.description.createController(this.transitionRelation, manager);
                long endLoading = System.currentTimeMillis();
                // Loading time covers the supplier call through controller creation; when loading
                // throws, the previous value is kept.
                loadingTime = endLoading-startLoading;
            } catch (Throwable e) {
                // Any Throwable, including errors raised by the module, is kept for getException
                // and leaves the execution retryable.
                exception = e;
                status = Status.FAILED;
                return;
            }
            // A null relation or controller also gives FAILED, but no exception is recorded, so
            // getException keeps whatever it held before.
            if ((transitionRelation == null) || (controller == null)) {
                status = Status.FAILED;
                return;
            } else {
                status = Status.INITIALIZED;
            }
        }
    }

    /**
     * Launches a thread associated to the execution
     * @return a thread
     */
    public synchronized Thread run() {
        // Only an initialized execution can start; in every other state the caller gets null and
        // nothing changes.
        if (status != Status.INITIALIZED)
            return null;
        try {
            thread = new Thread(this::runnerThread);
            // Status becomes RUNNING before start, so a FINISHED set quickly by the runner
            // thread's listeners is not overwritten afterwards.
            status = Status.RUNNING;
            thread.start();
        } catch (Throwable e) {
            // If the thread cannot be created or started, the module is closed and the execution
            // marked FAILED so it can be initialized again.
            exception = e;
            /* Now closes the resources associated to the transition relation */
            if (transitionRelation != null) {
                try {
                    transitionRelation.getModule().close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                }
            }
            status = Status.FAILED;
            return null;
        }
        return thread;
    }

    /**
     * Pauses a running simulation. Does nothing if the simulation's state is different from RUNNING.
     */
    public synchronized void pause() {
        if (status != Status.RUNNING)
            return;
        // The monitor is told to pause first; status changes only after that call returns without
        // throwing.
        controller.getMonitor().pause();
        status = Status.PAUSED;
    }

    /**
     * Resumes a previously paused simulation. Does nothing if the simulation's state is different from PAUSED.
     */
    public synchronized void resume() {
        if (status != Status.PAUSED)
            return;
        controller.getMonitor().resume();
        status = Status.RUNNING;
    }

    /**
     * Stops the execution. Does nothing if not in a running or paused state
     */
    public synchronized void stop() {
        if (status == Status.PAUSED || status == Status.RUNNING) {
            // Only asks the controller's monitor to finish; the runner thread may still be inside
            // execute when this returns.
            controller.getMonitor().hasToFinish();
            status = Status.STOPPED;
        }
    }

    /**
     * Resets the execution and sets it in a ready state. Does nothing if not stopped, failed or finished.
     */
    public synchronized void reset() {
        // Closes the module and clears the run results. A close failure keeps all fields and marks
        // FAILED instead. transitionRelation, runtimeView and loadingTime are left as they are;
        // the next initialize replaces the first two.
        if ((status == Status.STOPPED) || (status == Status.FAILED) || (status == Status.FINISHED)) {
            if (transitionRelation != null) {
                try {
                    transitionRelation.getModule().close();
                } catch (Exception e) {
                    exception = e;
                    status = Status.FAILED;
                    return;
                }
            }
            controller = null;
            traceStore = new TraceStore();
            startTime = 0;
            endTime = 0;
            exception = null;
            violation = null;
            thread = null;
            status = Status.CREATED;
        }
    }

    /**
     * Hard resets the execution. Does the nearly the same as the reset function but does not care about the state
     * the execution was before
     */
    public synchronized void hardReset() {
        // Unlike reset, this skips the status check and also signals the monitor to finish. Any
        // Throwable along the way stops clearing midway and leaves FAILED.
        try {
            if (controller != null)
                controller.getMonitor().hasToFinish();
            if (transitionRelation != null)
                transitionRelation.getModule().close();
            controller = null;
            traceStore = new TraceStore();
            startTime = 0;
            endTime = 0;
            exception = null;
            violation = null;
            thread = null;
        } catch (Throwable e) {
            exception = e;
            status = Status.FAILED;
            return;
        }
        status = Status.CREATED;
    }

    /**
     * to push out from the execution space the configurations which are in on of the accept-All SCC, returns "true" if the configuration can be considered
     */
    boolean firstAcceptAllOK = false;
    /**
     * Passed to the plugin's isInAcceptAll method, which may fill it; if it is still empty after a
     * call, accept-all checking is switched off.
     */
    Set<Object> acceptAllSet = new HashSet<>();
    /**
     * Once false it stays false for the object's lifetime, because reset does not restore it.
     */
    boolean checkAcceptAll = true;
    /* to avoid the standard Linken error for ML which does not know about Buchi automaton */
    boolean notInAcceptAll (Object configuration) {
        /* if there is no AcceptAll, always truE */
        if (!checkAcceptAll)
            return true;
        /* else */
        if (configuration.getClass().getCanonicalName().equals("obp2.language.buchikripke.runtime.KripkeBuchiConfiguration"))
            /* maybe the configuration has some AcceptAll*/
            try {
                // The plugin class and method are looked up by name on every call, so this class
                // needs no compile-time link to the Kripke–Büchi module. Only configurations whose
                // class has that canonical name go through the check; all others pass.
                Class kripkeBuchiPluginClass = Class.forName("obp2.language.buchikripke.runtime.KripkeBuchiPlugin");
                Method isInAcceptAllMethod = kripkeBuchiPluginClass.getMethod("isInAcceptAll", Object.class, Object.class, Set.class);
                /* hack to call the AcceptAll detection static mehtod without clash with Linken */
                boolean isInAcceptAll = (Boolean) isInAcceptAllMethod.invoke(null, configuration, this.transitionRelation.getModule(), acceptAllSet);
                // An empty set after the call means this run has no accept-all configurations, so
                // checking is turned off and every later configuration passes.
                if (this.acceptAllSet.isEmpty()) {
                    /* the property supports AcceptAll,
                    but at runtime there is none...cancel initial tanke of the AcceptAll */
                    checkAcceptAll = false;
                    return true;
                }
                if (! isInAcceptAll)
                    /* nothing to do, this configuration can be shown */
                    return true;
                // Example: for counterexample [a, b, c, d] with c and d in accept-all, a and b
                // pass, c passes and sets the flag, and d is dropped, leaving [a, b, c].
                if (firstAcceptAllOK)
                    /* there are some already, this one can not be shown */
                    return false;
                /* there are none, this first one can be shown */
                firstAcceptAllOK = true;
                return true;
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                /* something wrong happened, just forget about the AcceptAll */
                checkAcceptAll = false;
                // Only these reflective failures disable the check; other exceptions from the
                // call, such as a failed cast of the result, propagate.
                return true;
            }
        /* else the configuration is not recognized..to not loose track of something */
        return true;
    }

    /**
     * Thread's  job. It first sets all the listener for handling the different end types
     */
    void runnerThread() {
        // Listeners are registered before execute, so events announced during execution are
        // already handled.
        Announcer announcer = controller.getAnnouncer();
        /* Completion policy */
        announcer.when(ExecutionEndedEvent.class, (sender, event) -> {
            // Normal completion: the end time is stamped and the trace store is told that there is
            // no counterexample.
            synchronized (this) {
                endTime = System.currentTimeMillis();
                status = Status.FINISHED;
                traceStore.noCounterExample();
            }
        });
        /* Property False event */
        announcer.when(PropertyEvent.class, (sender, event) -> {
            // Events reporting a verified property are ignored; only a violation ends the run and
            // records a trace.
            synchronized (this) {
                if (!event.isVerified()) {
                    controller.getMonitor().hasToFinish();
                    violation = event;
                    endTime = System.currentTimeMillis();
                    status = Status.FINISHED;
                    // The flag is cleared so that notInAcceptAll keeps exactly the first accept-all
                    // configuration of this counterexample and drops the ones after it; the filtered
                    // list is then stored as steps, with the relation used to find each transition.
                    firstAcceptAllOK = false;
                    /* need to filter VERY IMPORTANT */
                    traceStore.addSteps(Collections.emptyList(), event.getCounterExample().stream().filter(this::notInAcceptAll).collect(Collectors.toList()) , transitionRelation::transitionFromSourceToTarget);
                    traceStore.setHasCounterExample();
                }
            }
        });
        /* Deadlock event */
        announcer.when(FinalStateDetected.class, (sender, event) -> {
            synchronized (this) {
                // The monitor is asked to finish first, then the path to the final state is rebuilt
                // from the stored transitions.
                controller.getMonitor().hasToFinish();
                endTime = System.currentTimeMillis();
                // Build the list of steps
                SimpleStateSpaceManager stateSpaceManager = (SimpleStateSpaceManager) controller.getStateSpaceManager();
                List<IConfiguration> counterExample = null;
                if (stateSpaceManager.transitionStorage instanceof FullTransitionStorage) {
                    // With full storage, the shortest path from the initial configurations to the
                    // final state is used as the counterexample.
                    counterExample = (new DijkstraShortestPath()).getShortestPath(stateSpaceManager.getGraphView(), stateSpaceManager.initialConfigurations(), event.getFinalState());
                } else if (stateSpaceManager.transitionStorage instanceof ParentTransitionStorage) {
                    // With parent storage, parents are followed back from the final state until an
                    // initial configuration or a null parent is reached, and the list is then
                    // reversed. Example: final f, parent e, parent i (initial) gives [f, e, i],
                    // reversed to [i, e, f]. If f is itself initial, the result is [f].
                    counterExample = new ArrayList<>();
                    counterExample.add(event.getFinalState());
                    IGraphAccess<IConfiguration, ?, ?> graph = stateSpaceManager.getGraphView();
                    IConfiguration current = event.getFinalState();
                    while (current != null && !stateSpaceManager.initialConfigurations().contains(current)) {
                        IConfiguration parent = graph.getParent(current);
                        if (parent != null)
                            counterExample.add(parent);
                        current = parent;
                    }
                    Collections.reverse(counterExample);
                }
                // Announced as an unverified property event, so the property listener above records it
                // as the violation and fills the trace store.
                PropertyEvent deadlock = new PropertyEvent(controller, false, "deadlock", counterExample);
                controller.getAnnouncer().announce(deadlock);
            }
        });
        /* Execute */
        try {
            // startTime is set just before execute; getElapsedTime treats 0 as not started.
            startTime = System.currentTimeMillis();
            controller.execute();
        } catch (Throwable e) {
            // A failure thrown out of execute overrides whatever status the listeners had set.
            synchronized (this) {
                exception = e;
                status = Status.FAILED;
            }
        }
    }

    protected long startTime = 0;
    protected long endTime = 0;

    /**
     * Returns the time used to perform the simulation, in milliseconds
     */
    public synchronized long getElapsedTime() {
        // Example: start 1000, end 0, now 4500 gives 3500 while running; once an end time is set,
        // the result is fixed.
        if (startTime == 0)
            return 0;
        if (endTime == 0)
            return System.currentTimeMillis() - startTime;
        return endTime - startTime;
    }

    /** return the time to load the model, in ms */
    public synchronized long getLoadingTime() {
        return loadingTime;
    }

    /** Returns the controller */
    public synchronized IExecutionController getController() {
        return controller;
    }

    /**
     *  Returns the cumulative number of configurations that have gone through this execution.
     */
    public synchronized BigInteger configurationCount() {
        // Zero before initialize and after reset, since both leave the controller null.
        if (controller == null) {
            return BigInteger.ZERO;
        } else {
            return controller.configurationCount();
        }
    }

    /** Returns the cumulative number of steps that have occured during this execution */
    public synchronized BigInteger stepCount() {
        if (controller == null) {
            return BigInteger.ZERO;
        } else {
            return controller.stepCount();
        }
    }

    /** Returns a string describing the given metrics. The second parameter is the duration, expressed in milliseconds */
    public Optional<String> getMetricString(BigInteger millis) {
        // No controller or no metrics gives an empty result, and getDetails then falls back to
        // plain counts.
        Map<String,BigInteger> metrics = (controller==null) ? null : controller.metrics();

        if (metrics==null)
            return Optional.empty();

        StringBuilder stringBuilder = new StringBuilder();

        // Integer division truncates: 2500 ms gives 2 s, and a metric of 10 then shows "(5/s)".
        BigInteger seconds = millis.divide(BigInteger.valueOf(1000));

        for (Map.Entry<String,BigInteger> metric : metrics.entrySet()) {
            BigInteger value = metric.getValue();
            stringBuilder.append("[").append(metric.getKey()).append(" : ").append(value);
            // With zero whole seconds the rate is forced to one, and since only rates above one
            // are printed, none is shown.
            BigInteger perSecond = (seconds.compareTo(BigInteger.ZERO)==0) ? BigInteger.ONE : value.divide(seconds);
            if (perSecond.compareTo(BigInteger.ONE) > 0) {
                stringBuilder.append(" (").append(perSecond).append("/s)");
            }
            stringBuilder.append("] ");
        }
        stringBuilder.append("elapsed: ").append(seconds).append("s");

        return Optional.of(stringBuilder.toString());
    }

    /**
     * Returns a string describing the current execution status, and results (if available)
     */
    public synchronized String getDetails() {
        // CREATED and INITIALIZED have fixed texts; only later states build a report.
        if (status == Status.CREATED)
            return "initializing";
        else if (status == Status.INITIALIZED)
            return "no results";
        StringBuilder result = new StringBuilder();
        if (status == Status.FAILED || status == Status.STOPPED)
            result.append("Incomplete ");
        if (status == Status.FINISHED)
            result.append("Finished ");

        // When metrics exist, the metric string is returned on its own and the "Incomplete " or
        // "Finished " prefix is dropped.
        Optional<String> metricString = getMetricString(BigInteger.valueOf(getElapsedTime()));
        if (metricString.isPresent())
            return metricString.get(); //TODO: for now, do NOT concatenate this with the rest of the string

        // Fallback report: counts and elapsed time are shown only when at least one configuration
        // was seen, and transitions only when the step count is non-zero.
        BigInteger size = configurationCount();
        if (!size.equals(BigInteger.ZERO)) {
            result.append(size + " configurations ");
            BigInteger stepCount = stepCount();
            if (!stepCount.equals(BigInteger.ZERO)) {
                result.append(stepCount + " transitions ");
            }
            result.append("in " + getElapsedTime() + " ms");
        }
        return result.toString();
    }

    /**
     * Returns the verification status, i.e., whether the execution has been verified or not
     */
    public synchronized VerificationStatus verificationStatus() {
        // A run that ended by STOPPED or FAILED stays UNKNOWN even if a violation was recorded
        // before.
        if (status != Status.FINISHED)
            return VerificationStatus.UNKNOWN;
        if (violation == null)
            return VerificationStatus.SATISFIED;
        return VerificationStatus.VIOLATED;
    }

    /**
     *  Returns the current status, i.e., whether results are partial or complete
     */
    public synchronized CompletenessStatus resultStatus() {
        // Only FINISHED counts as complete; STOPPED, FAILED and states before the end are all
        // incomplete.
        if (status == Status.FINISHED)
            return CompletenessStatus.COMPLETE;
        return CompletenessStatus.INCOMPLETE;
    }

    /**
     * Returns a Graph Projector
     */
    public synchronized IGraphAccess getGraphView() {
        // Null before initialize and after reset, when there is no controller, or when the
        // controller has no manager.
        if ((controller == null) || (controller.getStateSpaceManager() == null))
            return null;
        return controller.getStateSpaceManager().getGraphView();
    }
}
