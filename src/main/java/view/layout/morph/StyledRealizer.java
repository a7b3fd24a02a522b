/*
 * Defines a graph element realizer whose painting, hit testing, bend editing, path computation and
 * user data serialization are handed to a named set of pluggable handlers. When a style leaves a
 * handler unset, the realizer uses the inherited BaseRealizer behaviour for that step. A single
 * static StyleRegistry maps style names to StyleSet objects. A realizer holds a direct reference
 * to one shared StyleSet and switches it through applyStyle, which notifies the style's
 * ChangeListener and then calls applyStyleChanges. Each realizer also carries an optional user
 * object, copied and serialized through the style's UserDataHandler, and a lazily created keyed
 * map of extra data. Deserialization resolves the style by name, so that style must be registered
 * under the same name before a stored realizer is read back.
 */
package view.layout.morph;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import dalrarel.graph.io.FormatException;
import dalrarel.layout.util.ListCell;

public class StyledRealizer extends BaseRealizer implements Routable {
    /**
     * Shared by reference with every realizer that uses the same style. Each handler getter reads
     * this field anew, so switching the style changes behaviour from the next call on.
     */
    private StyledRealizer.StyleSet style;
    private Object userObject;
    /**
     * Created on the first put and reset to null when the last key is removed, so a null map and
     * an empty one both mean no extra data; writeObjectData treats them alike.
     */
    private Map userData;
    /**
     * One registry for the whole class, so a style registered anywhere can be applied to any
     * realizer by name.
     */
    static final StyledRealizer.StyleRegistry registry = new StyledRealizer.StyleRegistry();

    public static StyledRealizer.StyleRegistry getRegistry() {
        return registry;
    }

    /**
     * Starts with the built-in DEFAULT style, which has only a bend router and a path calculator,
     * so every other step uses the inherited behaviour. No ChangeListener runs here.
     */
    public StyledRealizer() {
        this.style = getRegistry().getDefaultStyle();
    }

    /**
     * Looks up the named style; an unregistered name makes applyStyle throw
     * IllegalArgumentException, so construction fails. The style field is still null at this
     * point, so the identity check in applyStyle cannot short-circuit, and the style's
     * ChangeListener runs.
     */
    public StyledRealizer(String styleName) {
        getRegistry().applyStyle(this, styleName);
    }

    /**
     * Copy constructor used by cloneRealizer. From another StyledRealizer it takes the style, the
     * extra data map and the user object via copyFrom; from any other realizer it starts with the
     * default style. The inherited state is copied last, through initializeFrom.
     */
    public StyledRealizer(BaseRealizer base) {
        if (base instanceof StyledRealizer) {
            this.copyFrom((StyledRealizer)base);
            if (Flags.enabled) {
                this.style = getRegistry().getDefaultStyle();
            }
        } else {
            this.style = getRegistry().getDefaultStyle();
        }

        super.initializeFrom(base);
    }

    /**
     * Allocates the map lazily, so realizers without extra data carry no map; a repeated key
     * replaces the earlier value.
     */
    public void putUserData(String key, Object data) {
        if (this.userData == null) {
            this.userData = new HashMap();
        }

        this.userData.put(key, data);
    }

    /**
     * Returns null both for a missing key and for a key mapped to null.
     */
    public Object getUserData(String key) {
        return this.userData == null ? null : this.userData.get(key);
    }

    /**
     * Returns a read-only view of the current map's entries rather than a snapshot; with no map it
     * returns the shared empty set.
     */
    public Set getUserDataEntries() {
        return this.userData == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(this.userData.entrySet());
    }

    /**
     * Drops the map once its last entry is gone, which keeps the null-means-empty convention that
     * getUserDataEntries relies on to return the shared empty set.
     */
    public void removeUserData(String key) {
        if (this.userData != null) {
            this.userData.remove(key);
            if (this.userData.size() == 0) {
                this.userData = null;
            }
        }

    }

    public Object getUserObject() {
        return this.userObject;
    }

    public void setUserObject(Object object) {
        this.userObject = object;
    }

    /**
     * Reports this realizer as routable only while its style supplies a PortFinder; otherwise
     * callers receive null, which matches findPort's null result.
     */
    public Routable asRoutable() {
        return this.style.portFinder != null ? this : null;
    }

