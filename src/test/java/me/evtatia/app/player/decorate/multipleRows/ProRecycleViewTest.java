/*
 * Lays out ProMultipleRowRecycleView, with rows stacked down the screen, and
 * ProSingleRowRecycleView, with one long line, on a parsed song. It checks the shapes each view
 * builds in measureGroupShapeArr, measureShapeArr and beatShapeArr. Every test gets its view
 * through init, and assertBeatsInOrder checks the beats' times and x positions against each other.
 * The later tests drive the search for the play position, repeat selection, taps, touch
 * interception and real pixel drawing.
 */
package me.evtatia.app.player.decorate.multipleRows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.evtatia.app.player.EvtaTia;
import me.evtatia.app.player.decorate.AutoShapeHelper;
import me.evtatia.app.player.decorate.BeatShape;
import me.evtatia.app.player.decorate.MeasureGroupShape;
import me.evtatia.app.player.decorate.MeasureShape;
import me.evtatia.app.player.decorate.UnitShapeMananger;
import me.evtatia.app.player.parse.covert.NoteInfor;
import me.evtatia.app.player.uitls.ScreenMeasureHelper;

/**
 * Both tab views on song.gp5: bars 1 to 4 with bars 2-3 repeated (played 1 2 3 2 3 4), a chord,
 * a rest, a palm mute, a harmonic, triplets, lyrics, a capo and a change of time and tempo.
 */
@RunWith(RobolectricTestRunner.class)
public class ProRecycleViewTest {
    /**
     * Screen size as ScreenMeasureHelper reports it under Robolectric; the portrait tests use it
     * as given and the landscape test swaps it.
     */
    private final int screenWidth = ScreenMeasureHelper.getInstance().getScreenWidth();
    private final int screenHeight = ScreenMeasureHelper.getInstance().getScreenHeight();

