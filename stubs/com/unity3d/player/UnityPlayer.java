// Stand-in for the Unity engine's player view, written for this project: the engine itself is not
// rebuilt. It keeps the activity that Unity runs in and logs each message sent to the game.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    /** Unity hands the message to the named method of the named GameObject; here it is logged. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + " " + message);
    }
}
