/*
 * A process-wide singleton that holds player state so it can be restored later. The state includes
 * the part index, type, an untyped info object, the parsed song, the six-line view's playback
 * state (time, repeat range, speed, track, mute, selection), a MIDI-created flag and per-track
 * volumes. hasSaveInfor reports whether an instance exists without creating one, while getInstance
 * creates one lazily. Callers that only want to know whether state was saved must call
 * hasSaveInfor first, because getInstance would create the instance. release drops the instance,
 * so the next getInstance returns a fresh object with default values.
 */
package me.evtatia.app.player.decorate;

import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import me.evtatia.app.player.parse.Song;

public class EvtaTiaSaveInfor {

    private int proPartIndex;
    private int type;

    /**
     * Typed as Object, so readers must cast it back to whatever type the writer stored.
     */
    private Object proInfor;
    private boolean isTranslateMode;

    private Song song;

    /**
     * Set and read only by callers; this class never changes it, apart from a new instance
     * starting at false.
     */
    private boolean sixLineViewStateSaved;
    private boolean guitarNeedPlay;
    /**
     * Playback position of the six-line view; together with the repeat indices, speed and track
     * index below, it describes where playback resumes.
     */
    private double sixLineViewPlayingTime;
    private boolean sixLineViewIsRepeatOpen;
    private int sixLineViewRepeatStartIndex;
    private int sixLineViewRepeatEndIndex;
    private float sixLineViewSpeed;
    private int sixLineViewTrackIndex;
    private boolean sixLineViewIsMute;
    /**
     * Both sparse arrays are stored by reference, so later changes to the caller's array also
     * change the saved state.
     */
    private SparseBooleanArray sixLineViewSelected;
    private boolean midiFileCreated;
    private SparseIntArray guitarTrackVolumes;

    /**
     * Null means no state is held; getInstance sets it and release clears it.
     */
    private static EvtaTiaSaveInfor instance = null;

    public static boolean hasSaveInfor() {
        return instance != null;
    }

    /**
     * The first call, or the first call after release, builds the object through create and stores
     * it; later calls return that same object.
     */
    public static EvtaTiaSaveInfor getInstance() {
        if (instance == null)
            instance = create();
        return instance;
    }

    private EvtaTiaSaveInfor() {
    }

    /**
     * Locks on the class and returns a new object only while instance is still null, otherwise the
     * existing one; the result is stored by getInstance, not here.
     */
    private synchronized static EvtaTiaSaveInfor create() {
        if (instance == null)
            return new EvtaTiaSaveInfor();
        return instance;
    }

    public int getProPartIndex() {
        return proPartIndex;
    }

    public void setProPartIndex(int proPartIndex) {
        this.proPartIndex = proPartIndex;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getProInfor() {
        return proInfor;
    }

    public void setProInfor(Object proInfor) {
        this.proInfor = proInfor;
    }

    public boolean isTranslateMode() {
        return isTranslateMode;
    }

    public void setTranslateMode(boolean translateMode) {
        isTranslateMode = translateMode;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public boolean isSixLineViewStateSaved() {
        return sixLineViewStateSaved;
    }

    public void setSixLineViewStateSaved(boolean sixLineViewStateSaved) {
        this.sixLineViewStateSaved = sixLineViewStateSaved;
    }

    public boolean isGuitarNeedPlay() {
        return guitarNeedPlay;
    }

    public void setGuitarNeedPlay(boolean guitarNeedPlay) {
        this.guitarNeedPlay = guitarNeedPlay;
    }

    public double getSixLineViewPlayingTime() {
        return sixLineViewPlayingTime;
    }

    public void setSixLineViewPlayingTime(double sixLineViewPlayingTime) {
        this.sixLineViewPlayingTime = sixLineViewPlayingTime;
    }

    public boolean isSixLineViewIsRepeatOpen() {
        return sixLineViewIsRepeatOpen;
    }

    public void setSixLineViewIsRepeatOpen(boolean sixLineViewIsRepeatOpen) {
        this.sixLineViewIsRepeatOpen = sixLineViewIsRepeatOpen;
    }

    public int getSixLineViewRepeatStartIndex() {
        return sixLineViewRepeatStartIndex;
    }

    public void setSixLineViewRepeatStartIndex(int sixLineViewRepeatStartIndex) {
        this.sixLineViewRepeatStartIndex = sixLineViewRepeatStartIndex;
    }

    public int getSixLineViewRepeatEndIndex() {
        return sixLineViewRepeatEndIndex;
    }

    public void setSixLineViewRepeatEndIndex(int sixLineViewRepeatEndIndex) {
        this.sixLineViewRepeatEndIndex = sixLineViewRepeatEndIndex;
    }

    public float getSixLineViewSpeed() {
        return sixLineViewSpeed;
    }

    public void setSixLineViewSpeed(float sixLineViewSpeed) {
        this.sixLineViewSpeed = sixLineViewSpeed;
    }

    public int getSixLineViewTrackIndex() {
        return sixLineViewTrackIndex;
    }

    public void setSixLineViewTrackIndex(int sixLineViewTrackIndex) {
        this.sixLineViewTrackIndex = sixLineViewTrackIndex;
    }

    public boolean isSixLineViewIsMute() {
        return sixLineViewIsMute;
    }

    public void setSixLineViewIsMute(boolean sixLineViewIsMute) {
        this.sixLineViewIsMute = sixLineViewIsMute;
    }

    public SparseBooleanArray getSixLineViewSelected() {
        return sixLineViewSelected;
    }

    public void setSixLineViewSelected(SparseBooleanArray sixLineViewSelected) {
        this.sixLineViewSelected = sixLineViewSelected;
    }

    public boolean isMidiFileCreated() {
        return midiFileCreated;
    }

    public void setMidiFileCreated(boolean midiFileCreated) {
        this.midiFileCreated = midiFileCreated;
    }

    /**
     * Only song and the static reference are cleared; the other fields of this object stay as they
     * were. A caller still holding the old reference keeps seeing them, while the next getInstance
     * starts from defaults.
     */
    public void release() {
        song = null;
        instance = null;
    }

    public void setGuitarTrackVolumes(SparseIntArray guitarTrackVolumes) {
        this.guitarTrackVolumes = guitarTrackVolumes;
    }

    public SparseIntArray getGuitarTrackVolumes() {
        return guitarTrackVolumes;
    }
}