    /**
     * Passes this realizer and the query to the style's PortFinder; returns null when the style
     * has none.
     */
    public Port findPort(Realizer node, double x, double y, LabelModel constraint) {
        return this.style.portFinder != null ? this.style.portFinder.findPort(this, node, x, y, constraint) : null;
    }

    /**
     * Takes over the source's StyleSet by reference, not as a copy, then replaces any existing
     * extra data with the source's entries. The map copy is shallow, so keys and values are shared
     * with the source. The user object goes through the style's UserDataHandler when there is one,
     * which gives the style control over how it is copied; without a handler the reference is
     * shared.
     */
    private void copyFrom(StyledRealizer source) {
        this.style = source.style;
        // Clearing first ensures that no entries from before the copy survive when the source has
        // none.
        if (this.userData != null) {
            this.userData.clear();
        }

        // Fires the adopted style's listener before any user data is copied, so the listener sees
        // a realizer whose extra data map is empty.
        if (this.style.changeListener != null) {
            this.style.changeListener.onChange(this);
        }

        if (source.userData != null && source.userData.size() > 0) {
            if (this.userData == null) {
                this.userData = new HashMap();
            }

            this.userData.putAll(source.userData);
        }

        if (this.getUserDataHandler() != null) {
            this.userObject = this.getUserDataHandler().copyUserData(source, source.userObject, this);
            if (!Flags.enabled) {
                return;
            }
        }

        this.userObject = source.userObject;
    }

    /**
     * Lets the style's BoundsUpdater grow the box. Without an updater, the inherited bounds are
     * added first and then the bend positions.
     */
    public void unionBounds(Rectangle2D box) {
        boolean flag = Flags.enabled;
        StyledRealizer.BoundsUpdater updater = this.getBoundsUpdater();
        if (updater != null) {
            updater.updateBounds(this, this.context, this.path, box);
            if (!flag) {
                return;
            }
        }

        super.unionBounds(box);
        ListCell bend;
        // When every bend counts for bounds, each bend point is added; otherwise only bends that
        // report isBoundsRelevant are added. For example, a box of (0,0)-(10,10) and a bend at
        // (15,5) makes Rectangle2D.add widen the box to (0,0)-(15,10).
        if (this.hasAllBendBounds()) {
            for(bend = this.context.getBends(); bend != null; bend = bend.getNext()) {
                Bend bendObject = (Bend)bend.getValue();
                box.add(bendObject.getX(), bendObject.getY());
                if (flag) {
                    break;
                }
            }
        } else {
            for(bend = this.context.getBends(); bend != null; bend = bend.getNext()) {
                Bend bendObject = (Bend)bend.getValue();
                if (bendObject.isBoundsRelevant()) {
                    box.add(bendObject.getX(), bendObject.getY());
                }

                if (flag) {
                    break;
                }
            }
        }

    }

    /**
     * Bend editing always goes through the style's BendRouter without a null check. Every style
     * the registry builds has a BendRouter, because registerStyle rejects handler maps that lack
     * one.
     */
    public void insertBend(Bend atBendBefore, Bend atBendAfter, int steps) {
        this.getBendRouter().insertBend(this, this.context, atBendBefore, atBendAfter, steps);
    }

    public Bend removeBend(Bend bendToRemove) {
        return this.getBendRouter().removeBend(this, this.context, bendToRemove);
    }

    /**
     * Clones through the copy constructor. When the parent is a StyledRealizer, the clone shares
     * its style and copies its extra data and user object as copyFrom does.
     */
    public BaseRealizer cloneRealizer(BaseRealizer parent) {
        return new StyledRealizer(parent);
    }

    public Bend insertBendAt(double atPosX, double atPosY, Bend bendBefore, int steps) {
        return this.getBendRouter().insertBendAt(this, this.context, atPosX, atPosY, bendBefore, steps);
    }

    /**
     * Paints through the style's BackgroundPainter, handing it the realizer context and the
     * current path; when no painter is set, the inherited background is painted.
     */
    protected void paintBackground(Graphics2D g2d) {
        StyledRealizer.BackgroundPainter painter = this.getBackgroundPainter();
        if (painter != null) {
            painter.paintBackground(this, this.context, this.path, g2d);
            if (!Flags.enabled) {
                return;
            }
        }

        super.paintBackground(g2d);
    }

