package view.layout.morph;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;

import dalrarel.core.geom.OrientedBox;
import dalrarel.core.geom.PointDouble;
import dalrarel.core.geom.SizeDouble;
import dalrarel.core.layout.EdgeLayout;
import dalrarel.core.layout.NodeLayout;
import dalrarel.core.layout.ParameterFactory;

/**
 * A label of an edge: a text placed by its label model. Unless another model is set, the label
 * is centred on the point of the edge's path at the share of its length that a Number parameter
 * gives (0.5, the middle, by default).
 */
public class EdgeLabel {
    /** The default label model: a point at a share of the path's length. */
    static final ParameterFactory RATIO_MODEL = new ParameterFactory() {
        public OrientedBox getBox(SizeDouble size, EdgeLayout edge, NodeLayout source, NodeLayout target, Object parameter) {
            double ratio = parameter instanceof Number ? ((Number) parameter).doubleValue() : 0.5;
            int n = edge.getBendCount();
            double[] xs = new double[n + 2];
            double[] ys = new double[n + 2];
            xs[0] = source.getX() + 0.5 * source.getWidth() + edge.getSourcePoint().getX();
            ys[0] = source.getY() + 0.5 * source.getHeight() + edge.getSourcePoint().getY();
            for (int i = 0; i < n; i++) {
                PointDouble p = edge.getBendPoint(i);
                xs[i + 1] = p.getX();
                ys[i + 1] = p.getY();
            }
            xs[n + 1] = target.getX() + 0.5 * target.getWidth() + edge.getTargetPoint().getX();
            ys[n + 1] = target.getY() + 0.5 * target.getHeight() + edge.getTargetPoint().getY();
            double total = 0;
            for (int i = 0; i <= n; i++) {
                total += Math.hypot(xs[i + 1] - xs[i], ys[i + 1] - ys[i]);
            }
            double rest = ratio * total;
            double px = xs[0];
            double py = ys[0];
            for (int i = 0; i <= n; i++) {
                double len = Math.hypot(xs[i + 1] - xs[i], ys[i + 1] - ys[i]);
                if (rest <= len || i == n) {
                    double t = len == 0 ? 0 : Math.min(1, rest / len);
                    px = xs[i] + t * (xs[i + 1] - xs[i]);
                    py = ys[i] + t * (ys[i + 1] - ys[i]);
                    break;
                }
                rest -= len;
            }
            return new OrientedBox(px - 0.5 * size.getWidth(), py - 0.5 * size.getHeight(), size.getWidth(), size.getHeight());
        }
    };

    private String text;
    private Color textColor = Color.black;
    private final Font font = new Font("Dialog", Font.PLAIN, 12);
    private double width;
    private double height;
    private BaseRealizer owner;
    private ParameterFactory labelModel = RATIO_MODEL;
    private Object modelParameter = Double.valueOf(0.5);
    private OrientedBox box;

    public EdgeLabel(String text) {
        this.text = text;
        RenderLabel scratch = (RenderLabel) ThreadScratch.getCurrent().label;
        Rectangle2D tb = NodeLabel.measureText(text, font, scratch.getFontMetrics(font).getFontRenderContext());
        width = tb.getWidth() + 4;
        height = tb.getHeight() + 4;
    }

    /** Copies the text, colour, model and parameter of another label, without its owner. */
    public EdgeLabel(EdgeLabel label) {
        this(label.text);
        textColor = label.textColor;
        labelModel = label.labelModel;
        modelParameter = label.modelParameter;
    }

    public String getText() {
        return text;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    void setOwner(BaseRealizer owner) {
        this.owner = owner;
        box = null;
    }

    public ParameterFactory getLabelModel() {
        return labelModel;
    }

    public void setLabelModel(ParameterFactory labelModel, Object parameter) {
        this.labelModel = labelModel;
        modelParameter = parameter;
        box = null;
    }

    public Object getModelParameter() {
        return modelParameter;
    }

    public void setModelParameter(Object parameter) {
        modelParameter = parameter;
        box = null;
    }

    /** Marks the placement for recomputing on the next {@link #getOrientedBox()}. */
    public void setOffsetDirty() {
        box = null;
    }

    /** Returns the label's box, placed by its label model on the owner's path. */
    public OrientedBox getOrientedBox() {
        if (owner != null && owner.isDirty()) {
            owner.update();
        }
        if (box == null) {
            box = owner == null || owner.getEdge() == null
                    ? new OrientedBox(0, 0, width, height)
                    : labelModel.getBox(new SizeDouble(width, height), owner, owner.getSourceRealizer(),
                            owner.getTargetRealizer(), modelParameter);
        }
        return new OrientedBox(box);
    }

    public void paint(Graphics2D g) {
        OrientedBox b = getOrientedBox();
        AffineTransform old = g.getTransform();
        g.translate(b.getX() + 0.5 * b.getWidth(), b.getY() + 0.5 * b.getHeight());
        g.rotate(b.getAngle());
        g.translate(-0.5 * b.getWidth(), -0.5 * b.getHeight());
        NodeLabel.paintText(g, text, font, textColor, SwingConstants.CENTER, 0, b.getWidth(), b.getHeight());
        g.setTransform(old);
    }
}
