package unnamed;

/** Stand-in for AndroidX's LifecycleOwner. */
public interface LifecycleHolder {
    LifecycleHandle getLifecycle();
}
