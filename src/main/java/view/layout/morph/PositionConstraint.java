package view.layout.morph;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import dalrarel.graph.util.Comparisons;

/**
 * Base class for position constraint support of Node objects.
 * This class represents a horizontal or vertical constraint on a
 * Node's position.
 */
public abstract class PositionConstraint implements Comparable {
	/** Can be used to define an X-Axis constraint. */
	public static final byte X_AXIS = 1;
    /** Can be used to define a Y-Axis constraint. */
	public static final byte Y_AXIS = 1 << 1;
    /** Can be used to define position along both, the X-Axis and the Y-Axis. */
	public static final byte BOTH_AXES = (1<<0) | (1<<1);
    /** Can be used to define neither a X-Axis nor a Y-Axis constraint. */
	public static final byte NO_AXES = (1<<0) & ~(1<<0);
	/** Special no-op instance of this class. */
	public static final PositionConstraint NOOP = new PositionConstraint(0, new Drawable() {
		public void paint(Graphics2D graphics) {}
		// A negative width and height give an empty rectangle, so the no-op painter claims no
		// area.
		public Rectangle getBounds() { return new Rectangle(0,0, -1,-1); }
		})
	{
		// Leaves pos untouched and passes previousAxes through, so NOOP in a chain never changes
		// the result.
		public byte applyTo(Realizer node, Point2D.Double pos, byte previousAxes) {
		    return previousAxes;
		}

		public boolean isSatisfiedBy(Realizer node, Realizer target, byte previousAxes) {
			// Never reports satisfaction, whatever the nodes.
			return false;
		}
	};
	/**
	 * Used for ordering in compareTo. The value a node is moved to comes from the subclass;
	 * FixedAxisConstraint keeps it separately as alignValue.
	 */
	private double coordinate;
	private Drawable painter;
	private Object userObject;

    /**
     * Constructs a position constraint instance that constrains either the
     * X coordinate or Y coordinate of a Node depending on the implementation
     * of #applyTo().
     * This constructor is implemented by passing a <code>null</code> value
     * as the optional painter argument to the constructor that accepts such
     * an argument in its signature.
     *
     * @param coordinate the X coordinate or Y coordinate a Node should have after
     * layout depending on the implementation of #applyTo().
     * @see #PositionConstraint(double, Drawable)
     */
	protected PositionConstraint(double coordinate) {
		this(coordinate, null);
	}

    /**
     * Constructs a position constraint instance that has a particular native coordinate value
     * and is able to draw a painter for visualizations.
     *
     * @param coordinate The native coordinate of this position constraint. The actual semantics
     * depend on the implementation of #applyTo().
     * @param painter The painter that is able to visualize this position constraint.
     */
	protected PositionConstraint(double coordinate, Drawable painter) {
		this(coordinate, painter, null);
	}

    /**
     * Constructs a position constraint instance that has a particular native coordinate value,
     * is able to draw a painter for visualizations, and carries a user-defined object.
     *
     * @param coordinate The native coordinate of this position constraint. The actual semantics
     * depend on the implementation of #applyTo().
     * @param painter The painter that is able to visualize this position constraint.
     * @param userObject The user-defined object to associate with this position constraint.
     */
	protected PositionConstraint(double coordinate, Drawable painter, Object userObject) {
		this.coordinate = coordinate;
		// painter is never null after construction; a missing one becomes NOOP's empty painter,
		// whose getter ignores its arguments. NOOP itself passes a non-null painter, so this
		// branch never reads NOOP while NOOP is still being built.
		this.painter = (painter != null ? painter : NOOP.getPainter(null, null));
		this.userObject = userObject;
	}


    /**
     * Returns the object of any type that was attached as a legend as to why
     * this particular constraint is being used.
     */
    public Object getUserObject(){
        return userObject;
    }

    /**
     * Attaches an object of any type as a legend as to why this particular
     * constraint is being used.
     */
    protected void setUserObject(Object userObject){
        this.userObject = userObject;
    }

	/**
	 * Returns the coordinate interpreted by this constraint.
	 */
	public double getCoordinate() {
		return coordinate;
	}

