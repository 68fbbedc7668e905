package me.evtatia.app.player.decorate.playerControl;

/**
 * Playback reached the end of the play range with repeat off.
 */
public interface OnPlayEndedListener {
    void onPlayEnded(Object tag);
}
