/*
 * Animates a graph view from the geometry it shows now to the geometry held by a layout provider.
 * The outer object holds the settings (duration, smoothing, focus node, rerouting, interactive
 * mode, and whether edge and node labels are interpolated) and forwards each one to an inner
 * LayoutMorpher, which initMorpher builds and which does the work through the Animation start,
 * step and dispose cycle. LayoutMorpher.start takes a snapshot of node boxes, edge end points and
 * bends, matches bend lists of unequal length, and swaps changing labels and edge ends to
 * temporary interpolating states. step blends these by progress and, at progress 1, applies the
 * layout and sets the target label models and fixed edge end states. A MergedLayoutProvider
 * answers every layout query and falls back to the graph's own layout for elements it did not
 * record when it was built.
 */
package view.layout.morph;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.ScrollPaneConstants;

import dalrarel.core.anim.Animation;
import dalrarel.core.anim.AnimationEvent;
import dalrarel.core.anim.Animations;
import dalrarel.core.anim.Animator;
import dalrarel.core.anim.Listener;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeIterator;
import dalrarel.core.base.Graph;
import dalrarel.core.base.ModelParameter;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeIterator;
import dalrarel.core.geom.DoubleBox;
import dalrarel.core.geom.OrientedBox;
import dalrarel.core.geom.PointDouble;
import dalrarel.core.geom.PointUtil;
import dalrarel.core.geom.SizeDouble;
import dalrarel.core.layout.DefaultNodeLayout;
import dalrarel.core.layout.EdgeLabelLayout;
import dalrarel.core.layout.EdgeLayout;
import dalrarel.core.layout.GraphLayout;
import dalrarel.core.layout.LayoutUtilities;
import dalrarel.core.layout.ModelFactory;
import dalrarel.core.layout.NodeLayout;
import dalrarel.core.layout.ParameterFactory;
import dalrarel.core.layout.PortLayout;
import dalrarel.core.util.Logger;
import dalrarel.core.util.Points;

/**
 * Settings live on this object so they can be set before a morpher exists. Each setter also pushes
 * its value to the current morpher, and initMorpher copies every setting into a new one, so the
 * order of configuring and creating does not matter.
 */
public class EdgeLayoutMorpher implements Animation {
    /**
     * The default duration is also set by LayoutMorpher's constructor, before initMorpher
     * overwrites it with this object's value.
     */
    private static final long DEFAULT_DURATION = 300L;
    private static final boolean DEFAULT_SMOOTHING = true;
    private static final boolean DEFAULT_INTERPOLATING_LABELS = true;

    private boolean smoothing = true;
    private long duration = DEFAULT_DURATION;

    /**
     * When set, step pans the view center from where it was at start to the center of this node's
     * target layout box, and the rerouting zoom animation is neither created nor stepped.
     */
    private Node focusNode;

    /**
     * Applies only when there is no focus node: start then works out a target zoom and center and
     * runs a separate view animation alongside the morph.
     */
    private boolean rerouting;
    /**
     * Applies only when there is neither a focus node nor rerouting: start then hides the scroll
     * bars and returns without zooming.
     */
    private boolean interactive;

    /**
     * Controls the edge labels, as the accessor comments below describe; when false, changed edge
     * label parameters are copied at start rather than animated.
     */
    private boolean routingEdges = true;
    /**
     * Controls the node labels that have port layouts; when false, their changed parameters are
     * copied at start rather than animated.
     */
    private boolean keepingLabels = true;

    /**
     * Null until initMorpher runs and again after dispose; every method that forwards to it checks
     * for null first.
     */
    private LayoutMorpher morpher;

    /**
     * Leaves morpher null, so start, step and animate do nothing until start(view, layout) or
     * initMorpher is called.
     */
    public EdgeLayoutMorpher() {
    }

    /**
     * Builds the morpher at once with the settings as they are now; later setter calls still reach
     * it through forwarding.
     */
    public EdgeLayoutMorpher(GraphView view, GraphLayout layoutProvider) {
        initMorpher(view, layoutProvider);
    }

    public boolean isSmoothing() {
        return smoothing;
    }

    public void setSmoothing(boolean enabled) {
        smoothing = enabled;

        // Forwarding keeps a live morpher consistent with this object; the same pattern is used by
        // every setter below.
        if (morpher != null) {
            morpher.setSmoothing(enabled);
        }
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;

        if (morpher != null) {
            morpher.setDuration(duration);
        }
    }

    public Node getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(Node focusNode) {
        this.focusNode = focusNode;
        if (morpher != null) {
            morpher.setFocusNode(focusNode);
        }
    }


    public boolean isRerouting() {
        return rerouting;
    }

    public void setRerouting(boolean rerouting) {
        this.rerouting = rerouting;
        if (morpher != null) {
            morpher.setRerouting(rerouting);
        }
    }

    /**
     * Runs the snapshot phase of the current morpher; without a morpher it is a no-op, so a
     * morpher must exist before start and step are useful.
     */
    public void start() {
        if (morpher != null) {
            morpher.start();
        }
    }

    /**
     * Grows destRect to cover every node box, every port label box, the absolute end points and
     * bends of every edge, and every edge label box, all taken from layoutProvider rather than
     * from the view. The same rectangle is changed and returned.
     */
    protected Rectangle2D computeBounds(Graph graphModel, GraphLayout layoutProvider, Rectangle2D destRect) {
        NodeIterator nodeIt = graphModel.nodes();
        while (nodeIt.hasNext()) {
            NodeLayout nodeLayout = layoutProvider.getNodeLayout(nodeIt.current());
            // A negative width marks destRect as still empty, so it is set to the first node's
            // frame rather than grown from its old corner. Example: width -1 and a first node at
            // (10,20) of size 30x40 give the frame (10,20,30,40); after that the width is no
            // longer negative and later nodes only grow it.
            if (destRect.getWidth() < 0.0) {
                destRect.setFrame(nodeLayout.getX(), nodeLayout.getY(), nodeLayout.getWidth(), nodeLayout.getHeight());
            }

            destRect.add(nodeLayout.getX(), nodeLayout.getY());
            destRect.add(nodeLayout.getX() + nodeLayout.getWidth(), nodeLayout.getY() + nodeLayout.getHeight());

            // ports bounds
            PortLayout[] portLayouts = layoutProvider.getPortLayouts(nodeIt.current());
            if (portLayouts != null && portLayouts.length > 0) {
                for (int i = 0; i < portLayouts.length; i++) {
                    // Each port label box is asked of the port's model, using the value getWidthOf
                    // gives for its oriented box, the node's target layout and the port's
                    // parameter; its axis-aligned bounds are then added corner by corner.
                    DoubleBox dBox = portLayouts[i].getModel().getBox(
                            portLayouts[i].getOrientedBox().getWidthOf(), nodeLayout,
                            portLayouts[i].getModelParameter()).getBounds();
                    destRect.add(dBox.x, dBox.y);
                    destRect.add(dBox.x + dBox.width, dBox.y + dBox.height);
                }
            }
            // The iterators use hasNext, current and next, so next is called last and current
            // refers to the same node for the whole body.
            nodeIt.next();
        }

        EdgeIterator edgeIt = graphModel.edges();
        while (edgeIt.hasNext()) {
            EdgeLabelLayout[] labelLayouts = layoutProvider.getLabelLayouts(edgeIt.current());
            // Source and target node layouts are looked up because edge end points are stored
            // relative to their node's center.
            EdgeLayout edgeLayout = layoutProvider.getEdgeLayout(edgeIt.current());

            NodeLayout srcLayout = layoutProvider.getNodeLayout(edgeIt.current().getSource());
            NodeLayout dstLayout = layoutProvider.getNodeLayout(edgeIt.current().getTarget());

            // path bounds
            destRect.add(srcLayout.getX() + srcLayout.getWidth() * 0.5 + edgeLayout.getSourcePoint().x,
                    srcLayout.getY() + srcLayout.getHeight() * 0.5 + edgeLayout.getSourcePoint().y);
            // Each end point is its node's center plus the stored offset. Example: a target node
            // at (0,0) of size 20x10 with target point (5,0) adds the point (15,5).
            destRect.add(dstLayout.getX() + dstLayout.getWidth() * 0.5 + edgeLayout.getTargetPoint().x,
                    dstLayout.getY() + dstLayout.getHeight() * 0.5 + edgeLayout.getTargetPoint().y);
            // Bend points are absolute and are added as they are.
            for (int i = 0; i < edgeLayout.getBendCount(); ++i) {
                PointDouble bp = edgeLayout.getBendPoint(i);
                destRect.add(bp.x, bp.y);
            }

            // edge label
            if (labelLayouts != null && labelLayouts.length > 0) {
                // Edge label boxes depend on the edge path and both node layouts, so all three are
                // passed to the label model.
                for (int j = 0; j < labelLayouts.length; j++) {
                    DoubleBox dBox = labelLayouts[j].getLabelModel().getBox(
                            labelLayouts[j].getOrientedBox().getWidthOf(), edgeLayout, srcLayout, dstLayout,
                            labelLayouts[j].getModelParameter()).getBounds();
                    destRect.add(dBox.x, dBox.y);
                    destRect.add(dBox.x + dBox.width, dBox.y + dBox.height);
                }
            }
            edgeIt.next();
        }

        return destRect;
    }


