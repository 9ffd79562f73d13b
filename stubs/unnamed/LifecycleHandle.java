package unnamed;

/** Stand-in for AndroidX's Lifecycle; androidx.lifecycle.a holds its state. */
public interface LifecycleHandle {
}
