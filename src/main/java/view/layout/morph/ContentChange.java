package view.layout.morph;

/**
 * Declared type of the realizer and constraint APIs; it has no members of its own.
 */
public interface ContentChange {
}
