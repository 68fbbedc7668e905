/*
 * A plain song record whose public fields are set once by the constructor; the boxed Integer and
 * Boolean fields may hold null.
 */
package com.calmetro.bangtabs.model;

public class Song {
    public Boolean is_favor;

    public String id;
    public String gtp;
    public String song;
    public String artist_img;
    public String artist;
    public Integer play_count;


    public Song(String id, String gtp, String song, String artist_img, String artist,  Integer play_count,
                Boolean is_favor) {
        this.id = id;
        this.gtp = gtp;
        this.song = song;
        this.artist_img = artist_img;
        this.artist = artist;
        this.play_count = play_count;
        this.is_favor = is_favor;
    }
}
