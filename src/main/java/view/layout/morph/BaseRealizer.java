package view.layout.morph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import dalrarel.core.base.Edge;
import dalrarel.core.geom.PointDouble;
import dalrarel.core.layout.EdgeLayout;

/**
 * Base class of edge realizers: the source and target anchors, the bends (in its
 * {@link RealizerContext}), the path through them, labels, painting, hit tests and persistence.
 * The realizer is the edge's layout in its graph. Its path is recomputed by {@link #update()}
 * whenever it is dirty: after a change of its bends, or when an end has moved.
 */
public class BaseRealizer implements EdgeLayout {
    /** Flag bits: painted at all, path valid, all bends count for the bounds, selected. */
    static final int VISIBLE = 1;
    static final int PATH_VALID = 2;
    static final int ALL_BEND_BOUNDS = 4;
    static final int SELECTED = 8;

    private static final DefaultBendRouter BENDS = new DefaultBendRouter();
    private static final DefaultPathCalculator PATHS = new DefaultPathCalculator();

    protected int flags = VISIBLE | ALL_BEND_BOUNDS;
    protected final RealizerContext context = new RealizerContext(this);
    protected final GeneralPath path = new GeneralPath();
    final EdgeEnd sourceEnd = new EdgeEnd(this, true);
    final EdgeEnd targetEnd = new EdgeEnd(this, false);
    private final Port sourcePort = new Port();
    private final Port targetPort = new Port();
    private final List<EdgeLabel> labels = new ArrayList<>();
    private Color lineColor = Color.black;
    private GraphModel graph;
    private Edge edge;
    private boolean dirty = true;
    /** The end points of the last update. */
    private final double[] lastEnds = new double[4];

    public BaseRealizer() {
    }

    /** Takes the flags, colour, anchors, bends and copies of the labels of base. */
    protected void initializeFrom(BaseRealizer base) {
        flags = base.flags;
        lineColor = base.lineColor;
        sourcePort.setPosition(base.sourcePort.getX(), base.sourcePort.getY());
        targetPort.setPosition(base.targetPort.getX(), base.targetPort.getY());
        for (BendCursor c = base.getBendCursor(); c.hasNext(); c.next()) {
            context.insertBefore(new Bend(c.current().getX(), c.current().getY()), null);
        }
        for (int i = 0; i < base.getLabelCount(); i++) {
            addLabel(new EdgeLabel(base.getLabel(i)));
        }
        setDirty();
    }

    /** Returns a new realizer of this kind that takes the state of parent. */
    public BaseRealizer cloneRealizer(BaseRealizer parent) {
        BaseRealizer r = new BaseRealizer();
        r.initializeFrom(parent);
        return r;
    }

    void bind(GraphModel graph, Edge edge) {
        this.graph = graph;
        this.edge = edge;
        setDirty();
    }

    public Edge getEdge() {
        return edge;
    }

    public Realizer getSourceRealizer() {
        return graph == null ? null : graph.getNodeRealizer(edge.getSource());
    }

    public Realizer getTargetRealizer() {
        return graph == null ? null : graph.getNodeRealizer(edge.getTarget());
    }

    public Port getSourceAnchor() {
        return sourcePort;
    }

