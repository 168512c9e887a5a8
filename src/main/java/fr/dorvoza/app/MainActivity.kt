package fr.dorvoza.app

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import fr.dorvoza.app.core.hardware.ExitGestureConflictDetector
import fr.dorvoza.app.core.hardware.FastExitKeyController
import fr.dorvoza.app.navigation.DorvoZaNavHost
import fr.dorvoza.app.ui.components.AlwaysVisibleVersionLabel
import fr.dorvoza.app.ui.theme.DorvoZaTheme
import kotlinx.coroutines.launch

/**
 * Activité hôte minimale. Elle reçoit les événements de touche de volume, les délègue au
 * [FastExitKeyController], puis héberge le graphe de navigation Compose.
 */
class MainActivity : ComponentActivity() {

    private lateinit var fastExitKeyController: FastExitKeyController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Application.onCreate runs before any Activity, so the container is already set here.
        val container = (application as DorvoZaApplication).container

        // Initialise la synthèse vocale.
        container.voiceFeedbackManager.initialize()

        // Gate de sortie rapide : voix + vibration pour le guidage aidant + ouverture de l'écran Android
        // classique via la façade LauncherStateController.
        fastExitKeyController = FastExitKeyController(
            speak = { text -> container.voiceFeedbackManager.speak(text, interruptCurrent = true) },
            vibrationController = container.vibrationController,
            conflictDetector = ExitGestureConflictDetector(applicationContext),
            onConfirmed = {
                val opened = container.launcherStateController.openClassicAndroidExit()
                if (!opened) {
                    // Speech is forced so the user always hears why the exit did nothing.
                    container.voiceFeedbackManager.speak(
                        "Impossible d'ouvrir le sélecteur Android sur cet appareil. " +
                            "Demandez à l'aidant d'utiliser les réglages du téléphone.",
                        interruptCurrent = true,
                    )
                }
            },
        )

        setContent {
            // État nullable jusqu'à la lecture du flag d'onboarding : on n'affiche rien tant que la
            // destination n'est pas connue.
            var startDestination by remember { mutableStateOf<String?>(null) }

            LaunchedEffect(Unit) {
                // This coroutine is tied to the Activity lifecycle, not to the composition, so the
                // settings read outlives recomposition.
                lifecycleScope.launch {
                    val settings = container.caregiverSettingsRepository.getSettings()
                    // These route strings must match destinations declared in DorvoZaNavHost, or
                    // navigation will have no valid start.
                    startDestination = if (settings.onboardingCompleted) "home" else "express_onboarding"
                }
            }

            DorvoZaTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // While the destination is null, the navigation graph is not composed at
                        // all, but the version label below still shows.
                        startDestination?.let { DorvoZaNavHost(container = container, startDestination = it) }
                        // Repère de version toujours visible, superposé au graphe de navigation.
                        AlwaysVisibleVersionLabel(
                            modifier = Modifier.align(Alignment.BottomCenter),
                        )
                    }
                }
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The same wall-clock timestamp is passed for down and up, so the controller can measure
        // press durations from it.
        val now = System.currentTimeMillis()
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> when (event.action) {
                KeyEvent.ACTION_DOWN -> fastExitKeyController.onVolumeUpKeyDown(event, now, lifecycleScope)
                // Only down and up are forwarded, so other actions such as multiple are ignored.
                KeyEvent.ACTION_UP -> fastExitKeyController.onVolumeUpKeyUp(now)
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> when (event.action) {
                KeyEvent.ACTION_DOWN -> fastExitKeyController.onVolumeDownKeyDown(event, now, lifecycleScope)
                KeyEvent.ACTION_UP -> fastExitKeyController.onVolumeDownKeyUp(now)
            }
        }
        // On propage toujours l'événement pour conserver le comportement Android standard (volume).
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        // Signale au contrôleur que l'app passe en arrière-plan.
        super.onPause()
        // The controller is told after the framework pause so that pending gesture state does not
        // survive backgrounding.
        fastExitKeyController.onHostPaused()
    }

    override fun onResume() {
        // Relit le mode de sortie à chaque retour au premier plan pour rester cohérent avec l'état réel.
        super.onResume()
        // The mode can change while the app is hidden, so it is read again on every resume.
        fastExitKeyController.refreshMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Libère le moteur TTS uniquement quand l'Activity est réellement détruite (pas aux rotations).
        if (isFinishing) {
            (application as DorvoZaApplication).container.voiceFeedbackManager.shutdown()
        }
    }
}
