package com.mivorio.dev325277.app455805;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch: offline, so the playlist is built from the asset at once and the screen
 * needs no radio server. A phone-sized screen shows all five rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenTest {
    @Before
    public void setUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ServiceHost.install();
        ServiceHost.mediaForAll(600000);
    }

    @After
    public void tearDown() {
        ServiceHost.reset();
    }

    @Test
    public void launchShowsTitleControlsAndStations() {
        Radio90854 activity = Robolectric.buildActivity(Radio90854.class).setup().get();
        ServiceHost.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.Radio90854_activity_title), bar.getTitle());
        // No parent activity in the manifest: no up button
        assertNull(NavUtils.getParentActivityIntent(activity));
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Control bar: stop, one of play and pause, the title marquee and the elapsed time
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        assertTrue(activity.findViewById(R.id.stop).isShown());
        assertNotEquals(play.getVisibility(), pause.getVisibility());
        assertTrue(activity.findViewById(R.id.track_title) instanceof ScrollingTextView);
        assertTrue(((TextView) activity.findViewById(R.id.time_current)).getText().toString().matches("\\d+:\\d\\d"));

        // One row per station with its title; station 0 autoplays, so its row is the current one
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Radio90854_track_titles);
        assertEquals(5, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.item_title)).getText().toString());
            assertEquals(i == 0, row.isActivated());
        }

        // A tap on row 1 plays station 1
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceHost.get(AudioService.class).getPlayAction(), started.getAction());
        assertEquals(1, started.getIntExtra("com.mivorio.dev325277.app455805.extra.TRACK_INDEX", -1));
    }
}
