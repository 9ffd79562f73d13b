package com.zenbera.lumacall;

import org.linphone.core.Call;
import org.linphone.core.RegistrationState;

/* Tipo 0: cambio de estado de llamada; otro valor: cambio de estado del registro SIP. */
public final class CallEventTask implements Runnable {
    /**
     * Selects which listener method run() calls. Kind 0 handles call state, and any other value
     * handles registration.
     */
    public final byte kind;
    public final LlamadasActivity.SipCoreListener listener;
    public final Enum<?> state;
    public final Object argument;

    public CallEventTask(LlamadasActivity.SipCoreListener listener, Enum<?> state, Object argument, byte kind) {
        this.kind = kind;
        this.listener = listener;
        this.state = state;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // state and argument are cast to match kind. For kind 0 they must be Call.State
                // and Call, otherwise RegistrationState and String, or run() throws
                // ClassCastException.
                LlamadasActivity.SipCoreListener.deliverCallState(this.listener, (Call.State) this.state, (Call) this.argument);
                return;
            default:
                LlamadasActivity.SipCoreListener.deliverRegistrationState(this.listener, (RegistrationState) this.state, (String) this.argument);
                return;
        }
    }
}
