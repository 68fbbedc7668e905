package me.evtatia.app.player.parse.covert;

/**
 * One note of a beat.
 */
public class NoteInfor {
    /** 1 is the highest string. */
    public int string;
    public int fret;
    public boolean isPalmMute;
    /** Above 0 for a harmonic (its Guitar Pro type, 1 natural), 0 otherwise. */
    public int harmonic;
}
