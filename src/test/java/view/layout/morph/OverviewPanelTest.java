package view.layout.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import dalrarel.core.base.Node;

/**
 * The graph: node a at (0, 0) and node b at (300, 220), both 60 by 40, joined by an edge; padded
 * by 20 it spans (-20, -20) to (380, 280). The main view is 400 by 200 at zoom 2 with its view
 * point at (0, 0), so it shows (0, 0) to (200, 100). The 200 by 150 overview fits the graph at
 * zoom 0.5 with its view point at (-20, -20): world (x, y) is pixel ((x + 20) / 2, (y + 20) / 2),
 * the viewport rectangle spans pixels (10, 10) to (110, 60) and node b pixels (160, 120) to (190, 140).
 */
public class OverviewPanelTest {
    static final int WHITE = 0xffffff, FILL = 0xccccff, BLUE = 0x0000ff, GREEN = 0x00ff00;

    GraphModel graph;
    Node b;
    GraphView main;
    OverviewPanel overview;

    @Before
    public void setUp() {
        graph = new GraphModel();
        Node a = graph.createNode();
        graph.getNodeRealizer(a).setBounds(0, 0, 60, 40);
        b = graph.createNode();
        graph.getNodeRealizer(b).setBounds(300, 220, 60, 40);
        graph.createEdge(a, b);
        main = new GraphView(graph, null);
        main.setScroll(21, 31);
        main.setZoom(2);
        overview = new OverviewPanel(main);
        // A BorderLayout with the overview at WEST sizes it before the main view in CENTER.
        overview.setSize(200, 150);
        main.setSize(400, 200);
    }

    @Test
    public void overviewMarksTheMainViewAndAClickRecentresIt() {
        BufferedImage img = paint(overview);
        assertEquals(0x0c0c0c0, rgb(img, 10, 10)); // the light grey border, corners at pixel
        assertEquals(0x0c0c0c0, rgb(img, 110, 60)); // (10, 10) and (110, 60)
        assertEquals(FILL, rgb(img, 175, 130)); // node b, plain, outside the rectangle
        assertEquals(WHITE, rgb(img, 150, 100));
        assertTrue(rgb(img, 80, 40) != WHITE); // fogged inside

        click(160, 100); // world (300, 180)
        assertEquals(new Point2D.Double(300, 180), main.getCenter());
        assertEquals(2, main.getZoom(), 0);
        img = paint(overview); // the main view now shows (200, 130) to (400, 230)
        assertEquals(0x0c0c0c0, rgb(img, 110, 75));
        assertEquals(WHITE, rgb(img, 80, 10));
    }

