/*
 * Holds an axis-parallel box as four public final doubles that cannot change after construction;
 * OrientedBox.getBounds returns one.
 */
package dalrarel.core.geom;

/**
 * An axis-parallel box with double coordinates.
 */
public final class DoubleBox {
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public DoubleBox(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
