/*
 * Stand-in for the outside graph library's shortest path: a small working replacement with only
 * the member this project calls. It reads the edges reachable from the sources through the graph
 * view and hands the search to JGraphT's Dijkstra.
 */
package plug.utils.graph.algorithms;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

import obp2.core.IGraphAccess;

public class DijkstraShortestPath {

    /**
     * Returns the shortest path from any of the sources to the target, first to last, or null when
     * the target cannot be reached.
     */
    public <V> List<V> getShortestPath(IGraphAccess<V, ?, ?> graphView, Collection<V> sources, V target) {
        /* Read the edges reachable from the sources */
        Graph<V, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        Deque<V> toVisit = new ArrayDeque<>();
        for (V source : sources) {
            if (graph.addVertex(source))
                toVisit.add(source);
        }
        while (!toVisit.isEmpty()) {
            V vertex = toVisit.poll();
            for (V successor : graphView.getSuccessors(vertex)) {
                if (graph.addVertex(successor))
                    toVisit.add(successor);
                graph.addEdge(vertex, successor);
            }
        }
        if (!graph.containsVertex(target))
            return null;
        /* Keep the shortest of the paths from each source */
        org.jgrapht.alg.shortestpath.DijkstraShortestPath<V, DefaultEdge> dijkstra = new org.jgrapht.alg.shortestpath.DijkstraShortestPath<>(graph);
        GraphPath<V, DefaultEdge> shortest = null;
        for (V source : sources) {
            GraphPath<V, DefaultEdge> path = dijkstra.getPath(source, target);
            if (path != null && (shortest == null || path.getLength() < shortest.getLength()))
                shortest = path;
        }
        return shortest == null ? null : shortest.getVertexList();
    }
}
