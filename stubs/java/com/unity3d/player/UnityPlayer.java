// Stand-in for the game engine's player class: only the current activity that the engine sets and the
// project's helpers read. The engine itself is not rebuilt.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
