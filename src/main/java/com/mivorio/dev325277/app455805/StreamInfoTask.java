package com.mivorio.dev325277.app455805;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's state from its SHOUTcast server: the status page is the stream URL
 * resolved against "7.html" (http://host/alpha/ gives http://host/alpha/7.html). Any failure
 * hands back StreamMetadata.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    private final StreamInfoTask.Listener listener;

    public interface Listener {
        void onStreamInfo(StreamMetadata metadata);
    }

    public StreamInfoTask(StreamInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "7.html").openConnection();
            // SHOUTcast servers send clients that don't look like a browser the stream, not the page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return StreamMetadata.parse(scanner.hasNext() ? scanner.next() : "");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onStreamInfo(metadata);
    }
}
