/*
 * Holds the measures of one item of a tab view, with the item's size and place. onDraw draws the
 * title centred across the group's width, then has each measure draw itself with this group's
 * helper, so all measures share its band offsets; only the last measure is told it ends the group.
 * registBeatPlayingListener walks the measure array held at the moment it is called, so it has to
 * follow setMeasureShapeArr; a beat added later gets no listener.
 */
package me.evtatia.app.player.decorate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import me.evtatia.app.player.decorate.playerControl.OnBeatPalyStateListener;

/**
 * The measures one item of a tab view shows: a row of the multi-row view, one measure of the
 * single-row view. Its helper holds the bands of all its measures.
 */
public class MeasureGroupShape extends UnitShape {
    /**
     * Empty by default, so drawing and listener registration do nothing before measures are set.
     */
    private MeasureShape[] measureShapeArr = new MeasureShape[0];
    private int measureStartIndex;
    private int measureEndIndex;
    private int measureCount;
    private int beatCountInGroup;
    private String title;
    private boolean isHorizontalNeedScroll;
    private int groupIndex;
    private float positionStartXInGroup;
    private float positionEndXInGroup;
    /**
     * The item's width; onDraw centres the title on half of it.
     */
    private float width;
    private float height;

    public MeasureGroupShape(Context context, AutoShapeHelper shapeHelper) {
        super(shapeHelper);
    }

    /**
     * Draws the group from x 0 of its view: the title, then each measure in its bands.
     */
    public void onDraw(Canvas canvas) {
        // The title is drawn only when one is set and the helper holds the title band.
        if (title != null && shapeHelper.contains(AutoShapeHelper.SHOW_TITLE)) {
            // Bold and 3.2 height units tall, with its baseline 0.65 of the way down the title
            // band.
            Paint paint = UnitShapeMananger.getPaint(3.2f * shapeHelper.getMeasuredHeight(),
                    MeasureShape.COLOR_TEXT);
            paint.setFakeBoldText(true);
            canvas.drawText(title, width / 2, shapeHelper.getOffsetY(AutoShapeHelper.SHOW_TITLE)
                    + shapeHelper.getHeight(AutoShapeHelper.SHOW_TITLE) * 0.65f, paint);
        }
        for (int i = 0; i < measureShapeArr.length; i++) {
            // Only the last measure gets true, which lets it draw the group's closing bar line.
            measureShapeArr[i].onDraw(canvas, shapeHelper, i == measureShapeArr.length - 1);
        }
    }

    /**
     * Hands the listener to the group's beats: each calls it when its playing state changes.
     */
    public void registBeatPlayingListener(OnBeatPalyStateListener onBeatPalyStateListener) {
        // Every beat of every measure gets the same listener, which is then told which beat
        // changed its playing state.
        for (MeasureShape measureShape : measureShapeArr) {
            for (BeatShape beatShape : measureShape.getBeatShapes()) {
                beatShape.setOnBeatPalyStateListener(onBeatPalyStateListener);
            }
        }
    }

    public MeasureShape[] getMeasureShapeArr() {
        return measureShapeArr;
    }

    public void setMeasureShapeArr(MeasureShape[] measureShapeArr) {
        this.measureShapeArr = measureShapeArr;
    }

    public int getMeasureStartIndex() {
        return measureStartIndex;
    }

    public void setMeasureStartIndex(int measureStartIndex) {
        this.measureStartIndex = measureStartIndex;
    }

    public int getMeasureEndIndex() {
        return measureEndIndex;
    }

    public void setMeasureEndIndex(int measureEndIndex) {
        this.measureEndIndex = measureEndIndex;
    }

    public void setMeasureCount(int measureCount) {
        this.measureCount = measureCount;
    }

    public int getBeatCountInGroup() {
        return beatCountInGroup;
    }

    public void setBeatCountInGroup(int beatCountInGroup) {
        this.beatCountInGroup = beatCountInGroup;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isHorizontalNeedScroll() {
        return isHorizontalNeedScroll;
    }

    public void setIsHorizontalNeedScroll(boolean isHorizontalNeedScroll) {
        this.isHorizontalNeedScroll = isHorizontalNeedScroll;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public void setPositionStartXInGroup(float positionStartXInGroup) {
        this.positionStartXInGroup = positionStartXInGroup;
    }

    public void setPositionEndXInGroup(float positionEndXInGroup) {
        this.positionEndXInGroup = positionEndXInGroup;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

}
