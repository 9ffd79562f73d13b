/* Stand-in for the Linphone SDK (org.linphone.core): in-process, no network, no audio. */
package org.linphone.core;

public final class AccountParams {
    Address identity;
    Address server;
    boolean registerEnabled;
    boolean outboundProxyEnabled;

    public void setIdentityAddress(Address identity) {
        this.identity = identity;
    }

    public void setServerAddress(Address server) {
        this.server = server;
    }

    public void setRegisterEnabled(boolean enabled) {
        this.registerEnabled = enabled;
    }

    public void setOutboundProxyEnabled(boolean enabled) {
        this.outboundProxyEnabled = enabled;
    }
}
