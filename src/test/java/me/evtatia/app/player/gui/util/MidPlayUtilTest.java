/*
 * Builds a MidPlayUtil from the parsed song.gp5 render and reads back the MIDI files it writes in
 * audio/ under the app's files directory: the original (orgFileName) and the file to play
 * (currentName). Building it writes both files. modifyFile and the public edit calls rewrite
 * currentName starting again from the original, while playMidi, pausePlay, startPlay, seekPosition
 * and stopPlay drive a MediaPlayer whose state the Robolectric shadow reports. The helpers pull
 * out each track's name, tempo, volume or program, and the tick and pitch of each note on.
 */
package me.evtatia.app.player.gui.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import me.evtatia.app.player.EvtaTia;
import me.evtatia.app.player.gui.midi.MidiFile;
import me.evtatia.app.player.gui.midi.MidiTrack;
import me.evtatia.app.player.gui.midi.event.Controller;
import me.evtatia.app.player.gui.midi.event.MidiEvent;
import me.evtatia.app.player.gui.midi.event.ProgramChange;
import me.evtatia.app.player.gui.midi.event.meta.Tempo;
import me.evtatia.app.player.gui.midi.event.meta.TrackName;

@RunWith(RobolectricTestRunner.class)
public class MidPlayUtilTest {
    Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call parses the song again and builds a new MidPlayUtil, whose files are in place when
     * the constructor returns.
     */
    MidPlayUtil build() {
        String path = MidPlayUtilTest.class.getResource("/gp5/song.gp5").getPath();
        return new MidPlayUtil(context, EvtaTia.parse(EvtaTia.TYPE_GP5, path).getMusicScoreRender(), 0.0);
    }

    MidiFile read(String name) throws Exception {
        // Files are read from the audio folder under getFilesDir, where MidPlayUtil writes them.
        FileInputStream in = new FileInputStream(new File(context.getFilesDir(), "audio/" + name));
        MidiFile midiFile = new MidiFile(in);
        in.close();
        return midiFile;
    }

    /** Track names, or the first value of the given kind of each track. */
    static List<Object> each(MidiFile midiFile, Class<?> kind) {
        // Takes the first event of the kind in each track and then breaks to the next track, so a
        // track without one adds nothing and the list lines up with the tracks only while every
        // track has one.
        List<Object> values = new ArrayList<>();
        for (MidiTrack track : midiFile.getTracks()) {
            for (MidiEvent event : track.getEvents()) {
                if (kind.isInstance(event)) {
                    // Anything that is not a TrackName, Tempo or Controller is cast to
                    // ProgramChange, so kind must be one of these four.
                    values.add(event instanceof TrackName ? ((TrackName) event).getName()
                            : event instanceof Tempo ? (Object) ((Tempo) event).getBpm()
                            : event instanceof Controller ? (Object) ((Controller) event).getValue()
                            : (Object) ((ProgramChange) event).getProgram());
                    break;
                }
            }
        }
        return values;
    }

    /** "tick:pitch" of each sounding note on. */
    static List<String> notes(MidiTrack track) {
        List<String> notes = new ArrayList<>();
        long last = 0;
        for (MidiEvent event : track.getEvents()) {
            // Ticks are absolute and must never go backwards within a track.
            assertTrue(event.getTick() >= last);
            last = event.getTick();
            byte[] data = event.getData();
            // Status 0x9n is a note on; velocity 0 is left out because MIDI treats a note on with
            // velocity 0 as a note off.
            if ((data[0] & 0xF0) == 0x90 && data[2] > 0) {
                notes.add(event.getTick() + ":" + data[1]);
            }
        }
        return notes;
    }

