/* Stand-in for the Linphone SDK (org.linphone.core): in-process, no network, no audio. */
package org.linphone.core;

public final class AudioDevice {
    public enum Capabilities { CapabilityRecord, CapabilityPlay }

    public enum Type { Microphone, Earpiece, Speaker }

    private final Type type;
    private final Capabilities capability;

    AudioDevice(Type type, Capabilities capability) {
        this.type = type;
        this.capability = capability;
    }

    /**
     * Each device here holds a single capability, so this is an equality test. A Linphone device
     * can hold both record and play.
     */
    public boolean hasCapability(Capabilities capability) {
        return this.capability == capability;
    }

    public Type getType() {
        return type;
    }
}
