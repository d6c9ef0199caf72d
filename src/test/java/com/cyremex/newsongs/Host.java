/*
 * Stands in for the system's service handling. The constructor clears the support broadcast
 * manager, gives every media source the same duration and registers a binder for each BINDS entry,
 * taken from the instance service() later hands out. run() then alternates between idling the main
 * looper and passing each recorded service start to deliver(). deliver() sends IntentService
 * requests to a new instance and every other start to the shared one.
 */
package com.cyremex.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the system's part under Robolectric, which records service starts and binds but runs no
 * service: one instance of each long-lived service, bound and started alike; each IntentService
 * request handled by a new instance, as the system's worker would.
 */
final class Host {
    /** The bind requests the app makes: Robolectric matches them by action and component. */
    private static final Object[][] BINDS = {
            {"com.cyremex.newsongs.audio.action.START", AudioService.class},
            {"com.cyremex.newsongs.audio.action.PLAY", AudioService.class},
            {"com.cyremex.newsongs.AudioCache.action.START", AudioCacheService.class},
    };

    /**
     * Duration, in milliseconds, that every data source reports; tests wait TRACK_MILLIS + 100 to
     * get past a track's end.
     */
    static final int TRACK_MILLIS = 10_000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on first use and shared by binds and starts.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Last start id passed to onStartCommand; the first start gets 1.
     */
    private int startId;

    Host() {
        // A new process: the support library's broadcast manager starts with no receivers.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static singleton makes the next getInstance build a manager, so no
            // receiver registered under an earlier Host is still reached.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The device's decoder: every data source opens and lasts ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        for (Object[] bind : BINDS) {
            Class<? extends Service> cls = ((Class<?>) bind[1]).asSubclass(Service.class);
            Intent intent = new Intent((String) bind[0], null, app, cls);
            // onBind is called on the shared instance, so the binder the app gets and the object a
            // test reads through service() are the same.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Runs the main looper and every service request until nothing is left to do. */
    void run() {
        // Idling first lets work already posted on the main thread issue its starts before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            // A delivery can post messages or start further services, so the looper is idled again
            // before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // Each request gets its own instance, taken through create, onHandleIntent and
                // destroy on the test thread before deliver returns.
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                service((Class<? extends Service>) cls).onStartCommand(intent, 0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
