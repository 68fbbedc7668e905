package me.evtatia.app.player.parse.render;

/**
 * One lyric syllable and the played beat it is sung on.
 */
public class LyricsRender {
    public String data;
    public int beatRenderIndex;
}
