/*
 * Parses Guitar Pro 5 files from the test resources with EvtaTia.parse and checks the two views
 * the returned Song carries. One is the notation as written (getMusicScoreInfor), a list of bars
 * for each track. The other is the played render (getMusicScoreRender), where repeats are unrolled
 * into bars and beats get pitches, loudness and times in seconds. In the render, lyrics are tied
 * to beats and a metronome track follows the song's tracks. assertBeatsMatchBars links the two
 * views through each rendered bar's measureInforIndex, and a cut or absent file gives null instead
 * of a Song.
 */
package me.evtatia.app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.evtatia.app.player.parse.Song;
import me.evtatia.app.player.parse.covert.BeatInfor;
import me.evtatia.app.player.parse.covert.MeasureInfor;
import me.evtatia.app.player.parse.covert.TrackInfor;
import me.evtatia.app.player.parse.render.BeatRender;
import me.evtatia.app.player.parse.render.TrackRender;

@RunWith(RobolectricTestRunner.class)
public class EvtaTiaTest {
    /**
     * Tolerance for comparing times in seconds, which come from divisions such as two thirds of a
     * 32nd and are not exact in binary.
     */
    static final double EPS = 1e-9;

    /**
     * Resolves a file under /gp5/ on the test classpath to a filesystem path, since parse is given
     * a path.
     */
    static String path(String name) {
        return EvtaTiaTest.class.getResource("/gp5/" + name).getPath();
    }

    /** Every rendered bar holds its written bar's beats, in order. */
    static void assertBeatsMatchBars(Song song) {
        // Walks the render's beats with one running index across all rendered bars, so a repeated
        // bar must repeat its written beats, and the final check shows no beats are left over
        // after the last bar.
        for (int t = 0; t < song.getMusicScoreInfor().trackInforArr.size(); t++) {
            TrackRender track = song.getMusicScoreRender().trackRenderArr[t];
            int beat = 0;
            for (int m = 0; m < track.measureRenderArr.length; m++) {
                MeasureInfor bar = song.getMusicScoreInfor().trackInforArr.get(t).measureInforArr.get(track.measureRenderArr[m].measureInforIndex);
                for (BeatInfor beatInfor : bar.beatInforArr) {
                    assertEquals(m, track.beatRenderArr[beat].measureRenderIndex);
                    assertEquals(beatInfor.noteInforArr.isEmpty(), track.beatRenderArr[beat++].isEmpty);
                }
            }
            assertEquals(track.beatRenderArr.length, beat);
        }
    }

