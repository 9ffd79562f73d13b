/* Stand-in for the Linphone SDK (org.linphone.core): in-process, no network, no audio. */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State changes are made under the core's lock and told to the listeners outside it, on the
 * thread that caused them: the service iterates on its own thread while the console calls from
 * the main thread.
 */
public final class Core {
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final AudioDevice[] audioDevices = {
            new AudioDevice(AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord),
            new AudioDevice(AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay),
            new AudioDevice(AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay)
    };
    private volatile AudioDevice outputDevice = audioDevices[1];
    private Account defaultAccount;
    private boolean started;

    Core() {
    }

    /** No network in this stand-in: there is no connection to keep alive. */
    public void setKeepAliveEnabled(boolean enabled) {
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public synchronized void start() {
        started = true;
    }

    /** Ends the live calls and stops registering. */
    public void stop() {
        for (Call call : getCalls()) {
            call.terminate();
        }
        synchronized (this) {
            started = false;
        }
    }

    /**
     * One step of registration for each account that asks for it: None goes to Progress, and
     * Progress to Ok when an AuthInfo with a password exists for the identity's user, else Failed.
     */
    public void iterate() {
        List<Account> changed = new ArrayList<>();
        synchronized (this) {
            if (!started) {
                return;
            }
            for (Account account : accounts) {
                if (!account.params.registerEnabled) {
                    continue;
                }
                if (account.state == RegistrationState.None) {
                    account.state = RegistrationState.Progress;
                    changed.add(account);
                } else if (account.state == RegistrationState.Progress) {
                    account.state = hasCredentials(account) ? RegistrationState.Ok : RegistrationState.Failed;
                    changed.add(account);
                }
            }
        }
        for (Account account : changed) {
            String message = account.state == RegistrationState.Failed ? "401 Unauthorized" : account.state.name();
            for (CoreListenerStub listener : listeners) {
                listener.onRegistrationStateChanged(this, account, account.state, message);
            }
        }
    }

    private boolean hasCredentials(Account account) {
        String user = account.params.identity != null ? account.params.identity.getUsername() : null;
        for (AuthInfo info : authInfos) {
            if (info.username != null && info.username.equals(user) && info.password != null && !info.password.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public synchronized void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public Account createAccount(AccountParams params) {
        return new Account(params);
    }

    public synchronized void addAccount(Account account) {
        accounts.add(account);
    }

    public synchronized void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    public synchronized Account getDefaultAccount() {
        return defaultAccount;
    }

    public AudioDevice[] getAudioDevices() {
        return audioDevices.clone();
    }

    public void setOutputAudioDevice(AudioDevice device) {
        outputDevice = device;
    }

    public AudioDevice getOutputAudioDevice() {
        return outputDevice;
    }

    /** The connected or outgoing call; null while only an incoming call rings. */
    public synchronized Call getCurrentCall() {
        for (Call call : calls) {
            if (call.state != Call.State.IncomingReceived && call.state != Call.State.IncomingEarlyMedia) {
                return call;
            }
        }
        return null;
    }

    public synchronized Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    /** A new outgoing call to the address on a started core: OutgoingInit, Progress, Ringing. */
    public Call inviteAddress(Address address) {
        Call call;
        synchronized (this) {
            if (!started || address == null) {
                return null;
            }
            call = new Call(this, address);
            calls.add(call);
        }
        changeState(call, Call.State.OutgoingInit, Call.State.OutgoingProgress, Call.State.OutgoingRinging);
        return call;
    }

    /** The network side of the stand-in: a caller at fromUri rings this core. */
    public Call receiveCall(String fromUri) {
        Call call;
        synchronized (this) {
            if (!started) {
                return null;
            }
            call = new Call(this, Factory.instance().createAddress(fromUri));
            calls.add(call);
        }
        changeState(call, Call.State.IncomingReceived);
        return call;
    }

    void changeState(Call call, Call.State... states) {
        for (Call.State state : states) {
            synchronized (this) {
                call.state = state;
                if (state == Call.State.Released) {
                    calls.remove(call);
                }
            }
            for (CoreListenerStub listener : listeners) {
                listener.onCallStateChanged(this, call, state, state.name());
            }
        }
    }
}
