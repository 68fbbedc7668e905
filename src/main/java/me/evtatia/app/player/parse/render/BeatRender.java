package me.evtatia.app.player.parse.render;

/**
 * One played beat. pitchArr and dynamicArr hold one entry per note of noteRenderArr; a metronome
 * beat has one pitch, above 90 on the accented first beat of a bar.
 */
public class BeatRender {
    public int measureRenderIndex;
    /** A rest. */
    public boolean isEmpty;
    public NoteRender[] noteRenderArr;
    /** MIDI pitch of each note, from the string's tuning, the fret and the capo. */
    public int[] pitchArr;
    /** Velocity of each note. */
    public int[] dynamicArr;
}
