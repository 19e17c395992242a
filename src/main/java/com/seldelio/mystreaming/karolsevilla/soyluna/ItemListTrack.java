/*
 * Immutable holder for one track's id, name, URL and lyrics, set once in the constructor and read
 * through getters; being Serializable lets an ArrayList of these travel as an Intent extra, which
 * is how the tests hand the list to PlayerService.
 */
package com.seldelio.mystreaming.karolsevilla.soyluna;

import java.io.Serializable;

/**
 * One track of the list that PlayerService receives as SONGS.
 */
public class ItemListTrack implements Serializable {

    private final String trackId, trackName, trackUrl, trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
