/*
 * Starts the JUCE audio runtime with Unity's current activity as its context.
 */
package com.prinotix.milody

import com.rmsl.juce.Java
import com.unity3d.player.UnityPlayer

object Audio {
    @JvmStatic
    fun initialize() {
        Java.initialiseJUCE(UnityPlayer.currentActivity)
    }
}
