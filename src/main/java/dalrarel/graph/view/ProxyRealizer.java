/*
 * Wraps a fixed array of node realizers and forwards the frame, labels, painting, hit tests and
 * persistence to the one shown, which is the first at the start. setRealizer switches the shown
 * realizer and records in the swapped flag whether it changed. GroupHierarchy unwraps this class
 * to reach a group realizer and mark it for a new layout.
 */
package dalrarel.graph.view;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import dalrarel.core.base.Node;
import view.layout.morph.NodeLabel;
import view.layout.morph.Realizer;

/**
 * A node realizer that shows one of several realizers, at first the first: its frame, labels,
 * painting, hit tests and persistence are those of the realizer shown. The swapped flag tells
 * whether the last {@link #setRealizer} changed the realizer shown.
 */
public class ProxyRealizer extends Realizer {
    private final Realizer[] realizers;
    private Realizer current;
    private boolean swapped;

    public ProxyRealizer(Realizer... realizers) {
        // Cloning means the caller cannot later replace wrapped realizers. An empty array throws
        // ArrayIndexOutOfBoundsException on the next line.
        this.realizers = realizers.clone();
        current = realizers[0];
    }

    /**
     * Copies each wrapped realizer in order, passing the same argument to each. The new proxy
     * therefore shows its first copy with the flag cleared, whichever realizer this one shows.
     */
    public Realizer copy(Realizer r) {
        Realizer[] copies = new Realizer[realizers.length];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = realizers[i].copy(r);
        }
        return new ProxyRealizer(copies);
    }

    public Realizer getRealizer(int index) {
        return realizers[index];
    }

    /** Returns the realizer shown. */
    public Realizer getRealizer() {
        return current;
    }

    /** Shows the given realizer. */
    public void setRealizer(Realizer realizer) {
        // Compares by identity, so passing the realizer already shown clears the flag. The
        // realizer passed in also receives this proxy's node.
        swapped = realizer != current;
        current = realizer;
        realizer.setNode(getNode());
    }

    public boolean isSwapped() {
        return swapped;
    }

    public void setSwapped(boolean swapped) {
        this.swapped = swapped;
    }

    public void setNode(Node node) {
        // Besides the superclass, every wrapped realizer receives the node, whether it is shown or
        // not.
        super.setNode(node);
        for (Realizer r : realizers) {
            r.setNode(node);
        }
    }

    public double getX() {
        return current.getX();
    }

    public double getY() {
        return current.getY();
    }

    public double getWidth() {
        return current.getWidth();
    }

    public double getHeight() {
        return current.getHeight();
    }

    public void setLocation(double x, double y) {
        current.setLocation(x, y);
    }

    public void setSize(double width, double height) {
        current.setSize(width, height);
    }

    public Rectangle2D.Double getFrame() {
        return current.getFrame();
    }

    public void setFrame(Rectangle2D r) {
        current.setFrame(r);
    }

    public void setBounds(Rectangle2D r) {
        current.setBounds(r);
    }

    public boolean containsPoint(double px, double py) {
        return current.containsPoint(px, py);
    }

    public int getLabelCount() {
        return current.getLabelCount();
    }

    public NodeLabel getLabel(int index) {
        return current.getLabel(index);
    }

    public void paint(Graphics2D g) {
        current.paint(g);
    }

    /**
     * Only the shown realizer is written, and read mirrors this. Reading back therefore needs the
     * same realizer shown as when the data was written.
     */
    public void write(ObjectOutputStream out) throws IOException {
        current.write(out);
    }

    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
        current.read(in);
    }
}
