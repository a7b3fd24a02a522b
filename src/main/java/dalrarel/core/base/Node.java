package dalrarel.core.base;

/**
 * A node of a {@link Graph}.
 */
public class Node {
    Graph graph;

    Node(Graph graph) {
        this.graph = graph;
    }

    /** Returns the graph that holds this node now. */
    public Graph getGraph() {
        return graph;
    }
}
