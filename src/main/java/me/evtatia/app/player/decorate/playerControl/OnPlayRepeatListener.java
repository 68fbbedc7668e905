package me.evtatia.app.player.decorate.playerControl;

/**
 * Playback went back to the start of the repeat range; isCounting asks for the count back first.
 */
public interface OnPlayRepeatListener {
    void onRepeat(Object tag, boolean isCounting);
}
