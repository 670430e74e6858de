package com.soldetro.kantalagadjdoll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for the app what a device does and Robolectric does not: it hands each startService
 * intent to the named service, gives bindService the service's onBind binder, decodes audio as
 * the media player's shadow (every source lasts TRACK_MILLIS), reports its storage as mounted
 * and runs the loopers.
 */
final class Host {

    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Intent cache = new Intent("com.soldetro.kantalagadjdoll.AudioCache.action.START", null, app,
                AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        Intent player = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                service(AudioService.class).onBind(player));
    }

    /** The one running instance of the named service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Starts the launcher activity as a user would and lets it settle. */
    Audio246672 launch() {
        Audio246672 activity = Robolectric.buildActivity(Audio246672.class).setup().get();
        pump(300);
        return activity;
    }

    /** Runs the services and loopers until the condition holds, failing after ten seconds. */
    void pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            step();
        }
    }

    /** Runs the services and loopers for the given wall-clock time. */
    void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the given playback time pass on the main looper's clock. */
    void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump(50);
    }

    private void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the screen shows: each visible text, and which of the play and pause buttons shows. */
    static String screen(Audio246672 activity) {
        StringBuilder out = new StringBuilder("title: " + activity.getTitle() + "\n");
        walk(activity.getWindow().getDecorView(), out);
        out.append("play button: ").append(shown(activity, R.id.play))
                .append(", pause button: ").append(shown(activity, R.id.pause)).append('\n');
        return out.toString();
    }

    private static String shown(Audio246672 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void walk(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getId() == View.NO_ID ? "text" : view.getResources().getResourceEntryName(view.getId()))
                    .append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
