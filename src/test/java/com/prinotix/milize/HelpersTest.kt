/*
 * Robolectric tests of helpers that sit next to native code: the locale string, the files path,
 * audio start, the Vulkan version and the key-value store. The tests that depend on the engine
 * first build and set up UnityMainActivity. Their assertions compare the helpers' results against
 * that activity.
 */
package com.prinotix.milize

import android.os.LocaleList
import androidx.test.core.app.ApplicationProvider
import com.prinotix.milize.jni.StorageBridge
import com.prinotix.milody.Audio
import com.prinotix.milthm.UnityMainActivity
import com.rmsl.juce.Java
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * setup() runs the lifecycle through onResume, so the activity exists before any helper is
     * called.
     */
    private fun engine() = Robolectric.buildActivity(UnityMainActivity::class.java).setup().get()

    @Test
    fun localeListIsJoinedInPreferenceOrder() {
        // Tags are joined with a colon in preference order; a single tag comes back alone, with no
        // separator.
        LocaleList.setDefault(LocaleList.forLanguageTags("en-US,ja-JP"))
        assertEquals("en-US:ja-JP", Milang.getLocale())
        LocaleList.setDefault(LocaleList.forLanguageTags("zh-CN"))
        assertEquals("zh-CN", Milang.getLocale())
    }

    @Test
    fun fileDirIsThatOfTheCurrentActivity() {
        val activity = engine()
        assertEquals(activity.filesDir.path, PathUtil.getFileDir())
    }

    @Test
    fun audioStartGetsTheCurrentActivity() {
        val activity = engine()
        Audio.initialize()
        assertSame(activity, Java.context)
    }

    @Test
    fun vulkanVersionIsTheLoadersInstanceVersion() {
        // The test expects a non-null version with variant 0, major 1 and a minor of at least 1.
        val version = VulkanUtil.getVersion()!!
        assertEquals(0, version.variant)
        assertEquals(1, version.major)
        assertTrue(version.minor >= 1)
    }

    @Test
    fun storageBridgeKeepsValuesAcrossReopenAndIgnoresCallsAfterClose() {
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "kv.db")
        // use closes the store when the block ends, and the reopen below depends on that to see
        // the writes.
        StorageBridge(file.path).use {
            it.init()
            it.set("a", "1")
            it.set("b", "2")
            // Overwriting a and deleting b must leave only a = 3; reading the deleted key throws
            // instead of returning null.
            it.set("a", "3")
            it.del("b")
            assertEquals("3", it.get("a"))
            assertThrows(RuntimeException::class.java) { it.get("b") }
        }
        val bridge = StorageBridge(file.path)
        bridge.init()
        assertEquals("3", bridge.get("a"))
        bridge.close()
        // After close, get returns null and set and del have no effect, so the third open still
        // sees a = 3 and no c; the second close must not throw.
        assertNull(bridge.get("a"))
        bridge.set("c", "4")
        bridge.del("a")
        bridge.close()
        StorageBridge(file.path).use {
            it.init()
            assertEquals("3", it.get("a"))
            assertThrows(RuntimeException::class.java) { it.get("c") }
        }
    }
}