    /**
     * Without a morpher a step changes nothing.
     */
    public void step(double progress) {
        if (morpher != null) {
            morpher.step(progress);
        }
    }

    /**
     * The morpher is disposed and dropped, so later step, start and animate calls do nothing until
     * a new morpher is built.
     */
    public void dispose() {
        if (morpher != null) {
            morpher.dispose();
            morpher = null;
        }
    }

    /**
     * Plays this object and the view together on a new Animator. STEPPED events trigger a
     * refresh of the graph. When smoothing is on, the form returned by Animations.wrap is played
     * instead of this object.
     */
    public void animate() {
        // Without a morpher there is nothing to play and the call returns quietly.
        if (morpher != null) {
            // The view and graph are read back from the morpher, so they are those passed to the
            // last initMorpher call.
            GraphView view = morpher.view;
            final GraphModel graph = morpher.graph;
            // A new Animator is made on every call; the view is added to it next to the listener
            // and the played animation.
            Animator anim = new Animator();
            anim.add(view);
            anim.add(new Listener() {
                public void handle(AnimationEvent ev) {
                    if (ev.getType() == AnimationEvent.STEPPED) {
                        graph.refresh();
                    }
                }
            });

            if (smoothing) {
                anim.play(Animations.wrap(this));
                return;
            }
            anim.play(this);
        }
    }

    /**
     * Builds a morpher for this view and layout from the current settings and plays it at once,
     * replacing any morpher held before.
     */
    public void start(GraphView view, GraphLayout layoutProvider) {
        initMorpher(view, layoutProvider);
        animate();
    }

