/*
 * Routes back presses to the most recently added enabled callback, falls back to a runnable when
 * none is enabled, and keeps the platform back callback registered only while at least one
 * callback is enabled. addCallback ties a callback to a lifecycle and rescans the enabled state.
 * On API 33+, updateEnabledCallbacks passes any change in hasEnabledCallbacks to
 * updateBackInvokedCallbackState, which registers or unregisters onBackInvokedCallback with
 * invokedDispatcher. When a callback wins in onBackPressed, its fragment host either pops the last
 * back-stack record itself or forwards the press to its own backDispatcher.
 */
package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import unnamed.BackActionHandler;
import unnamed.BackCallback;
import unnamed.BackCallbacks;
import unnamed.BackEventHandler;
import unnamed.CallbackDeque;
import unnamed.DispatcherUpdateAction;
import unnamed.FragmentHost;
import unnamed.ProgressBackCallbacks;

/**
 * Keeps back callbacks in order; runnable fallbackOnBackPressed runs when no callback is enabled.
 */
public final class OnBackPressedDispatcher {
    public final Runnable fallbackOnBackPressed;
    public final CallbackDeque onBackPressedCallbacks;
    /**
     * While this is null, updateBackInvokedCallbackState does nothing, so the platform callback
     * can be registered only after it is set.
     */
    public OnBackInvokedDispatcher invokedDispatcher;
    public OnBackInvokedCallback onBackInvokedCallback;
    /**
     * Mirrors whether onBackInvokedCallback is currently registered with invokedDispatcher, so
     * register and unregister calls stay paired.
     */
    public boolean backInvokedCallbackRegistered;
    /**
     * Cached result of the last updateEnabledCallbacks scan; the new scan is compared with it so
     * the platform callback is touched only on a change.
     */
    public boolean hasEnabledCallbacks;
    public BackCallback inProgressCallback;

    public OnBackPressedDispatcher(Runnable runnable) {
        this.fallbackOnBackPressed = runnable;
        this.onBackPressedCallbacks = new CallbackDeque();
        OnBackInvokedCallback onBackPressedCallback;
        // The system back callback exists only on API 33+. On 34+ it also receives started,
        // progressed and cancelled events; on 33 only the invoke. Below 33,
        // onBackInvokedCallback stays null.
        if (Build.VERSION.SDK_INT >= 33) {
            if (Build.VERSION.SDK_INT >= 34) {
                BackEventHandler startedHandler = new BackEventHandler(this, (byte) 0);
                BackEventHandler progressedHandler = new BackEventHandler(this, (byte) 1);
                BackActionHandler invokedHandler = new BackActionHandler(this, (byte) 0);
                BackActionHandler cancelledHandler = new BackActionHandler(this, (byte) 1);
                onBackPressedCallback = ProgressBackCallbacks.INSTANCE.createCallback(startedHandler, progressedHandler, invokedHandler, cancelledHandler);
            } else {
                BackActionHandler invokedHandler = new BackActionHandler(this, (byte) 2);
                onBackPressedCallback = BackCallbacks.INSTANCE.createCallback(invokedHandler);
            }
            this.onBackInvokedCallback = onBackPressedCallback;
        }
    }

