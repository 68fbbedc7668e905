/*
 * Holds the timing and layout values that every drawn unit shares. The helper is fixed when the
 * object is constructed. The start and end times, the x and y ranges and the base width are each
 * filled in later through their own setters. Nothing checks these values against one another, so
 * callers must set both ends of each range themselves.
 */
package me.evtatia.app.player.decorate;

/**
 * What beats, measures and measure groups share: the helper whose bands they are drawn in, their
 * times in ms, their x on the song laid out as one line, their y and their least width.
 */
public abstract class UnitShape {
    /**
     * Set once in the constructor with no null check, and subclasses read it directly.
     */
    protected final AutoShapeHelper shapeHelper;
    /**
     * Stays 0 until setStartTime runs, because a double field defaults to zero; the same holds for
     * every other value below.
     */
    private double startTime;
    private double endTime;
    /**
     * The start and end x are set separately and never compared, so an end below the start is
     * stored as given.
     */
    private float positionStartXInTotalAsSingleLine;
    private float positionEndXInTotalAsSingleLine;
    private float positionStartY;
    private float positionEndY;
    private float baseWidth;

    protected UnitShape(AutoShapeHelper shapeHelper) {
        this.shapeHelper = shapeHelper;
    }

    public AutoShapeHelper getShapeHelper() {
        return shapeHelper;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    public float getPositionStartXInTotalAsSingleLine() {
        return positionStartXInTotalAsSingleLine;
    }

    public void setPositionStartXInTotalAsSingleLine(float positionStartXInTotalAsSingleLine) {
        this.positionStartXInTotalAsSingleLine = positionStartXInTotalAsSingleLine;
    }

    public float getPositionEndXInTotalAsSingleLine() {
        return positionEndXInTotalAsSingleLine;
    }

    public void setPositionEndXInTotalAsSingleLine(float positionEndXInTotalAsSingleLine) {
        this.positionEndXInTotalAsSingleLine = positionEndXInTotalAsSingleLine;
    }

    public float getPositionStartY() {
        return positionStartY;
    }

    public void setPositionStartY(float positionStartY) {
        this.positionStartY = positionStartY;
    }

    public void setPositionEndY(float positionEndY) {
        this.positionEndY = positionEndY;
    }

    public float getBaseWidth() {
        return baseWidth;
    }

    public void setBaseWidth(float baseWidth) {
        this.baseWidth = baseWidth;
    }
}
