package dalrarel.core.anim;

/**
 * An event of an {@link Animator}. Type {@link #STEPPED} (4) follows every step of an animation.
 */
public class AnimationEvent {
    public static final int STEPPED = 4;

    private final int type;

    public AnimationEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