    /**
     * Returns without attaching anything when the owner's lifecycle is already DESTROYED.
     * Otherwise the callback gets a cancellable bound to this dispatcher and lifecycle, and the
     * enabled state is rescanned before cancelAction is assigned.
     */
    public final void addCallback(LifecycleOwner lifecycleOwner, BackCallback onBackPressedCallback) {
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        onBackPressedCallback.cancellables.add(new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback));
        updateEnabledCallbacks();
        onBackPressedCallback.cancelAction = new DispatcherUpdateAction(this, (byte) 0);
    }

    /**
     * Walks from the last added callback backwards; the first enabled one handles back, so newer
     * callbacks win. With none enabled, fallbackOnBackPressed runs.
     */
    public final void onBackPressed() {
        CallbackDeque callbacks = this.onBackPressedCallbacks;
        // Starting the iterator at count puts it past the last element, so previous() walks from
        // newest to oldest. With three callbacks where only the first and third are enabled, the
        // third is chosen.
        ListIterator listIterator = callbacks.listIterator(callbacks.count);
        BackCallback onBackPressedCallback = null;
        while (true) {
            if (!listIterator.hasPrevious()) {
                break;
            }
            BackCallback candidate = (BackCallback) listIterator.previous();
            if (candidate.enabled) {
                onBackPressedCallback = candidate;
                break;
            }
        }
        // inProgressCallback is cleared before handling, whichever branch runs.
        this.inProgressCallback = null;
        if (onBackPressedCallback != null) {
            FragmentHost host = onBackPressedCallback.fragmentManager;
            host.runPendingActions(true);
            // If the host's own back callback is disabled, the press is handed to
            // host.backDispatcher instead of being handled here.
            if (host.backCallback.enabled) {
                host.runPendingActions(false);
                host.prepareActions(true);
                ArrayList records = host.pendingRecords;
                ArrayList pops = host.pendingPops;
                if (host.backStack != null) {
                    // last is -1 for an empty back stack; then nothing is popped, but
                    // updateBackCallback still runs.
                    int last = host.backStack.size() - 1;
                    if (last >= 0) {
                        records.add(host.backStack.remove(last));
                        pops.add(true);
                        // finishExecuting sits in finally, so it is reached even when
                        // executeRecords throws.
                        host.executing = true;
                        try {
                            host.executeRecords(records, pops);
                        } finally {
                            host.finishExecuting();
                        }
                    }
                }
                // After the pop, every null value is removed from fragmentStore.activeEntries
                // through its values view, which also drops the matching map keys.
                host.updateBackCallback();
                ((HashMap) host.fragmentStore.activeEntries).values().removeAll(Collections.singleton(null));
                return;
            }
            host.backDispatcher.onBackPressed();
            return;
        }
        // Reached only when no callback in the deque is enabled, including when the deque is
        // empty.
        this.fallbackOnBackPressed.run();
    }

    /**
     * Needs both invokedDispatcher and onBackInvokedCallback to be non-null. Below API 33 the
     * callback is never created, so this method does nothing there.
     */
    public final void updateBackInvokedCallbackState(boolean enabled) {
        OnBackInvokedDispatcher onBackInvokedDispatcher = this.invokedDispatcher;
        if (onBackInvokedDispatcher != null) {
            OnBackInvokedCallback onBackInvokedCallback = this.onBackInvokedCallback;
            if (onBackInvokedCallback != null) {
                boolean registered = this.backInvokedCallbackRegistered;
                BackCallbacks backCallbacks = BackCallbacks.INSTANCE;
                // Acts only on a change against backInvokedCallbackRegistered, so the system
                // callback is never registered twice or unregistered when absent. It registers
                // with priority 0.
                if (enabled && !registered) {
                    backCallbacks.register(onBackInvokedDispatcher, 0, onBackInvokedCallback);
                    this.backInvokedCallbackRegistered = true;
                } else if (!enabled && registered) {
                    backCallbacks.unregister(onBackInvokedDispatcher, onBackInvokedCallback);
                    this.backInvokedCallbackRegistered = false;
                }
            }
        }
    }

    /**
     * Scans in insertion order and stops at the first enabled callback; an empty deque leaves
     * anyEnabled false. The platform callback changes only when the result differs from the cached
     * flag. For example, going from no enabled callbacks to one registers it, while enabling a
     * second leaves it untouched.
     */
    public final void updateEnabledCallbacks() {
        boolean previous = this.hasEnabledCallbacks;
        CallbackDeque callbacks = this.onBackPressedCallbacks;
        boolean anyEnabled = false;
        if (callbacks == null || !callbacks.isEmpty()) {
            Iterator it = callbacks.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else {
                    if (((BackCallback) it.next()).enabled) {
                        anyEnabled = true;
                        break;
                    }
                }
            }
        }
        this.hasEnabledCallbacks = anyEnabled;
        if (anyEnabled != previous && Build.VERSION.SDK_INT >= 33) {
            updateBackInvokedCallbackState(anyEnabled);
        }
    }
}
