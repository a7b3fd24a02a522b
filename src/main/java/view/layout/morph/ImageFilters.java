package view.layout.morph;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

/**
 * Image filter helpers.
 */
public final class ImageFilters {
    private ImageFilters() {
    }

    /** Filters src into dest with the given operation. */
    public static void filter(BufferedImageOp op, BufferedImage src, BufferedImage dest) {
        op.filter(src, dest);
    }
}
