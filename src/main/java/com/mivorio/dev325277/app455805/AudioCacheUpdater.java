package com.mivorio.dev325277.app455805;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache other than the current one. SET_DOWNLOADED marks
 * KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered map, or else the
 * private file, a new map when there is none) and saves that cache. Broadcasts SAVED or ERROR with
 * the extras it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev325277.app455805.extra.";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.mivorio.dev325277.app455805.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setKept(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent bi = new Intent("com.mivorio.dev325277.app455805.AudioCacheUpdater.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
