/*
 * Turns what Gp5Reader read into a Song in played order. playedOrder unrolls repeats and
 * alternative endings into a list of written bar indices. build then sums each played bar's length
 * into barStarts, shares one MeasureRender array among all tracks, and copies each track's voice-1
 * beat renders for every played bar, with their lengths and start times in seconds. The lyrics
 * track gets syllables tied to beat indices, and a metronome track is appended after the file's
 * tracks, so trackRenderArr holds trackCount + 1 entries.
 */
package me.evtatia.app.player.parse;

import java.util.ArrayList;
import java.util.List;

import me.evtatia.app.player.gui.util.GeneralMidiConstants;
import me.evtatia.app.player.parse.covert.BeatInfor;
import me.evtatia.app.player.parse.render.BeatRender;
import me.evtatia.app.player.parse.render.LyricsRender;
import me.evtatia.app.player.parse.render.MeasureRender;
import me.evtatia.app.player.parse.render.MusicScoreRender;
import me.evtatia.app.player.parse.render.NoteRender;
import me.evtatia.app.player.parse.render.TrackRender;

/**
 * Puts a read file in played order: repeats unrolled, beat times in seconds, lyrics on the played
 * note beats, and the metronome as the extra last track.
 */
public class SongBuilder {
    /** Metronome pitches: above 90 marks the first beat of a bar. */
    static final int ACCENT_PITCH = 100;
    static final int BEAT_PITCH = 80;