    protected void initMorpher(GraphView view, GraphLayout layoutProvider) {
        // The morpher gets this object as owner so it can call back computeBounds, which
        // subclasses may override.
        morpher = new LayoutMorpher(view, layoutProvider, this);
        // These copies run after the morpher's constructor, so they override its built-in
        // defaults.
        morpher.setInteractive(isInteractive());
        morpher.setFocusNode(getFocusNode());
        morpher.setSmoothing(isSmoothing());
        morpher.setDuration(getDuration());
        morpher.setRerouting(isRerouting());
        morpher.setRoutingEdges(isRoutingEdges());
        morpher.setKeepingLabels(isKeepingLabels());
    }

    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Takes effect at the next start of the morpher, since only start reads the interactive flag.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        if (morpher != null) {
            morpher.setInteractive(interactive);
        }
    }

    /**
     * Returns whether to interpolate between two models/parameters of edge labels.
     *
     * @return whether to interpolate between two models/parameters of edge labels
     * @see EdgeLayoutMorpher#setRoutingEdges(boolean)
     */
    public boolean isRoutingEdges() {
        return routingEdges;
    }

    /**
     * Specifies whether to interpolate between two models/parameters of edge labels.
     *
     * @param routingEdges whether to interpolate edge labels
     * @see EdgeLayoutMorpher#isRoutingEdges()
     */
    public void setRoutingEdges(boolean routingEdges) {
        this.routingEdges = routingEdges;
        if (morpher != null) {
            morpher.setRoutingEdges(routingEdges);
        }
    }

    /**
     * Returns whether to interpolate between two models/parameters of node labels.
     *
     * @return whether to interpolate between two models/parameters of node labels
     * @see EdgeLayoutMorpher#setKeepingLabels(boolean)
     */
    public boolean isKeepingLabels() {
        return keepingLabels;
    }

    /**
     * Specifies whether to interpolate between two models/parameters of node labels.
     *
     * @param keepingLabels whether to interpolate node labels
     * @see EdgeLayoutMorpher#isKeepingLabels()
     */
    public void setKeepingLabels(boolean keepingLabels) {
        this.keepingLabels = keepingLabels;
        if (morpher != null) {
            morpher.setKeepingLabels(keepingLabels);
        }
    }

    /**
     * Moves one label's oriented box from a start box to an end box. current is the box that
     * InterpolatorFactory.getBox reads, so a label whose model is the factory and whose parameter
     * is this object is drawn wherever current is. The angle change is stored already cut to the
     * shorter turn.
     */
    private static final class LabelBoxInterpolator {
        final OrientedBox current;
        private final OrientedBox start;
        private final OrientedBox end;
        private final double startAngle;
        private final double angleDelta;

        LabelBoxInterpolator(OrientedBox startBox, OrientedBox endBox) {
            start = startBox;
            startAngle = startBox.getAngle();
            end = endBox;
            // The raw difference is reduced to a magnitude of at most one half turn while keeping
            // the direction of the shorter turn.
            double difAngle = endBox.getAngle() - startAngle;
            if (difAngle != 0.0) {
                boolean neg = (difAngle < 0.0);
                if (neg)
                    difAngle = -difAngle;
                // Whole turns are removed first. Example: a difference of 5π becomes 5π - 4π = π,
                // which is not above π and stays π.
                if (difAngle > 2 * Math.PI)
                    difAngle -= 2 * Math.PI * Math.floor(difAngle / (2 * Math.PI));
                // take the shorter way around
                boolean dbl = (difAngle > Math.PI);
                if (dbl) {
                    difAngle = 2 * Math.PI - difAngle;
                }
                if (neg ^ dbl) {
                    difAngle = -difAngle;
                }
            }
            angleDelta = difAngle;
            // current starts as a new box built from startBox, so a label using this interpolator
            // first shows its starting box.
            current = new OrientedBox(startBox);
        }

        /**
         * backward and forward are weights; step passes 1 - progress and progress. Strictly
         * between 0 and 1 the position is blended linearly and the angle advances along
         * angleDelta, while the size stays as it is. Example: start x 0, end x 100, forward 0.3
         * gives 0.7 * 0 + 0.3 * 100 = 30. At forward 1 or more the position and size snap to the
         * end box, and at 0 or less to the start box; the angle is set only in the middle case.
         */
        void interpolate(double backward, double forward) {
            boolean started = 0.0 < forward;
            if (started && forward < 1.0) {
                current.setPosition(backward * start.getX() + forward * end.getX(),
                        backward * start.getY() + forward * end.getY());
                current.setAngle(startAngle + forward * angleDelta);
                return;
            }

            if (started) {
                current.setPosition(end.getX(), end.getY());
                current.setSize(end.getWidth(), end.getHeight());
                return;
            }

            current.setPosition(start.getX(), start.getY());
            current.setSize(start.getWidth(), start.getHeight());
        }
    }

    /**
     * Acts as the label model while a morph runs. Each box is built from the current box of the
     * LabelBoxInterpolator held as the parameter, and the given size and layouts are ignored. Every
     * createParameter variant returns an interpolator whose start and end boxes are the same.
     */
    private static final class InterpolatorFactory implements ModelFactory, ParameterFactory {

        public Object createParameter(OrientedBox box, EdgeLayout edgeLayout, NodeLayout sourceLayout, NodeLayout targetLayout) {
            return new LabelBoxInterpolator(box, box);
        }

        public Object createParameter() {
            // The no-argument form wraps a zero-size box at the origin.
            OrientedBox box = new OrientedBox(0.0, 0.0, 0.0, 0.0);
            return new LabelBoxInterpolator(box, box);
        }

        public OrientedBox getBox(SizeDouble size, EdgeLayout edgeLayout, NodeLayout sourceLayout, NodeLayout targetLayout, Object parameter) {
            // The parameter must be a LabelBoxInterpolator, or the cast throws a
            // ClassCastException.
            return new OrientedBox(((LabelBoxInterpolator) parameter).current);
        }

        /**
         * The label and layouts passed in are not read; a new empty ModelParameter is returned
         * each time.
         */
        public ModelParameter createModel(EdgeLabelLayout labelLayout, EdgeLayout edgeLayout, NodeLayout sourceLayout, NodeLayout targetLayout) {
            return new ModelParameter();
        }

        public Object createParameter(OrientedBox box, NodeLayout nodeLayout) {
            return new LabelBoxInterpolator(box, box);
        }

        /**
         * The node label form of getBox follows the same rule: the parameter must be a
         * LabelBoxInterpolator, and size and node layout are ignored.
         */
        public OrientedBox getBox(SizeDouble size, NodeLayout nodeLayout, Object parameter) {
            return new OrientedBox(((LabelBoxInterpolator) parameter).current);
        }

        /**
         * As with edge labels, the port and node layouts are not read.
         */
        public ModelParameter createModel(PortLayout portLayout, NodeLayout nodeLayout) {
            return new ModelParameter();
        }
    }

    /**
     * State held by an edge end during the morph. origin is the end's offset from its node center
     * at start, offset is the target offset, and current is the blended value that
     * OffsetFactory.resolve adds to the node's current center, so the end follows its node while
     * sliding toward its target offset.
     */
    private static final class OffsetPoint implements OffsetState {
        private final OffsetFactory factory;
        private final double originX;
        private final double originY;
        private final double offsetX;
        private final double offsetY;
        double currentX;
        double currentY;

        OffsetPoint(OffsetFactory factory, PointDouble origin, PointDouble target) {
            this.factory = factory;

            this.originX = origin.getX();
            this.originY = origin.getY();
            this.currentX = originX;
            this.currentY = originY;

            this.offsetX = target.getX();
            this.offsetY = target.getY();
        }

        /**
         * Returns the factory that created this state, as the strategy that resolves it.
         */
        public OffsetStrategy getStrategy() {
            return factory;
        }

        /**
         * Same weights as the label interpolator. Example: origin (10,0), target (30,0), backward
         * 0.5 and forward 0.5 give current (20,0).
         */
        void interpolate(double backward, double forward) {
            this.currentX = backward * originX + forward * offsetX;
            this.currentY = backward * originY + forward * offsetY;
        }
    }

    /**
     * Strategy behind OffsetPoint states: it creates moving states for the morph and fixed states
     * placed at a given point.
     */
    private static final class OffsetFactory implements OffsetStrategy {
        public OffsetState createState(PointDouble source, PointDouble target) {
            return new OffsetPoint(this, source, target);
        }

        /**
         * Both ends of the new state are the location's offset from the realizer center, so
         * interpolating it never moves it. Example: location (50,40) and center (30,30) give a
         * fixed offset of (20,10).
         */
        public OffsetState createStateAt(Realizer realizer, PointDouble location) {
            PointDouble diff = new PointDouble(location.getX() - realizer.getCenterX(), location.getY() - realizer.getCenterY());
            return new OffsetPoint(this, diff, diff);
        }

        /**
         * The state must be an OffsetPoint, or the cast throws a ClassCastException; the result is
         * the owning node's current center plus the blended offset.
         */
        public PointDouble resolve(EdgeEnd edgeEnd, OffsetState state) {
            OffsetPoint offsetEndState = (OffsetPoint) state;
            Realizer owner = edgeEnd.getNodeRealizer();
            return new PointDouble(
                    owner.getCenterX() + offsetEndState.currentX,
                    owner.getCenterY() + offsetEndState.currentY
            );
        }
    }

    /**
     * Does the actual morph. start records the current geometry and the offsets to the target
     * layout, step blends them, and dispose restores the saved scroll bar policies. The arrays
     * filled in start are indexed by the iteration order of graph.nodes() and graph.edges(). step
     * assumes the same order and the same counts.
     */
    static final class LayoutMorpher implements Animation {
        /**
         * Taken from the view once at construction; all snapshots and steps work on this graph.
         */
        final GraphModel graph;
        /**
         * Merged provider, so elements not recorded at construction fall back to the graph's own
         * layout.
         */
        final GraphLayout layout;
        /**
         * View center read at start; step pans from here when a focus node is set.
         */
        Point2D startCenter;
        /**
         * Per-node start boxes, indexed by node iteration order and filled in start.
         */
        double[] startX;
        double[] startY;
        double[] startWidth;
        double[] startHeight;
        /**
         * True where the target size differs from the start size, so step resizes only those
         * nodes.
         */
        boolean[] sizeChanged;
        /**
         * Per edge and per realizer bend, the total move from start to target; step applies it in
         * slices.
         */
        double[][] offsetX;
        double[][] offsetY;
        /**
         * Realizer end points saved at start; they are offsets from the node center, as is the
         * layout's own end point, so step blends like with like.
         */
        PointDouble[] sourceAnchors;
        PointDouble[] targetAnchors;
        /**
         * Center the view pans to when a focus node is set, or that the view animation heads for
         * when rerouting.
         */
        Point2D targetCenter;
        /**
         * Progress of the previous step. Bends move by the difference, so steps must come in
         * rising order after start has reset this to 0.
         */
        double lastProgress;
        Node focusNode;
        GraphView view;
        boolean rerouting;
        boolean interactive;

        /**
         * Temporary per-edge match table built in start. When the layout has more bends, it maps
         * layout index to realizer index; when the realizer has more, it maps realizer index to
         * layout index; -1 marks an unmatched bend.
         */
        int[][] bendOrder;

        /**
         * Each edge end whose state was swapped, mapped to the state it had before, in insertion
         * order; the final step uses these to create states of the earlier kind again.
         */
        Map endStates;

        long duration;
        boolean routingEdges;
        boolean keepingLabels;

        private boolean smoothing;
        private final EdgeLayoutMorpher owner;

        /**
         * Created only in the rerouting case of start, and stepped and disposed alongside the
         * morph.
         */
        private Animation viewAnimation;

        /**
         * Values read from the view in start and handed back to view.setScroll in dispose, after
         * start has set both scroll bars to never.
         */
        int savedVerticalPolicy;
        int savedHorizontalPolicy;


        /**
         * The merged provider records the graph's nodes and edges as they are now, so elements
         * added after this point use the graph's own layout, not layoutProvider's.
         */
        public LayoutMorpher(GraphView view, GraphLayout layoutProvider, EdgeLayoutMorpher owner) {
            this.owner = owner;
            graph = view.getGraph();
            this.view = view;
            layout = new MergedLayoutProvider(graph, layoutProvider);

            // Defaults only; initMorpher overwrites each of these right after construction.
            this.duration = DEFAULT_DURATION;
            smoothing = DEFAULT_SMOOTHING;
            routingEdges = DEFAULT_INTERPOLATING_LABELS;
            keepingLabels = DEFAULT_INTERPOLATING_LABELS;
        }

        public boolean isSmoothing() {
            return smoothing;
        }

        public void setSmoothing(boolean smoothing) {
            this.smoothing = smoothing;
        }

        /**
         * Returns the duration of the animation.
         *
         * @return the duration of the animation
         */
        public long getDuration() {
            return duration;
        }

        /**
         * Sets the duration of the animation.
         *
         * @param duration the new duration value
         */
        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setFocusNode(Node focusNode) {
            this.focusNode = focusNode;
        }

        public boolean isRerouting() {
            return rerouting;
        }

        public void setRerouting(boolean rerouting) {
            this.rerouting = rerouting;
        }

        boolean isRoutingEdges() {
            return routingEdges;
        }

        void setRoutingEdges(boolean routingEdges) {
            this.routingEdges = routingEdges;
        }

        boolean isKeepingLabels() {
            return keepingLabels;
        }

        void setKeepingLabels(boolean keepingLabels) {
            this.keepingLabels = keepingLabels;
        }

        public void start() {
            // Read before anything is changed, so focus panning starts from what the user sees.
            startCenter = view.getCenter();
            lastProgress = 0.0;

            this.savedVerticalPolicy = view.getScrollX();
            this.savedHorizontalPolicy = view.getScrollY();

            // Array sizes fix the node count; step walks the same iteration order and expects the
            // same count.
            int nodeCount = graph.nodeCount();
            startX = new double[nodeCount];
            startY = new double[nodeCount];
            startWidth = new double[nodeCount];
            startHeight = new double[nodeCount];
            sizeChanged = new boolean[nodeCount];

            // save the start label/node parameter
            DefaultNodeLayout startNodeLayout = new DefaultNodeLayout();
            // A single factory serves as the temporary model of every label that is interpolated.
            InterpolatorFactory interpolatorFactory = new InterpolatorFactory();

            boolean dontKeepLabels = !isKeepingLabels();

            int j = 0;
            NodeIterator nodeIt = graph.nodes();
            while (nodeIt.hasNext()) {
                Node nd = nodeIt.current();
                NodeLayout nodeLayout = layout.getNodeLayout(nodeIt.current());

                startX[j] = graph.getX(nd);
                startY[j] = graph.getY(nd);
                startWidth[j] = graph.getWidth(nd);
                startHeight[j] = graph.getHeight(nd);
                // The comparison is exact, so any difference between current and target size marks
                // the node for resizing.
                sizeChanged[j] = (nodeLayout.getWidth() != startWidth[j] || nodeLayout.getHeight() != startHeight[j]);

                PortLayout[] portLayouts = layout.getPortLayouts(nd);
                if (portLayouts != null) {
                    Realizer nr = graph.getNodeRealizer(nd);
                    startNodeLayout.setSize(nr.getWidth(), nr.getHeight());
                    startNodeLayout.setLocation(nr.getX(), nr.getY());
                    // Only labels that have a port layout at the same index are handled. Example:
                    // three labels and two port layouts handle labels 0 and 1 only.
                    for (int i = 0, len = Math.min(nr.getLabelCount(), portLayouts.length); i < len; ++i) {
                        NodeLabel label = nr.getLabel(i);

                        // A label whose parameter already equals the target needs no change.
                        if (!sameValue(label.getModelParameter(), portLayouts[i].getModelParameter())) {
                            if (dontKeepLabels) {
                                // just simply copy
                                label.setModelParameter(portLayouts[i].getModelParameter());
                                continue;
                            }

                            OrientedBox orientedBox = label.getOrientedBox();
                            SizeDouble size = new SizeDouble(orientedBox.getWidth(), orientedBox.getHeight());
                            // Interpolation is used only when the label's current model, applied
                            // to the node's current box, gives back the label's shown box; the
                            // label is then moved from that box toward the box the target model
                            // gives on the target node layout. Otherwise the target parameter is
                            // copied and the label jumps.
                            if (label.getLabelModel().getBox(size, startNodeLayout, label.getModelParameter()).equals(orientedBox)) {
                                OrientedBox endBox = portLayouts[i].getModel().getBox(size, nodeLayout, portLayouts[i].getModelParameter());
                                // The label's model becomes the interpolator factory until the
                                // final step sets the target model from the port layout.
                                label.setLabelModel(interpolatorFactory, new LabelBoxInterpolator(orientedBox, endBox));
                            } else {
                                // just simply copy parameters
                                label.setModelParameter(portLayouts[i].getModelParameter());
                            }
                        }
                    }
                }
                nodeIt.next();
                // j follows the same node order step uses to read the arrays.
                ++j;
            }

            int edgeCount = graph.edgeCount();
            offsetX = new double[edgeCount][];
            offsetY = new double[edgeCount][];

            bendOrder = new int[edgeCount][];

            sourceAnchors = new PointDouble[edgeCount];
            targetAnchors = new PointDouble[edgeCount];

            OffsetFactory edgeEndOffsetFactory = new OffsetFactory();
            // maps each edge end to its state before the morph
            endStates = new LinkedHashMap<>();
            // A placeholder null entry is added first and removed after the edge loop, so step and
            // the finishing code see only real edge ends.
            endStates.put(null, null);

            boolean dontRoutingEdges = !isRoutingEdges();
            int i = 0;

            Rectangle2D.Double emptyBounds = new Rectangle2D.Double();

            EdgeIterator edgeIt = graph.edges();
            while (edgeIt.hasNext()) {
                Edge ed = edgeIt.current();
                BaseRealizer er = graph.getEdgeRealizer(ed);
                er.setBounds(emptyBounds);

                EdgeLayout edgeLayout = layout.getEdgeLayout(ed);
                // Edges without a layout are logged and skipped, and their per-edge arrays are not
                // filled.
                if (edgeLayout == null) {
                    Logger.log("EdgeLayout is null! " + ed);
                } else {
                    // The realizer's fixed bend count and the layout's bend count choose one of
                    // three matching cases below.
                    int realizerBendCount = er.getFixedBendCount();
                    int bendCount = edgeLayout.getBendCount();

                    { // edge endpoints
                        sourceAnchors[i] = er.getSourcePoint();
                        targetAnchors[i] = er.getTargetPoint();

                        EdgeEnd end = EdgeEnd.source(er);
                        // An end already in the map keeps its first saved state; saving it again
                        // would record the OffsetPoint set below instead of the state it had
                        // before the morph.
                        if (!endStates.containsKey(end)) {
                            endStates.put(end, end.getState());
                            // The new state starts at the realizer's current end offset and heads
                            // for the layout's source point.
                            end.setState(edgeEndOffsetFactory.createState(sourceAnchors[i], edgeLayout.getSourcePoint()));
                        }

                        end = EdgeEnd.target(er);
                        if (!endStates.containsKey(end)) {
                            endStates.put(end, end.getState());
                            // The target end is handled the same way, toward the layout's target
                            // point.
                            end.setState(edgeEndOffsetFactory.createState(targetAnchors[i], edgeLayout.getTargetPoint()));
                        }
                    }

                    // bends
                    if (bendCount > realizerBendCount) {
                        // there are more layout than realizer bends - insert the missing bends into the realizer
                        offsetX[i] = new double[bendCount];
                        offsetY[i] = new double[bendCount];

                        // Indexed by layout bend, holding the matched realizer bend.
                        bendOrder[i] = new int[bendCount];
                        Arrays.fill(bendOrder[i], -1);
                        int startLayoutIndex = 0;
                        int realizerCount = er.getBendCount();
                        // Realizer bends are matched in order: each search starts just after the
                        // previous match and leaves enough layout bends for the realizer bends
                        // still to match. Example: 5 layout bends and 2 realizer bends; the first
                        // search covers layout 0 to 3, the second starts after its result and may
                        // reach 4.
                        for (int j2 = 0; j2 < realizerCount; ++j2) {
                            startLayoutIndex = findClosestBendIndex(er.getBendPoint(j2), edgeLayout, startLayoutIndex, realizerCount - j2 - 1);
                            bendOrder[i][startLayoutIndex] = j2;
                            ++startLayoutIndex;
                        }

                        int layoutIndex = -1;
                        // For each gap before a matched layout bend, starting from the source end,
                        // the unmatched layout bends in the gap are added to the realizer.
                        for (int j3 = 0; j3 < bendOrder[i].length; ++j3) {
                            if (bendOrder[i][j3] > -1) {
                                placeBendsFromRealizer(er, edgeLayout, i, layoutIndex, j3);
                                layoutIndex = j3;
                            }
                        }
                        // The last gap runs up to bendCount, meaning the target end.
                        placeBendsFromRealizer(er, edgeLayout, i, layoutIndex, bendCount);

                        // After the insertions the realizer bends follow the layout bends in the
                        // same order, so offsets are simply the difference at each position.
                        int j4 = 0;
                        BendCursor cursor = er.getBendCursor();
                        while (cursor.hasNext()) {
                            PointDouble p1 = edgeLayout.getBendPoint(j4);
                            offsetX[i][j4] = p1.x - cursor.current().getX();
                            offsetY[i][j4] = p1.y - cursor.current().getY();
                            cursor.next();
                            ++j4;
                        }
                        // The match table is no longer needed once the offsets are known.
                        bendOrder[i] = null;
                    } else if (bendCount < realizerBendCount) {
                        // there are fewer layout than realizer bends - move the remaining realizer bends onto the layout path
                        offsetX[i] = new double[realizerBendCount];
                        offsetY[i] = new double[realizerBendCount];

                        // Indexed by realizer bend, holding the matched layout bend.
                        bendOrder[i] = new int[realizerBendCount];
                        Arrays.fill(bendOrder[i], -1);
                        int startRealizerIndex = 0;
                        // Each layout bend claims the closest realizer bend after the previous
                        // claim, leaving enough realizer bends for the rest; matched bends get
                        // their offset at once.
                        for (int j2 = 0; j2 < bendCount; ++j2) {
                            PointDouble p1 = edgeLayout.getBendPoint(j2);
                            startRealizerIndex = findClosestBendIndex(p1, er, startRealizerIndex, bendCount - j2 - 1);
                            bendOrder[i][startRealizerIndex] = j2;
                            Bend bend = er.getBend(startRealizerIndex);
                            offsetX[i][startRealizerIndex] = p1.getX() - bend.getX();
                            offsetY[i][startRealizerIndex] = p1.getY() - bend.getY();
                            ++startRealizerIndex;
                        }

                        int realizerIndex = -1;
                        // Unmatched realizer bends between two matches are aimed at the segment
                        // between the matched layout points instead of a bend of their own.
                        for (int j3 = 0; j3 < bendOrder[i].length; ++j3) {
                            if (bendOrder[i][j3] > -1) {
                                placeBendsFromLayout(edgeLayout, er, i, realizerIndex, j3);
                                realizerIndex = j3;
                            }
                        }
                        // The last gap runs up to the realizer's bend count, meaning the target
                        // end.
                        placeBendsFromLayout(edgeLayout, er, i, realizerIndex, er.getBendCount());
                    } else {
                        // there is an equal amount of bends on layout and realizer - simply place them in the order they exist
                        offsetX[i] = new double[realizerBendCount];
                        offsetY[i] = new double[realizerBendCount];
                        // With equal counts the i-th realizer bend moves to the i-th layout bend.
                        int realizerIndex = 0;
                        BendCursor cursor = er.getBendCursor();
                        while (cursor.hasNext()) {
                            PointDouble p1 = edgeLayout.getBendPoint(realizerIndex);
                            offsetX[i][realizerIndex] = p1.getX() - cursor.current().getX();
                            offsetY[i][realizerIndex] = p1.getY() - cursor.current().getY();
                            cursor.next();
                            ++realizerIndex;
                        }
                    }

                    { // edge label
                        EdgeLabelLayout[] labelLayouts = layout.getLabelLayouts(ed);
                        if (labelLayouts != null) {
                            for (int j2 = 0, n = Math.min(er.getLabelCount(), labelLayouts.length); j2 < n; ++j2) {
                                EdgeLabel label = er.getLabel(j2);
                                // As with node labels, a label whose parameter already equals the
                                // target is left alone.
                                if (!sameValue(label.getModelParameter(), labelLayouts[j2].getModelParameter())) {
                                    if (dontRoutingEdges) {
                                        // just simply copy parameters
                                        label.setModelParameter(labelLayouts[j2].getModelParameter());
                                        continue;
                                    }
                                    // Unlike node labels, edge labels are always interpolated when
                                    // enabled; the end box comes from the target edge and node
                                    // layouts at the label's current size.
                                    OrientedBox orientedBox = label.getOrientedBox();
                                    OrientedBox endBox = labelLayouts[j2].getLabelModel().getBox(new SizeDouble(orientedBox.getWidth(), orientedBox.getHeight()),
                                            edgeLayout, layout.getNodeLayout(ed.getSource()),
                                            layout.getNodeLayout(ed.getTarget()),
                                            labelLayouts[j2].getModelParameter());
                                    label.setLabelModel(interpolatorFactory, new LabelBoxInterpolator(orientedBox, endBox));
                                }
                            }
                        }
                    }
                }
                edgeIt.next();
                ++i;
            }

            endStates.remove(null);

            // The focus node's target center takes precedence over both rerouting and the zoom
            // handling below.
            if (focusNode != null) {
                NodeLayout nl = layout.getNodeLayout(focusNode);
                targetCenter = new Point2D.Double(nl.getX() + nl.getWidth() * 0.5, nl.getY() + nl.getHeight() * 0.5);
            } else if (this.rerouting) {
                view.setScroll(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                view.validateView();
                // getBounds of the merged provider also sets bounds on the realizers of elements
                // added after the provider was built.
                Rectangle r = layout.getBounds();
                // The delegate's bounds are then grown to cover every node, port label, edge path
                // and edge label of the target layout.
                computeBounds(graph, layout, r);
                targetCenter = new Point2D.Double(r.getX() + r.getWidth() * 0.5, r.getY() + r.getHeight() * 0.5);

                // determine the target zoom, then restore the current view
                Rectangle oldRect = view.getVisibleRect();
                double oldZoom = view.getZoom();
                // The view itself is used to find the zoom that fits the target bounds; only that
                // zoom value is kept.
                view.zoomTo(r);
                double newZoom = view.getZoom();
                view.zoomTo(oldRect);
                view.setZoom(oldZoom);

                // The view animation starts here and is then moved by step with the same progress
                // as the morph.
                viewAnimation = new ViewAnimator(view).create(newZoom, Points.toPoint(targetCenter), duration);
                viewAnimation.start();
            } else {
                // In interactive mode the zoom is left as it is; this return is the last statement
                // of start.
                if (interactive) {
                    view.setScroll(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                    view.validateView();
                    return;
                }
                // Otherwise the view zooms to the target bounds at once, before any step; this is
                // skipped when the provider has no bounds.
                Rectangle r = layout.getBounds();
                if (r != null) {
                    computeBounds(graph, layout, r);
                    view.setScroll(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                    view.validateView();
                    view.zoomTo(r);
                }
            }
        }

        /**
         * Equality that accepts null: two nulls are equal, null and non-null are not, and
         * otherwise equals decides.
         */
        private static boolean sameValue(Object o1, Object o2) {
            return o1 == null ? o1 == o2 : o1.equals(o2);
        }

        /**
         * Inserts the layout bends between two matched bends into the realizer,
         * projected onto the segment between them.
         */
        private void placeBendsFromRealizer(BaseRealizer baseRealizer, EdgeLayout edgeLayout,
                                            int edgeIndex, int startLayoutIndex, int endLayoutIndex) {
            // An empty gap needs nothing. Example: matches at layout indices 2 and 3 leave no bend
            // between them.
            if (startLayoutIndex >= endLayoutIndex - 1) {
                return;
            }

            PointDouble startPnt;
            // -1 means the gap starts at the source end; the realizer's source point is an offset,
            // so the source node's center is added.
            if (startLayoutIndex == -1) {
                Realizer sourceRealizer = baseRealizer.getSourceRealizer();
                PointDouble srcPnt = baseRealizer.getSourcePoint();
                startPnt = new PointDouble(srcPnt.getX() + sourceRealizer.getCenterX(),
                        srcPnt.getY() + sourceRealizer.getCenterY());
            } else
                startPnt = baseRealizer.getBendPoint(bendOrder[edgeIndex][startLayoutIndex]);

            PointDouble endPnt;
            // An end index equal to the layout's bend count means the gap ends at the target end,
            // again made absolute by adding the node center.
            if (edgeLayout.getBendCount() == endLayoutIndex) {
                Realizer destReal = baseRealizer.getTargetRealizer();
                PointDouble dstPnt = baseRealizer.getTargetPoint();
                endPnt = new PointDouble(dstPnt.getX() + destReal.getCenterX(),
                        dstPnt.getY() + destReal.getCenterY());
            } else
                endPnt = baseRealizer.getBendPoint(bendOrder[edgeIndex][endLayoutIndex]);

            // With no fixed bends, or for the gap that ends at the target, each layout bend is
            // projected onto the segment and appended; a null result from appendBend stops the
            // insertion.
            if (baseRealizer.getFixedBendCount() == 0 || edgeLayout.getBendCount() == endLayoutIndex) {
                for (int i = startLayoutIndex + 1; i < endLayoutIndex; i++) {
                    PointDouble pnt = findClosestPoint(edgeLayout.getBendPoint(i), startPnt, endPnt);
                    if (baseRealizer.appendBend(pnt.getX(), pnt.getY()) == null) {
                        return;
                    }
                }
                return;
            }

            // Otherwise each projected bend is inserted relative to the realizer bend matched at
            // the gap's end, keeping realizer order aligned with layout order; a null result ends
            // the loop early.
            Bend endBend = baseRealizer.getBend(bendOrder[edgeIndex][endLayoutIndex]);
            int intercalatedLayoutBends = 0;
            for (int i = startLayoutIndex + 1; i < endLayoutIndex; i++) {
                PointDouble pnt = findClosestPoint(edgeLayout.getBendPoint(i), startPnt, endPnt);
                Bend bend = baseRealizer.insertBendAt(pnt.getX(), pnt.getY(), endBend, 1);
                if (bend == null) {
                    break;
                }
                ++intercalatedLayoutBends;
            }
            // shift the realizer indices behind the inserted bends
            if (intercalatedLayoutBends > 0) {
                // Matched realizer indices at or after the gap's end are shifted by the number of
                // insertions. Example: end match at realizer index 2 and two bends inserted turn
                // every entry of 2 or more into that value plus 2.
                int end = bendOrder[edgeIndex][endLayoutIndex];
                for (int k = 0; k < bendOrder[edgeIndex].length; k++) {
                    if (bendOrder[edgeIndex][k] >= end)
                        bendOrder[edgeIndex][k] += intercalatedLayoutBends;
                }
            }
        }

        /**
         * Computes the offsets of the unmatched realizer bends between two matched bends,
         * moving them onto the segment between the matching layout points.
         */
        private void placeBendsFromLayout(EdgeLayout edgeLayout, BaseRealizer baseRealizer,
                                          int edgeIndex, int startRealizerIdx, int endRealizerIndex) {
            // An empty gap needs nothing, as in placeBendsFromRealizer.
            if (startRealizerIdx >= endRealizerIndex - 1) {
                return;
            }

            PointDouble startPnt;
            // -1 means the gap starts at the source end; the layout's source point is an offset
            // from the target source node's center.
            if (-1 == startRealizerIdx) {
                NodeLayout sourceLayout = layout.getNodeLayout(baseRealizer.getEdge().getSource());
                PointDouble srcPnt = edgeLayout.getSourcePoint();
                startPnt = new PointDouble(srcPnt.getX() + sourceLayout.getX() + sourceLayout.getWidth() * 0.5,
                        srcPnt.getY() + sourceLayout.getY() + sourceLayout.getHeight() * 0.5);
            } else
                startPnt = edgeLayout.getBendPoint(bendOrder[edgeIndex][startRealizerIdx]);

            PointDouble endPnt;
            // An end index equal to the realizer's bend count means the gap ends at the target
            // end.
            if (baseRealizer.getBendCount() == endRealizerIndex) {
                NodeLayout targetLayout = layout.getNodeLayout(baseRealizer.getEdge().getTarget());
                PointDouble dstPnt = edgeLayout.getTargetPoint();
                endPnt = new PointDouble(dstPnt.getX() + targetLayout.getX() + targetLayout.getWidth() * 0.5,
                        dstPnt.getY() + targetLayout.getY() + targetLayout.getHeight() * 0.5);
            } else
                endPnt = edgeLayout.getBendPoint(bendOrder[edgeIndex][endRealizerIndex]);

            // Each unmatched realizer bend gets the offset to its projection on the segment; a
            // bend already on the segment gets zero.
            for (int i = startRealizerIdx + 1; i < endRealizerIndex; ++i) {
                Bend bend = baseRealizer.getBend(i);

                PointDouble pnt = findClosestPoint(bend.getX(), bend.getY(), startPnt, endPnt);
                offsetX[edgeIndex][i] = pnt.getX() - bend.getX();
                offsetY[edgeIndex][i] = pnt.getY() - bend.getY();
            }
        }

        /**
         * Returns the index of the bend of edgeLayout closest to src, starting at startLayoutIndex
         * and leaving endLayoutOffset bends behind it.
         */
        private int findClosestBendIndex(PointDouble src, EdgeLayout edgeLayout,
                                         int startLayoutIndex, int endLayoutOffset) {
            // Squared distances are compared, which gives the same nearest bend without square
            // roots.
            double minDist = Double.MAX_VALUE;
            int minIdx = startLayoutIndex;
            int endLayoutIdx = edgeLayout.getBendCount();
            // The bound keeps endLayoutOffset bends after the chosen one. Example: 5 bends and
            // offset 1 allow indices up to 3.
            for (int i = startLayoutIndex; i + endLayoutOffset < endLayoutIdx; ++i) {
                if (i >= endLayoutIdx)
                    break;

                PointDouble p = edgeLayout.getBendPoint(i);

                double dx = src.getX() - p.getX();
                double dy = src.getY() - p.getY();
                double ll = dx * dx + dy * dy;

                if (minDist > ll) {
                    minDist = ll;
                    minIdx = i;
                }
            }
            // If no index qualifies, startLayoutIndex is returned unchanged.
            return minIdx;
        }

        /**
         * Delegates to the owner so an overriding computeBounds is used here too.
         */
        Rectangle2D computeBounds(Graph graphModel, GraphLayout layoutProvider, Rectangle2D destRect) {
            return owner.computeBounds(graphModel, layoutProvider, destRect);
        }

        public void step(double progress) {
            // forward is the progress added since the last step; backward is the weight left on
            // start values.
            final double forward = progress - lastProgress;
            final double backward = 1.0 - progress;
            lastProgress = progress;

            // Below 1 values are blended; at 1 or more the layout is applied exactly and the
            // temporary states are replaced.
            if (progress < 1.0) {
                boolean dontKeepLabels = !isKeepingLabels();

                int j = 0;
                NodeIterator nodeIt = graph.nodes();
                while (nodeIt.hasNext()) {
                    Node nd = nodeIt.current();
                    NodeLayout nodeLayout = layout.getNodeLayout(nd);
                    Realizer realizer = graph.getNodeRealizer(nd);

                    // Only nodes whose size changes are resized.
                    if (sizeChanged[j]) {
                        realizer.setSize(backward * startWidth[j] + progress * nodeLayout.getWidth(),
                                backward * startHeight[j] + progress * nodeLayout.getHeight());
                    }
                    // Location is blended from the saved start. Example: start x 10, target x 50,
                    // progress 0.25 gives 0.75 * 10 + 0.25 * 50 = 20.
                    realizer.setLocation(backward * startX[j] + progress * nodeLayout.getX(),
                            backward * startY[j] + progress * nodeLayout.getY());

                    if (!dontKeepLabels) {
                        for (int i = 0, len = realizer.getLabelCount(); i < len; ++i) {
                            NodeLabel label = realizer.getLabel(i);
                            Object param = label.getModelParameter();
                            // Only labels switched to an interpolator in start are moved; others
                            // keep their model.
                            if (param instanceof LabelBoxInterpolator) {
                                ((LabelBoxInterpolator) param).interpolate(backward, progress);
                                // The label is marked so its offset is worked out again from the
                                // moved box.
                                label.setOffsetDirty();
                            }
                        }
                    }

                    nodeIt.next();
                    ++j;
                }

                boolean dontRoutingEdges = !isRoutingEdges();

                int i = 0;
                EdgeIterator edgeIt = graph.edges();
                while (edgeIt.hasNext()) {
                    Edge ed = edgeIt.current();
                    EdgeLayout edgeLayout = layout.getEdgeLayout(ed);
                    BaseRealizer er = graph.getEdgeRealizer(ed);

                    { // edge ends
                        // End points are blended between the saved and target offsets, both
                        // relative to the node center.
                        PointDouble p2 = edgeLayout.getSourcePoint();
                        PointDouble p1 = sourceAnchors[i];
                        er.getSourceAnchor().setPosition(
                                backward * p1.getX() + progress * p2.getX(),
                                backward * p1.getY() + progress * p2.getY()
                        );

                        p2 = edgeLayout.getTargetPoint();
                        p1 = targetAnchors[i];
                        er.getTargetAnchor().setPosition(
                                backward * p1.getX() + progress * p2.getX(),
                                backward * p1.getY() + progress * p2.getY()
                        );
                    }

                    { // bends
                        // Bends move by a slice of their total offset, so the sum over all steps
                        // equals progress times the offset. Example: offset 40 with steps at 0.25
                        // and 0.5 moves 10 and then 10, in total 20 = 0.5 * 40.
                        int j2 = 0;
                        BendCursor cursor = er.getBendCursor();
                        while (cursor.hasNext()) {
                            cursor.current().moveBy(forward * offsetX[i][j2], forward * offsetY[i][j2]);
                            cursor.next();
                            ++j2;
                        }
                    }

                    if (!dontRoutingEdges) {
                        for (int j3 = 0, labelCount = er.getLabelCount(); j3 < labelCount; ++j3) {
                            EdgeLabel label = er.getLabel(j3);
                            Object param = label.getModelParameter();
                            if (param instanceof LabelBoxInterpolator) {
                                ((LabelBoxInterpolator) param).interpolate(backward, progress);
                                label.setOffsetDirty();
                            }
                        }
                    }

                    edgeIt.next();
                    ++i;
                }

                // Each swapped edge end slides its offset toward the target so it follows the
                // moving node.
                if (!endStates.isEmpty()) {
                    Iterator it = endStates.keySet().iterator();
                    while (it.hasNext()) {
                        ((OffsetPoint) ((EdgeEnd) it.next()).getState()).interpolate(backward, progress);
                    }
                }
            } else {
                // The target label models replace the interpolator factory for node labels with
                // port layouts.
                if (isKeepingLabels()) {
                    NodeIterator it = graph.nodes();
                    while (it.hasNext()) {
                        Node nd = it.current();
                        PortLayout[] portLayouts = layout.getPortLayouts(nd);
                        if (portLayouts != null) {
                            Realizer nr = graph.getNodeRealizer(nd);
                            for (int i = 0, n = Math.min(nr.getLabelCount(), portLayouts.length); i < n; ++i) {
                                nr.getLabel(i).setLabelModel(portLayouts[i].getModel(), portLayouts[i].getModelParameter());
                            }
                        }
                        it.next();
                    }
                }
                // The same is done for edge labels with label layouts.
                if (isRoutingEdges()) {
                    EdgeIterator it = graph.edges();
                    while (it.hasNext()) {
                        Edge ed = it.current();
                        EdgeLabelLayout[] labelLayouts = layout.getLabelLayouts(ed);
                        if (labelLayouts != null) {
                            BaseRealizer baseRealizer = graph.getEdgeRealizer(ed);
                            for (int i = 0, n = Math.min(baseRealizer.getLabelCount(), labelLayouts.length); i < n; ++i) {
                                baseRealizer.getLabel(i).setLabelModel(labelLayouts[i].getLabelModel(), labelLayouts[i].getModelParameter());
                            }
                        }
                        it.next();
                    }
                }
                // The layout is applied in full, so the final geometry is exact rather than the
                // sum of blended steps.
                LayoutUtilities.apply(graph, layout);

                // finish the edge ends and give back states of their previous kind
                if (!endStates.isEmpty()) {
                    // Each end is moved to its target offset and then gets a fixed state made by
                    // the strategy of the state it had before the morph, placed where the end now
                    // is.
                    Iterator it = endStates.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();

                        EdgeEnd end = (EdgeEnd) entry.getKey();
                        ((OffsetPoint) end.getState()).interpolate(0.0, 1.0);
                        end.setState(((OffsetState) entry.getValue()).getStrategy().createStateAt(end.getNodeRealizer(), end.getPoint()));
                    }
                }
            }

            // With a focus node the view center is blended, and the return skips the rerouting
            // view animation.
            if (focusNode != null) {
                view.setCenter(
                        backward * startCenter.getX() + progress * targetCenter.getX(),
                        backward * startCenter.getY() + progress * targetCenter.getY());
                return;
            }

            if (this.rerouting && viewAnimation != null) {
                viewAnimation.step(progress);
            }
        }

        /**
         * Restores the scroll bar policies saved in start after finishing the layout on the view.
         */
        public void dispose() {
            // The map is dropped first so this morpher holds no edge ends after disposal.
            endStates = null;
            if (viewAnimation != null) {
                viewAnimation.dispose();
            }

            // The view is given an update pair before its scroll settings are restored and its
            // layout is finished.
            view.beginUpdate();
            view.endUpdate();
            view.setScroll(savedVerticalPolicy, savedHorizontalPolicy);
            view.finishLayout();
            view.validateView();
        }

        /**
         * Projects a point onto the line through startPnt and endPnt using PointUtil.
         */
        private static PointDouble findClosestPoint(PointDouble p, PointDouble startPnt, PointDouble endPnt) {
            return PointUtil.project(p.getX(), p.getY(), startPnt.getX(), startPnt.getY(), endPnt.getX(), endPnt.getY());
        }

        private static PointDouble findClosestPoint(double pX, double pY, PointDouble startPnt, PointDouble endPnt) {
            return PointUtil.project(pX, pY, startPnt.getX(), startPnt.getY(), endPnt.getX(), endPnt.getY());
        }

        public boolean isInteractive() {
            return interactive;
        }

        public void setInteractive(boolean interactive) {
            this.interactive = interactive;
        }

        /**
         * Takes the layout of the given provider for the nodes and edges that existed at creation time
         * and the graph's own layout for all others.
         */
        static final class MergedLayoutProvider implements GraphLayout {
            /**
             * Only the keys matter and every value is null; WeakHashMap keys do not keep removed
             * nodes or edges alive.
             */
            private final Map nodeKeys;
            private final Map edgeKeys;
            private final GraphModel graph;
            private final GraphLayout delegate;

            MergedLayoutProvider(GraphModel graph, GraphLayout delegate) {
                this.graph = graph;
                this.delegate = delegate;

                nodeKeys = new WeakHashMap<>();
                NodeIterator ni = graph.nodes();
                while (ni.hasNext()) {
                    nodeKeys.put(ni.current(), null);
                    ni.next();
                }
                edgeKeys = new WeakHashMap<>();
                EdgeIterator ei = graph.edges();
                while (ei.hasNext()) {
                    edgeKeys.put(ei.current(), null);
                    ei.next();
                }
            }

            public NodeLayout getNodeLayout(Object node) {
                // A recorded node asks the delegate first and falls back to the graph's layout if
                // the delegate throws NullPointerException; others go to the graph at once.
                if (nodeKeys.containsKey(node)) {
                    try {
                        return delegate.getNodeLayout(node);
                    } catch (NullPointerException npe) {
                        return graph.getNodeLayout(node);
                    }
                }
                return graph.getNodeLayout(node);
            }

            public EdgeLayout getEdgeLayout(Object edge) {
                // Edges follow the same rule as nodes.
                if (edgeKeys.containsKey(edge)) {
                    try {
                        return delegate.getEdgeLayout(edge);
                    } catch (NullPointerException npe) {
                        return graph.getEdgeLayout(edge);
                    }
                }
                return graph.getEdgeLayout(edge);
            }

            public PortLayout[] getPortLayouts(Object node) {
                if (nodeKeys.containsKey(node)) {
                    try {
                        return delegate.getPortLayouts(node);
                    } catch (NullPointerException npe) {
                        return graph.getPortLayouts(node);
                    }
                }
                return graph.getPortLayouts(node);
            }

            public EdgeLabelLayout[] getLabelLayouts(Object edge) {
                if (edgeKeys.containsKey(edge)) {
                    try {
                        return delegate.getLabelLayouts(edge);
                    } catch (NullPointerException npe) {
                        return graph.getLabelLayouts(edge);
                    }
                }
                return graph.getLabelLayouts(edge);
            }

            public Rectangle getBounds() {
                // Besides returning the delegate's bounds, this sets that rectangle as the bounds
                // of each realizer whose node or edge was not recorded at construction, so every
                // call has that side effect.
                Rectangle r = delegate.getBounds();
                NodeIterator ni = graph.nodes();
                while (ni.hasNext()) {
                    if (!nodeKeys.containsKey(ni.current())) {
                        graph.getNodeRealizer(ni.current()).setBounds(r);
                    }
                    ni.next();
                }

                EdgeIterator ei = graph.edges();
                while (ei.hasNext()) {
                    if (!edgeKeys.containsKey(ei.current()))
                        graph.getEdgeRealizer(ei.current()).setBounds(r);
                    ei.next();
                }
                return r;
            }
        }
    }
}
