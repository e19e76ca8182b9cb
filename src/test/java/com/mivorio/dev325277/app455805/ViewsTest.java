/*
 * Tests custom views and SetRingtoneService without an activity. Each scrim layout is built from
 * an attribute set, laid out at 100 by 100 and drawn into a bitmap whose pixels are compared.
 * SetRingtoneService is created once per request, and its handler runs on the test thread. Its
 * local broadcasts are collected in arrival order, so tests read them by index. tearDown drops the
 * LocalBroadcastManager singleton, so receivers registered here do not outlive the test.
 */
package com.mivorio.dev325277.app455805;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scrim layouts and the marquee view, and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from listen(); JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void tearDown() {
        // LocalBroadcastManager keeps its instance in a static field; clearing it discards
        // receivers registered by this test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void scrimLayoutsDrawOverInsetsOnly() throws Exception {
        int scrim = app.getResources().getColor(R.color.scrim);
        // Gives each layout the scrim color as its inset foreground, read back at 629 for
        // comparison.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/scrim").build();
        for (Class<?> cls : new Class<?>[]{ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            View view = (View) cls.getConstructor(Context.class, AttributeSet.class).newInstance(app, attrs);
            view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 100, 100);
            // With no insets yet nothing is painted, so pixel (50,5) stays fully transparent and
            // reads 0.
            assertEquals(cls.getSimpleName() + " before insets", 0, drawn(view).getPixel(50, 5));

            // Insets: left 8, top 10, right 6, bottom 20
            assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(view, "fitSystemWindows", ReflectionHelpers.ClassParameter.from(Rect.class, new Rect(8, 10, 6, 20))));
            Bitmap bitmap = drawn(view);
            String name = cls.getSimpleName();
            // Worked pixels for the insets: top 10 covers rows 0–9 (row 5), bottom 20 covers rows
            // 80–99 (row 85), left 8 covers columns 0–7 (column 3), and right 6 covers columns
            // 94–99 (column 96). (50,50) is content, and (9,50) lies just past the left band, so
            // that band must be exactly 8 wide.
            assertEquals(name + " top", scrim, bitmap.getPixel(50, 5));
            assertEquals(name + " bottom", scrim, bitmap.getPixel(50, 85));
            assertEquals(name + " left", scrim, bitmap.getPixel(3, 50));
            assertEquals(name + " right", scrim, bitmap.getPixel(96, 50));
            assertEquals(name + " middle", 0, bitmap.getPixel(50, 50));
            assertEquals(name + " inside left inset", 0, bitmap.getPixel(9, 50));
        }
    }

    @Test
    public void scrollingTextViewAlwaysReportsFocus() {
        // The view is created with no window, and a lost window focus is passed in; isFocused()
        // must still report true.
        ScrollingTextView view = new ScrollingTextView(app);
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void setRingtoneServiceSetsEachTypeFromAnAsset() throws Exception {
        long length;
        // The asset's byte length is read so each copy can be checked against it;
        // try-with-resources closes the descriptor.
        try (AssetFileDescriptor fd = app.getAssets().openFd("radio_clip.wav")) {
            length = fd.getLength();
        }
        // Registers before any request, because a local broadcast reaches only receivers
        // registered when it is sent.
        listen();
        AudioItem jingle = new AudioItem("Station Jingle", "radio_clip.wav", "", AudioItem.Type.ASSET);
        // Parallel arrays: index i pairs a RingtoneManager type with the folder its copy should
        // land in.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {"Ringtones", "Notifications", "Alarms"};
        // Order matters: cursor.getInt(2 + f) reads IS_RINGTONE, IS_NOTIFICATION and IS_ALARM for
        // f = 0, 1 and 2, matching the order of types.
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            handle(jingle, types[i]);
            // Each request sends one broadcast, so the i-th request's action sits at index i.
            assertEquals("com.mivorio.dev325277.app455805.SetRingtoneService.RINGTONE_SET", broadcasts.get(i));

            // The type's default is the media store entry of a copy in the type's folder
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor cursor = app.getContentResolver().query(uri, columns, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                File copy = new File(cursor.getString(0));
                assertEquals(dirs[i], copy.getParentFile().getName());
                assertEquals(length, copy.length());
                assertEquals("Station Jingle", cursor.getString(1));
                for (int f = 0; f < types.length; f++) {
                    // Only the flag of the type just set is 1; for TYPE_NOTIFICATION (i = 1) the
                    // three flags read 0, 1, 0.
                    assertEquals(f == i ? 1 : 0, cursor.getInt(2 + f));
                }
            }
        }
    }

    @Test
    public void setRingtoneServiceRefusesALiveStream() {
        listen();
        // A LIVE_STREAM item is expected to yield only an ERROR broadcast.
        handle(new AudioItem("Alpha Radio", "http://localhost:8765/alpha/", "", AudioItem.Type.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);
        assertEquals("com.mivorio.dev325277.app455805.SetRingtoneService.ERROR", broadcasts.get(0));
        // Null means no default ringtone was written by the refused request.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private void listen() {
        IntentFilter filter = new IntentFilter("com.mivorio.dev325277.app455805.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev325277.app455805.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    // Runs one request on SetRingtoneService as its worker thread would, then delivers its broadcast
    private void handle(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev325277.app455805.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev325277.app455805.SetRingtoneService.RINGTONE_TYPE", type);
        // create() runs onCreate only; calling onHandleIntent directly runs the request on this
        // thread, so it has finished before the next line.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it moves queued
        // broadcasts into the list before assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap drawn(View view) {
        // A fresh ARGB_8888 bitmap is all transparent, so any pixel the view leaves unpainted
        // reads 0.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
