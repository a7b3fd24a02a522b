package view.layout.morph;

import java.awt.geom.Point2D;

import dalrarel.core.anim.Animation;
import dalrarel.core.geom.PointDouble;

/**
 * Creates animations of a view's zoom and centre.
 */
public class ViewAnimator {
    private final GraphView view;

    public ViewAnimator(GraphView view) {
        this.view = view;
    }

    /**
     * Returns an animation that moves the view from its zoom and centre at start to the given
     * ones: the centre linearly, the zoom geometrically, so the picture scales evenly.
     */
    public Animation create(final double zoom, final PointDouble center, final long duration) {
        return new Animation() {
            private double startZoom;
            private Point2D startCenter;

            public void start() {
                startZoom = view.getZoom();
                startCenter = view.getCenter();
            }

            public void step(double progress) {
                view.setZoom(progress >= 1.0 ? zoom : startZoom * Math.pow(zoom / startZoom, progress));
                view.setCenter(startCenter.getX() + progress * (center.getX() - startCenter.getX()),
                        startCenter.getY() + progress * (center.getY() - startCenter.getY()));
                view.updateView();
            }

            public void dispose() {
                view.updateView();
            }

            public long getDuration() {
                return duration;
            }
        };
    }
}
