package com.mivorio.dev325277.app455805;

/**
 * Listener told when the status of an item in an audio cache map changes.
 */
public interface ItemStatusListener {
    /**
     * @param file   Key of the item (the URI it is downloaded from)
     * @param status New status of the item
     */
    void onStatusChanged(String file, CacheItem.CacheItemStatus status);
}
