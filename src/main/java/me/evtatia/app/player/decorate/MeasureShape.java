/*
 * Holds one measure's layout state, set from outside, and draws it. onDraw paints in layers, so
 * later ones cover earlier ones: selection and playing shading, strings and bar lines, repeat
 * marks, measure number, header, and then for each beat its notes over a background patch, a rest
 * or its rhythm, marks, tuplet number, chord, lyric and numbered notation. Every y comes from the
 * helper's band offsets and height unit, so the helper's offsets must be stacked before drawing.
 * Every x is this measure's x in the group plus a beat's x in the measure.
 */
package me.evtatia.app.player.decorate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import me.evtatia.app.player.parse.covert.BeatInfor;
import me.evtatia.app.player.parse.covert.ChordInfor;
import me.evtatia.app.player.parse.covert.MeasureInfor;
import me.evtatia.app.player.parse.render.MeasureRender;

/**
 * One played measure as a tab view lays it out: its beats, times, place and repeat-range state.
 * It draws itself and its beats into its group's bands (onDraw).
 */
public class MeasureShape extends UnitShape {
    static final int COLOR_TEXT = 0xFF212121;
    static final int COLOR_MARK = 0xFF616161;
    private static final int COLOR_STRING = 0xFF9E9E9E;
    private static final int COLOR_CHORD = 0xFF0D47A1;
    private static final int COLOR_LYRIC = 0xFF37474F;
    private static final int COLOR_PLAYING = 0xFFFFD699;
    private static final int COLOR_SELECTED = 0xFFDCEBFA;
    private static final int COLOR_REPEAT = 0xFF1976D2;
    private static final int COLOR_BACKGROUND = 0xFFFFFFFF;
    /**
     * Scale degrees of the twelve semitones above the tonic, with sharps for those in between.
     */
    private static final String[] DEGREES = {"1", "#1", "2", "#2", "3", "4", "#4", "5", "#5", "6",
            "#6", "7"};
    /**
     * Key names for key signatures from -7 (seven flats) to +7 (seven sharps), indexed by key + 7.
     */
    private static final String[] KEYS = {"Cb", "Gb", "Db", "Ab", "Eb", "Bb", "F", "C", "G", "D",
            "A", "E", "B", "F#", "C#"};

    private MeasureRender measureRender;
    private MeasureInfor measureInfor;
    private BeatShape[] beatShapes;
    private int measureIndex;
    private int measureCount;
    /**
     * 0 means no capo, and then no capo text is drawn.
     */
    private byte capo;
    private boolean isNeedDrawHeader;
    /**
     * isSelected shades the measure; isSelectedStart and isSelectedEnd draw repeat marks at its
     * left and right bar line.
     */
    private boolean isSelected;
    private boolean isSelectedStart;
    private boolean isSelectedEnd;
    private boolean isStartInGroup;
    private boolean isEndInGroup;
    /**
     * Only a measure with this flag set draws its beats' numbered notation.
     */
    private boolean drawNumeration;
    private MeasureShape numberNotationMeasureShape;
    private MeasureShape preMeasureShape;
    private MeasureInfor preMeasureInfor;
    private MeasureInfor nextMeasureInfor;
    private MeasureRender preMeasureRender;
    private MeasureRender nextMeasureRender;
    /**
     * The measure's x range in its group's canvas; shading, strings and bar lines span it.
     */
    private float positionStartXInGroup;
    private float positionEndXInGroup;
    private float positionStartXInMeasure;
    private float positionEndXInMeasure;
    private float width;
    private float height;
    private float baseHeight;

    public MeasureShape(Context context, AutoShapeHelper shapeHelper) {
        super(shapeHelper);
    }

