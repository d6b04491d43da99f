/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here). It holds the
 * current Unity activity and, in place of the game's scripts, keeps and prints every message sent
 * to them, so that tests and the start example can read what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as "object.method:message", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + ":" + message;
        System.out.println("Unity received " + line);
        messages.add(line);
    }
}
