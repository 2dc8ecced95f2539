package com.cyrevik.souratealmulk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to the tests: it runs the real services for the starts
 * and binds the app records, one instance of each service, as Android would.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private int startId;

    ServiceHost() {
        // The device plays whatever it is given: a minute of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts a screen from the launcher as Android does, with the services it binds and starts. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        bindable(new Intent("com.cyrevik.souratealmulk.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(service(AudioService.class).getPlayAction(), null, app, AudioService.class));
        bindable(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, app, AudioCacheService.class));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** A bind with this intent (its action and component) connects to the real service. */
    void bindable(Intent intent) {
        Class<? extends Service> type = typeOf(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Runs every recorded start, and the starts those make in turn, without waiting for workers. */
    void deliver() {
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            service(typeOf(next)).onStartCommand(next, 0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs every recorded start and waits for the services' workers, until all is quiet. */
    void settle() {
        do {
            deliver();
            idleWorkers();
            ShadowLooper.idleMainLooper();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Settles, then waits for work off the main thread (downloads, tasks) until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        waitFor(condition, true);
    }

    /** Waits as above; without settling, a running worker is not waited for. */
    void waitFor(BooleanSupplier condition, boolean settle) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (settle) {
                settle();
            } else {
                deliver();
            }
        }
    }

    /** Ends a service, as Android does when its last client leaves. */
    void destroy(Class<? extends Service> type) {
        Service service = services.remove(type);
        if (service != null) {
            service.onDestroy();
        }
        settle();
    }

    /** Ends the services as Android does when the app goes away. */
    void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    private static void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> typeOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
