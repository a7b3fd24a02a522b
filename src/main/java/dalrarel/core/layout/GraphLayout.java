package dalrarel.core.layout;

import java.awt.Rectangle;

/**
 * The geometry of a graph: node boxes, edge paths and the layouts of node and edge labels, each
 * looked up by its node or edge.
 */
public interface GraphLayout {
    NodeLayout getNodeLayout(Object node);

    EdgeLayout getEdgeLayout(Object edge);

    /** Returns the layouts of the node's labels, or null when there are none. */
    PortLayout[] getPortLayouts(Object node);

    /** Returns the layouts of the edge's labels, or null when there are none. */
    EdgeLabelLayout[] getLabelLayouts(Object edge);

    Rectangle getBounds();
}
