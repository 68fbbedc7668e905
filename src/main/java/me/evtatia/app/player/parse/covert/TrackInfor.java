package me.evtatia.app.player.parse.covert;

import java.util.ArrayList;
import java.util.List;

/**
 * One track's notation: its bars in written order (a repeated bar appears once).
 */
public class TrackInfor {
    public List<MeasureInfor> measureInforArr = new ArrayList<>();
}
