package me.evtatia.app.player.decorate.playerControl;

/**
 * Playback was paused.
 */
public interface OnPlayPauseListener {
    void onPlayPasue(Object tag);
}
