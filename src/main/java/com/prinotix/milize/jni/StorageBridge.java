/*
 * Wraps a native storage instance, created from a storage id, behind a long handle that every
 * method passes to its native counterpart. After close the handle is zero, so set, del and init do
 * nothing and get returns null instead of calling native code.
 */
package com.prinotix.milize.jni;

public class StorageBridge implements AutoCloseable {
    static {
        System.loadLibrary("Milize");
    }

    private long nativeHandle;

    public StorageBridge(final String storageId) {
        nativeHandle = create(storageId);
        if (nativeHandle == 0) {
            throw new RuntimeException("Failed to create native StorageService instance.");
        }
    }

    @Override
    public void close() {
        // Zeroing the handle after destroy means a second close, such as one from
        // try-with-resources, does not free the native object twice.
        if (nativeHandle != 0) {
            destroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    public void init() {
        if (nativeHandle != 0) {
            kvInit(nativeHandle);
        }
    }

    public String get(final String key) {
        if (nativeHandle == 0) {
            return null;
        }
        return kvGet(nativeHandle, key);
    }

    public void set(final String key, final String value) {
        if (nativeHandle != 0) {
            kvSet(nativeHandle, key, value);
        }
    }

    public void del(final String key) {
        if (nativeHandle != 0) {
            kvDel(nativeHandle, key);
        }
    }

    private native long create(final String storageId);
    private native void destroy(final long nativeHandle);
    private native void kvInit(final long nativeHandle);
    private native String kvGet(final long nativeHandle, final String key);
    private native void kvSet(final long nativeHandle, final String key, final String value);
    private native void kvDel(final long nativeHandle, final String key);
}
