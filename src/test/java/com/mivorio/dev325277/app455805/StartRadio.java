/*
 * Starts the server before ServiceHost.install and mediaForAll, and builds the activity only
 * afterwards, so that its bindService call is answered by an AudioService that already exists.
 * Every MediaPlayer source then prepares with a fixed 600000 ms length. ServiceHost.runUntil keeps
 * delivering started intents until AudioService reports playing. The main looper is then advanced
 * so the view tree can be walked and drawn.
 */
package com.mivorio.dev325277.app455805;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches Radio90854 in Robolectric with the stand-in radio server running,
 * prints what the screen shows and writes target/radio-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRadio {
    /**
     * One server per test instance: start() starts it and tearDown stops it, even after a failed
     * assertion.
     */
    private final RadioServer server = new RadioServer(8765);

    @After
    public void tearDown() {
        // Services are destroyed and static state cleared before the server stops, so none of it
        // carries into a later test.
        ServiceHost.reset();
        server.stop();
    }

    @Test
    public void start() throws Exception {
        server.start();
        ServiceHost.install();
        ServiceHost.mediaForAll(600000);
        final Radio90854 activity = Robolectric.buildActivity(Radio90854.class).setup().get();
        // Each round pumps started intents, checks the condition and sleeps 10 ms; after 15000 ms
        // without playback the assertion fails with this message.
        assertTrue("station 0 plays", ServiceHost.runUntil(() -> ServiceHost.get(AudioService.class).isPlaying(), 15000));
        // Runs anything posted on the main looper with a delay of up to 3 s before the views are
        // read and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View decor = activity.getWindow().getDecorView();
        System.out.println("=== Radio90854 ===");
        System.out.println("action bar title: " + activity.getSupportActionBar().getTitle());
        dump(decor, "");
        // Sized from the laid-out decor view; the NATIVE graphics mode is what makes draw()
        // produce real pixels here.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target folder must already
        // exist or FileOutputStream throws.
        File png = new File("target/radio-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    // Prints each shown view that carries an id or a text, indented by depth
    private static void dump(View view, String indent) {
        // A hidden view is skipped together with its whole subtree, so a child marked VISIBLE
        // under a GONE parent is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = "";
        try {
            // Ids of zero or below, such as View.NO_ID, are not looked up at all.
            name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException e) {
            // A generated id has no name
        }
        String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
        // The quotes add two characters, so an empty TextView yields a text of length 2 and is
        // printed only if it has an id name.
        if (name.length() > 0 || text.length() > 2) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + " " + text);
        }
        if (view instanceof ViewGroup) {
            // Each level of nesting adds two spaces of indent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
