package com.mivorio.dev325277.app455805;

import android.app.PendingIntent;

/**
 * Operations on the items of the current audio cache, as offered by AudioCacheService.
 * Items are identified by the URI they are downloaded from.
 */
public interface CacheController {
    boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean downloadItem(String url);

    boolean deleteItem(String url);

    CacheItem getItem(String url);

    boolean hasItem(String url);

    boolean isItemCached(String url);

    String getItemPath(String url);

    void setItemProgress(String fromUrl, int progress);

    void setItemStatus(String fromUrl, CacheItem.CacheItemStatus status);

    void setItemKept(String fromUrl, boolean keep);
}
