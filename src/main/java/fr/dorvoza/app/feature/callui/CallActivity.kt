/*
 * Hosts the in-call screen, which can show over the lock screen and wakes the display. It builds a
 * CallViewModel from the application container and renders CallScreen, finishing itself when that
 * screen reports the call ended. An optional intent extra answers or rejects the call right away,
 * both at creation and when a new intent reaches the running instance. Volume key presses and
 * releases go to a FastExitKeyController, whose confirmation opens the classic Android exit, and
 * pause and resume are relayed to it as well.
 */
package fr.dorvoza.app.feature.callui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import fr.dorvoza.app.DorvoZaApplication
import fr.dorvoza.app.core.gestures.FullScreenGestureEngine
import fr.dorvoza.app.core.hardware.ExitGestureConflictDetector
import fr.dorvoza.app.core.hardware.FastExitKeyController
import fr.dorvoza.app.domain.voicecommands.VoiceCommandParser
import fr.dorvoza.app.ui.theme.DorvoZaTheme

class CallActivity : ComponentActivity() {
    /**
     * Assigned in onCreate; the lifecycle hooks check isInitialized before touching it.
     */
    private lateinit var fastExitKeyController: FastExitKeyController
    /**
     * Created lazily on first access; the factory takes shared collaborators from the application
     * container but gives each view model its own VoiceCommandParser.
     */
    private val viewModel: CallViewModel by viewModels {
        val container = (application as DorvoZaApplication).container
        viewModelFactory {
            initializer {
                CallViewModel(
                    callController = container.callController,
                    voiceFeedbackManager = container.voiceFeedbackManager,
                    speechRecognitionManager = container.speechRecognitionManager,
                    voiceCommandParser = VoiceCommandParser(),
                    caregiverSettingsRepository = container.caregiverSettingsRepository,
                    vibrationController = container.vibrationController,
                    callVolumeController = container.callVolumeController,
                    incomingCallSilenceController = container.incomingCallSilenceController,
                    incomingCallAnnouncementScheduler = container.incomingCallAnnouncementScheduler,
                    incomingCallGestureController = container.incomingCallGestureController,
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureLockScreenVisibility()
        // Runs before the controller and content are set up; reading viewModel here is what first
        // creates it, so an auto answer or reject is issued at once.
        handleAutoAction(intent?.getStringExtra(EXTRA_AUTO_ACTION))

        val container = (application as DorvoZaApplication).container
        fastExitKeyController = FastExitKeyController(
            speak = { text ->
                container.voiceFeedbackManager.speak(text)
            },
            vibrationController = container.vibrationController,
            conflictDetector = ExitGestureConflictDetector(applicationContext),
            onConfirmed = {
                container.launcherStateController.openClassicAndroidExit()
            },
        )

        setContent {
            // remember keeps one gesture engine across recompositions of this content.
            val fullscreenGestureEngine = remember { FullScreenGestureEngine() }
            DorvoZaTheme {
                CallScreen(
                    viewModel = viewModel,
                    gestureEngine = fullscreenGestureEngine,
                    onCallEnded = { finish() },
                )
            }
        }
    }

    /**
     * Only ACTION_DOWN and ACTION_UP of the two volume keys are forwarded; the event always goes
     * on to super, so the controller observes presses without consuming them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Wall-clock milliseconds, passed as nowMs to both key-down and key-up so the controller
        // compares times from one clock.
        val eventTimeMs = System.currentTimeMillis()
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> when (event.action) {
                KeyEvent.ACTION_DOWN -> fastExitKeyController.onVolumeUpKeyDown(
                    event = event,
                    nowMs = eventTimeMs,
                    scope = lifecycleScope,
                )
                KeyEvent.ACTION_UP -> fastExitKeyController.onVolumeUpKeyUp(eventTimeMs)
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> when (event.action) {
                KeyEvent.ACTION_DOWN -> fastExitKeyController.onVolumeDownKeyDown(
                    event = event,
                    nowMs = eventTimeMs,
                    scope = lifecycleScope,
                )
                KeyEvent.ACTION_UP -> fastExitKeyController.onVolumeDownKeyUp(eventTimeMs)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets a repeated launch carrying the extra act on the activity that is already running.
        handleAutoAction(intent.getStringExtra(EXTRA_AUTO_ACTION))
    }

    /**
     * Null or any value other than the two constants does nothing.
     */
    private fun handleAutoAction(action: String?) {
        when (action) {
            AUTO_ACTION_ANSWER -> viewModel.answer()
            AUTO_ACTION_REJECT -> viewModel.reject()
        }
    }

    private fun configureLockScreenVisibility() {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    }

    override fun onPause() {
        super.onPause()
        if (::fastExitKeyController.isInitialized) {
            fastExitKeyController.onHostPaused()
        }
    }

    /**
     * refreshMode runs on every resume, including the first one after onCreate.
     */
    override fun onResume() {
        super.onResume()
        if (::fastExitKeyController.isInitialized) {
            fastExitKeyController.refreshMode()
        }
    }

    companion object {
        /**
         * Intent extra key; its value must equal AUTO_ACTION_ANSWER or AUTO_ACTION_REJECT for
         * handleAutoAction to act.
         */
        const val EXTRA_AUTO_ACTION = "extra_auto_action"
        const val AUTO_ACTION_ANSWER = "answer"
        const val AUTO_ACTION_REJECT = "reject"
    }
}
