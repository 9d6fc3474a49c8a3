// Stand-in for the Unity engine's launcher activity, which is not rebuilt: a bare Activity that the
// manifest declares as the launcher, so the package has a launch intent. Compiled, not shipped.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, so setup() starts no engine, unlike Unity's, which creates the player in onCreate.
 */
public class UnityPlayerActivity extends Activity {
}
