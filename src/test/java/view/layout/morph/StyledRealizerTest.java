/*
 * Tests StyledRealizer, an edge realizer that hands painting, hit tests, bounds, ports, bends,
 * change and removal events and user-data copying and serialization to handlers looked up by style
 * name in a StyleRegistry, falling back to a straight polyline when its style lacks them.
 * recorder() builds one proxy that logs each handler call into calls, and register() maps it to
 * every optional interface beside an L-shaped PathCalculator; edge() then links nodes a and b
 * through a realizer of that style.
 */
package view.layout.morph;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.List;

import org.junit.Test;

import view.layout.morph.StyledRealizer.*;

import dalrarel.core.base.Node;
import dalrarel.graph.io.FormatException;

public class StyledRealizerTest {
    /**
     * Held in a static field, so styles registered by one test stay visible to the others unless
     * removed; each test uses its own style names.
     */
    static final StyleRegistry REG = StyledRealizer.getRegistry();
    static final Class<?>[] OPTIONAL = {BackgroundPainter.class, DecorationPainter.class, SelectionPainter.class,
            OverlayPainter.class, HighlightPainter.class, HitTester.class, IntersectionTester.class, BoundsUpdater.class,
            ContentUpdater.class, PortFinder.class, RemovalHandler.class, ShapeFactory.class, ChangeListener.class};
    final List<String> calls = new ArrayList<>();
    final Port port = new Port();
    final RealizerShape shape = new RealizerShape() { };
    final GraphModel graph = new GraphModel();
    final Node a = graph.createNode();
    final Node b = graph.createNode();

    /** One proxy for all optional handlers: logs calls; paints and hit-tests the path it gets. */
    Object recorder() {
        return Proxy.newProxyInstance(getClass().getClassLoader(), OPTIONAL, (p, m, args) -> {
            Object last = args == null ? null : args[args.length - 1];
            // A trailing Boolean argument is appended to the name, so the two paintHighlight calls
            // log as paintHighlight:false and paintHighlight:true.
            calls.add(m.getName() + (last instanceof Boolean ? ":" + last : ""));
            switch (m.getName()) {
            case "paintBackground":
                // args[2] is the path being painted and args[3] the graphics; drawing it red with
                // a 3-pixel stroke makes it visible in the image.
                Graphics2D g = (Graphics2D) args[3];
                g.setColor(Color.red);
                g.setStroke(new BasicStroke(3));
                g.draw((Shape) args[2]);
                return null;
            case "containsPoint":
                // A point hits when it lies within 2 pixels of the path, half the 4-pixel stroke
                // width.
                return new BasicStroke(4).createStrokedShape((Shape) args[2]).contains((Double) args[3], (Double) args[4]);
            case "locatePoint": return 7;
            case "intersects": return true;
            // Writes a fixed rectangle into the bounds argument, which unionBounds then hands
            // back.
            case "updateBounds": ((Rectangle2D) args[3]).setRect(1, 2, 3, 4); return null;
            case "findPort": return port;
            case "createShape": return shape;
            default: return null;
            }
        });
    }

    /** Registers a style whose path runs from the source across to the target's x, then down. */
    String register(String name, Object handler) {
        // Starting from the defaults keeps the required BendRouter; registryRules shows
        // registration fails without it or a PathCalculator.
        Map h = REG.createDefaultHandlers();
        // For source (15,15) and target (115,115) the path runs (15,15) to (115,15) to (115,115)
        // instead of the straight diagonal.
        h.put(PathCalculator.class, (PathCalculator) (r, c, path, s, t) -> {
            path.reset();
            path.moveTo(s.getX(), s.getY());
            path.lineTo(t.getX(), s.getY());
            path.lineTo(t.getX(), t.getY());
            return 1;
        });
        for (Class<?> c : handler == null ? new Class<?>[0] : OPTIONAL) {
            h.put(c, handler);
        }
        REG.registerStyle(name, h);
        return name;
    }

    StyledRealizer edge(String style) {
        graph.getNodeRealizer(b).setLocation(100, 100); // centres (15,15) and (115,115)
        StyledRealizer r = new StyledRealizer(style);
        graph.createEdge(a, b, r);
        return r;
    }

