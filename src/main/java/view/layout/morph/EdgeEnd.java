package view.layout.morph;

import java.util.Objects;

import dalrarel.core.geom.PointDouble;

/**
 * The source or target end of an edge realizer, with the state that says where it lies. Until
 * a state is set, the end lies at its port's offset from the node's centre.
 */
public final class EdgeEnd {
    /** The default kind of state: an offset from the node's centre. */
    private static final OffsetStrategy CENTRE_OFFSET = new OffsetStrategy() {
        public OffsetState createStateAt(Realizer realizer, PointDouble location) {
            return new CentreOffset(location.getX() - realizer.getCenterX(), location.getY() - realizer.getCenterY());
        }

        public PointDouble resolve(EdgeEnd edgeEnd, OffsetState state) {
            CentreOffset offset = (CentreOffset) state;
            Realizer owner = edgeEnd.getNodeRealizer();
            return new PointDouble(owner.getCenterX() + offset.dx, owner.getCenterY() + offset.dy);
        }
    };

    private final BaseRealizer realizer;
    private final boolean source;
    private OffsetState state;

    EdgeEnd(BaseRealizer realizer, boolean source) {
        this.realizer = realizer;
        this.source = source;
    }

    public static EdgeEnd source(BaseRealizer realizer) {
        return realizer.sourceEnd;
    }

    public static EdgeEnd target(BaseRealizer realizer) {
        return realizer.targetEnd;
    }

    public OffsetState getState() {
        if (state == null) {
            Port port = source ? realizer.getSourceAnchor() : realizer.getTargetAnchor();
            state = new CentreOffset(port.getX(), port.getY());
        }
        return state;
    }

    public void setState(OffsetState state) {
        this.state = Objects.requireNonNull(state);
    }

    public Realizer getNodeRealizer() {
        return source ? realizer.getSourceRealizer() : realizer.getTargetRealizer();
    }

    /** Returns the absolute point of this end. */
    public PointDouble getPoint() {
        OffsetState s = getState();
        return s.getStrategy().resolve(this, s);
    }

    private static final class CentreOffset implements OffsetState {
        final double dx;
        final double dy;

        CentreOffset(double dx, double dy) {
            this.dx = dx;
            this.dy = dy;
        }

        public OffsetStrategy getStrategy() {
            return CENTRE_OFFSET;
        }
    }
}
