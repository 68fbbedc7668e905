package me.evtatia.app.player.decorate.playerControl;

/**
 * The view has laid out a song (doInit).
 */
public interface OnInitedListener {
    void onInited(Object tag);
}
