/*
 * Tests EdgeLayoutMorpher, which carries a graph's realizers from their current geometry to a
 * DefaultGraphLayout: node frames, edge end offsets, bends, label boxes and the view's centre and
 * zoom. The fixture holds two nodes whose current bounds differ from their layout bounds, and each
 * test adds edges and labels before the morpher runs. A morpher is either run whole with
 * start(view, layout), which blocks for its duration, or driven by hand through start(), step with
 * an absolute fraction from 0 to 1, and dispose. Assertions check in-between values at given
 * fractions and that the end state matches the layout exactly.
 */
package view.layout.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.geom.OrientedBox;
import dalrarel.core.geom.PointDouble;
import dalrarel.core.layout.DefaultEdgeLayout;
import dalrarel.core.layout.DefaultGraphLayout;
import dalrarel.core.layout.DefaultNodeLayout;
import dalrarel.core.layout.EdgeLabelLayout;
import dalrarel.core.layout.ModelFactory;
import dalrarel.core.layout.NodeLayout;
import dalrarel.core.layout.PortLayout;

public class EdgeLayoutMorpherTest {
    /**
     * Tolerance for coordinates that come out of floating-point interpolation.
     */
    private static final double EPS = 1e-9;

    private GraphModel graph;
    private GraphView view;
    private DefaultGraphLayout layout;
    private Node a;
    private Node b;

    @Before
    public void setUp() {
        graph = new GraphModel();
        view = new GraphView(graph, null);
        view.setSize(400, 300);
        layout = new DefaultGraphLayout();
        // Node a moves from (0, 0, 30, 30) to (200, 200, 40, 40), so its layout centre is (220,
        // 220); node b moves from (100, 0, 30, 30) to (300, 200, 30, 30), centre (315, 215).
        a = node(0, 0, 30, 30, 200, 200, 40, 40);
        b = node(100, 0, 30, 30, 300, 200, 30, 30);
    }

    private Node node(double x, double y, double w, double h, double lx, double ly, double lw, double lh) {
        Node n = graph.createNode();
        graph.getNodeRealizer(n).setBounds(x, y, w, h);
        layout.setNodeLayout(n, new DefaultNodeLayout(lx, ly, lw, lh));
        return n;
    }

    private static PointDouble p(double x, double y) {
        return new PointDouble(x, y);
    }

    /**
     * Creates an edge from a to b on the given realizer with its current bends, and a layout for
     * it with zero end offsets and the given layout bends.
     */
    private BaseRealizer edge(BaseRealizer er, PointDouble[] bends, PointDouble[] layoutBends) {
        Edge e = graph.createEdge(a, b, er);
        for (PointDouble q : bends) {
            er.appendBend(q.x, q.y);
        }
        layout.setEdgeLayout(e, new DefaultEdgeLayout(p(0, 0), p(0, 0), layoutBends));
        return er;
    }

    private static void assertPoint(double x, double y, PointDouble q) {
        assertEquals(x, q.x, EPS);
        assertEquals(y, q.y, EPS);
    }

    /**
     * The bend count is checked first so an inserted or removed bend fails before any point is
     * compared.
     */
    private static void assertBends(BaseRealizer er, PointDouble... expected) {
        assertEquals(expected.length, er.getBendCount());
        for (int i = 0; i < expected.length; i++) {
            assertPoint(expected[i].x, expected[i].y, er.getBendPoint(i));
        }
    }

    private static void assertFrame(NodeLayout expected, Realizer r) {
        assertEquals(expected.getX(), r.getX(), EPS);
        assertEquals(expected.getY(), r.getY(), EPS);
        assertEquals(expected.getWidth(), r.getWidth(), EPS);
        assertEquals(expected.getHeight(), r.getHeight(), EPS);
    }

