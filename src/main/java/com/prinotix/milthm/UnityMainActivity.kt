package com.prinotix.milthm

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle

import com.prinotix.milthm.tools.TomlReaderTools
import com.unity3d.player.UnityPlayerActivity

import java.util.Locale

class UnityMainActivity : UnityPlayerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleNotificationIntent(intent)
        // Landscape is requested both on creation and again on every new intent.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    private fun handleNotificationIntent(intent: Intent?) {
        // -1 means absent: a null intent, a missing extra, or an actual id of -1 all skip the
        // jump.
        val notifyId = intent?.getIntExtra("notifyId", -1) ?: -1
        if (notifyId == -1) {
            return
        }

        val uri = Uri.parse("milthm://notification/$notifyId")
        val jump = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage(packageName)
            // setPackage keeps the view intent inside this app; with SINGLE_TOP, a matching
            // activity already on top receives it through onNewIntent instead of a new instance.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(jump)
    }

    /**
     * Unity passes its command line here. The backend value is compared case-insensitively, so
     * "Vulkan" adds -force-vulkan; any other value appends an empty argument. The !! never throws,
     * because the argument passed is never null.
     */
    override fun updateUnityCommandLineArguments(cmdLine: String?): String {
        val backend = TomlReaderTools.getSelectedValue(this, "config.toml")
        return when (backend.lowercase(Locale.ROOT)) {
            "opengl" -> appendCommandLineArguments(cmdLine, "-force-glcore")!!
            "vulkan" -> appendCommandLineArguments(cmdLine, "-force-vulkan")!!
            else -> appendCommandLineArguments(cmdLine, "")!!
        }
    }

    /**
     * A null arg returns cmdLine unchanged. Otherwise arg is appended after a space, or stands
     * alone when cmdLine is null: null plus "-force-glcore" gives "-force-glcore", and "x" plus ""
     * gives "x ".
     */
    private fun appendCommandLineArguments(cmdLine: String?, arg: String?): String? {
        return when {
            arg == null -> cmdLine
            cmdLine == null -> arg
            else -> "$cmdLine $arg"
        }
    }
}
