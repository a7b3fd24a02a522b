/*
 * Renders a group node and keeps its frame in step with the group's children. When automatic
 * sizing is on and the node is collapsed with children, updateBounds builds the frame from the
 * children's box, widened by the padding insets, the room computeInsets reserves for the first
 * label, and the label insets; otherwise the frame stays as set unless fitContent is on. Geometry
 * getters, hit tests, paint and the frame setters first run updateBounds while layoutDirty is set,
 * so markDirty defers the recomputation until the frame is next used. paintContent darkens the
 * fill by nesting depth and can draw a scaled preview of the content graph, while write and read
 * persist the state as format version 4 and accept versions 0 to 4. GroupListener switches or
 * updates realizers after a hierarchy reports a state change.
 */
package dalrarel.view.group;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeIterator;
import dalrarel.graph.geom.Margins;
import dalrarel.core.geom.SizeDouble;
import dalrarel.graph.io.FormatException;
import view.layout.morph.GraphModel;
import view.layout.morph.GroupNodeInterface;
import view.layout.morph.ImagePainter;
import view.layout.morph.NodeLabel;
import dalrarel.graph.view.ProxyRealizer;
import view.layout.morph.Realizer;
import view.layout.morph.RenderingHints;

/**
 * Node realizer for group nodes. Unless it is expanded, its bounds follow the
 * bounds of the group's child nodes plus the configured insets.
 *
 * @see GroupNodeInterface
 */