    @Test
    public void morphsViewToLayoutAndEndsExactly() {
        Node c = node(0, 100, 30, 30, 200, 300, 30, 30);
        NodeLabel nl = new NodeLabel("A");
        graph.getNodeRealizer(a).addLabel(nl);
        ModelFactory nodeModel = nl.getLabelModel();
        layout.setPortLayouts(a, new PortLayout(nodeModel, Byte.valueOf((byte) 102), nl.getOrientedBox()));

        BaseRealizer er = new BaseRealizer();
        Edge e1 = graph.createEdge(a, b, er);
        er.appendBend(60, -20);
        EdgeLabel el = new EdgeLabel("e");
        er.addLabel(el);
        layout.setEdgeLayout(e1, new DefaultEdgeLayout(p(5, 0), p(0, -5), p(260, 150)));
        layout.setLabelLayouts(e1, new EdgeLabelLayout(EdgeLabel.RATIO_MODEL, 0.25, el.getOrientedBox()));
        Edge e2 = graph.createEdge(b, c);
        layout.setEdgeLayout(e2, new DefaultEdgeLayout(p(0, 3), p(0, 0)));

        // Captured before the run so the later assertSame calls prove both ends carry the very
        // same strategy object once the morph is over.
        OffsetStrategy endKind = EdgeEnd.source(er).getState().getStrategy();
        int[] updates = new int[1];
        // A second view of the same graph, kept in no variable, counts its updateView calls; the
        // final assertion requires the morph to have reached it.
        new GraphView(graph, null) {
            public void updateView() {
                updates[0]++;
            }
        };

        EdgeLayoutMorpher morpher = new EdgeLayoutMorpher();
        morpher.setDuration(30);
        // With a 30 ms duration, start(view, layout) runs the whole animation before returning,
        // which the 30,000,000 ns lower bound checks.
        long begin = System.nanoTime();
        morpher.start(view, layout);
        assertTrue(System.nanoTime() - begin >= 30_000_000L);

        for (Node n : new Node[] {a, b, c}) {
            assertFrame(layout.getNodeLayout(n), graph.getNodeRealizer(n));
        }
        // After the full run the realizer carries the layout's end offsets and single bend
        // exactly, and the edge from b to c takes its layout source offset (0, 3).
        assertPoint(5, 0, er.getSourcePoint());
        assertPoint(0, -5, er.getTargetPoint());
        assertBends(er, p(260, 150));
        assertPoint(0, 3, graph.getEdgeRealizer(e2).getSourcePoint());

        EdgeEnd src = EdgeEnd.source(er);
        assertSame(endKind, src.getState().getStrategy());
        // The absolute source end is a's layout centre (220, 220) plus the offset (5, 0); the
        // target end is b's centre (315, 215) plus (0, -5).
        assertPoint(225, 220, src.getPoint());
        assertSame(endKind, EdgeEnd.target(er).getState().getStrategy());
        assertPoint(315, 210, EdgeEnd.target(er).getPoint());

        assertSame(nodeModel, nl.getLabelModel());
        assertEquals(Byte.valueOf((byte) 102), nl.getModelParameter());
        // The node label ends at the box its model gives for parameter 102 against a's layout
        // frame, not its current one.
        assertEquals(nodeModel.getBox(nl.getOrientedBox().getWidthOf(), layout.getNodeLayout(a), (byte) 102),
                nl.getOrientedBox());
        assertSame(EdgeLabel.RATIO_MODEL, el.getLabelModel());
        assertEquals(0.25, el.getModelParameter());

        assertEquals(20, view.getScrollX());
        assertEquals(30, view.getScrollY());
        assertTrue(updates[0] > 0);
    }

    @Test
    public void equalBendCountsMovePairwiseAndNodesBlendLinearly() {
        BaseRealizer er = edge(new BaseRealizer(), new PointDouble[] {p(50, 50), p(60, 0)},
                new PointDouble[] {p(250, 100), p(0, 20)});
        er.getSourceAnchor().setPosition(10, 0);
        EdgeLayoutMorpher morpher = new EdgeLayoutMorpher(view, layout);
        morpher.start();
        // Step fractions are absolute: after an earlier 0.25 step, 0.5 still gives exact
        // midpoints, e.g. bend (50, 50) to (250, 100) is at (150, 75) and a's frame at (100, 100,
        // 35, 35).
        morpher.step(0.25);
        morpher.step(0.5);
        assertBends(er, p(150, 75), p(30, 10));
        assertPoint(5, 0, er.getSourcePoint());
        // The end point is a's halfway centre (117.5, 117.5) plus the halfway offset (5, 0),
        // blended from anchor (10, 0) and layout offset (0, 0).
        assertPoint(122.5, 117.5, EdgeEnd.source(er).getPoint());
        assertFrame(new DefaultNodeLayout(100, 100, 35, 35), graph.getNodeRealizer(a));
        assertFrame(new DefaultNodeLayout(200, 100, 30, 30), graph.getNodeRealizer(b));
        morpher.step(1.0);
        assertBends(er, p(250, 100), p(0, 20));
        morpher.dispose();
    }