    public static Song build(Gp5Reader reader) {
        List<Integer> order = playedOrder(reader);
        // barStarts[p] is the second at which played bar p starts: the previous bar's start plus
        // its numerator times its beat length. For example, a 4/4 bar at 120 has a beat of
        // 240/4/120 = 0.5 s, so the next bar starts 2 s later.
        double[] barStarts = new double[order.size()];
        for (int p = 1; p < barStarts.length; p++) {
            int bar = order.get(p - 1);
            barStarts[p] = barStarts[p - 1] + reader.numerators[bar] * beatSeconds(reader, bar);
        }
        int trackCount = reader.trackNames.size();
        // the played bars are the same for every track, the metronome included
        MeasureRender[] measureRenders = measureRenders(reader, order);
        List<Track> tracks = new ArrayList<>();
        // There is one extra slot for the metronome, filled after the loop.
        TrackRender[] trackRenders = new TrackRender[trackCount + 1];
        for (int t = 0; t < trackCount; t++) {
            tracks.add(new Track(reader.trackNames.get(t)));
            TrackRender trackRender = trackRenders[t] = new TrackRender();
            trackRender.name = reader.trackNames.get(t);
            trackRender.instrument = reader.programs.get(t);
            trackRender.volume = reader.volumes.get(t);
            // The Integer is unboxed to int first because an Integer cannot be cast straight to
            // byte.
            trackRender.capo = (byte) (int) reader.capos.get(t);
            trackRender.measureRenderArr = measureRenders;
            List<BeatRender> beats = new ArrayList<>();
            List<Double> times = new ArrayList<>();
            List<Double> offsets = new ArrayList<>();
            for (int p = 0; p < order.size(); p++) {
                int bar = order.get(p);
                List<BeatInfor> beatInfors = reader.musicScoreInfor.trackInforArr.get(t).measureInforArr.get(bar).beatInforArr;
                // The reader adds a BeatInfor and a BeatRender together for each voice-1 beat, so
                // index i matches in both lists.
                List<BeatRender> written = reader.beatRenders.get(t).get(bar);
                // Each bar restarts at its computed start, so a bar whose beats are shorter or
                // longer than its time signature does not shift the bars after it.
                double at = barStarts[p];
                for (int i = 0; i < written.size(); i++) {
                    BeatInfor beatInfor = beatInfors.get(i);
                    // A whole note lasts 240/tempo seconds, divided by the note's duration value.
                    // A dotted eighth at 120 is 240/8/120 = 0.25, times 1.5 = 0.375 s.
                    double length = 240. / beatInfor.duration / reader.tempos[bar] * (beatInfor.isDotted ? 1.5 : 1);
                    if (beatInfor.tupletInfor != null) {
                        // A tuplet scales the length by times/enters; 3 enters gives times 2, so
                        // each note is 2/3 as long.
                        length = length * beatInfor.tupletInfor.times / beatInfor.tupletInfor.enters;
                    }
                    // A new render is needed for each played occurrence because measureRenderIndex
                    // differs between passes; the note, pitch and dynamic arrays are shared with
                    // the written render.
                    BeatRender beatRender = new BeatRender();
                    beatRender.measureRenderIndex = p;
                    beatRender.isEmpty = written.get(i).isEmpty;
                    beatRender.noteRenderArr = written.get(i).noteRenderArr;
                    beatRender.pitchArr = written.get(i).pitchArr;
                    beatRender.dynamicArr = written.get(i).dynamicArr;
                    beats.add(beatRender);
                    times.add(length);
                    offsets.add(at);
                    at += length;
                }
            }
            setBeats(trackRender, beats, times, offsets);
            // lyricsTrack counts tracks from 1; every other track gets an empty array.
            trackRender.lyricsRenderArr = t == reader.lyricsTrack - 1
                    ? lyrics(reader, order, beats) : new LyricsRender[0];
        }

        // The metronome: one click a counted beat of every played bar.
        TrackRender metronome = trackRenders[trackCount] = new TrackRender();
        metronome.name = "Metronome";
        metronome.instrument = GeneralMidiConstants.AGOGO;
        metronome.volume = 127;
        metronome.measureRenderArr = measureRenders;
        metronome.lyricsRenderArr = new LyricsRender[0];
        List<BeatRender> beats = new ArrayList<>();
        List<Double> times = new ArrayList<>();
        List<Double> offsets = new ArrayList<>();
        for (int p = 0; p < order.size(); p++) {
            int bar = order.get(p);
            // The metronome gives numerator clicks per bar, each a 1/denominator note long; 6/8 at
            // 120 gives six clicks of 0.25 s.
            for (int i = 0; i < reader.numerators[bar]; i++) {
                BeatRender beatRender = new BeatRender();
                beatRender.measureRenderIndex = p;
                // The click has no notes to draw; it lives only in pitchArr.
                beatRender.noteRenderArr = new NoteRender[0];
                // The first click of a bar takes the accent pitch and full velocity.
                beatRender.pitchArr = new int[]{i == 0 ? ACCENT_PITCH : BEAT_PITCH};
                beatRender.dynamicArr = new int[]{i == 0 ? 127 : 100};
                beats.add(beatRender);
                times.add(beatSeconds(reader, bar));
                offsets.add(barStarts[p] + i * beatSeconds(reader, bar));
            }
        }
        setBeats(metronome, beats, times, offsets);

        MusicScoreRender musicScoreRender = new MusicScoreRender();
        musicScoreRender.trackRenderArr = trackRenders;
        return new Song(new MusicScore(reader.title, tracks), reader.musicScoreInfor, musicScoreRender);
    }

    /** Seconds of one counted beat (a 1/denominator note) of a bar. */
    private static double beatSeconds(Gp5Reader reader, int bar) {
        // tempo counts quarter notes a minute, so a whole note is 240/tempo seconds; 3/4 at 90
        // gives 240/4/90 ≈ 0.667 s.
        return 240. / reader.denominators[bar] / reader.tempos[bar];
    }

