/*
 * Holds an edge path fixed at construction: two end points and an array of bends, read back by
 * index.
 */
package dalrarel.core.layout;

import dalrarel.core.geom.PointDouble;

/**
 * An edge path that holds its own values.
 */
public class DefaultEdgeLayout implements EdgeLayout {
    private final PointDouble source;
    private final PointDouble target;
    private final PointDouble[] bends;

    public DefaultEdgeLayout(PointDouble source, PointDouble target, PointDouble... bends) {
        this.source = source;
        this.target = target;
        // Cloning the varargs array means later writes to the caller's array do not change the
        // bends; the immutable points themselves are shared.
        this.bends = bends.clone();
    }

    public PointDouble getSourcePoint() {
        return source;
    }

    public PointDouble getTargetPoint() {
        return target;
    }

    public int getBendCount() {
        return bends.length;
    }

    public PointDouble getBendPoint(int index) {
        return bends[index];
    }
}
