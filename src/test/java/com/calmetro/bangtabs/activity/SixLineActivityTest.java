/*
 * Exercises SixLineActivity, the tab player, on song files that StubServer serves: download and
 * cache, playback after the countdown, speed, tracks, settings, repeat, restart, orientation and
 * the panels. setUp makes Robolectric's MediaPlayer shadow report a minute of media for any source
 * and records every player created, so lastPlayer is the newest. open builds the activity and
 * waits until the tab view has beats and the MIDI rebuild is done. Tests check the rebuild again
 * through midiReady after each control that starts one. Helpers tap beats at their drawn centre,
 * open popups through their check boxes and read the written MIDI file back.
 */
package com.calmetro.bangtabs.activity;

import static com.calmetro.bangtabs.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calmetro.bangtabs.R;
import com.calmetro.bangtabs.StubServer;
import com.calmetro.bangtabs.model.Song;
import com.calmetro.bangtabs.tools.SettingsDataUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import me.evtatia.app.player.EvtaTia;
import me.evtatia.app.player.decorate.AutoShapeHelper;
import me.evtatia.app.player.decorate.BeatShape;
import me.evtatia.app.player.decorate.EvtaTiaSaveInfor;
import me.evtatia.app.player.decorate.MeasureShape;
import me.evtatia.app.player.decorate.multipleRows.ProMeasureGroupShapeView;
import me.evtatia.app.player.decorate.multipleRows.ProRecycleView;
import me.evtatia.app.player.gui.midi.MidiFile;
import me.evtatia.app.player.gui.midi.MidiTrack;
import me.evtatia.app.player.gui.midi.event.MidiEvent;
import me.evtatia.app.player.gui.midi.event.meta.Tempo;
import me.evtatia.app.player.gui.midi.event.meta.TrackName;
import me.evtatia.app.player.gui.util.MidPlayUtil;

/**
 * The tab player on the API stand-in's song files: harbour.gp5 (Guitar and Bass, 96 bpm, bars 1-2
 * repeated), scale.gp5 (one track, 110 bpm, two bars).
 */
