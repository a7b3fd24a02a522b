package dalrarel.core.layout;

import dalrarel.core.geom.OrientedBox;

/**
 * The layout of a node label: its label model, the model parameter and its box.
 */
public class PortLayout {
    private final ModelFactory model;
    private final Object modelParameter;
    private final OrientedBox box;

    public PortLayout(ModelFactory model, Object modelParameter, OrientedBox box) {
        this.model = model;
        this.modelParameter = modelParameter;
        this.box = box;
    }

    public ModelFactory getModel() {
        return model;
    }

    public Object getModelParameter() {
        return modelParameter;
    }

    public OrientedBox getOrientedBox() {
        return box;
    }
}