    /**
     * The DecorationPainter receives only the realizer and graphics, with no context or path;
     * without one, the inherited decoration is painted.
     */
    protected void paintDecoration(Graphics2D g2d) {
        StyledRealizer.DecorationPainter painter = this.getDecorationPainter();
        if (painter != null) {
            painter.paintDecoration(this, g2d);
            if (!Flags.enabled) {
                return;
            }
        }

        super.paintDecoration(g2d);
    }

    public void moveBend(Bend bendToMove, double toX, double toY) {
        this.getBendRouter().moveBend(this, this.context, bendToMove, toX, toY);
    }

    public Bend findBendAt(double x, double y) {
        return this.getBendRouter().findBendAt(this, this.context, x, y);
    }

    /**
     * A dirty realizer is refreshed before the style's ContentUpdater runs, so the updater gets
     * the current path rather than a stale one. With no updater, the inherited update handles the
     * change.
     */
    public void updateContent(ContentChange change) {
        StyledRealizer.ContentUpdater updater = this.getContentUpdater();
        if (updater != null) {
            if (this.isDirty()) {
                this.update();
            }

            updater.updateContent(this, this.context, this.path, change);
            if (!Flags.enabled) {
                return;
            }
        }

        super.updateContent(change);
    }

    /**
     * Each getter reads the style field on every call, so a style switched by applyStyle takes
     * effect immediately.
     */
    private final StyledRealizer.ContentUpdater getContentUpdater() {
        return this.style.contentUpdater;
    }

    private StyledRealizer.SelectionPainter getSelectionPainter() {
        return this.style.selectionPainter;
    }

    private StyledRealizer.DecorationPainter getDecorationPainter() {
        return this.style.decorationPainter;
    }

    private StyledRealizer.BackgroundPainter getBackgroundPainter() {
        return this.style.backgroundPainter;
    }

    private StyledRealizer.HitTester getHitTester() {
        return this.style.hitTester;
    }

    private StyledRealizer.IntersectionTester getIntersectionTester() {
        return this.style.intersectionTester;
    }

    private StyledRealizer.BendRouter getBendRouter() {
        return this.style.bendRouter;
    }

    private StyledRealizer.PathCalculator getPathCalculator() {
        return this.style.pathCalculator;
    }

    private StyledRealizer.BoundsUpdater getBoundsUpdater() {
        return this.style.boundsUpdater;
    }

    private StyledRealizer.OverlayPainter getOverlayPainter() {
        return this.style.overlayPainter;
    }

    private StyledRealizer.UserDataHandler getUserDataHandler() {
        return this.style.userDataHandler;
    }

    private StyledRealizer.HighlightPainter getHighlightPainter() {
        return this.style.highlightPainter;
    }

    /**
     * The style's PathCalculator writes the geometry into the shared path object; its byte result
     * is returned unchanged.
     */
    protected byte calculatePath(Point2D source, Point2D target) {
        return this.getPathCalculator().calculatePath(this, this.context, this.path, source, target);
    }

    /**
     * Does nothing for an invisible realizer. A dirty realizer is updated first, and selection is
     * painted only while PATH_VALID is set, so painters are not handed a path whose computation
     * failed.
     */
    public void paintSelection(Graphics2D g) {
        if ((this.flags & VISIBLE) != 0) {
            if (this.isDirty()) {
                this.update();
            }

            if ((this.flags & PATH_VALID) != 0) {
                StyledRealizer.SelectionPainter painter = this.getSelectionPainter();
                if (painter != null) {
                    // Selection state is resolved here and passed in, so a single painter call
                    // draws either the selected or the unselected look.
                    boolean selected = this.isSelected(this, g);
                    painter.paintSelectionBack(this, this.context, this.path, g, selected);
                    if (!Flags.enabled) {
                        return;
                    }
                }

                super.paintSelection(g);
            }
        }
    }

    /**
     * This layer is drawn by the style's OverlayPainter, not its HighlightPainter; the
     * HighlightPainter serves the above and below layers instead.
     */
    protected void paintHighlight(Graphics2D g) {
        StyledRealizer.OverlayPainter painter = this.getOverlayPainter();
        if (painter != null) {
            painter.paintOverlay(this, this.context, this.path, g);
            if (!Flags.enabled) {
                return;
            }
        }

        super.paintHighlight(g);
    }

