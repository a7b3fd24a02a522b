package dalrarel.core.layout;

import dalrarel.core.geom.OrientedBox;
import dalrarel.core.geom.SizeDouble;

/**
 * A node label model: places a label of the given size on a node by a model parameter.
 */
public interface ModelFactory {
    OrientedBox getBox(SizeDouble size, NodeLayout nodeLayout, Object parameter);
}
