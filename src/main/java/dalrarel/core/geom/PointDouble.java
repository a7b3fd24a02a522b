/*
 * Holds an immutable point readable through public fields or getters. Equality compares both
 * coordinates with == and no tolerance, so a point with a NaN coordinate never equals any point,
 * itself included.
 */
package dalrarel.core.geom;

/**
 * An immutable point with double coordinates.
 */
public final class PointDouble {
    public final double x;
    public final double y;

    public PointDouble(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public boolean equals(Object o) {
        return o instanceof PointDouble && ((PointDouble) o).x == x && ((PointDouble) o).y == y;
    }

    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