    /**
     * Calls the HighlightPainter with above set to true; paintHighlightBelow makes the same call
     * with false, so one painter covers both layers.
     */
    protected void paintHighlightAbove(Graphics2D g) {
        StyledRealizer.HighlightPainter painter = this.getHighlightPainter();
        if (painter != null) {
            painter.paintHighlight(this, this.context, this.path, g, true);
            if (!Flags.enabled) {
                return;
            }
        }

        super.paintHighlightAbove(g);
    }

    protected void paintHighlightBelow(Graphics2D g) {
        StyledRealizer.HighlightPainter painter = this.getHighlightPainter();
        if (painter != null) {
            painter.paintHighlight(this, this.context, this.path, g, false);
            if (!Flags.enabled) {
                return;
            }
        }

        super.paintHighlightBelow(g);
    }

    /**
     * Unlike paintSelection, the update and the path check happen only when a SelectionPainter
     * exists. With an invalid path the method returns without drawing any frame; with no painter,
     * the inherited frame is drawn without an update.
     */
    public void paintSelectionFrame(Graphics2D g) {
        if ((this.flags & VISIBLE) != 0) {
            StyledRealizer.SelectionPainter painter = this.getSelectionPainter();
            if (painter != null) {
                if (this.isDirty()) {
                    this.update();
                }

                if ((this.flags & PATH_VALID) == 0) {
                    return;
                }

                boolean selected = this.isSelected(this, g);
                painter.paintSelectionFront(this, this.context, this.path, g, selected);
                if (!Flags.enabled) {
                    return;
                }
            }

            super.paintSelectionFrame(g);
        }
    }

    /**
     * The count is whatever the style's router reports, not a count taken from the context.
     */
    public int getBendCount() {
        return this.getBendRouter().countBends(this);
    }

    /**
     * Removes the last bend repeatedly while the fixed bend count exceeds the router's count. The
     * loop also ends as soon as the router returns null for a removal, so a router that refuses to
     * remove cannot make it spin forever.
     */
    public void trimBends() {
        while(this.getFixedBendCount() > this.getBendCount() && this.getBendRouter().removeBend(this, this.context, this.getLastBend()) != null) {
            ;
        }

    }

    /**
     * Hit testing goes to the style's HitTester when one is set; otherwise the inherited geometry
     * test is used.
     */
    public boolean hitsPoint(double x, double y) {
        StyledRealizer.HitTester tester = this.getHitTester();
        return tester != null ? tester.containsPoint(this, this.context, this.path, x, y) : super.hitsPoint(x, y);
    }

    /**
     * Uses the same HitTester as hitsPoint, so a style that customises one query customises both.
     */
    public int locatePoint(double x, double y) {
        StyledRealizer.HitTester tester = this.getHitTester();
        return tester != null ? tester.locatePoint(this, this.context, this.path, x, y) : super.locatePoint(x, y);
    }

    /**
     * The touch flag is passed through unchanged, to the tester or to the inherited test.
     */
    public boolean intersectsRect(Rectangle2D box, boolean touch) {
        StyledRealizer.IntersectionTester tester = this.getIntersectionTester();
        return tester != null ? tester.intersects(this, this.context, this.path, box, touch) : super.intersectsRect(box, touch);
    }

    /**
     * A ShapeFactory builds a new shape on every call; without one, the inherited shape is
     * returned.
     */
    public RealizerShape getRealizerShape() {
        StyledRealizer.ShapeFactory factory = this.style.shapeFactory;
        return factory != null ? factory.createShape(this) : super.getRealizerShape();
    }

    /**
     * Package-private hook that calls the style's RemovalHandler if one is present and does
     * nothing otherwise.
     */
    void notifyRemoved() {
        StyledRealizer.RemovalHandler handler = this.style.removalHandler;
        if (handler != null) {
            handler.onRemoved(this);
        }

    }

    /**
     * Follows the same path as the String constructor: an unregistered name throws
     * IllegalArgumentException, and re-applying the style already in use returns at once without
     * firing the ChangeListener.
     */
    public void setStyle(String styleName) {
        getRegistry().applyStyle(this, styleName);
    }

    public String getStyleName() {
        return this.style.styleName;
    }

