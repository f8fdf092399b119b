/*
 * Gates the game's start behind a save-file version check and a privacy consent screen, then hands
 * off to the Unity activity. onCreate ends in one of three ways: it launches Unity at once, shows
 * a fatal dialog when PrivacyAgreementHelper reports an error, or shows PrivacyUI when consent is
 * still missing. Agreeing stores a flag, writes any rewritten player file, and only then starts
 * Unity. startUnity copies the launching intent into an explicit one for UnityMainActivity and
 * finishes this activity. unityAllowed makes intents that arrive after that point take the same
 * path.
 */
package com.prinotix.milthm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.prinotix.milthm.tools.PlayerData
import com.prinotix.milthm.tools.PrivacyAgreementHelper
import com.prinotix.milthm.ui.theme.BackgroundDark
import com.prinotix.milthm.ui.theme.BackgroundLight
import com.prinotix.milthm.ui.theme.DarkButtonColor
import com.prinotix.milthm.ui.theme.LightButtonColor
import com.prinotix.milthm.ui.theme.MilthmTheme
import com.prinotix.milthm.ui.theme.OnBackgroundDark
import com.prinotix.milthm.ui.theme.OnBackgroundLight
import com.prinotix.milthm.ui.theme.SideBackgroundColor
import com.prinotix.milthm.ui.theme.SurfaceVariantDark
import com.prinotix.milthm.ui.theme.TitleTextColor

import kotlin.system.exitProcess

class Milauncher : ComponentActivity() {
    // Set once the checks let Unity start; a new intent before that waits for the user.
    private var unityAllowed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Opened before the package check but used only by the agree action below, which stores
        // isAgreedPrivacy in it.
        val sharedPref = getSharedPreferences("document", MODE_PRIVATE)
        // Any package name other than this one skips the save read, the version check and the
        // consent prompt entirely.
        if (packageName != "game.taptap.prinotix.milthm") {
            startUnity()
            return
        }

        // The player file is read and checked before any UI is set, so the check result alone
        // decides which of the three outcomes follows.
        val playerData = PlayerData.extractPlayerFileV2(this)
        Log.i("[Milthm] {oldsave}", playerData.toString())
        val check = PrivacyAgreementHelper.verify(playerData)
        val reason = check.error
        // An error takes precedence over consent: the dialog is shown and Unity is never started,
        // so unityAllowed stays false.
        if (reason != null) {
            Log.e("[Milthm]", "版本校验失败: $reason")
            showFatalErrorDialog(reason)
            return
        }

