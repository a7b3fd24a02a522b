/*
 * A node realizer that hands its painting, hit testing and bounds measuring to three exchangeable
 * strategy objects. The paint, contains and bounds calls of Realizer are routed to the painter,
 * the hit test and the bounds calculator. By default a single DefaultRenderer fills all three
 * roles: it draws a rectangle and the node's labels. Each strategy receives the node as an
 * argument, so one strategy instance can serve many nodes.
 */
package view.layout.morph;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import dalrarel.graph.model.FigureShape;

/**
 * The plain node realizer. It is painted, hit-tested and measured through its {@link Painter},
 * {@link HitTest} and {@link BoundsCalculator}, by default a {@link DefaultRenderer} of its own.
 */
public class NodeFigure extends Realizer {
    private Painter painter;
    private HitTest hitTest;
    private BoundsCalculator boundsCalculator;

    public NodeFigure() {
        // One renderer object serves all three roles, so a later setDrawRect on it changes
        // painting only, since drawRect is used by the outline code alone.
        DefaultRenderer renderer = new DefaultRenderer();
        painter = renderer;
        hitTest = renderer;
        boundsCalculator = renderer;
    }

    public NodeFigure(Realizer r) {
        super(r);
        // When r is a NodeFigure, its strategy instances are shared rather than duplicated, so
        // changing a shared DefaultRenderer's drawRect affects both figures.
        if (r instanceof NodeFigure) {
            NodeFigure f = (NodeFigure) r;
            painter = f.painter;
            hitTest = f.hitTest;
            boundsCalculator = f.boundsCalculator;
        } else {
            DefaultRenderer renderer = new DefaultRenderer();
            painter = renderer;
            hitTest = renderer;
            boundsCalculator = renderer;
        }
    }

    public Realizer copy(Realizer r) {
        // The new figure takes its frame, colours and cloned labels from r, but the strategies set
        // below are this figure's own, replacing any the constructor took from r.
        NodeFigure copy = new NodeFigure(r);
        copy.painter = painter;
        copy.hitTest = hitTest;
        copy.boundsCalculator = boundsCalculator;
        return copy;
    }

    public void setPainter(Painter painter) {
        this.painter = painter;
    }

    public void setHitTest(HitTest hitTest) {
        this.hitTest = hitTest;
    }

    public void setBoundsCalculator(BoundsCalculator boundsCalculator) {
        this.boundsCalculator = boundsCalculator;
    }

    protected void paintContent(Graphics2D g) {
        painter.paint(this, g);
    }

    public boolean containsPoint(double px, double py) {
        return hitTest.contains(this, px, py);
    }

    /**
     * Adds this node's frame and its label boxes to r through the bounds calculator; an r with a
     * negative width counts as empty and is replaced by the frame.
     */
    public void setBounds(Rectangle2D r) {
        boundsCalculator.unionBounds(this, r);
    }

    /** Paints a node figure. */
    public interface Painter {
        void paint(NodeFigure node, Graphics2D gfx);

        void paintShape(NodeFigure node, Graphics2D gfx, double x, double y, double w, double h);

        void paintOutline(NodeFigure node, Graphics2D gfx, double x, double y, double w, double h);
    }

    /** Hit-tests a node figure and gives its shapes. */
    public interface HitTest {
        boolean contains(NodeFigure node, double x, double y);

        FigureShape getShape(NodeFigure node);

        FigureShape getBorderShape(NodeFigure node);
    }

    /** Measures a node figure and its labels. */
    public interface BoundsCalculator {
        void unionBounds(NodeFigure node, Rectangle2D box);

        void measure(NodeFigure node, FontRenderContext ctx);
    }

    /**
     * The rectangular node: fills the frame with the fill colour, draws its outline when drawRect
     * is on, and paints the labels.
     */
    public static class DefaultRenderer implements Painter, HitTest, BoundsCalculator {
        private boolean drawRect = true;

        public boolean isDrawRect() {
            return drawRect;
        }

        public void setDrawRect(boolean drawRect) {
            this.drawRect = drawRect;
        }

        public void paint(NodeFigure node, Graphics2D gfx) {
            // Paints the fill first, then the outline, then the labels, so the labels stay on top
            // of both.
            double x = node.getX();
            double y = node.getY();
            paintShape(node, gfx, x, y, node.getWidth(), node.getHeight());
            paintOutline(node, gfx, x, y, node.getWidth(), node.getHeight());
            for (int i = 0; i < node.getLabelCount(); i++) {
                node.getLabel(i).paint(gfx);
            }
        }

        public void paintShape(NodeFigure node, Graphics2D gfx, double x, double y, double w, double h) {
            if (node.getFillColor() != null) {
                gfx.setColor(node.getFillColor());
                gfx.fill(new Rectangle2D.Double(x, y, w, h));
            }
        }

        public void paintOutline(NodeFigure node, Graphics2D gfx, double x, double y, double w, double h) {
            // No outline is drawn when drawRect is off or the node has no line colour.
            if (drawRect && node.getLineColor() != null) {
                gfx.setColor(node.getLineColor());
                gfx.draw(new Rectangle2D.Double(x, y, w, h));
            }
        }

        public boolean contains(NodeFigure node, double x, double y) {
            return node.getFrame().contains(x, y);
        }

        public FigureShape getShape(NodeFigure node) {
            // Both shapes are new boxes holding the frame as it is at the time of the call, so
            // later moves of the node do not change them.
            return new Box(node.getFrame());
        }

        public FigureShape getBorderShape(NodeFigure node) {
            return new Box(node.getFrame());
        }

        public void unionBounds(NodeFigure node, Rectangle2D box) {
            // This unites rather than sets: for an empty box (width -1) the box becomes the frame,
            // while the box (0,0,10,10) and the frame (20,0,10,10) give (0,0,30,10).
            node.setFrame(box);
            for (int i = 0; i < node.getLabelCount(); i++) {
                unite(box, node.getLabel(i).getOrientedBox());
            }
        }

        public void measure(NodeFigure node, FontRenderContext ctx) {
            // Each label stores a new content size; with auto size policy 1, 2 or 3 its width or
            // height still follows the node.
            for (int i = 0; i < node.getLabelCount(); i++) {
                node.getLabel(i).calculateSize(ctx);
            }
        }
    }

    /** The rectangle of a node as its shape. */
    private static final class Box extends Rectangle2D.Double implements FigureShape {
        Box(Rectangle2D r) {
            super(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }
    }
}
