package dalrarel.view.group;

/**
 * Hears the state changes of a {@link GroupHierarchy}.
 */
public interface StateListener {
    void onStateChange(StateEvent ev);
}
