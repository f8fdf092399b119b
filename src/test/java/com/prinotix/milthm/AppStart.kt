/*
 * Drives the app's launch chain under Robolectric and prints what each step shows. start resolves
 * the launcher intent and either starts each activity or redelivers the intent to it. It follows
 * nextStartedActivity until no further start is left. report prints each hop's intent, the engine
 * command line and the texts on screen. screenshot renders the last activity, with any dialogs,
 * into a PNG. The compose rule sets no content of its own; it only inspects the Compose trees that
 * the started activities create.
 */
package com.prinotix.milthm

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import com.unity3d.player.UnityPlayerActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on Robolectric: -Dstart.dir copies a folder (config.toml, data/saves.db) into the
 * external files dir, -Dstart.notifyId adds that extra to the launcher intent. Each activity started
 * is followed; its intent, the engine's command line, the texts on screen and a PNG are reported.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // An empty property counts as unset, so nothing is copied.
        System.getProperty("start.dir")?.takeIf { it.isNotEmpty() }?.let {
            File(it).copyRecursively(app.getExternalFilesDir(null)!!, overwrite = true)
        }
        var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("start.notifyId")?.takeIf { it.isNotEmpty() }?.let {
            // The value must parse as an Int; otherwise toInt throws and the run stops here.
            next!!.putExtra("notifyId", it.toInt())
        }
        var controller: ActivityController<out Activity>? = null
        // Each pass handles one started intent. The loop ends when an activity starts nothing
        // more, or when the intent resolves to no activity of this app.
        while (next != null) {
            val info = app.packageManager.resolveActivity(next, 0)?.activityInfo
            if (info == null) {
                println("started, but no activity of this app takes it: $next")
                break
            }
            val top = controller?.get()
            // Mirrors singleTop: a live activity of the same class on top receives the intent
            // through onNewIntent instead of a second instance being built. In every other case a
            // fresh activity is built and set up.
            controller = if (top != null && top.javaClass.name == info.name && !top.isFinishing &&
                info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                controller!!.newIntent(next)
            } else {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, next).setup()
            }
            report(controller!!.get(), next)
            // Reading nextStartedActivity removes it, so the next pass sees only starts made after
            // this one.
            next = shadowOf(controller.get()).nextStartedActivity
        }
        // Only the last activity reached is drawn.
        screenshot(controller!!.get())
    }

    private fun report(activity: Activity, intent: Intent) {
        // Extras become a key-to-value map only for printing; the map is null when the intent has
        // no extras.
        val extras = intent.extras?.let { e -> e.keySet().associateWith { @Suppress("DEPRECATION") e.get(it) } }
        println("activity: ${activity.javaClass.name}")
        // Comparing by identity with activity.intent separates a fresh start from a redelivered
        // intent, because a new intent leaves getIntent unchanged unless the activity calls
        // setIntent.
        println("  ${if (intent === activity.intent) "intent" else "new intent"}: action=${intent.action} data=${intent.data} extras=$extras")
        if (activity is UnityPlayerActivity) println("  engine command line: ${activity.commandLine}")
        // Waiting for idle lets pending composition settle before texts are read;
        // atLeastOneRootRequired = false keeps activities without Compose from failing here.
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes(atLeastOneRootRequired = false)
            .forEach { node -> node.config[SemanticsProperties.Text].forEach { println("  text: $it") } }
    }

    /** Draws the activity's window and, centred over it, every other window (a dialog). */
    private fun screenshot(activity: Activity) {
        // A mutable ARGB copy is needed so the Canvas below can draw on it.
        val screen = activity.window.decorView.drawToBitmap().copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(screen)
        val global = WindowManagerGlobal.getInstance()
        // Every other root view with a non-zero size, such as a dialog, is drawn centred on the
        // copy.
        global.viewRootNames.map { global.getRootView(it) }
            .filter { it !== activity.window.decorView && it.width > 0 && it.height > 0 }
            .forEach {
                canvas.drawBitmap(it.drawToBitmap(), (screen.width - it.width) / 2f, (screen.height - it.height) / 2f, null)
            }
        // The output path comes from -Dstart.png, or else target/start.png relative to the working
        // directory.
        val file = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }
}