    @Test
    public void moreLayoutBendsAreInsertedThroughTheBendRouter() {
        int[] inserts = new int[1];
        Map handlers = StyledRealizer.getRegistry().createDefaultHandlers();
        handlers.put(StyledRealizer.BendRouter.class, new DefaultBendRouter() {
            public Bend insertBendAt(BaseRealizer r, RealizerContext c, double x, double y, Bend before, int steps) {
                inserts[0]++;
                return super.insertBendAt(r, c, x, y, before, steps);
            }
        });
        StyledRealizer.getRegistry().registerStyle("CountingInserts", handlers);
        BaseRealizer er = edge(new StyledRealizer("CountingInserts"), new PointDouble[] {p(15, 115)},
                new PointDouble[] {p(40, 50), p(20, 120), p(150, 150)});
        // Appending the realizer's own bend may go through the router, so the count is reset to
        // include only the morpher's insertions.
        inserts[0] = 0;

        EdgeLayoutMorpher morpher = new EdgeLayoutMorpher(view, layout);
        morpher.start();
        // the missing bends start on the realizer path: source centre - bend - target centre
        assertEquals(2, inserts[0]);
        // Each added bend starts at the point of the path nearest its layout bend: (40, 50)
        // projects onto segment (15, 15)-(15, 115) at (15, 50), and (150, 150) onto (15,
        // 115)-(115, 15) at (65, 65); the existing bend pairs with (20, 120).
        assertBends(er, p(15, 50), p(15, 115), p(65, 65));
        morpher.step(0.5);
        // Halfway values are plain midpoints, e.g. (65, 65) to (150, 150) gives (107.5, 107.5).
        assertBends(er, p(27.5, 50), p(17.5, 117.5), p(107.5, 107.5));
        morpher.step(1.0);
        assertBends(er, p(40, 50), p(20, 120), p(150, 150));
        morpher.dispose();
    }

    @Test
    public void fewerLayoutBendsMoveTheRestOntoTheLayoutPath() {
        BaseRealizer er = edge(new BaseRealizer(), new PointDouble[] {p(100, 250), p(100, 300), p(200, 330)},
                new PointDouble[] {p(220, 320)});
        EdgeLayoutMorpher morpher = new EdgeLayoutMorpher(view, layout);
        morpher.start();
        // The unmatched bends aim at their nearest points on the vertical segment x = 220, e.g.
        // (100, 250) aims at (220, 250) and is at (160, 250) halfway; (200, 330) to (220, 320)
        // gives (210, 325).
        morpher.step(0.5);
        // the last bend is matched to the layout bend, the others head for the segment from the
        // layout's source centre (220,220) to it
        assertBends(er, p(160, 250), p(160, 300), p(210, 325));
        morpher.step(1.0);
        // Once the fraction reaches 1 the unmatched bends are gone and only the layout's single
        // bend remains.
        assertBends(er, p(220, 320));
        morpher.dispose();
    }

    private NodeLabel nodeLabelTo102() {
        NodeLabel nl = new NodeLabel("A");
        graph.getNodeRealizer(a).addLabel(nl);
        layout.setPortLayouts(a, new PortLayout(nl.getLabelModel(), Byte.valueOf((byte) 102), nl.getOrientedBox()));
        return nl;
    }

    private EdgeLabel edgeLabelTo025() {
        BaseRealizer er = edge(new BaseRealizer(), new PointDouble[0], new PointDouble[] {p(260, 150)});
        EdgeLabel el = new EdgeLabel("e");
        er.addLabel(el);
        layout.setLabelLayouts(er.getEdge(), new EdgeLabelLayout(EdgeLabel.RATIO_MODEL, 0.25, el.getOrientedBox()));
        return el;
    }

