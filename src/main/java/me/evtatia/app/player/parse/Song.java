package me.evtatia.app.player.parse;

import me.evtatia.app.player.parse.covert.MusicScoreInfor;
import me.evtatia.app.player.parse.render.MusicScoreRender;

/**
 * A parsed tab: the score (title and tracks), its notation as the file writes it, and the same
 * song in played order.
 */
public class Song {
    private final MusicScore musicScore;
    private final MusicScoreInfor musicScoreInfor;
    private final MusicScoreRender musicScoreRender;

    public Song(MusicScore musicScore, MusicScoreInfor musicScoreInfor, MusicScoreRender musicScoreRender) {
        this.musicScore = musicScore;
        this.musicScoreInfor = musicScoreInfor;
        this.musicScoreRender = musicScoreRender;
    }

    public MusicScore getMusicScore() {
        return musicScore;
    }

    public MusicScoreInfor getMusicScoreInfor() {
        return musicScoreInfor;
    }

    public MusicScoreRender getMusicScoreRender() {
        return musicScoreRender;
    }
}
