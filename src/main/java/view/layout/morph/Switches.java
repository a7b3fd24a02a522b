package view.layout.morph;

/**
 * Build switch read by the overview. It stays false: with true, the overview would drop its
 * dirty-region repaint and ignore "Overview.Inverse".
 */
final class Switches {
    static final boolean enabled = false;

    private Switches() {
    }
}
