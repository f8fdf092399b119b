package com.prinotix.milthm

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.prinotix.milize.jni.StorageBridge
import java.io.File
import java.security.Permission
import java.util.concurrent.CancellationException

val context: Context get() = ApplicationProvider.getApplicationContext()

/** A save whose privacy agreement is the current version. */
const val AGREED_SAVE = """{"Agreements":[{"ID":"privacy_policy-zh","AgreementVersion":2026031701}]}"""

val saveFile: File get() = File(context.getExternalFilesDir(null), "data/saves.db")

fun writeSave(key: String, value: String) {
    saveFile.parentFile!!.mkdirs()
    StorageBridge(saveFile.path).use { it.init(); it.set(key, value) }
}

fun readSave(key: String): String? =
    StorageBridge(saveFile.path).use { it.init(); runCatching { it.get(key) }.getOrNull() }

/**
 * Runs block and returns the status it passed to System.exit, which is stopped by a
 * CancellationException, so that a coroutine that exits ends quietly; null without one.
 */
@Suppress("DEPRECATION", "removal")
fun exitStatus(block: () -> Unit): Int? {
    var status: Int? = null
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(code: Int) {
            status = code
            throw CancellationException("exit $code")
        }
    })
    try {
        block()
    } catch (e: Throwable) {
        if (status == null) throw e
    } finally {
        System.setSecurityManager(null)
    }
    return status
}
