package androidx.lifecycle;

import unnamed.LifecycleHandle;
import unnamed.LifecycleState;

/** Stand-in for AndroidX's LifecycleRegistry: b is the current state. */
public class a implements LifecycleHandle {
    public LifecycleState b = LifecycleState.INITIALIZED;
}
