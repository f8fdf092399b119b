/*
 * Declares one static native Vulkan version query from the Milize library.
 */
package com.prinotix.milize.jni;

public class VulkanBridge {
    static {
        System.loadLibrary("Milize");
    }

    public static native int getVersion(final int[] outValue);
}
