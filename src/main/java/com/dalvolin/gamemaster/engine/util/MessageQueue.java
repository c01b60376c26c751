package com.dalvolin.gamemaster.engine.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Messages for the app, queued until it drains them with poll(). Each is a "kind:value" string:
 * "network_change:2" (a connection type of NetManager), "netdelay:35" (ms, -1 when no node
 * answered), "repair:start" (a repair state).
 */
public class MessageQueue {

    private static final Queue<String> sQueue = new ConcurrentLinkedQueue<>();

    public static void add(String message) {
        sQueue.add(message);
    }

    /**
     * The oldest queued message, or null when the queue is empty.
     */
    public static String poll() {
        return sQueue.poll();
    }

    public static String createNetworkChangeMessage(int connectionType) {
        return "network_change:" + connectionType;
    }

    public static String createNetdelayMessage(long delay) {
        return "netdelay:" + delay;
    }

    public static String createRepairMessage(String state) {
        return "repair:" + state;
    }
}
