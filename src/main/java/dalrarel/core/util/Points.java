package dalrarel.core.util;

import java.awt.geom.Point2D;

import dalrarel.core.geom.PointDouble;

/**
 * Conversions between AWT points and {@link PointDouble}.
 */
public final class Points {
    private Points() {
    }

    public static PointDouble toPoint(Point2D p) {
        return new PointDouble(p.getX(), p.getY());
    }
}