    /**
     * Halfway box for the label checks: anchors averaged, width and height kept from the start
     * box.
     */
    private static OrientedBox mid(OrientedBox s, OrientedBox e) {
        return new OrientedBox(0.5 * (s.getX() + e.getX()), 0.5 * (s.getY() + e.getY()), s.getWidth(), s.getHeight());
    }

    @Test
    public void labelsWithNewParametersMoveThroughTheInterpolatingModel() {
        NodeLabel nl = nodeLabelTo102();
        EdgeLabel el = edgeLabelTo025();
        ModelFactory nodeModel = layout.getPortLayouts(a)[0].getModel();
        OrientedBox nodeStart = nl.getOrientedBox();
        // The expected end boxes come from each label model with the layout's frames, the edge one
        // through ratio 0.25 along the layout path.
        OrientedBox nodeEnd = nodeModel.getBox(nodeStart.getWidthOf(), layout.getNodeLayout(a), (byte) 102);
        OrientedBox edgeStart = el.getOrientedBox();
        OrientedBox edgeEnd = EdgeLabel.RATIO_MODEL.getBox(edgeStart.getWidthOf(), layout.getEdgeLayout(graph.edges().current()),
                layout.getNodeLayout(a), layout.getNodeLayout(b), 0.25);

        EdgeLayoutMorpher morpher = new EdgeLayoutMorpher(view, layout);
        morpher.start();
        morpher.step(0.5);
        // At 0.5 each label box sits midway between its start and end anchors while keeping its
        // size.
        assertEquals(mid(nodeStart, nodeEnd), nl.getOrientedBox());
        assertEquals(mid(edgeStart, edgeEnd), el.getOrientedBox());
        morpher.step(1.0);
        morpher.dispose();
        assertEquals(nodeEnd, nl.getOrientedBox());
        assertEquals(edgeEnd, el.getOrientedBox());
    }

    @Test
    public void labelsTakeNewParametersAtOnceWhenInterpolationIsOff() {
        NodeLabel nl = nodeLabelTo102();
        EdgeLabel el = edgeLabelTo025();
        EdgeLayoutMorpher morpher = new EdgeLayoutMorpher(view, layout);
        // With both options off, start() sets the new model parameters at once, and the node label
        // box is computed against a's current realizer frame rather than its layout frame.
        morpher.setKeepingLabels(false);
        morpher.setRoutingEdges(false);
        morpher.start();
        assertEquals(Byte.valueOf((byte) 102), nl.getModelParameter());
        assertEquals(nl.getLabelModel().getBox(nl.getOrientedBox().getWidthOf(), graph.getNodeRealizer(a), (byte) 102),
                nl.getOrientedBox());
        assertSame(EdgeLabel.RATIO_MODEL, el.getLabelModel());
        assertEquals(0.25, el.getModelParameter());
        morpher.step(1.0);
        morpher.dispose();
    }

    @Test
    public void focusNodeMovesTheViewCentreToItsNewCentre() {
        EdgeLayoutMorpher morpher = new EdgeLayoutMorpher(view, layout);
        morpher.setFocusNode(b);
        Point2D c0 = view.getCenter();
        double zoom = view.getZoom();
        morpher.start();
        morpher.step(0.5);
        // The centre moves linearly toward b's layout centre (315, 215) while the zoom stays as it
        // was.
        assertEquals(0.5 * (c0.getX() + 315), view.getCenter().getX(), EPS);
        assertEquals(0.5 * (c0.getY() + 215), view.getCenter().getY(), EPS);
        morpher.step(1.0);
        assertEquals(315, view.getCenter().getX(), EPS);
        assertEquals(215, view.getCenter().getY(), EPS);
        assertEquals(zoom, view.getZoom(), EPS);
        morpher.dispose();
    }

