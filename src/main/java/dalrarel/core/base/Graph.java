package dalrarel.core.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A directed graph: an ordered list of nodes and an ordered list of edges between them.
 */
public class Graph {
    private final List<Node> nodes = new ArrayList<>();
    private final List<Edge> edges = new ArrayList<>();

    /** Creates a node at the end of the node list. */
    public Node createNode() {
        Node v = new Node(this);
        nodes.add(v);
        return v;
    }

    /** Creates an edge from source to target, both nodes of this graph. */
    public Edge createEdge(Node source, Node target) {
        if (source.getGraph() != this || target.getGraph() != this) {
            throw new IllegalArgumentException("Both end nodes must belong to this graph");
        }
        Edge e = new Edge(source, target);
        edges.add(e);
        return e;
    }

    /** Removes an edge; returns false when it is not in this graph. */
    public boolean removeEdge(Edge e) {
        return edges.remove(e);
    }

    /** Moves a node into another graph; the caller moves or redirects its edges first. */
    public void moveNode(Node v, Graph target) {
        if (nodes.remove(v)) {
            target.nodes.add(v);
            v.graph = target;
        }
    }

    /** Moves an edge, whose end nodes already belong to target, into target. */
    public void moveEdge(Edge e, Graph target) {
        if (edges.remove(e)) {
            target.edges.add(e);
        }
    }

    /** Gives an edge of this graph new end nodes. */
    public void changeEdge(Edge e, Node source, Node target) {
        e.source = source;
        e.target = target;
    }

    public NodeIterator nodes() {
        return new NodeIterator(nodes);
    }

    public EdgeIterator edges() {
        return new EdgeIterator(edges);
    }

    public int nodeCount() {
        return nodes.size();
    }

    public int edgeCount() {
        return edges.size();
    }
}
