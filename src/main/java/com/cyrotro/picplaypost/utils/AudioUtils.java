/*
 * Reads an audio item's duration, title, artist, album and embedded artwork into a SongInfo
 * through a MediaMetadataRetriever, and returns null instead of throwing when the source or its
 * duration can't be read.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.cyrotro.picplaypost.bo.SongInfo;

import timber.log.Timber;

public class AudioUtils {

    public AudioUtils() {
        Timber.tag("AudioUtils");
    }

    /**
     * Reads the metadata of an audio file.
     *
     * @param uri: Uri object of an audio file
     * @return the song info, or null if the metadata could not be read
     */
    public SongInfo readSongInfo(Context context, Uri uri) {
        SongInfo songInfo = new SongInfo();
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

        try {
            metaRetriever.setDataSource(context, uri);

            // A missing duration makes parseInt throw, so such a file yields null rather than a
            // SongInfo without a duration.
            int duration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            String songName = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artistName = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String albumName = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            byte[] artwork = metaRetriever.getEmbeddedPicture();

            songInfo.setDuration(duration);
            songInfo.setTitle(songName);
            songInfo.setArtist(artistName);
            songInfo.setAlbum(albumName);
            songInfo.setArtwork(artwork);
            songInfo.setUri(uri);
            return songInfo;
        } catch (Exception ex) {
            Timber.e(ex, "Failed to get song info");
        } finally {
            // Runs on both paths after the result is chosen, so the retriever is freed even on
            // success; a failure to release is only logged and doesn't replace the result.
            try {
                metaRetriever.release();
            } catch (Exception ex) {
                Timber.e(ex, "Failed to release metadata retriever");
            }
        }
        return null;
    }
}
