package me.evtatia.app.player.parse.covert;

/**
 * A chord diagram.
 */
public class ChordInfor {
    public String name;
    /** The diagram's lowest fret. */
    public int firstFret;
    /** The fret on each string, string 1 first: -1 not played, 0 open. */
    public int[] frets;
}
