/* Stand-in for the Linphone SDK (org.linphone.core): in-process, no network, no audio. */
package org.linphone.core;

public final class AuthInfo {
    final String username;
    final String password;
    final String domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
