package me.evtatia.app.player.decorate.playerControl;

import me.evtatia.app.player.decorate.BeatShape;

/**
 * A beat started or stopped playing; tab is the object that reports it.
 */
public interface OnBeatPalyStateListener {
    void onPlayingIndexChanged(Object tab, BeatShape beatShape);
}
