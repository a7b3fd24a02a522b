package dalrarel.view.group;

import dalrarel.graph.geom.Margins;

/**
 * A node realizer that shows a group node: folded ("expanded") or open, with insets around its
 * content and around its label.
 */
public interface GroupRealizer {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    Margins getInsets();

    Margins getLabelInsets();
}
