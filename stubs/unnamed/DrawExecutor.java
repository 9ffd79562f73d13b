package unnamed;

import java.util.concurrent.Executor;

/** Stand-in for AndroidX's ReportFullyDrawnExecutor: runs the fully-drawn report on a frame. */
public interface DrawExecutor extends Executor {
}