    /**
     * Draws the measure at its x in the group with the group's helper (the band offsets of its
     * row): repeat shading and the playing beat behind, then strings, bar lines, header, the
     * beats' notes, marks, rhythm, chords, numbered notation and lyrics.
     */
    public void onDraw(Canvas canvas, AutoShapeHelper helper, boolean isLastInGroup) {
        // The height unit in px; every size below is a multiple of it.
        float unit = helper.getMeasuredHeight();
        float x0 = positionStartXInGroup;
        float x1 = positionEndXInGroup;
        float staffTop = helper.getOffsetY(AutoShapeHelper.SHOW_STAFF);
        // Shading runs from the staff top to the bottom of the rhythm band, so it also covers
        // stems and beams.
        float shadeBottom = helper.getOffsetY(AutoShapeHelper.SHOW_RHYTHM)
                + helper.getHeight(AutoShapeHelper.SHOW_RHYTHM);
        // One paint is reused, with its colour and stroke changed, until a new one is fetched.
        Paint paint = UnitShapeMananger.getPaint(2.2f * unit, COLOR_SELECTED);
        if (isSelected) {
            canvas.drawRect(x0, staffTop, x1, shadeBottom, paint);
        }
        // A playing beat is shaded over its own x range, on top of any selection shade.
        for (BeatShape beat : beatShapes) {
            if (beat.isPlaying()) {
                paint.setColor(COLOR_PLAYING);
                canvas.drawRect(x0 + beat.getPositionStartXInMeasure(), staffTop,
                        x0 + beat.getPositionEndXInMeasure(), shadeBottom, paint);
            }
        }

        // A string count of 0 or 1 falls back to 6, which also keeps the division below away from
        // zero.
        int stringCount = measureInfor.stringCount > 1 ? measureInfor.stringCount : 6;
        // 1.5 units stay free above and below the outer strings. With a 16u staff band and 6
        // strings, the gap is (16 - 3) / 5 = 2.6u.
        float gap = (helper.getHeight(AutoShapeHelper.SHOW_STAFF) - 3 * unit) / (stringCount - 1);
        float firstString = staffTop + 1.5f * unit;
        float lastString = firstString + gap * (stringCount - 1);
        paint.setColor(COLOR_STRING);
        // The stroke is at least 1 px, so lines still show at small sizes.
        paint.setStrokeWidth(Math.max(1, unit / 5));
        for (int i = 0; i < stringCount; i++) {
            canvas.drawLine(x0, firstString + gap * i, x1, firstString + gap * i, paint);
        }
        paint.setColor(COLOR_TEXT);
        paint.setStrokeWidth(Math.max(1, unit / 3));
        // Every measure draws its left bar line.
        canvas.drawLine(x0, firstString, x0, lastString, paint);
        // a single row draws each measure in its own view: only the song's last bar line ends one
        if (isLastInGroup && (!helper.isSingleRow() || measureIndex == measureCount - 1)) {
            canvas.drawLine(x1, firstString, x1, lastString, paint);
        }
        // A measure that both starts and ends the range gets a mark at each end; the start mark
        // points right (direction 1), the end mark left.
        if (isSelectedStart || isSelectedEnd) {
            paint.setColor(COLOR_REPEAT);
            paint.setStrokeWidth(unit * 0.6f);
            drawRepeatMark(canvas, paint, isSelectedStart ? x0 : x1, isSelectedStart ? 1 : -1,
                    staffTop, shadeBottom);
            if (isSelectedStart && isSelectedEnd) {
                drawRepeatMark(canvas, paint, x1, -1, staffTop, shadeBottom);
            }
        }

        paint = UnitShapeMananger.getPaint(1.5f * unit, COLOR_MARK);
        if (helper.contains(AutoShapeHelper.SHOW_MEASURE_NUMBER)) {
            paint.setTextAlign(Paint.Align.LEFT);
            // The measure number is 1-based and left-aligned near the measure's left edge; the
            // paint goes back to centred text afterwards.
            canvas.drawText(String.valueOf(measureIndex + 1), x0 + unit * 0.3f,
                    textY(helper, AutoShapeHelper.SHOW_MEASURE_NUMBER, paint), paint);
            paint.setTextAlign(Paint.Align.CENTER);
        }
        // The header starts after the measure start room, the same room getNumberNotationBeatWidth
        // counts as the head.
        float headX = x0 + helper.measureStartWidth;
        if (isNeedDrawHeader) {
            drawHeader(canvas, helper, headX, (firstString + lastString) / 2, lastString - firstString);
        }

        // Counts consecutive beats that belong to a tuplet; any beat without one resets it to 0.
        int tupletCount = 0;
        for (int i = 0; i < beatShapes.length; i++) {
            BeatShape beat = beatShapes[i];
            BeatInfor beatInfor = beat.getBeatInfor();
            // The beat's centre: its start x in the measure plus half the base beat width.
            float x = x0 + beat.getPositionStartXInMeasure() + helper.baseBeatWidth / 2;
            String[] texts = beat.getNoteTexts();
            // Texts and notes share indexes, as initDrawNotesInfor built them.
            for (int j = 0; j < texts.length; j++) {
                // a harmonic's brackets in a smaller size, to keep it in the beat's width
                boolean isHarmonic = beatInfor.noteInforArr.get(j).harmonic > 0;
                paint = UnitShapeMananger.getPaint((isHarmonic ? 1.9f : 2.2f) * unit, COLOR_TEXT);
                // String numbers are clamped to 1..stringCount, so string 1 is the top line and an
                // out-of-range value lands on an outer line.
                int string = Math.min(Math.max(beatInfor.noteInforArr.get(j).string, 1), stringCount);
                float y = firstString + gap * (string - 1);
                // A patch in the beat's current background (playing, selected or white), 0.2 units
                // wider on each side than the text, hides the string line behind the fret number.
                float half = paint.measureText(texts[j]) / 2 + unit * 0.2f;
                paint.setColor(beat.isPlaying() ? COLOR_PLAYING : isSelected ? COLOR_SELECTED
                        : COLOR_BACKGROUND);
                canvas.drawRect(x - half, y - paint.getTextSize() / 2, x + half,
                        y + paint.getTextSize() / 2, paint);
                paint.setColor(COLOR_TEXT);
                // Dropping the baseline by 0.36 of the text size centres the digits on the string
                // line; textY uses the same offset.
                canvas.drawText(texts[j], x, y + paint.getTextSize() * 0.36f, paint);
            }
            // A beat with no notes draws a rest and no rhythm.
            if (texts.length == 0) {
                paint = UnitShapeMananger.getPaint(2.2f * unit, COLOR_TEXT);
                drawRest(canvas, paint, beatInfor.duration, x, firstString, lastString, gap);
            } else {
                drawRhythm(canvas, helper, beat, x, i);
            }
            paint = UnitShapeMananger.getPaint(1.5f * unit, COLOR_MARK);
            if (beat.isPalmMute() && helper.contains(AutoShapeHelper.SHOW_PALM_MUTE)) {
                canvas.drawText("P.M.", x, textY(helper, AutoShapeHelper.SHOW_PALM_MUTE, paint), paint);
            }
            if (beat.getHarmonic() > 0 && helper.contains(AutoShapeHelper.SHOW_HARMONIC)) {
                canvas.drawText(beat.getHarmonic() == 1 ? "N.H." : "A.H.", x,
                        textY(helper, AutoShapeHelper.SHOW_HARMONIC, paint), paint);
            }
            tupletCount = beatInfor.tupletInfor == null ? 0 : tupletCount + 1;
            // The tuplet number is drawn once per run of enters beats, on its middle beat. For a
            // triplet, (3 - 1) / 2 = 1, so it appears on the 2nd, 5th, ... beat of the run.
            if (tupletCount > 0 && beatInfor.tupletInfor.enters > 0
                    && helper.contains(AutoShapeHelper.SHOW_TUPLET)
                    && (tupletCount - 1) % beatInfor.tupletInfor.enters
                    == (beatInfor.tupletInfor.enters - 1) / 2) {
                canvas.drawText(String.valueOf(beatInfor.tupletInfor.enters), x,
                        textY(helper, AutoShapeHelper.SHOW_TUPLET, paint), paint);
            }
            // A chord is drawn only where the chord in force changes; drawChord checks the chord
            // bands itself.
            if (beat.getDrawChordInfor() != null) {
                drawChord(canvas, helper, beat.getDrawChordInfor(), x);
            }
            if (beat.getLyric() != null && helper.contains(AutoShapeHelper.SHOW_LYRICS)) {
                paint = UnitShapeMananger.getPaint(beat.getLyricTextSize(), COLOR_LYRIC);
                canvas.drawText(beat.getLyric(), x, textY(helper, AutoShapeHelper.SHOW_LYRICS, paint), paint);
            }
            if (drawNumeration && helper.contains(AutoShapeHelper.SHOW_NUMBER_NOTATION)) {
                // Each beat draws the numbered beats of its own range, each at that numbered
                // beat's own x rather than this beat's.
                for (int k = beat.getNumberNotationBeatStartIndexInMeasure();
                     k < beat.getNumberNotationBeatEndIndexInMeasure(); k++) {
                    drawNumberNotation(canvas, helper, beat.getNumberNotationBeatShapeArr()[k],
                            x0 + beat.getNumberNotationBeatShapeArr()[k].getPositionStartXInMeasure());
                }
            }
        }
    }

