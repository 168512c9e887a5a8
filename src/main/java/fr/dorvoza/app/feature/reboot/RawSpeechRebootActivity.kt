/*
 * Hosts the reboot voice screen in Compose and feeds volume-key presses to FastExitKeyController.
 * The speech pipeline reaches the activity only through the screen's onPipelineReady callback, so
 * prompts requested before that are skipped. The controller is paused with the activity and has
 * its mode refreshed on resume. A confirmed exit gesture opens the Android home chooser and, if
 * that fails, announces by voice that it could not.
 */
package fr.dorvoza.app.feature.reboot

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import fr.dorvoza.app.core.hardware.ExitGestureConflictDetector
import fr.dorvoza.app.core.hardware.FastExitKeyController
import fr.dorvoza.app.core.launcher.ClassicAndroidNavigator
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.ui.theme.DorvoZaTheme
import androidx.activity.ComponentActivity

class RawSpeechRebootActivity : ComponentActivity() {

    /**
     * Stays null until the screen reports its pipeline. Every use goes through ?., so speech asked
     * for earlier does nothing.
     */
    private var speechPipeline: RawSpeechPipeline? = null
    private lateinit var fastExitKeyController: FastExitKeyController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("DorvoZaReboot", "REBOOT_ACTIVITY_START")

        val navigator = ClassicAndroidNavigator(applicationContext)
        // The lambda reads the field at call time, so it picks up a pipeline assigned after the
        // controller was built.
        val speak: (String) -> Unit = { text -> speechPipeline?.speakStandalone(text) }

        fastExitKeyController = FastExitKeyController(
            speak = speak,
            vibrationController = VibrationController(applicationContext),
            conflictDetector = ExitGestureConflictDetector(applicationContext),
            onConfirmed = {
                if (!navigator.openHomeChooserOnce()) {
                    // Reached only when openHomeChooserOnce returns false.
                    speechPipeline?.speakStandalone(
                        "Impossible d'ouvrir le sélecteur Android sur cet appareil. " +
                            "Demandez à l'aidant d'utiliser les réglages du téléphone.",
                    )
                }
            },
        )

        setContent {
            DorvoZaTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                    RawSpeechRebootScreen(onPipelineReady = { speechPipeline = it })
                }
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // One wall-clock sample per event is passed to both the key-down and key-up handlers.
        val nowMs = System.currentTimeMillis()
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> when (event.action) {
                // Key-down handlers also receive lifecycleScope, which is tied to this activity's
                // lifecycle.
                KeyEvent.ACTION_DOWN -> fastExitKeyController.onVolumeUpKeyDown(event, nowMs, lifecycleScope)
                KeyEvent.ACTION_UP -> fastExitKeyController.onVolumeUpKeyUp(nowMs)
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> when (event.action) {
                KeyEvent.ACTION_DOWN -> fastExitKeyController.onVolumeDownKeyDown(event, nowMs, lifecycleScope)
                KeyEvent.ACTION_UP -> fastExitKeyController.onVolumeDownKeyUp(nowMs)
            }
        }
        // Every event, volume keys included, still goes to the default dispatch, whose return
        // value is used. The controller only observes the keys and does not consume them.
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        super.onPause()
        // The check keeps a callback from touching the lateinit field when onCreate has not
        // assigned it.
        if (::fastExitKeyController.isInitialized) {
            fastExitKeyController.onHostPaused()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::fastExitKeyController.isInitialized) {
            fastExitKeyController.refreshMode()
        }
    }

    companion object {
        const val ACTION_INJECT = "fr.dorvoza.app.reboot.INJECT_TRANSCRIPT"
        const val EXTRA_TRANSCRIPT = "transcript"
    }
}
