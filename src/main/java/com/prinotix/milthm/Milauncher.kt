package com.prinotix.milthm

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.prinotix.milthm.tools.PlayerData
import com.prinotix.milthm.tools.PrivacyAgreementHelper
import com.prinotix.milthm.ui.theme.MilthmTheme

import kotlin.system.exitProcess

class Milauncher : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val sharedPref = getSharedPreferences("document", MODE_PRIVATE)
        // Under any other package name, the save check and the privacy prompt are skipped
        // completely.
        if (packageName != "game.taptap.prinotix.milthm") {
            startUnity()
            return
        }

        val playerData = PlayerData.extractPlayerFileV2(this)
        Log.i("[Milthm] {oldsave}", playerData.toString())
        // A verification error blocks launch. Every way out of the dialog ends the process, so
        // Unity never starts.
        val check = PrivacyAgreementHelper.verify(playerData)
        val reason = check.error
        if (reason != null) {
            Log.e("[Milthm]", "版本校验失败: $reason")
            showFatalErrorDialog(reason)
            return
        }

        // When the user has already agreed, this forwards straight to Unity and shows no UI.
        if (check.isAgreed) {
            startUnity()
        } else {
            setContent {
                MilthmTheme {
                    Surface {
                        // This records the agreement flag and writes any migrated save before
                        // Unity starts, so the game sees the new data.
                        val agreed = remember(sharedPref, check, this@Milauncher) {
                            {
                                val sharedPrefEditor = sharedPref.edit()
                                sharedPrefEditor.putBoolean("isAgreedPrivacy", true)
                                sharedPrefEditor.apply()
                                val newData = check.newData
                                if (newData != null) {
                                    PlayerData.writePlayerFileV2(this@Milauncher, newData)
                                    Log.i("[Milthm] {new save}", newData)
                                }
                                startUnity()
                            }
                        }
                        // Declining closes every activity in the task and exits, so the launcher
                        // cannot be resumed.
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
        // instead of the old ones.
        setIntent(intent)
        startUnity()
    }

    private fun showFatalErrorDialog(errorMessage: String) {
        setContent {
            MilthmTheme {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Dismissing outside the dialog also exits, so the game cannot continue past a
                    // failed check.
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

    private fun startUnity() {
        // Action, data and extras pass through unchanged. Calling finish() keeps this launcher off
        // the back stack.
        val intent = intent
        val intent2Unity = Intent(this, UnityMainActivity::class.java)
        intent2Unity.action = intent.action
        intent2Unity.data = intent.data
        val extras = intent.extras
        if (extras != null) {
            intent2Unity.putExtras(extras)
        }
        startActivity(intent2Unity)
        finish()
    }
}
