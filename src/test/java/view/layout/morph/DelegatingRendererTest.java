/*
 * Checks that a NodeFigure routed through one DelegatingRenderer for painting, hit testing and
 * bounds paints, hit-tests, reports bounds and measures labels like a default figure, and that the
 * draw-rectangle flag is held per renderer instance.
 */
package view.layout.morph;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class DelegatingRendererTest {
    /**
     * Passing null leaves the figure's default handlers, which gives the baseline that the
     * delegating figure is compared against; the frame spans x 10 to 70 and y 10 to 50.
     */
    static NodeFigure figure(DelegatingRenderer r) {
        NodeFigure f = new NodeFigure();
        f.setBounds(10, 10, 60, 40);
        f.getFirstLabel().setText("Hello");
        if (r != null) {
            f.setPainter(r);
            f.setHitTest(r);
            f.setBoundsCalculator(r);
        }
        return f;
    }

    static int[] paint(NodeFigure f) {
        BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        f.paint(g);
        g.dispose();
        return img.getRGB(0, 0, 80, 60, null, 0, 80);
    }

    @Test
    public void delegatingFigureLooksAndActsAsDefault() {
        DelegatingRenderer d = new DelegatingRenderer();
        NodeFigure f = figure(d);
        NodeFigure plain = figure(null);
        int[] pixels = paint(f);
        assertArrayEquals(paint(plain), pixels);
        assertEquals(f.getFillColor().getRGB(), pixels[20 * 80 + 20]);
        // Pixels are row-major with scan width 80, so (40, 10) at index 10 * 80 + 40 lies on the
        // top edge and holds the black outline, while (20, 20) is interior fill.
        assertEquals(Color.black.getRGB(), pixels[10 * 80 + 40]);
        assertTrue(f.containsPoint(69, 49));
        assertFalse(f.containsPoint(71, 30));
        // Both figures write their bounds into a rectangle that starts with negative size, and the
        // two results must match.
        Rectangle2D box = new Rectangle2D.Double(0, 0, -1, -1);
        f.setBounds(box);
        Rectangle2D expected = new Rectangle2D.Double(0, 0, -1, -1);
        plain.setBounds(expected);
        assertEquals(expected, box);
        assertEquals(f.getFrame(), d.getShape(f));
        assertEquals(f.getFrame(), d.getBorderShape(f));

        FontRenderContext frc = new FontRenderContext(null, true, true);
        // Zeroing the content size makes the check depend on measure, which must set the width to
        // the 12-point Dialog width of "Hello" plus 4.
        f.getLabel(0).setContentSize(0, 0);
        d.measure(f, frc);
        Rectangle2D text = new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12).getStringBounds("Hello", frc);
        assertEquals(text.getWidth() + 4, f.getLabel(0).getContentWidth(), 1e-9);
    }

    @Test
    public void drawRectIsKeptPerInstance() {
        DelegatingRenderer without = new DelegatingRenderer();
        DelegatingRenderer with = new DelegatingRenderer();
        without.setDrawRect(false);
        assertTrue(with.isDrawRect());
        assertEquals(Color.black.getRGB(), paint(figure(with))[10 * 80 + 40]);
        // With the rectangle off, pixel (40, 10) on the top edge shows the default fill colour
        // instead of black.
        assertEquals(figure(null).getFillColor().getRGB(), paint(figure(without))[10 * 80 + 40]);
    }
}