    static BufferedImage image() {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        return img;
    }

    @Test
    public void styleHandlersPaintAndHitTestTheEdge() {
        StyledRealizer r = edge(register("job", recorder()));
        // Attaching the styled edge fires the change listener once.
        assertEquals(Arrays.asList("onChange"), calls);
        calls.clear();
        GraphView view = new GraphView(graph, null);
        view.setSize(200, 200);
        BufferedImage img = image();
        Graphics2D g = img.createGraphics();
        view.paint(g);
        g.dispose();
        calls.removeIf(c -> !c.startsWith("paint")); // the view also asks for the bounds
        // Layers paint in this order, with highlight and selection-back before the background and
        // selection-front and a second highlight after the overlay.
        assertEquals(Arrays.asList("paintHighlight:false", "paintSelectionBack:false", "paintBackground", "paintDecoration",
                "paintOverlay", "paintSelectionFront:false", "paintHighlight:true"), calls);
        // (60,15) lies on the horizontal leg y = 15 that paintBackground drew in red.
        assertEquals(Color.red.getRGB(), img.getRGB(60, 15));
        assertEquals(Color.white.getRGB(), img.getRGB(65, 65)); // the straight polyline is not drawn
        // (115,60) is on the vertical leg, inside containsPoint's 2-pixel band; (65,65) lies only
        // on the diagonal.
        assertTrue(r.hitsPoint(115, 60));
        assertFalse(r.hitsPoint(65, 65));
    }

    @Test
    public void queriesGoToHandlersOrFallBackToThePolyline() {
        StyledRealizer r = edge(register("query", recorder()));
        assertEquals(7, r.locatePoint(60, 15));
        assertTrue(r.intersectsRect(new Rectangle2D.Double(-50, -50, 1, 1), false));
        // Negative width and height make the box empty, so the union is just what updateBounds
        // wrote.
        Rectangle2D box = new Rectangle2D.Double(0, 0, -1, -1);
        r.unionBounds(box);
        assertEquals(new Rectangle2D.Double(1, 2, 3, 4), box);
        assertSame(shape, r.getRealizerShape());
        // With the recorder style the realizer is its own routable; the plain style below returns
        // null.
        assertSame(r, r.asRoutable());
        assertSame(port, r.findPort(graph.getNodeRealizer(a), 0, 0, null));
        calls.clear();
        r.updateContent(null);
        graph.removeEdge(r.getEdge());
        // updateContent is forwarded, and removing the edge from the graph reaches the
        // RemovalHandler as onRemoved.
        assertEquals(Arrays.asList("updateContent", "onRemoved"), calls);

        // The default style has no optional handlers, so the queries below fall back to the
        // straight line between the node centres.
        StyledRealizer plain = new StyledRealizer();
        graph.createEdge(a, b, plain);
        assertNull(plain.asRoutable());
        assertNull(plain.findPort(graph.getNodeRealizer(a), 0, 0, null));
        assertNull(plain.getRealizerShape());
        assertEquals(0, plain.locatePoint(65, 65));
        assertFalse(plain.hitsPoint(60, 15));
        assertFalse(plain.hitsPoint(20, 20)); // the path is cut at the source node's frame
        BufferedImage img = image();
        Graphics2D g = img.createGraphics();
        plain.paint(g);
        g.dispose();
        assertEquals(Color.black.getRGB(), img.getRGB(65, 65));
    }

    @Test
    public void unionBoundsTakesAllBendsOrOnlyRelevantOnes() {
        StyledRealizer r = edge(register("bounds", null));
        // This bend is marked not relevant to bounds, so it counts only while ALL_BEND_BOUNDS is
        // set.
        r.insertBendAt(300, 15, null, 1).setBoundsRelevant(false);
        r.insertBendAt(50, 180, null, 1);
        Rectangle2D box = new Rectangle2D.Double(0, 0, -1, -1);
        r.unionBounds(box);
        // With the flag on, x spans 15 to 300 and y 15 to 180 from the (50,180) bend: width 285,
        // height 165.
        assertEquals(new Rectangle2D.Double(15, 15, 285, 165), box);
        // Clearing the flag drops the (300,15) bend, so x spans only the centres 15 to 115, width
        // 100.
        r.flags &= ~BaseRealizer.ALL_BEND_BOUNDS;
        box = new Rectangle2D.Double(0, 0, -1, -1);
        r.unionBounds(box);
        assertEquals(new Rectangle2D.Double(15, 15, 100, 165), box);
    }

