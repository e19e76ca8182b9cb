package com.mivorio.dev325277.app455805;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches one item's details for the track information dialog off the UI thread. The screen keeps
 * the running task so that it can cancel it, and a cancelled task reports nothing. The tasks that
 * read a file's tags report them through Listener, on the UI thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private static final int[] TAG_KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};

    public interface Listener {
        /**
         * A tag the file lacks is an empty string, and so is every tag of a file that could not
         * be read.
         */
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year (the Listener's order) from the retriever's source, then
     * releases the retriever. A retriever without a source gives empty tags.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[TAG_KEYS.length];
        for (int i = 0; i < tags.length; i++) {
            String value = retriever.extractMetadata(TAG_KEYS[i]);
            tags[i] = value != null ? value : "";
        }
        try {
            retriever.release();
        } catch (IOException e) {
            // The tags are read already; a failed release loses nothing
        }
        return tags;
    }
}
