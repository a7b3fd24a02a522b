package dalrarel.core.anim;

/**
 * Animation helpers.
 */
public final class Animations {
    private Animations() {
    }

    /**
     * Returns an animation that plays the given one with eased progress: slow at the start and
     * the end, and exactly 0 and 1.0 at its limits.
     */
    public static Animation wrap(final Animation animation) {
        return new Animation() {
            public void start() {
                animation.start();
            }

            public void step(double progress) {
                animation.step(progress >= 1.0 ? 1.0 : progress * progress * (3.0 - 2.0 * progress));
            }

            public void dispose() {
                animation.dispose();
            }

            public long getDuration() {
                return animation.getDuration();
            }
        };
    }
}
