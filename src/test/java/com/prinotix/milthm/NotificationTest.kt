/*
 * Robolectric tests of ExactNotificationHelper and ExactNotifyReceiver. They cover initialisation,
 * the permission and setting checks, the settings requests, exact-alarm scheduling, the posted
 * notification and cancelling. Before each test, the helper is initialised from a plain activity
 * that has been set up. The getters below look up the system services again on every access, and
 * the shadows then change their state. The end-to-end test follows an alarm through the receiver's
 * notification and its tap intent into Milauncher, and from there into UnityMainActivity.
 */
package com.prinotix.milthm

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.prinotix.milthm.notification.ExactNotificationHelper
import com.prinotix.milthm.notification.ExactNotifyReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * context is the test Application, cast so that shadowOf gives ShadowApplication for granting
     * and denying permissions.
     */
    private val app get() = context as Application
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * JUnit builds a new test instance for each test, so lazy gives every test its own activity.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun initHelper() {
        // Every test depends on this call, because without init the helper's methods throw
        // IllegalStateException, as the first test checks.
        ExactNotificationHelper.init(activity)
    }

    @Test
    fun initKeepsApplicationContextAndCreatesChannelOthersThrowBefore() {
        // init must have created the channel named MilthmGarden under CHANNEL_ID.
        val channel = notifications.getNotificationChannel(ExactNotificationHelper.CHANNEL_ID)
        assertEquals("MilthmGarden", channel.name)
        // Reflection checks that init stored the Application rather than the activity, then sets
        // the field to null to put the helper back into its uninitialised state.
        ExactNotificationHelper::class.java.getDeclaredField("applicationContext").apply {
            isAccessible = true
            assertSame(app, get(ExactNotificationHelper))
            set(ExactNotificationHelper, null)
        }
        val calls = listOf<() -> Unit>(
            { ExactNotificationHelper.isAppNotificationEnabled() },
            { ExactNotificationHelper.hasNotificationRuntimePermission() },
            { ExactNotificationHelper.isChannelEnabled() },
            { ExactNotificationHelper.canPostNotification() },
            { @Suppress("DEPRECATION") ExactNotificationHelper.hasPostNotificationPermission() },
            { ExactNotificationHelper.canScheduleExactAlarm() },
            { ExactNotificationHelper.isIgnoringBatteryOptimizations() },
            { ExactNotificationHelper.requestPostNotificationPermission(activity) },
            { ExactNotificationHelper.requestExactAlarmPermission(activity) },
            { ExactNotificationHelper.requestIgnoreBatteryOptimizations(activity) },
            { ExactNotificationHelper.scheduleExactNotification(1L, "t", "c", 1) },
            { ExactNotificationHelper.cancelNotification(1) },
        )
        // While that field is null, each listed method must throw IllegalStateException, including
        // the requests, scheduling and cancelling.
        calls.forEach { assertThrows(IllegalStateException::class.java) { it() } }
    }

    @Test
    fun checksAnswerFromSystemState() {
        // App-level enablement, the runtime permission and the channel are each switched off alone
        // below; each must make canPostNotification false, and each is then restored.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(ExactNotificationHelper.canPostNotification())
        @Suppress("DEPRECATION") assertTrue(ExactNotificationHelper.hasPostNotificationPermission())

        shadowOf(notifications).setNotificationsEnabled(false)
        assertFalse(ExactNotificationHelper.isAppNotificationEnabled())
        assertFalse(ExactNotificationHelper.canPostNotification())
        shadowOf(notifications).setNotificationsEnabled(true)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(ExactNotificationHelper.hasNotificationRuntimePermission())
        assertFalse(ExactNotificationHelper.canPostNotification())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // A channel with importance NONE and a deleted channel both count as disabled.
        notifications.getNotificationChannel(ExactNotificationHelper.CHANNEL_ID).importance = NotificationManager.IMPORTANCE_NONE
        assertFalse(ExactNotificationHelper.isChannelEnabled())
        notifications.deleteNotificationChannel(ExactNotificationHelper.CHANNEL_ID)
        assertFalse(ExactNotificationHelper.isChannelEnabled())
        assertFalse(ExactNotificationHelper.canPostNotification())

        // ShadowAlarmManager's exact-alarm flag is static, so it is set back to true after the
        // check.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(ExactNotificationHelper.canScheduleExactAlarm())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(ExactNotificationHelper.canScheduleExactAlarm())

        // Ignoring battery optimisation starts out false; the PowerManager shadow turns it on for
        // this package.
        assertFalse(ExactNotificationHelper.isIgnoringBatteryOptimizations())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(ExactNotificationHelper.isIgnoringBatteryOptimizations())
    }

    @Test
    fun requestsAskForPermissionAndOpenSettings() {
        ExactNotificationHelper.requestPostNotificationPermission(activity)
        // Only POST_NOTIFICATIONS is requested; the nextStartedActivity read that follows throws
        // away anything else that call started.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity).nextStartedActivity

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // When exact alarms are already allowed, no settings screen opens; otherwise the
        // schedule-exact-alarm settings action is started.
        ExactNotificationHelper.requestExactAlarmPermission(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ExactNotificationHelper.requestExactAlarmPermission(activity)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)

        ExactNotificationHelper.requestIgnoreBatteryOptimizations(activity)
        val battery = shadowOf(activity).nextStartedActivity
        // The battery request names this package through a package: URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals(Uri.parse("package:${app.packageName}"), battery.data)
    }

    @Test
    fun scheduledAlarmPostsNotificationWhoseTapReachesEngineDeepLink() {
        // An agreed save lets Milauncher forward straight to the engine when the tap is followed.
        writeSave("PlayerFileV2", AGREED_SAVE)
        ExactNotificationHelper.scheduleExactNotification(5_000L, "old", "old", 9)
        // Scheduling the same id again replaces the earlier alarm, so only the one at 60000 ms
        // remains.
        ExactNotificationHelper.scheduleExactNotification(60_000L, "标题", "内容", 9)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(60_000L, alarm.triggerAtMs)
        // RTC_WAKEUP treats the trigger as an absolute wall-clock time in milliseconds, here
        // 60000, with an exact window.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)

        alarms.fireAlarm(alarm)
        // The receiver's work is completed on the main looper, so the looper is drained before the
        // notification is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val notification = shadowOf(notifications).getNotification(9)
        assertEquals("标题", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("内容", notification.extras.getString(Notification.EXTRA_TEXT))
        // The small icon comes from the engine's resources, and FLAG_AUTO_CANCEL makes the
        // notification disappear when tapped.
        assertEquals(com.unity3d.player.R.drawable.icon0, notification.smallIcon.resId)
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags and Notification.FLAG_AUTO_CANCEL)

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Milauncher::class.java.name, tap.component!!.className)
        val launcher = Robolectric.buildActivity(Milauncher::class.java, tap).setup().get()
        val engineIntent = shadowOf(launcher).nextStartedActivity
        assertEquals("标题", engineIntent.getStringExtra("title"))
        assertEquals("内容", engineIntent.getStringExtra("content"))
        val engine = Robolectric.buildActivity(UnityMainActivity::class.java, engineIntent).setup().get()
        assertEquals(Uri.parse("milthm://notification/9"), shadowOf(engine).nextStartedActivity.data)
    }

    @Test
    fun receiverFallsBackToDefaultTitleAndEmptyText() {
        // An intent that carries only notifyId yields the default title and an empty text.
        ExactNotifyReceiver().onReceive(app, Intent().putExtra("notifyId", 3))
        val notification = shadowOf(notifications).getNotification(3)
        assertEquals("通知", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun cancelRemovesPendingAlarmAndShownNotification() {
        ExactNotificationHelper.scheduleExactNotification(60_000L, "a", "b", 2)
        ExactNotificationHelper.scheduleExactNotification(60_000L, "c", "d", 4)
        // Only id 2 is fired. Cancelling must then remove the shown notification for 2 and leave
        // no alarm pending for either id.
        alarms.fireAlarm(alarms.scheduledAlarms.first { shadowOf(it.operation).requestCode == 2 })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        ExactNotificationHelper.cancelNotification(2)
        ExactNotificationHelper.cancelNotification(4)
        assertNull(shadowOf(notifications).getNotification(2))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