    /**
     * The baseline that centres the paint's text in a band.
     */
    private static float textY(AutoShapeHelper helper, long band, Paint paint) {
        // The band's middle plus 0.36 of the text size.
        return helper.getOffsetY(band) + helper.getHeight(band) / 2 + paint.getTextSize() * 0.36f;
    }

    private static void drawRepeatMark(Canvas canvas, Paint paint, float x, int direction,
                                       float top, float bottom) {
        // A vertical line over the shaded height, and at its top a triangle 3 stroke widths tall
        // and wide that points along direction.
        canvas.drawLine(x, top, x, bottom, paint);
        float size = paint.getStrokeWidth() * 3;
        Path path = new Path();
        path.moveTo(x, top);
        path.lineTo(x + direction * size, top + size / 2);
        path.lineTo(x, top + size);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * The time signature in the staff, and the tempo, key and capo in their bands.
     */
    private void drawHeader(Canvas canvas, AutoShapeHelper helper, float x, float centerY,
                            float staffHeight) {
        // Numerator and denominator are 0.45 of the staff's height, set above and below its
        // centre.
        Paint paint = UnitShapeMananger.getPaint(staffHeight * 0.45f, COLOR_TEXT);
        paint.setFakeBoldText(true);
        float cx = x + helper.measureHeadWidth / 2;
        canvas.drawText(String.valueOf(measureInfor.numerator), cx, centerY - staffHeight * 0.06f, paint);
        canvas.drawText(String.valueOf(measureInfor.denominator), cx, centerY + staffHeight * 0.38f, paint);
        paint = UnitShapeMananger.getPaint(1.8f * helper.getMeasuredHeight(), COLOR_TEXT);
        paint.setTextAlign(Paint.Align.LEFT);
        if (helper.contains(AutoShapeHelper.SHOW_TEMPO)) {
            // a quarter note: head and stem, then "= tempo"
            float y = textY(helper, AutoShapeHelper.SHOW_TEMPO, paint);
            float r = paint.getTextSize() * 0.22f;
            canvas.drawCircle(x + r, y - r, r, paint);
            canvas.drawLine(x + 2 * r, y - r, x + 2 * r, y - paint.getTextSize(), paint);
            canvas.drawText("= " + measureInfor.tempo, x + 3.5f * r, y, paint);
        }
        // Keys outside -7..7 have no entry in KEYS and are not written.
        if (helper.contains(AutoShapeHelper.SHOW_KEY) && Math.abs(measureInfor.key) <= 7) {
            canvas.drawText("Key " + KEYS[measureInfor.key + 7], x,
                    textY(helper, AutoShapeHelper.SHOW_KEY, paint), paint);
        }
        if (capo != 0 && helper.contains(AutoShapeHelper.SHOW_CAPO)) {
            canvas.drawText("Capo " + capo, x, textY(helper, AutoShapeHelper.SHOW_CAPO, paint), paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * A block for a whole or half rest, a zigzag for shorter ones, in the middle of the staff.
     */
    private static void drawRest(Canvas canvas, Paint paint, int duration, float x,
                                 float firstString, float lastString, float gap) {
        float middle = (firstString + lastString) / 2;
        float w = gap * 0.5f;
        // The whole rest's block sits just above the middle, the half rest's just below it, each
        // half a gap tall; a duration of 0 or less also lands here.
        if (duration <= 2) {
            float top = duration == 1 ? middle - gap / 2 : middle;
            canvas.drawRect(x - w, top, x + w, top + gap / 2, paint);
            return;
        }
        // The zigzag is stroked, and the style goes back to fill afterwards for the paint's later
        // use.
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        path.moveTo(x - w / 2, middle - gap);
        path.lineTo(x + w / 2, middle - gap / 3);
        path.lineTo(x - w / 2, middle + gap / 3);
        path.lineTo(x + w / 2, middle + gap);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The beat's stem under the staff (short for a half, none for a whole), its beams or flags
     * (one an eighth, two a sixteenth, ...; a beam joins the next beat of the measure when it has
     * them too) and its dot.
     */
    private void drawRhythm(Canvas canvas, AutoShapeHelper helper, BeatShape beat, float x, int index) {
        int duration = beat.getBeatInfor().duration;
        float unit = helper.getMeasuredHeight();
        float top = helper.getOffsetY(AutoShapeHelper.SHOW_RHYTHM);
        // The stem ends at 0.8 of the rhythm band, which leaves room under it.
        float bottom = top + helper.getHeight(AutoShapeHelper.SHOW_RHYTHM) * 0.8f;
        Paint paint = UnitShapeMananger.getPaint(2.2f * unit, COLOR_TEXT);
        paint.setStrokeWidth(Math.max(1, unit / 4));
        // Half notes stem from the band's middle and shorter notes from near its top.
        if (duration >= 2) {
            canvas.drawLine(x, duration == 2 ? (top + bottom) / 2 : top + unit * 0.3f, x, bottom, paint);
        }
        if (beat.getBeatInfor().isDotted) {
            canvas.drawCircle(x + unit * 0.7f, bottom - unit * 0.3f, unit * 0.25f, paint);
        }
        BeatShape next = index + 1 < beatShapes.length ? beatShapes[index + 1] : null;
        int levels = beamLevels(duration);
        // A rest after this beat counts 0 levels, so no beam runs into it, and the measure's last
        // beat never beams forward.
        int nextLevels = next == null || next.getNoteTexts().length == 0 ? 0
                : beamLevels(next.getBeatInfor().duration);
        paint.setStrokeWidth(unit * 0.4f);
        // Level i is 0.7i units above the stem's end. A level the next beat also has runs to that
        // beat's centre; any other level is a flag a third of the base beat width long. For
        // example, a sixteenth before an eighth joins with one beam and gets one flag.
        for (int level = 0; level < levels; level++) {
            float y = bottom - level * unit * 0.7f;
            float end = level < nextLevels ? positionStartXInGroup + next.getPositionStartXInMeasure()
                    + helper.baseBeatWidth / 2 : x + helper.baseBeatWidth / 3;
            canvas.drawLine(x, y, end, y, paint);
        }
    }

    private static int beamLevels(int duration) {
        // Counts halvings down to 8: 8 gives 1, 16 gives 2, 32 gives 3, and anything below 8 gives
        // 0.
        int levels = 0;
        for (int d = duration; d >= 8; d /= 2) {
            levels++;
        }
        return levels;
    }

    /**
     * The chord's name, and its diagram (lowest string left, four frets from firstFret, x for a
     * string not played, o for an open one) when the view draws diagrams.
     */
    private static void drawChord(Canvas canvas, AutoShapeHelper helper, ChordInfor chord, float x) {
        float unit = helper.getMeasuredHeight();
        Paint paint = UnitShapeMananger.getPaint(2.2f * unit, COLOR_CHORD);
        paint.setFakeBoldText(true);
        if (helper.contains(AutoShapeHelper.SHOW_CHORD_NAME) && chord.name != null) {
            canvas.drawText(chord.name, x, textY(helper, AutoShapeHelper.SHOW_CHORD_NAME, paint), paint);
        }
        // The diagram needs its band, and at least two strings because step divides by strings -
        // 1.
        if (!helper.contains(AutoShapeHelper.SHOW_CHORD_DIAGRAM) || chord.frets == null
                || chord.frets.length < 2) {
            return;
        }
        int strings = chord.frets.length;
        // The grid is 70% of the chord width, centred on the beat.
        float width = helper.mChordInforWidth * 0.7f;
        float left = x - width / 2;
        float step = width / (strings - 1);
        float top = helper.getOffsetY(AutoShapeHelper.SHOW_CHORD_DIAGRAM) + 2 * unit;
        float fretHeight = 1.6f * unit;
        // A first fret below 1 counts as 1, which draws the thick top line instead of a fret
        // number.
        int firstFret = Math.max(chord.firstFret, 1);
        paint = UnitShapeMananger.getPaint(1.3f * unit, COLOR_CHORD);
        paint.setStrokeWidth(Math.max(1, unit / 5));
        for (int i = 0; i < strings; i++) {
            canvas.drawLine(left + i * step, top, left + i * step, top + 4 * fretHeight, paint);
        }
        for (int i = 0; i <= 4; i++) {
            canvas.drawLine(left, top + i * fretHeight, left + width, top + i * fretHeight, paint);
        }
        if (firstFret == 1) {
            paint.setStrokeWidth(unit * 0.5f);
            canvas.drawLine(left, top, left + width, top, paint);
        } else {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.valueOf(firstFret), left - step * 0.4f,
                    top + fretHeight * 0.5f + paint.getTextSize() * 0.36f, paint);
            paint.setTextAlign(Paint.Align.CENTER);
        }
        for (int i = 0; i < strings; i++) {
            // Index 0 is drawn at the right edge and the last index at the left.
            float sx = left + (strings - 1 - i) * step;
            int fret = chord.frets[i];
            // A negative fret draws x and fret 0 draws o, both above the grid.
            if (fret <= 0) {
                canvas.drawText(fret < 0 ? "x" : "o", sx, top - unit * 0.4f, paint);
            } else if (fret - firstFret < 4) {
                canvas.drawCircle(sx, top + (fret - firstFret + 0.5f) * fretHeight,
                        Math.min(step, fretHeight) * 0.4f, paint);
            }
        }
    }

    /**
     * One beat of numbered notation: the scale degree of its highest pitch in the measure's key
     * (0 for a rest), octave dots above or below (middle C read an octave up, as guitar music is
     * written), a dash for each further unit of a half or whole note, a dot for a dotted shorter
     * one, and a line under it for each flag.
     */
    private void drawNumberNotation(Canvas canvas, AutoShapeHelper helper, BeatShape beat, float x) {
        float unit = helper.getMeasuredHeight();
        float cell = helper.unitNumberNotationWidth;
        float cx = x + cell / 2;
        float top = helper.getOffsetY(AutoShapeHelper.SHOW_NUMBER_NOTATION);
        // The digit's baseline is 3.1 units into the band, which leaves room above it for
        // high-octave dots.
        float baseline = top + 3.1f * unit;
        Paint paint = UnitShapeMananger.getPaint(2.4f * unit, COLOR_TEXT);
        int[] pitches = beat.getBeatRender().pitchArr;
        String digit = "0";
        int octave = 0;
        // A beat with no notes, or no pitches, shows 0 and no octave dots.
        if (!beat.getBeatInfor().noteInforArr.isEmpty() && pitches != null && pitches.length > 0) {
            int pitch = pitches[0];
            for (int p : pitches) {
                pitch = Math.max(pitch, p);
            }
            // Each sharp in the key moves the tonic a fifth (7 semitones); the added 12 keeps
            // negative keys in range. Key 2 gives 14 % 12 = 2, and key -1 gives -7 + 12 = 5.
            int tonic = ((7 * measureInfor.key) % 12 + 12) % 12;
            // In key 0, pitch 64 gives 64 % 12 = 4, which is "3".
            digit = DEGREES[((pitch - tonic) % 12 + 12) % 12];
            // floorDiv rounds down, so pitches below 48 + tonic give negative counts. In key 0,
            // pitch 64 gives 1 (one dot above) and pitch 45 gives floorDiv(-3, 12) = -1 (one dot
            // below).
            octave = Math.floorDiv(pitch - 48 - tonic, 12);
        }
        canvas.drawText(digit, cx, baseline, paint);
        float dot = unit * 0.22f;
        // High-octave dots stack upward, 0.6 units apart.
        for (int i = 0; i < octave; i++) {
            canvas.drawCircle(cx, top + 0.9f * unit - i * 0.6f * unit, dot, paint);
        }
        BeatInfor beatInfor = beat.getBeatInfor();
        int units = BeatShape.getNumberNotationUnits(beatInfor);
        paint.setStrokeWidth(Math.max(1, unit / 5));
        // One dash for each unit after the first: a half has one, a dotted half two and a whole
        // three.
        for (int i = 1; i < units; i++) {
            canvas.drawLine(x + cell * (i + 0.25f), baseline - unit * 0.8f,
                    x + cell * (i + 0.75f), baseline - unit * 0.8f, paint);
        }
        // A dotted half shows its dot as an extra dash, so only a quarter or shorter draws a dot.
        if (beatInfor.isDotted && beatInfor.duration >= 4) {
            canvas.drawCircle(cx + cell * 0.4f, baseline - unit * 0.5f, dot, paint);
        }
        int levels = beamLevels(beatInfor.duration);
        // One underline per flag, each 0.4 units below the last.
        for (int i = 0; i < levels; i++) {
            float y = baseline + unit * (0.4f + 0.4f * i);
            canvas.drawLine(x + cell * 0.1f, y, x + cell * 0.9f, y, paint);
        }
        // Low-octave dots go below the underlines, so they start 0.4 units lower for each level.
        for (int i = 0; i < -octave; i++) {
            canvas.drawCircle(cx, baseline + unit * (0.7f + 0.4f * levels + 0.5f * i), dot, paint);
        }
    }

    public BeatShape[] getBeatShapes() {
        return beatShapes;
    }

    public void setBeatShapes(BeatShape[] beatShapes) {
        this.beatShapes = beatShapes;
    }

    public BeatShape getBeatShape(int index) {
        return beatShapes[index];
    }

    public int getBeatCount() {
        return beatShapes.length;
    }

    public MeasureRender getMeasureRender() {
        return measureRender;
    }

    public void setMeasureRender(MeasureRender measureRender) {
        this.measureRender = measureRender;
    }

    public MeasureInfor getMeasureInfor() {
        return measureInfor;
    }

    public void setMeasureInfor(MeasureInfor measureInfor) {
        this.measureInfor = measureInfor;
    }

    public void setMeasureIndex(int measureIndex) {
        this.measureIndex = measureIndex;
    }

    public void setMeasureCount(int measureCount) {
        this.measureCount = measureCount;
    }

    public void setCapo(byte capo) {
        this.capo = capo;
    }

    /**
     * Whether the measure draws its header: time signature, tempo, key and capo.
     */
    public boolean isNeedDrawHeader() {
        return isNeedDrawHeader;
    }

    public void setIsNeedDrawHeader(boolean isNeedDrawHeader) {
        this.isNeedDrawHeader = isNeedDrawHeader;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isSelectedStart() {
        return isSelectedStart;
    }

    public void setIsSelectedStart(boolean isSelectedStart) {
        this.isSelectedStart = isSelectedStart;
    }

    public boolean isSelectedEnd() {
        return isSelectedEnd;
    }

    public void setIsSelectedEnd(boolean isSelectedEnd) {
        this.isSelectedEnd = isSelectedEnd;
    }

    public void setIsStartInGroup(boolean isStartInGroup) {
        this.isStartInGroup = isStartInGroup;
    }

    public void setIsEndInGroup(boolean isEndInGroup) {
        this.isEndInGroup = isEndInGroup;
    }

    public void setDrawNumeration(boolean drawNumeration) {
        this.drawNumeration = drawNumeration;
    }

    public void setNumberNotationMeasureShape(MeasureShape numberNotationMeasureShape) {
        this.numberNotationMeasureShape = numberNotationMeasureShape;
    }

    public void setPreMeasureShape(MeasureShape preMeasureShape) {
        this.preMeasureShape = preMeasureShape;
    }

    public void setPreMeasureInfor(MeasureInfor preMeasureInfor) {
        this.preMeasureInfor = preMeasureInfor;
    }

    public void setNextMeasureInfor(MeasureInfor nextMeasureInfor) {
        this.nextMeasureInfor = nextMeasureInfor;
    }

    public void setPreMeasureRender(MeasureRender preMeasureRender) {
        this.preMeasureRender = preMeasureRender;
    }

    public void setNextMeasureRender(MeasureRender nextMeasureRender) {
        this.nextMeasureRender = nextMeasureRender;
    }

    public float getPositionStartXInGroup() {
        return positionStartXInGroup;
    }

    public void setPositionStartXInGroup(float positionStartXInGroup) {
        this.positionStartXInGroup = positionStartXInGroup;
    }

    public float getPositionEndXInGroup() {
        return positionEndXInGroup;
    }

    public void setPositionEndXInGroup(float positionEndXInGroup) {
        this.positionEndXInGroup = positionEndXInGroup;
    }

    public void setPositionStartXInMeasure(float positionStartXInMeasure) {
        this.positionStartXInMeasure = positionStartXInMeasure;
    }

    public void setPositionEndXInMeasure(float positionEndXInMeasure) {
        this.positionEndXInMeasure = positionEndXInMeasure;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setBaseHeight(float baseHeight) {
        this.baseHeight = baseHeight;
    }
}
