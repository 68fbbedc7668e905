package me.evtatia.app.player.parse.render;

/**
 * One played note.
 */
public class NoteRender {
    public int string;
    public int fret;
}
