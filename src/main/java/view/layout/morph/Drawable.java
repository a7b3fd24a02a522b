package view.layout.morph;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something that paints itself in world coordinates within its bounds.
 */
public interface Drawable {
    void paint(Graphics2D graphics);

    Rectangle getBounds();
}
