/*
 * Holds a fixed value and a link to the next cell; the link can be reset, and null ends the list.
 */
package dalrarel.layout.util;

/**
 * A cell of a singly linked list.
 */
public final class ListCell {
    private final Object value;
    private ListCell next;

    public ListCell(Object value, ListCell next) {
        this.value = value;
        this.next = next;
    }

    public Object getValue() {
        return value;
    }

    public ListCell getNext() {
        return next;
    }

    public void setNext(ListCell next) {
        this.next = next;
    }
}