@RunWith(RobolectricTestRunner.class)
public class SixLineActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during a test, in creation order; lastPlayer reads the newest and
     * the repeat test counts them.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept so a test can destroy the activity, or apply a configuration change, and then open it
     * again.
     */
    private ActivityController<SixLineActivity> controller;
    private SixLineActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // the device's player: Robolectric's shadow, which plays any file for a minute
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(60000, 0));
        // MediaInfo(60000, 0) gives a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private String url(String path) {
        // The path is appended to the api_base_url resource as it stands, so that base must end
        // with a slash.
        return app.getString(R.string.api_base_url) + path;
    }

    /** Opens the player as a song row does and waits until the tab is shown and its MIDI built. */
    private SixLineActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(SixLineActivity.class, intent).setup();
        activity = controller.get();
        // Waits for both the parsed tab and the finished MIDI, so a test can tap beats and read
        // the MIDI file straight after open.
        waitFor(() -> view().getBeatCounts() > 0 && midiReady());
        return activity;
    }

    private SixLineActivity open(String file) throws Exception {
        // pro_file_path is the extra a song row sends, as the first test checks.
        return open(new Intent().putExtra("pro_file_path", url("files/" + file)));
    }

    /**
     * The MIDI rebuild the last control started is done (its progress dialog closed) and MidPlayUtil
     * has read its original back for the next edit.
     */
    private static boolean midiReady() {
        // While the latest dialog, the rebuild's progress dialog, is showing, the rebuild is not
        // done.
        if (ShadowDialog.getLatestDialog().isShowing() || MidPlayUtil.getInstance() == null) {
            return false;
        }
        try {
            // origMidiFile is private, so it is read by reflection; a non-null value means the
            // next edit has a file to start from.
            Field original = MidPlayUtil.class.getDeclaredField("origMidiFile");
            original.setAccessible(true);
            return original.get(MidPlayUtil.getInstance()) != null;
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once instead of letting waitFor run to
            // its time limit.
            throw new AssertionError(e);
        }
    }

    private ProRecycleView view() {
        ProRecycleView mult = (ProRecycleView) activity.findViewById(R.id.id_recyclerview_mult);
        // Portrait shows the multi-row view and landscape the single-row one; whichever is visible
        // is the one under test.
        return mult.getVisibility() == View.VISIBLE ? mult : (ProRecycleView) activity.findViewById(R.id.id_recyclerview_single);
    }

    private CheckBox box(int id) {
        return (CheckBox) activity.findViewById(id);
    }

    private PopupWindow popup(int boxId) {
        // Checking the box opens its popup; the looper is idled so the popup shows before
        // Robolectric's latest popup is taken.
        box(boxId).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /** Track names of curgui.mid, once it is rebuilt. */
    private List<String> midiTracks() throws Exception {
        // Waits for any rebuild first, so the file read is complete.
        waitFor(SixLineActivityTest::midiReady);
        List<String> names = new ArrayList<>();
        for (MidiTrack track : readMidi().getTracks()) {
            // Each track's first event is taken as its TrackName, so the list gives the track
            // names in file order.
            names.add(((TrackName) track.getEvents().get(0)).getName());
        }
        return names;
    }

    private MidiFile readMidi() throws Exception {
        // The file lies in audio/ under the app's files dir, named by MidPlayUtil.currentName.
        try (FileInputStream in = new FileInputStream(new File(activity.getFilesDir(), "audio/" + MidPlayUtil.currentName))) {
            return new MidiFile(in);
        }
    }

    /** Taps a beat of the first row where its view draws it. */
    private BeatShape tap(int measure, int beat) {
        // Idling first lets the rows lay out, so beat positions are known.
        shadowOf(Looper.getMainLooper()).idle();
        ProMeasureGroupShapeView row = view().getChildAt(0).findViewById(R.id.measure_group_view);
        BeatShape shape = row.getMeasureGroupShape().getMeasureShapeArr()[measure].getBeatShape(beat);
        // x is the middle of the beat's span in its row, y is 10 px from the row's top; a beat
        // from 40 to 80 is tapped at 60.
        float x = (shape.getPositionStartXInMeasureGroup() + shape.getPositionEndXInMeasureGroup()) / 2;
        // A down, then an up 50 ms later at the same point, is the tap the row reacts to.
        row.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        row.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
        return shape;
    }

    /** Presses play and lets the 3-2-1 countdown run out. */
    private void play() {
        box(R.id.bottom_play_btn).setChecked(true);
        // Checking Play shows the countdown first; 3100 ms of looper time covers its three seconds
        // with 100 ms to spare.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.counting).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(view().isPlaying());
    }

    /** Drags the speed bar to its end, 1.5x, and waits for the MIDI rebuild. */
    private PopupWindow fastest() throws Exception {
        PopupWindow popup = popup(R.id.metronome_btn);
        SeekBar seekBar = popup.getContentView().findViewById(R.id.speed_seekbar);
        // The activity's listener calls follow setProgress as a drag would, and the rebuild is
        // awaited after the stop call.
        seekBar.setProgress(seekBar.getMax());
        activity.onProgressChanged(seekBar, seekBar.getMax(), true);
        activity.onStopTrackingTouch(seekBar);
        waitFor(SixLineActivityTest::midiReady);
        return popup;
    }

    /** The beat the view marks as playing, in the rows it has laid out. */
    private BeatShape playingBeat() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the rows the view has laid out as children are searched; a playing beat outside
        // them is not found and fails the test.
        for (int i = 0; i < view().getChildCount(); i++) {
            ProMeasureGroupShapeView row = view().getChildAt(i).findViewById(R.id.measure_group_view);
            for (MeasureShape measure : row.getMeasureGroupShape().getMeasureShapeArr()) {
                for (BeatShape beat : measure.getBeatShapes()) {
                    if (beat.isPlaying()) {
                        return beat;
                    }
                }
            }
        }
        throw new AssertionError("no beat is playing");
    }

    private ShadowMediaPlayer lastPlayer() {
        return shadowOf(players.get(players.size() - 1));
    }

    @Test
    public void songRowOpensThePlayerWhichDownloadsParsesAndCachesTheFile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Page one has 10 rows; row 3 is tapped next.
        waitFor(() -> list.getCount() == 10);
        Song song = (Song) list.getItemAtPosition(3);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The row hands over the song's gtp address unchanged.
        assertEquals(song.gtp, intent.getStringExtra("pro_file_path"));

        open(intent);
        // The downloaded file is cached under proCache by the last path segment of its address.
        File cached = new File(activity.getCacheDir(), "proCache/" + Uri.parse(song.gtp).getLastPathSegment());
        assertTrue(cached.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_recyclerview_mult).getVisibility());
        // The view's beat count must equal the number of played beats of the first track in a
        // fresh parse of the cached file.
        assertEquals(EvtaTia.parse(EvtaTia.TYPE_GP5, cached.getPath()).getMusicScoreRender().trackRenderArr[0].beatRenderArr.length,
                view().getBeatCounts());
        // The MIDI holds the file's two tracks, then the metronome track named tempo, last.
        assertEquals(List.of("Guitar", "Bass", "tempo"), midiTracks());

        // a second open reads the cached file: this address serves nothing
        controller.destroy();
        // The same file name under a path the server does not serve, so only the cache, found by
        // name, can open it.
        open(new Intent().putExtra("pro_file_path", url("nowhere/" + cached.getName())));
        // The loaded song has the title of the cached file.
        assertEquals(EvtaTia.parse(EvtaTia.TYPE_GP5, cached.getPath()).getMusicScore().getTitle(),
                EvtaTiaSaveInfor.getInstance().getSong().getMusicScore().getTitle());
    }

    @Test
    public void failedDownloadShowsTheToastAndIsTriedAgain() throws Exception {
        Intent intent = new Intent().putExtra("pro_file_path", url("files/missing.gp5"));
        // Each of two opens of the unserved missing.gp5 must add exactly one toast with
        // download_fail, so a failed download is not remembered between opens.
        for (int opened = 1; opened <= 2; opened++) {
            controller = Robolectric.buildActivity(SixLineActivity.class, intent).setup();
            int toasts = opened;
            waitFor(() -> ShadowToast.shownToastCount() == toasts);
            assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
            controller.destroy();
        }
    }

    @Test
    public void playCountsDownThenPlaysTheMidiAndPauses() throws Exception {
        open("harbour.gp5");
        play();
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        // The newest player is started on the MIDI file written under the files dir.
        assertEquals(DataSource.toDataSource(activity, Uri.parse(new File(activity.getFilesDir(),
                "audio/" + MidPlayUtil.currentName).getAbsolutePath())), lastPlayer().getDataSource());
        // A real second of sleep, then idling, must move the view's playing time past 500.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view().getPlayingTime() > 500);

        // Unchecking Play stops the view and releases the player, which puts its shadow in END.
        box(R.id.bottom_play_btn).setChecked(false);
        assertFalse(view().isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
    }

    @Test
    public void speedChangesTheViewTimingAndTheMidiTempo() throws Exception {
        open("harbour.gp5");
        // a touch on the speed bar that moves nothing keeps 1x
        SeekBar seekBar = popup(R.id.metronome_btn).getContentView().findViewById(R.id.speed_seekbar);
        activity.onStartTrackingTouch(seekBar);
        activity.onStopTrackingTouch(seekBar);
        waitFor(SixLineActivityTest::midiReady);
        // At 1x a tapped beat's start time becomes the playing time as it is.
        assertEquals(tap(1, 0).getStartTime(), view().getPlayingTime(), 1e-6);
        play();
        PopupWindow popup = fastest();
        assertEquals("1.5x", ((TextView) popup.getContentView().findViewById(R.id.speed_value_text)).getText().toString());
        // play goes on after the rebuild, and the Play box shows it
        assertTrue(view().isPlaying());
        assertTrue(box(R.id.bottom_play_btn).isChecked());
        // Every tempo event in the first MIDI track must read 96 * 1.5 = 144 bpm.
        for (MidiEvent event : readMidi().getTracks().get(0).getEvents()) {
            if (event instanceof Tempo) {
                assertEquals(96 * 1.5f, ((Tempo) event).getBpm(), 0.01);
            }
        }
        BeatShape beat = tap(1, 0);
        // At 1.5x the playing time is the beat's start time divided by 1.5: a beat starting at 3.0
        // gives 2.0.
        assertEquals(beat.getStartTime() / 1.5, view().getPlayingTime(), 1e-6);
    }

    @Test
    public void tracksPopupShowsATrackAndMutesAnother() throws Exception {
        open("harbour.gp5");
        ListView tracks = (ListView) popup(R.id.tracks_btn).getContentView();
        // One list row per track of harbour.gp5: Guitar and Bass.
        assertEquals(2, tracks.getChildCount());
        tracks.getChildAt(1).findViewById(R.id.track_name).performClick();
        me.evtatia.app.player.parse.Song song = EvtaTiaSaveInfor.getInstance().getSong();
        // Tapping the second name shows Bass: the first beat drawn holds the very BeatInfor of
        // Bass's first bar.
        assertSame(song.getMusicScoreInfor().trackInforArr.get(1).measureInforArr.get(0).beatInforArr.get(0),
                tap(0, 0).getBeatInfor());

        tracks.getChildAt(0).findViewById(R.id.track_sound_btn).performClick();
        // The first row's sound button mutes Guitar, so the MIDI keeps only Bass and the
        // metronome.
        assertEquals(List.of("Bass", "tempo"), midiTracks());
    }

    @Test
    public void settingsChangeTheTabAndTheMidiAndAreKept() throws Exception {
        open("harbour.gp5");
        play();
        View settings = popup(R.id.settings_btn).getContentView();
        // Chord diagrams are shown before any setting changes.
        assertTrue(view().getChildAt(0).<ProMeasureGroupShapeView>findViewById(R.id.measure_group_view)
                .getMeasureGroupShape().getShapeHelper().contains(AutoShapeHelper.SHOW_CHORD_DIAGRAM));

        settings.findViewById(R.id.settings_only_show_chord_name).performClick();
        // A setting change leaves play going.
        assertTrue(view().isPlaying());
        settings.findViewById(R.id.settings_open_numbered_notation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AutoShapeHelper helper = view().getChildAt(0).<ProMeasureGroupShapeView>findViewById(R.id.measure_group_view)
                .getMeasureGroupShape().getShapeHelper();
        // After the two clicks the rows show chord names instead of diagrams, and no numbered
        // notation.
        assertTrue(helper.contains(AutoShapeHelper.SHOW_CHORD_NAME));
        assertFalse(helper.contains(AutoShapeHelper.SHOW_CHORD_DIAGRAM));
        assertFalse(helper.contains(AutoShapeHelper.SHOW_NUMBER_NOTATION));

        settings.findViewById(R.id.settings_open_tool_metronome).performClick();
        // Turning the metronome off rebuilds the MIDI without its tempo track.
        assertEquals(List.of("Guitar", "Bass"), midiTracks());
        settings.findViewById(R.id.settings_open_time_back_count).performClick();

        // After a destroy and reopen, the three changed settings read back as left and the MIDI is
        // still built without the metronome, so they are stored outside the activity.
        controller.destroy();
        open("harbour.gp5");
        settings = popup(R.id.settings_btn).getContentView();
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_only_show_chord_name)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_open_tool_metronome)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_open_time_back_count)).isChecked());
        assertEquals(List.of("Guitar", "Bass"), midiTracks());
    }

    @Test
    public void repeatLoopsTheRangeThatTappedBeatsSet() throws Exception {
        open("scale.gp5");
        box(R.id.game_repeat_btn).setChecked(true);
        // With Repeat checked, a tap on bar 2 opens the repeat and marks that bar as the range's
        // end.
        tap(1, 0);
        assertTrue(view().isRepeatOpen());
        assertTrue(view().getChildAt(0).<ProMeasureGroupShapeView>findViewById(R.id.measure_group_view)
                .getMeasureGroupShape().getMeasureShapeArr()[1].isSelectedEnd());
        tap(0, 3); // inside the range, in its first half: the end moves back
        // Bar 2 is no longer selected once the end has moved back into bar 1.
        assertFalse(view().getChildAt(0).<ProMeasureGroupShapeView>findViewById(R.id.measure_group_view)
                .getMeasureGroupShape().getMeasureShapeArr()[1].isSelected());

        play();
        // a bar of eight eighths at 110 bpm lasts 2.2 s; then the count back (3 s on Robolectric's
        // clock) and the bar again, sound and view
        long clock = SystemClock.uptimeMillis();
        // A second player means the sound restarted for the loop; the clock check shows that the 3
        // s count back passed first.
        waitFor(() -> players.size() == 2);
        assertTrue(SystemClock.uptimeMillis() - clock >= 3000);
        // A playing time under 2000 shows the view went back to the range's start rather than
        // going on; it then moves forward again.
        assertTrue(view().getPlayingTime() < 2000);
        waitFor(() -> view().getPlayingTime() > 0);
        assertTrue(view().isPlaying());
    }

    @Test
    public void restartPlaysFromTheStartWithTheRepeatClosed() throws Exception {
        open("harbour.gp5");
        // Sets 1.5x before the repeat, so restart must keep that speed.
        fastest();
        box(R.id.game_repeat_btn).setChecked(true);
        tap(1, 2);
        box(R.id.reset_mode).performClick();
        // Restart closes the repeat, unchecks Repeat, keeps Play checked and puts the playing time
        // at 0, then plays after the countdown.
        assertFalse(view().isRepeatOpen());
        assertFalse(box(R.id.game_repeat_btn).isChecked());
        assertTrue(box(R.id.bottom_play_btn).isChecked());
        assertEquals(0, view().getPlayingTime(), 1e-6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(view().isPlaying());
        // still at the speed the MIDI plays at
        BeatShape beat = tap(1, 0);
        // Times are still divided by 1.5, so restart kept the rebuilt MIDI's speed.
        assertEquals(beat.getStartTime() / 1.5, view().getPlayingTime(), 1e-6);
    }

    @Test
    public void orientationSwapsTheViewsKeepingPositionSpeedAndPlaying() throws Exception {
        open("harbour.gp5");
        fastest();
        // The tapped beat's start time is where play begins.
        double position = tap(1, 1).getStartTime();
        play();
        box(R.id.orientation_btn).setChecked(true);
        // Checking the box only requests landscape; the test applies the landscape qualifiers and
        // the configuration change itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // In landscape the multi-row view is gone and the single-row view is used.
        assertEquals(View.GONE, activity.findViewById(R.id.id_recyclerview_mult).getVisibility());
        assertSame(activity.findViewById(R.id.id_recyclerview_single), view());
        assertTrue(view().isPlaying());
        box(R.id.bottom_play_btn).setChecked(false);
        // After the pause, the playing beat is at or after the start point, and its time still
        // carries the 1.5x speed.
        BeatShape beat = playingBeat();
        assertTrue(beat.getStartTime() >= position);
        assertEquals(beat.getStartTime() / 1.5, view().getPlayingTime(), 1e-6);

        play();

        box(R.id.orientation_btn).setChecked(false);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // Back in portrait the multi-row view is used again and play goes on.
        assertSame(activity.findViewById(R.id.id_recyclerview_mult), view());
        assertTrue(view().isPlaying());
    }

    @Test
    public void tappingABeatMovesThePlayPositionThere() throws Exception {
        open("harbour.gp5");
        play();
        // A tap while playing pauses play, unchecks Play, marks the tapped beat as playing and
        // makes its start time the playing time.
        BeatShape beat = tap(1, 3);
        assertFalse(view().isPlaying());
        assertFalse(box(R.id.bottom_play_btn).isChecked());
        assertTrue(beat.isPlaying());
        assertEquals(beat.getStartTime(), view().getPlayingTime(), 1e-6);
    }

    @Test
    public void selectorPanelOpensAndClosesBySixLineOutsideAndBack() throws Exception {
        open("harbour.gp5");
        View panel = activity.findViewById(R.id.selector_container3);
        // Three ways to close the panel: the six-line button, a tap on the panel itself and, for
        // null, the back key.
        for (View closer : new View[]{activity.findViewById(R.id.btn_selecte_six_line), panel, null}) {
            box(R.id.btn_selector).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            if (closer != null) {
                closer.performClick();
            } else {
                // Back with the panel open is consumed, onKeyDown returning true, and hides the
                // panel.
                assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            }
            assertEquals(View.GONE, panel.getVisibility());
        }
        // None of the three closings finishes the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backButtonClosesThePlayer() throws Exception {
        open("harbour.gp5");
        activity.findViewById(R.id.back_btn).performClick();
        // The back button, unlike the back key with the panel open, finishes the player.
        assertTrue(activity.isFinishing());
    }
}
