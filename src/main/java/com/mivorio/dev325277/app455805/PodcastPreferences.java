package com.mivorio.dev325277.app455805;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    // The stream_type setting (a StreamType name), STREAM when unset.
    static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
