package me.evtatia.app.player.parse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import me.evtatia.app.player.parse.covert.BeatInfor;
import me.evtatia.app.player.parse.covert.ChordInfor;
import me.evtatia.app.player.parse.covert.MeasureInfor;
import me.evtatia.app.player.parse.covert.MusicScoreInfor;
import me.evtatia.app.player.parse.covert.NoteInfor;
import me.evtatia.app.player.parse.covert.TrackInfor;
import me.evtatia.app.player.parse.covert.TupletInfor;
import me.evtatia.app.player.parse.render.BeatRender;
import me.evtatia.app.player.parse.render.NoteRender;

/**
 * Reads a Guitar Pro 5 file (v5.00 or v5.10): what the engine shows and plays is kept, the rest
 * is skipped. Only the first voice of a bar is kept. SongBuilder turns the result into a Song.
 */
public class Gp5Reader {
    private static final Charset CHARSET = Charset.forName("ISO-8859-1");
    private final ByteBuffer data;
    private boolean v500;
    /** The last fret read on each string of the track being read. */
    private int[] lastFrets;

    String title;
    int lyricsTrack;
    int lyricsFrom;
    String lyrics;
    int[] numerators;
    int[] denominators;
    /** Quarter notes a minute in force in each bar. */
    int[] tempos;
    boolean[] repeatOpen;
    /** How many times a bar with a repeat end sends the player back: 0 for none. */
    int[] repeatClose;
    /** Bit n set: the bar is played on pass n + 1 of its repeat; 0 for every pass. */
    int[] repeatAlternative;
    List<String> trackNames = new ArrayList<>();
    List<int[]> tunings = new ArrayList<>();
    List<Integer> capos = new ArrayList<>();
    List<Integer> programs = new ArrayList<>();
    List<Integer> volumes = new ArrayList<>();
    MusicScoreInfor musicScoreInfor = new MusicScoreInfor();
    /** For each track and bar, the played form of each voice-1 beat (no measureRenderIndex). */
    List<List<List<BeatRender>>> beatRenders = new ArrayList<>();

