package view.layout.morph;

/**
 * Rendering hints of this library, set on a Graphics2D for the realizers that paint on it.
 * {@link #HINT_KEY} decides in which pass a group node paints its icon label ({@link #HINT_ON}:
 * the first as well, {@link #HINT_OFF}: none, unset: the second); {@link #SCALE_KEY}
 * holds a Double, the scale below which a group's content preview is painted sloppily.
 */
public final class RenderingHints {
    public static final java.awt.RenderingHints.Key HINT_KEY = new Key(1, "Group label pass");
    public static final Object HINT_ON = "on";
    public static final Object HINT_OFF = "off";
    public static final java.awt.RenderingHints.Key SCALE_KEY = new Key(2, "Preview quality scale");

    private RenderingHints() {
    }

    private static final class Key extends java.awt.RenderingHints.Key {
        private final String name;

        Key(int id, String name) {
            super(id);
            this.name = name;
        }

        public boolean isCompatibleValue(Object value) {
            return this == SCALE_KEY ? value instanceof Double : value == HINT_ON || value == HINT_OFF;
        }

        public String toString() {
            return name;
        }
    }
}
