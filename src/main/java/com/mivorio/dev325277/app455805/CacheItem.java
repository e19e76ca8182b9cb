package com.mivorio.dev325277.app455805;

/**
 * Record of one item in an audio cache map.
 */
public class CacheItem {
    /**
     * Download and playback states of a cache item.
     */
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    /**
     * Key of the item: the URI it is downloaded from (the code calls it the item's file name).
     */
    public final String filename;
    /**
     * Path of the downloaded file on storage ("" when none was chosen).
     */
    public String path = "";
    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * Playback progress stored for the item.
     */
    public int progress;

    CacheItem(String filename) {
        this.filename = filename;
    }

    /**
     * @return The shared record that stands for an item that is not in the cache (not to be changed)
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
