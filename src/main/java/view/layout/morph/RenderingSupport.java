package view.layout.morph;

/**
 * Rendering settings read from the system properties.
 */
public final class RenderingSupport {
    private RenderingSupport() {
    }

    /**
     * Whether to paint on the fast path: with the system property "view.fastPath" set to true,
     * the overview keeps translucent buffers and paints no blur.
     */
    public static boolean useFastPath() {
        return Boolean.getBoolean("view.fastPath");
    }
}
