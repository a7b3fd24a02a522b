package dalrarel.view.group;

/**
 * Anchors the optional group icon resources ("resource/default_closed_group_icon.gif" and
 * "resource/default_open_group_icon.gif" beside this class). Without them the realizers draw
 * their icons.
 */
public interface GroupIcons {
}
