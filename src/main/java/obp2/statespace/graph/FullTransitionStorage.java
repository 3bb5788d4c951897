package obp2.statespace.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obp2.core.IConfiguration;

/**
 * Keeps every transition as an edge from its source to its target, and the first parents too.
 */
public class FullTransitionStorage extends ParentTransitionStorage {

    final Map<IConfiguration, List<IConfiguration>> successors = new HashMap<>();

    @Override
    public void add(IConfiguration source, Object transition, IConfiguration target, boolean isNewTarget) {
        super.add(source, transition, target, isNewTarget);
        successors.computeIfAbsent(source, s -> new ArrayList<>()).add(target);
    }

    @Override
    public List<IConfiguration> getSuccessors(IConfiguration vertex) {
        return successors.getOrDefault(vertex, Collections.emptyList());
    }
}
