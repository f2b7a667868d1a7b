/*
 * Stand-in for Unity's player, which no registry serves: it holds the activity that Unity hands
 * the plug-in and logs the messages the plug-in sends to the game. Not packaged in the jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
