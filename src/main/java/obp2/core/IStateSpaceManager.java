package obp2.core;

/**
 * Keeps the configurations that an exploration reaches and records its transitions in one
 * transition storage, picked by the three storage calls.
 */
public interface IStateSpaceManager {

    /** Keeps every transition */
    void fullTransitionStorage();

    /** Keeps the first parent of each configuration */
    void parentTransitionStorage();

    /** Keeps only how many transitions were recorded */
    void countingTransitionStorage();

    /** Returns the explored graph, as the transition storage keeps it */
    IGraphAccess<IConfiguration, ?, ?> getGraphView();

    /** Records an initial configuration; returns true when it was not known yet */
    boolean addInitialConfiguration(IConfiguration configuration);

    /** Records a fired transition; returns true when its target was not known yet */
    boolean addTransition(IConfiguration source, Object transition, IConfiguration target);

    /** Returns the number of known configurations */
    long configurationCount();

    /** Returns the number of recorded transitions */
    long transitionCount();
}
