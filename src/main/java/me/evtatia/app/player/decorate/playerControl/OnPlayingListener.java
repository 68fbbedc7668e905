package me.evtatia.app.player.decorate.playerControl;

/**
 * A beat started playing.
 */
public interface OnPlayingListener {
    void onPlayingIndex(int beatIndex);
}