    /**
     * The written bars in played order: a repeat end sends the player back to the last repeat
     * start (or the bar after the last finished repeat); an alternative ending is played only on
     * its passes.
     */
    private static List<Integer> playedOrder(Gp5Reader reader) {
        List<Integer> order = new ArrayList<>();
        // done[m] counts the jumps back already taken from the repeat-end bar m.
        int[] done = new int[reader.numerators.length];
        int start = 0;
        int pass = 1;
        int m = 0;
        while (m < done.length) {
            // m != start stops a jump back to the start bar from resetting pass.
            if (reader.repeatOpen[m] && m != start) {
                start = m;
                pass = 1;
            }
            // Bit pass-1 of the alternative mask is tested, so a mask of 0b10 plays only on pass
            // 2.
            boolean played = reader.repeatAlternative[m] == 0 || (reader.repeatAlternative[m] >> (pass - 1) & 1) != 0;
            if (played) {
                order.add(m);
            }
            // A skipped alternative ending never jumps back, even when it carries a repeat end.
            if (played && reader.repeatClose[m] > 0) {
                if (done[m] < reader.repeatClose[m]) {
                    done[m]++;
                    pass++;
                    // For example, bars 0 and 1 with repeatClose 1 on bar 1 give 0, 1, a jump
                    // back, then 0, 1, and play moves on.
                    m = start;
                    continue;
                }
                // The counter resets so a later visit repeats again; start moves past this bar, so
                // a following repeat end with no open jumps back to the bar after it.
                done[m] = 0;
                start = m + 1;
                pass = 1;
            }
            m++;
        }
        return order;
    }

    private static MeasureRender[] measureRenders(Gp5Reader reader, List<Integer> order) {
        MeasureRender[] measureRenders = new MeasureRender[order.size()];
        for (int p = 0; p < measureRenders.length; p++) {
            int bar = order.get(p);
            MeasureRender measureRender = measureRenders[p] = new MeasureRender();
            // measureInforIndex points back to the written bar, while the array index is the
            // played position.
            measureRender.measureInforIndex = bar;
            measureRender.numerator = reader.numerators[bar];
            measureRender.denominator = reader.denominators[bar];
            measureRender.tempo = reader.tempos[bar];
        }
        return measureRenders;
    }

    private static void setBeats(TrackRender trackRender, List<BeatRender> beats, List<Double> times, List<Double> offsets) {
        // These are three parallel arrays indexed by beat: render, length in seconds, and start
        // second.
        trackRender.beatRenderArr = beats.toArray(new BeatRender[0]);
        trackRender.beatTimeArr = new double[times.size()];
        trackRender.beatTimeOffsetArr = new double[offsets.size()];
        for (int i = 0; i < times.size(); i++) {
            trackRender.beatTimeArr[i] = times.get(i);
            trackRender.beatTimeOffsetArr[i] = offsets.get(i);
        }
    }

    /**
     * One syllable a played note beat (rests get none) from the lyrics' start bar on. Words part
     * at spaces and after hyphens: "Sun-ny" sings "Sun-" then "ny".
     */
    private static LyricsRender[] lyrics(Gp5Reader reader, List<Integer> order, List<BeatRender> beats) {
        List<LyricsRender> lyricsRenders = new ArrayList<>();
        int beat = 0;
        // Trimming keeps leading whitespace from making an empty first word.
        for (String word : reader.lyrics.trim().split("\\s+")) {
            // The lookbehind split keeps each hyphen on the part before it.
            for (String syllable : word.split("(?<=-)")) {
                // Rests are skipped, along with beats whose written bar comes before lyricsFrom,
                // which counts from 1.
                while (beat < beats.size() && (beats.get(beat).isEmpty
                        || order.get(beats.get(beat).measureRenderIndex) < reader.lyricsFrom - 1)) {
                    beat++;
                }
                // Empty syllables are dropped without using a beat; once the beats run out, the
                // remaining syllables are discarded.
                if (syllable.isEmpty() || beat == beats.size()) {
                    continue;
                }
                LyricsRender lyricsRender = new LyricsRender();
                lyricsRender.data = syllable;
                // The post-increment makes the next syllable search from the following beat.
                lyricsRender.beatRenderIndex = beat++;
                lyricsRenders.add(lyricsRender);
            }
        }
        return lyricsRenders.toArray(new LyricsRender[0]);
    }
}
