package unnamed;

import com.zenbera.lumacall.LumaCallService;

/** Kind 2: the service's silent ping for one number and device. */
public final class SilentPingTask implements Runnable {
    private final String numero;
    private final String deviceId;

    public SilentPingTask(String numero, String deviceId, byte kind) {
        this.numero = numero;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        LumaCallService.pingServerSilently(numero, deviceId);
    }
}
