package dalrarel.core.base;

import java.util.Collection;

/**
 * A cursor over a snapshot of nodes: {@link #hasNext()} tells whether the cursor is on a node,
 * {@link #current()} returns it and {@link #next()} moves on.
 */
public class NodeIterator {
    private final Object[] items;
    private int index;

    public NodeIterator(Collection<Node> nodes) {
        items = nodes.toArray();
    }

    public boolean hasNext() {
        return index < items.length;
    }

    public Node current() {
        return (Node) items[index];
    }

    public void next() {
        index++;
    }
}
