package obp2.statespace.graph;

import java.util.Collections;
import java.util.List;

import obp2.core.IConfiguration;
import obp2.core.IGraphAccess;

/**
 * Keeps only how many transitions were recorded; its graph view has no parents and no successors.
 */
public class CountingTransitionStorage implements IGraphAccess<IConfiguration, Object, List<IConfiguration>> {

    /** How many transitions were recorded; read while the exploration runs */
    public volatile long transitionCount = 0;

    /** Records a transition; isNewTarget tells whether it is the first to reach its target */
    public void add(IConfiguration source, Object transition, IConfiguration target, boolean isNewTarget) {
        transitionCount++;
    }

    @Override
    public IConfiguration getParent(IConfiguration vertex) {
        return null;
    }

    @Override
    public List<IConfiguration> getSuccessors(IConfiguration vertex) {
        return Collections.emptyList();
    }
}
