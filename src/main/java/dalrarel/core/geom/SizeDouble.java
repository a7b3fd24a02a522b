package dalrarel.core.geom;

/**
 * An immutable size with double width and height.
 */
public final class SizeDouble {
    private final double width;
    private final double height;

    public SizeDouble(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
