package me.evtatia.app.player.parse;

/**
 * One track of the score, as the track list shows it.
 */
public class Track {
    private final String name;

    public Track(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
