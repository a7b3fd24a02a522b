package dalrarel.core.base;

/**
 * A directed edge of a {@link Graph}.
 */
public class Edge {
    Graph graph;
    Node source;
    Node target;

    Edge(Graph graph, Node source, Node target) {
        this.graph = graph;
        this.source = source;
        this.target = target;
    }

    public Node getSource() {
        return source;
    }

    public Node getTarget() {
        return target;
    }

    public Graph getGraph() {
        return graph;
    }
}
