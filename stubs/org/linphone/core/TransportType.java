/* Stand-in for the Linphone SDK (org.linphone.core): in-process, no network, no audio. */
package org.linphone.core;

public enum TransportType {
    Udp, Tcp, Tls
}
