package me.evtatia.app.player.parse.covert;

import java.util.ArrayList;
import java.util.List;

/**
 * The notation as the file writes it: one TrackInfor per track of the file.
 */
public class MusicScoreInfor {
    public List<TrackInfor> trackInforArr = new ArrayList<>();
}
