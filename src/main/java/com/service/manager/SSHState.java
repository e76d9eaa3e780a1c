/*
 * Holds one process-wide SSH tunnel state, volatile so that every thread reads the latest value.
 * It starts as STOPPING, and null updates are ignored.
 */
package com.service.manager;

public class SSHState {
    public enum State {STARTING, RUNNING, RECONNECTING, STOPPING}

    private static volatile State state = State.STOPPING;

    public static State getState() {
        return state;
    }

    public static void setState(State newState) {
        if (newState != null) state = newState;
    }
}
