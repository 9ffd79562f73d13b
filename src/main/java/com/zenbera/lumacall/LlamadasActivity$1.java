package com.zenbera.lumacall;

import org.linphone.core.Account;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.RegistrationState;

/**
 * The console's Core listener. Its callbacks are re-posted with runOnUiThread, through
 * CallEventTask, because they touch views and the call-button state.
 */
public final class LlamadasActivity$1 extends CoreListenerStub {
    private final LlamadasActivity activity;

    public LlamadasActivity$1(LlamadasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
        activity.runOnUiThread(new CallEventTask(this, state, call, (byte) 0));
    }

    @Override
    public void onRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
        activity.runOnUiThread(new CallEventTask(this, state, message, (byte) 1));
    }

    static void lambda$onCallStateChanged$0(LlamadasActivity$1 listener, Call.State state, Call call) {
        listener.activity.onCallStateUpdate(state, call);
    }

    static void lambda$onRegistrationStateChanged$1(LlamadasActivity$1 listener, RegistrationState state, String message) {
        listener.activity.onRegistrationStateUpdate(state, message);
    }
}
