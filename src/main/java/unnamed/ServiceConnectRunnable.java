package unnamed;

import androidx.activity.ReportFullyDrawnExecutorImpl;

import com.zenbera.lumacall.LumaCallService;

/**
 * Kind 3: runs the fully-drawn executor's pending runnable once and clears it. Kind 8: starts the
 * service's Linphone core (posted on the SIP thread).
 */
public final class ServiceConnectRunnable implements Runnable {
    private final Object target;
    private final byte kind;

    public ServiceConnectRunnable(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) {
            ReportFullyDrawnExecutorImpl executor = (ReportFullyDrawnExecutorImpl) target;
            Runnable pending = executor.currentRunnable;
            if (pending != null) {
                pending.run();
            }
            executor.currentRunnable = null;
        } else {
            LumaCallService.startLinphoneCore((LumaCallService) target);
        }
    }
}
