/*
 * Turns an alarm broadcast scheduled by ExactNotificationHelper into a visible notification. It
 * reads the title, content and ID extras, builds a tap action that opens Milauncher with the same
 * values, and posts on the helper's channel under that ID, so cancelNotification() can remove it.
 */
package com.prinotix.milthm.notification

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.prinotix.milthm.Milauncher
import com.unity3d.player.R

class ExactNotifyReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		// 1. 读取 intent 里的数据
		val title = intent.getStringExtra("title") ?: "通知"
		val content = intent.getStringExtra("content") ?: ""
		val notifyId = intent.getIntExtra("notifyId", 0)

		// 2. 构建通知点击后要跳转的目标
		val launchIntent = Intent(context, Milauncher::class.java).apply {
			putExtra("notifyId", notifyId)
			putExtra("title", title)
			putExtra("content", content)
			flags =
				Intent.FLAG_ACTIVITY_NEW_TASK or
					// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP
					// brings an existing Milauncher forward and drops the activities above it.
					Intent.FLAG_ACTIVITY_CLEAR_TOP
		}
		// PendingIntent
		val pendingIntent = PendingIntent.getActivity(
			context, notifyId, launchIntent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)

		// 3. 用 NotificationCompat.Builder 创建通知
		val builder = NotificationCompat.Builder(
			context,
			ExactNotificationHelper.CHANNEL_ID
		)
			.setSmallIcon(R.drawable.icon0)
			.setContentTitle(title)
			.setContentText(content)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent)  // 设置点击后的跳转

		// With setAutoCancel the notification disappears once tapped.
		val notification = builder.build()

		// 4. 用 NotificationManagerCompat 显示通知
		NotificationManagerCompat.from(context).notify(notifyId, notification)
	}
}
