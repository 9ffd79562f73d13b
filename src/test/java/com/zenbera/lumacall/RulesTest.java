/*
 * Rule-level tests that need no running console. They cover the history cap and unreadable stored
 * history, call-record defaults and the JSON round trip, contact fallbacks, and the back
 * dispatcher. The dispatcher tests use a recording OnBackInvokedDispatcher and a bare
 * LifecycleOwner to check which host handles back and when the system callback is registered or
 * removed.
 */
package com.zenbera.lumacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BackCallback;
import unnamed.FragmentHost;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void historyKeepsTheNewestFiftyAndReadsBadJsonAsEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        // Of 51 entries the newest 50 are kept, newest first: "51" at index 0 and "2" at index 49,
        // while "1" is dropped.
        for (int i = 1; i <= 51; i++) {
            HistorialManager.agregarLlamada(context, new RegistroLlamada(String.valueOf(i), "", "01/12/2026 08:00:00", true, 0));
        }
        List<RegistroLlamada> history = HistorialManager.obtenerHistorial(context);
        assertEquals(50, history.size());
        assertEquals("51", history.get(0).getNumero());
        assertEquals("2", history.get(49).getNumero());

        // "[{" cannot be parsed as JSON; reading it must give an empty list, not throw.
        context.getSharedPreferences(LumaConfig.PREFS_NAME, 0).edit().putString(LumaConfig.KEY_HISTORIAL_LLAMADAS, "[{").apply();
        assertTrue(HistorialManager.obtenerHistorial(context).isEmpty());
    }

    @Test
    public void callRecordDefaultsAndJson() throws Exception {
        // An empty object gives an empty number and outgoing direction, and the date gets only a
        // shape check: dd/dd/dddd dd:dd:dd.
        RegistroLlamada empty = RegistroLlamada.fromJson(new JSONObject());
        assertEquals("", empty.getNumero());
        assertTrue(empty.isSaliente());
        assertTrue(empty.getFechaHora().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // With no name, the label shows "Ext: " followed by the empty number and a newline.
        assertTrue(empty.getDescripcionVisual().contains("[Saliente] Ext: \n"));

        // A round trip keeps the direction and the duration of 7 seconds; with a name, the label
        // shows the name, then the number in parentheses, then the time on the next line.
        RegistroLlamada read = RegistroLlamada.fromJson(new RegistroLlamada("101", "Portería", "02/12/2026 09:00:00", false, 7).toJson());
        assertFalse(read.isSaliente());
        assertEquals(7, read.getDuracionSegundos());
        assertEquals("\u2199\ufe0f [Entrante] Portería (101)\n\ud83d\udd52 02/12/2026 09:00:00", read.getDescripcionVisual());
    }

    @Test
    public void contactDefaultsAndPropertyFallback() {
        // Null fields fall back: the name to "", the display id to the numeric id "42", and the
        // type to "Residente". When a display id such as "1100" is given, it is used instead.
        ContactoExtension contact = new ContactoExtension(42, null, null, "101", null);
        assertEquals("", contact.getNombre());
        assertEquals("42", contact.getDisplayPredio());
        assertEquals("Ext: 101 | Residente", contact.getDetalle());
        assertEquals("1100", new ContactoExtension(42, "1100", "Ana", "101", "Propietario").getDisplayPredio());
    }

    private static final class Dispatcher implements OnBackInvokedDispatcher {
        /**
         * Records calls as strings so a test can assert both their order and the priority passed.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) {
            calls.add("register " + priority);
        }

        @Override
        public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
            calls.add("unregister");
        }
    }

    private static final class Owner implements LifecycleOwner {
        /**
         * A new LifecycleRegistry starts in INITIALIZED rather than DESTROYED, so addCallback
         * accepts this owner.
         */
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    /** A fragment host with one back stack entry, its callback registered on the dispatcher. */
    private static FragmentHost host(OnBackPressedDispatcher dispatcher, String entry) {
        // Each host gets its own dispatcher with an empty fallback; the dispatcher passed in only
        // receives host.backCallback. updateBackCallback runs after the entry is added, which
        // leaves the callback enabled.
        FragmentHost host = new FragmentHost(new OnBackPressedDispatcher(() -> { }));
        host.backStack.add(entry);
        host.fragmentStore.activeEntries.put(entry, "estado");
        host.updateBackCallback();
        dispatcher.addCallback(new Owner(), host.backCallback);
        return host;
    }

    @Test
    public void backPopsTheNewestEnabledHostElseRunsTheFallback() {
        List<String> fallback = new ArrayList<>();
        OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(() -> fallback.add("fallback"));
        FragmentHost first = host(dispatcher, "A");
        FragmentHost second = host(dispatcher, "B");

        // The newest callback (second) handles back first: entry B is popped and its stored state
        // removed. Its callback then goes off, so the next press reaches first.
        dispatcher.onBackPressed();
        assertTrue(second.backStack.isEmpty() && second.fragmentStore.activeEntries.isEmpty());
        assertEquals(List.of("A"), first.backStack);
        dispatcher.onBackPressed();
        assertTrue(first.backStack.isEmpty() && !first.backCallback.enabled);
        assertTrue(fallback.isEmpty());
        // With both back stacks empty no callback is enabled, so the fallback runs exactly once.
        dispatcher.onBackPressed();
        assertEquals(List.of("fallback"), fallback);

        Owner destroyed = new Owner();
        destroyed.registry.setCurrentState(Lifecycle.State.DESTROYED);
        BackCallback late = new BackCallback();
        // The owner is DESTROYED, so addCallback returns before attaching anything to the
        // callback.
        dispatcher.addCallback(destroyed, late);
        assertTrue(late.cancellables.isEmpty());
    }

    @Test
    public void systemCallbackIsRegisteredOnlyWhenTheEnabledStateFlips() {
        OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(() -> { });
        Dispatcher system = new Dispatcher();
        // Setting the system dispatcher before adding the host means the addCallback inside host()
        // turns the state from false to true and registers with priority 0.
        dispatcher.invokedDispatcher = system;
        BackCallback only = host(dispatcher, "A").backCallback;
        // The state has not changed, so this call adds no entry to the log.
        dispatcher.updateEnabledCallbacks();
        only.enabled = false;
        // The first run sees the disabled callback and unregisters; the second finds nothing
        // changed, so only one "unregister" is logged.
        only.cancelAction.run();
        only.cancelAction.run();
        assertEquals(List.of("register 0", "unregister"), system.calls);
    }
}