	/**
	 * <p>Applies the constraint to a Node coordinate.
	 * If this constraint implements for example an X-Axis constraint,
	 * it is expected to set the specified <code>pos.x</code> coordinate accordingly
	 * and to return an OR-combination of the specified <code>previousAxes</code> with
	 * {@link #X_AXIS}. The newly computed axes spec is then expected to be used in consecutive
	 * invocations of this method.</p>
	 * <p>The reason for this abstraction is to share a common
	 * interface for both, single- and bi-dimensional position constraint
	 * implementations.</p>
	 * @param node The node to apply the constraint onto.
	 * @param pos A point instance that will hold the new node position after this
	 * method has been called.
	 * @param previousAxes An OR-combination of the axes for which constraints have already been applied.
	 * @return An OR-combination of the specified <code>previousAxes</code> and all axes for
	 * which constraints have been satisfied by this method.
	 * @see #X_AXIS
	 * @see #Y_AXIS
	 * @see #BOTH_AXES
	 * @see #NO_AXES
	 */
	public abstract byte applyTo(Realizer node, Point2D.Double pos, byte previousAxes);

	/**
	 * Determines whether the specified target node satisfies this constraint.
	 * @return true, if <code>target</code> lies at the position prescribed by
	 * this constraint, false otherwise.
	 */
	public abstract boolean isSatisfiedBy(Realizer source, Realizer target, byte axes);

	public int compareTo(Object o) {
		// Orders by coordinate alone. Constraints on different axes or with different align values
		// compare as 0 when their coordinates match. A non-PositionConstraint argument throws
		// ClassCastException.
		PositionConstraint other = (PositionConstraint)o;
		return Comparisons.compare(getCoordinate(), other.getCoordinate());
	}

	/**
	 * Returns a painter that visualizes this constraint in the given view
	 * for the specified node. Implementations may return
	 * different visualizations based on the actual state of node.
	 */
	public Drawable getPainter(ViewContext view, Realizer node) {
		return painter;
	}

	/**
	 * Creates a PositionConstraint instance that constraints either the
	 * x coordinate (xAxis == true) or y coordinate (xAxis == false)
	 * to be aligned with <code>alignValue</code>.
	 */
	public static PositionConstraint createAligned(double coordinate, Drawable painter, boolean xAxis, double alignValue) {
		// Both overloads build a FixedAxisConstraint; this one leaves the user object null.
		return new FixedAxisConstraint(coordinate, painter, xAxis, alignValue, null);
	}

	/**
	 * Creates a PositionConstraint instance that constraints either the
	 * x coordinate (xAxis == true) or y coordinate (xAxis == false)
	 * to be aligned with <code>alignValue</code>.
	 * @param userObject used to define the reason of this constraint
	 */
	public static PositionConstraint createAligned(double coordinate, Drawable painter, boolean xAxis, double alignValue, Object userObject) {
		return new FixedAxisConstraint(coordinate, painter, xAxis, alignValue, userObject);
	}

	/**
	 * Default implementation for PositionConstraint that defines a fixed
	 * coordinate on either the x or y axis.
	 */
	static class FixedAxisConstraint extends PositionConstraint  {
		/**
		 * True constrains x and false constrains y; the other coordinate stays as pos holds it.
		 */
		private final boolean alignX;
		private final double alignValue;

		public FixedAxisConstraint(double coordinate, Drawable painter, boolean xAxis, double alignValue, Object userObject) {
			super(coordinate, painter, userObject);
			alignX = xAxis;
			this.alignValue = alignValue;
		}

		public byte applyTo(Realizer node, Point2D.Double pos, byte previousAxes) {
			if(alignX) {
				pos.x = alignValue;
				// Axis flags are bits: X_AXIS 1, Y_AXIS 2, BOTH_AXES 3, NO_AXES 0. OR keeps flags
				// from earlier constraints, so Y_AXIS passed in returns 3 here.
				return (byte)(previousAxes | X_AXIS);
			} else {
				pos.y = alignValue;
				return (byte)(previousAxes | Y_AXIS);
			}
		}

		public boolean isSatisfiedBy(Realizer source, Realizer target, byte axes) {
			if(alignX) {
				// Exact double equality, so any rounding error counts as unsatisfied. source and
				// axes are ignored.
				return target.x == alignValue;
			} else {
				return target.y == alignValue;
			}
		}
	}
}
