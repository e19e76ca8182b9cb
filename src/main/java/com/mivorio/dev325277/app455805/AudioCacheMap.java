package com.mivorio.dev325277.app455805;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of the items of one audio cache, keyed by the URI each item is downloaded from. The map is
 * stored as a private JSON file (see {@link #load} and {@link #save}); its methods are synchronized
 * because the saver, loader and updater services use maps on their worker threads.
 */
public class AudioCacheMap {
    /**
     * Shared empty map, standing for "no map".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Listener told about a file deleted while the map is freed.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Told when an item's status really changes.
     */
    ItemStatusListener statusListener;
    FileDeleteListener fileDeleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    /**
     * @return True if the item is in the map and its status is not an error
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.status != CacheItem.CacheItemStatus.ERROR;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return The item's record, or CacheItem.empty() when the map does not hold it
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getItemStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * @return Directory of the downloaded files: the app's files folder on external storage
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * Chooses a path in the cache directory for a download from the URI, named after the URI's
     * last segment, that neither exists nor is the path of another item; e.g. "tune.mp3", then
     * "tune-1.mp3".
     */
    public synchronized String newTargetPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getPath();
        for (int i = 1; new File(path).exists() || isPathUsed(path, uri); ++i) {
            path = new File(getDirectory(), base + "-" + i + extension).getPath();
        }
        return path;
    }

    /**
     * Sets an item's status, adding the item if needed; the status listener is called only when
     * the status changes.
     */
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        ItemStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Marks whether the item's downloaded file is kept in the cache.
     */
    public synchronized void setKept(String key, boolean kept) {
        obtain(key).downloaded = kept;
    }

    /**
     * Takes over the state of another map: items both maps hold get the other map's status and
     * progress (the state in use now), items only the other map holds are copied.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                CacheItem mine = items.get(item.filename);
                if (mine == null) {
                    mine = obtain(item.filename);
                    mine.path = item.path;
                    mine.downloaded = item.downloaded;
                }
                mine.status = item.status;
                mine.progress = item.progress;
            }
        }
    }

    /**
     * Reads a map from the app's private file.
     *
     * @throws java.io.FileNotFoundException When there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // {"<uri>": {"path": ..., "downloaded": ..., "status": ..., "progress": ...}, ...}
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.obtain(key);
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.status = CacheItem.CacheItemStatus.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    /**
     * Writes the map to the app's private file, replacing it.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (CacheItem item : items.values()) {
                json.put(item.filename, new JSONObject().put("path", item.path).put("downloaded", item.downloaded)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // The item under the key, added when missing
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    // True if an item other than the one under the key has this path
    private boolean isPathUsed(String path, String key) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path) && !item.filename.equals(key)) {
                return true;
            }
        }
        return false;
    }
}
