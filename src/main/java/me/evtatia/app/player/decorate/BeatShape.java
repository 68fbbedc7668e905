/*
 * Holds the layout state of one beat, mostly set from outside through setters. The beat derives
 * only a few values itself: its note texts, palm mute and harmonic (initDrawNotesInfor), its lyric
 * width (initLyricsBaseWidth), and the room its numbered-notation beats take
 * (getNumberNotationBeatWidth). MeasureShape.onDraw reads these values, so initDrawNotesInfor has
 * to run before drawing or the beat draws as a rest. initLyricsBaseWidth has to run on this beat
 * and on the next one before getNumberNotationBeatWidth, which reads both widths. setIsPlaying
 * reports each change of state to the listener its group registered.
 */
package me.evtatia.app.player.decorate;

import android.content.Context;

import java.util.List;

import me.evtatia.app.player.decorate.playerControl.OnBeatPalyStateListener;
import me.evtatia.app.player.parse.covert.BeatInfor;
import me.evtatia.app.player.parse.covert.ChordInfor;
import me.evtatia.app.player.parse.covert.NoteInfor;
import me.evtatia.app.player.parse.render.BeatRender;

/**
 * One played beat as a tab view lays it out: its notation and played form, its times in ms, its
 * place (x in the whole song as one line, in its group and in its measure) and its playing state.
 * MeasureShape draws it.
 */
public class BeatShape extends UnitShape {
    /**
     * The played form of the beat; drawNumberNotation reads its pitchArr.
     */
    private BeatRender beatRender;
    /**
     * The written beat (duration, dot, notes, chord, tuplet); most methods dereference it, so it
     * must be set first.
     */
    private BeatInfor beatInfor;
    private int measureIndex;
    private int beatIndex;
    /**
     * 0 marks a measure's first beat, the only beat on which getNumberNotationBeatWidth sets the
     * head supplement.
     */
    private int beatIndexInMeaure;
    private int groupIndex;
    private int beatIndexInGroup;
    private int beatCountInGroup;
    private float baseHeight;
    private float realWidth;
    private float realHeight;
    private float positionStartXInMeasureGroup;
    private float positionEndXInMeasureGroup;
    /**
     * These x values are measured from the measure's start; MeasureShape adds the measure's x in
     * the group before drawing.
     */
    private float positionStartXInMeasure;
    private float positionEndXInMeasure;
    private boolean isPlaying;
    private OnBeatPalyStateListener onBeatPalyStateListener;

    private BeatShape preBeatShape;
    private BeatShape nextBeatShape;
    private BeatInfor preBeatInfor;
    private BeatInfor nextBeatInfor;
    private BeatRender preBeatRender;
    private BeatRender nextBeatRender;
    private ChordInfor preChordInfor;
    /** The chord in force on this beat: its own or the last one before it in the measure. */
    private ChordInfor effectChordInfor;
    /** The chord drawn at this beat, when the chord in force changes here. */
    private ChordInfor drawChordInfor;

    /**
     * The lyric drawn under this beat, or null for none.
     */
    private String lyric;
    /**
     * Stays 0 until initLyricsBaseWidth runs, and is 0 for a beat without a lyric.
     */
    private float lyricWidth;
    /**
     * Set on the first numbered-notation beat of a measure when its centred lyric reaches past the
     * room before it.
     */
    private boolean needSupplementMeasureHead;
    private float measureHeadSupplementWidth;
    /**
     * The numbered-notation beats of this beat's measure; this beat covers the half-open range
     * from the start index to the end index of it.
     */
    private BeatShape[] numberNotationBeatShapeArr;
    private int numberNotationBeatStartIndexInMeasure;
    private int numberNotationBeatEndIndexInMeasure;

    /**
     * Empty until initDrawNotesInfor runs; an empty array makes MeasureShape draw a rest for the
     * beat.
     */
    private String[] noteTexts = new String[0];
    private boolean palmMute;
    /**
     * The largest harmonic kind among the notes, 0 for none; MeasureShape writes N.H. for 1 and
     * A.H. for any other positive value.
     */
    private int harmonic;

    /**
     * The context is not kept; only the helper goes to the base shape.
     */
    public BeatShape(Context context, AutoShapeHelper shapeHelper) {
        super(shapeHelper);
    }

    /**
     * The fret texts of the notes ("<12>" for a harmonic) and the beat's palm mute and harmonic.
     */
    public void initDrawNotesInfor() {
        List<NoteInfor> notes = beatInfor.noteInforArr;
        noteTexts = new String[notes.size()];
        // Text i belongs to note i, and MeasureShape relies on that order to find each text's
        // string and harmonic.
        for (int i = 0; i < noteTexts.length; i++) {
            NoteInfor note = notes.get(i);
            // For example, fret 12 with a harmonic gives "<12>", and fret 0 without one gives "0".
            noteTexts[i] = note.harmonic > 0 ? "<" + note.fret + ">" : String.valueOf(note.fret);
            // The beat is palm-muted if any of its notes is.
            palmMute |= note.isPalmMute;
            harmonic = Math.max(harmonic, note.harmonic);
        }
    }

