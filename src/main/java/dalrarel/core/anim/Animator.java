package dalrarel.core.anim;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays animations over their duration and tells its listeners after every step.
 */
public class Animator {
    /** The pause between two steps, in milliseconds. */
    private static final long FRAME = 20;

    private final List<Listener> listeners = new ArrayList<>();

    public void add(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Starts the animation, steps it with the elapsed share of its duration, ends with a step of
     * exactly 1.0, and disposes it. Returns when the animation has ended.
     */
    public void play(Animation animation) {
        animation.start();
        try {
            long duration = animation.getDuration();
            long begin = System.currentTimeMillis();
            long elapsed = 0;
            while (elapsed < duration) {
                animation.step((double) elapsed / duration);
                fire();
                try {
                    Thread.sleep(FRAME);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                elapsed = System.currentTimeMillis() - begin;
            }
            animation.step(1.0);
            fire();
        } finally {
            animation.dispose();
        }
    }

    private void fire() {
        AnimationEvent ev = new AnimationEvent(AnimationEvent.STEPPED);
        for (Listener l : new ArrayList<>(listeners)) {
            l.handle(ev);
        }
    }
}