    @Test
    public void registryRules() {
        List<String> heard = new ArrayList<>();
        Map h = REG.createDefaultHandlers();
        h.remove(PathCalculator.class);
        // A style lacking PathCalculator or BendRouter is rejected and not stored, as the check
        // below confirms.
        assertThrows(IllegalArgumentException.class, () -> REG.registerStyle("reg-nopath", h));
        Map h2 = REG.createDefaultHandlers();
        h2.remove(BendRouter.class);
        assertThrows(IllegalArgumentException.class, () -> REG.registerStyle("reg-norouter", h2));
        assertFalse(REG.getStyleNames().contains("reg-nopath") || REG.getStyleNames().contains("reg-norouter"));

        Map h3 = REG.createDefaultHandlers();
        ChangeListener listener = r -> heard.add(((StyledRealizer) r).getStyleName());
        h3.put(ChangeListener.class, listener);
        REG.registerStyle("reg-heard", h3);
        assertSame(listener, REG.getStyleHandler("reg-heard", ChangeListener.class));
        assertSame(h3.get(BendRouter.class), REG.getStyleHandler("reg-heard", BendRouter.class));
        // getStyleHandler gives null both for an interface the style left unset and for an unknown
        // style.
        assertNull(REG.getStyleHandler("reg-heard", HitTester.class));
        assertNull(REG.getStyleHandler("reg-none", BendRouter.class));

        StyledRealizer r = new StyledRealizer();
        r.setStyle("reg-heard");
        // Setting the style the realizer already has fires no second change event.
        r.setStyle("reg-heard");
        assertEquals(Arrays.asList("reg-heard"), heard);
        assertThrows(IllegalArgumentException.class, () -> r.setStyle("reg-none"));
        assertTrue(REG.getStyleNames().containsAll(Arrays.asList("DEFAULT", "reg-heard")));
        REG.removeStyle("reg-heard");
        assertFalse(REG.getStyleNames().contains("reg-heard"));
        assertThrows(IllegalArgumentException.class, () -> new StyledRealizer("reg-heard"));
    }

