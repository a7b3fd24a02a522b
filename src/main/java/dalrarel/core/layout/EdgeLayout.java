package dalrarel.core.layout;

import dalrarel.core.geom.PointDouble;

/**
 * The path of an edge: its end points as offsets from the centres of its end nodes, and its
 * bends in absolute coordinates.
 */
public interface EdgeLayout {
    PointDouble getSourcePoint();

    PointDouble getTargetPoint();

    int getBendCount();

    PointDouble getBendPoint(int index);
}
