package me.evtatia.app.player.parse.covert;

import java.util.ArrayList;
import java.util.List;

/**
 * One written beat: a rest when noteInforArr is empty.
 */
public class BeatInfor {
    /** 1, 2, 4, 8, 16, 32, 64 for a whole note down to a 64th. */
    public int duration;
    public boolean isDotted;
    /** The beat's tuplet, or null when it is in none. */
    public TupletInfor tupletInfor;
    /** The chord diagram written on this beat, or null. */
    public ChordInfor chordInfor;
    public List<NoteInfor> noteInforArr = new ArrayList<>();
}
