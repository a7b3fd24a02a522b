package view.layout.morph;

import dalrarel.layout.util.ListCell;

/**
 * The bends of an edge realizer, a linked list from source to target.
 */
public class RealizerContext {
    private final BaseRealizer owner;
    private ListCell first;
    private int size;

    RealizerContext(BaseRealizer owner) {
        this.owner = owner;
    }

    /** Returns the first cell of the bend list, or null without bends. */
    public ListCell getBends() {
        return first;
    }

    public int size() {
        return size;
    }

    public Bend get(int index) {
        ListCell c = first;
        for (int i = 0; i < index; i++) {
            c = c.getNext();
        }
        return (Bend) c.getValue();
    }

    /** Inserts a bend before another one; with before null or not a bend here, at the end. */
    public void insertBefore(Bend bend, Bend before) {
        ListCell prev = null;
        ListCell c = first;
        while (c != null && c.getValue() != before) {
            prev = c;
            c = c.getNext();
        }
        ListCell cell = new ListCell(bend, c);
        if (prev == null) {
            first = cell;
        } else {
            prev.setNext(cell);
        }
        bend.owner = owner;
        size++;
        owner.setDirty();
    }

    /** Removes a bend; returns false when it is not here. */
    public boolean remove(Bend bend) {
        ListCell prev = null;
        for (ListCell c = first; c != null; prev = c, c = c.getNext()) {
            if (c.getValue() == bend) {
                if (prev == null) {
                    first = c.getNext();
                } else {
                    prev.setNext(c.getNext());
                }
                bend.owner = null;
                size--;
                owner.setDirty();
                return true;
            }
        }
        return false;
    }
}
