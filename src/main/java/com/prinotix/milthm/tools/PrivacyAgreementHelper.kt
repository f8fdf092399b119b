/*
 * Checks a JSON save for acceptance of the current privacy policy version and returns the JSON
 * with that acceptance recorded. verify() turns POLICY_DATE into a date-time string and passes it
 * with TARGET_VERSION to checkAndUpdate(), which finds or creates the entry in the Agreements
 * array. Its mismatch callback clears isAgreed, so a save that needed updating is reported as not
 * agreed while still carrying the refreshed data. A stored version above the target is reported as
 * an error.
 */
package com.prinotix.milthm.tools

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.time.Month
import java.util.Date
import java.util.Locale
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime

object PrivacyAgreementHelper {

	val POLICY_DATE = LocalDate(2026, Month.MARCH, 17)
	const val TARGET_VERSION = 2026031701L
	private const val TARGET_ID = "privacy_policy-zh"

	data class VerifyResult(
		val isAgreed: Boolean,
		val newData: String? = null,
		val error: String? = null
	)

	/**
	 * 验证并更新隐私协议数据
	 */
	fun verify(userSave: String?): VerifyResult {
		/**
		 * Starts true and only the mismatch callback clears it, so an up-to-date save reports
		 * agreed.
		 */
		var isAgreed = true
		/**
		 * Midnight of POLICY_DATE as kotlinx ISO text, which drops zero seconds and so has the
		 * form yyyy-MM-ddTHH:mm.
		 */
		val targetTimeStr = LocalDateTime(
			POLICY_DATE, LocalTime(0, 0, 0, 0)
		).toString()

		/**
		 * Only IllegalStateException is caught, which comes from the version check or from
		 * asJsonObject on non-object entries; other exceptions, such as one from a non-numeric
		 * AgreementVersion, reach the caller.
		 */
		return try {
			val newData = checkAndUpdate(userSave, TARGET_VERSION, targetTimeStr) {
				isAgreed = false
			}
			VerifyResult(isAgreed, newData)
		} catch (e: IllegalStateException) {
			// 捕获自定义的抛出异常，或Json解析异常
			VerifyResult(false, error = e.message ?: "存档数据异常")
		}
	}

	/**
	 * 核心静态校验逻辑
	 */
	private fun checkAndUpdate(
		originalJson: String?,
		targetVersion: Long,
		targetUpdateTime: String,
		onVersionMismatch: () -> Unit
	): String {
		// --- 外层容错：根 JSON 解析 ---
		val rootJson: JsonObject = try {
			// Null, blank or unparsable input, or a root that is not an object, starts from an
			// empty object, so such a save gets a fresh agreement instead of an error.
			if (!originalJson.isNullOrBlank()) {
				JsonParser.parseString(originalJson).asJsonObject
			} else {
				JsonObject()
			}
		} catch (e: Exception) {
			// 文件中 rootJson 应当是 JSON 格式
			JsonObject()
		}

		// --- 获取或初始化协议数组 ---
		val agreementsArray = if (rootJson.has("Agreements") && rootJson.get("Agreements")
				.isJsonArray
		) {
			rootJson.getAsJsonArray("Agreements")
		} else {
			// A missing or non-array Agreements is replaced by a new array attached to the root,
			// so entries added below end up in the returned JSON.
			JsonArray().also { rootJson.add("Agreements", it) }
		}

		// --- 遍历查找目标协议 ---
		var targetAgreement: JsonObject? = null
		var currentVersion = -1L

		for (element in agreementsArray) {
			// 非 Json 对象的元素（如 "Test"）会在 asJsonObject 处抛出 IllegalStateException；没有匹配 ID 的对象（如 {}）直接跳过
			val agreement = element.asJsonObject
			// Only the first entry with the target ID counts; later duplicates stay unchanged.
			if (agreement.has("ID") && agreement.get("ID").asString == TARGET_ID) {
				// A missing version reads as -1, which is below any positive target and forces an
				// update.
				currentVersion = if (agreement.has("AgreementVersion")) {
					agreement.get("AgreementVersion").asLong
				} else -1L

				targetAgreement = agreement
				break
			}
		}

		// --- 版本校验逻辑 ---
		if (targetAgreement != null && currentVersion > targetVersion) {
			// 客户端版本号大于PP目标版本号，不予处理
			throw IllegalStateException("协议版本异常！当前本地版本($currentVersion)大于目标要求版本($targetVersion)")
		}

		// --- 需要更新的场景 ---
		if (targetAgreement == null || currentVersion < targetVersion) {
			// For example, with target 5, a stored 3 or no entry arrives here, a stored 5 skips
			// this and the save is returned re-serialised, and a stored 7 has already thrown.
			onVersionMismatch() // 触发回调

			// AcceptTime comes from the device clock and default locale, unlike
			// AgreementUpdateTime, which comes from the fixed policy date.
			val currentTimeStr = SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss",
				Locale.getDefault()
			).format(Date())

			if (targetAgreement == null) {
				// 新增协议
				targetAgreement = JsonObject().apply {
					addProperty("ID", TARGET_ID)
				}
				agreementsArray.add(targetAgreement)
			}

			// 更新(或覆盖)树字段
			targetAgreement.addProperty("AcceptTime", currentTimeStr)
			targetAgreement.addProperty("AgreementUpdateTime", targetUpdateTime)
			// addProperty overwrites existing keys, so an old entry keeps its other fields but
			// gets the new time and version.
			targetAgreement.addProperty("AgreementVersion", targetVersion)
		}

		return rootJson.toString()
	}

}
