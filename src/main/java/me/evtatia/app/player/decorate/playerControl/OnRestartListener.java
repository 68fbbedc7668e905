package me.evtatia.app.player.decorate.playerControl;

/**
 * The view went back to the song's start; isPlaying tells whether it was playing.
 */
public interface OnRestartListener {
    void onRestart(Object tag, boolean isPlaying);
}