    @Test
    public void nodesAddedAfterTheMorpherKeepTheirOwnLayout() {
        // Node c exists before the morpher but has no node layout; d and edge e are created after
        // the morpher and do have layouts, yet all three keep their own geometry at the end.
        Node c = graph.createNode();
        graph.getNodeRealizer(c).setBounds(40, 40, 30, 30);
        EdgeLayoutMorpher morpher = new EdgeLayoutMorpher(view, layout);
        Node d = node(500, 400, 30, 30, 0, 0, 10, 10);
        Edge e = graph.createEdge(a, d);
        graph.getEdgeRealizer(e).getSourceAnchor().setPosition(3, 4);
        layout.setEdgeLayout(e, new DefaultEdgeLayout(p(9, 9), p(9, 9)));

        morpher.start();
        // the view is fitted to the layout bounds grown by the new node
        assertTrue(view.getVisibleRect().contains(graph.getNodeRealizer(d).getFrame()));
        morpher.step(1.0);
        morpher.dispose();
        assertFrame(layout.getNodeLayout(a), graph.getNodeRealizer(a));
        assertFrame(new DefaultNodeLayout(40, 40, 30, 30), graph.getNodeRealizer(c));
        assertFrame(new DefaultNodeLayout(500, 400, 30, 30), graph.getNodeRealizer(d));
        assertPoint(3, 4, graph.getEdgeRealizer(e).getSourcePoint());
        // the restored "as needed" policies show no scroll bar that would hide part of the fit
        assertTrue(view.getVisibleRect().contains(graph.getNodeRealizer(d).getFrame()));
    }

    @Test
    public void interactiveKeepsTheViewAndReroutingAnimatesItToTheNewBounds() {
        // The layout bend at (500, 100) stretches the layout bounds beyond both node frames.
        edge(new BaseRealizer(), new PointDouble[0], new PointDouble[] {p(500, 100)});
        Point2D c0 = view.getCenter();
        java.awt.Point viewPoint = view.getViewPoint();
        EdgeLayoutMorpher first = new EdgeLayoutMorpher();
        first.setInteractive(true);
        first.setDuration(0);
        first.start(view, layout);
        assertEquals(1.0, view.getZoom(), EPS);
        assertEquals(viewPoint, view.getViewPoint());

        // layout bounds (200,100)-(500,240) on a 400x300 canvas without scroll bars
        EdgeLayoutMorpher second = new EdgeLayoutMorpher(view, layout);
        // Fitting 300 by 140 world units into 400 by 300 pixels allows 400 / 300 = 4/3 across and
        // about 2.14 down, so the target zoom is 4/3 about the centre (350, 170).
        second.setRerouting(true);
        second.start();
        assertEquals(21, view.getScrollX());
        assertEquals(31, view.getScrollY());
        second.step(0.5);
        // Zoom blends geometrically: halfway from 1 to 4/3 is the square root of 4/3, while the
        // centre blends linearly.
        assertEquals(Math.sqrt(4.0 / 3), view.getZoom(), EPS);
        assertEquals(0.5 * (c0.getX() + 350), view.getCenter().getX(), EPS);
        second.step(1.0);
        assertEquals(4.0 / 3, view.getZoom(), EPS);
        assertEquals(350, view.getCenter().getX(), EPS);
        assertEquals(170, view.getCenter().getY(), EPS);
        second.dispose();
        // After dispose the scroll position reads (20, 30) again, as after a full run.
        assertEquals(20, view.getScrollX());
        assertEquals(30, view.getScrollY());
    }

    @Test
    public void computeBoundsCoversNodesPortLabelsEdgeEndsBendsAndEdgeLabels() {
        NodeLabel outside = new NodeLabel();
        outside.setModel((byte) 0);
        layout.setPortLayouts(a, new PortLayout(outside.getLabelModel(), (byte) 102, new OrientedBox(0, 0, 20, 10)));
        Edge e = graph.createEdge(a, b);
        layout.setEdgeLayout(e, new DefaultEdgeLayout(p(-50, 0), p(100, 0), p(250, 400)));
        layout.setLabelLayouts(e, new EdgeLabelLayout(EdgeLabel.RATIO_MODEL, 0.0, new OrientedBox(0, 0, 20, 10)));

        // The rectangle passed in starts with negative size, so only the layout's parts set the
        // result; its right edge is b's layout centre x 315 plus the target offset 100, giving 255
        // by 212 from (160, 188).
        Rectangle2D r = new EdgeLayoutMorpher().computeBounds(graph, layout, new Rectangle2D.Double(0, 0, -1, -1));
        // label above a: y 188; source end label: x 160; target end: x 415; bend: y 400
        assertEquals(new Rectangle2D.Double(160, 188, 255, 212), r);
    }
}
