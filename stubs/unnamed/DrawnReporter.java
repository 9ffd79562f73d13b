package unnamed;

/** Stand-in for AndroidX's FullyDrawnReporter: whether the screen has reported fully drawn. */
public final class DrawnReporter {
    public final Object lock = new Object();
    public boolean fullyDrawnReported;
}
