/*
 * Holds a song's tags, duration, file path and Uri, artwork bytes, trim start and end, volume,
 * type and description, with no checks on any value. The constructor sets volume to 100 and genre
 * to an empty string. Every other field stays null or 0 until a setter is called, and type has no
 * setter.
 */
package com.cyrotro.picplaypost.bo;

import android.net.Uri;

public class SongInfo {
    private String title;
    private String artist;
    private String album;
    private int duration;
    private String path;
    private Uri uri;
    /**
     * The artwork array is stored and returned by reference, so changes made by a caller show up
     * here.
     */
    private byte[] artwork;
    private int startTime;
    /**
     * No check ties endTime to startTime or duration; callers must keep the range ordered.
     */
    private int endTime;
    private String genre;
    /**
     * Starts at 100 and is stored as given, with no clamping.
     */
    private int volume;
    private int type;
    private String description;

    public SongInfo() {
        this.volume = 100;
        // Genre starts empty rather than null, unlike title, artist, album, path and description.
        this.genre = "";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public byte[] getArtwork() {
        return artwork;
    }

    public void setArtwork(byte[] artwork) {
        this.artwork = artwork;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
    
    public void setVolume(int volume){
        this.volume = volume;
    }
    
    public int getVolume(){
        return this.volume;
    }

    /**
     * The song's kind; the audio trim gives type 101 a 30-second window. Nothing sets it yet, so
     * it reads 0.
     */
    public int getType() {
        return type;
    }

    /** The line the audio trim shows under the title and artist. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
