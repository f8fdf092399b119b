/*
 * Robolectric tests of UnityMainActivity. They cover two paths: a notifyId extra becomes a deep
 * link back to the activity itself, and the GraphicsBackend entry of config.toml in the external
 * files dir adds a flag to the engine command line. TomlReaderTools writes that entry. The last
 * test checks the file it produces, and checks that the activity reads the value back.
 */
package com.prinotix.milthm

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import com.akuleshov7.ktoml.Toml
import com.prinotix.milthm.tools.TomlReaderTools
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityMainActivityTest {
    private val config get() = File(context.getExternalFilesDir(null), "config.toml")

    /**
     * Trimming lines and dropping blank ones makes the comparisons ignore how the rewritten file
     * is formatted.
     */
    private fun configLines() = config.readLines().map { it.trim() }.filter { it.isNotEmpty() }

    private fun start(intent: Intent) = Robolectric.buildActivity(UnityMainActivity::class.java, intent).setup()

    /**
     * Returns the command line the activity built from the unity extra; passing null means no
     * extra is set.
     */
    private fun commandLine(unity: String?) =
        start(Intent(context, UnityMainActivity::class.java).putExtra("unity", unity)).get().commandLine

    @Test
    fun notifyIdOpensNotificationDeepLinkRoutedBackToEngine() {
        val controller = start(Intent(context, UnityMainActivity::class.java).putExtra("notifyId", 4))
        val activity = controller.get()
        val jump = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, jump.action)
        assertEquals(Uri.parse("milthm://notification/4"), jump.data)
        assertEquals(context.packageName, jump.`package`)
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, jump.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val target = context.packageManager.resolveActivity(jump, 0)!!.activityInfo
        assertEquals(UnityMainActivity::class.java.name, target.name)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, target.launchMode)
        // Landscape is requested on create.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        controller.newIntent(jump)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Landscape is requested again when the jump comes back as a new intent, and this time
        // nothing more is started.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun graphicsBackendFromConfigIsAddedToCommandLine() {
        // With no config, the result is the input plus a trailing space. OpenGL gives
        // -force-glcore and lowercase vulkan gives -force-vulkan; with null input that flag
        // appears alone. Metal, and a broken table header, add nothing.
        assertEquals("-a ", commandLine("-a"))
        config.writeText("[VideoSetting]\nGraphicsBackend = \"OpenGL\"\n")
        assertEquals("-a -force-glcore", commandLine("-a"))
        config.writeText("[VideoSetting]\nGraphicsBackend = \"vulkan\"\n")
        assertEquals("-force-vulkan", commandLine(null))
        config.writeText("[VideoSetting]\nGraphicsBackend = \"Metal\"\n")
        assertEquals("-a ", commandLine("-a"))
        config.writeText("[VideoSetting\nGraphicsBackend = \"OpenGL\"\n")
        assertEquals("-a ", commandLine("-a"))
    }

    @Test
    fun saveTomlDataWritesBackendThatEngineReadsBack() {
        config.writeText("[VideoSetting]\nResolution = \"1080\"\nGraphicsBackend = \"Vulkan\"\nFps = 60\n\n[Audio]\nVolume = 5\n")
        // The name is normalised (OPENGL to OpenGL, vulkan to Vulkan) and only that key is
        // replaced; the other keys and tables keep their order.
        TomlReaderTools.saveTomlData("OPENGL", Toml(), config)
        assertEquals(
            listOf("[VideoSetting]", "Resolution = \"1080\"", "GraphicsBackend = \"OpenGL\"", "Fps = 60", "[Audio]", "Volume = 5"),
            configLines(),
        )
        assertEquals("-force-glcore", commandLine(null))

        config.writeText("[VideoSetting]\nResolution = \"1080\"\n")
        TomlReaderTools.saveTomlData("vulkan", Toml(), config)
        assertEquals("Vulkan", TomlReaderTools.getSelectedValue(context, "config.toml"))

        // When there is no VideoSetting table, one is appended; an unknown name is stored as auto.
        config.writeText("[Audio]\nVolume = 5\n")
        TomlReaderTools.saveTomlData("Metal", Toml(), config)
        assertEquals(
            listOf("[Audio]", "Volume = 5", "[VideoSetting]", "GraphicsBackend = \"auto\""),
            configLines(),
        )

        // A file that does not parse is left unchanged, byte for byte.
        val broken = "[VideoSetting\nGraphicsBackend = \"OpenGL\"\n"
        config.writeText(broken)
        TomlReaderTools.saveTomlData("vulkan", Toml(), config)
        assertEquals(broken, config.readText())
    }
}
