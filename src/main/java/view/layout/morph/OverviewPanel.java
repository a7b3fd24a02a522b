/*
 * Shows a second, scaled-down view of another GraphView's graph, shades the region that view
 * currently shows, and turns keyboard, click, drag and corner-drag input into scrolling and
 * zooming of that main view. The constructor listens to property changes on the main view and on
 * its property source. propertyChange refits the overview when the graph changes; otherwise it
 * refreshes the viewport rectangle through updateView or updateDirtyRegion, which set
 * needsRepaint. CachedOverviewCanvas reads that flag when painting: it renders the graph into a
 * back buffer, builds a fogged front buffer, draws the back buffer, and copies the front buffer
 * only inside the viewport rectangle. Client properties switch each optional feature.
 */
package view.layout.morph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

/**
 * A simple graph overview component, which can be
 * added to an application-specific panel or dialog.
 */
public class OverviewPanel extends GraphView implements PropertyChangeListener {

	/**
	 * The main view being navigated. It is assigned only after the superclass constructor and
	 * listener setup, so updateView and repaintRegion return early while it is still null.
	 */
	GraphView view;
	/**
	 * Holds the main view's visible rectangle. The canvas reads its rect directly to place the
	 * fogged region and the zoom handle.
	 */
	ViewportRectPainter viewportRect;
	/**
	 * Set by updateView and repaintRegion, and cleared by the canvas after prepareRepaint. While
	 * true, the canvas redraws its buffers even when their size is unchanged.
	 */
	boolean needsRepaint;
	/**
	 * The main view's visible rectangle at the previous dirty-region update. It stays null until
	 * the first update, which takes the full updateView path.
	 */
	private Rectangle2D lastVisibleRect;
	private final ScrollAnimator scrollAnimator = new ScrollAnimator();
	/**
	 * Evaluated once for the class. It selects ARGB buffers and disables the blurred paint style
	 * in the canvas.
	 */
	private static final boolean useFastPath = RenderingSupport.useFastPath();

	public OverviewPanel(GraphView view) {
		super(view.getGraph(), null);
		// Registers the handler that turns clicks, rectangle drags and corner drags into main-view
		// scrolling and zooming.
		addViewMode(new OverviewMouseHandler(this));
		//support for keyboard navigation
		getCanvasComponent().addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent evt) {
			}

			public void keyReleased(KeyEvent evt) {
			}

