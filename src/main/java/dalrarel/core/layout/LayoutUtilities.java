package dalrarel.core.layout;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeIterator;
import dalrarel.core.base.NodeIterator;
import dalrarel.core.geom.PointDouble;
import view.layout.morph.BaseRealizer;
import view.layout.morph.GraphModel;
import view.layout.morph.Realizer;

/**
 * Layout helpers.
 */
public final class LayoutUtilities {
    private LayoutUtilities() {
    }

    /**
     * Writes a layout into the realizers of a graph: every node's frame, and every edge's end
     * offsets and bends, which are added or removed until their number matches.
     */
    public static void apply(GraphModel graph, GraphLayout layout) {
        for (NodeIterator it = graph.nodes(); it.hasNext(); it.next()) {
            NodeLayout nl = layout.getNodeLayout(it.current());
            Realizer r = graph.getNodeRealizer(it.current());
            r.setSize(nl.getWidth(), nl.getHeight());
            r.setLocation(nl.getX(), nl.getY());
        }
        for (EdgeIterator it = graph.edges(); it.hasNext(); it.next()) {
            Edge e = it.current();
            EdgeLayout el = layout.getEdgeLayout(e);
            BaseRealizer r = graph.getEdgeRealizer(e);
            r.getSourceAnchor().setPosition(el.getSourcePoint().getX(), el.getSourcePoint().getY());
            r.getTargetAnchor().setPosition(el.getTargetPoint().getX(), el.getTargetPoint().getY());
            int n = el.getBendCount();
            while (r.getBendCount() > n && r.removeBend(r.getLastBend()) != null) {
                // removed one
            }
            while (r.getBendCount() < n && r.appendBend(0, 0) != null) {
                // added one
            }
            for (int i = 0; i < Math.min(n, r.getBendCount()); i++) {
                PointDouble p = el.getBendPoint(i);
                r.moveBend(r.getBend(i), p.getX(), p.getY());
            }
        }
    }
}
