package view.layout.morph;

import dalrarel.core.geom.PointDouble;

/**
 * A kind of {@link OffsetState}: creates states and resolves them to points.
 */
public interface OffsetStrategy {
    /** Creates a state of this kind for an end at the given point of the node realizer. */
    OffsetState createStateAt(Realizer realizer, PointDouble location);

    /** Returns the absolute point of an end in the given state. */
    PointDouble resolve(EdgeEnd edgeEnd, OffsetState state);
}