    public Port getTargetAnchor() {
        return targetPort;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public boolean isSelected() {
        return (flags & SELECTED) != 0;
    }

    public void setSelected(boolean selected) {
        flags = selected ? flags | SELECTED : flags & ~SELECTED;
    }

    /** Whether the realizer paints itself as selected on g. */
    protected boolean isSelected(BaseRealizer realizer, Graphics2D g) {
        return realizer.isSelected();
    }

    // the edge layout: end offsets from the node centres, and the bends

    public PointDouble getSourcePoint() {
        return new PointDouble(sourcePort.getX(), sourcePort.getY());
    }

    public PointDouble getTargetPoint() {
        return new PointDouble(targetPort.getX(), targetPort.getY());
    }

    public int getBendCount() {
        return context.size();
    }

    /** Returns the number of bends stored in this realizer. */
    public int getFixedBendCount() {
        return context.size();
    }

    public PointDouble getBendPoint(int index) {
        Bend b = getBend(index);
        return new PointDouble(b.getX(), b.getY());
    }

    public Bend getBend(int index) {
        return context.get(index);
    }

    public Bend getLastBend() {
        return context.size() == 0 ? null : context.get(context.size() - 1);
    }

    public BendCursor getBendCursor() {
        return new BendCursor(context.getBends());
    }

    // bend editing

    public Bend appendBend(double x, double y) {
        return insertBendAt(x, y, null, 1);
    }

    /** Inserts a bend at (x, y) before bendBefore (null: at the end). */
    public Bend insertBendAt(double x, double y, Bend bendBefore, int steps) {
        return BENDS.insertBendAt(this, context, x, y, bendBefore, steps);
    }

    /** Inserts steps bends evenly between two bends (null: the source or target end). */
    public void insertBend(Bend before, Bend after, int steps) {
        BENDS.insertBend(this, context, before, after, steps);
    }

    public Bend removeBend(Bend bend) {
        return BENDS.removeBend(this, context, bend);
    }

    public void moveBend(Bend bend, double x, double y) {
        BENDS.moveBend(this, context, bend, x, y);
    }

    public Bend findBendAt(double x, double y) {
        return BENDS.findBendAt(this, context, x, y);
    }

    // the path

    void setDirty() {
        dirty = true;
    }

    /** Whether the path must be recomputed: after a change, or when an end has moved. */
    public boolean isDirty() {
        if (dirty) {
            return true;
        }
        Point2D s = sourceLocation();
        Point2D t = targetLocation();
        return s.getX() != lastEnds[0] || s.getY() != lastEnds[1] || t.getX() != lastEnds[2] || t.getY() != lastEnds[3];
    }

    /** Recomputes the path from the current end points and bends. */
    public void update() {
        Point2D s = sourceLocation();
        Point2D t = targetLocation();
        dirty = false;
        lastEnds[0] = s.getX();
        lastEnds[1] = s.getY();
        lastEnds[2] = t.getX();
        lastEnds[3] = t.getY();
        flags = calculatePath(s, t) != 0 ? flags | PATH_VALID : flags & ~PATH_VALID;
        for (EdgeLabel label : labels) {
            label.setOffsetDirty();
        }
    }

    /** Absolute source point: the source node's centre plus the source anchor. */
    Point2D sourceLocation() {
        return location(getSourceRealizer(), sourcePort);
    }

    Point2D targetLocation() {
        return location(getTargetRealizer(), targetPort);
    }

    private static Point2D location(Realizer node, Port anchor) {
        return new Point2D.Double((node == null ? 0 : node.getCenterX()) + anchor.getX(),
                (node == null ? 0 : node.getCenterY()) + anchor.getY());
    }

    /** Fills the path from source through the bends to target; returns 0 when it has none. */
    protected byte calculatePath(Point2D source, Point2D target) {
        return PATHS.calculatePath(this, context, path, source, target);
    }

    void applyStyleChanges() {
        setDirty();
    }

    public void updateContent(ContentChange change) {
        setDirty();
    }

    /** Called by the graph when the edge is removed; subclasses react to it. */
    void notifyRemoved() {
    }

    /** Returns this realizer as a Routable, or null when it finds no ports. */
    public Routable asRoutable() {
        return null;
    }

    /** Returns a shape of its own, or null: the base realizer has none besides its path. */
    public RealizerShape getRealizerShape() {
        return null;
    }

    // painting

    /** Paints the edge; the graph renderer calls it. */
    public void paint(Graphics2D g) {
        if ((flags & VISIBLE) == 0) {
            return;
        }
        if (isDirty()) {
            update();
        }
        paintHighlightBelow(g);
        paintSelection(g);
        paintBackground(g);
        paintDecoration(g);
        for (EdgeLabel label : labels) {
            label.paint(g);
        }
        paintHighlight(g);
        paintSelectionFrame(g);
        paintHighlightAbove(g);
    }

    /** Draws the path. */
    protected void paintBackground(Graphics2D g) {
        if ((flags & PATH_VALID) != 0) {
            g.setColor(lineColor);
            g.draw(path);
        }
    }

    /** Draws an arrow head at the end of the path. */
    protected void paintDecoration(Graphics2D g) {
        List<Line2D> segments = segments();
        if (segments.isEmpty()) {
            return;
        }
        Line2D last = segments.get(segments.size() - 1);
        double len = last.getP1().distance(last.getP2());
        if (len > 0) {
            double ux = (last.getX2() - last.getX1()) / len;
            double uy = (last.getY2() - last.getY1()) / len;
            GeneralPath head = new GeneralPath();
            head.moveTo(last.getX2(), last.getY2());
            head.lineTo(last.getX2() - 8 * ux + 4 * uy, last.getY2() - 8 * uy - 4 * ux);
            head.lineTo(last.getX2() - 8 * ux - 4 * uy, last.getY2() - 8 * uy + 4 * ux);
            head.closePath();
            g.setColor(lineColor);
            g.fill(head);
        }
    }

    /** Paints the selection behind the edge: a wide band along the path. */
    public void paintSelection(Graphics2D g) {
        if ((flags & VISIBLE) != 0 && isSelected(this, g)) {
            if (isDirty()) {
                update();
            }
            g.setColor(new Color(255, 200, 0, 128));
            g.setStroke(new BasicStroke(6f));
            g.draw(path);
            g.setStroke(new BasicStroke());
        }
    }

    /** Paints the selection in front of the edge: handles on the bends. */
    public void paintSelectionFrame(Graphics2D g) {
        if ((flags & VISIBLE) != 0 && isSelected(this, g)) {
            g.setColor(Color.darkGray);
            for (BendCursor c = getBendCursor(); c.hasNext(); c.next()) {
                g.fill(new Rectangle2D.Double(c.current().getX() - 2, c.current().getY() - 2, 5, 5));
            }
        }
    }

    /** Hook for an overlay between the labels and the selection frame; paints nothing here. */
    protected void paintHighlight(Graphics2D g) {
    }

    /** Hook for a highlight above everything else; paints nothing here. */
    protected void paintHighlightAbove(Graphics2D g) {
    }

    /** Hook for a highlight below everything else; paints nothing here. */
    protected void paintHighlightBelow(Graphics2D g) {
    }

    // hit tests and bounds

    /** Whether (x, y) lies within 3 units of the path. */
    public boolean hitsPoint(double x, double y) {
        return locatePoint(x, y) >= 0;
    }

    /** Returns the index of the first path segment within 3 units of (x, y), or -1. */
    public int locatePoint(double x, double y) {
        List<Line2D> segments = segments();
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).ptSegDist(x, y) <= 3) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the path meets the box: with touch, any segment touching it counts; without, the
     * whole path must lie inside.
     */
    public boolean intersectsRect(Rectangle2D box, boolean touch) {
        List<Line2D> segments = segments();
        for (Line2D s : segments) {
            boolean inside = box.contains(s.getP1()) && box.contains(s.getP2());
            if (touch && (inside || s.intersects(box))) {
                return true;
            }
            if (!touch && !inside) {
                return false;
            }
        }
        return !touch && !segments.isEmpty();
    }

