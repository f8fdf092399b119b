/*
 * Robolectric tests of Milauncher, the entry activity that holds back the engine until a privacy
 * agreement is recorded in the save. Each test launches it with an intent, drives its Compose
 * screen through the empty compose rule, then checks which intent it starts, if any, and whether
 * it finishes. Saves are written and read through the shared helpers. Exits are captured by
 * exitStatus, so quit and reject can be tested without ending the test JVM.
 */
package com.prinotix.milthm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MilauncherTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun launchIntent() = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    /**
     * setup runs create through resume, so the first screen is composed before the test looks for
     * it.
     */
    private fun launch(intent: Intent = launchIntent()):
        ActivityController<Milauncher> = Robolectric.buildActivity(Milauncher::class.java, intent).setup()

    private fun readToEnd() {
        // Swipes the scrollable text up at most 30 times and stops as soon as a node with the
        // agree text exists.
        repeat(30) {
            if (compose.onAllNodesWithText("同意").fetchSemanticsNodes().isNotEmpty()) return
            compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        }
    }

    /**
     * Removes and returns the next started intent, so each start is seen only once.
     */
    private fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun noSaveShowsPrivacyScreenWhoseAgreeUnlocksOnlyAtTheEnd() {
        val launcher = launch().get()
        compose.onNodeWithText("隐私政策").assertExists()
        // Tapping the locked button and then pressing back must neither close the screen nor start
        // the engine.
        compose.onNodeWithText("阅读完协议后才可同意").performClick()
        launcher.onBackPressedDispatcher.onBackPressed()
        assertFalse(launcher.isFinishing)
        assertNull(started(launcher))
        readToEnd()
        compose.onNodeWithText("同意").assertExists()
    }

    @Test
    fun agreeRecordsAgreementWritesSaveAndStartsEngine() {
        // The data and the extra on the launch intent must be carried over to the engine intent
        // checked below.
        val intent = launchIntent().setData(Uri.parse("milthm://start")).putExtra("unity", "-x")
        val launcher = launch(intent).get()
        readToEnd()
        compose.onNodeWithText("同意").performClick()

        // Agreement is recorded in two places: a preference flag, and an entry in the PlayerFileV2
        // save holding the version, the update time and the accept time.
        assertTrue(context.getSharedPreferences("document", 0).getBoolean("isAgreedPrivacy", false))
        val entry = JsonParser.parseString(readSave("PlayerFileV2")).asJsonObject
            .getAsJsonArray("Agreements")[0].asJsonObject
        assertEquals("privacy_policy-zh", entry["ID"].asString)
        assertEquals(2026031701L, entry["AgreementVersion"].asLong)
        assertEquals("2026-03-17T00:00", entry["AgreementUpdateTime"].asString)
        assertTrue(entry.has("AcceptTime"))
        val next = started(launcher)!!
        assertEquals(UnityMainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.ACTION_MAIN, next.action)
        assertEquals(Uri.parse("milthm://start"), next.data)
        assertEquals("-x", next.getStringExtra("unity"))
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun agreedSaveGoesStraightToEngine() {
        writeSave("PlayerFileV2", AGREED_SAVE)
        val launcher = launch().get()
        assertTrue(compose.onAllNodesWithText("隐私政策").fetchSemanticsNodes(false).isEmpty())
        assertEquals(UnityMainActivity::class.java.name, started(launcher)!!.component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun legacySaveIsMigratedOnAgree() {
        // Only the older PlayerFile key exists, with a lower agreement version. Agreeing must
        // carry its other fields over into PlayerFileV2 and raise the version.
        writeSave("PlayerFile", """{"Name":"old","Agreements":[{"ID":"privacy_policy-zh","AgreementVersion":2025010101}]}""")
        launch()
        readToEnd()
        compose.onNodeWithText("同意").performClick()
        val save = JsonParser.parseString(readSave("PlayerFileV2")).asJsonObject
        assertEquals("old", save["Name"].asString)
        assertEquals(2026031701L, save.getAsJsonArray("Agreements")[0].asJsonObject["AgreementVersion"].asLong)
    }

    @Test
    fun newerAgreementVersionShowsFailedCheckAndQuitEndsProcess() {
        // A stored version higher than the one the app holds fails the check instead of showing
        // the prompt.
        writeSave("PlayerFileV2", """{"Agreements":[{"ID":"privacy_policy-zh","AgreementVersion":2026031702}]}""")
        val controller = launch()
        val launcher = controller.get()
        compose.onNodeWithText("版本校验失败").assertExists()
        // A new intent while the failure dialog is up must not start anything, and the version
        // error text must still be shown.
        controller.newIntent(Intent())
        assertNull(started(launcher))
        compose.onNodeWithText("协议版本异常", substring = true).assertExists()
        // Quitting is expected to call System.exit(0), which exitStatus stops and reports.
        assertEquals(0, exitStatus { compose.onNodeWithText("退出游戏").performClick() })
        assertTrue(launcher.isFinishing)
        assertNull(started(launcher))
    }

    @Test
    fun nonObjectAgreementShowsFailedCheckAndDismissEndsProcess() {
        // An agreement element that is not a JSON object also fails the check; dismissing that
        // dialog with back exits as well.
        writeSave("PlayerFileV2", """{"Agreements":["Test"]}""")
        launch()
        compose.onNodeWithText("版本校验失败").assertExists()
        assertEquals(0, exitStatus { ShadowDialog.getLatestDialog().onBackPressed() })
    }

    @Test
    fun rejectEndsProcessWithStatusZero() {
        val launcher = launch().get()
        // Rejecting exits with status 0 and finishes the launcher.
        assertEquals(0, exitStatus { compose.onNodeWithText("拒绝").performClick() })
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun newIntentDuringPromptWaitsForAgreeThenReachesEngineWithItsExtras() {
        val controller = launch()
        // A notification id that arrives by new intent before agreement is held back, then
        // forwarded on the engine intent once the user agrees.
        controller.newIntent(Intent().putExtra("notifyId", 7))
        assertNull(started(controller.get()))
        readToEnd()
        compose.onNodeWithText("同意").performClick()
        val next = started(controller.get())!!
        assertEquals(UnityMainActivity::class.java.name, next.component!!.className)
        assertEquals(7, next.getIntExtra("notifyId", -1))
    }
}