    @Test
    public void animatedClickEasesTheCentreThereWithTheTimer() throws Exception {
        overview.putClientProperty("Overview.AnimateScrollTo", Boolean.TRUE);
        SwingUtilities.invokeAndWait(() -> {
            click(160, 100);
            assertEquals(new Point2D.Double(100, 50), main.getCenter());
        });
        Point2D[] centre = new Point2D[1];
        boolean between = false;
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            SwingUtilities.invokeAndWait(() -> centre[0] = main.getCenter());
            if (centre[0].getX() == 300) {
                break;
            }
            between |= centre[0].getX() > 100;
        }
        assertTrue(between);
        assertEquals(new Point2D.Double(300, 180), centre[0]);
    }

    @Test
    public void draggingFromInsideTheRectangleScrollsTheMainView() {
        mouse(MouseEvent.MOUSE_PRESSED, 60, 35); // world (100, 50), inside
        mouse(MouseEvent.MOUSE_DRAGGED, 80, 45); // world (140, 70)
        assertEquals(new Point2D.Double(140, 70), main.getCenter());
        mouse(MouseEvent.MOUSE_RELEASED, 80, 45);
        mouse(MouseEvent.MOUSE_CLICKED, 80, 45); // a click after a drag does not navigate
        assertEquals(new Point2D.Double(140, 70), main.getCenter());

        mouse(MouseEvent.MOUSE_PRESSED, 150, 100); // world (280, 180), outside
        mouse(MouseEvent.MOUSE_DRAGGED, 170, 110);
        mouse(MouseEvent.MOUSE_RELEASED, 170, 110);
        assertEquals(new Point2D.Double(140, 70), main.getCenter());
    }

    @Test
    public void theHandleZoomsAboutTheCentreOnlyWhenZoomingIsAllowed() {
        assertEquals(WHITE, rgb(paint(overview), 111, 61));
        // Without the property a press at the corner is inside the rectangle and pans.
        mouse(MouseEvent.MOUSE_PRESSED, 109, 59);
        mouse(MouseEvent.MOUSE_DRAGGED, 130, 80);
        mouse(MouseEvent.MOUSE_RELEASED, 130, 80);
        assertEquals(new Point2D.Double(142, 92), main.getCenter());
        assertEquals(2, main.getZoom(), 0);

        main.setCenter(100, 50);
        overview.putClientProperty("Overview.AllowZooming", Boolean.TRUE);
        assertEquals(0x404040, rgb(paint(overview), 111, 61)); // the 3 by 3 handle
        mouse(MouseEvent.MOUSE_PRESSED, 109, 59);
        // Pointer at world (240, 140): spans 280 by 180, zooms 400 / 280 and 200 / 180.
        mouse(MouseEvent.MOUSE_DRAGGED, 130, 80);
        assertEquals(200 / 180.0, main.getZoom(), 1e-9);
        assertEquals(new Point2D.Double(100, 50), main.getCenter());
    }

    @Test
    public void keysMoveByHalfTheVisibleExtentAndZoomOnlyWhenAllowed() {
        key(KeyEvent.VK_RIGHT);
        key(KeyEvent.VK_ADD);
        assertEquals(new Point2D.Double(100, 50), main.getCenter());
        assertEquals(2, main.getZoom(), 0);

        overview.putClientProperty("Overview.AllowKeyboardNavigation", Boolean.TRUE);
        // {key, centre x, centre y, zoom} after each key; the main canvas is 400 by 200.
        double[][] steps = {
                {KeyEvent.VK_RIGHT, 200, 50, 2}, {KeyEvent.VK_DOWN, 200, 100, 2},
                {KeyEvent.VK_ADD, 200, 100, 2.5}, {KeyEvent.VK_RIGHT, 280, 100, 2.5},
                {KeyEvent.VK_SUBTRACT, 280, 100, 2}, {KeyEvent.VK_LEFT, 180, 100, 2},
                {KeyEvent.VK_UP, 180, 50, 2}};
        for (double[] s : steps) {
            key((int) s[0]);
            assertEquals(s[1], main.getCenter().getX(), 1e-9);
            assertEquals(s[2], main.getCenter().getY(), 1e-9);
            assertEquals(s[3], main.getZoom(), 1e-9);
        }
    }

    @Test
    public void mainViewChangesRepaintTheDirtyRegionAndMoveTheRectangle() {
        List<Rectangle> regions = new ArrayList<>();
        OverviewPanel recording = new OverviewPanel(main) {
            public void repaint(long tm, int x, int y, int width, int height) {
                regions.add(new Rectangle(x, y, width, height));
            }
        };
        recording.setSize(200, 150);
        main.setCenter(120, 50); // the first change updates all
        regions.clear();
        main.setCenter(140, 70); // shows (40, 20) to (240, 120), was (20, 0) to (220, 100)
        assertEquals(1, regions.size());
        Rectangle dirty = regions.get(0);
        assertTrue(dirty.toString(), dirty.contains(new Rectangle(20, 10, 111, 61)));
        assertTrue(dirty.toString(), dirty.width < 120 && dirty.height < 70);

        main.setZoom(2.5); // shows (60, 30) to (220, 110)
        Rectangle zoomed = regions.get(regions.size() - 1); // the "Zoom" event's, in overview pixels
        assertTrue(zoomed.toString(), zoomed.contains(new Rectangle(40, 25, 80, 40)) && zoomed.width < 100);
        BufferedImage img = paint(recording);
        assertEquals(0x0c0c0c0, rgb(img, 40, 25));
        assertEquals(0x0c0c0c0, rgb(img, 120, 65));
        assertEquals(WHITE, rgb(img, 130, 45));
    }

    @Test
    public void graphChangesShowOnRefreshAndAResizeFitsTheGraphAgain() {
        assertEquals(FILL, rgb(paint(overview), 175, 130));
        graph.getNodeRealizer(b).setLocation(300, 0);
        BufferedImage img = paint(overview); // the cached buffers still hold the old graph
        assertEquals(FILL, rgb(img, 175, 130));
        assertEquals(WHITE, rgb(img, 175, 20));

        graph.refresh();
        img = paint(overview);
        assertEquals(WHITE, rgb(img, 175, 130));
        assertEquals(FILL, rgb(img, 175, 20));

        // The graph now spans (-20, -20) to (380, 60) padded: 400 by 150 fits it at zoom 1
        // with its view point at (-20, -55), so node b covers pixels (320, 55) to (380, 95).
        overview.setSize(400, 150);
        img = paint(overview);
        assertEquals(FILL, rgb(img, 350, 75));
        assertEquals(WHITE, rgb(img, 350, 110));
        assertEquals(0x0c0c0c0, rgb(img, 20, 55)); // the rectangle's corner, world (0, 0)
    }

    @Test
    public void plainGraphOutsideFogInsideAndInverseSwapsThem() {
        overview.putClientProperty("Overview.FogColor", Color.blue);
        overview.putClientProperty("Overview.BorderColor", Color.green);
        BufferedImage img = paint(overview);
        assertEquals(WHITE, rgb(img, 150, 100));
        assertEquals(FILL, rgb(img, 175, 130)); // node b, outside
        assertEquals(BLUE, rgb(img, 80, 40));
        assertEquals(BLUE, rgb(img, 25, 20)); // node a, inside
        assertEquals(GREEN, rgb(img, 10, 10));
        assertEquals(GREEN, rgb(img, 60, 60));

        overview.putClientProperty("Overview.Inverse", Boolean.TRUE);
        img = paint(overview);
        assertEquals(BLUE, rgb(img, 150, 100));
        assertEquals(BLUE, rgb(img, 175, 130));
        assertEquals(WHITE, rgb(img, 80, 40));
        assertEquals(FILL, rgb(img, 25, 20));
        assertEquals(GREEN, rgb(img, 10, 10));
    }

    @Test
    public void funkyStyleBlursTheFoggedCopyOnly() {
        overview.putClientProperty("Overview.FogColor", new Color(0, 0, 0, 0));
        overview.putClientProperty("Overview.PaintStyle", "Funky");
        BufferedImage img = paint(overview);
        // One pixel below the bottom outline of node a (inside) and of node b (outside).
        assertTrue(Integer.toHexString(rgb(img, 21, 31)), (rgb(img, 21, 31) & 0xff) < 0xe0);
        assertTrue(Integer.toHexString(rgb(img, 80, 40)), (rgb(img, 80, 40) & 0xff) > 0xf0);
        assertEquals(WHITE, rgb(img, 171, 141));
        assertEquals(FILL, rgb(img, 171, 130));
    }

    static BufferedImage paint(Component c) {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        c.paint(g);
        g.dispose();
        return img;
    }

    static int rgb(BufferedImage img, int x, int y) {
        return img.getRGB(x, y) & 0xffffff;
    }

    void mouse(int id, int x, int y) {
        Component c = overview.getCanvasComponent();
        int mods = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        c.dispatchEvent(new MouseEvent(c, id, 0, mods, x, y, 1, false, MouseEvent.BUTTON1));
    }

    void click(int x, int y) {
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
        mouse(MouseEvent.MOUSE_CLICKED, x, y);
    }

    /** Key events reach only a showing focus owner, so the canvas's listeners are called. */
    void key(int code) {
        Component c = overview.getCanvasComponent();
        for (KeyListener l : c.getKeyListeners()) {
            l.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
        }
    }
}
