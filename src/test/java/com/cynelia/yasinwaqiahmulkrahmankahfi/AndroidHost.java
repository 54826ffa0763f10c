package com.cynelia.yasinwaqiahmulkrahmankahfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part, for the tests and the example: Robolectric creates AudioCacheService and binds
 * it, creates each service that the app starts, sends the intents for AudioCacheService to the
 * running instance, delivers local broadcasts on the main looper as time passes, and records
 * the broadcasts that AudioCacheService sends.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();

    final ServiceController<AudioCacheService> controller;

    /** The service as the binder hands it back. */
    final AudioCacheService service;

    /** The helper services created so far. */
    final List<ServiceController<? extends Service>> helpers = new ArrayList<>();

    /** The broadcasts AudioCacheService sent, in order. */
    final List<Intent> broadcasts = new ArrayList<>();

    private final BroadcastReceiver recorder;

    private int startId = 1;

    @SuppressWarnings("unchecked")
    AndroidHost(final PrintStream log) throws ReflectiveOperationException {
        final IntentFilter filter = new IntentFilter();
        // Every public static BROADCAST_ field is listened to, so new actions are recorded without
        // changing this class.
        for (Field field : AudioCacheService.class.getFields()) {
            if (field.getName().startsWith("BROADCAST_")) {
                filter.addAction((String) field.get(null));
            }
        }
        // The results add CATEGORY_DEFAULT, and an intent only matches a filter that has all of
        // the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (log != null) {
                    log.println(intent.getAction() + " " + intent.getExtras());
                }
            }
        };
        // Registered before the service is created, so broadcasts sent while it starts are
        // recorded too.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, startId);
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    /** Ends the app: destroys AudioCacheService and stops recording its broadcasts. */
    void close() {
        // Destroyed before unregistering, so broadcasts it sends while stopping are still
        // recorded.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Sends an intent to the running AudioCacheService. */
    void send(final Intent intent) {
        // Each start gets a new startId, as it would on a device.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Creates the services started since the last step, then runs the main looper for 10 ms. */
    void step() throws ClassNotFoundException {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            final Class<? extends Service> type =
                    Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioCacheService.class) {
                // Intents for AudioCacheService go to the running instance instead of creating a
                // second one.
                send(started);
            } else {
                // Helper services run their work on their own worker threads, so their results
                // arrive on later steps.
                helpers.add(Robolectric.buildService(type, started).create().startCommand(0, ++startId));
            }
        }
        // Looper time is simulated. This runs broadcasts and delayed work that are due within 10
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Steps until the condition holds; fails after about ten seconds. */
    void await(final BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            // A real sleep, so that worker threads and the HTTP server can make progress. 1000 ×
            // (10 ms + a step) is about ten seconds.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Returns how many broadcasts with the action AudioCacheService sent. */
    int count(final String action) {
        return (int) broadcasts.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    /** Returns the last broadcast with the action, or null. */
    Intent last(final String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
