package view.layout.morph;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import dalrarel.core.anim.AnimationEvent;
import dalrarel.core.anim.Listener;

/**
 * A component that shows a graph on its canvas at a zoom and a view point (the world point at
 * the canvas's upper left corner), with scroll bars shown by policy. It fires "Zoom" (old and
 * new as Double) and "ViewPoint" property changes on itself. As an animation listener it paints
 * at once after every step, so an animation played on the event thread is seen.
 */
public class GraphView extends JComponent implements View, Listener {
    private final GraphModel graph;
    private final GraphRenderer renderer;
    private final GraphCanvas canvas;
    private final JScrollBar verticalBar = new JScrollBar(JScrollBar.VERTICAL);
    private final JScrollBar horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
    private int verticalPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
    private int horizontalPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
    private double zoom = 1.0;
    private double maxZoom = 4.0;
    private double viewX;
    private double viewY;
    private int updateDepth;
    private boolean adjusting;

    public GraphView(GraphModel graph, GraphRenderer renderer) {
        this.graph = graph;
        this.renderer = renderer != null ? renderer : new DefaultGraphRenderer();
        setLayout(new BorderLayout());
        canvas = createCanvas();
        add(canvas, BorderLayout.CENTER);
        add(verticalBar, BorderLayout.EAST);
        add(horizontalBar, BorderLayout.SOUTH);
        verticalBar.addAdjustmentListener(e -> scrolled());
        horizontalBar.addAdjustmentListener(e -> scrolled());
        graph.addView(this);
    }

    GraphCanvas createCanvas() {
        return new GraphCanvas(this);
    }

    public GraphModel getGraph() {
        return graph;
    }

    public GraphRenderer getGraphRenderer() {
        return renderer;
    }

    public JComponent getCanvasComponent() {
        return canvas;
    }

    /** The component on which the view's other property changes are fired: its canvas. */
    public Component getPropertySource() {
        return canvas;
    }

    public void addViewMode(ViewMode mode) {
        canvas.addMouseListener(mode);
        canvas.addMouseMotionListener(mode);
    }

    // zoom and view point

    public double getZoom() {
        return zoom;
    }

    /** Sets the zoom, at most the maximum zoom, keeping the centre in place. */
    public void setZoom(double zoom) {
        Point2D centre = getCenter();
        double old = this.zoom;
        this.zoom = Math.min(zoom, maxZoom);
        setViewPoint(centre.getX() - 0.5 * canvas.getWidth() / this.zoom,
                centre.getY() - 0.5 * canvas.getHeight() / this.zoom);
        firePropertyChange("Zoom", Double.valueOf(old), Double.valueOf(this.zoom));
    }

