package me.evtatia.app.player.decorate.playerControl;

import me.evtatia.app.player.parse.Song;

/**
 * The player's controls, shared by the tab views and the activity that drives them. Times are in
 * ms; trackIndex2 is the track shown as numbered notation, or -1 for none.
 */
public interface EvtaTiaPlayerController {
    void doInit(Song song, int trackIndex, int trackIndex2);

    void setGameMode();

    void doPlay();

    void doPause();

    void doRestart();

    void doChangeSpeed(float speed);

    void doChangeTracksOrChangeShowState(Song song, int trackIndex, int trackIndex2);

    boolean isRepeatOpen();

    int getCurrentSelectedMeaureIndex();

    void closeRepeatMode();

    void openRepeatMode(int startIndex, int endIndex);

    void setRepeatStartIndex(int index);

    void setRepeatEndIndex(int index);

    int getTotalMeasureCount();

    long getTotalTime();

    double getPlayingTime();

    boolean isPlaying();

    void release();
}
