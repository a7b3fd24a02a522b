/*
 * JUnit tests that drive a GroupNodeRealizer through a GraphModel and its GroupHierarchy: framing
 * children, insets, folding, painting with this library's rendering hints, copying, stream
 * versions and proxy switching. Most tests build their group with group(), which places the two
 * children a and b, so the expected frames all come from the same child boxes. Folding is driven
 * by hierarchy.setExpanded and seen through state listeners. Painting is checked by reading single
 * pixels of an image. Serialization is checked by writing streams by hand, so that each older
 * stream version can be read back.
 */
package dalrarel.view.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.graph.geom.Margins;
import dalrarel.graph.io.FormatException;
import dalrarel.graph.view.ProxyRealizer;
import view.layout.morph.GraphModel;
import view.layout.morph.NodeFigure;
import view.layout.morph.NodeLabel;
import view.layout.morph.Realizer;
import view.layout.morph.RenderingHints;

public class GroupNodeRealizerTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty graph and
     * hierarchy.
     */
    private final GraphModel graph = new GraphModel();
    private final GroupHierarchy hierarchy = new GroupHierarchy(graph);
    /**
     * Set by group(); null in a test until group() has run.
     */
    private Node a;
    private Node b;

    /** A group whose children span (100,50) to (300,150), as in the class's own example. */
    private Node group(Realizer r) {
        // The group node gets the realizer under test, while the children get the graph's default
        // realizer.
        Node group = graph.createNode(r);
        a = graph.createNode();
        b = graph.createNode();
        // The children's union runs from 100 to 300 in x and from 50 to 150 in y, so 200 by 100.
        graph.getNodeRealizer(a).setBounds(100, 50, 50, 30);
        graph.getNodeRealizer(b).setBounds(250, 120, 50, 30);
        hierarchy.setParent(a, group);
        hierarchy.setParent(b, group);
        return group;
    }

    /** A group realizer with a 20 high title label. */
    private static GroupNodeRealizer titled() {
        GroupNodeRealizer r = new GroupNodeRealizer();
        // The title's content size is set directly rather than measured, so the expected frames do
        // not depend on the platform's fonts.
        r.getFirstLabel().setContentSize(60, 20);
        return r;
    }

    private static void assertFrame(double x, double y, double w, double h, Realizer r) {
        // Rectangle2D.Double equality is exact, so every expected frame must match to the last
        // bit.
        assertEquals(new Rectangle2D.Double(x, y, w, h), r.getFrame());
    }

    private static void assertMargins(double top, double bottom, double left, double right, Margins m) {
        // Comparing lists reports all four sides in one failure message, in the order top, bottom,
        // left, right.
        assertEquals(Arrays.asList(top, bottom, left, right), Arrays.asList(m.top, m.bottom, m.left, m.right));
    }

    @Test
    public void groupFramesItsChildrenAndFollowsThem() {
        GroupNodeRealizer gr = titled();
        group(gr);
        // The expected frame is the children's box grown by 15 on each side, plus the 20 high
        // title above it: x 100-15=85, y 50-15-20=15, width 200+30=230, height 100+30+20=150.
        assertFrame(85, 15, 230, 150, gr);
        graph.getNodeRealizer(b).setLocation(270, 130);
        // b now ends at (320,160), so the frame grows to width 320+15-85=250 and height
        // 160+15-15=160.
        assertFrame(85, 15, 250, 160, gr);
    }

    @Test
    public void labelInsetsManualSizeAndFitContent() {
        GroupNodeRealizer gr = titled();
        group(gr);
        gr.setLabelInsetValues(new Margins(1, 2, 3, 4));
        // The label insets only add to the frame: each side moves outward compared with the
        // 85,15,230,150 frame above.
        assertFrame(83, 14, 236, 154, gr);

        // a manual frame ignores the children, and is kept when automatic sizing returns
        gr.setSizeAutomatic(false);
        gr.setBounds(50, 0, 300, 200);
        graph.getNodeRealizer(a).setLocation(90, 50);
        assertFrame(50, 0, 300, 200, gr);
        gr.setSizeAutomatic(true);
        assertFrame(50, 0, 300, 200, gr);
        graph.getNodeRealizer(b).setLocation(260, 120);
        // Moving b 10 to the right widens the kept manual frame from 300 to 310.
        assertFrame(50, 0, 310, 200, gr);

        // fit content: the width of the title, the height of the preferred size (insets and title)
        GroupNodeRealizer fit = new GroupNodeRealizer();
        NodeLabel title = fit.getFirstLabel();
        title.setText("A rather long group title");
        fit.setFitContent(true);
        // Width is rounded up with ceil and compared with zero tolerance.
        assertEquals(Math.ceil(title.getContentWidth()), fit.getWidth(), 0);
        assertEquals(30 + title.getContentHeight(), fit.getHeight(), 0);
    }

    @Test
    public void foldingStoresTheSizeAndFollowsTheChildrenAgain() {
        GroupNodeRealizer gr = titled();
        Node group = group(gr);
        hierarchy.addStateListener(new GroupNodeRealizer.GroupListener());
        List<Integer> types = new ArrayList<>();
        hierarchy.addStateListener(ev -> types.add(ev.getType()));

        hierarchy.setExpanded(group, true);
        // The two listener calls show the event types in the order they arrive: 6, then 4.
        assertEquals(Arrays.asList(6, 4), types);
        assertTrue(gr.isExpanded());
        // Folded, the realizer keeps its upper left corner but takes a 100 by 80 size. The
        // children move into the group's content graph, so the outer graph holds only the group
        // node.
        assertFrame(85, 15, 100, 80, gr);
        assertSame(gr.getClosedIcon(), gr.getLabel().getIcon());
        assertEquals(1, graph.nodeCount());
        assertSame(hierarchy.contentOf(group), a.getGraph());

        // This size set while folded is the one the second fold is expected to bring back.
        gr.setSize(120, 90);
        hierarchy.setExpanded(group, false);
        assertFalse(gr.isExpanded());
        assertSame(graph, b.getGraph());
        assertSame(gr.getOpenIcon(), gr.getLabel().getIcon());
        // Unfolding returns the frame to the children, not to the 120 by 90 size.
        assertFrame(85, 15, 230, 150, gr);

        hierarchy.setExpanded(group, true);
        assertFrame(85, 15, 120, 90, gr);
    }

    private static BufferedImage paint(Realizer r, java.awt.RenderingHints.Key key, Object value) {
        // TYPE_INT_RGB pixels start black. A key of null paints without any hint, so it tests the
        // default pass.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (key != null) {
            g.setRenderingHint(key, value);
        }
        r.paint(g);
        g.dispose();
        return image;
    }

    @Test
    public void paintTintsByDepthHonoursTheHintsAndPreviewsTheContent() {
        GroupNodeRealizer gr = titled();
        Node group = group(gr);
        // Giving the group its own parent group nests it one level deep, which is where the tinted
        // fill colour is expected.
        hierarchy.setParent(group, graph.createNode(new GroupNodeRealizer()));
        int tinted = new Color(184, 184, 235).getRGB();
        // Pixel (200,100) lies inside the frame but outside both children, so only the fill shows
        // there.
        assertEquals(tinted, paint(gr, null, null).getRGB(200, 100));

        // the open icon at the top left corner is white inside
        gr.setExpanded(false);
        // -1 is opaque white in getRGB.
        assertEquals(-1, paint(gr, null, null).getRGB(91, 21));
        assertEquals(-1, paint(gr, RenderingHints.HINT_KEY, RenderingHints.HINT_ON).getRGB(91, 21));
        // With HINT_OFF no icon label is painted, so dark grey shows at the icon's spot.
        assertEquals(Color.darkGray.getRGB(), paint(gr, RenderingHints.HINT_KEY, RenderingHints.HINT_OFF).getRGB(91, 21));

        // the preview shows the content at scale 0.85, child a (red, with a blue label) around (121,95)
        graph.getNodeRealizer(a).setFillColor(Color.red);
        NodeLabel label = new NodeLabel();
        label.setBackgroundColor(Color.blue);
        label.setContentSize(20, 10);
        graph.getNodeRealizer(a).addLabel(label);
        gr.setSizeLocked(true);
        hierarchy.addStateListener(new GroupNodeRealizer.GroupListener());
        hierarchy.setExpanded(group, true);
        gr.setSize(200, 200);
        // At the default scale the blue label of a is painted over its red fill at this pixel.
        assertEquals(Color.blue.getRGB(), paint(gr, null, null).getRGB(121, 95));
        // A scale hint of 2.0 still shows a's red fill but not its blue label.
        assertEquals(Color.red.getRGB(), paint(gr, RenderingHints.SCALE_KEY, 2.0).getRGB(121, 95));
        // With 4.0 neither a nor its label is painted at this pixel, only the tint.
        assertEquals(tinted, paint(gr, RenderingHints.SCALE_KEY, 4.0).getRGB(121, 95));
    }

    /** A group realizer of another kind. */
    static class OtherGroup extends NodeFigure implements GroupRealizer {
        /**
         * Fixed values that differ from GroupNodeRealizer's defaults, so the copy test can tell
         * that they were taken over.
         */
        public boolean isExpanded() {
            return true;
        }

        public void setExpanded(boolean expanded) {
        }

        public Margins getInsets() {
            return new Margins(1, 2, 3, 4);
        }

        public Margins getLabelInsets() {
            return new Margins(5, 6, 7, 8);
        }
    }

    @Test
    public void copyTakesTheGroupSettingsAndClonesTheLabel() {
        GroupNodeRealizer r = new GroupNodeRealizer();
        r.setInsetValues(new Margins(1, 2, 3, 4));
        r.setMinWidth(150);
        r.setSizeLocked(true);
        r.setExpanded(true);

        // The copy constructor is expected to carry over all four settings and to clone the title
        // label instead of sharing it.
        GroupNodeRealizer c = new GroupNodeRealizer(r);
        assertTrue(c.isExpanded() && c.isSizeLocked());
        assertEquals(150, c.getMinWidth(), 0);
        assertMargins(1, 2, 3, 4, c.getInsets());
        assertNotSame(r.getLabel(), c.getLabel());
        assertSame(c, c.getLabel().getOwner());
        assertSame(r.getClosedIcon(), c.getLabel().getIcon());
        // the cloned label is placed on its own owner
        r.getLabel().getOrientedBox();
        c.getLabel().getOrientedBox();
        r.setLocation(50, 60);
        r.getLabel().getOrientedBox();
        c.setLocation(50, 60);
        assertEquals(r.getLabel().getOrientedBox(), c.getLabel().getOrientedBox());

        // copying a plain realizer: its frame, the group settings of this one
        NodeFigure plain = new NodeFigure();
        plain.setBounds(7, 8, 40, 50);
        // Copying a non-group realizer takes that realizer's frame and this group's settings.
        GroupNodeRealizer d = (GroupNodeRealizer) r.copy(plain);
        assertFrame(7, 8, 40, 50, d);
        assertTrue(d.isExpanded() && d.isSizeLocked());
        assertMargins(1, 2, 3, 4, d.getInsets());

        // Copying from another GroupRealizer reads its state through the interface getters.
        GroupNodeRealizer e = new GroupNodeRealizer(new OtherGroup());
        assertTrue(e.isExpanded());
        assertMargins(1, 2, 3, 4, e.getInsets());
        assertMargins(5, 6, 7, 8, e.getLabelInsets());
    }

    /**
     * Serializable so that writeObject can store it in a stream. The id tells the read icons
     * apart; it is 16 by 16 and paints nothing.
     */
    static class TestIcon implements Icon, Serializable {
        final int id;

        TestIcon(int id) {
            this.id = id;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        public int getIconWidth() {
            return 16;
        }

        public int getIconHeight() {
            return 16;
        }
    }

    private static GroupNodeRealizer read(ByteArrayOutputStream bytes) throws Exception {
        GroupNodeRealizer r = new GroupNodeRealizer();
        // Reads into a fresh realizer, so a field that a stream version lacks keeps its default.
        r.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return r;
    }

    /** Writes a version byte and a plain realizer's data, then hands the stream on. */
    private static ObjectOutputStream stream(ByteArrayOutputStream bytes, int version) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeByte(version);
        // A plain realizer's data as Realizer.write lays it out: frame, colours, label count and
        // labels.
        new NodeFigure().write(out);
        return out;
    }

    @Test
    public void writeReadRoundTripOlderVersionsAndAnUnknownVersion() throws Exception {
        GroupNodeRealizer r = new GroupNodeRealizer();
        r.setBounds(10, 20, 30, 30);
        r.setMinWidth(150);
        r.setMinHeight(110);
        r.setClosedIcon(new TestIcon(7));
        r.setSizeLocked(true);
        r.setInsetValues(new Margins(1, 2, 3, 4));
        r.setLabelInsetValues(new Margins(5, 6, 7, 8));
        r.setBackgroundTinted(false);
        r.setFitContent(true);
        r.setExpanded(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        r.write(out);
        out.close();

        GroupNodeRealizer q = read(bytes);
        // The 30 by 30 bounds come back as 150 by 110, the minimum size.
        assertFrame(10, 20, 150, 110, q);
        assertEquals(150, q.getMinWidth(), 0);
        assertEquals(110, q.getMinHeight(), 0);
        // The open icon was never set, so the shared default is expected after reading.
        assertSame(GroupNodeRealizer.defaultOpenIcon, q.getOpenIcon());
        assertEquals(7, ((TestIcon) q.getClosedIcon()).id);
        assertSame(q.getClosedIcon(), q.getLabel().getIcon());
        assertTrue(q.isExpanded() && q.isSizeLocked() && q.isFitContent());
        assertFalse(q.isBackgroundTinted());
        assertMargins(1, 2, 3, 4, q.getInsets());
        assertMargins(5, 6, 7, 8, q.getLabelInsets());
        assertEquals(1, q.getLabelCount());
        assertEquals(q.getY(), q.getFirstLabel().getOrientedBox().getY(), 0); // the title keeps offset 0

        for (int v = 0; v < 4; v++) {
            bytes = new ByteArrayOutputStream();
            out = stream(bytes, v);
            out.writeDouble(150);
            out.writeDouble(110);
            out.writeObject(new TestIcon(1));
            out.writeObject(new TestIcon(2));
            out.writeBoolean(true);
            out.writeBoolean(true);
            // Versions 1 and later add eight doubles: the insets read back as 1 to 4 and the label
            // insets as 5 to 8, so the top inset is 1 and the label right inset is 8.
            for (int i = 1; v > 0 && i <= 8; i++) {
                out.writeDouble(i);
            }
            if (v > 1) {
                // Version 2 adds the background tint flag. Written false, it turns tinting off,
                // while versions 0 and 1 keep the default of true.
                out.writeBoolean(false);
            }
            if (v > 2) {
                // Version 3 adds the fit content flag.
                out.writeBoolean(true);
            }
            out.close();
            q = read(bytes);
            assertEquals(110, q.getMinHeight(), 0);
            assertEquals(1, ((TestIcon) q.getOpenIcon()).id);
            assertEquals(2, ((TestIcon) q.getClosedIcon()).id);
            assertTrue(q.isExpanded() && q.isSizeLocked());
            assertEquals(v > 0 ? 1 : 15, q.getInsets().top, 0);
            assertEquals(v > 0 ? 8 : 0, q.getLabelInsets().right, 0);
            assertEquals(v < 2, q.isBackgroundTinted());
            assertEquals(v > 2, q.isFitContent());
            // from version 2 on, setExpanded applies the size and the icon
            assertEquals(v > 1 ? 150 : 30, q.getWidth(), 0);
            assertSame(v > 1 ? q.getClosedIcon() : null, q.getLabel().getIcon());
        }

        bytes = new ByteArrayOutputStream();
        // An unknown version 5 must fail with FormatException rather than read garbage.
        stream(bytes, 5).close();
        try {
            read(bytes);
            fail();
        } catch (FormatException expected) {
        }
    }

    @Test
    public void listenerSwitchesTheRealizersOfAProxy() {
        GroupNodeRealizer open = titled();
        GroupNodeRealizer closed = new GroupNodeRealizer();
        // A proxy holding two realizers: the test expects open while unfolded and closed while
        // folded.
        ProxyRealizer p = new ProxyRealizer(open, closed);
        Node group = group(p);
        assertFrame(85, 15, 230, 150, p);
        GroupNodeRealizer.GroupListener listener = new GroupNodeRealizer.GroupListener();
        listener.setExclusive(true);
        hierarchy.addStateListener(listener);

        // folded: realizer 1, expanded, at realizer 0's place; exclusive keeps the swapped flag
        hierarchy.setExpanded(group, true);
        assertSame(closed, p.getRealizer());
        assertTrue(closed.isExpanded());
        assertFalse(p.isSwapped());
        assertFrame(85, 15, 100, 80, p);

        // after a type 6 event for an allowed node, realizer 1 stays where it is
        p.setSwapped(true);
        hierarchy.setAllowed(a, true);
        // Events are sent to the listener directly here, not through hierarchy.setExpanded, so no
        // real fold happens.
        listener.onStateChange(new StateEvent(hierarchy, 6, a));
        closed.setLocation(0, 0);
        listener.onStateChange(new StateEvent(hierarchy, 4, group));
        assertTrue(p.isSwapped());
        // The closed realizer keeps the spot it was moved to, and exclusive mode leaves the
        // swapped flag set.
        assertFrame(0, 0, 100, 80, p);

        // unfolded: realizer 0, following the children, the flag still kept
        hierarchy.setExpanded(group, false);
        assertSame(open, p.getRealizer());
        assertFalse(open.isExpanded());
        assertTrue(p.isSwapped());
        assertFrame(85, 15, 230, 150, p);

        // an allowed node is left alone
        hierarchy.setAllowed(group, true);
        // A group marked as allowed keeps its open realizer when folded.
        hierarchy.setExpanded(group, true);
        assertSame(open, p.getRealizer());
    }
}