        // When consent is already given, no UI is set and the activity leaves at once through
        // startUnity.
        if (check.isAgreed) {
            startUnity()
        } else {
            setContent {
                MilthmTheme {
                    Surface {
                        // Remembered with these keys so the same lambda instance reaches PrivacyUI
                        // on each recomposition; it runs only from the agree button.
                        val agreed = remember(sharedPref, check, this@Milauncher) {
                            {
                                // apply puts the flag in memory at once and writes it to disk in
                                // the background, so the save write and the Unity start do not
                                // wait on disk.
                                val sharedPrefEditor = sharedPref.edit()
                                sharedPrefEditor.putBoolean("isAgreedPrivacy", true)
                                sharedPrefEditor.apply()
                                val newData = check.newData
                                // newData is null when the check produced no rewritten save; in
                                // that case nothing is written here.
                                if (newData != null) {
                                    PlayerData.writePlayerFileV2(this@Milauncher, newData)
                                    Log.i("[Milthm] {new save}", newData)
                                }
                                startUnity()
                            }
                        }
                        // Declining closes every activity in the task and then ends the process
                        // with status 0, so this path never reaches Unity.
                        val declined = remember(this@Milauncher) {
                            {
                                finishAffinity()
                                exitProcess(0)
                            }
                        }
                        PrivacyUI(
                            agreed,
                            declined,
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets startUnity forward the new action, data and extras
        // instead of the old ones, now or once the privacy prompt is agreed to.
        setIntent(intent)
        if (unityAllowed) startUnity()
    }

    /**
     * Replaces the content with a dialog whose only action is an exit button; the error reason
     * becomes the dialog body.
     */
    private fun showFatalErrorDialog(errorMessage: String) {
        setContent {
            MilthmTheme {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // A back press or an outside tap ends the app the same way the button does, so
                    // the dialog cannot be closed into a usable screen.
                    val onDismiss = remember(this@Milauncher) {
                        {
                            finishAffinity()
                            exitProcess(0)
                        }
                    }
                    AlertDialog(
                        onDismissRequest = onDismiss,
                        confirmButton = {
                            val onConfirm = remember(this@Milauncher) {
                                {
                                    finishAffinity()
                                    exitProcess(0)
                                }
                            }
                            TextButton(onClick = onConfirm) {
                                Text("退出游戏")
                            }
                        },
                        dismissButton = null,
                        icon = null,
                        title = {
                            Text("版本校验失败")
                        },
                        text = {
                            Text(errorMessage)
                        },
                    )
                }
            }
        }
    }

    /**
     * The flag is set first so that intents arriving afterwards are forwarded as well. Only the
     * action, data and extras of the current intent are copied onto the explicit intent; flags and
     * other fields are not.
     */
    private fun startUnity() {
        unityAllowed = true
        val intent2Unity = Intent(this, UnityMainActivity::class.java)
        intent2Unity.action = intent.action
        intent2Unity.data = intent.data
        val extras = intent.extras
        if (extras != null) {
            intent2Unity.putExtras(extras)
        }
        startActivity(intent2Unity)
        // Finishing removes this activity, so pressing back in the game does not return to the
        // launcher screen.
        finish()
    }
}

/**
 * Full-screen consent page. The agree button unlocks only after the text has been scrolled to its
 * end, back presses are swallowed, and the reject button is always active.
 */
@Composable
fun PrivacyUI(onAgree: () -> Unit, onReject: () -> Unit) {
    val context = LocalContext.current
    val window = (context as? Activity)?.window

    // Hides the navigation bar while this screen is composed, and a swipe shows it briefly.
    // onDispose restores nothing, so the bar stays hidden after the screen leaves.
    DisposableEffect(window) {
        val controller = window?.run {
            WindowCompat.getInsetsController(this, decorView)
        }
        controller?.hide(WindowInsetsCompat.Type.navigationBars())
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        onDispose {
        }
    }

    val scrollState = rememberScrollState()
    // Once set to true it is never reset, so scrolling back up keeps the agree button active.
    var canAgree by remember { mutableStateOf(false) }
    val effectiveDate = "生效日期: ${PrivacyAgreementHelper.POLICY_DATE}"

    // Re-runs on every change of scroll position or extent. For example, with maxValue 1500 the
    // button unlocks when value reaches 1500; if the text fits without scrolling, maxValue is 0
    // and it unlocks at once.
    LaunchedEffect(scrollState.value, scrollState.maxValue) {
        if (scrollState.value >= scrollState.maxValue) {
            canAgree = true
        }
    }

    // An empty handler consumes back presses, so the only ways out are the two buttons.
    BackHandler(enabled = true) { }

    val isDark = isSystemInDarkTheme()
    val bgColor = if (isDark) BackgroundDark else BackgroundLight
    val textColor = if (isDark) OnBackgroundDark else OnBackgroundLight
    // Light mode uses theme colours; dark mode uses fixed values for the card, title and buttons,
    // and a theme colour only for the reject button.
    val cardBgColor = if (isDark) Color(0xFF2A2542) else SideBackgroundColor
    val titleColor = if (isDark) Color(0xFFD3CBFF) else TitleTextColor
    val darkBtnColor = if (isDark) Color(0xFF8B7DF8) else DarkButtonColor
    val lightBtnColor = if (isDark) Color(0xFF5C52A1) else LightButtonColor
    val rejectBtnColor = if (isDark) SurfaceVariantDark else Color.Gray

    Box(modifier = Modifier.fillMaxSize().background(bgColor)) {
        // The bottom padding sits outside the scroll area, so it stays fixed; the side and top
        // padding sit inside it and scroll with the text.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 24.dp)
                .verticalScroll(scrollState)
                .padding(start = 32.dp, top = 32.dp, end = 32.dp)
        ) {
            Text(
                "隐私政策",
                color = titleColor,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(5.dp))
            Text(
                effectiveDate,
                color = titleColor.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = Document.PRIVACY,
                color = textColor,
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = 22.sp
            )
            // This extra space lets the last lines of the policy scroll up past the button bar
            // that overlaps the bottom-right corner. It also counts toward maxValue, so unlocking
            // requires scrolling past it.
            Spacer(Modifier.height(100.dp))
        }

        // Placed after the column inside the Box, so it floats above the scrolling text at the
        // bottom right; RoundedCornerShape(50) rounds each corner by 50 percent, giving a pill
        // shape.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(start = 0.dp, top = 0.dp, end = 24.dp, bottom = 32.dp),
            shape = RoundedCornerShape(50),
            color = cardBgColor,
            tonalElevation = 6.dp,
            shadowElevation = 8.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (canAgree) darkBtnColor else lightBtnColor)
                        .clickable(enabled = canAgree) { if (canAgree) onAgree() }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Until the button unlocks, the label says that agreeing is possible only
                    // after reading the agreement.
                    val text = if (canAgree) "同意" else "阅读完协议后才可同意"
                    Text(text, color = Color.White, style = MaterialTheme.typography.labelLarge)
                }

                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(rejectBtnColor)
                        .clickable { onReject() }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("拒绝", color = Color.White, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}