    @Test
    public void bendsGoThroughTheRouter() {
        // The proxy logs each BendRouter call and forwards it to a DefaultBendRouter, except that
        // countBends is capped at 1.
        DefaultBendRouter inner = new DefaultBendRouter();
        Object router = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BendRouter.class},
                (p, m, args) -> {
                    calls.add(m.getName());
                    // the router counts at most one bend, so trimBends drops the rest
                    return m.getName().equals("countBends") ? Math.min(1, (Integer) m.invoke(inner, args)) : m.invoke(inner, args);
                });
        Map h = REG.createDefaultHandlers();
        h.put(BendRouter.class, router);
        REG.registerStyle("bends", h);
        StyledRealizer r = edge("bends");
        Bend first = r.insertBendAt(50, 50, null, 1);
        r.insertBend(first, null, 2);
        // Three fixed bends even though the router would report one: the call log shows
        // getFixedBendCount never asks countBends.
        assertEquals(3, r.getFixedBendCount());
        r.moveBend(first, 60, 60);
        assertSame(first, r.findBendAt(61, 61));
        assertSame(r.getLastBend(), r.removeBend(r.getLastBend()));
        // getBendCount goes through countBends, so the capped router reports 1 although two bends
        // remain.
        assertEquals(1, r.getBendCount());
        // trimBends asks countBends, removes the bend beyond that count and asks again, leaving
        // first at index 0.
        r.trimBends();
        assertEquals(1, r.getFixedBendCount());
        assertSame(first, r.getBend(0));
        assertEquals(Arrays.asList("insertBendAt", "insertBend", "moveBend", "findBendAt", "removeBend", "countBends",
                "countBends", "removeBend", "countBends"), calls);
    }

    static final UserDataHandler DATA = new UserDataHandler() {
        // Writes the user object as a UTF string and reads it back; copies get a prefix so tests
        // can tell a copied object from a shared one.
        public void writeUserData(BaseRealizer r, Object o, ObjectOutputStream out) throws IOException {
            out.writeUTF((String) o);
        }

        public Object readUserData(BaseRealizer r, ObjectInputStream in) throws IOException {
            return in.readUTF();
        }

        public Object copyUserData(BaseRealizer source, Object o, BaseRealizer target) {
            return "copy of " + o;
        }
    };

    /**
     * Registered when the class loads, so read() can construct its target; readObjectData then
     * replaces that style with the stored name.
     */
    static final String READER = dataStyle("reader");

    static String dataStyle(String name) {
        Map h = REG.createDefaultHandlers();
        h.put(UserDataHandler.class, DATA);
        REG.registerStyle(name, h);
        return name;
    }

    @Test
    public void copiesTakeStyleAndUserData() {
        StyledRealizer r = new StyledRealizer(dataStyle("copy"));
        r.setUserObject("x");
        r.putUserData("k", 1);
        r.putUserData("gone", 2);
        r.removeUserData("gone");
        // Both the copy constructor and cloneRealizer keep the style, copy the user object through
        // copyUserData and carry the user-data entries, without the one removed before copying.
        for (StyledRealizer c : new StyledRealizer[] {new StyledRealizer(r), (StyledRealizer) r.cloneRealizer(r)}) {
            assertEquals("copy", c.getStyleName());
            assertEquals("copy of x", c.getUserObject());
            assertEquals(r.getUserDataEntries(), c.getUserDataEntries());
        }
        r.removeUserData("k");
        assertTrue(r.getUserDataEntries().isEmpty());
        assertNull(r.getUserData("k"));
    }

    static byte[] write(StyledRealizer r) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            r.writeObjectData(out);
        }
        return bytes.toByteArray();
    }

    static StyledRealizer read(byte[] data) throws Exception {
        StyledRealizer r = new StyledRealizer(READER);
        r.readObjectData(new ObjectInputStream(new ByteArrayInputStream(data)));
        return r;
    }

    @Test
    public void writeAndReadBothFormatsAndTheDefaultStyle() throws Exception {
        StyledRealizer r = new StyledRealizer(dataStyle("rw"));
        r.setUserObject("obj");
        // With no user-data entries the realizer writes format 0, which still round-trips style
        // name and user object.
        StyledRealizer back = read(write(r)); // format 0
        assertEquals("rw", back.getStyleName());
        assertEquals("obj", back.getUserObject());
        assertTrue(back.getUserDataEntries().isEmpty());

        r.putUserData("k", "v");
        back = read(write(r)); // format 1
        assertEquals("obj", back.getUserObject());
        assertEquals(r.getUserDataEntries(), back.getUserDataEntries());

        StyledRealizer plain = new StyledRealizer();
        plain.putUserData("n", 5);
        // A realizer of the default style round-trips its style name and user data.
        back = read(write(plain));
        assertEquals("DEFAULT", back.getStyleName());
        assertEquals(5, back.getUserData("n"));
    }

    @Test
    public void unreadableDataThrowsFormatException() throws Exception {
        StyledRealizer r = new StyledRealizer(dataStyle("fmt"));
        r.setUserObject("obj");
        byte[] format0 = write(r);
        r.putUserData("k", "v");
        byte[] format1 = write(r);
        REG.removeStyle("fmt");
        // The replacement style has no UserDataHandler, so the stored user object cannot be read
        // back.
        REG.registerStyle("fmt", REG.createDefaultHandlers()); // no UserDataHandler to read the object
        assertThrows(FormatException.class, () -> read(format0));
        assertThrows(FormatException.class, () -> read(format1));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A stream holding only the byte 2 is rejected as well.
            out.writeByte(2);
        }
        assertThrows(FormatException.class, () -> read(bytes.toByteArray()));
    }
}
