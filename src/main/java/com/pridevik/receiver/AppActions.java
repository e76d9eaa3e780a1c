package com.pridevik.receiver;

/**
 * Broadcast actions and the "key" values carried with them. 0 is never a key: receivers read a
 * missing key as 0.
 */
public class AppActions {
    public static final String BROADCAST_ACTION_SERVICE = "com.pridevik.BROADCAST_ACTION_SERVICE";
    public static final String BROADCAST_ACTION_ACTIVITY = "com.pridevik.BROADCAST_ACTION_ACTIVITY";

    public static final int MSG_STATE_STOP = 1;
    public static final int MSG_STATE_RESTART = 2;
    public static final int MSG_STATE_START_SUCCESS = 3;
    public static final int MSG_STATE_STOP_SUCCESS = 4;
    public static final int MSG_STATE_START_FAILURE = 5;
}
