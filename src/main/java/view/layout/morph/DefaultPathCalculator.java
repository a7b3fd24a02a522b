package view.layout.morph;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import dalrarel.layout.util.ListCell;

/**
 * The default style's path: a polyline from the source point through the bends to the target
 * point.
 */
public class DefaultPathCalculator implements StyledRealizer.PathCalculator {
    public byte calculatePath(BaseRealizer realizer, RealizerContext context, GeneralPath path, Point2D source, Point2D target) {
        path.reset();
        if (source == null || target == null) {
            return 0;
        }
        path.moveTo(source.getX(), source.getY());
        for (ListCell c = context.getBends(); c != null; c = c.getNext()) {
            Bend b = (Bend) c.getValue();
            path.lineTo(b.getX(), b.getY());
        }
        path.lineTo(target.getX(), target.getY());
        return 1;
    }
}
