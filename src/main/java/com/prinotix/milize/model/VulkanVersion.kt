/*
 * Holds a Vulkan version as separate variant, major, minor and patch numbers.
 */
package com.prinotix.milize.model

data class VulkanVersion(
    val variant: Int,
    val major: Int,
    val minor: Int,
    val patch: Int,
)
