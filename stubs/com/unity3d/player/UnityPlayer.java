/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which only the game's Unity
 * runtime provides. UnitySendMessage shows each message in the log, tag "UnityPlayer".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Only logs; Unity invokes that GameObject method.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("UnityPlayer", object + "." + method + "(\"" + message + "\")");
    }
}
