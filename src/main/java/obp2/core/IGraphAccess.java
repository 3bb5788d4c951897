package obp2.core;

import java.util.Collection;

/**
 * Read access to an explored graph, as the transition storage recorded it.
 * @param <V> the vertices
 * @param <E> the edges between them
 * @param <F> the collection that holds the successors of a vertex
 */
public interface IGraphAccess<V, E, F extends Collection<V>> {

    /** Returns the first recorded parent of the vertex, or null when none is kept */
    V getParent(V vertex);

    /** Returns the recorded successors of the vertex, empty when none are kept */
    F getSuccessors(V vertex);
}
