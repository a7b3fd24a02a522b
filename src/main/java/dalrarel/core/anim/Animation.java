package dalrarel.core.anim;

/**
 * Something that an {@link Animator} plays: it is started, stepped with a progress that runs
 * from 0 to exactly 1.0, and disposed.
 */
public interface Animation {
    void start();

    void step(double progress);

    void dispose();

    /** Returns the time the animation takes, in milliseconds. */
    long getDuration();
}
