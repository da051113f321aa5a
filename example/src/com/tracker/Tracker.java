package com.tracker;

/** The example Tracker SDK: shipped in the app but never called. */
public class Tracker {
    public static void track(String event) {
        System.out.println(event);
    }
}
