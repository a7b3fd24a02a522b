package view.layout.morph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.SwingConstants;

import dalrarel.core.geom.OrientedBox;
import dalrarel.core.geom.SizeDouble;
import dalrarel.core.layout.DefaultNodeLayout;
import dalrarel.core.layout.ModelFactory;
import dalrarel.core.layout.NodeLayout;

/**
 * A label of a node: text and icon, colours, a size and a place on its node.
 * <p>
 * Unless another label model is set, the label is placed by its position code: 102 top, 101
 * bottom, 115 left, 116 right, 117 top left, 118 top right, 119 bottom left, 120 bottom right,
 * any other code the centre. Model code 1 places it inside the node's frame, any other code
 * outside, in both cases at the label's offset from the border.
 * <p>
 * Auto size policies: 0 the measured content size, 1 the node's width, 2 the node's height, 3
 * both, 4 the content size as set, not measured.
 */
public class NodeLabel implements Cloneable {
    private String text = "";
    private Icon icon;
    private Color textColor = Color.black;
    private Color backgroundColor;
    private int fontSize = 12;
    private byte alignment = SwingConstants.CENTER;
    private byte autoSizePolicy;
    private byte position = 100;
    private byte model = 1;
    private double offset = 2;
    private boolean visible = true;
    private double contentWidth;
    private double contentHeight;
    private Realizer owner;
    private ModelFactory labelModel;
    private Object modelParameter = Byte.valueOf(position);
    /** The box of the last placement and the owner's frame it was computed for. */
    private OrientedBox box;
    private double[] boxFrame = new double[4];

    public NodeLabel() {
    }

    public NodeLabel(String text) {
        setText(text);
    }

