/* Stand-in for the Linphone SDK (org.linphone.core): in-process, no network, no audio. */
package org.linphone.core;

public final class Call {
    public enum State {
        IncomingReceived, IncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Pausing, Paused, Resuming, PausedByRemote,
        End, Released, Error
    }

    private final Core core;
    private final Address remote;
    volatile State state;

    Call(Core core, Address remote) {
        this.core = core;
        this.remote = remote;
    }

    public Address getRemoteAddress() {
        return remote;
    }

    public State getState() {
        return state;
    }

    /** Answers a ringing incoming call: Connected, then StreamsRunning. */
    public void accept() {
        if (state == State.IncomingReceived || state == State.IncomingEarlyMedia) {
            core.changeState(this, State.Connected, State.StreamsRunning);
        }
    }

    /** Puts a running call on hold: Pausing, then Paused. */
    public void pause() {
        if (state == State.Connected || state == State.StreamsRunning) {
            core.changeState(this, State.Pausing, State.Paused);
        }
    }

    /** Ends the call, whatever its state: End, then Released. */
    public void terminate() {
        if (state != State.End && state != State.Released) {
            core.changeState(this, State.End, State.Released);
        }
    }
}
