/*
 * Asks the native bridge to fill a four-slot array with the Vulkan version parts and wraps them in
 * a VulkanVersion, or returns null when the bridge reports a negative result.
 */
package com.prinotix.milize

import com.prinotix.milize.jni.VulkanBridge
import com.prinotix.milize.model.VulkanVersion

object VulkanUtil {
    @JvmStatic
    fun getVersion(): VulkanVersion? {
        // The bridge writes into this array, so it needs exactly four slots, read back in order.
        val vulkanVersionCode = intArrayOf(0, 0, 0, 0)
        val result = VulkanBridge.getVersion(vulkanVersionCode)
        return if (result >= 0) {
            VulkanVersion(
                vulkanVersionCode[0],
                vulkanVersionCode[1],
                vulkanVersionCode[2],
                vulkanVersionCode[3],
            )
        } else {
            null
        }
    }
}
