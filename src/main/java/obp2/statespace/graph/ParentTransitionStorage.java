/*
 * Adds to counting a map from each reached configuration to the source of its first incoming
 * transition, so following getParent repeatedly walks back toward an initial configuration.
 */
package obp2.statespace.graph;

import java.util.HashMap;
import java.util.Map;

import obp2.core.IConfiguration;

/**
 * Keeps the first parent of each configuration that a transition reached.
 */
public class ParentTransitionStorage extends CountingTransitionStorage {

    final Map<IConfiguration, IConfiguration> parents = new HashMap<>();

    @Override
    public void add(IConfiguration source, Object transition, IConfiguration target, boolean isNewTarget) {
        super.add(source, transition, target, isNewTarget);
        // Later transitions into a known target leave its parent unchanged: a>c then b>c keeps a.
        if (isNewTarget)
            parents.put(target, source);
    }

    @Override
    public IConfiguration getParent(IConfiguration vertex) {
        return parents.get(vertex);
    }
}
