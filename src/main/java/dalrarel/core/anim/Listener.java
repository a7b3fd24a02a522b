package dalrarel.core.anim;

/**
 * Hears the events of an {@link Animator}.
 */
public interface Listener {
    void handle(AnimationEvent ev);
}
