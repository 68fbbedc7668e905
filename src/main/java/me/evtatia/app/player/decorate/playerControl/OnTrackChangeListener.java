package me.evtatia.app.player.decorate.playerControl;

/**
 * The view shows another track or show state.
 */
public interface OnTrackChangeListener {
    void onTrackChanged(Object tag);
}