    /**
     * Sets the view up as SixLineActivity does and lays it out at width x height.
     */
    private static <T extends ProRecycleView> T init(T view, int width, int height, int numberNotationTrack) {
        view.setmWidth(width);
        view.setmHeight(height);
        // The shape manager is reached through static calls, so it is cleared before each doInit,
        // here and before the harbour doInit below.
        UnitShapeMananger.clearUnitShapes();
        view.doInit(EvtaTia.parse(EvtaTia.TYPE_GP5, ProRecycleViewTest.class.getResource("/gp5/song.gp5").getPath()), 0, numberNotationTrack);
        // Runs the work doInit posted to the main looper, which Robolectric holds until idled,
        // before the view is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // EXACTLY specs pin the view to width x height, so the layout matches the size given to
        // setmWidth and setmHeight.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /**
     * Each beat starts when the one before ends and right of it; inside its group it lies where
     * its measure and its place in the measure put it; a group's times are its beats'.
     */
    private static void assertBeatsInOrder(ProRecycleView view) {
        BeatShape[] beats = view.beatShapeArr;
        // Across the whole song, beats must tile time with no gap or overlap (within 1e-6) and
        // move strictly forward, while on the single line x may touch the previous beat but not go
        // back.
        for (int i = 1; i < beats.length; i++) {
            assertEquals(beats[i - 1].getEndTime(), beats[i].getStartTime(), 1e-6);
            assertTrue(beats[i].getStartTime() > beats[i - 1].getStartTime());
            assertTrue(beats[i].getPositionStartXInTotalAsSingleLine() >= beats[i - 1].getPositionEndXInTotalAsSingleLine());
        }
        for (MeasureGroupShape group : view.measureGroupShapeArr) {
            MeasureShape[] measures = group.getMeasureShapeArr();
            MeasureShape last = measures[measures.length - 1];
            // A group spans exactly from its first beat's start to its last beat's end.
            assertEquals(measures[0].getBeatShape(0).getStartTime(), group.getStartTime(), 1e-6);
            assertEquals(last.getBeatShape(last.getBeatCount() - 1).getEndTime(), group.getEndTime(), 1e-6);
            for (MeasureShape measure : measures) {
                for (BeatShape beat : measure.getBeatShapes()) {
                    // A beat's x in the group is its measure's x plus its x in the measure, within
                    // 0.01 px, and it has positive width inside the group.
                    assertEquals(measure.getPositionStartXInGroup() + beat.getPositionStartXInMeasure(),
                            beat.getPositionStartXInMeasureGroup(), 0.01);
                    assertTrue(beat.getPositionStartXInMeasureGroup() < beat.getPositionEndXInMeasureGroup());
                    assertTrue(beat.getPositionEndXInMeasureGroup() <= group.getWidth());
                }
            }
        }
    }

    @Test
    public void portraitRowsFitTheWidthAndStack() {
        ProMultipleRowRecycleView view = init(new ProMultipleRowRecycleView(RuntimeEnvironment.getApplication()),
                screenWidth, screenHeight, 0);
        MeasureGroupShape[] groups = view.measureGroupShapeArr;
        // song.gp5 plays six bars once the repeat is unrolled.
        assertEquals(6, view.getTotalMeasureCount());
        // More than one row but fewer than six, so at least one row holds two or more bars and the
        // rows must wrap.
        assertTrue(groups.length > 1 && groups.length < 6);
        int nextMeasure = 0;
        float y = 0;
        for (MeasureGroupShape group : groups) {
            // Rows take the played bars in order with no gap: each starts one after the last row's
            // end, and after the loop all six are used.
            assertEquals(nextMeasure, group.getMeasureStartIndex());
            nextMeasure = group.getMeasureEndIndex() + 1;
            assertFalse(group.isHorizontalNeedScroll());
            // Every row fits the screen width within a pixel and needs no sideways scroll.
            assertEquals(screenWidth, group.getWidth(), 1);
            // Rows stack with no gap: each starts at the sum of the heights above it.
            assertEquals(y, group.getPositionStartY(), 0.01);
            y += group.getHeight();
            // the title's band only on the first row
            assertEquals(group.getGroupIndex() == 0, group.getShapeHelper().contains(AutoShapeHelper.SHOW_TITLE));
            // the triplets' band on each row with a bar that holds one (bar 2, played twice)
            boolean tuplet = false;
            for (MeasureShape measure : group.getMeasureShapeArr()) {
                // A bar counts as holding a tuplet when its parseInfor.tupletInfor is set, as
                // EvtaTia reads it; bar 2 is played twice, so more than one row can need the band.
                tuplet |= measure.getMeasureInfor().parseInfor.tupletInfor != null;
            }
            assertEquals(tuplet, group.getShapeHelper().contains(AutoShapeHelper.SHOW_TUPLET));
        }
        assertEquals(6, nextMeasure);
        // The first child view's height is the first row's height rounded to whole pixels.
        assertEquals(Math.round(groups[0].getHeight()), view.getChildAt(0).getHeight());
        assertBeatsInOrder(view);

        // each row has the bands of its bars' marks and chords, also after a bar that has all
        // three (harbour.gp5, played 1 2 1 2 3 4 5: bar 3 has them all, bars 4 and 5 chords and
        // harmonics)
        UnitShapeMananger.clearUnitShapes();
        // harbour.gp5 is opened by a path relative to the working directory, unlike song.gp5,
        // which comes from the classpath.
        view.doInit(EvtaTia.parse(EvtaTia.TYPE_GP5, "stubs/data/harbour.gp5"), 0, 0);
        // For each row, the chord, palm-mute and harmonic bands must be present exactly when some
        // beat in that row has the mark, so a band from one row must not carry into the next.
        for (MeasureGroupShape group : view.measureGroupShapeArr) {
            boolean chord = false, palmMute = false, harmonic = false;
            for (MeasureShape measure : group.getMeasureShapeArr()) {
                for (BeatShape beat : measure.getBeatShapes()) {
                    chord |= beat.getBeatInfor().chordInfor != null;
                    for (NoteInfor note : beat.getBeatInfor().noteInforArr) {
                        palmMute |= note.isPalmMute;
                        harmonic |= note.harmonic > 0;
                    }
                }
            }
            AutoShapeHelper helper = group.getShapeHelper();
            assertEquals(chord, helper.contains(AutoShapeHelper.SHOW_CHORD_NAME));
            assertEquals(palmMute, helper.contains(AutoShapeHelper.SHOW_PALM_MUTE));
            assertEquals(harmonic, helper.contains(AutoShapeHelper.SHOW_HARMONIC));
        }
    }

    @Test
    public void landscapeLineHasOneMeasureAGroupFillingTheHeight() {
        // Width and height are swapped from the screen's, giving a landscape view whose height is
        // the screen width.
        ProSingleRowRecycleView view = init(new ProSingleRowRecycleView(RuntimeEnvironment.getApplication()),
                screenHeight, screenWidth, -1);
        MeasureGroupShape[] groups = view.measureGroupShapeArr;
        // One group for each played bar, six in all.
        assertEquals(6, groups.length);
        for (int i = 0; i < groups.length; i++) {
            // Group i holds exactly measure i and nothing else.
            assertEquals(Arrays.asList(view.measureShapeArr[i]), Arrays.asList(groups[i].getMeasureShapeArr()));
            // the bands added after measureScale (chords, lyrics, marks, tuplets) still fill the height
            assertEquals(screenWidth, groups[i].getShapeHelper().getTotalHeight(), 0.5);
            // Groups sit end to end on the single line: group i starts where measure i - 1 ends,
            // and the first starts at 0.
            assertEquals(i == 0 ? 0 : view.measureShapeArr[i - 1].getPositionEndXInTotalAsSingleLine(),
                    groups[i].getPositionStartXInTotalAsSingleLine(), 0.01);
        }
        // The first child view is as wide as its group, rounded.
        assertEquals(Math.round(groups[0].getWidth()), view.getChildAt(0).getWidth());
        assertBeatsInOrder(view);
    }

    @Test
    public void playPositionIsFoundByTime() {
        ProRecycleView view = init(new ProMultipleRowRecycleView(RuntimeEnvironment.getApplication()),
                screenWidth, screenHeight, -1);
        BeatShape[] beats = view.beatShapeArr;
        for (BeatShape beat : beats) {
            // A time a quarter of the way into each beat lands on that beat: the playing time
            // snaps to the beat's start, and the selected measure becomes the beat's measure.
            view.searchPlayBeatIndexByTime(beat.getStartTime() + (beat.getEndTime() - beat.getStartTime()) / 4);
            assertEquals(beat.getStartTime(), view.getPlayingTime(), 1e-6);
            assertEquals(beat.getMeasureIndex(), view.getCurrentSelectedMeaureIndex());
        }
        // nearer the next beat's start than this one's
        view.searchPlayBeatIndexByTime(beats[3].getEndTime() - 1);
        assertEquals(beats[4].getStartTime(), view.getPlayingTime(), 1e-6);
        // At double speed the reported playing time is halved, so it becomes beat 4's start
        // divided by 2.
        view.doChangeSpeed(2);
        assertEquals(beats[4].getStartTime() / 2, view.getPlayingTime(), 1e-6);
        // Total time is the last beat's end, rounded to a whole number.
        assertEquals(Math.round(beats[beats.length - 1].getEndTime()), view.getTotalTime());
    }

    @Test
    public void repeatRangeAndTappedBeats() {
        ProMultipleRowRecycleView view = init(new ProMultipleRowRecycleView(RuntimeEnvironment.getApplication()),
                screenWidth, screenHeight, -1);
        final List<Integer> tapped = new ArrayList<>();
        view.setOnItemSelecteListener((beat, index, x, y) -> tapped.add(index));
        // setRepeatEndIndex(3) moves the end set by openRepeatMode(1, 2), so the selection covers
        // measures 1 to 3, with the start flag on 1 and the end flag on 3, and playback moves to
        // the first beat of measure 1.
        view.openRepeatMode(1, 2);
        view.setRepeatEndIndex(3);
        for (int i = 0; i < view.measureShapeArr.length; i++) {
            MeasureShape measure = view.measureShapeArr[i];
            assertEquals(i >= 1 && i <= 3, measure.isSelected());
            assertEquals(i == 1, measure.isSelectedStart());
            assertEquals(i == 3, measure.isSelectedEnd());
        }
        assertTrue(view.measureShapeArr[1].getBeatShape(0).isPlaying());

        // a tap on the third beat of the first row, where its view draws it
        ProMeasureGroupShapeView row = (ProMeasureGroupShapeView) view.getChildAt(0);
        // The tap lands mid-beat at x in group coordinates and y 10, with down and up 50 ms apart.
        BeatShape beat = row.getMeasureGroupShape().getMeasureShapeArr()[0].getBeatShape(2);
        float x = (beat.getPositionStartXInMeasureGroup() + beat.getPositionEndXInMeasureGroup()) / 2;
        row.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        row.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
        // The listener gets the beat's index once, and the tapped beat becomes the playing one,
        // with the playing time at its start.
        assertEquals(Arrays.asList(beat.getBeatIndex()), tapped);
        assertTrue(beat.isPlaying());
        assertEquals(beat.getStartTime(), view.getPlayingTime(), 1e-6);

        // a sideways drag that drifts down to the left is left to the row, not scrolled by the list
        view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        // The move is 70 px left and 20 px down, mostly sideways, so the list does not take the
        // gesture.
        assertFalse(view.onInterceptTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 130, 120, 0)));

