package dalrarel.graph.model;

import java.awt.Shape;

/**
 * The outline of a node figure.
 */
public interface FigureShape extends Shape {
}
