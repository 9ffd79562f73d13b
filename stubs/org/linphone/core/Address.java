/* Stand-in for the Linphone SDK (org.linphone.core): in-process, no network, no audio. */
package org.linphone.core;

public final class Address {
    private final String username;
    final String domain;
    TransportType transport = TransportType.Udp;

    Address(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }
}
