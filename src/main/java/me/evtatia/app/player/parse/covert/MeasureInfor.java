package me.evtatia.app.player.parse.covert;

import java.util.ArrayList;
import java.util.List;

/**
 * One written bar of one track.
 */
public class MeasureInfor {
    public int numerator;
    public int denominator;
    /** Quarter notes a minute in force in this bar. */
    public int tempo;
    /** Key signature: sharps above 0, flats below, -7..7. */
    public int key;
    /** The strings of the track this bar belongs to (its TrackInfor's tuning length). */
    public int stringCount;
    public List<BeatInfor> beatInforArr = new ArrayList<>();
    public ParseInfor parseInfor = new ParseInfor();
}
