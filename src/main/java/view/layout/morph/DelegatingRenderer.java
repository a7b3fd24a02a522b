/*
 * Forwards every painting, shape lookup, measuring, hit-testing, bounds and draw-rect call to a
 * single NodeFigure.DefaultRenderer built in the constructor. This lets one object fill the
 * Painter, HitTest and BoundsCalculator roles while all behaviour stays in that delegate. Each
 * method passes its arguments through unchanged and returns whatever the delegate returns, so the
 * draw-rect flag is read and written on the delegate.
 */
package view.layout.morph;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import dalrarel.graph.model.FigureShape;

/**
 * Renderer that wraps a {@link NodeFigure.DefaultRenderer DefaultRenderer} implementation
 * and delegates all calls to it.
 */
public class DelegatingRenderer implements
	NodeFigure.Painter, NodeFigure.HitTest, NodeFigure.BoundsCalculator {
	
	/**
	 * Each instance builds its own delegate, and no method replaces it afterwards.
	 */
	private final NodeFigure.DefaultRenderer delegate;
	
	/** Creates a default delegate. */
	public DelegatingRenderer() {
		this.delegate = new NodeFigure.DefaultRenderer();
	}
	
	public void unionBounds(NodeFigure node, Rectangle2D box) {
		delegate.unionBounds(node, box);
	}
	
	public void paint(NodeFigure node, Graphics2D gfx) {
		delegate.paint(node, gfx);
	}
	
	public void paintOutline(NodeFigure node, Graphics2D gfx, double x, double y, double w, double h) {
		delegate.paintOutline(node, gfx, x, y, w, h);
	}
	
	public void paintShape(NodeFigure node, Graphics2D gfx, double x, double y, double w, double h) {
		delegate.paintShape(node, gfx, x, y, w, h);
	}
	
	public FigureShape getBorderShape(NodeFigure node) {
		return delegate.getBorderShape(node);
	}
	
	public FigureShape getShape(NodeFigure node) {
		return delegate.getShape(node);
	}
	
	public void measure(NodeFigure node, FontRenderContext ctx) {
		delegate.measure(node, ctx);
	}
	
	public boolean contains(NodeFigure node, double x, double y) {
		return delegate.contains(node, x, y);
	}

	public boolean isDrawRect() {
		return delegate.isDrawRect();
	}

	public void setDrawRect(boolean aDrawRect) {
		delegate.setDrawRect(aDrawRect);
	}

}
