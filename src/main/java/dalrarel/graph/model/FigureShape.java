package dalrarel.graph.model;

/**
 * The outline of a node figure, as its renderer gives it; it has no members of its own.
 */
public interface FigureShape {
}
