package me.evtatia.app.player.parse.render;

/**
 * One played bar: a bar inside a repeat appears once per pass.
 */
public class MeasureRender {
    /** The bar's MeasureInfor in its TrackInfor. */
    public int measureInforIndex;
    public int numerator;
    public int denominator;
    public int tempo;
}
