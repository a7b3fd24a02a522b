package view.layout.morph;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import dalrarel.layout.util.ListCell;

/**
 * The default style's path: a polyline from the source point through the bends to the target
 * point, each end cut where the path leaves its node's frame.
 */
public class DefaultPathCalculator implements StyledRealizer.PathCalculator {
    public byte calculatePath(BaseRealizer realizer, RealizerContext context, GeneralPath path, Point2D source, Point2D target) {
        path.reset();
        if (source == null || target == null) {
            return 0;
        }
        ListCell first = context.getBends();
        Bend last = realizer.getLastBend();
        Point2D next = first == null ? target : point((Bend) first.getValue());
        Point2D previous = last == null ? source : point(last);
        Point2D start = clip(realizer.getSourceRealizer(), next, source);
        Point2D end = clip(realizer.getTargetRealizer(), previous, target);
        path.moveTo(start.getX(), start.getY());
        for (ListCell c = first; c != null; c = c.getNext()) {
            Bend b = (Bend) c.getValue();
            path.lineTo(b.getX(), b.getY());
        }
        path.lineTo(end.getX(), end.getY());
        return 1;
    }

    private static Point2D point(Bend bend) {
        return new Point2D.Double(bend.getX(), bend.getY());
    }

    /** Returns where the segment from outside to the anchor enters the node, or the anchor. */
    private static Point2D clip(Realizer node, Point2D outside, Point2D anchor) {
        Point2D.Double crossing = new Point2D.Double();
        return node != null && node.isCrossedByLine(outside.getX(), outside.getY(), anchor.getX(), anchor.getY(), crossing)
                ? crossing : anchor;
    }
}