    public Object clone() {
        try {
            NodeLabel copy = (NodeLabel) super.clone();
            copy.box = null;
            copy.boxFrame = new double[4];
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public Realizer getOwner() {
        return owner;
    }

    public void setOwner(Realizer owner) {
        this.owner = owner;
        setOffsetDirty();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        remeasure();
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        remeasure();
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        remeasure();
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** Sets the text alignment, a SwingConstants value: LEFT, CENTER or RIGHT. */
    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }

    public byte getAutoSizePolicy() {
        return autoSizePolicy;
    }

    public void setAutoSizePolicy(byte policy) {
        autoSizePolicy = policy;
        changed();
    }

    /** Sets the policy without telling the owner. */
    public void internalSetAutoSizePolicy(byte policy) {
        autoSizePolicy = policy;
    }

    public byte getPosition() {
        return position;
    }

    /** Places the label by a position code, which becomes its model parameter. */
    public void setPosition(byte position) {
        this.position = position;
        modelParameter = Byte.valueOf(position);
        changed();
    }

    /** Returns the model code: 1 inside the node, any other value outside. */
    public byte getModel() {
        return model;
    }

    public void setModel(byte model) {
        this.model = model;
        changed();
    }

    public void setOffset(double offset) {
        this.offset = offset;
        changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public ModelFactory getLabelModel() {
        return labelModel != null ? labelModel : new PositionModel(model, offset);
    }

    public void setLabelModel(ModelFactory labelModel, Object parameter) {
        this.labelModel = labelModel;
        modelParameter = parameter;
        changed();
    }

    public Object getModelParameter() {
        return modelParameter;
    }

    public void setModelParameter(Object parameter) {
        modelParameter = parameter;
        changed();
    }

    public double getContentWidth() {
        return contentWidth;
    }

    public double getContentHeight() {
        return contentHeight;
    }

    public void setContentSize(double width, double height) {
        contentWidth = width;
        contentHeight = height;
        changed();
    }

    /** Returns the width after the auto size policy. */
    public double getWidth() {
        return owner != null && (autoSizePolicy == 1 || autoSizePolicy == 3) ? owner.getWidth() : contentWidth;
    }

    /** Returns the height after the auto size policy. */
    public double getHeight() {
        return owner != null && (autoSizePolicy == 2 || autoSizePolicy == 3) ? owner.getHeight() : contentHeight;
    }

    /** Measures the content with the font render context of the thread's scratch label. */
    public void calculateSize() {
        RenderLabel scratch = (RenderLabel) ThreadScratch.getCurrent().label;
        calculateSize(scratch.getFontMetrics(getFont()).getFontRenderContext());
    }

    /** Measures the content size of text and icon with the given font render context. */
    public void calculateSize(FontRenderContext frc) {
        Rectangle2D tb = measureText(text, getFont(), frc);
        double w = tb.getWidth() + 4;
        double h = tb.getHeight() + 4;
        if (icon != null) {
            w += icon.getIconWidth() + (text.isEmpty() ? 0 : 4);
            h = Math.max(h, icon.getIconHeight() + 2);
        }
        setContentSize(w, h);
    }

    /** Marks the placement for recomputing on the next {@link #getOrientedBox()}. */
    public void setOffsetDirty() {
        box = null;
    }

    /** Returns the label's box, placed by its label model on its owner. */
    public OrientedBox getOrientedBox() {
        NodeLayout layout = owner != null ? owner : new DefaultNodeLayout();
        double[] frame = {layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight()};
        if (box == null || !Arrays.equals(frame, boxFrame)) {
            box = getLabelModel().getBox(new SizeDouble(getWidth(), getHeight()), layout, modelParameter);
            System.arraycopy(frame, 0, boxFrame, 0, 4);
        }
        return new OrientedBox(box);
    }

    public void paint(Graphics2D g) {
        if (!visible) {
            return;
        }
        OrientedBox b = getOrientedBox();
        AffineTransform old = g.getTransform();
        g.translate(b.getX() + 0.5 * b.getWidth(), b.getY() + 0.5 * b.getHeight());
        g.rotate(b.getAngle());
        g.translate(-0.5 * b.getWidth(), -0.5 * b.getHeight());
        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fill(new Rectangle2D.Double(0, 0, b.getWidth(), b.getHeight()));
        }
        double left = 2;
        if (icon != null) {
            icon.paintIcon(null, g, 2, (int) ((b.getHeight() - icon.getIconHeight()) / 2));
            left += icon.getIconWidth() + 4;
        }
        paintText(g, text, getFont(), textColor, alignment, left, b.getWidth(), b.getHeight());
        g.setTransform(old);
    }

    void write(ObjectOutputStream out) throws IOException {
        out.writeUTF(text);
        out.writeByte(position);
        out.writeByte(model);
        out.writeByte(autoSizePolicy);
        out.writeInt(fontSize);
        out.writeBoolean(visible);
        out.writeDouble(contentWidth);
        out.writeDouble(contentHeight);
        out.writeObject(textColor);
        out.writeObject(backgroundColor);
        out.writeByte(alignment);
        out.writeDouble(offset);
    }

    void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
        text = in.readUTF();
        setPosition(in.readByte());
        model = in.readByte();
        autoSizePolicy = in.readByte();
        fontSize = in.readInt();
        visible = in.readBoolean();
        setContentSize(in.readDouble(), in.readDouble());
        textColor = (Color) in.readObject();
        backgroundColor = (Color) in.readObject();
        alignment = in.readByte();
        setOffset(in.readDouble());
    }

    private Font getFont() {
        return new Font("Dialog", Font.PLAIN, fontSize);
    }

    private void remeasure() {
        if (autoSizePolicy != 4) {
            calculateSize();
        } else {
            changed();
        }
    }

    private void changed() {
        setOffsetDirty();
        if (owner != null) {
            owner.onLabelChanged(this);
        }
    }

    static Rectangle2D measureText(String text, Font font, FontRenderContext frc) {
        return text.isEmpty() ? new Rectangle2D.Double() : font.getStringBounds(text, frc);
    }

    /** Draws one line of text, aligned within [left, width] and centred vertically. */
    static void paintText(Graphics2D g, String text, Font font, Color color, int alignment,
            double left, double width, double height) {
        if (text.isEmpty()) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics();
        double tw = fm.stringWidth(text);
        double tx = alignment == SwingConstants.LEFT ? left
                : alignment == SwingConstants.RIGHT ? width - 2 - tw : left + 0.5 * (width - left - tw);
        double ty = 0.5 * (height - fm.getHeight()) + fm.getAscent();
        g.drawString(text, (float) tx, (float) ty);
    }

    /** The default label model: places a label by its position code, see the class comment. */
    static final class PositionModel implements ModelFactory {
        private final byte model;
        private final double offset;

        PositionModel(byte model, double offset) {
            this.model = model;
            this.offset = offset;
        }

        public OrientedBox getBox(SizeDouble size, NodeLayout node, Object parameter) {
            int pos = parameter instanceof Byte ? (Byte) parameter : 100;
            boolean inside = model == 1;
            double w = size.getWidth();
            double h = size.getHeight();
            double x = node.getX() + 0.5 * (node.getWidth() - w);
            double y = node.getY() + 0.5 * (node.getHeight() - h);
            if (pos == 102 || pos == 117 || pos == 118) {
                y = inside ? node.getY() + offset : node.getY() - h - offset;
            } else if (pos == 101 || pos == 119 || pos == 120) {
                y = inside ? node.getY() + node.getHeight() - h - offset : node.getY() + node.getHeight() + offset;
            }
            if (pos == 115) {
                x = inside ? node.getX() + offset : node.getX() - w - offset;
            } else if (pos == 116) {
                x = inside ? node.getX() + node.getWidth() - w - offset : node.getX() + node.getWidth() + offset;
            } else if (pos == 117 || pos == 119) {
                x = node.getX() + (inside ? offset : 0);
            } else if (pos == 118 || pos == 120) {
                x = node.getX() + node.getWidth() - w - (inside ? offset : 0);
            }
            return new OrientedBox(x, y, w, h);
        }
    }
}
