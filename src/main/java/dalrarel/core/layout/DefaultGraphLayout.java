package dalrarel.core.layout;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A graph layout that a caller fills node by node and edge by edge. Its bounds cover the node
 * boxes. Asked for a node or edge that it does not hold, it throws a NullPointerException, on
 * which the morph's merged layout falls back to the graph's own layout.
 */
public class DefaultGraphLayout implements GraphLayout {
    private final Map<Object, NodeLayout> nodeLayouts = new HashMap<>();
    private final Map<Object, EdgeLayout> edgeLayouts = new HashMap<>();
    private final Map<Object, PortLayout[]> portLayouts = new HashMap<>();
    private final Map<Object, EdgeLabelLayout[]> labelLayouts = new HashMap<>();

    public void setNodeLayout(Object node, NodeLayout layout) {
        nodeLayouts.put(node, layout);
    }

    public void setEdgeLayout(Object edge, EdgeLayout layout) {
        edgeLayouts.put(edge, layout);
    }

    public void setPortLayouts(Object node, PortLayout... layouts) {
        portLayouts.put(node, layouts);
    }

    public void setLabelLayouts(Object edge, EdgeLabelLayout... layouts) {
        labelLayouts.put(edge, layouts);
    }

    public NodeLayout getNodeLayout(Object node) {
        return Objects.requireNonNull(nodeLayouts.get(node));
    }

    public EdgeLayout getEdgeLayout(Object edge) {
        return Objects.requireNonNull(edgeLayouts.get(edge));
    }

    public PortLayout[] getPortLayouts(Object node) {
        return portLayouts.get(node);
    }

    public EdgeLabelLayout[] getLabelLayouts(Object edge) {
        return labelLayouts.get(edge);
    }

    public Rectangle getBounds() {
        Rectangle2D.Double r = new Rectangle2D.Double(0, 0, -1, -1);
        for (NodeLayout nl : nodeLayouts.values()) {
            if (r.width < 0) {
                r.setFrame(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
            } else {
                r.add(new Rectangle2D.Double(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight()));
            }
        }
        return r.width < 0 ? new Rectangle() : r.getBounds();
    }
}