    public void setMaxZoom(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public Point getViewPoint() {
        return new Point((int) Math.floor(viewX), (int) Math.floor(viewY));
    }

    private void setViewPoint(double x, double y) {
        Point2D old = new Point2D.Double(viewX, viewY);
        viewX = x;
        viewY = y;
        firePropertyChange("ViewPoint", old, new Point2D.Double(x, y));
    }

    /** Returns the world point at the centre of the canvas. */
    public Point2D getCenter() {
        return new Point2D.Double(viewX + 0.5 * canvas.getWidth() / zoom, viewY + 0.5 * canvas.getHeight() / zoom);
    }

    public void setCenter(double x, double y) {
        setViewPoint(x - 0.5 * canvas.getWidth() / zoom, y - 0.5 * canvas.getHeight() / zoom);
    }

    /** Returns the part of the world that the canvas shows, rounded outward. */
    public Rectangle getVisibleRect() {
        int x = (int) Math.floor(viewX);
        int y = (int) Math.floor(viewY);
        return new Rectangle(x, y, (int) Math.ceil(viewX + canvas.getWidth() / zoom) - x,
                (int) Math.ceil(viewY + canvas.getHeight() / zoom) - y);
    }

    /** Zooms and centres the view so that the given world rectangle fills the canvas. */
    public void fitRectangle(int x, int y, int width, int height) {
        if (canvas.getWidth() > 0 && canvas.getHeight() > 0) {
            setZoom(Math.min(canvas.getWidth() / (double) Math.max(width, 1),
                    canvas.getHeight() / (double) Math.max(height, 1)));
        }
        setCenter(x + 0.5 * width, y + 0.5 * height);
    }

    public void zoomTo(Rectangle r) {
        fitRectangle(r.x, r.y, r.width, r.height);
    }

    public int toViewX(double x) {
        return (int) Math.round((x - viewX) * zoom);
    }

    public int toViewY(double y) {
        return (int) Math.round((y - viewY) * zoom);
    }

    public double toWorldX(int x) {
        return viewX + x / zoom;
    }

    public double toWorldY(int y) {
        return viewY + y / zoom;
    }

    // scroll bars

    /** Sets the scroll bar policies, ScrollPaneConstants values (21 and 31: never). */
    public void setScroll(int vertical, int horizontal) {
        verticalPolicy = vertical;
        horizontalPolicy = horizontal;
        validateView();
    }

    /** Returns the vertical scroll bar policy. */
    public int getScrollX() {
        return verticalPolicy;
    }

    /** Returns the horizontal scroll bar policy. */
    public int getScrollY() {
        return horizontalPolicy;
    }

    private void scrolled() {
        if (!adjusting) {
            setViewPoint(horizontalBar.getValue() / zoom, verticalBar.getValue() / zoom);
            canvas.repaint();
        }
    }

    /**
     * Shows the scroll bars by policy (as needed: when the graph reaches more than a pixel beyond
     * the visible area), sets their ranges to the graph and the view, and lays out.
     */
    private void updateScrollBars() {
        Rectangle bounds = graph.getBounds();
        Rectangle world = bounds.union(getVisibleRect());
        adjusting = true;
        horizontalBar.setValues((int) Math.round(viewX * zoom), canvas.getWidth(),
                (int) Math.floor(world.x * zoom), (int) Math.ceil(world.getMaxX() * zoom));
        verticalBar.setValues((int) Math.round(viewY * zoom), canvas.getHeight(),
                (int) Math.floor(world.y * zoom), (int) Math.ceil(world.getMaxY() * zoom));
        adjusting = false;
        double pixel = 1 / zoom;
        boolean h = horizontalPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
                || horizontalPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                && (bounds.x < viewX - pixel || bounds.getMaxX() > viewX + canvas.getWidth() / zoom + pixel);
        boolean v = verticalPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
                || verticalPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
                && (bounds.y < viewY - pixel || bounds.getMaxY() > viewY + canvas.getHeight() / zoom + pixel);
        if (h != horizontalBar.isVisible() || v != verticalBar.isVisible()) {
            horizontalBar.setVisible(h);
            verticalBar.setVisible(v);
            doLayout();
        }
    }

    // updates

    public void reshape(int x, int y, int width, int height) {
        super.reshape(x, y, width, height);
        validateView();
    }

    /** Lays out the canvas and scroll bars now. */
    public void validateView() {
        doLayout();
        updateScrollBars();
    }

    /** Repaints the graph, unless within beginUpdate and endUpdate. */
    public void updateView() {
        if (updateDepth == 0) {
            updateScrollBars();
            canvas.repaint();
        }
    }

    public void beginUpdate() {
        updateDepth++;
    }

    public void endUpdate() {
        if (updateDepth > 0 && --updateDepth == 0) {
            updateView();
        }
    }

    /** Ends a layout: brings every edge path up to date and updates the view. */
    public void finishLayout() {
        canvas.prepareRepaint();
        updateView();
    }

    public void handle(AnimationEvent ev) {
        if (SwingUtilities.isEventDispatchThread() && canvas.isShowing()) {
            canvas.paintImmediately(0, 0, canvas.getWidth(), canvas.getHeight());
        } else {
            canvas.repaint();
        }
    }
}