public class GroupNodeRealizer
        extends Realizer
        implements GroupIcons, GroupRealizer, GroupNodeInterface
{

    /**
     * Shared icons filled once by the static initializer; write compares against them by identity
     * to store just a flag, and read maps that flag back to the same instances.
     */
    public static final Icon defaultClosedIcon;
    public static final Icon defaultOpenIcon;
    
    /**
     * Set by markDirty, setFitContent, onLabelChanged and the frame setters on a collapsed node;
     * cleared only inside updateBounds once it applies bounds. While it is true, each geometry
     * read calls updateBounds first, and if updateBounds returns early the flag stays set so later
     * reads try again.
     */
    private boolean layoutDirty;
    /**
     * setExpanded puts closedIcon on the icon label while expanded and openIcon while collapsed.
     */
    private Icon closedIcon;
    private Icon openIcon;
    /**
     * While true, isSizeAutomatic reports false and updateBounds leaves the frame alone unless
     * fitContent is on.
     */
    private boolean expanded = false;
    /**
     * Frame size used by setExpanded(true), raised there to the group node's preferred size;
     * collapsing overwrites these with the current frame size. write stores them in the size slots
     * for a collapsed node.
     */
    private double minWidth = 100;
    private double minHeight = 80;
    /**
     * When false, updateBounds returns at once, so the frame keeps whatever size was last set.
     */
    private boolean sizeAutomatic = true;
    /**
     * When true, updateBounds also runs for expanded or childless nodes and grows the frame to
     * computeContentSize.
     */
    private boolean fitContent;
    /**
     * Padding around the children's box; computeInsets adds the first label's room to these.
     */
    private double insetTop = 15;
    private double insetLeft = 15;
    private double insetBottom = 15;
    private double insetRight = 15;
    /**
     * Extra padding added outside the content box by getLayoutBounds; setSizeAutomatic(true)
     * derives them from a manually sized frame.
     */
    private double labelInsetTop = 0;
    private double labelInsetLeft = 0;
    private double labelInsetBottom = 0;
    private double labelInsetRight = 0;
    /**
     * Icon label kept apart from the realizer's own labels reached through getFirstLabel; getLabel
     * creates it on first use.
     */
    private NodeLabel label;
    /**
     * Together with expanded, this enables paintContentPreview inside paintContent.
     */
    private boolean sizeLocked = false;
    /**
     * When true, paintContent darkens the fill color by the node's nesting depth.
     */
    private boolean backgroundTinted = true;
    
    
    static {
        // The icon resources are resolved relative to the GroupIcons class.
        Class clazz = GroupIcons.class;
        
        Icon ci = null;
        Icon oi = null;
        
        // An exception here leaves the icon being created, and any after it, null, which the drawn
        // fallbacks below then replace.
        try {
            ci = new ImageIcon(clazz
                    .getResource("resource/default_closed_group_icon.gif")); //$NON-NLS-1$
            oi = new ImageIcon(clazz
                    .getResource("resource/default_open_group_icon.gif")); //$NON-NLS-1$
        } catch (Exception e) {
            // ignored
        }
        
        
        // Fallback closed icon: a 16x16 white square with a black border and a plus sign, a
        // vertical and a horizontal line crossing at (8,8).
        if (ci == null) {
            ci = new Icon() {
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    // The current graphics color is saved and restored so the caller's color is
                    // unchanged after painting.
                    Color tmp = g.getColor();
                    g.setColor(Color.white);
                    g.fillRect(x + 1, y + 1, 14, 14);
                    g.setColor(Color.black);
                    g.drawLine(x + 8, y + 4, x + 8, y + 12);
                    g.drawLine(x + 4, y + 8, x + 12, y + 8);
                    g.drawRect(x + 1, y + 1, 14, 14);
                    g.setColor(tmp);
                }
                
                public int getIconWidth() {
                    return 16;
                }
                
                public int getIconHeight() {
                    return 16;
                }
            };
        }
        
        // Fallback open icon: the same square with only the horizontal line, a minus sign.
        if (oi == null) {
            oi = new Icon() {
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    Color tmp = g.getColor();
                    g.setColor(Color.white);
                    g.fillRect(x + 1, y + 1, 14, 14);
                    g.setColor(Color.black);
                    g.drawLine(x + 4, y + 8, x + 12, y + 8);
                    g.drawRect(x + 1, y + 1, 14, 14);
                    g.setColor(tmp);
                }
                
                public int getIconWidth() {
                    return 16;
                }
                
                public int getIconHeight() {
                    return 16;
                }
            };
        }
        
        // Assigned after both fallbacks so each final field is written exactly once.
        defaultClosedIcon = ci;
        defaultOpenIcon = oi;
    }
    
    
    /** 
     * Creates a new instance of GroupNodeRealizer
     */
    public GroupNodeRealizer() {
        // Styles the first label and sets the default icons; the separate icon label is still
        // created lazily by getLabel.
        initializeLabel();
    }
    
    /**
     * Creates a new instance of GroupNodeRealizer that reuses the node size,
     * position, colors and label of the given realizer.
     */
    public GroupNodeRealizer(Realizer r) {
        // super copies the base realizer state; a group source then has its group settings copied,
        // while any other source only gets the default icons here and copy adds the rest.
        super(r);
        if (r instanceof GroupRealizer) {
            copyFrom((GroupRealizer) r);
        } else {
            closedIcon = defaultClosedIcon;
            openIcon = defaultOpenIcon;
        }
    }
    
    /**
     * From another GroupNodeRealizer every group field is copied; from any other GroupRealizer
     * only the expanded flag and both inset sets come through its getters. In both branches any
     * label held afterwards is replaced by its clone, owned by this realizer, so the copy does not
     * hold the source's label instance.
     */
    private void copyFrom(GroupRealizer r) {
        if (r instanceof GroupNodeRealizer) {
            GroupNodeRealizer gr = (GroupNodeRealizer) r;
            sizeAutomatic = gr.sizeAutomatic;
            minWidth = gr.minWidth;
            minHeight = gr.minHeight;
            closedIcon = gr.closedIcon;
            openIcon = gr.openIcon;
            expanded = gr.expanded;
            label = gr.label;
            insetTop = gr.insetTop;
            insetLeft = gr.insetLeft;
            insetBottom = gr.insetBottom;
            insetRight = gr.insetRight;
            labelInsetTop = gr.labelInsetTop;
            labelInsetLeft = gr.labelInsetLeft;
            labelInsetBottom = gr.labelInsetBottom;
            labelInsetRight = gr.labelInsetRight;
            sizeLocked = gr.sizeLocked;
            backgroundTinted = gr.backgroundTinted;
            fitContent = gr.fitContent;
        } else {
            expanded = r.isExpanded();
            Margins m = r.getInsets();
            insetTop = m.top;
            insetLeft = m.left;
            insetBottom = m.bottom;
            insetRight = m.right;
            m = r.getLabelInsets();
            labelInsetTop = m.top;
            labelInsetLeft = m.left;
            labelInsetBottom = m.bottom;
            labelInsetRight = m.right;
        }
        if(label != null){
            label = (NodeLabel) label.clone();
            label.setOwner(this);
        }
    }
    
    /**
     * The local variable shadows the label field: only the realizer's first label is styled here
     * (font size 16, dark gray background, white text, offset 0), and the field stays null.
     */
    private void initializeLabel(){
        NodeLabel label = getFirstLabel();
        label.setPosition((byte) 102);
        label.setFontSize(16);
        label.setBackgroundColor(Color.darkGray);
        label.setTextColor(Color.white);
        label.setAlignment((byte) 2);
        label.setAutoSizePolicy((byte) 1);
        label.setOffset(0);
        closedIcon = defaultClosedIcon;
        openIcon = defaultOpenIcon;
    }
    
    /**
     * When r is not a group realizer the constructor gives the new realizer only default icons, so
     * this realizer's group settings are copied onto it as well.
     */
    public Realizer copy(Realizer r) {
        GroupNodeRealizer that = new GroupNodeRealizer(r);
        if (!(r instanceof GroupRealizer)) {
            that.copyFrom(this);
        }
        return that;
    }
    
    /**
     * Position codes 102, 117 and 118 add the label height to the top sum and 101, 119 and 120 to
     * the left sum, skipped for auto-size codes 2 or 3; code 115 adds the label width to the
     * bottom sum and 116 to the right sum, skipped for codes 1 or 3. Example: insets of 15 and a
     * visible label 20 high at position 102 with policy 1 make the top sum 15 + 20 = 35.
     */
    public Margins computeInsets() {
        double top = 0;
        double left = 0;
        double bottom = 0;
        double right = 0;
        
        // reserve room for a visible label unless its auto sizing already follows the node
        if (getLabelCount() > 0) {
            NodeLabel l = getFirstLabel();
            if (l.isVisible()) {
                switch (l.getPosition()) {
                    case 102:
                    case 117:
                    case 118:
                        if(l.getAutoSizePolicy() == 2 || 
                                l.getAutoSizePolicy() == 3){
                            break;
                        }
                        top = l.getHeight();
                        break;
                    case 101:
                    case 119:
                    case 120:
                        if(l.getAutoSizePolicy() == 2 || 
                                l.getAutoSizePolicy() == 3){
                            break;
                        }
                        left = l.getHeight();
                        break;
                    case 115:
                        if(l.getAutoSizePolicy() == 1 || 
                                l.getAutoSizePolicy() == 3){
                            break;
                        }
                        bottom = l.getWidth();
                        break;
                    case 116:
                        if(l.getAutoSizePolicy() == 1 || 
                                l.getAutoSizePolicy() == 3){
                            break;
                        }
                        right = l.getWidth();
                        break;
                    default:
                        break;
                }
            }
        }
        
        // Each side is the padding inset plus any label room; with no label, or an invisible one,
        // the result holds the same values as getInsets.
        return new Margins(insetTop + top, insetBottom + bottom, insetLeft + left, insetRight + right);
    }
    
    /**
     * Goes through applyInsets, which stores the values as label insets and recomputes the bounds;
     * the padding insets are set by setInsetValues.
     */
    public void setInsets(Insets insets) {
        applyInsets(new Margins(insets));
    }

    public void applyInsets(Margins m) {
        setLabelInsetValues(m);
    }

    /**
     * @return true if this realizer calculates its node size automatically
     */
    public boolean isSizeAutomatic() {
        // Reports false while expanded even when sizeAutomatic is set, matching updateBounds,
        // which skips an expanded node unless fitContent is on.
        return sizeAutomatic && !expanded;
    }
    
    /**
     * Enables or disables automatic size calculation for this node realizer.
     * @param auto iff true then this realizers automatically calculates its size.
     * @see #updateBounds()
     */
    public void setSizeAutomatic(boolean auto) {
        // Only the switch from manual to automatic does extra work. For a collapsed node with
        // children, the frame's overhang beyond the content box becomes the label insets, each
        // clamped at 0: right overhang to labelInsetRight, left to labelInsetBottom, top to
        // labelInsetTop, bottom to labelInsetLeft, the same sides getLayoutBounds adds back.
        // Example: content box x 10 to 110 and frame x 0 to 120 give 10 and 10, so the next layout
        // again spans 0 to 120.
        if (!sizeAutomatic && auto) {
            // manual resizing must be reflected in label insets
            if (!expanded && !isClipped()) {
                Rectangle2D bounds = getContentBox();
                final double bx = bounds.getX() + bounds.getWidth();
                final double by = bounds.getY() + bounds.getHeight();
                labelInsetRight = x + width > bx ? x + width - bx : 0;
                labelInsetTop = y < bounds.getY() ? bounds.getY() - y : 0;
                labelInsetLeft = y + height > by ? y + height - by : 0;
                labelInsetBottom = x < bounds.getX() ? bounds.getX() - x : 0;
            }
            
            // revert to automatic resizing
            sizeAutomatic = auto;
            // Recomputes at once rather than waiting for the dirty flag; any other call only
            // stores the flag.
            updateBounds();
            return;
        } 
        sizeAutomatic = auto;
    }
    
    /**
     * Returns the same box as getContentBox: children plus computed insets when collapsed with
     * children, else an inset-sized box at the node's position.
     */
    public Rectangle2D getContentBounds() {
        return getContentBox();
    }

    public void updateLayout() {
        updateBounds();
    }

    public void setLabelMarginsFromInsets(Insets margin) {
        setInsetValues(new Margins(margin));
    }

    /**
     * Replaces the padding insets and recomputes the bounds at once; with manual sizing, or a node
     * updateBounds skips, only the fields change.
     */
    public void setInsetValues(Margins m) {
        insetLeft = m.left;
        insetTop = m.top;
        insetBottom = m.bottom;
        insetRight = m.right;
        updateBounds();
    }
    
    /**
     * A new Margins is built on each call, so changing the returned object does not touch this
     * realizer.
     */
    public Margins getInsets() {
        return new Margins(insetTop, insetBottom, insetLeft, insetRight);
    }
    
    public void setLabelInsets(Insets margin) {
        setLabelInsetValues(new Margins(margin));
    }
    
    /**
     * Replaces the label insets and recomputes the bounds right away, under the same conditions as
     * setInsetValues.
     */
    public void setLabelInsetValues(Margins m) {
        labelInsetTop = m.top;
        labelInsetLeft = m.left;
        labelInsetRight = m.right;
        labelInsetBottom = m.bottom;
        updateBounds();
    }
    
    public Margins getLabelInsets() {
        return new Margins(labelInsetTop,
                labelInsetBottom, labelInsetLeft, labelInsetRight);
    }
    
    /**
     * @return the Icon instance that is used to visualize a collapsed group
     * node.
     * @see #setClosedIcon(Icon)
     */
    public Icon getClosedIcon() {
        return closedIcon;
    }
    
    /**
     * Sets the Icon instance that is used to visualize a collapsed group node.
     * @see #getClosedIcon()
     */
    public void setClosedIcon(Icon closedIcon) {
        // The label is updated only while expanded, because setExpanded shows closedIcon in that
        // state; when collapsed the new value is picked up by the next setExpanded call.
        this.closedIcon = closedIcon;
        if (expanded) {
            getLabel().setIcon(this.closedIcon);
        }
    }
    
    /**
     * @see #setOpenIcon(Icon)
     */
    public Icon getOpenIcon() {
        return openIcon;
    }
    
    /**
     * Sets the Icon instance that is used to visualize an expanded group node.
     * @see #getOpenIcon()
     */
    public void setOpenIcon(Icon openIcon) {
        // Mirrors setClosedIcon: setExpanded shows openIcon while collapsed, so the label changes
        // only then.
        this.openIcon = openIcon;
        if (!expanded) {
            getLabel().setIcon(this.openIcon);
        }
    }
    
    /**
     * @return the minimum width of this group node.
     * @see #setMinWidth(double)
     */
    public double getMinWidth() {
        return minWidth;
    }
    
    /**
     * Sets the minimum width of this group node.
     * 
     * @param minWidth the new minimum node width
     * @see #getMinWidth()
     */
    public void setMinWidth(double minWidth) {
        // Stores the value only; it takes effect when setExpanded(true) sizes the frame, and
        // collapsing overwrites it with the current width.
        this.minWidth = minWidth;
    }
    
    /**
     * @return the minimum height of this group node.
     * @see #setMinHeight(double)
     */
    public double getMinHeight() {
        return minHeight;
    }
    
    /**
     * Sets the minimum height of this group node.
     * 
     * @param minHeight the new minimum node height
     * @see #getMinHeight()
     */
    public void setMinHeight(double minHeight) {
        // Like setMinWidth, this is used by the next expand and replaced by the current height on
        // collapse.
        this.minHeight = minHeight;
    }
    
    /**
     * Sets whether this realizer should currently be displayed in expanded
     * state.
     * 
     * @see #isExpanded()
     * @see #getGroupHierarchy()
     */
    public void setExpanded(boolean expanded) {
        // The icon label is refreshed on every call, even when the state does not change.
        getLabel().setIcon(expanded ? closedIcon : openIcon);
        
        // Only an actual change of state resizes the node.
        if (this.expanded != expanded) {
            this.expanded = expanded;
            
            // Expanding raises the stored minimum size to the group node's preferred size, when
            // getGroupNode returns one, and sets the frame to that size at the same position
            // through the superclass setBounds, leaving layoutDirty untouched. Example: minWidth
            // 100 and a preferred width of 140 give a frame 140 wide.
            if (expanded) {
                GroupNodeInterface gni = getGroupNode();
                if (gni != null) {
                    double preferredWidth = gni.getPreferredSize().getWidth();
                    double preferredHeight = gni.getPreferredSize().getHeight();
                    if (minWidth < preferredWidth) {
                        minWidth = preferredWidth;
                    }
                    if (minHeight < preferredHeight) {
                        minHeight = preferredHeight;
                    }
                }
                
                // the original node size is expanded to meet the minimal size requirements
                super.setBounds(x, y, minWidth, minHeight);
                return;
            }
            // Collapsing records the current frame size as the minimum size, which a later expand
            // reuses unless the preferred size is larger, then recomputes the bounds from the
            // children.
            minWidth = width;
            minHeight = height;
            // Marked first so that, if updateBounds returns early, the next geometry read tries
            // again.
            markDirty();
            updateBounds();
        }
    }
    
    /**
     * @return true if the realizer is currently configured to be expanded.
     * @see #setExpanded(boolean)
     */
    public boolean isExpanded() {
        return expanded;
    }
    
    public void setSizeLocked(boolean sizeLocked) {
        this.sizeLocked = sizeLocked;
    }
    
    public boolean isSizeLocked() {
        return sizeLocked;
    }
    
    /**
     * Pending bounds are applied before the superclass paints; the icon label is then offered to
     * the first paint mode of shouldPaintIcon.
     */
    public void paint(Graphics2D g) {
        if (layoutDirty) {
            updateBounds();
        }
        
        super.paint(g);
        paintLabel(g, true);
    }
    
    /**
     * Without a group hierarchy only the node body is painted; with one, the body is painted with
     * the tinted fill, then the optional preview, then the icon label in the second paint mode.
     */
    protected void paintContent(Graphics2D g) {
        if (isLayoutDirty()) {
            updateBounds();
        }
        
        GroupHierarchy groupHierarchy = getGroupHierarchy();
        if (groupHierarchy != null) {
            
            Color fillColor = getFillColor();
            
            if (fillColor != null && backgroundTinted) {
                // The tinted color is set only around the body paint and the configured color is
                // put back afterwards, so getFillColor keeps returning it. Each nesting level
                // subtracts 20 from red, green and blue, clamped at 0, keeping alpha; for example
                // (200,200,255) at depth 2 paints as (160,160,215).
                Color tmpFillColor = fillColor;
                // darken the fill color by nesting depth
                int level = groupHierarchy.depthOf(getNode());
                if (level > 0) {
                    tmpFillColor = new Color(
                            Math.max(fillColor.getRed() - 20 * level, 0),
                            Math.max(fillColor.getGreen() - 20 * level, 0),
                            Math.max(fillColor.getBlue() - 20 * level, 0),
                            fillColor.getAlpha());
                }
                setFillColor(tmpFillColor);
                paintNodeBase(g);
                setFillColor(fillColor);
            } else {
                paintNodeBase(g);
            }
            
            // The content preview is drawn only for a node that is both expanded and size-locked.
            if (isExpanded() && isSizeLocked()) {
                paintContentPreview(g);
            }
            paintLabel(g, false);
        } else {
            paintNodeBase(g);
        }
    }
    
    
    
    /**
     * Returns true if the current paint mode is compatible with the provided
     * paint mode hint.
     */
    private static boolean shouldPaintIcon(final Graphics2D g, final boolean mode) {
        // Mode true paints only when the hint equals HINT_ON; mode false paints unless it equals
        // HINT_OFF, which includes having no hint. So with HINT_ON the icon label is painted by
        // both paint and paintContent, with no hint only by paintContent, and with HINT_OFF by
        // neither.
        Object o = g.getRenderingHint(RenderingHints.HINT_KEY);
        return mode ? RenderingHints.HINT_ON.equals(o) : !RenderingHints.HINT_OFF.equals(o);
    }
    
    /**
     * Paints the label (icon) if necessary.
     */
    protected void paintLabel(final Graphics2D g, final boolean first) {
        // check if the icon, i.e. label, should be painted
        if (shouldPaintIcon(g, first)) {
            getLabel().paint(g);
        }
    }
    
    /**
     * Calls the superclass paintContent directly, so painting the body does not re-enter this
     * class's paintContent.
     */
    protected void paintNodeBase(Graphics2D g) {
        super.paintContent(g);
    }
    
    public void setBackgroundTinted(boolean backgroundTinted) {
        this.backgroundTinted = backgroundTinted;
    }
    
    public boolean isBackgroundTinted() {
        return backgroundTinted;
    }

    /**
     * Sets the node label for this node realizer.
     */
    public void setLabel(NodeLabel label) {
        // The given label is used as is and re-owned by this realizer; unlike copyFrom, it is not
        // cloned.
        this.label = label;
        label.setOwner(this);
    }

    /**
     * Gets the node label for this node realizer, or returns a
     * <code>NodeLabel</code> instance ready to be used if no
     * label has been provided.
     * See also {@link #setLabel(NodeLabel)}.
     */
    public NodeLabel getLabel() {
        // Created on first access with position code 117 and offset 1, so callers such as
        // setExpanded and the icon setters always receive a label.
        if (label == null) {
            label = new NodeLabel();
            label.setPosition((byte) 117);
            label.setOffset(1);
            label.setOwner(this);
        }
        return label;
    }

    /**
     * Pending bounds are applied first so the returned frame includes them.
     */
    public Rectangle2D.Double getFrame() {
        if (layoutDirty) {            
            updateBounds();
        }
        return super.getFrame();
    }
    
    /**
     * True when there is nothing to lay out around: no node yet, no hierarchy for its graph, or a
     * node without children. getContentBox and getLayoutBounds then fall back to the current
     * position, and updateBounds skips the node unless fitContent is on.
     */
    private boolean isClipped() {
        Node node = getNode();
        if (node == null) {
            // node not yet adopted
            return true;
        }
        
        GroupHierarchy groupHierarchy = getGroupHierarchy();
        if (groupHierarchy == null || !groupHierarchy.childIterator(node).hasNext()) {
            return true;
        }
        return false;
    }
    
    /**
     * Updates this realizers frame bounds. This method must be called whenever
     * one of the positions or sizes to child nodes of this node realizer have
     * changed.
     */
    protected void updateBounds() {
        // With manual sizing nothing is recomputed and layoutDirty stays as it was.
        if (!sizeAutomatic) {
            return;
        }
        
        // check if layout must be updated
        if (!fitContent && (expanded || isClipped())) {
            return;
        }
        
        // compute bounds that cover the label and the child content
        Rectangle2D bounds = getLayoutBounds();
        
        // Clearing the flag here means any getter of this realizer reached by the calls below
        // returns without re-entering updateBounds; the frame is applied again after the
        // enlargements.
        setSize(bounds.getWidth(), bounds.getHeight());
        setLocation(bounds.getX(), bounds.getY());
        layoutDirty = false;
        
        // enforces minimum width/height if present
        GroupNodeInterface gni = getGroupNode();
        if (gni != null) {
            bounds.setFrame(bounds.getX(), bounds.getY(), Math.max(bounds.getWidth(), gni.getPreferredSize().getWidth()), Math.max(bounds.getHeight(), gni.getPreferredSize().getHeight()));
        }
        
        // use content size if bounds are smaller
        if (fitContent) {
            Dimension2D contentSize = computeContentSize();
            bounds.setFrame(bounds.getX(), bounds.getY(), Math.max(bounds.getWidth(), contentSize.getWidth()), Math.max(bounds.getHeight(), contentSize.getHeight()));
        }
        
        setSize(bounds.getWidth(), bounds.getHeight());
        setLocation(bounds.getX(), bounds.getY());
        layoutDirty = false;
    }
    
    /**
     * Returns the bounds of this node's content area, for both the expanded and
     * the collapsed state of this node.
     * 
     * @return the content area bounds.
     */
    protected Rectangle2D getContentBox() {
        // When collapsed with children, the child box is widened by the bottom and right sums
        // horizontally (bottom on the x side) and by the top and left sums vertically (top on the
        // y side). Example: a child box at (50,40) sized 100x60 with every sum 15 gives (35,25)
        // sized 130x90. Otherwise the result sits at the node's position and is sized by those
        // sums alone.
        Margins insets = computeInsets();
        
        // use computed insets for frame bounds, if collapsed
        if (!this.expanded && !isClipped()) {
            Rectangle2D r = computeChildBounds();
            r.setFrame(r.getX() - insets.bottom, r.getY() - insets.top, r
                    .getWidth()
                    + insets.bottom + insets.right, r.getHeight() + insets.top
                    + insets.left);
            return r;
        }
        return new Rectangle2D.Double(x, y, insets.bottom + insets.right,
                insets.top + insets.left);
    }
    
    /**
     * Returns the bounds to be used by the node layout, for both the expanded
     * and the collapsed state of this node.
     * 
     * @return the layout bounds.
     */
    protected Rectangle2D getLayoutBounds() {
        // use computed insets for frame bounds, if collapsed
        if (!this.expanded && !isClipped()) {
            // Label insets are added around the content box in the same pattern: labelInsetBottom
            // shifts x and, with labelInsetRight, widens it; labelInsetTop shifts y and, with
            // labelInsetLeft, heightens it. Otherwise the current frame is returned, so
            // updateBounds under fitContent starts from the existing frame.
            Rectangle2D r = getContentBox();
            r.setFrame(r.getX() - labelInsetBottom, r.getY() - labelInsetTop, r
                    .getWidth()
                    + labelInsetBottom + labelInsetRight, r.getHeight()
                    + labelInsetTop + labelInsetLeft);
            return r;
        }
        return new Rectangle2D.Double(x, y, width, height);
    }
    
    /**
     * Calculates a bounding box for this node's child nodes.
     */
    protected Rectangle2D computeChildBounds() {
        // This rectangle at (-1,-1) sized -1 by -1 is returned as built when there is no hierarchy
        // or the node has no children; otherwise each child realizer reached by the iterator is
        // passed it through setFrame.
        Rectangle2D.Double result = new Rectangle2D.Double(-1d, -1d, -1d, -1d);
        
        GroupHierarchy hierarchy = getGroupHierarchy();
        if (hierarchy != null) {
            Node v = getNode();
            GraphModel graph = (GraphModel) v.getGraph();
            if (hierarchy.hasChildren(v)) {
                NodeIterator nodeIt = hierarchy.childIterator(v);
                if (nodeIt.hasNext()) {
                    do {
                        Realizer realizer = graph.getNodeRealizer(nodeIt.current());
                        realizer.setFrame(result);
                        nodeIt.next();
                    } while (nodeIt.hasNext());
                }
            }
        } // no hierarchy -> use default rectangle
        
        return result;
    }
    
    /**
     * The linked group hierarchy for this node realizer.
     */
    protected GroupHierarchy getGroupHierarchy() {
        // Null until the realizer is bound to a node; paintContent, paintContentPreview, isClipped
        // and computeChildBounds check for that.
        Node v = getNode();
        if (v == null) {
            // node not yet adopted
            return null;
        }
        // search for hierarchy
        return GroupHierarchy.hierarchyOf(v.getGraph());
    }
    
    protected boolean isLayoutDirty() {
        return layoutDirty;
    }
    
    protected void markDirty() {
        // Defers the work to the next geometry read, frame setter or paint instead of running
        // updateBounds now.
        layoutDirty = true;
    }
    
    /**
     * Paints a scaled preview of the group's content graph into this node.
     */
    protected void paintContentPreview(Graphics2D g) {
        // The preview needs a hierarchy, a bound node, and a node the hierarchy reports as
        // expanded; if any is missing, nothing is drawn.
        GroupHierarchy groupHierarchy = getGroupHierarchy();
        if (groupHierarchy == null) {
            return;
        }
        
        Node n = getNode();
        if(n == null){
            return;
        }
        if (!groupHierarchy.isExpanded(n)) {
            return;
        }
        // The nested graph of this node is what gets scaled into the node's inner area.
        GraphModel graph = (GraphModel) groupHierarchy.contentOf(n);
        // innerHeight is the vertical room (height minus the top and left insets) and innerWidth
        // is the horizontal room (width minus the bottom and right insets). x and y become the
        // center of that area.
        double innerHeight = getHeight() - insetTop - insetLeft;
        double innerWidth = getWidth() - insetBottom - insetRight;
        double x = getX() + insetBottom + .5 * innerWidth;
        double y = getY() + insetTop + .5 * innerHeight;
        
        // Only a visible first label with model code 1 shrinks the area, using the same
        // position-code groups as computeInsets: its height or width is removed and the center
        // moves by half of it. Example: an inner height of 100 and a label 20 high at position 102
        // leave 80, with the center 10 lower.
        if (getLabelCount() > 0) {
            NodeLabel l = getFirstLabel();
            if (l.isVisible()) {
                switch (l.getModel()) {
                    default:
                        break;
                    case 1:
                        // leave out the space taken by the label
                        switch (l.getPosition()) {
                            case 102:
                            case 117:
                            case 118:
                                innerHeight -= l.getHeight();
                                y += l.getHeight() / 2.0;
                                break;
                            case 101:
                            case 119:
                            case 120:
                                innerHeight -= l.getHeight();
                                y -= l.getHeight() / 2.0;
                                break;
                            case 115:
                                innerWidth -= l.getWidth();
                                x += l.getWidth() / 2.0;
                                break;
                            case 116:
                                innerWidth -= l.getWidth();
                                x -= l.getWidth() / 2.0;
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
        }
        
        
        if (innerWidth <= 5 || innerHeight <= 5) {
            // if we have less space than 5 pixels it would not look good
            return;
        }
        double scaleX = 1.0;
        double scaleY = 1.0;
        double scale = 1.0;
        // Saved so that both exit paths can restore the caller's transform.
        AffineTransform oldTransform = g.getTransform();
        // Moves to the center of the area, scales uniformly by the smaller ratio so the whole
        // graph fits, then moves the graph's center to the origin. Example: an area of 200x100 and
        // graph bounds of 400x400 give scale min(0.5, 0.25) = 0.25.
        g.translate(x, y);
        Rectangle worldBounds = graph.getBounds();
        double graphWidth = worldBounds.getWidth();
        double graphHeight = worldBounds.getHeight();
        scaleY = innerHeight / graphHeight;
        scaleX = innerWidth / graphWidth;
        scale = Math.min(scaleX, scaleY);
        g.scale(scale, scale);
        g.translate(-worldBounds.getCenterX(), -worldBounds.getCenterY());
        // Including the existing transform's x scale turns this into the on-screen factor compared
        // with the quality hint.
        scale *= oldTransform.getScaleX();
        
        Double qualityHint = (Double) g.getRenderingHint(RenderingHints.SCALE_KEY);
        
        ImagePainter p = new ImagePainter();
        // With no hint, or above its threshold, the graph is painted fully; at or below it,
        // paintSloppy is used while four times the scale still exceeds the threshold, and nothing
        // is drawn otherwise. Example: a threshold of 0.5 paints fully at 0.6, sloppily at 0.2
        // because 0.8 exceeds 0.5, and not at all at 0.1.
        if (qualityHint == null || scale > qualityHint.doubleValue()) {
            p.paint(g, graph);
        } else {
            if (qualityHint == null || 4 * scale > qualityHint.doubleValue()) {
                p.paintSloppy(g, graph);
            }
            g.setTransform(oldTransform);
            return;
        }
        
        g.setTransform(oldTransform);
    }
    
    /**
     * Like the other geometry getters below, this applies pending bounds first, so callers see the
     * frame after any deferred recomputation.
     */
    public double getY() {
        if (layoutDirty) {
            updateBounds();
        }
        return super.getY();
    }
    
    public double getMaxX() {
        if (layoutDirty) {
            updateBounds();
        }
        return super.getMaxX();
    }
    
    /**
     * Hit tests also apply pending bounds first, so they test against the recomputed frame.
     */
    public boolean containsPoint(double px, double py) {
        if (layoutDirty) {
            updateBounds();
        }
        return super.containsPoint(px, py);
    }
    
    public double getHeight() {
        if (layoutDirty) {
            updateBounds();
        }
        return super.getHeight();
    }
    
    public double getX() {
        if (layoutDirty) {
            updateBounds();
        }
        return super.getX();
    }
    
    public boolean isCrossedBy(double x1, double y1, double x2, double y2, Point2D point) {
        if (layoutDirty) {
            updateBounds();
        }
        return super.isCrossedBy(x1, y1, x2, y2, point);
    }
    
    public double getWidth() {
        if (layoutDirty) {
            updateBounds();
        }
        return super.getWidth();
    }
    
    public double getMaxY() {
        if (layoutDirty) {
            updateBounds();
        }
        return super.getMaxY();
    }
    
    /**
     * Width comes from the right and bottom sums of computeInsets and height from the top and left
     * sums. With fitContent each grows to the label content size; otherwise an expanded node
     * reports 1x1 and a collapsed one reports those sums. Example: four insets of 15 and a label
     * 20 high at position 102 give 30 by 50.
     */
    public SizeDouble getPreferredSize() {
        SizeDouble result;
        Margins bds = computeInsets();
        double w = bds.right + bds.bottom;
        double h = bds.top + bds.left;
        
        if (isFitContent()) {
            Dimension2D contentSize = computeContentSize();
            result = new SizeDouble(Math.max(w, contentSize.getWidth()),
                    Math.max(h, contentSize.getHeight()));

        } else if (expanded) {
            result = new SizeDouble(1, 1);
            
        } else {
            w = bds.right + bds.bottom;
            h = bds.top + bds.left;
            result = new SizeDouble(w, h);
        }
        
        return result;
    }
    
    /**
     * Reported as Integer.MAX_VALUE in both directions.
     */
    public SizeDouble getMaximumSize() {
        return new SizeDouble(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    
    /**
     * Width is the first label's content width plus the icon label's width, and height is the
     * larger of their heights; with no labels it stays 0x0. The result is held in an int-based
     * Dimension, whose setSize rounds fractional values up. Example: text content of 80x20 and an
     * icon label of 16x16 give 96x20.
     */
    protected Dimension2D computeContentSize() {
        Dimension result = new Dimension();
        if (getLabelCount() > 0) {
            NodeLabel label = getFirstLabel();
            double w = 0;
            double h = 0;
            byte lapolicy = label.getAutoSizePolicy();
            // Policies 4 and 0 read the content size as it is; any other policy is switched to 0
            // while calculateSize measures, and afterwards the policy and the earlier content size
            // are put back, so measuring leaves the label as it was.
            if(lapolicy == 4){
                w = label.getContentWidth();
                h = label.getContentHeight();
            } else if(lapolicy != 0){
                // measure the label without auto sizing, then restore its size
                double oldW = label.getContentWidth();
                double oldH = label.getContentHeight();
                label.internalSetAutoSizePolicy((byte) 0);
                label.calculateSize();
                w = label.getContentWidth();
                h = label.getContentHeight();
                label.internalSetAutoSizePolicy(lapolicy);
                label.setContentSize(oldW, oldH);
            } else{
                w = label.getContentWidth();
                h = label.getContentHeight();
            }
            
            double w2 = 0;
            double h2 = 0;
            NodeLabel gl = getLabel();
            if (gl != null) {
                w2 = gl.getWidth();
                h2 = gl.getHeight();
            }
            result.setSize(w + w2, Math.max(h, h2));
        }
        return result;
    }
    
    protected void onLabelChanged(NodeLabel label) {
        // A label change marks the layout dirty only with fitContent on and only for the first
        // label or the icon label; the recomputation then happens on the next geometry read.
        if (fitContent && ((getLabelCount() > 0 && label == getFirstLabel()) || label == getLabel())) {
            markDirty();
        }
    }
    
    /**
     * On a collapsed node the flag is forced, so updateBounds runs before the superclass applies
     * the requested frame; the requested values are therefore set last. An expanded node
     * recomputes only if it was already dirty.
     */
    public boolean setFrameBounds(double x, double y, double width, double height) {
        if (!isExpanded()) {
            layoutDirty = true;
        }
        if (layoutDirty) {
            updateBounds();
        }
        return super.setFrameBounds(x, y, width, height);
    }
    
    /**
     * Follows the same order as setFrameBounds: recompute first, then apply the given rectangle.
     */
    public void setFrame(Rectangle2D r) {
        if (!isExpanded()) {
            layoutDirty = true;
        }
        if (layoutDirty) {
            updateBounds();
        }
        super.setFrame(r);
    }
    
    public boolean isCrossedByLine(double x, double y, double x2, double y2, Point2D point) {
        if (layoutDirty) {
            updateBounds();
        }
        return super.isCrossedByLine(x, y, x2, y2, point);
    }
    
    /**
     * Writes the state of this realizer, preceded by its format version.
     * @throws IOException 
     */
    public void write(ObjectOutputStream out) throws IOException {
        // write the version of this realizer
        out.writeByte(4);
        // write the node realizer's data
        super.write(out);
        
        // GroupNodeRealizer data:
        if (isExpanded()) {
            // A collapsed node stores minWidth and minHeight in the size slots and an expanded one
            // its current frame size; read puts either pair back into minWidth and minHeight.
            out.writeDouble(width);
            out.writeDouble(height);
        } else {
            out.writeDouble(minWidth);
            out.writeDouble(minHeight);
        }
        
        // default icons are stored as a flag only
        if(openIcon == defaultOpenIcon){
            // A default icon is written as the flag true with no object, so read restores the
            // shared instance; any other icon follows the flag false, and writeObject requires it
            // to be serializable.
            out.writeBoolean(true);
        } else{
            out.writeBoolean(false);
            out.writeObject(openIcon);
        }
        
        if(closedIcon == defaultClosedIcon){
            out.writeBoolean(true);
        } else{
            out.writeBoolean(false);
            out.writeObject(closedIcon);
        }
        
        // The order of these remaining fields must match case 4 in read: expanded, sizeLocked,
        // four padding insets, four label insets, backgroundTinted, then fitContent.
        out.writeBoolean(expanded);
        out.writeBoolean(sizeLocked);
        out.writeDouble(insetTop);
        out.writeDouble(insetLeft);
        out.writeDouble(insetBottom);
        out.writeDouble(insetRight);
        out.writeDouble(labelInsetTop);
        out.writeDouble(labelInsetLeft);
        out.writeDouble(labelInsetBottom);
        out.writeDouble(labelInsetRight);
        out.writeBoolean(backgroundTinted);
        // end GroupNodeRealizer data
        
        out.writeBoolean(fitContent);
    }
    
    /** 
     * Reads the state of this realizer in any of the format versions 0 to 4.
     *
     * @throws ClassNotFoundException 
     * @throws IOException 
     */
    public void read(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // get the version of this node realizer
        byte version = in.readByte();
        
        // read the node realizer's data
        super.read(in);
        
        // Each case reads exactly what its version wrote, in order, and fields a version lacks
        // keep their current values. Versions 0 and 1 set expanded directly; versions 2 to 4 read
        // it into b and call setExpanded last, after the minimum size and insets are restored, so
        // the icon label and frame follow the restored state.
        switch (version) {
            case 0:
                // read the old version
                minWidth = in.readDouble();
                minHeight = in.readDouble();
                // Versions 0 to 3 always carry both icon objects, even for the default icons.
                openIcon = (Icon) in.readObject();
                closedIcon = (Icon) in.readObject();
                expanded = in.readBoolean();
                sizeLocked = in.readBoolean();
                break;
            case 1:
                minWidth = in.readDouble();
                minHeight = in.readDouble();
                openIcon = (Icon) in.readObject();
                closedIcon = (Icon) in.readObject();
                expanded = in.readBoolean();
                sizeLocked = in.readBoolean();
                insetTop = in.readDouble();
                insetLeft = in.readDouble();
                insetBottom = in.readDouble();
                insetRight = in.readDouble();
                labelInsetTop = in.readDouble();
                labelInsetLeft = in.readDouble();
                labelInsetBottom = in.readDouble();
                labelInsetRight = in.readDouble();
                break;
            case 2:
                minWidth = in.readDouble();
                minHeight = in.readDouble();
                openIcon = (Icon) in.readObject();
                closedIcon = (Icon) in.readObject();
                boolean b = in.readBoolean();
                sizeLocked = in.readBoolean();
                insetTop = in.readDouble();
                insetLeft = in.readDouble();
                insetBottom = in.readDouble();
                insetRight = in.readDouble();
                labelInsetTop = in.readDouble();
                labelInsetLeft = in.readDouble();
                labelInsetBottom = in.readDouble();
                labelInsetRight = in.readDouble();
                backgroundTinted = in.readBoolean();
                setExpanded(b);
                break;
            case 3:
                minWidth = in.readDouble();
                minHeight = in.readDouble();
                openIcon = (Icon) in.readObject();
                closedIcon = (Icon) in.readObject();
                b = in.readBoolean();
                sizeLocked = in.readBoolean();
                insetTop = in.readDouble();
                insetLeft = in.readDouble();
                insetBottom = in.readDouble();
                insetRight = in.readDouble();
                labelInsetTop = in.readDouble();
                labelInsetLeft = in.readDouble();
                labelInsetBottom = in.readDouble();
                labelInsetRight = in.readDouble();
                backgroundTinted = in.readBoolean();
                fitContent = in.readBoolean();
                setExpanded(b);
                break;
            case 4:
                minWidth = in.readDouble();
                minHeight = in.readDouble();
                // Version 4 stores a flag in place of a default icon, restoring the shared
                // instance.
                if(in.readBoolean()){
                    openIcon = defaultOpenIcon;
                } else{
                    openIcon = (Icon) in.readObject();
                }
                
                if(in.readBoolean()){
                    closedIcon = defaultClosedIcon;
                } else{
                    closedIcon = (Icon) in.readObject();
                }
                
                b = in.readBoolean();
                sizeLocked = in.readBoolean();
                insetTop = in.readDouble();
                insetLeft = in.readDouble();
                insetBottom = in.readDouble();
                insetRight = in.readDouble();
                labelInsetTop = in.readDouble();
                labelInsetLeft = in.readDouble();
                labelInsetBottom = in.readDouble();
                labelInsetRight = in.readDouble();
                backgroundTinted = in.readBoolean();
                fitContent = in.readBoolean();
                setExpanded(b);
                break;
            default:
                // Any other version fails with a FormatException built from 4 and the version
                // read.
                throw new FormatException((byte) 4, version);
        }
    }
    
    /**
     * After every resize an existing icon label is marked through setOffsetDirty; none is created
     * here.
     */
    public void setSize(double width, double height) {
        super.setSize(width, height);
        if(label != null){
            label.setOffsetDirty();
        }
    }
    
    public boolean isFitContent() {
        return this.fitContent;
    }

    public void setFitContent(boolean fitContent) {
        // Only marks the layout dirty; the new mode is applied on the next geometry read, frame
        // setter or paint.
        this.fitContent = fitContent;
        markDirty();
    }
    
    /**
     * Keeps the realizers of group nodes in sync with state changes of a
     * {@link GroupHierarchy}.
     */
    public static class GroupListener
    implements StateListener
    {
        /**
         * Starts true. It is updated by every BEFORE_CHANGE event, whichever node that event names, and
         * read by later AFTER_CHANGE events.
         */
        boolean allowed = true;
        
        /**
         * Whether the swap state of a proxy realizer is restored after
         * switching its realizer.
         */
        boolean exclusive;
        
        public boolean isExclusive() {
            return this.exclusive;
        }
        
        public void setExclusive(boolean exclusive) {
            this.exclusive = exclusive;
        }
        
        
        /**
         * A BEFORE_CHANGE event only records whether the hierarchy allows the named node, and an
         * AFTER_CHANGE event acts only on nodes it does not allow; other event types are ignored.
         * A group realizer then follows the hierarchy's expanded state, and a proxy realizer is
         * switched to realizer 0 when the node has children or realizer 1 when it has none.
         */
        public void onStateChange(StateEvent ev) {
            // The event source must be a GroupHierarchy; any other source fails at this cast.
            GroupHierarchy gh = (GroupHierarchy)ev.getSource();
            if (ev.getType() == StateEvent.BEFORE_CHANGE) {
                allowed = gh.isAllowed((Node)ev.getNode());
                return;
            }
            
            if (ev.getType() == StateEvent.AFTER_CHANGE) {
                Node v = (Node)ev.getNode();
                GraphModel graph = (GraphModel)v.getGraph();
                Realizer r = graph.getNodeRealizer(v);
                Realizer rep = null;
                
                if (!gh.isAllowed(v)) {
                    if (r instanceof GroupRealizer) {
                        ((GroupRealizer)r).setExpanded(gh.isExpanded(v));
                        
                    } else if (r instanceof ProxyRealizer) {
                        ProxyRealizer wr = (ProxyRealizer)r;
                        // Read before switching so the earlier swap state can be put back when
                        // exclusive is set.
                        boolean swapped = wr.isSwapped();
                        
                        // While v has children, realizer 0 is shown and, if it is a group
                        // realizer, set to collapsed.
                        if (gh.hasChildren(v)) { // expand v
                            rep = wr.getRealizer(0);
                            wr.setRealizer(rep);
                            if (isExclusive()) {
                                wr.setSwapped(swapped);
                            }
                            if (rep instanceof GroupRealizer) {
                                ((GroupRealizer)rep).setExpanded(false);
                            }
                        } else { // collapse v
                            // Without children, realizer 1 is shown and, if it is a group
                            // realizer, set to expanded.
                            rep = wr.getRealizer(1);
                            wr.setRealizer(rep);
                            if (isExclusive()) {
                                wr.setSwapped(swapped);
                            }
                            if (!allowed) {
                                // When the last BEFORE_CHANGE event reported "not allowed", realizer 1
                                // takes over realizer 0's position.
                                rep.setLocation(wr.getRealizer(0).getX(), wr.getRealizer(0).getY());
                            }
                            if (rep instanceof GroupRealizer) {
                                ((GroupRealizer)rep).setExpanded(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
