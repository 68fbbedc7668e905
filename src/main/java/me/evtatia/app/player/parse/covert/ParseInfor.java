package me.evtatia.app.player.parse.covert;

/**
 * What the reader found in a bar beyond its beats.
 */
public class ParseInfor {
    /** Set when the bar holds tuplets: the first tuplet met in it; null otherwise. */
    public TupletInfor tupletInfor;
}
