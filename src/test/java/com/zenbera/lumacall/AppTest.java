/*
 * Shared base for the Robolectric tests below. An API server is held in a static field and is
 * started only when none is running, so it can serve several tests. Before each test the device
 * gets a fixed Android ID and the app's preferences are opened. The helpers have to run in order:
 * verify drives the provisioning form, startService builds the service from the intent the app
 * asked Android to start, and console opens the console screen from the intent the provisioning
 * screen sent. waitFor polls the main looper until work done on other threads shows up.
 */
package com.zenbera.lumacall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import webapi.ApiServer;

/** The host's part: the API stand-in up, a device id, the service Android was asked to start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so it outlives one test; a test that stops it and sets it to null gets a new server
     * from device() at the start of the next test.
     */
    static ApiServer api;
    Application app;
    SharedPreferences prefs;
    ServiceController<LumaCallService> service;
    ActivityController<LlamadasActivity> console;

    @Before
    public void device() throws Exception {
        if (api == null) {
            api = ApiServer.start();
        }
        app = RuntimeEnvironment.getApplication();
        // ProvisioningTest expects the stored device id to equal this value, so the two must
        // change together.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-test-1");
        prefs = app.getSharedPreferences(LumaConfig.PREFS_NAME, 0);
    }

    @After
    public void stopService() {
        // Destroys only a service this test started that still reports a live instance, so tests
        // that never started one, or whose service already went away, skip this.
        if (service != null && LumaCallService.getInstance() != null) {
            service.destroy();
        }
    }

    /** Types the number on the provisioning form, presses Verificar and waits for the reply. */
    MainActivity verify(String celular) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.etPhone)).setText(celular);
        main.findViewById(R.id.btnVerify).performClick();
        // Either outcome ends the wait: the screen finishing on success, or the progress bar no
        // longer visible after an error reply.
        waitFor(() -> main.isFinishing() || main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return main;
    }

    LumaCallService startService(Intent intent) {
        // Robolectric does not start requested services by itself, so the service is created here
        // and given one start command with flags 0 and start id 1.
        service = Robolectric.buildService(LumaCallService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** Provisions the number, starts the service and opens the console, as the app asks. */
    LlamadasActivity console(String celular) {
        MainActivity main = verify(celular);
        // getNextStartedService returns the intent the provisioning screen sent, so the service
        // starts with the same extras the app passes.
        startService(shadowOf(app).getNextStartedService());
        console = Robolectric.buildActivity(LlamadasActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> text(console.get(), R.id.tvEstadoSip).startsWith("En Línea"));
        return console.get();
    }

    boolean sent(String key, String value) {
        // Holds the list's lock while scanning, so nothing that locks the same list can change it
        // during the loop.
        synchronized (api.requests) {
            for (Map<String, String> form : api.requests) {
                if (value.equals(form.get(key))) {
                    return true;
                }
            }
        }
        return false;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper while the app's threads work, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, because the awaited work runs on real
        // background threads.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each round runs main-looper tasks due within 100 ms, then sleeps 20 ms so the other
            // threads can move on.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it; the loop keeps going until
                // the condition or the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // A final idle delivers whatever the last round posted, so the assertion sees the settled
        // state.
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
