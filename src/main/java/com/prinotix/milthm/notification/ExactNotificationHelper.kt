/*
 * Wraps Android notification and alarm services in a singleton that must first get a context
 * through init(). Most calls reach the stored context through ctx(), which throws
 * IllegalStateException until then. init() also creates the channel that ExactNotifyReceiver posts
 * to. The check methods report the app switch, the runtime permission, channel importance,
 * exact-alarm and battery-optimization state, and the request methods open system screens.
 * scheduleExactNotification() registers a broadcast keyed by notifyId, and cancelNotification()
 * rebuilds a matching one from that ID to cancel it.
 */
package com.prinotix.milthm.notification

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object ExactNotificationHelper {
	// ================== asset ==================
	private var applicationContext: Context? = null
	private const val CHANNEL_NAME = "MilthmGarden"
	const val CHANNEL_ID = "milthm_garden_notice"

	// ================== init ==================
	@JvmStatic
	fun init(context: Context) {
		this.applicationContext = context.applicationContext
		// Creating a channel again with an existing ID does not reset an importance the user has
		// changed, so isChannelEnabled() keeps reflecting the user's choice.
		val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
		with(NotificationManagerCompat.from(ctx())) {
			createNotificationChannel(channel)
		}
	}

	// ================== Utils ==================
	private fun ctx(): Context {
		return applicationContext
			?: throw IllegalStateException("ExactNotificationHelper not initialized")
	}

	@Deprecated("请使用 @isAppNotificationEnabled() 和 @hasNotificationRuntimePermission() 以及 @isChannelEnabled() 进行更细粒度的检查")
	@JvmStatic
	fun hasPostNotificationPermission(): Boolean {
		return canPostNotification()
	}

	/**
	 * 检查应用通知开关、通知运行时权限和通知通道是否都已允许
	 */
	@JvmStatic
	fun canPostNotification(): Boolean {
		// All three must hold, and && stops at the first false.
		return (isAppNotificationEnabled() &&
				hasNotificationRuntimePermission() &&
				isChannelEnabled())
	}

	/**
	 * 检查通知运行时权限
	 */
	@JvmStatic
	fun hasNotificationRuntimePermission(): Boolean {
		// Before Android 13 there is no POST_NOTIFICATIONS runtime permission, so the answer is
		// true.
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ctx().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
				PackageManager.PERMISSION_GRANTED
		} else true
	}

	/**
	 * 用户是否从通知设置里禁用了通知
	 */
	@JvmStatic
	fun isAppNotificationEnabled(): Boolean {
		val notificationManager = NotificationManagerCompat.from(ctx())
		return notificationManager.areNotificationsEnabled()
	}

	/**
	 * 检查通道状态
	 */
	@JvmStatic
	fun isChannelEnabled(): Boolean {
		val notificationManager =
			ctx().getSystemService(
				Context.NOTIFICATION_SERVICE
			) as NotificationManager
		val channel = notificationManager.getNotificationChannel(CHANNEL_ID)
		// A null channel means none exists under CHANNEL_ID and counts as disabled, the same as
		// importance NONE, which is how a channel switched off by the user shows up.
		return channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
	}

	@JvmStatic
	fun requestPostNotificationPermission(activity: Activity) {
		// Like every other method, this fails before init().
		ctx()
		// Below Android 13 nothing is requested; on newer versions the answer arrives in the
		// activity's onRequestPermissionsResult with the request code below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.requestPermissions(
				arrayOf(Manifest.permission.POST_NOTIFICATIONS),
				114514  // 可以是任意 requestCode
			)
		}
	}

	@JvmStatic
	fun canScheduleExactAlarm(): Boolean {
		// 判断是否拥有精确设置闹钟的权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			val alarmManager =
				ctx().getSystemService(
					Context.ALARM_SERVICE
				) as AlarmManager
			return alarmManager.canScheduleExactAlarms()
		}
		// Exact alarms need no grant before Android 12, so older versions report true without
		// touching the context.
		return true
	}

	@JvmStatic
	fun requestIgnoreBatteryOptimizations(activity: Activity) {
		// The package: URI names this app in the system dialog; the dialog opens even when
		// isIgnoringBatteryOptimizations() already returns true.
		val packageName = ctx().packageName
		val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
			data = Uri.parse("package:$packageName")
			flags = Intent.FLAG_ACTIVITY_NEW_TASK
		}

		activity.startActivity(intent)
	}

	@JvmStatic
	fun requestExactAlarmPermission(activity: Activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// The settings screen opens only while the grant is missing, and no result comes back
			// here, so the outcome can only be seen by calling canScheduleExactAlarm() again.
			if (!canScheduleExactAlarm()) {
				val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
					flags = Intent.FLAG_ACTIVITY_NEW_TASK
				}
				activity.startActivity(intent)
			}
		}
	}

	@JvmStatic
	fun scheduleExactNotification(
		triggerAtMillis: Long,
		title: String,
		content: String,
		notifyId: Int
	) {
		// 构建一个给系统的 Intent，闹钟到时会触发 ExactNotifyReceiver
		val alarmIntent = Intent(ctx(), ExactNotifyReceiver::class.java).apply {
			// These keys must match the ones ExactNotifyReceiver.onReceive reads.
			putExtra("title", title)
			putExtra("content", content)
			putExtra("notifyId", notifyId)
		}

		// notifyId doubles as the request code, so scheduling the same ID again reuses one
		// PendingIntent, with FLAG_UPDATE_CURRENT swapping in the new title and content, and
		// replaces the earlier alarm; different IDs give independent alarms.
		val pendingIntent = android.app.PendingIntent.getBroadcast(
			ctx(), notifyId, alarmIntent,
			android.app.PendingIntent.FLAG_UPDATE_CURRENT or
				android.app.PendingIntent.FLAG_IMMUTABLE
		)

		// RTC_WAKEUP reads triggerAtMillis as wall-clock time and wakes the device, a time already
		// past fires at once, and on Android 12+ the call throws SecurityException without the
		// grant checked by canScheduleExactAlarm().
		val alarmManager = ctx().getSystemService(Context.ALARM_SERVICE) as AlarmManager

		// 调用精确闹钟 API
		alarmManager.setExactAndAllowWhileIdle(
			AlarmManager.RTC_WAKEUP,
			triggerAtMillis,
			pendingIntent
		)
	}

	/**
	 * 取消定时的精确通知，如果已经被触发则从系统通知栏中移除通知
	 */
	@JvmStatic
	fun cancelNotification(notifyId: Int) {
		// 1. 取消 AlarmManager 预定的 PendingIntent
		//   必须与 scheduleExactNotification() 使用相同的 Intent(class) & requestCode
		val alarmIntent = Intent(ctx(), ExactNotifyReceiver::class.java)
		// Extras are left out because PendingIntent matching ignores them; the same receiver class
		// and notifyId are enough to find the scheduled one.
		val pendingIntent = android.app.PendingIntent.getBroadcast(
			ctx(),
			notifyId,        // requestCode 必须和 set(...) 时一致
			alarmIntent,
			android.app.PendingIntent.FLAG_UPDATE_CURRENT or
				android.app.PendingIntent.FLAG_IMMUTABLE
		)

		val alarmManager = ctx().getSystemService(Context.ALARM_SERVICE) as AlarmManager
		// Cancelling an ID with no pending alarm does nothing.
		alarmManager.cancel(pendingIntent)

		// 2. 如果通知此时已经被系统弹出, 想把它从通知栏干掉，就调用 NotificationManagerCompat.cancel
		NotificationManagerCompat.from(ctx()).cancel(notifyId)
	}

	@JvmStatic
	fun isIgnoringBatteryOptimizations(): Boolean {
		val powerManager = ctx().getSystemService(Context.POWER_SERVICE) as PowerManager
		// True when the app is exempt from battery optimization, the state
		// requestIgnoreBatteryOptimizations() asks the user to grant.
		return powerManager.isIgnoringBatteryOptimizations(ctx().packageName)
	}

}