    public Gp5Reader(byte[] bytes) {
        data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public Gp5Reader read() throws IOException {
        String version = byteString(30);
        if (!version.startsWith("FICHIER GUITAR PRO v5")) {
            throw new IOException("not a Guitar Pro 5 file: " + version);
        }
        v500 = version.endsWith("5.00");
        title = intByteString();
        for (int i = 0; i < 8; i++) {
            intByteString(); // subtitle, artist, album, words, music, copyright, tab, instructions
        }
        for (int i = data.getInt(); i > 0; i--) {
            intByteString(); // notice
        }
        lyricsTrack = data.getInt();
        lyricsFrom = data.getInt();
        lyrics = intString();
        for (int i = 0; i < 4; i++) {
            data.getInt();
            intString();
        }
        // RSE master effect (v5.10), page size, margins, score size, header and footer flags
        skip(v500 ? 30 : 49);
        for (int i = 0; i < 11; i++) {
            intByteString(); // page texts, tempo name
        }
        int tempo = data.getInt();
        skip(v500 ? 0 : 1); // hide tempo
        int key = data.get();
        skip(4); // octave
        int[] channelPrograms = new int[64];
        int[] channelVolumes = new int[64];
        for (int i = 0; i < 64; i++) {
            channelPrograms[i] = data.getInt();
            channelVolumes[i] = Math.max((data.get() & 0xff) * 8 - 1, 0);
            skip(7); // balance, chorus, reverb, phaser, tremolo, 2 blank
        }
        skip(42); // directions, master reverb
        int measureCount = data.getInt();
        int trackCount = data.getInt();

        numerators = new int[measureCount];
        denominators = new int[measureCount];
        int[] keys = new int[measureCount];
        repeatOpen = new boolean[measureCount];
        repeatClose = new int[measureCount];
        repeatAlternative = new int[measureCount];
        for (int m = 0; m < measureCount; m++) {
            if (m > 0) {
                skip(1);
            }
            int flags = data.get() & 0xff;
            numerators[m] = (flags & 0x01) != 0 ? data.get() : numerators[m - 1];
            denominators[m] = (flags & 0x02) != 0 ? data.get() : denominators[m - 1];
            repeatOpen[m] = (flags & 0x04) != 0;
            repeatClose[m] = (flags & 0x08) != 0 ? (data.get() & 0xff) - 1 : 0;
            if ((flags & 0x20) != 0) {
                intByteString(); // marker name
                skip(4); // marker colour
            }
            if ((flags & 0x40) != 0) {
                key = data.get();
                skip(1); // key type
            }
            keys[m] = key;
            skip((flags & 0x03) != 0 ? 4 : 0); // beams
            int alternative = data.get() & 0xff; // blank when the bar has none
            repeatAlternative[m] = (flags & 0x10) != 0 ? alternative : 0;
            skip(1); // triplet feel
        }

        for (int t = 0; t < trackCount; t++) {
            skip(t == 0 || v500 ? 2 : 1); // blank, flags
            trackNames.add(byteString(40));
            int[] tuning = new int[data.getInt()];
            for (int i = 0; i < 7; i++) {
                int value = data.getInt();
                if (i < tuning.length) {
                    tuning[i] = value;
                }
            }
            tunings.add(tuning);
            skip(4); // port
            int channel = Math.max(0, Math.min(63, data.getInt() - 1));
            programs.add(channelPrograms[channel]);
            volumes.add(channelVolumes[channel]);
            skip(8); // effect channel, fret count
            capos.add(data.getInt());
            skip(4); // colour
            skip(v500 ? 44 : 49); // settings, bank, RSE
            if (!v500) {
                intByteString(); // RSE effect
                intByteString(); // RSE effect category
            }
            musicScoreInfor.trackInforArr.add(new TrackInfor());
            beatRenders.add(new ArrayList<List<BeatRender>>());
        }
        skip(v500 ? 2 : 1);

        tempos = new int[measureCount];
        int[][] trackLastFrets = new int[trackCount][8];
        for (int m = 0; m < measureCount; m++) {
            tempos[m] = tempo;
            for (int t = 0; t < trackCount; t++) {
                MeasureInfor measureInfor = new MeasureInfor();
                measureInfor.numerator = numerators[m];
                measureInfor.denominator = denominators[m];
                measureInfor.key = keys[m];
                measureInfor.stringCount = tunings.get(t).length;
                List<BeatRender> renders = new ArrayList<>();
                lastFrets = trackLastFrets[t];
                for (int voice = 0; voice < 2; voice++) {
                    for (int b = data.getInt(); b > 0; b--) {
                        int newTempo = readBeat(t, voice == 0 ? measureInfor : null, renders);
                        if (newTempo >= 0) {
                            tempo = tempos[m] = newTempo;
                        }
                    }
                }
                skip(1); // line break
                musicScoreInfor.trackInforArr.get(t).measureInforArr.add(measureInfor);
                beatRenders.get(t).add(renders);
            }
        }
        for (TrackInfor trackInfor : musicScoreInfor.trackInforArr) {
            for (int m = 0; m < measureCount; m++) {
                trackInfor.measureInforArr.get(m).tempo = tempos[m];
            }
        }
        return this;
    }

    /**
     * Reads one beat; a beat of voice 1 is added to measureInfor and renders. Returns the tempo
     * its mix table sets, or -1.
     */
    private int readBeat(int track, MeasureInfor measureInfor, List<BeatRender> renders) {
        int[] tuning = tunings.get(track);
        BeatInfor beatInfor = new BeatInfor();
        int flags = data.get() & 0xff;
        skip((flags & 0x40) != 0 ? 1 : 0); // empty or rest
        beatInfor.duration = 1 << (data.get() + 2);
        beatInfor.isDotted = (flags & 0x01) != 0;
        if ((flags & 0x20) != 0) {
            int enters = data.getInt();
            beatInfor.tupletInfor = new TupletInfor(enters, enters < 5 ? 2 : enters < 9 ? 4 : 8);
        }
        if ((flags & 0x02) != 0) {
            beatInfor.chordInfor = readChord(tuning.length);
        }
        if ((flags & 0x04) != 0) {
            intByteString(); // text
        }
        if ((flags & 0x08) != 0) {
            int flags1 = data.get();
            int flags2 = data.get();
            skip((flags1 & 0x20) != 0 ? 1 : 0); // tapping, slapping, popping
            if ((flags2 & 0x04) != 0) {
                skipBend(); // tremolo bar
            }
            skip((flags1 & 0x40) != 0 ? 2 : 0); // stroke
            skip((flags2 & 0x02) != 0 ? 1 : 0); // pick stroke
        }
        int tempo = (flags & 0x10) != 0 ? readMixTable() : -1;
        int stringFlags = data.get();
        List<Integer> velocities = new ArrayList<>();
        for (int i = 6; i >= 0; i--) {
            if ((stringFlags & (1 << i)) != 0) {
                NoteInfor noteInfor = new NoteInfor();
                noteInfor.string = 7 - i;
                velocities.add(readNote(noteInfor));
                beatInfor.noteInforArr.add(noteInfor);
            }
        }
        skip(1);
        skip((data.get() & 0x08) != 0 ? 1 : 0); // beat display flags, secondary beam break
        if (measureInfor != null) {
            measureInfor.beatInforArr.add(beatInfor);
            if (beatInfor.tupletInfor != null && measureInfor.parseInfor.tupletInfor == null) {
                measureInfor.parseInfor.tupletInfor = beatInfor.tupletInfor;
            }
            int count = beatInfor.noteInforArr.size();
            BeatRender beatRender = new BeatRender();
            beatRender.isEmpty = count == 0;
            beatRender.noteRenderArr = new NoteRender[count];
            beatRender.pitchArr = new int[count];
            beatRender.dynamicArr = new int[count];
            for (int i = 0; i < count; i++) {
                NoteInfor noteInfor = beatInfor.noteInforArr.get(i);
                NoteRender noteRender = new NoteRender();
                noteRender.string = noteInfor.string;
                noteRender.fret = noteInfor.fret;
                beatRender.noteRenderArr[i] = noteRender;
                beatRender.pitchArr[i] = (noteInfor.string <= tuning.length ? tuning[noteInfor.string - 1] : 0)
                        + noteInfor.fret + capos.get(track);
                beatRender.dynamicArr[i] = velocities.get(i);
            }
            renders.add(beatRender);
        }
        return tempo;
    }

    /** Reads a note into noteInfor and returns its velocity. */
    private int readNote(NoteInfor noteInfor) {
        int flags = data.get() & 0xff;
        int type = (flags & 0x20) != 0 ? data.get() : 1;
        int velocity = (flags & 0x10) != 0 ? 15 + 16 * data.get() - 16 : 95;
        int fret = (flags & 0x20) != 0 ? data.get() : 0;
        // a tied note (type 2) keeps the fret of the note it is tied to, which the file leaves out
        noteInfor.fret = lastFrets[noteInfor.string] = type == 2 ? lastFrets[noteInfor.string] : fret;
        skip((flags & 0x80) != 0 ? 2 : 0); // fingering
        skip((flags & 0x01) != 0 ? 8 : 0); // duration percent
        skip(1);
        if ((flags & 0x08) != 0) {
            int flags1 = data.get();
            int flags2 = data.get();
            if ((flags1 & 0x01) != 0) {
                skipBend();
            }
            skip((flags1 & 0x10) != 0 ? 5 : 0); // grace note
            skip((flags2 & 0x04) != 0 ? 1 : 0); // tremolo picking
            skip((flags2 & 0x08) != 0 ? 1 : 0); // slide
            if ((flags2 & 0x10) != 0) {
                noteInfor.harmonic = data.get();
                skip(noteInfor.harmonic == 2 ? 3 : noteInfor.harmonic == 3 ? 1 : 0);
            }
            skip((flags2 & 0x20) != 0 ? 2 : 0); // trill
            noteInfor.isPalmMute = (flags2 & 0x02) != 0;
        }
        return velocity;
    }

    private ChordInfor readChord(int stringCount) {
        ChordInfor chordInfor = new ChordInfor();
        skip(17); // format, sharp, blank, root, type, extension, bass, tonality, added note
        chordInfor.name = byteString(21);
        skip(4); // fifth, ninth, eleventh, blank
        chordInfor.firstFret = data.getInt();
        chordInfor.frets = new int[stringCount];
        for (int i = 0; i < 7; i++) {
            int fret = data.getInt();
            if (i < stringCount) {
                chordInfor.frets[i] = fret;
            }
        }
        skip(32); // barres, omissions, fingering, show
        return chordInfor;
    }

    /** Skips a mix table change and returns the tempo it sets, or -1. */
    private int readMixTable() {
        skip(17); // instrument, RSE instrument
        int changes = 0;
        for (int i = 0; i < 6; i++) {
            changes += data.get() >= 0 ? 1 : 0; // volume, balance, chorus, reverb, phaser, tremolo
        }
        intByteString(); // tempo name
        int tempo = data.getInt();
        skip(changes + (tempo >= 0 ? (v500 ? 1 : 2) : 0)); // transitions, hide tempo
        skip(2); // all tracks flags, wah
        if (!v500) {
            intByteString(); // RSE effect
            intByteString(); // RSE effect category
        }
        return tempo;
    }

    private void skipBend() {
        skip(5); // type, value
        skip(data.getInt() * 9); // points: position, value, vibrato
    }

    private void skip(int count) {
        data.position(data.position() + count);
    }

    /** A byte length, then a field of size bytes. */
    private String byteString(int size) {
        int length = data.get() & 0xff;
        byte[] bytes = new byte[size];
        data.get(bytes);
        return new String(bytes, 0, Math.min(length, size), CHARSET);
    }

    /** An int size, then a byte length and size - 1 bytes. */
    private String intByteString() {
        return byteString(data.getInt() - 1);
    }

    /** An int length, then the text. */
    private String intString() {
        byte[] bytes = new byte[data.getInt()];
        data.get(bytes);
        return new String(bytes, CHARSET);
    }
}