    static void waitForOriginal(MidPlayUtil midPlayUtil) throws Exception {
        // origMidiFile is private, so reflection reads it; it is polled every 20 ms up to 250
        // times, about 5 s, until it is set.
        Field original = MidPlayUtil.class.getDeclaredField("origMidiFile");
        original.setAccessible(true);
        for (int i = 0; i < 250 && original.get(midPlayUtil) == null; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void writesTheParsedSongAsMidi() throws Exception {
        build();
        MidiFile midiFile = read(MidPlayUtil.orgFileName);
        // 480 ticks a quarter: at 100 bpm a quarter is 0.6 s, so 480 / 0.6 = 800 ticks a second.
        assertEquals(480, midiFile.getResolution());
        // Track order is guitar, bass, then the metronome, named tempo, with programs 25, 33 and
        // 0x71.
        assertEquals(List.of("Guitar", "Bass", "tempo"), each(midiFile, TrackName.class));
        assertEquals(List.of(25, 33, 0x71), each(midiFile, ProgramChange.class));
        // Every track carries the same 100 bpm tempo, the song's opening one.
        assertEquals(List.of(100f, 100f, 100f), each(midiFile, Tempo.class));
        // 800 ticks a second at 100 bpm; the last bar's 150 bpm is in the note times
        List<String> guitar = notes(midiFile.getTracks().get(0));
        // The C chord is at 0, the palm-muted note after the rest at 960 (two quarters) and the
        // harmonic at 1440; bar 2 starts at 1920 with triplet eighths 160 ticks apart (240 × 2 /
        // 3).
        assertEquals(List.of("0:66", "0:62", "0:57", "960:45", "1440:69", "1920:71", "2080:73"), guitar.subList(0, 7));
        // The 3/4 bar opens at 12.0 s = 9600 ticks; its quarter, 0.4 s at 150 bpm, is written as
        // 320 ticks at the 100 bpm tempo, so the next note is at 9920.
        assertEquals(List.of("9600:66", "9920:61"), guitar.subList(guitar.size() - 2, guitar.size()));
        List<String> clicks = notes(midiFile.getTracks().get(2));
        // 23 clicks a quarter (480 ticks) apart, with 66 on the first click of a bar and 71 on the
        // next.
        assertEquals(23, clicks.size());
        assertEquals(List.of("0:66", "480:71"), clicks.subList(0, 2));
        assertEquals(List.of("9600:66", "9920:71"), clicks.subList(20, 22));
        // Right after building, the file to play is byte for byte the original.
        assertArrayEquals(Files.readAllBytes(new File(context.getFilesDir(), "audio/" + MidPlayUtil.orgFileName).toPath()),
                Files.readAllBytes(new File(context.getFilesDir(), "audio/" + MidPlayUtil.currentName).toPath()));
    }

    @Test
    public void modifyFileDropsTracksScalesTempoSetsVolume() throws Exception {
        MidPlayUtil midPlayUtil = build();
        SparseBooleanArray selected = new SparseBooleanArray();
        // Marked tracks are the ones dropped: here the metronome, index 2.
        selected.put(2, true); // the metronome
        SparseIntArray volumes = new SparseIntArray();
        volumes.put(0, 90);
        volumes.put(1, 60);
        // Speed 0.5 halves the 100 bpm tempo to 50, and each kept track's controller takes the
        // volume given for its index.
        midPlayUtil.modifyFile(selected, 0.5, volumes);
        MidiFile midiFile = read(MidPlayUtil.currentName);
        assertEquals(List.of("Guitar", "Bass"), each(midiFile, TrackName.class));
        assertEquals(List.of(50f, 50f), each(midiFile, Tempo.class));
        assertEquals(List.of(90, 60), each(midiFile, Controller.class));

        // the next edit starts again from the original, once it is read back
        waitForOriginal(midPlayUtil);
        // Tracks 1 and 2 are dropped now, and speed 1.5 gives 150 from the original 100 rather
        // than from the edited 50; a null volume map leaves each track at 127.
        selected.put(1, true);
        midPlayUtil.modifyFile(selected, 1.5, null);
        midiFile = read(MidPlayUtil.currentName);
        assertEquals(List.of("Guitar"), each(midiFile, TrackName.class));
        assertEquals(List.of(150f), each(midiFile, Tempo.class));
        assertEquals(List.of(127), each(midiFile, Controller.class));
    }

    @Test
    public void publicCallsEditAndPlayTheBuiltFile() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source reports 60000 ms, and each MediaPlayer created is kept so its shadow
        // can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MidPlayUtil midPlayUtil = build();
        // each edit follows the last at once, and starts again from the whole original
        midPlayUtil.muteTracks(List.of(1));
        // Muting track 1 drops the bass.
        assertEquals(List.of("Guitar", "tempo"), each(read(MidPlayUtil.currentName), TrackName.class));
        midPlayUtil.singleTrack(2);
        assertEquals(List.of("tempo"), each(read(MidPlayUtil.currentName), TrackName.class));
        midPlayUtil.changeSpeed(2f);
        // Tempo 200 on all three tracks shows that the mute and solo were undone, because the
        // speed edit starts again from the original.
        assertEquals(List.of(200f, 200f, 200f), each(read(MidPlayUtil.currentName), Tempo.class));
        SparseIntArray volumes = new SparseIntArray();
        volumes.put(0, 64);
        midPlayUtil.setVolumes(volumes);
        // Tracks not in the map get 0 here, unlike modifyFile with a null map, which leaves 127.
        assertEquals(List.of(64, 0, 0), each(read(MidPlayUtil.currentName), Controller.class));

        // Starts the first player created and seeks to 500 ms; the seek completes only when the
        // main looper idles.
        midPlayUtil.playMidi(500);
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        shadowOf(Looper.getMainLooper()).idle(); // the seek completes
        assertEquals(500, players.get(0).getCurrentPosition());
        midPlayUtil.pausePlay();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // a resume goes on from where it paused, on a player that acts as the device's does
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        midPlayUtil.startPlay();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, players.get(0).getCurrentPosition());
        midPlayUtil.pausePlay();
        midPlayUtil.seekPosition(1500); // kept for the next start
        assertEquals(500, players.get(0).getCurrentPosition());
        midPlayUtil.startPlay();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, players.get(0).getCurrentPosition());
        // Stopping releases the player, which leaves it in the END state.
        midPlayUtil.stopPlay();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // Program numbers map to instrument names; 128 is past the MIDI range of 0 to 127 and
        // gives an empty string.
        assertEquals("ACOUSTIC_GUITAR_STEEL", MidPlayUtil.getInstrument(25));
        assertEquals("", MidPlayUtil.getInstrument(128));
    }
}
