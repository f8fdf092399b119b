/*
 * Reads and writes the player save entry in saves.db through StorageBridge. The file lives under
 * the app's external files directory, or internal storage when that is unavailable. Both paths
 * call init() before any access and close the bridge whether or not the access succeeds.
 */
package com.prinotix.milthm.tools

import android.content.Context
import com.prinotix.milize.jni.StorageBridge
import java.io.File

object PlayerData {
	fun extractPlayerFileV2(context: Context): String? {
		var value: String? = null
		val dataDir = context.getExternalFilesDir(null) ?: context.filesDir
		val dbFile = File(dataDir, "data/saves.db")

		// No file means no save: null is returned and nothing is created, unlike the write path.
		if (!dbFile.exists()) return value

		try {
			StorageBridge(dbFile.absolutePath).use { bridge ->
				bridge.init()
				try {
					// PlayerFileV2 is tried first; if that lookup throws, the older PlayerFile key
					// is tried, and if both throw the result is null.
					value = try {
						bridge.get("PlayerFileV2")
					} catch (_: Exception) {
						try {
							bridge.get("PlayerFile")
						} catch (_: Exception) {
							null
						}
					}
				} finally {
					bridge.close()
				}
			}

		} catch (e: Exception) {
			// Failures while opening or initialising the bridge are logged and give null.
			e.printStackTrace()
		}
		return value
	}

	fun writePlayerFileV2(context: Context, jsonSaveData: String): Boolean {
		val dataDir = context.getExternalFilesDir(null) ?: context.filesDir
		val dbFile = File(dataDir, "data/saves.db")

		// 确保目录存在
		dbFile.parentFile?.let { if (!it.exists()) it.mkdirs() }

		return StorageBridge(dbFile.absolutePath).use { bridge ->
			try {
				bridge.init()
				bridge.set("PlayerFileV2", jsonSaveData) // 写入/更新条目
				true
			} catch (e: Exception) {
				e.printStackTrace()
				// Any failure in init or set is logged and reported as false; only the
				// PlayerFileV2 key is ever written.
				false
			} finally {
				bridge.close()
			}
		}
	}
}
