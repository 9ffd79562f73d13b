/* Stand-in for the Linphone SDK (org.linphone.core): in-process, no network, no audio. */
package org.linphone.core;

import android.content.Context;

public final class Factory {
    private static final Factory INSTANCE = new Factory();

    private Factory() {
    }

    public static Factory instance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean enable, String tag) {
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    /** Parses "sip:user@host" (or "sip:host"); null for anything that is no sip: address. */
    public Address createAddress(String uri) {
        if (uri == null || !uri.startsWith("sip:") || uri.length() == 4) {
            return null;
        }
        String rest = uri.substring(4);
        int at = rest.indexOf('@');
        return at < 0 ? new Address(null, rest) : new Address(rest.substring(0, at), rest.substring(at + 1));
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, passwd, domain);
    }
}
