package me.evtatia.app.player.decorate.playerControl;

/**
 * Playback started at startPlayingTime ms (at the current speed).
 */
public interface OnPlayStartListener {
    void onPlayStart(Object tag, int startPlayingTime);
}
