package view.layout.morph;

import java.awt.Graphics2D;

/**
 * The graph renderer of a view: paints the nodes and edges of a graph in world coordinates.
 */
public interface GraphRenderer {
    void paint(Graphics2D gfx, GraphModel graph);
}
