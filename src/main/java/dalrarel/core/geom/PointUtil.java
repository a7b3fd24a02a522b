package dalrarel.core.geom;

/**
 * Point helpers.
 */
public final class PointUtil {
    private PointUtil() {
    }

    /**
     * Returns the point of the segment from (ax, ay) to (bx, by) closest to (px, py).
     */
    public static PointDouble project(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        if (len2 == 0.0) {
            return new PointDouble(ax, ay);
        }
        double t = ((px - ax) * dx + (py - ay) * dy) / len2;
        t = Math.max(0.0, Math.min(1.0, t));
        return new PointDouble(ax + t * dx, ay + t * dy);
    }
}