    /**
     * The lyric's width in the paint that draws it.
     */
    public void initLyricsBaseWidth() {
        // A null lyric is 0 wide; otherwise the width comes from a paint at the same size
        // MeasureShape uses for the lyric, so the measured and drawn widths agree.
        lyricWidth = lyric == null ? 0 : UnitShapeMananger.getPaint(getLyricTextSize(), 0)
                .measureText(lyric);
    }

    public float getLyricTextSize() {
        // Lyrics are twice the height unit tall.
        return 2 * shapeHelper.getMeasuredHeight();
    }

    /**
     * The room this beat's numbered-notation beats take (a digit, plus a dash a unit for a half or
     * whole note), or the room its lyric needs when that is more. On a measure's first beat it also
     * sets the head room the first numbered-notation beat's lyric needs.
     */
    public float getNumberNotationBeatWidth(MeasureShape measureShape) {
        float width = 0;
        // Adds up the units of each numbered beat in this beat's range and multiplies by the digit
        // width; a half (2 units) and a quarter (1) give 3 widths.
        for (int k = numberNotationBeatStartIndexInMeasure; k < numberNotationBeatEndIndexInMeasure; k++) {
            width += getNumberNotationUnits(numberNotationBeatShapeArr[k].getBeatInfor())
                    * shapeHelper.unitNumberNotationWidth;
        }
        // The head is the measure start room, plus the time signature room when the header is
        // drawn. For example, with head 2u + 3u = 5u and a first lyric 14u wide, need is 7u + 1u =
        // 8u, so the supplement is 3u. Reads element 0, so the array must not be empty.
        if (beatIndexInMeaure == 0) {
            BeatShape first = numberNotationBeatShapeArr[0];
            float head = shapeHelper.measureStartWidth
                    + (measureShape.isNeedDrawHeader() ? shapeHelper.measureHeadWidth : 0);
            float need = first.getLyricWidth() / 2 + shapeHelper.mLyricDivider;
            first.setNeedSupplementMeasureHead(need > head);
            first.setMeasureHeadSupplementWidth(Math.max(0, need - head));
        }
        // The last beat has no next lyric and counts 0 for it.
        float nextLyricWidth = nextBeatShape == null ? 0 : nextBeatShape.getLyricWidth();
        // Half of this lyric plus half of the next one, plus a divider, lets the two lyrics sit
        // centred on their beats without touching. For example, lyrics of 4u and 6u need 5u + 1u =
        // 6u, which beats a notation width of 2.5u.
        return Math.max(width, (lyricWidth + nextLyricWidth) / 2 + shapeHelper.mLyricDivider);
    }

    /**
     * Units of numbered notation a beat takes: 1 for a quarter or shorter, 2 for a half (3
     * dotted), 4 for a whole.
     */
    public static int getNumberNotationUnits(BeatInfor beatInfor) {
        // Duration is the note value: 1 whole, 2 half, 4 quarter, 8 eighth. A dotted quarter or
        // anything shorter stays at 1 unit, and a value matching no case, such as 0, gives 0.
        if (beatInfor.duration >= 4) {
            return 1;
        } else if (beatInfor.duration == 2) {
            return beatInfor.isDotted ? 3 : 2;
        }
        return beatInfor.duration == 1 ? 4 : 0;
    }

    public String[] getNoteTexts() {
        return noteTexts;
    }

    public boolean isPalmMute() {
        return palmMute;
    }

