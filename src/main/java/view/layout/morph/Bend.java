package view.layout.morph;

/**
 * A bend of an edge realizer, in absolute coordinates.
 */
public class Bend {
    private double x;
    private double y;
    private boolean boundsRelevant = true;
    BaseRealizer owner;

    public Bend(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** Moves the bend by the given amounts. */
    public void moveBy(double dx, double dy) {
        setLocation(x + dx, y + dy);
    }

    /** Moves the bend to the given point. */
    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
        if (owner != null) {
            owner.setDirty();
        }
    }

    /** Tells whether the bend counts for the bounds of a realizer that counts only such bends. */
    public boolean isBoundsRelevant() {
        return boundsRelevant;
    }

    public void setBoundsRelevant(boolean boundsRelevant) {
        this.boundsRelevant = boundsRelevant;
    }
}