    /** Adds the path's bounds and the label boxes to box; a negative width means empty. */
    public void unionBounds(Rectangle2D box) {
        if (isDirty()) {
            update();
        }
        Rectangle2D b = path.getBounds2D();
        if ((flags & PATH_VALID) != 0) {
            Realizer.unite(box, b.getX(), b.getY(), b.getWidth(), b.getHeight());
        }
        for (EdgeLabel label : labels) {
            Realizer.unite(box, label.getOrientedBox());
        }
    }

    /** Adds this realizer's bounds to r, as {@link #unionBounds(Rectangle2D)}. */
    public void setBounds(Rectangle2D r) {
        unionBounds(r);
    }

    protected boolean hasAllBendBounds() {
        return (flags & ALL_BEND_BOUNDS) != 0;
    }

    private List<Line2D> segments() {
        if (isDirty()) {
            update();
        }
        List<Line2D> result = new ArrayList<>();
        double[] c = new double[6];
        double lx = 0;
        double ly = 0;
        for (PathIterator it = path.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_LINETO) {
                result.add(new Line2D.Double(lx, ly, c[0], c[1]));
            }
            if (type != PathIterator.SEG_CLOSE) {
                lx = c[0];
                ly = c[1];
            }
        }
        return result;
    }

    // labels

    public int getLabelCount() {
        return labels.size();
    }

    public EdgeLabel getLabel(int index) {
        return labels.get(index);
    }

    public void addLabel(EdgeLabel label) {
        labels.add(label);
        label.setOwner(this);
    }

    // persistence

    /** Writes flags, colour, anchors, bends and label texts. */
    public void writeObjectData(ObjectOutputStream out) throws IOException {
        out.writeInt(flags);
        out.writeObject(lineColor);
        out.writeDouble(sourcePort.getX());
        out.writeDouble(sourcePort.getY());
        out.writeDouble(targetPort.getX());
        out.writeDouble(targetPort.getY());
        out.writeInt(context.size());
        for (BendCursor c = getBendCursor(); c.hasNext(); c.next()) {
            out.writeDouble(c.current().getX());
            out.writeDouble(c.current().getY());
        }
        out.writeInt(labels.size());
        for (EdgeLabel label : labels) {
            out.writeUTF(label.getText());
        }
    }

    public void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
        flags = in.readInt();
        lineColor = (Color) in.readObject();
        sourcePort.setPosition(in.readDouble(), in.readDouble());
        targetPort.setPosition(in.readDouble(), in.readDouble());
        while (context.size() > 0) {
            context.remove(context.get(0));
        }
        for (int n = in.readInt(); n > 0; n--) {
            context.insertBefore(new Bend(in.readDouble(), in.readDouble()), null);
        }
        labels.clear();
        for (int n = in.readInt(); n > 0; n--) {
            addLabel(new EdgeLabel(in.readUTF()));
        }
        setDirty();
    }
}
