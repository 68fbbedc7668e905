package me.evtatia.app.player.parse;

import java.util.List;

/**
 * The score's title and its tracks, one per track of the file.
 */
public class MusicScore {
    private final String title;
    private final List<Track> tracks;

    public MusicScore(String title, List<Track> tracks) {
        this.title = title;
        this.tracks = tracks;
    }

    public String getTitle() {
        return title;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
