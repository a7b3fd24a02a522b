package view.layout.morph;

/**
 * Where an edge meets its node: an offset from the node's centre.
 */
public class Port {
    private double x;
    private double y;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** Sets the offset from the node's centre. */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