    public int getHarmonic() {
        return harmonic;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * A change of the playing state is told to the listener the beat's group registered.
     */
    public void setIsPlaying(boolean isPlaying) {
        // Only a real change calls the listener, so setting the same state twice notifies once;
        // the beat passes itself as both arguments.
        boolean changed = this.isPlaying != isPlaying;
        this.isPlaying = isPlaying;
        if (changed && onBeatPalyStateListener != null) {
            onBeatPalyStateListener.onPlayingIndexChanged(this, this);
        }
    }

    public void setOnBeatPalyStateListener(OnBeatPalyStateListener onBeatPalyStateListener) {
        this.onBeatPalyStateListener = onBeatPalyStateListener;
    }

    public boolean isDrawChord() {
        return drawChordInfor != null;
    }

    public ChordInfor getDrawChordInfor() {
        return drawChordInfor;
    }

    public void setDrawChordInfor(ChordInfor drawChordInfor) {
        this.drawChordInfor = drawChordInfor;
    }

    public void setEffectChordInfor(ChordInfor effectChordInfor) {
        this.effectChordInfor = effectChordInfor;
    }

    /**
     * The chord written on this beat, or null.
     */
    public ChordInfor getChordInfor() {
        // The written chord; the effect and draw chords, set from outside, can differ from it.
        return beatInfor.chordInfor;
    }

    public void setPreChordInfor(ChordInfor preChordInfor) {
        this.preChordInfor = preChordInfor;
    }

    public BeatRender getBeatRender() {
        return beatRender;
    }

    public void setBeatRender(BeatRender beatRender) {
        this.beatRender = beatRender;
    }

    public BeatInfor getBeatInfor() {
        return beatInfor;
    }

    public void setBeatInfor(BeatInfor beatInfor) {
        this.beatInfor = beatInfor;
    }

    public int getMeasureIndex() {
        return measureIndex;
    }

    public void setMeasureIndex(int measureIndex) {
        this.measureIndex = measureIndex;
    }

    public int getBeatIndex() {
        return beatIndex;
    }

    public void setBeatIndex(int beatIndex) {
        this.beatIndex = beatIndex;
    }

    public int getBeatIndexInMeaure() {
        return beatIndexInMeaure;
    }

    public void setBeatIndexInMeaure(int beatIndexInMeaure) {
        this.beatIndexInMeaure = beatIndexInMeaure;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getBeatIndexInGroup() {
        return beatIndexInGroup;
    }

    public void setBeatIndexInGroup(int beatIndexInGroup) {
        this.beatIndexInGroup = beatIndexInGroup;
    }

    public void setBeatCountInGroup(int beatCountInGroup) {
        this.beatCountInGroup = beatCountInGroup;
    }

    public void setBaseHeight(float baseHeight) {
        this.baseHeight = baseHeight;
    }

    public void setRealWidth(float realWidth) {
        this.realWidth = realWidth;
    }

    public void setRealHeight(float realHeight) {
        this.realHeight = realHeight;
    }

    public float getPositionStartXInMeasureGroup() {
        return positionStartXInMeasureGroup;
    }

    public void setPositionStartXInMeasureGroup(float positionStartXInMeasureGroup) {
        this.positionStartXInMeasureGroup = positionStartXInMeasureGroup;
    }

    public float getPositionEndXInMeasureGroup() {
        return positionEndXInMeasureGroup;
    }

    public void setPositionEndXInMeasureGroup(float positionEndXInMeasureGroup) {
        this.positionEndXInMeasureGroup = positionEndXInMeasureGroup;
    }

    public float getPositionStartXInMeasure() {
        return positionStartXInMeasure;
    }

    public void setPositionStartXInMeasure(float positionStartXInMeasure) {
        this.positionStartXInMeasure = positionStartXInMeasure;
    }

    public float getPositionEndXInMeasure() {
        return positionEndXInMeasure;
    }

    public void setPositionEndXInMeasure(float positionEndXInMeasure) {
        this.positionEndXInMeasure = positionEndXInMeasure;
    }

    public void setPreBeatShape(BeatShape preBeatShape) {
        this.preBeatShape = preBeatShape;
    }

    public BeatShape getNextBeatShape() {
        return nextBeatShape;
    }

    public void setNextBeatShape(BeatShape nextBeatShape) {
        this.nextBeatShape = nextBeatShape;
    }

    public void setPreBeatInfor(BeatInfor preBeatInfor) {
        this.preBeatInfor = preBeatInfor;
    }

    public void setNextBeatInfor(BeatInfor nextBeatInfor) {
        this.nextBeatInfor = nextBeatInfor;
    }

    public void setPreBeatRender(BeatRender preBeatRender) {
        this.preBeatRender = preBeatRender;
    }

    public void setNextBeatRender(BeatRender nextBeatRender) {
        this.nextBeatRender = nextBeatRender;
    }

    public String getLyric() {
        return lyric;
    }

    public void setLyric(String lyric) {
        this.lyric = lyric;
    }

    public float getLyricWidth() {
        return lyricWidth;
    }

    public boolean isNeedSupplementMeasureHead() {
        return needSupplementMeasureHead;
    }

    public void setNeedSupplementMeasureHead(boolean needSupplementMeasureHead) {
        this.needSupplementMeasureHead = needSupplementMeasureHead;
    }

    public float getMeasureHeadSupplementWidth() {
        return measureHeadSupplementWidth;
    }

    public void setMeasureHeadSupplementWidth(float measureHeadSupplementWidth) {
        this.measureHeadSupplementWidth = measureHeadSupplementWidth;
    }

    public BeatShape[] getNumberNotationBeatShapeArr() {
        return numberNotationBeatShapeArr;
    }

    public void setNumberNotationBeatShapeArr(BeatShape[] numberNotationBeatShapeArr) {
        this.numberNotationBeatShapeArr = numberNotationBeatShapeArr;
    }

    public int getNumberNotationBeatStartIndexInMeasure() {
        return numberNotationBeatStartIndexInMeasure;
    }

    public void setNumberNotationBeatStartIndexInMeasure(int numberNotationBeatStartIndexInMeasure) {
        this.numberNotationBeatStartIndexInMeasure = numberNotationBeatStartIndexInMeasure;
    }

    public int getNumberNotationBeatEndIndexInMeasure() {
        return numberNotationBeatEndIndexInMeasure;
    }

    public void setNumberNotationBeatEndIndexInMeasure(int numberNotationBeatEndIndexInMeasure) {
        this.numberNotationBeatEndIndexInMeasure = numberNotationBeatEndIndexInMeasure;
    }
}
