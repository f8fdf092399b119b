/*
 * Gives the path of the private files directory of Unity's current activity.
 */
package com.prinotix.milize

import com.unity3d.player.UnityPlayer

object PathUtil {
    @JvmStatic
    fun getFileDir(): String {
        return UnityPlayer.currentActivity.filesDir.path
    }
}
