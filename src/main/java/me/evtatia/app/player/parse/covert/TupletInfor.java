package me.evtatia.app.player.parse.covert;

/**
 * A tuplet: enters notes in the time of times (a triplet is 3 in 2).
 */
public class TupletInfor {
    public int enters;
    public int times;

    public TupletInfor(int enters, int times) {
        this.enters = enters;
        this.times = times;
    }
}
