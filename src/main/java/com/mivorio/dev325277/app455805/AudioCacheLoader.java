package com.mivorio.dev325277.app455805;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new audio cache map and registers the map under
 * that name (AudioCacheService.registerCache). Broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev325277.app455805.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev325277.app455805.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // Registered before LOADED is sent, since the receiver takes the map from the registry
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: an unknown status name in the file
            e.printStackTrace();
            result = "ERROR";
        }
        Intent bi = new Intent("com.mivorio.dev325277.app455805.AudioCacheLoader.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        bi.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
