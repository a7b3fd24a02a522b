package view.layout.morph;

import dalrarel.core.geom.SizeDouble;

/**
 * A node realizer that shows a group node and has a preferred size.
 */
public interface GroupNodeInterface {
    SizeDouble getPreferredSize();
}
