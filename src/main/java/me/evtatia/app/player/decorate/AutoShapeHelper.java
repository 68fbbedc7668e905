package me.evtatia.app.player.decorate;

import me.evtatia.app.player.uitls.ScreenMeasureHelper;

/**
 * The bands of a tab drawing and the widths its shapes take. Each show-info flag is one horizontal
 * band; a helper holds a set of flags and stacks their bands top to bottom in the fixed order of
 * BANDS. Band heights are in units of the measured height (px), the widths in units of the
 * measured width (dp, so a unit is measuredWidth * density px).
 */
public class AutoShapeHelper {
    public static final long SHOW_TOP = 32768L;
    public static final long SHOW_TITLE = 65536L;
    public static final long SHOW_CHORD_NAME = 131072L;
    public static final long SHOW_CHORD_DIAGRAM = 262144L;
    public static final long SHOW_HARMONIC = 524288L;
    public static final long SHOW_PALM_MUTE = 1048576L;
    public static final long SHOW_TEMPO = 2097152L;
    public static final long SHOW_KEY = 4194304L;
    public static final long SHOW_CAPO = 8388608L;
    public static final long SHOW_STAFF = 16777216L;
    public static final long SHOW_RHYTHM = 33554432L;
    public static final long SHOW_MEASURE_NUMBER = 67108864L;
    public static final long SHOW_TUPLET = 134217728L;
    public static final long SHOW_NUMBER_NOTATION = 268435456L;
    public static final long SHOW_LYRICS = 536870912L;
    public static final long SHOW_BOTTOM = 1073741824L;
    /**
     * Single row only: the room of the optional bands the helper does not hold, so the height that
     * measureScale filled stays filled when they are added later.
     */
    public static final long SHOW_SPARE = -2147483648L;

    private static final long[] BANDS = {SHOW_TOP, SHOW_TITLE, SHOW_CAPO, SHOW_TEMPO, SHOW_KEY,
            SHOW_CHORD_NAME, SHOW_CHORD_DIAGRAM, SHOW_NUMBER_NOTATION, SHOW_MEASURE_NUMBER,
            SHOW_HARMONIC, SHOW_PALM_MUTE, SHOW_STAFF, SHOW_RHYTHM, SHOW_TUPLET, SHOW_LYRICS,
            SHOW_BOTTOM, SHOW_SPARE};
    private static final float[] UNITS = {1, 5, 2.5f, 2.5f, 2.5f, 3, 9, 5, 2, 2, 2, 16, 4, 2, 3,
            1.5f, 0};
    private static final long OPTIONAL = SHOW_CHORD_NAME | SHOW_CHORD_DIAGRAM
            | SHOW_NUMBER_NOTATION | SHOW_HARMONIC | SHOW_PALM_MUTE | SHOW_TUPLET | SHOW_LYRICS;

    private final boolean isSingleRow;
    private long showInfor;
    private float measuredHeight;
    private final float[] offsetY = new float[BANDS.length];

    /** Room before a row's first bar line; the multi-row layout also puts it after each bar line. */
    public float measureGroupStartWidth;
    public float measureGroupEndWidth;
    /** Room after a bar line before the measure header or first beat. */
    public float measureStartWidth;
    public float measureEndWidth;
    /** The time signature after the bar line of a measure that draws its header. */
    public float measureHeadWidth;
    public float baseBeatWidth;
    public float halfBeatWidth;
    public float fullBeatWidth;
    /** A chord diagram; also the room between two beats that both draw a chord. */
    public float mChordInforWidth;
    public float mLyricDivider;
    /** One digit of numbered notation, or one of its dashes. */
    public float unitNumberNotationWidth;

    public AutoShapeHelper(boolean isSingleRow) {
        this.isSingleRow = isSingleRow;
    }

    public boolean isSingleRow() {
        return isSingleRow;
    }

    public void addShowInfor(long showInfor) {
        this.showInfor |= showInfor;
    }

    /**
     * Takes the other helper's bands too.
     */
    public void addShowInfor(AutoShapeHelper shapeHelper) {
        this.showInfor |= shapeHelper.showInfor;
    }

    public boolean contains(long showInfor) {
        return (this.showInfor & showInfor) == showInfor;
    }

    /**
     * Sets the width unit (dp) and the widths measured in it. A multi-row helper has its measures'
     * group start and measure start the same size, because its layout advances each measure by the
     * group start width and counts the measure start width in the measure's base width.
     */
    public void setMeasuredWidth(float measuredWidth) {
        float unit = measuredWidth * ScreenMeasureHelper.getInstance().getDensity();
        measureGroupStartWidth = 2 * unit;
        measureStartWidth = 2 * unit;
        measureGroupEndWidth = unit;
        measureEndWidth = unit;
        measureHeadWidth = 3 * unit;
        baseBeatWidth = 3.5f * unit;
        halfBeatWidth = 5 * unit;
        fullBeatWidth = 7 * unit;
        mChordInforWidth = 6 * unit;
        mLyricDivider = unit;
        unitNumberNotationWidth = 2.5f * unit;
    }

    public void setMeasuredHeight(float measuredHeight) {
        this.measuredHeight = measuredHeight;
    }

    public float getMeasuredHeight() {
        return measuredHeight;
    }

    /**
     * The height unit that makes this helper's bands fill height.
     */
    public float measureScale(float height) {
        return height / getTotalUnits();
    }

    /**
     * Stacks the bands held, in BANDS order from 0.
     */
    public void setMeasuredOffsetY() {
        float y = 0;
        for (int i = 0; i < BANDS.length; i++) {
            if (contains(BANDS[i])) {
                offsetY[i] = y;
                y += getUnits(i) * measuredHeight;
            }
        }
    }

    public float getTotalHeight() {
        return getTotalUnits() * measuredHeight;
    }

    /**
     * The top of a band as setMeasuredOffsetY stacked it.
     */
    public float getOffsetY(long band) {
        return offsetY[indexOf(band)];
    }

    public float getHeight(long band) {
        return getUnits(indexOf(band)) * measuredHeight;
    }

    /**
     * A beat's time from startTime in ms, played at speed: getTime(0, 6000, 2) is 3000.
     */
    public static double getTime(double startTime, double time, float speed) {
        return (time - startTime) / speed;
    }

    private float getTotalUnits() {
        float units = 0;
        for (int i = 0; i < BANDS.length; i++) {
            units += contains(BANDS[i]) ? getUnits(i) : 0;
        }
        return units;
    }

    private float getUnits(int index) {
        if (BANDS[index] != SHOW_SPARE) {
            return UNITS[index];
        }
        float units = 0;
        for (int i = 0; i < BANDS.length; i++) {
            units += (OPTIONAL & BANDS[i]) != 0 && !contains(BANDS[i]) ? UNITS[i] : 0;
        }
        return units;
    }

    private static int indexOf(long band) {
        for (int i = 0; i < BANDS.length; i++) {
            if (BANDS[i] == band) {
                return i;
            }
        }
        throw new IllegalArgumentException("no band " + band);
    }
}
