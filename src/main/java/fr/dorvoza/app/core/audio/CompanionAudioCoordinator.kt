package fr.dorvoza.app.core.audio

import android.util.Log
import fr.dorvoza.app.core.tts.VoiceFeedbackManager

/**
 * Point d'entrée audio de l'écran compagnon : la voix passe par [VoiceFeedbackManager], le micro
 * par [AudioFocusController].
 */
class CompanionAudioCoordinator(
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val audioFocusController: AudioFocusController,
    private val talkBack: TalkBackCompatibilityCoordinator,
) {
    /** Coupe la voix et oublie les rappels de fin en attente, avant d'ouvrir le micro. */
    fun stopTtsFully() = voiceFeedbackManager.prepareAfterSpeechRecognition()

    fun recreateTtsEngine() = voiceFeedbackManager.recreateEngine()

    fun isTtsReady(): Boolean =
        voiceFeedbackManager.readiness.value == VoiceFeedbackManager.ReadinessState.READY

    fun isTtsSpeaking(): Boolean = voiceFeedbackManager.isSpeaking.value

    fun speak(text: String, interrupt: Boolean = false, onDone: (() -> Unit)? = null) =
        voiceFeedbackManager.speak(text, interrupt, onDone = onDone)

    fun requestRecognitionFocus() = audioFocusController.requestRecognitionFocus()

    fun releaseFocus() = audioFocusController.releaseFocus()

    /** Relit l'état de TalkBack et le note dans le journal, au début de chaque accueil. */
    fun refreshTalkBackMode() {
        Log.i(TAG, "talkBack=${talkBack.isTalkBackEnabled()}")
    }

    companion object {
        private const val TAG = "CompanionAudio"
    }
}
