/*
 * Holds a mutable box that can be turned about its centre, and derives its axis-parallel bounds
 * from position, size and angle. Position, size and angle are set separately, and the copy
 * constructor takes all five. Equality compares all five values, while the hash leaves out the
 * angle, so boxes that differ only in angle share a hash.
 */
package dalrarel.core.geom;

/**
 * A box with a position (its upper left corner before rotation), a size and an angle in radians
 * by which it is turned about its centre.
 */
public final class OrientedBox {
    private double x;
    private double y;
    private double width;
    private double height;
    private double angle;

    public OrientedBox(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public OrientedBox(OrientedBox box) {
        this(box.x, box.y, box.width, box.height);
        angle = box.angle;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getAngle() {
        return angle;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public SizeDouble getWidthOf() {
        return new SizeDouble(width, height);
    }

    /** Returns the axis-parallel bounds of the turned box. */
    public DoubleBox getBounds() {
        // Absolute values keep w and h nonnegative for any sign or quadrant of the angle. For a 4
        // by 2 box at (0, 0) turned a quarter turn, cos is about 0 and sin is 1, so w is 2 and h
        // is 4. The bounds then start at (1, -1), which keeps the centre at (2, 1).
        double cos = Math.abs(Math.cos(angle));
        double sin = Math.abs(Math.sin(angle));
        double w = width * cos + height * sin;
        double h = width * sin + height * cos;
        return new DoubleBox(x + 0.5 * (width - w), y + 0.5 * (height - h), w, h);
    }

    public boolean equals(Object o) {
        if (!(o instanceof OrientedBox)) {
            return false;
        }
        OrientedBox b = (OrientedBox) o;
        return b.x == x && b.y == y && b.width == width && b.height == height && b.angle == angle;
    }

    public int hashCode() {
        return (int) (Double.doubleToLongBits(x) ^ 31 * Double.doubleToLongBits(y)
                ^ 17 * Double.doubleToLongBits(width) ^ 7 * Double.doubleToLongBits(height));
    }

    public String toString() {
        return "OrientedBox[" + x + ", " + y + ", " + width + "x" + height + ", " + angle + "]";
    }
}
