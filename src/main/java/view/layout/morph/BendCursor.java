package view.layout.morph;

import dalrarel.layout.util.ListCell;

/**
 * A cursor over the bends of an edge realizer, in order from source to target.
 */
public class BendCursor {
    private ListCell cell;

    BendCursor(ListCell first) {
        cell = first;
    }

    public boolean hasNext() {
        return cell != null;
    }

    public Bend current() {
        return (Bend) cell.getValue();
    }

    public void next() {
        cell = cell.getNext();
    }
}
