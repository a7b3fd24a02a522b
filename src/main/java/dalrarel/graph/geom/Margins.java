package dalrarel.graph.geom;

import java.awt.Insets;

/**
 * Margins with double values on the four sides of a box.
 */
public class Margins {
    public double top;
    public double left;
    public double bottom;
    public double right;

    public Margins(double top, double bottom, double left, double right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    public Margins(Insets insets) {
        this(insets.top, insets.bottom, insets.left, insets.right);
    }
}
