package com.mivorio.dev325277.app455805;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on a server, given by its URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    public UrlTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads over HTTP
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // A file that can't be reached or read has no tags: all come back empty
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
