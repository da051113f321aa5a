/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which ships only inside the Unity engine's
 * Android export and is not on Maven Central. It has only UnitySendMessage, the call UnityTools
 * makes, and keeps each message in `sent` instead of handing it to the engine's scripts.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Messages in the order sent: {game object, method, argument}. */
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sent.add(new String[] {gameObject, methodName, message});
    }
}
