package dalrarel.core.layout;

import dalrarel.core.geom.OrientedBox;

/**
 * The layout of an edge label: its label model, the model parameter and its box.
 */
public class EdgeLabelLayout {
    private final ParameterFactory labelModel;
    private final Object modelParameter;
    private final OrientedBox box;

    public EdgeLabelLayout(ParameterFactory labelModel, Object modelParameter, OrientedBox box) {
        this.labelModel = labelModel;
        this.modelParameter = modelParameter;
        this.box = box;
    }

    public ParameterFactory getLabelModel() {
        return labelModel;
    }

    public Object getModelParameter() {
        return modelParameter;
    }

    public OrientedBox getOrientedBox() {
        return box;
    }
}
