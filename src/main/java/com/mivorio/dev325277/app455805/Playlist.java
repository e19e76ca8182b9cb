package com.mivorio.dev325277.app455805;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A list of audio items with a current index and the repeat and shuffle modes that decide which
 * item comes next. Playlists are built by a PlaylistExpander and kept between runs as JSON by a
 * PlaylistFile.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum LoadMode { AUTOMATIC, MANUAL }
    // What asks for the next item: the user (MANUAL) or the end of the current track (AUTOMATIC).
    public enum Trigger { MANUAL, AUTOMATIC }

    private static Random random;

    public String id, name, title, artist, album, genre, imageUrl, assetPath, folder;
    // Class name of the activity that shows this playlist.
    public String ownerClass;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public int sortOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;
    // Indexes already played in this round of shuffle play.
    private final Set<Integer> played = new HashSet<Integer>();

    private Playlist() {
    }

    /**
     * The file holds the whole playlist, so neither the context nor the flags (the manager passes
     * 0) change what is built.
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        Playlist p = file.playlist;
        id = p.id; name = p.name; title = p.title; artist = p.artist; album = p.album; genre = p.genre;
        imageUrl = p.imageUrl; assetPath = p.assetPath; folder = p.folder; ownerClass = p.ownerClass;
        items = p.items; shuffleMode = p.shuffleMode; repeatMode = p.repeatMode; loadMode = p.loadMode;
        sortOrder = p.sortOrder; playerState = p.playerState; currentIndex = p.currentIndex;
    }

    // Sets up the shared random generator used for shuffle play.
    static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A playlist can be expanded (its links read again) only while the device is online; offline
     * the screen builds it from the asset playlist instead.
     */
    static boolean isExpandable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    // Playlists match when they have the same id, whatever their items.
    boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the next item. A completed track (AUTOMATIC) is played again under ONE_TRACK; with
     * repeat OFF play ends (-1, current index kept) after the last item, or in shuffle play once
     * every item was played. The user's next (MANUAL) and ALL_TRACKS always go on, starting a new
     * round at the end.
     */
    int next(Trigger trigger) {
        checkInitialized();
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        boolean wrap = trigger == Trigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS;
        int index;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            played.add(currentIndex);
            List<Integer> left = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                if (!played.contains(i)) {
                    left.add(i);
                }
            }
            if (left.isEmpty()) {
                played.clear();
                if (!wrap) {
                    return -1;
                }
                for (int i = 0; i < size; i++) {
                    if (i != currentIndex || size == 1) {
                        left.add(i);
                    }
                }
            }
            index = left.get(random.nextInt(left.size()));
        } else {
            index = currentIndex + 1;
            if (index >= size) {
                if (!wrap) {
                    return -1;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    // Moves back one item, from the first (or none) to the last.
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        return currentIndex;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id).put("name", name).put("title", title).put("artist", artist).put("album", album)
                .put("genre", genre).put("imageUrl", imageUrl).put("assetPath", assetPath).put("folder", folder)
                .put("ownerClass", ownerClass).put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("loadMode", loadMode.name()).put("sortOrder", sortOrder).put("playerState", playerState.name())
                .put("currentIndex", currentIndex);
        JSONArray a = new JSONArray();
        for (AudioItem item : items) {
            a.put(new JSONObject().put("title", item.title).put("uri", item.uri).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("description", item.description)
                    .put("type", item.type.name()));
        }
        return o.put("items", a);
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = o.optString("id", null); p.name = o.optString("name", null); p.title = o.optString("title", null);
        p.artist = o.optString("artist", null); p.album = o.optString("album", null); p.genre = o.optString("genre", null);
        p.imageUrl = o.optString("imageUrl", null); p.assetPath = o.optString("assetPath", null);
        p.folder = o.optString("folder", null); p.ownerClass = o.optString("ownerClass", null);
        p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
        p.sortOrder = o.getInt("sortOrder");
        p.playerState = AudioService.State.valueOf(o.getString("playerState"));
        p.currentIndex = o.getInt("currentIndex");
        p.items = readItems(o.getJSONArray("items"));
        return p;
    }

    // Items as the saved file and the asset playlist hold them; artist, album and year may be left out.
    private static List<AudioItem> readItems(JSONArray a) throws JSONException {
        List<AudioItem> list = new ArrayList<AudioItem>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            AudioItem item = new AudioItem(o.getString("title"), o.getString("uri"), o.optString("description", ""),
                    AudioItem.Type.valueOf(o.getString("type")));
            item.artist = o.optString("artist", "");
            item.album = o.optString("album", "");
            item.year = o.optString("year", "");
            list.add(item);
        }
        return list;
    }

    private static String readText(InputStream in, PlaylistFile file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((file == null || !file.isAborting()) && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * Builds a playlist either from the asset playlist (expand(Context)) or from the four track
     * arrays (expand(files, titles, descriptions, types)), where a station given as a .pls or .m3u
     * link is read into its stream entries. The manager runs the second on its worker thread and
     * may abort it from the main thread.
     */
    public static class PlaylistExpander {
        public enum ExpanderStatus {
            IDLE, EXPANDING,
            // Not entered by this expander (reading links needs no runtime permission); callers
            // treat it as a running expansion.
            CHECKING_PERMISSIONS,
            EXPANDED, ABORTED, ERROR
        }

        private final String id, title;
        public String assetPath, ownerClassName, artist, imageUrl, album, genre;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderStatus status = ExpanderStatus.IDLE;
        private volatile boolean aborted;
        private List<AudioItem> items = new ArrayList<AudioItem>();
        private Playlist playlist;

        // The playlist of a screen: its class name is the id and its title the playlist title.
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), String.valueOf(context instanceof Activity ? ((Activity) context).getTitle()
                    : context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // Reads the items of the JSON asset playlist at assetPath; an unreadable asset leaves none.
        public PlaylistExpander expand(Context context) {
            status = ExpanderStatus.EXPANDING;
            try {
                items = readItems(new JSONObject(readText(context.getAssets().open(assetPath), null)).getJSONArray("items"));
                playlist = build();
                status = ExpanderStatus.EXPANDED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                status = ExpanderStatus.ERROR;
            }
            return this;
        }

        /**
         * One item per entry of the arrays (types hold AudioItem.Type names), except that a .pls
         * or .m3u link gives one item per stream it lists. A link that cannot be read fails the
         * whole expansion, and an abort stops it between entries; both leave getPlaylist() null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            status = ExpanderStatus.EXPANDING;
            items = new ArrayList<AudioItem>();
            playlist = null;
            try {
                for (int i = 0; i < files.length && !isAborted(); i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    String path = files[i].toLowerCase();
                    if (files[i].startsWith("http") && (path.endsWith(".pls") || path.endsWith(".m3u"))) {
                        for (String stream : readLink(files[i])) {
                            items.add(new AudioItem(titles[i], stream, descriptions[i], type));
                        }
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                status = ExpanderStatus.ERROR;
                return this;
            }
            if (isAborted()) {
                status = ExpanderStatus.ABORTED;
            } else {
                playlist = build();
                status = ExpanderStatus.EXPANDED;
            }
            return this;
        }

        // The stream URLs of a PLS (FileN=url lines) or M3U (lines that are not comments) link.
        private static List<String> readLink(String link) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            List<String> streams = new ArrayList<String>();
            boolean pls = link.toLowerCase().endsWith(".pls");
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(link + ": HTTP " + conn.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (pls && line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
                        streams.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        streams.add(line);
                    }
                }
            } finally {
                conn.disconnect();
            }
            if (streams.isEmpty()) {
                throw new IOException(link + ": no streams");
            }
            return streams;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id; p.title = title; p.artist = artist; p.album = album; p.genre = genre; p.imageUrl = imageUrl;
            p.assetPath = assetPath; p.ownerClass = ownerClassName;
            p.loadMode = loadMode; p.shuffleMode = shuffleMode; p.repeatMode = repeatMode;
            p.items = new ArrayList<AudioItem>(items);
            return p;
        }

        // The expanded playlist; null before expanding and when the expansion failed or was aborted.
        public Playlist getPlaylist() {
            return playlist;
        }

        public void abort() {
            aborted = true;
        }

        public boolean isAborted() {
            return aborted;
        }
    }

    /**
     * The JSON file a playlist is kept in between runs: the write time, then the playlist with all
     * its fields, items and current index. The manager may set ABORTING from another thread while
     * the file is read or written.
     */
    public static class PlaylistFile {
        public enum FileStatus { IDLE, LOADING, LOADED, SAVING, SAVED, ABORTING, ABORTED }

        public volatile FileStatus status = FileStatus.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isAborting() {
            return status == FileStatus.ABORTING;
        }

        // Throws FileNotFoundException when there is no such private file and IOException when it is not a playlist.
        void load(Context context, String filename) throws IOException {
            status = FileStatus.LOADING;
            String text = readText(context.openFileInput(filename), this);
            if (isAborting()) {
                status = FileStatus.ABORTED;
                return;
            }
            try {
                JSONObject o = new JSONObject(text);
                playlist = fromJson(o.getJSONObject("playlist"));
                timestamp = o.getLong("timestamp");
                status = FileStatus.LOADED;
            } catch (JSONException e) {
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        // Dated now: the manager reads this time back to tell a fresh file from a stale one.
        void write(DataOutputStream out) throws IOException {
            if (isAborting()) {
                throw new IOException("Saving aborted");
            }
            timestamp = System.currentTimeMillis();
            try {
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
