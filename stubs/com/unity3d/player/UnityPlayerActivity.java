// Stand-in for the Unity engine's activity, written for this project: it makes itself Unity's
// current activity and shows a UnityPlayer view where the engine would render the game.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        mUnityPlayer = new UnityPlayer(this);
        // Unlike Unity's own activity, this stub does not pass pause, resume or destroy on to the
        // player view.
        setContentView(mUnityPlayer);
    }
}
