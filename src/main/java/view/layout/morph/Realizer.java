package view.layout.morph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import dalrarel.core.base.Node;
import dalrarel.core.geom.DoubleBox;
import dalrarel.core.geom.OrientedBox;
import dalrarel.core.layout.NodeLayout;

/**
 * Base class of node realizers: the frame of a node (its upper left corner and size), its
 * colours and labels, painting and hit tests. The realizer is the node's layout in its graph.
 */
public abstract class Realizer implements NodeLayout {
    protected double x;
    protected double y;
    protected double width = 30;
    protected double height = 30;
    private Node node;
    private Color fillColor = new Color(204, 204, 255);
    private Color lineColor = Color.black;
    private final List<NodeLabel> labels = new ArrayList<>();

    protected Realizer() {
    }

    /** Takes the frame, the colours and copies of the labels of r. */
    protected Realizer(Realizer r) {
        x = r.getX();
        y = r.getY();
        width = r.getWidth();
        height = r.getHeight();
        fillColor = r.getFillColor();
        lineColor = r.getLineColor();
        for (int i = 0; i < r.getLabelCount(); i++) {
            addLabel((NodeLabel) r.getLabel(i).clone());
        }
    }

    /** Returns a new realizer of this kind that takes the state of r. */
    public abstract Realizer copy(Realizer r);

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

    public double getMaxX() {
        return getX() + getWidth();
    }

    public double getMaxY() {
        return getY() + getHeight();
    }

    public double getCenterX() {
        return getX() + 0.5 * getWidth();
    }

    public double getCenterY() {
        return getY() + 0.5 * getHeight();
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
        frameChanged();
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
        frameChanged();
    }

    public void setBounds(double x, double y, double width, double height) {
        setSize(width, height);
        setLocation(x, y);
    }

    /** Sets the frame; returns whether it changed. */
    public boolean setFrameBounds(double x, double y, double width, double height) {
        boolean changed = x != getX() || y != getY() || width != getWidth() || height != getHeight();
        setBounds(x, y, width, height);
        return changed;
    }

    public Rectangle2D.Double getFrame() {
        return new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight());
    }

    /** Adds this realizer's frame to r; an r with a negative width is empty and is replaced. */
    public void setFrame(Rectangle2D r) {
        unite(r, getX(), getY(), getWidth(), getHeight());
    }

    /** Adds this realizer's frame and the boxes of its labels to r. */
    public void setBounds(Rectangle2D r) {
        setFrame(r);
        for (int i = 0; i < getLabelCount(); i++) {
            unite(r, getLabel(i).getOrientedBox());
        }
    }

    public boolean containsPoint(double px, double py) {
        return getFrame().contains(px, py);
    }

    /**
     * Tells whether the segment from (x1, y1) to (x2, y2) crosses the frame's border, and stores
     * the crossing nearest to (x1, y1) in point.
     */
    public boolean isCrossedByLine(double x1, double y1, double x2, double y2, Point2D point) {
        double x0 = getX();
        double y0 = getY();
        double xm = getMaxX();
        double ym = getMaxY();
        double best = Double.POSITIVE_INFINITY;
        double dx = x2 - x1;
        double dy = y2 - y1;
        double[] ts = {dx != 0 ? (x0 - x1) / dx : -1, dx != 0 ? (xm - x1) / dx : -1,
                dy != 0 ? (y0 - y1) / dy : -1, dy != 0 ? (ym - y1) / dy : -1};
        for (int i = 0; i < ts.length; i++) {
            double t = ts[i];
            double px = x1 + t * dx;
            double py = y1 + t * dy;
            boolean onSide = i < 2 ? py >= y0 && py <= ym : px >= x0 && px <= xm;
            if (t >= 0 && t <= 1 && onSide && t < best) {
                best = t;
                if (point != null) {
                    point.setLocation(px, py);
                }
            }
        }
        return best <= 1;
    }

    public boolean isCrossedBy(double x1, double y1, double x2, double y2, Point2D point) {
        return isCrossedByLine(x1, y1, x2, y2, point);
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public Node getNode() {
        return node;
    }

    /** Binds this realizer to its node; the graph calls it. */
    public void setNode(Node node) {
        this.node = node;
    }

    public int getLabelCount() {
        return labels.size();
    }

    public NodeLabel getLabel(int index) {
        return labels.get(index);
    }

    /** Returns the first label, creating it when this realizer has none. */
    public NodeLabel getFirstLabel() {
        if (labels.isEmpty()) {
            addLabel(new NodeLabel());
        }
        return labels.get(0);
    }

    public void addLabel(NodeLabel label) {
        labels.add(label);
        label.setOwner(this);
    }

    /** Returns this realizer as a group node, or null when it shows no group. */
    public GroupNodeInterface getGroupNode() {
        return this instanceof GroupNodeInterface ? (GroupNodeInterface) this : null;
    }

    /** Paints the node; the graph renderer calls it. */
    public void paint(Graphics2D g) {
        paintContent(g);
    }

    /** Fills the frame, draws its border and paints the labels. */
    protected void paintContent(Graphics2D g) {
        Rectangle2D.Double frame = getFrame();
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fill(frame);
        }
        if (lineColor != null) {
            g.setColor(lineColor);
            g.draw(frame);
        }
        for (int i = 0; i < getLabelCount(); i++) {
            getLabel(i).paint(g);
        }
    }

    /** Called by a label of this realizer after it changed; subclasses react to it. */
    protected void onLabelChanged(NodeLabel label) {
    }

    public void write(ObjectOutputStream out) throws IOException {
        out.writeDouble(getX());
        out.writeDouble(getY());
        out.writeDouble(getWidth());
        out.writeDouble(getHeight());
        out.writeObject(fillColor);
        out.writeObject(lineColor);
        out.writeInt(getLabelCount());
        for (int i = 0; i < getLabelCount(); i++) {
            getLabel(i).write(out);
        }
    }

    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
        double rx = in.readDouble();
        double ry = in.readDouble();
        setBounds(rx, ry, in.readDouble(), in.readDouble());
        fillColor = (Color) in.readObject();
        lineColor = (Color) in.readObject();
        labels.clear();
        for (int i = in.readInt(); i > 0; i--) {
            NodeLabel label = new NodeLabel();
            label.read(in);
            addLabel(label);
        }
    }

    private void frameChanged() {
        if (node != null && node.getGraph() instanceof GraphModel) {
            ((GraphModel) node.getGraph()).frameChanged(node);
        }
    }

    static void unite(Rectangle2D r, OrientedBox box) {
        DoubleBox b = box.getBounds();
        unite(r, b.x, b.y, b.width, b.height);
    }

    /** Adds a box to r; an r with a negative width counts as empty and is replaced. */
    static void unite(Rectangle2D r, double x, double y, double w, double h) {
        if (r.getWidth() < 0) {
            r.setFrame(x, y, w, h);
        } else {
            r.add(new Rectangle2D.Double(x, y, w, h));
        }
    }
}
