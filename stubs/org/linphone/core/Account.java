/* Stand-in for the Linphone SDK (org.linphone.core): in-process, no network, no audio. */
package org.linphone.core;

public final class Account {
    final AccountParams params;
    volatile RegistrationState state = RegistrationState.None;

    Account(AccountParams params) {
        this.params = params;
    }

    public RegistrationState getState() {
        return state;
    }
}
