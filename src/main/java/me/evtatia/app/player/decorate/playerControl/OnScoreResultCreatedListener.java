package me.evtatia.app.player.decorate.playerControl;

/**
 * Playback ended; result is the score of the pass (null while no game mode scores).
 */
public interface OnScoreResultCreatedListener {
    void onResultCreated(Object result);
}
