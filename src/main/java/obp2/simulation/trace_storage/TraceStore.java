package obp2.simulation.trace_storage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import obp2.core.IConfiguration;

/**
 * The steps of a trace, and whether the trace is a counterexample.
 */
public class TraceStore {

    /** One step: the transition taken from the source to the target */
    public record Step(IConfiguration source, Object transition, IConfiguration target) { }

    private final List<Step> steps = new ArrayList<>();
    private boolean hasCounterExample = false;

    /**
     * Adds one step per consecutive pair of the path; its transition is taken from transitions at
     * the pair's index where it holds one, else found by transitionFinder.
     */
    public void addSteps(List<Object> transitions, List<IConfiguration> path, BiFunction<IConfiguration, IConfiguration, Object> transitionFinder) {
        for (int i = 0; i + 1 < path.size(); i++) {
            IConfiguration source = path.get(i);
            IConfiguration target = path.get(i + 1);
            Object transition = (i < transitions.size()) ? transitions.get(i) : null;
            if (transition == null)
                transition = transitionFinder.apply(source, target);
            steps.add(new Step(source, transition, target));
        }
    }

    /** Marks the trace as a counterexample */
    public void setHasCounterExample() {
        hasCounterExample = true;
    }

    /** Marks the trace as no counterexample */
    public void noCounterExample() {
        hasCounterExample = false;
    }

    /** Returns whether the trace is a counterexample */
    public boolean hasCounterExample() {
        return hasCounterExample;
    }

    /** Returns the steps, first to last */
    public List<Step> getSteps() {
        return steps;
    }
}
