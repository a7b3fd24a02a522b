package dalrarel.core.base;

import java.util.Collection;

/**
 * A cursor over a snapshot of edges: {@link #hasNext()} tells whether the cursor is on an edge,
 * {@link #current()} returns it and {@link #next()} moves on.
 */
public class EdgeIterator {
    private final Object[] items;
    private int index;

    public EdgeIterator(Collection<Edge> edges) {
        items = edges.toArray();
    }

    public boolean hasNext() {
        return index < items.length;
    }

    public Edge current() {
        return (Edge) items[index];
    }

    public void next() {
        index++;
    }
}
