package unnamed;

import androidx.activity.a;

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
            a executor = (a) target;
            Runnable pending = executor.b;
            if (pending != null) {
                pending.run();
            }
            executor.b = null;
        } else {
            LumaCallService.startLinphoneCore((LumaCallService) target);
        }
    }
}
