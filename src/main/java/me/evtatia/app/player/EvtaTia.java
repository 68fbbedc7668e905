package me.evtatia.app.player;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import me.evtatia.app.player.parse.Gp5Reader;
import me.evtatia.app.player.parse.Song;
import me.evtatia.app.player.parse.SongBuilder;

/**
 * The tab engine's entry: reads a tab file into a Song.
 */
public class EvtaTia {
    /** A Guitar Pro 5 file. */
    public static final int TYPE_GP5 = 1;

    /**
     * Returns the song, or null when the type is not one the engine reads or the file cannot be
     * read as one: the callers then show and play nothing.
     */
    public static Song parse(int type, String path) {
        if (type != TYPE_GP5) {
            return null;
        }
        try {
            File file = new File(path);
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            return SongBuilder.build(new Gp5Reader(bytes).read());
        } catch (IOException | RuntimeException e) {
            // a truncated or damaged file runs off its end or into nonsense values
            Log.e("EvtaTia", "cannot read " + path, e);
            return null;
        }
    }
}