    /**
     * Reads the layout written by writeObjectData: a format byte, the inherited data, the style
     * name, a flag for the user object, and, for format 1, the count and key/value pairs of the
     * extra data map. The style is applied before the user object is read, so the stored style's
     * UserDataHandler decodes it. An unknown style name throws IllegalArgumentException, and a
     * stored user object with no handler throws FormatException.
     */
    public void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
        boolean flag = Flags.enabled;
        switch(in.readByte()) {
        // Format 0 carries no extra data map, and any map already on this realizer is left
        // untouched.
        case 0:
            super.readObjectData(in);
            getRegistry().applyStyle(this, (String)in.readObject());
            if (in.readBoolean()) {
                if (this.getUserDataHandler() != null) {
                    this.userObject = this.getUserDataHandler().readUserData(this, in);
                    if (!flag) {
                        return;
                    }
                }

                throw new FormatException("No UserDataHandler registered to read userData!");
            }
            break;
        // Format 1 is read like format 0 up to the user object, and then the map follows.
        case 1:
            super.readObjectData(in);
            getRegistry().applyStyle(this, (String)in.readObject());
            boolean hasUserObject = in.readBoolean();
            readUserObject:
            if (hasUserObject) {
                if (this.getUserDataHandler() != null) {
                    this.userObject = this.getUserDataHandler().readUserData(this, in);
                    if (!flag) {
                        break readUserObject;
                    }
                }

                throw new FormatException("No UserDataHandler registered to read userData!");
            }

            // the user data map entries follow
            int size = in.readInt();
            // An existing map is cleared so that the stream's entries replace what the realizer
            // held instead of merging with it.
            if (this.userData == null) {
                this.userData = new HashMap();
                if (flag) {
                    this.userData.clear();
                }
            } else {
                this.userData.clear();
            }

            // Keys and values are read as plain objects, in the order writeObjectData wrote them.
            for(int index = 0; index < size; ++index) {
                this.userData.put(in.readObject(), in.readObject());
                if (flag) {
                    throw new FormatException();
                }
            }

            return;
        // Any other format byte is rejected; for example, a stream whose first byte is 2 throws
        // FormatException.
        default:
            throw new FormatException();
        }

    }

    /**
     * Chooses format 0 when there is no extra data and format 1 otherwise, so the map's size and
     * entries are written only when the map has entries. The user object is written only through
     * the style's UserDataHandler.
     */
    public void writeObjectData(ObjectOutputStream out) throws IOException {
        boolean flag = Flags.enabled;
        if (this.userData == null || this.userData.size() == 0) {
            // format 0: no user data map
            out.writeByte(0);
            super.writeObjectData(out);
            out.writeObject(this.style.styleName);
            if (this.getUserDataHandler() != null) {
                out.writeBoolean(true);
                this.getUserDataHandler().writeUserData(this, this.userObject, out);
                if (!flag) {
                    return;
                }
            }

            // A style without a UserDataHandler stores no user object at all, so that object is
            // lost on a write and read round trip.
            out.writeBoolean(false);
            if (!flag) {
                return;
            }
        }

        // format 1: the user data map entries follow
        out.writeByte(1);
        super.writeObjectData(out);
        out.writeObject(this.style.styleName);
        if (this.getUserDataHandler() != null) {
            out.writeBoolean(true);
            this.getUserDataHandler().writeUserData(this, this.userObject, out);
            if (flag) {
                out.writeBoolean(false);
            }
        } else {
            out.writeBoolean(false);
        }

        // The size is written first so that readObjectData knows how many key/value pairs to read.
        // Every key and value must be serializable for writeObject to succeed.
        out.writeInt(this.userData.size());
        Iterator iterator = this.userData.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            out.writeObject(entry.getKey());
            out.writeObject(entry.getValue());
            if (flag) {
                break;
            }
        }

    }

    /**
     * Holds every named style. Realizers look styles up by name but keep a direct reference, so a
     * later change to the registry leaves a realizer's current style as it is until a style is
     * applied again.
     */
    public static final class StyleRegistry {
        /**
         * Built once in the constructor and returned by getDefaultStyle. Registering another style
         * under DEFAULT replaces the map entry that applyStyle uses, but not this field.
         */
        private final StyledRealizer.StyleSet defaultStyle;
        Map styles;
        /**
         * Read-only view over the map's key set, so it reflects later registrations and removals.
         */
        Set styleNames;

        /**
         * The DEFAULT style gets only the two mandatory handlers, a bend router and a path
         * calculator.
         */
        private StyleRegistry() {
            this.defaultStyle = new StyledRealizer.StyleSet("DEFAULT");
            this.defaultStyle.bendRouter = new DefaultBendRouter();
            this.defaultStyle.pathCalculator = new DefaultPathCalculator();
            this.styles = new HashMap();
            this.styles.put("DEFAULT", this.defaultStyle);
            this.styleNames = Collections.unmodifiableSet(this.styles.keySet());
        }

        /**
         * Returns a fresh mutable map holding the two handlers that registerStyle requires, keyed
         * by interface class; callers can add optional handlers to it and pass it to
         * registerStyle.
         */
        public Map createDefaultHandlers() {
            Map handlers = new HashMap();
            handlers.put(StyledRealizer.BendRouter.class, new DefaultBendRouter());
            handlers.put(StyledRealizer.PathCalculator.class, new DefaultPathCalculator());
            return handlers;
        }

        /**
         * Handlers are looked up by their interface Class objects as keys; a missing key leaves
         * that handler null, so realizers fall back to the inherited behaviour for that step. A
         * map lacking a PathCalculator or a BendRouter is rejected before anything is stored, and
         * an existing style with the same name is replaced. Realizers that already hold the old
         * StyleSet keep it.
         */
        public void registerStyle(String styleName, Map handlers) {
            StyledRealizer.StyleSet style = new StyledRealizer.StyleSet(styleName);
            style.backgroundPainter = (StyledRealizer.BackgroundPainter)handlers.get(StyledRealizer.BackgroundPainter.class);
            style.decorationPainter = (StyledRealizer.DecorationPainter)handlers.get(StyledRealizer.DecorationPainter.class);
            style.selectionPainter = (StyledRealizer.SelectionPainter)handlers.get(StyledRealizer.SelectionPainter.class);
            style.portFinder = (StyledRealizer.PortFinder)handlers.get(StyledRealizer.PortFinder.class);
            style.overlayPainter = (StyledRealizer.OverlayPainter)handlers.get(StyledRealizer.OverlayPainter.class);
            style.pathCalculator = (StyledRealizer.PathCalculator)handlers.get(StyledRealizer.PathCalculator.class);
            style.hitTester = (StyledRealizer.HitTester)handlers.get(StyledRealizer.HitTester.class);
            style.intersectionTester = (StyledRealizer.IntersectionTester)handlers.get(StyledRealizer.IntersectionTester.class);
            style.userDataHandler = (StyledRealizer.UserDataHandler)handlers.get(StyledRealizer.UserDataHandler.class);
            style.highlightPainter = (StyledRealizer.HighlightPainter)handlers.get(StyledRealizer.HighlightPainter.class);
            style.bendRouter = (StyledRealizer.BendRouter)handlers.get(StyledRealizer.BendRouter.class);
            style.boundsUpdater = (StyledRealizer.BoundsUpdater)handlers.get(StyledRealizer.BoundsUpdater.class);
            style.contentUpdater = (StyledRealizer.ContentUpdater)handlers.get(StyledRealizer.ContentUpdater.class);
            style.changeListener = (StyledRealizer.ChangeListener)handlers.get(StyledRealizer.ChangeListener.class);
            style.removalHandler = (StyledRealizer.RemovalHandler)handlers.get(StyledRealizer.RemovalHandler.class);
            style.shapeFactory = (StyledRealizer.ShapeFactory)handlers.get(StyledRealizer.ShapeFactory.class);
            if (style.pathCalculator == null) {
                throw new IllegalArgumentException("Need PathCalculator instance!");
            } else if (style.bendRouter == null) {
                throw new IllegalArgumentException("Need BendHandler instance!");
            } else {
                this.styles.put(styleName, style);
            }
        }

        /**
         * Matches the interface by identity against each handler type. It returns null for an
         * unknown style, for an unlisted class and for a handler the style left unset, so a null
         * result alone does not tell these cases apart.
         */
        public Object getStyleHandler(String styleName, Class handlerInterface) {
            StyledRealizer.StyleSet style = (StyledRealizer.StyleSet)this.styles.get(styleName);
            if (style != null) {
                if (handlerInterface == StyledRealizer.BackgroundPainter.class) {
                    return style.backgroundPainter;
                }

                if (handlerInterface == StyledRealizer.DecorationPainter.class) {
                    return style.decorationPainter;
                }

                if (handlerInterface == StyledRealizer.SelectionPainter.class) {
                    return style.selectionPainter;
                }

                if (handlerInterface == StyledRealizer.PortFinder.class) {
                    return style.portFinder;
                }

                if (handlerInterface == StyledRealizer.OverlayPainter.class) {
                    return style.overlayPainter;
                }

                if (handlerInterface == StyledRealizer.PathCalculator.class) {
                    return style.pathCalculator;
                }

                if (handlerInterface == StyledRealizer.HitTester.class) {
                    return style.hitTester;
                }

                if (handlerInterface == StyledRealizer.IntersectionTester.class) {
                    return style.intersectionTester;
                }

                if (handlerInterface == StyledRealizer.UserDataHandler.class) {
                    return style.userDataHandler;
                }

                if (handlerInterface == StyledRealizer.HighlightPainter.class) {
                    return style.highlightPainter;
                }

                if (handlerInterface == StyledRealizer.BendRouter.class) {
                    return style.bendRouter;
                }

                if (handlerInterface == StyledRealizer.BoundsUpdater.class) {
                    return style.boundsUpdater;
                }

                if (handlerInterface == StyledRealizer.ContentUpdater.class) {
                    return style.contentUpdater;
                }

                if (handlerInterface == StyledRealizer.ChangeListener.class) {
                    return style.changeListener;
                }

                if (handlerInterface == StyledRealizer.RemovalHandler.class) {
                    return style.removalHandler;
                }

                if (handlerInterface == StyledRealizer.ShapeFactory.class) {
                    return style.shapeFactory;
                }
            }

            return null;
        }

        /**
         * Package-private, so only code in this package reaches the shared DEFAULT instance.
         */
        StyledRealizer.StyleSet getDefaultStyle() {
            return this.defaultStyle;
        }

        /**
         * Applying the StyleSet a realizer already holds returns at once, so neither the
         * ChangeListener nor applyStyleChanges runs. Otherwise the listener is notified before
         * applyStyleChanges, with the new style already set on the realizer. A name with no
         * registered style throws IllegalArgumentException.
         */
        public void applyStyle(StyledRealizer realizer, String styleName) {
            StyledRealizer.StyleSet style = (StyledRealizer.StyleSet)this.styles.get(styleName);
            if (style != null) {
                if (realizer.style == style) {
                    return;
                }

                realizer.style = style;
                if (realizer.style.changeListener != null) {
                    realizer.style.changeListener.onChange(realizer);
                }

                realizer.applyStyleChanges();
                if (!Flags.enabled) {
                    return;
                }
            }

            throw new IllegalArgumentException();
        }

        public Set getStyleNames() {
            return this.styleNames;
        }

        /**
         * Realizers already using the removed style keep working with it, but constructing a
         * realizer, calling setStyle or reading a stream with that name then throws
         * IllegalArgumentException. Removing DEFAULT from the map does not affect getDefaultStyle.
         */
        public void removeStyle(String styleName) {
            this.styles.remove(styleName);
        }
    }

    /**
     * A named bundle of handlers, shared by reference among all realizers that use it. A null
     * field means the realizer uses the inherited behaviour for that step, except pathCalculator
     * and bendRouter, which the registry always fills.
     */
    static final class StyleSet {
        final String styleName;
        StyledRealizer.PortFinder portFinder;
        StyledRealizer.DecorationPainter decorationPainter;
        StyledRealizer.ContentUpdater contentUpdater;
        StyledRealizer.BackgroundPainter backgroundPainter;
        StyledRealizer.BoundsUpdater boundsUpdater;
        StyledRealizer.SelectionPainter selectionPainter;
        StyledRealizer.OverlayPainter overlayPainter;
        StyledRealizer.PathCalculator pathCalculator;
        StyledRealizer.HitTester hitTester;
        StyledRealizer.BendRouter bendRouter;
        StyledRealizer.IntersectionTester intersectionTester;
        StyledRealizer.UserDataHandler userDataHandler;
        StyledRealizer.HighlightPainter highlightPainter;
        StyledRealizer.ChangeListener changeListener;
        StyledRealizer.RemovalHandler removalHandler;
        StyledRealizer.ShapeFactory shapeFactory;

        StyleSet(String styleName) {
            this.styleName = styleName;
        }
    }

    /**
     * Called on every getRealizerShape, so the shape it returns is not cached by the realizer.
     */
    public interface ShapeFactory {
        RealizerShape createShape(BaseRealizer realizer);
    }

    /**
     * Called with the new style already set, both when applyStyle switches a realizer's style and
     * when copyFrom adopts one.
     */
    public interface ChangeListener {
        void onChange(BaseRealizer realizer);
    }

    /**
     * writeUserData and readUserData must agree on the stream layout, because readObjectData calls
     * readUserData exactly where writeUserData wrote. copyUserData supplies the target's user
     * object when a realizer is copied.
     */
    public interface UserDataHandler {
        void writeUserData(BaseRealizer realizer, Object userObject, ObjectOutputStream out) throws IOException;

        Object readUserData(BaseRealizer realizer, ObjectInputStream in) throws IOException;

        Object copyUserData(BaseRealizer source, Object userObject, BaseRealizer target);
    }

    /**
     * Called from notifyRemoved.
     */
    public interface RemovalHandler {
        void onRemoved(BaseRealizer realizer);
    }

    /**
     * Receives the realizer's context and current path along with the graphics to paint on.
     */
    public interface BackgroundPainter {
        void paintBackground(BaseRealizer realizer, RealizerContext context, GeneralPath path, Graphics2D g);
    }

    public interface DecorationPainter {
        void paintDecoration(BaseRealizer realizer, Graphics2D g);
    }

    /**
     * Its presence makes a realizer routable: asRoutable returns non-null only while the style has
     * a PortFinder.
     */
    public interface PortFinder {
        Port findPort(BaseRealizer realizer, Realizer node, double x, double y, LabelModel constraint);
    }

    /**
     * Back is called from paintSelection and Front from paintSelectionFrame, each with the
     * selected state already resolved by the realizer.
     */
    public interface SelectionPainter {
        void paintSelectionBack(BaseRealizer realizer, RealizerContext context, GeneralPath path, Graphics2D g, boolean selected);

        void paintSelectionFront(BaseRealizer realizer, RealizerContext context, GeneralPath path, Graphics2D g, boolean selected);
    }

    /**
     * Receives the path only after a dirty realizer has been updated.
     */
    public interface ContentUpdater {
        void updateContent(BaseRealizer realizer, RealizerContext context, GeneralPath path, ContentChange change);
    }

    /**
     * Every style has one. The realizer sends all bend counting, insertion, removal, lookup and
     * moves through it, together with its context.
     */
    public interface BendRouter {
        int countBends(BaseRealizer realizer);

        void insertBend(BaseRealizer realizer, RealizerContext context, Bend before, Bend after, int steps);

        Bend removeBend(BaseRealizer realizer, RealizerContext context, Bend bend);

        Bend insertBendAt(BaseRealizer realizer, RealizerContext context, double x, double y, Bend bendBefore, int steps);

        Bend findBendAt(BaseRealizer realizer, RealizerContext context, double x, double y);

        void moveBend(BaseRealizer realizer, RealizerContext context, Bend bend, double x, double y);
    }

    /**
     * Answers intersectsRect; the touch flag arrives unchanged from the caller.
     */
    public interface IntersectionTester {
        boolean intersects(BaseRealizer realizer, RealizerContext context, GeneralPath path, Rectangle2D box, boolean touch);
    }

    /**
     * containsPoint answers hitsPoint and locatePoint answers locatePoint; the int result is
     * returned to callers unchanged.
     */
    public interface HitTester {
        boolean containsPoint(BaseRealizer realizer, RealizerContext context, GeneralPath path, double x, double y);

        int locatePoint(BaseRealizer realizer, RealizerContext context, GeneralPath path, double x, double y);
    }

    /**
     * Writes the geometry into the given path between source and target; the byte result is
     * returned from calculatePath as is.
     */
    public interface PathCalculator {
        byte calculatePath(BaseRealizer realizer, RealizerContext context, GeneralPath path, Point2D source, Point2D target);
    }

    /**
     * Draws the layer painted by paintHighlight.
     */
    public interface OverlayPainter {
        void paintOverlay(BaseRealizer realizer, RealizerContext context, GeneralPath path, Graphics2D g);
    }

    /**
     * Receives the box to grow in place, because unionBounds uses no return value.
     */
    public interface BoundsUpdater {
        void updateBounds(BaseRealizer realizer, RealizerContext context, GeneralPath path, Rectangle2D box);
    }

    /**
     * The above flag is true for the layer drawn by paintHighlightAbove and false for the layer
     * drawn by paintHighlightBelow.
     */
    public interface HighlightPainter {
        void paintHighlight(BaseRealizer realizer, RealizerContext context, GeneralPath path, Graphics2D g, boolean above);
    }
}
