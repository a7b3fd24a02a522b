package view.layout.morph;

/**
 * The state of an {@link EdgeEnd}: where the end lies, as its strategy resolves it.
 */
public interface OffsetState {
    OffsetStrategy getStrategy();
}
