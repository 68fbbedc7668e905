/*
 * A serializable data holder that describes one score or tab entry: its name, type, index, URLs,
 * labels, points, difficulty, chord style array and related ids. It can be filled in two ways: the
 * no-argument constructor followed by setters, or the full constructor, which fills most fields at
 * once. Neither path checks any value, so unset fields keep Java defaults. The cid can be set
 * either with setCid or with the chaining setCidValue.
 */
package com.calmetro.bangtabs.model;

import java.io.Serializable;

/**
 * Every field is a String, a primitive or an int array, so Java serialization can write an
 * instance without further work.
 */
public class GuitarProInfor implements Serializable {
    private String cid;
    private long points;
    private long toppoints;
    private String name;
    private int type;
    private int index;
    private String proUrl;
    private int track;
    private int tracks;
    private String thumb_file;
    private String mid;
    private String label1;
    private String label2;
    private String label3;
    private String label4;
    private String label5;
    private int tutorial;
    private int diff;
    private String aids;
    private boolean fromNet;
    private int melody;
    /**
     * Held by reference: the constructor, setter and getter all share the caller's array, so a
     * change made through one is seen through the others.
     */
    private int[] chord_stype;

    public String getAids() {
        return aids;
    }

    public void setAids(String aids) {
        this.aids = aids;
    }


    /**
     * Leaves every String and the array null, every number zero and fromNet false.
     */
    public GuitarProInfor() {
    }

    public int getTracks() {
        return tracks;
    }

    public void setTracks(int tracks) {
        this.tracks = tracks;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public boolean isFromNet() {
        return fromNet;
    }

    public void setFromNet(boolean fromNet) {
        this.fromNet = fromNet;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this object.
     */
    public int[] getChord_stype() {
        return chord_stype;
    }

    public void setChord_stype(int[] chord_stype) {
        this.chord_stype = chord_stype;
    }


    /**
     * Fills 18 values; cid, track, tracks and fromNet are not parameters and stay at their
     * defaults until their setters run. The parameter order does not follow the field order:
     * melody comes right after index, and points and toppoints come after diff, so positional
     * calls must follow this signature.
     */
    public GuitarProInfor(String name, int type, int index, int melody, String mid, String proUrl, String thumb_file, int tutorial, int diff, long points, long toppoints, String label1, String label2, String label3, String label4, String label5, int[] chord_stype, String aids) {
        this.points = points;
        this.toppoints = toppoints;
        this.name = name;
        this.type = type;
        this.melody = melody;
        this.index = index;
        this.mid = mid;
        this.proUrl = proUrl;
        this.thumb_file = thumb_file;
        this.tutorial = tutorial;
        this.diff = diff;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.chord_stype = chord_stype;
        this.aids = aids;
    }

    public int getMelody() {
        return melody;
    }

    public void setMelody(int melody) {
        this.melody = melody;
    }

    /**
     * Writes the same field as setCid but returns this, so it can be chained, e.g. new
     * GuitarProInfor(...).setCidValue(id).
     */
    public GuitarProInfor setCidValue(String cid) {
        this.cid = cid;
        return this;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public long getToppoints() {
        return toppoints;
    }

    public void setToppoints(long toppoints) {
        this.toppoints = toppoints;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setProUrl(String proUrl) {
        this.proUrl = proUrl;
    }

    public void setThumb_file(String thumb_file) {
        this.thumb_file = thumb_file;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setLabel1(String label1) {
        this.label1 = label1;
    }

    public void setLabel2(String label2) {
        this.label2 = label2;
    }

    public void setLabel3(String label3) {
        this.label3 = label3;
    }

    public void setLabel4(String label4) {
        this.label4 = label4;
    }

    public void setLabel5(String label5) {
        this.label5 = label5;
    }

    public void setTutorial(int tutorial) {
        this.tutorial = tutorial;
    }

    public void setDiff(int diff) {
        this.diff = diff;
    }

    /**
     * Same effect as setCidValue, without returning the object.
     */
    public void setCid(String cid) {
        this.cid = cid;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public String getProUrl() {
        return proUrl;
    }

    public String getThumb_file() {
        return thumb_file;
    }

    public String getMid() {
        return mid;
    }

    public String getLabel1() {
        return label1;
    }

    public String getLabel2() {
        return label2;
    }

    public String getLabel3() {
        return label3;
    }

    public String getLabel4() {
        return label4;
    }

    public String getLabel5() {
        return label5;
    }

    public int getTutorial() {
        return tutorial;
    }

    public int getDiff() {
        return diff;
    }

    public String getCid() {
        return cid;
    }
}
