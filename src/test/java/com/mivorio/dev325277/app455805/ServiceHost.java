package com.mivorio.dev325277.app455805;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host: plays the Android system's part for the app's services under Robolectric, which only
 * records startService and bindService calls.
 * <ul>
 * <li>install(): in @Before; creates AudioService and answers every bindService with its binder.</li>
 * <li>get(cls): the running instance of a service, created (onCreate) on first use.</li>
 * <li>pump(): delivers each started intent (startService, startForegroundService, PendingIntent
 * sends) to its service's onStartCommand and idles the main looper, until nothing is left.</li>
 * <li>runUntil(condition, ms): pumps, letting worker threads and AsyncTasks run, until the
 * condition holds or the time is up; returns the condition's last value.</li>
 * <li>mediaForAll(durationMs): every MediaPlayer source prepares in 10 ms and lasts durationMs.</li>
 * <li>reset(): in @After; destroys the services and clears the app's static state.</li>
 * </ul>
 */
final class ServiceHost {
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private static int startId;

    private ServiceHost() {
    }

    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audioService = get(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    static void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        do {
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (app.peekNextStartedService() != null);
    }

    static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    static void mediaForAll(final int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 10));
    }

    static void reset() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Radio90854_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        try {
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            get(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
