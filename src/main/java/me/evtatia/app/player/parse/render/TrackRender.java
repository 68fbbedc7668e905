package me.evtatia.app.player.parse.render;

/**
 * One track in played order (repeats unrolled). The beat arrays and beatTimeArr and
 * beatTimeOffsetArr run in step: beat i lasts beatTimeArr[i] seconds from beatTimeOffsetArr[i].
 */
public class TrackRender {
    public String name;
    /** General MIDI program. */
    public int instrument;
    /** 0-127. */
    public int volume;
    public byte capo;
    public MeasureRender[] measureRenderArr;
    public BeatRender[] beatRenderArr;
    public double[] beatTimeArr;
    public double[] beatTimeOffsetArr;
    public LyricsRender[] lyricsRenderArr;
}
