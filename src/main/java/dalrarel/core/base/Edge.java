package dalrarel.core.base;

/**
 * A directed edge of a {@link Graph}.
 */
public class Edge {
    Node source;
    Node target;

    Edge(Node source, Node target) {
        this.source = source;
        this.target = target;
    }

    public Node getSource() {
        return source;
    }

    public Node getTarget() {
        return target;
    }
}