    @Test
    public void readsNotationAndPlayedOrder() {
        Song song = EvtaTia.parse(EvtaTia.TYPE_GP5, path("song.gp5"));
        assertEquals("Sunny Day", song.getMusicScore().getTitle());
        assertEquals("Bass", song.getMusicScore().getTracks().get(1).getName());

        // notation, as `gp5 dump` reads it
        TrackInfor guitar = song.getMusicScoreInfor().trackInforArr.get(0);
        assertEquals(4, guitar.measureInforArr.size());
        MeasureInfor bar1 = guitar.measureInforArr.get(0);
        // String count is kept on each bar: six for the guitar, four for the bass.
        assertEquals(6, bar1.stringCount);
        assertEquals(4, song.getMusicScoreInfor().trackInforArr.get(1).measureInforArr.get(0).stringCount);
        BeatInfor chord = bar1.beatInforArr.get(0);
        assertEquals("C", chord.chordInfor.name);
        assertEquals(1, chord.chordInfor.firstFret);
        // Frets are listed from the first string, and -1 marks a string the chord leaves out.
        assertArrayEquals(new int[]{0, 1, 0, -1, -1, -1}, chord.chordInfor.frets);
        // Duration 4 is a quarter and 8 an eighth, as the timings checked below bear out.
        assertEquals(4, chord.duration);
        // A rest is held as a beat with an empty note list.
        assertTrue(bar1.beatInforArr.get(1).noteInforArr.isEmpty());
        assertEquals(6, bar1.beatInforArr.get(2).noteInforArr.get(0).string);
        assertEquals(3, bar1.beatInforArr.get(2).noteInforArr.get(0).fret);
        assertTrue(bar1.beatInforArr.get(2).noteInforArr.get(0).isPalmMute);
        assertEquals(1, bar1.beatInforArr.get(3).noteInforArr.get(0).harmonic);
        // A bar's parseInfor.tupletInfor is set only when a beat in it is a tuplet: null in bar 1,
        // three in the time of two in bar 2.
        assertNull(bar1.parseInfor.tupletInfor);
        MeasureInfor bar2 = guitar.measureInforArr.get(1);
        assertEquals(8, bar2.beatInforArr.get(0).duration);
        assertEquals(3, bar2.beatInforArr.get(0).tupletInfor.enters);
        assertEquals(2, bar2.parseInfor.tupletInfor.times);
        assertTrue(bar2.beatInforArr.get(3).isDotted);
        MeasureInfor bar4 = guitar.measureInforArr.get(3);
        assertEquals(3, bar4.numerator);
        assertEquals(150, bar4.tempo);
        // Tempo is kept on each bar, so bar 2 carries the opening 100 and bar 4 the change to 150.
        assertEquals(100, bar2.tempo);

        // played order: bars 2 and 3 twice
        TrackRender played = song.getMusicScoreRender().trackRenderArr[0];
        // Two song tracks plus the metronome.
        assertEquals(3, song.getMusicScoreRender().trackRenderArr.length);
        // Program 25, which MidPlayUtil names ACOUSTIC_GUITAR_STEEL.
        assertEquals(25, played.instrument);
        assertEquals(127, played.volume);
        assertEquals(2, played.capo);
        int[] bars = new int[played.measureRenderArr.length];
        for (int i = 0; i < bars.length; i++) {
            bars[i] = played.measureRenderArr[i].measureInforIndex;
        }
        // The repeat unrolls the four written bars into six played ones, and each entry is the
        // written bar's index.
        assertArrayEquals(new int[]{0, 1, 2, 1, 2, 3}, bars);
        assertBeatsMatchBars(song);
        // tuning + fret + capo; the bass has no capo
        assertArrayEquals(new int[]{66, 62, 57}, played.beatRenderArr[0].pitchArr);
        // Every note of the chord gets the same loudness, 95.
        assertArrayEquals(new int[]{95, 95, 95}, played.beatRenderArr[0].dynamicArr);
        assertArrayEquals(new int[]{31}, song.getMusicScoreRender().trackRenderArr[1].beatRenderArr[0].pitchArr);
        // at 100 bpm a quarter is 0.6 s: triplet eighths 0.2 s, the dotted quarter 0.9 s
        assertEquals(2.6, played.beatTimeOffsetArr[5], EPS);
        assertEquals(0.2, played.beatTimeArr[5], EPS);
        assertEquals(0.9, played.beatTimeArr[7], EPS);
        // Beat 14 is bar 2's dotted quarter on the repeat: its first pass starts at 2.4 + 3 × 0.2
        // = 3.0, and bars 2 and 3 add 4.8.
        assertEquals(7.8, played.beatTimeOffsetArr[14], EPS); // the second pass
        // the last bar at 150 bpm
        assertEquals(12.0, played.beatTimeOffsetArr[18], EPS);
        assertEquals(0.4, played.beatTimeArr[18], EPS);
        // Beat 20, in the 3/4 bar, is a rest.
        assertTrue(played.beatRenderArr[20].isEmpty);
        // one syllable a note beat, the rest in bar 1 left out
        assertEquals(5, played.lyricsRenderArr.length);
        assertEquals("Sun-", played.lyricsRenderArr[0].data);
        assertEquals("ny", played.lyricsRenderArr[1].data);
        // Beat 1 is the rest, so the second syllable goes to beat 2.
        assertEquals(2, played.lyricsRenderArr[1].beatRenderIndex);
        // The bass has no lyrics and gets an empty array rather than null.
        assertEquals(0, song.getMusicScoreRender().trackRenderArr[1].lyricsRenderArr.length);

        // metronome: 5 bars of 4 and one of 3, the first of each bar accented
        TrackRender metronome = song.getMusicScoreRender().trackRenderArr[2];
        // 5 × 4 + 3 = 23 clicks, one for each quarter.
        assertEquals(23, metronome.beatRenderArr.length);
        BeatRender lastBar = metronome.beatRenderArr[20];
        // Click 20 opens the sixth played bar (index 5), after 5 × 4 clicks, and is the accented
        // one.
        assertEquals(5, lastBar.measureRenderIndex);
        assertTrue(lastBar.pitchArr[0] > 90);
        assertTrue(metronome.beatRenderArr[21].pitchArr[0] <= 90);
        // Unaccented clicks are lower in pitch but still sound.
        assertTrue(metronome.beatRenderArr[21].dynamicArr[0] > 0);
        // 12.0 + 0.4 gives the second click of the 150 bpm bar.
        assertEquals(12.4, metronome.beatTimeOffsetArr[21], EPS);
        assertEquals(0.4, metronome.beatTimeArr[21], EPS);
    }

    @Test
    public void repeatWithoutStartGoesBackToTheFirstBar() {
        // two bars of 6/8 at 90, the second closing a repeat played three times
        Song song = EvtaTia.parse(EvtaTia.TYPE_GP5, path("second.gp5"));
        TrackRender played = song.getMusicScoreRender().trackRenderArr[0];
        // Two bars played three times make six.
        assertEquals(6, played.measureRenderArr.length);
        assertEquals(0, played.measureRenderArr[4].measureInforIndex);
        assertEquals(1, played.measureRenderArr[5].measureInforIndex);
        assertBeatsMatchBars(song);
        // At 90 bpm a quarter is 2/3 s, and a 32nd is an eighth of that, about 0.083 s.
        assertEquals(2. / 3 / 8, played.beatTimeArr[5], EPS); // a 32nd
        TrackRender metronome = song.getMusicScoreRender().trackRenderArr[1];
        // 6 played bars × 6 eighths = 36 clicks, each 2/3 ÷ 2 = 1/3 s.
        assertEquals(36, metronome.beatRenderArr.length); // six eighths a bar
        assertEquals(1. / 3, metronome.beatTimeArr[0], EPS);
    }

    @Test
    public void unreadableFileGivesNoSong() throws Exception {
        // Writes the first half of a good file to a temp file, so the parse runs out of data part
        // way.
        byte[] bytes = Files.readAllBytes(new File(path("song.gp5")).toPath());
        File cut = File.createTempFile("cut", ".gp5");
        FileOutputStream out = new FileOutputStream(cut);
        out.write(Arrays.copyOf(bytes, bytes.length / 2));
        out.close();
        assertNull(EvtaTia.parse(EvtaTia.TYPE_GP5, cut.getPath()));
        // A path with no file behind it also gives null rather than an exception.
        assertNull(EvtaTia.parse(EvtaTia.TYPE_GP5, cut.getPath() + ".missing"));
    }
}
