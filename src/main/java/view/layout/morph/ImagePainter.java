package view.layout.morph;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import dalrarel.core.base.EdgeIterator;
import dalrarel.core.base.NodeIterator;

/**
 * Paints a whole graph into a Graphics2D in world coordinates, for example as the scaled
 * preview of a folded group's content.
 */
public class ImagePainter {
    /** Paints the graph in full, as a view does. */
    public void paint(Graphics2D g, GraphModel graph) {
        new DefaultGraphRenderer().paint(g, graph);
    }

    /** Paints the graph sloppily: node frames filled, edges as straight lines, no labels. */
    public void paintSloppy(Graphics2D g, GraphModel graph) {
        for (EdgeIterator it = graph.edges(); it.hasNext(); it.next()) {
            BaseRealizer r = graph.getEdgeRealizer(it.current());
            Point2D s = r.sourceLocation();
            Point2D t = r.targetLocation();
            g.setColor(r.getLineColor());
            g.draw(new Line2D.Double(s, t));
        }
        for (NodeIterator it = graph.nodes(); it.hasNext(); it.next()) {
            Realizer r = graph.getNodeRealizer(it.current());
            if (r.getFillColor() != null) {
                g.setColor(r.getFillColor());
                g.fill(r.getFrame());
            }
        }
    }
}
