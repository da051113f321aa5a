/*
 * Stand-in for the Fineboost data agent (com.fineboost.sdk.dataacqu.YFDataAgent), which is not on
 * Maven Central. It has only the calls UnityTools makes and keeps each one in `calls`, where the
 * real agent would upload it to its analytics server.
 */
package com.fineboost.sdk.dataacqu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class YFDataAgent {
    /** Calls in the order made: {method name, arguments...}. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    public static void trackEvents(String eventId, String json) {
        calls.add(new Object[] {"trackEvents", eventId, json});
    }

    public static void trackUserSetOnce(String json) {
        calls.add(new Object[] {"trackUserSetOnce", json});
    }

    public static void trackUserSetOnce(Map<String, Object> map) {
        calls.add(new Object[] {"trackUserSetOnce", map});
    }

    public static void trackUserSet(String json) {
        calls.add(new Object[] {"trackUserSet", json});
    }

    public static void trackUserSet(Map<String, Object> map) {
        calls.add(new Object[] {"trackUserSet", map});
    }

    public static void trackUserAdd(String json) {
        calls.add(new Object[] {"trackUserAdd", json});
    }
}
