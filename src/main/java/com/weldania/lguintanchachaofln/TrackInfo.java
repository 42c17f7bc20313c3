/*
 * Reads a track's artist, album and genre, or its embedded picture, through a
 * MediaMetadataRetriever that each call opens and releases on its own, so calls share no state and
 * block the caller while the source is read. open releases the retriever and rethrows when setting
 * the source fails, and the finally blocks release it after extraction, so each retriever made
 * here gets released.
 */
package com.weldania.lguintanchachaofln;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's metadata, as the media framework reads it from the track's source.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the source's metadata, blocking: null when it has none; a RuntimeException when the
     * source cannot be read.
     */
    static TrackInfo read(String source) {
        MediaMetadataRetriever retriever = open(source);
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Null only when all three keys are missing; otherwise orEmpty turns the missing ones
            // into empty strings, so a TrackInfo from read has no null field.
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
        } finally {
            release(retriever);
        }
    }

    /** The source's embedded picture, or null, blocking. */
    static byte[] readPicture(String source) {
        MediaMetadataRetriever retriever = open(source);
        try {
            return retriever.getEmbeddedPicture();
        } finally {
            release(retriever);
        }
    }

    private static MediaMetadataRetriever open(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source, new HashMap<String, String>());
        } catch (RuntimeException e) {
            release(retriever);
            throw e;
        }
        return retriever;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String orEmpty(String value) {
        return (value != null) ? value : "";
    }
}