        // Closing repeat mode clears the selection and both end flags on every measure.
        view.closeRepeatMode();
        for (MeasureShape measure : view.measureShapeArr) {
            assertFalse(measure.isSelected() || measure.isSelectedStart() || measure.isSelectedEnd());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawnRowShowsEachFretNumberOnItsString() {
        // Native graphics mode makes row.draw paint real pixels into the bitmap, which the loop
        // below reads.
        ProMultipleRowRecycleView view = init(new ProMultipleRowRecycleView(RuntimeEnvironment.getApplication()),
                screenWidth, screenHeight, 0);
        ProMeasureGroupShapeView row = (ProMeasureGroupShapeView) view.getChildAt(0);
        // The first row is drawn into a bitmap of its own size, so bitmap x and y are row
        // coordinates.
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));

        AutoShapeHelper helper = row.getMeasureGroupShape().getShapeHelper();
        // One unit is the helper's measured height; the staff keeps 1.5 units above the first
        // string and 1.5 below the sixth, and the five gaps between the six strings share the
        // rest.
        float unit = helper.getMeasuredHeight();
        float gap = (helper.getHeight(AutoShapeHelper.SHOW_STAFF) - 3 * unit) / 5;
        // the first bar: a C chord, a rest (its mark crosses the middle strings), a palm-muted note
        // and a harmonic
        MeasureShape measure = row.getMeasureGroupShape().getMeasureShapeArr()[0];
        for (BeatShape beat : measure.getBeatShapes()) {
            // Rest beats are skipped, since a rest's mark would darken strings that have no note.
            if (beat.getBeatInfor().noteInforArr.isEmpty()) {
                continue;
            }
            // Indexed by string number 1 to 6, so slot 0 stays unused.
            boolean[] played = new boolean[7];
            for (NoteInfor note : beat.getBeatInfor().noteInforArr) {
                played[note.string] = true;
            }
            for (int string = 1; string <= 6; string++) {
                // For example, with unit 10 and gap 20, string 1 sits 15 below the staff's top and
                // string 6 sits at 15 + 5 × 20 = 115.
                int y = Math.round(helper.getOffsetY(AutoShapeHelper.SHOW_STAFF) + 1.5f * unit + gap * (string - 1));
                // darker than the grey string lines, on them or a pixel off, in the beat's least width
                boolean dark = false;
                // Scans from the beat's start across baseBeatWidth, the least width a beat gets,
                // so a fret number drawn there falls inside the scan.
                for (int x = Math.round(beat.getPositionStartXInMeasureGroup());
                     x < beat.getPositionStartXInMeasureGroup() + helper.baseBeatWidth; x++) {
                    for (int pixel : new int[]{bitmap.getPixel(x, y - 1), bitmap.getPixel(x, y), bitmap.getPixel(x, y + 1)}) {
                        // A pixel counts as dark when its channels sum below 450, an average under
                        // 150, which the grey string lines stay above.
                        dark |= Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 150;
                    }
                }
                // Each string must be dark exactly where the beat plays a note on it, and the
                // failure message names the beat and string.
                assertEquals("beat " + beat.getBeatIndex() + " string " + string, played[string], dark);
            }
        }
    }
}