			public void keyPressed(KeyEvent evt) {
				// Keyboard navigation is opt-in: only a value equal to Boolean.TRUE enables it, so
				// a missing property or a string value makes every key a no-op.
				if(!Boolean.TRUE.equals(
						getClientProperty("Overview.AllowKeyboardNavigation"))) {
					return;
				}
				switch(evt.getKeyCode()) {
					case KeyEvent.VK_LEFT: {
						Point2D curPoint = OverviewPanel.this.view.getCenter();
						// Moves the centre left by half the main canvas width in world units. For
						// example, an 800-pixel-wide canvas at zoom 2 shifts the centre by
						// 0.5*800/2 = 200 units, eased with coefficient 0.5.
						scrollTo(curPoint.getX() - 0.5 * OverviewPanel.this.view.getCanvasComponent().getWidth() / OverviewPanel.this.view.getZoom(), curPoint.getY(), 0.5);
					}
					break;
					case KeyEvent.VK_SUBTRACT:
						// Zooms out by a factor of 1.25, then updates the main view so it repaints
						// at the new zoom.
						OverviewPanel.this.view.setZoom(OverviewPanel.this.view.getZoom() / 1.25);
						OverviewPanel.this.view.updateView();
						break;
					case KeyEvent.VK_ADD:
						OverviewPanel.this.view.setZoom(OverviewPanel.this.view.getZoom() * 1.25);
						OverviewPanel.this.view.updateView();
						break;
					case KeyEvent.VK_RIGHT: {
						Point2D curPoint = OverviewPanel.this.view.getCenter();
						scrollTo(curPoint.getX() + 0.5 * OverviewPanel.this.view.getCanvasComponent().getWidth() / OverviewPanel.this.view.getZoom(), curPoint.getY(), 0.5);
					}
					break;
					case KeyEvent.VK_UP:{
						Point2D curPoint = OverviewPanel.this.view.getCenter();
						// Up and down move by half the canvas height in world units, the same way
						// left and right use the width.
						scrollTo(curPoint.getX(), curPoint.getY() - 0.5 * OverviewPanel.this.view.getCanvasComponent().getHeight() / OverviewPanel.this.view.getZoom(), 0.5);
					}
					break;
					case KeyEvent.VK_DOWN: {
						Point2D curPoint = OverviewPanel.this.view.getCenter();
						scrollTo(curPoint.getX(), curPoint.getY() + 0.5 * OverviewPanel.this.view.getCanvasComponent().getHeight() / OverviewPanel.this.view.getZoom(), 0.5);
					}
					break;
				}
			}
		});

        new ViewSupport(this);

        GraphRenderer r = getGraphRenderer();
        // Edge ordering is changed only when the renderer is a DefaultGraphRenderer; any other
        // renderer is left as it is.
        if (r instanceof DefaultGraphRenderer) {
            final DefaultGraphRenderer renderer = (DefaultGraphRenderer) r;
            renderer.setDrawEdgesFirst(true);
            renderer.setSloppyNestedEdgeDrawingOrderEnabled(true);
        }

        this.view = view;
		// Registers on both the view's property source and the view itself; propertyChange tells
		// events apart by property name.
		this.view.getPropertySource().addPropertyChangeListener(this);
		this.view.addPropertyChangeListener(this);

		viewportRect = new ViewportRectPainter();
		// The overview never scrolls, and lifting the zoom limit lets fitContent zoom in as far as
		// a small graph needs.
		setScroll(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		setMaxZoom(Double.MAX_VALUE);
	}

	GraphCanvas createCanvas() {
		// Replaces the default canvas with the buffered, fogging canvas below, passing this panel
		// as both its owner and the view it draws.
		return new CachedOverviewCanvas(this, this);
	}

	/**
	 * Averages the gaussian density for the given <code>theta</code> over an
	 * 11x11 sample grid around (<code>x</code>, <code>y</code>).
	 */
	private static double gaussianWeight(double theta, double x,
			double y) {
		double result = 0.0d;
		// Samples offsets spaced 0.1 apart from -0.5 to about +0.5 on each axis around (x, y), and
		// divides by 121, the count of an 11x11 grid, to average the 2D normal density over one
		// kernel cell.
		for(double yd = y - 0.5; yd < y + 0.6; yd += 0.1d) {
			for(double xd = x - 0.5; xd < x + 0.6; xd += 0.1d) {
				result += (1.0d / (2.0d * Math.PI * theta * theta)) * Math.pow(Math.E, -(xd * xd + yd * yd) / (2.0 * theta * theta));
			}
		}
		return result / 121.0d;
	}

	/**
	 * Creates a discrete gaussian kernel with the given std. dev <code>theta</code>
	 * and the given <code>size</code>.
	 */
	private static float[] createGaussianKernel(double theta, int size) {
		float[] krn = new float[size * size];
		float sum = 0.0f;
		for(int y = 0; y < size; y++) {
			for(int x = 0; x < size; x++) {
				// Offsets are measured from size/2. For size 5, the x offsets of columns 0 to 4
				// are -2.5, -1.5, -0.5, 0.5 and 1.5.
				final float v = (float) gaussianWeight(theta, x - 0.5d * size,
						y - 0.5d * size);
				krn[x + y * size] = v;
				sum += v;
			}
		}
		// Normalises the weights to sum to 1, so convolving keeps the image's overall brightness.
		for(int i = 0; i < krn.length; i++) {
			krn[i] /= sum;
		}
		return krn;
	}

	/**
	 * Adjusts zoom and focus point of <code>view</code> such that the complete
	 * graph is visible.
	 */
	protected void fitContent(GraphView view) {
		Rectangle r = view.getGraph().getBounds();
		// Pads the graph bounds by 20 units on every side. For example, bounds (0, 0, 100, 50)
		// become the fit rectangle (-20, -20, 140, 90).
		final int FITBUFFER = 20;
		view.fitRectangle(r.x - FITBUFFER, r.y - FITBUFFER,
				r.width + 2 * FITBUFFER, r.height + 2 * FITBUFFER);
	}

	/**
	 * Updates the viewport rect rendering data.
	 */
	public void updateView() {
		//Update the view port
		if(view == null) return;
		// The canvas maps this rectangle with worldToView, so it is treated as coordinates in the
		// graph's world space.
		final Rectangle visibleRect = view.getVisibleRect();
		if ( viewportRect != null ) {
			viewportRect.setViewportRect(
					visibleRect.getX(), visibleRect.getY(),
					visibleRect.getWidth(), visibleRect.getHeight() );
		}
		// Makes the canvas call prepareRepaint and rebuild its buffers on the next paint.
		needsRepaint = true;
		//Repaint the overview
		super.updateView();
	}

	/**
	 * Invalidates the region [x|y, width, height] using
	 * Component#repaint(int, int, int, int).
	 */
	void repaintRegion(int x, int y, int width, int height) {
		//Update the view port
		if(view == null) return;
		// Does the same bookkeeping as updateView, but invalidates only the given pixel area
		// instead of running the full view update.
		final Rectangle visibleRect = view.getVisibleRect();
		if ( viewportRect != null ) {
			viewportRect.setViewportRect(
					visibleRect.getX(), visibleRect.getY(),
					visibleRect.getWidth(), visibleRect.getHeight() );
		}
		needsRepaint = true;
		//Repaint the overview
		super.repaint(x, y, width, height);
	}

	public void reshape(int x, int y, int width, int height) {
		super.reshape(x, y, width, height);
		// A resize fits the whole graph, refreshes the viewport rectangle and marks the cached
		// images for rebuilding.
		fitContent(this);
		updateView();
	}

	/**
	 * Updates the current state. This method is called if a
	 * <code>PropertyChangeEvent</code> occurs on the observed view.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		// A new graph only refits the overview and returns, without touching the viewport
		// rectangle.
		if("Graph2D".equals(e.getPropertyName())) {
			fitContent(this);
			return;
		}
		if("Zoom".equals(e.getPropertyName())) {
            // The rectangle is drawn at the overview's own zoom, so the repaint area is scaled by it,
            // not by the main view's old or new zoom.
            updateDirtyRegion(getZoom());
			return;
		}
		if("ViewPoint".equals(e.getPropertyName())) {
			updateDirtyRegion(getZoom());
			return;
		}
		updateView();
	}

	private void updateDirtyRegion(double zoom) {
        // needsRepaint is saved here and restored at the end, so a scroll or zoom does not make
        // the canvas rebuild its cached buffers; only the overlay is recomposed from the existing
        // images.
        final boolean savedNeedsRepaint = needsRepaint;
		if(lastVisibleRect != null) {
			final Rectangle2D visibleRect = view.getVisibleRect();
			// The union covers both where the overlay was drawn and where it now belongs.
			final Rectangle2D dirtyRect = visibleRect.createUnion(lastVisibleRect);
			final Point pt = getViewPoint();
			// Converts world coordinates to overview pixels relative to the view point. For
			// example, dirty x 300, view point x 100 and zoom 0.25 give pixel x floor(200*0.25) =
			// 50.
			final int x = (int) Math.floor((dirtyRect.getX() - pt.getX()) * zoom);
			final int y = (int) Math.floor((dirtyRect.getY() - pt.getY()) * zoom);
			final int width = (int) Math.ceil((dirtyRect.getWidth()) * zoom);
			final int height = (int) Math.ceil((dirtyRect.getHeight()) * zoom);
			final Insets ins = getInsets();
			// Widens the area by one pixel up and left and by four in size, so rounding, the
			// border rectangle and the 3x3 corner handle, which reaches two pixels past the
			// corner, are all repainted.
			repaintRegion(ins.left + x - 1, ins.top + y - 1,
                    width + 4, height + 4);
			lastVisibleRect = visibleRect;
			// When Switches.enabled is set, the full updateView also runs, and the stored
			// rectangle is read again after it.
			if(Switches.enabled) {
				updateView();
				lastVisibleRect = view.getVisibleRect();
			}
		} else {
			// The first call has no previous rectangle to union with, so the whole overview is
			// refreshed.
			updateView();
			lastVisibleRect = view.getVisibleRect();
		}
        this.needsRepaint = savedNeedsRepaint;
	}

	/**
	 * Scrolls the main view to the given point.
	 */
	void scrollTo(double x, double y, double easingCoefficient) {
		// Animation needs a coefficient below 1 and the Overview.AnimateScrollTo property. Drags
		// pass 1 and therefore always jump straight to the target.
		if(easingCoefficient < 1.0f && Boolean.TRUE.equals(getClientProperty("Overview.AnimateScrollTo"))) {
			scrollAnimator.animateTo(x, y, easingCoefficient);
		} else {
			view.setCenter(x, y);
			view.updateView();
		}
	}

	/**
	 * Default implementation that tells the user what part of the graph is
	 * currently visible in the main view.
	 */
	private static class ViewportRectPainter implements Drawable {
		private Rectangle2D.Double rect;
		private Color fillColor;

		public ViewportRectPainter() {
			rect = new Rectangle2D.Double();
			fillColor = new Color(100, 100, 100, 100);
		}

		public void setViewportRect(double x, double y, double width, double height) {
			rect.setRect(x, y, width, height);
		}

		/**
		 * Restores the caller's colour after filling, so later drawing on the same Graphics keeps
		 * its colour.
		 */
		public void paint(Graphics2D g) {
			final Color c = g.getColor();
			g.setColor(fillColor);
			g.fill(rect);
			g.setColor(c);
		}

		public boolean containsPoint(double x, double y) {
			return rect.contains(x, y);
		}

		public Rectangle getBounds() {
			return rect.getBounds();
		}
	}

	/**
	 * Timer callback that makes the OverviewPanel#scrollTo() operation
	 * asymptotically approach its target location.
	 */
	final class ScrollAnimator implements ActionListener {
		private final Timer timer;
		private Point2D.Double target = new Point2D.Double(0.0, 0.0);
		/**
		 * Wall-clock time in milliseconds after which the animation snaps to the target. Each
		 * animateTo sets it 500 ms ahead.
		 */
		private long deadline;
		private double easing;

		public ScrollAnimator() {
			// Fires every 20 ms until actionPerformed stops it.
			timer = new Timer(20, this);
			timer.setRepeats(true);
			timer.setDelay(20);
		}

		public void actionPerformed(ActionEvent evt) {
			final Point2D fvPoint = view.getCenter();
			final double zoom = view.getZoom();
			final double dx = target.x - fvPoint.getX();
			final double dy = target.y - fvPoint.getY();
			// Each tick covers the easing fraction of the remaining distance. With easing 0.5 the
			// gap halves per tick, for example from 400 units to 200, 100 and 50.
			final double nx = fvPoint.getX() + dx * easing;
			final double ny = fvPoint.getY() + dy * easing;
			final double sx = target.x - nx;
			final double sy = target.y - ny;
			long cur = System.currentTimeMillis();
			//stop when (a) maximum easing is reached
			//	(b) deadline for the animation is reached or
			//	(c) < 5 screen pixels are left to go...
			if (easing >= 1.0 || cur > deadline || Math.max(Math.abs(sx), Math.abs(sy)) * zoom < 5) {
				// At main-view zoom 2, fewer than 2.5 world units left is under 5 screen pixels,
				// so the animation stops and the view snaps exactly onto the target.
				timer.stop();
				//set exact position...
				view.setCenter(target.x, target.y);
			} else
				view.setCenter(nx, ny);
			view.updateView();
		}

		public void animateTo(double x, double y, double easingCoefficient) {
			target.x = x;
			target.y = y;
			easing = easingCoefficient;
			// Calling this while the timer runs only retargets the animation and extends its
			// deadline.
			deadline = System.currentTimeMillis() + 500;
			if (!timer.isRunning())
				timer.start();
		}
	}

	/**
	 * Mouse handler that calls OverviewPanel#scrollTo() on clicks.
	 */
	class OverviewMouseHandler extends ViewMode {
		/**
		 * Press position in overview world coordinates, together with the main view's centre at
		 * that moment. A drag moves the centre by the same world delta.
		 */
		double pressX;
		double pressY;
		double originX;
		double originY;
		/**
		 * True only when the press landed inside the viewport rectangle.
		 */
		boolean dragging;
		/**
		 * Main-view centre that stays fixed while the corner handle is dragged.
		 */
		double zoomAnchorX;
		double zoomAnchorY;
		boolean zooming;
		/**
		 * Reset on each press and set by any drag, so a press, drag and release is not also
		 * treated as a navigation click.
		 */
		boolean moved;

		public OverviewMouseHandler(View view) {
			super(view);
		}

		public void mouseClicked(double x, double y) {
			//do not allow navigation if the mouse moved at all since
			//button was pressed
			if(!moved) {
				scrollTo(x, y, 0.5);
			}
		}

		public void mousePressedLeft(double x, double y) {
			// A press outside the shaded rectangle starts no drag; a click there still scrolls
			// through mouseClicked.
			if (!viewportRect.containsPoint(x, y))
				return;
			pressX = x;
			pressY = y;
			originX = OverviewPanel.this.view.getCenter().getX();
			originY = OverviewPanel.this.view.getCenter().getY();
			dragging = true;
		}

		public void mouseDraggedLeft(double x, double y) {
			if (dragging) {
				double dx = x - pressX;
				double dy = y - pressY;
				double nx = originX + dx;
				double ny = originY + dy;
				// Coefficient 1 moves the view directly, so the rectangle follows the pointer. For
				// example, a press at (100, 100) with centre (500, 300), dragged to (130, 90),
				// sets the centre to (530, 290).
				scrollTo(nx, ny, 1);
			}
		}

		public void mouseReleasedLeft(double x, double y) {
			dragging = false;
			zooming = false;
		}

		public void mousePressed(MouseEvent e) {
			moved = false;
			if(Boolean.TRUE.equals(getClientProperty("Overview.AllowZooming"))) {
				int rx = OverviewPanel.this.toViewX(viewportRect.rect.getMaxX());
				int ry = OverviewPanel.this.toViewY(viewportRect.rect.getMaxY());
				// A press within 2 pixels of the rectangle's bottom-right corner, where the canvas
				// draws the handle, starts zooming and skips the superclass press handling.
				if (Math.abs(rx - e.getX()) < 3 && Math.abs(ry - e.getY()) < 3) {
					zooming = true;
					zoomAnchorX = OverviewPanel.this.view.getCenter().getX();
					zoomAnchorY = OverviewPanel.this.view.getCenter().getY();
					return;
				} else
					zooming = false;
				//fall through
				super.mousePressed(e);
			} else {
				super.mousePressed(e);
			}
		}

		public void mouseDragged(MouseEvent e) {
			//the user moved at all!
			moved = true;
			if (zooming) {
				double mx = OverviewPanel.this.toWorldX(e.getX());
				double my = OverviewPanel.this.toWorldY(e.getY());
				// The anchor-to-pointer distance, doubled, becomes the new visible extent, and the
				// smaller ratio makes both axes fit. For example, an 800x600 canvas with the
				// pointer 200 by 100 units from the anchor gives min(800/400, 600/200) = 2.
				double dx1 = Math.abs(zoomAnchorX - mx);
				double dy1 = Math.abs(zoomAnchorY - my);
				dx1 *= 2;
				dy1 *= 2;
				double z1 = OverviewPanel.this.view.getCanvasComponent().getWidth() / dx1;
				double z2 = OverviewPanel.this.view.getCanvasComponent().getHeight() / dy1;
				double zf = Math.min(z1, z2);
				if (zf == OverviewPanel.this.view.getZoom())
					return;
				OverviewPanel.this.view.setZoom(zf);
				// Keeps the main view centred on the anchor while its zoom changes.
				OverviewPanel.this.view.setCenter(zoomAnchorX, zoomAnchorY);
				OverviewPanel.this.view.updateView();
				return;
			}
			//otherwise fall through to normal handling of drag events
			super.mouseDragged(e);
		}
	}

	/**
	 * Cached canvas implementation for the overview component.
	 */
	static final class CachedOverviewCanvas extends GraphCanvas {
		//Class-local buffer for the graph.
		private BufferedImage backBuffer;
		/**
		 * Fogged copy of the back buffer; in Funky style it is also blurred. The back buffer holds
		 * the plain rendered graph.
		 */
		private BufferedImage frontBuffer;
		/**
		 * Built lazily on the first prepareBuffers call, so a theta set later through
		 * Overview.funkyTheta is not applied.
		 */
		private ConvolveOp convolveOp;
		private final OverviewPanel overview;


		/**
		 * Returns true only when the buffers were allocated, which happens on the first paint or
		 * after a size change, and forces a redraw in paintComponent.
		 */
		private boolean prepareBuffers() {
			if (convolveOp == null) {
				// Uses a 5x5 kernel with standard deviation 0.9, unless Overview.funkyTheta holds
				// a Number.
				int SIZE = 5;
				double theta = 0.9d;
				Object o = overview.getClientProperty("Overview.funkyTheta");
				if (o instanceof Number)
					theta = ((Number) o).doubleValue();
				float[] k = createGaussianKernel(theta, SIZE);
				Kernel kernel = new Kernel(SIZE, SIZE, k);
				convolveOp = new ConvolveOp(kernel);
			}

			if (backBuffer == null
					|| getWidth() != backBuffer.getWidth()
					|| getHeight() != backBuffer.getHeight()) {
				// The fast path uses ARGB buffers and the other path uses RGB. Both buffers are
				// sized to the canvas.
				if(!useFastPath) {
					backBuffer = new BufferedImage(getWidth(),
							getHeight(), BufferedImage.TYPE_INT_RGB);
					frontBuffer = new BufferedImage(getWidth(),
							getHeight(), BufferedImage.TYPE_INT_RGB);
				} else {
					backBuffer = new BufferedImage(getWidth(),
							getHeight(), BufferedImage.TYPE_INT_ARGB);
					frontBuffer = new BufferedImage(getWidth(),
							getHeight(), BufferedImage.TYPE_INT_ARGB);
				}
			} else {
				return false;
			}
			return true;
		}

		/**
		 * Initializes a new CachedOverviewCanvas instance for the given graphView.
		 */
		public CachedOverviewCanvas(OverviewPanel panel, GraphView graphView) {
			super(graphView);
			overview = panel;
		}

		/**
		 * Paints the overview component with respect to the current state.
		 * @param gr the graphics object to paint onto
		 */
		public void paintComponent(Graphics gr) {
			// Buffers are redrawn only when newly allocated or when needsRepaint is set; otherwise
			// the cached images are reused and only the overlay is recomposed.
			if (prepareBuffers() || overview.needsRepaint) {
				final BufferedImage dest = frontBuffer;
				final BufferedImage src = backBuffer;
				Color fogColor = (Color)overview.getClientProperty("Overview.FogColor");
				if(fogColor == null)  {
					// The default fog is light grey at 60% alpha, so the graph shows through it.
					fogColor = new Color(0.85f, 0.85f, 0.85f, 0.6f);
				}
				if (overview.needsRepaint) {
					// prepareRepaint runs before the graph is painted into the back buffer.
					prepareRepaint();
					overview.needsRepaint = false;
				}
				//Fill backBuffer
				Graphics2D g1 = src.createGraphics();
				try {
					g1.setColor(getBackground());
					// Clears to the background first, because a reused buffer still holds the
					// previous frame.
					g1.clearRect(0, 0, getWidth(), getHeight());
					g1.setClip(0, 0, getWidth(), getHeight());
					//paint the graph
					super.paintComponent(g1);
				} finally {
					g1.dispose();
				}
				// Funky style blurs the graph with the Gaussian kernel and then fogs the result;
				// it is ignored on the fast path.
				if ("Funky".equals(overview.getClientProperty("Overview.PaintStyle")) && !useFastPath) {
					//Convolve backBuffer and write result to frontBuffer
					ImageFilters.filter(convolveOp, backBuffer, frontBuffer);
					Graphics2D g2 = dest.createGraphics();
					try {
						g2.setColor(fogColor );
						g2.fillRect(0, 0, getWidth(), getHeight());
					} finally {
						g2.dispose();
					}
				} else {
					Graphics2D g2 = dest.createGraphics();
					try {
						g2.drawImage(src, 0, 0, null);
						g2.setColor(fogColor);
						g2.fillRect(0, 0, getWidth(), getHeight());
					} finally {
						g2.dispose();
					}
				}
			}
			// By default the plain back buffer is drawn everywhere, and the fogged front buffer
			// only inside the viewport rectangle.
			BufferedImage dest = frontBuffer;
			BufferedImage src = backBuffer;
			if (overview.needsRepaint) {
				prepareRepaint();
				overview.needsRepaint = false;
			}
			// Overview.Inverse swaps the two images, but Switches.enabled swaps them back.
			if (Boolean.TRUE.equals(overview.getClientProperty("Overview.Inverse"))) {
				dest = backBuffer;
				src = frontBuffer;
				if (Switches.enabled) {
					dest = frontBuffer;
					src = backBuffer;
				}
			}
			gr.drawImage(src, 0, 0, null);
			int x0 = worldToViewX(overview.viewportRect.rect.x);
			int y0 = worldToViewY(overview.viewportRect.rect.y);
			// The corners are clamped to the canvas, so the copied region stays inside both
			// buffers. For example, x0 = -30 becomes 0.
			int cx0 = Math.max(0, x0);
			int cy0 = Math.max(0, y0);
			int x1 = worldToViewX(overview.viewportRect.rect.getMaxX());
			int y1 = worldToViewY(overview.viewportRect.rect.getMaxY());
			int cx1 = Math.min(getWidth(), x1);
			int cy1 = Math.min(getHeight(), y1);
			// Nothing is drawn when the rectangle lies wholly outside the canvas. The border is
			// drawn with the unclamped corners.
			if (cx1 >= cx0 && cy1 >= cy0) {
				gr.drawImage(dest, cx0, cy0, cx1, cy1,
						cx0, cy0, cx1, cy1, null);
				Color border = (Color) overview.getClientProperty("Overview.BorderColor");
				if (border == null)
					border = Color.lightGray;
				gr.setColor(border);
				gr.drawRect(x0, y0, x1 - x0, y1 - y0);
				if (Boolean.TRUE.equals(overview.getClientProperty("Overview.AllowZooming"))) {
					gr.setColor(Color.darkGray);
					// The 3x3 handle is centred on the bottom-right corner, the point that
					// mousePressed tests when starting a corner zoom.
					gr.fillRect(x1 - 1, y1 - 1, 3, 3);
				}
			}
		}
	}
}
