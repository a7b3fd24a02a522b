package dalrarel.core.layout;

import dalrarel.core.geom.OrientedBox;
import dalrarel.core.geom.SizeDouble;

/**
 * An edge label model: places a label of the given size on an edge by a model parameter.
 */
public interface ParameterFactory {
    OrientedBox getBox(SizeDouble size, EdgeLayout edgeLayout, NodeLayout sourceLayout,
            NodeLayout targetLayout, Object parameter);
}
