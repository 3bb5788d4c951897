/*
 * Records the configurations an exploration reaches and passes each fired transition to the
 * current storage, together with whether the transition was the first to reach its target. That
 * flag comes from the shared configurations set, which is why parent storages keep only a first
 * parent. Each of the three storage calls installs a fresh, empty storage, so the transition count
 * restarts at zero while the known configurations stay. A storage therefore has to be picked
 * before exploring for it to see the transitions.
 */
package obp2.statespace;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import obp2.core.IConfiguration;
import obp2.core.IGraphAccess;
import obp2.core.IStateSpaceManager;
import obp2.statespace.graph.CountingTransitionStorage;
import obp2.statespace.graph.FullTransitionStorage;
import obp2.statespace.graph.ParentTransitionStorage;

/**
 * Keeps the known configurations, each once, the initial ones, and one transition storage: a
 * counting one until another is picked.
 */
public class SimpleStateSpaceManager implements IStateSpaceManager {

    /** The known configurations; counted while the exploration runs */
    final Set<IConfiguration> configurations = ConcurrentHashMap.newKeySet();
    /** The initial configurations */
    final Set<IConfiguration> initialConfigurations = new HashSet<>();
    /** Where the transitions are recorded */
    public CountingTransitionStorage transitionStorage = new CountingTransitionStorage();

    @Override
    public void fullTransitionStorage() {
        // Any transitions held by the previous storage are dropped with it.
        transitionStorage = new FullTransitionStorage();
    }

    @Override
    public void parentTransitionStorage() {
        transitionStorage = new ParentTransitionStorage();
    }

    @Override
    public void countingTransitionStorage() {
        transitionStorage = new CountingTransitionStorage();
    }

    @Override
    public IGraphAccess<IConfiguration, ?, ?> getGraphView() {
        // The storage itself is the view, so counting storage shows no parents and no successors.
        return transitionStorage;
    }

    /** Returns the initial configurations */
    public Set<IConfiguration> initialConfigurations() {
        return initialConfigurations;
    }

    @Override
    public boolean addInitialConfiguration(IConfiguration configuration) {
        initialConfigurations.add(configuration);
        // The result depends only on the configurations set, so a configuration already reached as
        // a target is reported as not new here.
        return configurations.add(configuration);
    }

    @Override
    public boolean addTransition(IConfiguration source, Object transition, IConfiguration target) {
        // Adding to the set before storing makes isNewTarget true only for the first transition
        // into a target; a>b then c>b gives true, then false.
        boolean isNewTarget = configurations.add(target);
        transitionStorage.add(source, transition, target, isNewTarget);
        return isNewTarget;
    }

    @Override
    public long configurationCount() {
        return configurations.size();
    }

    @Override
    public long transitionCount() {
        // Reads the current storage, so the count covers only transitions recorded since the last
        // storage switch.
        return transitionStorage.transitionCount;
    }
}
