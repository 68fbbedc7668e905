package me.evtatia.app.player.parse.render;

/**
 * The song in played order: one TrackRender per track of the file, then the metronome, last.
 */
public class MusicScoreRender {
    public TrackRender[] trackRenderArr;
}
