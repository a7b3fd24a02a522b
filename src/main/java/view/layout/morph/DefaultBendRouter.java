package view.layout.morph;

import java.awt.geom.Point2D;

import dalrarel.layout.util.ListCell;

/**
 * The default style's bends: stored in the realizer's context, inserted, removed and moved as
 * asked.
 */
public class DefaultBendRouter implements StyledRealizer.BendRouter {
    /** How far from a bend, in each direction, a point still finds it. */
    private static final double REACH = 3;

    public int countBends(BaseRealizer realizer) {
        return realizer.getFixedBendCount();
    }

    /** Inserts steps bends evenly spaced between before and after (null: the edge's ends). */
    public void insertBend(BaseRealizer realizer, RealizerContext context, Bend before, Bend after, int steps) {
        Point2D from = before != null ? new Point2D.Double(before.getX(), before.getY()) : realizer.sourceLocation();
        Point2D to = after != null ? new Point2D.Double(after.getX(), after.getY()) : realizer.targetLocation();
        for (int k = 1; k <= steps; k++) {
            double t = (double) k / (steps + 1);
            context.insertBefore(new Bend(from.getX() + t * (to.getX() - from.getX()),
                    from.getY() + t * (to.getY() - from.getY())), after);
        }
    }

    public Bend removeBend(BaseRealizer realizer, RealizerContext context, Bend bend) {
        return context.remove(bend) ? bend : null;
    }

    /** Inserts a bend at (x, y) before bendBefore (null: at the end); none when steps is below 1. */
    public Bend insertBendAt(BaseRealizer realizer, RealizerContext context, double x, double y, Bend bendBefore, int steps) {
        if (steps < 1) {
            return null;
        }
        Bend bend = new Bend(x, y);
        context.insertBefore(bend, bendBefore);
        return bend;
    }

    public Bend findBendAt(BaseRealizer realizer, RealizerContext context, double x, double y) {
        for (ListCell c = context.getBends(); c != null; c = c.getNext()) {
            Bend b = (Bend) c.getValue();
            if (Math.abs(b.getX() - x) <= REACH && Math.abs(b.getY() - y) <= REACH) {
                return b;
            }
        }
        return null;
    }

    public void moveBend(BaseRealizer realizer, RealizerContext context, Bend bend, double x, double y) {
        bend.setLocation(x, y);
    }
}
