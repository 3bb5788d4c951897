/*
 * The library's example: a model given as a directed graph, with edges written as "a>b". The
 * configurations are node names, the first node named is the initial one, the fireable
 * transitions of a node are its outgoing edges, and firing one gives its target. main explores
 * such a graph with the deadlock verifier and prints the results.
 */
package obp2.example;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import obp2.algorithms.verifiers.deadlock.DeadlockVerifier;
import obp2.core.IConfiguration;
import obp2.core.execution.Execution;
import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.ITreeProjector;
import obp2.simulation.trace_storage.TraceStore;

public class GraphModule implements ILanguageModule, ITransitionRelation, ITreeProjector {

    /** A node of the graph */
    public record Node(String name) implements IConfiguration {
        @Override
        public String toString() {
            return name;
        }
    }

    /** The outgoing edges of each node, in the order they were named */
    public final Map<String, List<Object>> edges = new LinkedHashMap<>();
    /** Whether close was called */
    public boolean closed = false;

    /** Reads edges such as "a>b b>c" */
    public GraphModule(String graph) {
        for (String edge : graph.trim().split("\\s+")) {
            String[] ends = edge.split(">");
            edges.computeIfAbsent(ends[0], n -> new ArrayList<>()).add(edge);
            edges.computeIfAbsent(ends[1], n -> new ArrayList<>());
        }
    }

    @Override
    public ITransitionRelation getTransitionRelation() {
        return this;
    }

    @Override
    public ITreeProjector getTreeProjector() {
        return this;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public ILanguageModule getModule() {
        return this;
    }

    @Override
    public Collection<IConfiguration> initialConfigurations() {
        return List.of(new Node(edges.keySet().iterator().next()));
    }

    @Override
    public Collection<Object> fireableTransitionsFrom(IConfiguration source) {
        return edges.get(((Node) source).name());
    }

    @Override
    public Collection<IConfiguration> fireOneTransition(IConfiguration source, Object transition) {
        return List.of(new Node(((String) transition).split(">")[1]));
    }

    /** Arguments: the transition storage (FULL, PARENT, COUNTING or NONE), then the edges */
    public static void main(String[] args) throws Exception {
        Execution.TransitionStorageType storage = Execution.TransitionStorageType.valueOf(args[0]);
        String graph = String.join(" ", List.of(args).subList(1, args.length));
        try (Execution execution = new Execution("graph", () -> new GraphModule(graph), DeadlockVerifier::new, storage)) {
            execution.initialize();
            execution.run().join();
            System.out.println("status: " + execution.status());
            System.out.println("verification: " + execution.verificationStatus());
            System.out.println("details: " + execution.getDetails());
            System.out.println("configurations: " + execution.configurationCount() + ", transitions: " + execution.stepCount());
            for (TraceStore.Step step : execution.traceStore.getSteps())
                System.out.println("step: " + step.source() + " --" + step.transition() + "--> " + step.target());
        }
    }
}
