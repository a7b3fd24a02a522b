package view.layout.morph;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A collection of reusable "scratch" objects.
 * Objects of this type are thread local.
 */
class ThreadScratch {

    /** Thread local object instances for this class. */
    static final ThreadLocal perThread = new ThreadLocal() {
        // Each thread gets its own instance on its first getCurrent call, Swing components
        // included. The fields need no locking but must never be handed to another thread.
        public Object initialValue() {
            return new ThreadScratch();
        }
    };

    /** A scratch AffineTransform. */
    public final AffineTransform transform = new AffineTransform();

    /** A float buffer of length six. */
    public final float[] matrixValues = new float[6];

    /** A scratch HTML editor pane. */
    public final JEditorPane htmlPane = new JEditorPane("text/html", "");

    /** A scratch label. */
    public final JLabel label = new RenderLabel();

    /**
     * A scratch panel.
     */
    public final JPanel panel = new JPanel();

    /**
     * Scratch fields are reused without reset. Callers set every value they read and must not keep
     * one across a call that may use the same scratch object.
     */
    public final Point2D.Double tmpPoint = new Point2D.Double();
    public final Point2D.Double tmpPoint2 = new Point2D.Double();
    public final Point2D.Double tmpPoint3 = new Point2D.Double();

    public final Rectangle2D.Double tmpRect = new Rectangle2D.Double();
    public final Rectangle2D.Double tmpRect2 = new Rectangle2D.Double();

    public final Line2D.Double tmpLine = new Line2D.Double();

    public final Ellipse2D.Double tmpEllipse = new Ellipse2D.Double();

    /**
     * Room for one x, y pair.
     */
    public final double[] tmpCoords = new double[2];

    /** A {@link WorkBuffer} for general use. */
    public final WorkBuffer scratchA = new WorkBuffer();

    /** Another {@link WorkBuffer} for general use. */
    public final WorkBuffer scratchB = new WorkBuffer();

    /**
     * Returns the scratch instance of the current thread.
     */
    public static ThreadScratch getCurrent() {
        return (ThreadScratch)perThread.get();
    }
}
