package view.layout.morph;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeIterator;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeIterator;
import dalrarel.core.layout.EdgeLabelLayout;
import dalrarel.core.layout.EdgeLayout;
import dalrarel.core.layout.GraphLayout;
import dalrarel.core.layout.NodeLayout;
import dalrarel.core.layout.PortLayout;

/**
 * A graph whose nodes and edges have realizers. The realizers are the graph's current layout:
 * each node realizer is its node's layout and each edge realizer its edge's.
 */
public class GraphModel extends Graph implements GraphLayout {
    private final Map<Node, Realizer> nodeRealizers = new HashMap<>();
    private final Map<Edge, BaseRealizer> edgeRealizers = new HashMap<>();
    private final List<GraphView> views = new ArrayList<>();
    private final List<Consumer<Node>> frameListeners = new ArrayList<>();

    /** Creates a node with a plain {@link NodeFigure}. */
    public Node createNode() {
        return createNode(new NodeFigure());
    }

    public Node createNode(Realizer realizer) {
        Node v = super.createNode();
        setNodeRealizer(v, realizer);
        return v;
    }

    public void setNodeRealizer(Node v, Realizer realizer) {
        nodeRealizers.put(v, realizer);
        realizer.setNode(v);
    }

    /** Creates an edge with a plain {@link BaseRealizer}. */
    public Edge createEdge(Node source, Node target) {
        return createEdge(source, target, new BaseRealizer());
    }

    public Edge createEdge(Node source, Node target, BaseRealizer realizer) {
        Edge e = super.createEdge(source, target);
        setEdgeRealizer(e, realizer);
        return e;
    }

    public void setEdgeRealizer(Edge e, BaseRealizer realizer) {
        edgeRealizers.put(e, realizer);
        realizer.bind(this, e);
    }

    /** Removes the edge and tells its realizer. */
    public boolean removeEdge(Edge e) {
        if (!super.removeEdge(e)) {
            return false;
        }
        edgeRealizers.remove(e).notifyRemoved();
        return true;
    }

    /** Moves a node with its realizer into another graph model. */
    public void moveNode(Node v, Graph target) {
        Realizer r = nodeRealizers.remove(v);
        super.moveNode(v, target);
        ((GraphModel) target).nodeRealizers.put(v, r);
    }

    /** Moves an edge with its realizer into another graph model. */
    public void moveEdge(Edge e, Graph target) {
        BaseRealizer r = edgeRealizers.remove(e);
        super.moveEdge(e, target);
        ((GraphModel) target).setEdgeRealizer(e, r);
    }

    public Realizer getNodeRealizer(Node v) {
        return nodeRealizers.get(v);
    }

    public BaseRealizer getEdgeRealizer(Edge e) {
        return edgeRealizers.get(e);
    }

    public double getX(Node v) {
        return getNodeRealizer(v).getX();
    }

    public double getY(Node v) {
        return getNodeRealizer(v).getY();
    }

    public double getWidth(Node v) {
        return getNodeRealizer(v).getWidth();
    }

    public double getHeight(Node v) {
        return getNodeRealizer(v).getHeight();
    }

    public NodeLayout getNodeLayout(Object node) {
        return getNodeRealizer((Node) node);
    }

    public EdgeLayout getEdgeLayout(Object edge) {
        return getEdgeRealizer((Edge) edge);
    }

    /** Returns the current layouts of the node's labels, or null when it has none. */
    public PortLayout[] getPortLayouts(Object node) {
        Realizer r = getNodeRealizer((Node) node);
        if (r.getLabelCount() == 0) {
            return null;
        }
        PortLayout[] result = new PortLayout[r.getLabelCount()];
        for (int i = 0; i < result.length; i++) {
            NodeLabel l = r.getLabel(i);
            result[i] = new PortLayout(l.getLabelModel(), l.getModelParameter(), l.getOrientedBox());
        }
        return result;
    }

    /** Returns the current layouts of the edge's labels, or null when it has none. */
    public EdgeLabelLayout[] getLabelLayouts(Object edge) {
        BaseRealizer r = getEdgeRealizer((Edge) edge);
        if (r.getLabelCount() == 0) {
            return null;
        }
        EdgeLabelLayout[] result = new EdgeLabelLayout[r.getLabelCount()];
        for (int i = 0; i < result.length; i++) {
            EdgeLabel l = r.getLabel(i);
            result[i] = new EdgeLabelLayout(l.getLabelModel(), l.getModelParameter(), l.getOrientedBox());
        }
        return result;
    }

    /** Returns the box that covers every node and edge with their labels, rounded outward. */
    public Rectangle getBounds() {
        Rectangle2D.Double r = new Rectangle2D.Double(0, 0, -1, -1);
        for (NodeIterator it = nodes(); it.hasNext(); it.next()) {
            getNodeRealizer(it.current()).setBounds(r);
        }
        for (EdgeIterator it = edges(); it.hasNext(); it.next()) {
            getEdgeRealizer(it.current()).setBounds(r);
        }
        return r.width < 0 ? new Rectangle() : r.getBounds();
    }

    /** Updates every view that shows this graph. */
    public void refresh() {
        for (GraphView view : new ArrayList<>(views)) {
            view.updateView();
        }
    }

    void addView(GraphView view) {
        views.add(view);
    }

    /** Adds a listener that hears of every node whose frame changed. */
    public void addFrameListener(Consumer<Node> listener) {
        frameListeners.add(listener);
    }

    void frameChanged(Node v) {
        for (Consumer<Node> l : frameListeners) {
            l.accept(v);
        }
    }
}
