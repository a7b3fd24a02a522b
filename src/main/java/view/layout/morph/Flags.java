package view.layout.morph;

/**
 * Build switch read by the realizers of this package. It stays false: with true, StyledRealizer
 * would run its base-class fallbacks after its handlers and break its reading and writing.
 */
final class Flags {
    static final boolean enabled = false;

    private Flags() {
    }
}
