// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt: it only holds the activity that
// the game runs in, as the engine sets it before calling the plugins. Compiled, not shipped.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Nothing in this stub sets it, unlike Unity's UnityPlayer, whose constructor does; tests
     * assign it themselves.
     */
    public static Activity currentActivity;
}
