package dalrarel.view.group;

import java.util.EventObject;

/**
 * A state change of a {@link GroupHierarchy}, its source: type {@link #BEFORE_CHANGE} (6) before
 * a group is folded or unfolded, type {@link #AFTER_CHANGE} (4) after it, both naming the group
 * node.
 */
public class StateEvent extends EventObject {
    public static final int AFTER_CHANGE = 4;
    public static final int BEFORE_CHANGE = 6;

    private final int type;
    private final Object node;

    public StateEvent(GroupHierarchy source, int type, Object node) {
        super(source);
        this.type = type;
        this.node = node;
    }

    public int getType() {
        return type;
    }

    public Object getNode() {
        return node;
    }
}
