/*
 * Exercises the raw speech screen as an activity, with Compose, under a plain Application. A press
 * and release drives a shadow recognizer, and its result, error or partial result decides which
 * phase label appears and what the text-to-speech engine says last. Each test starts from the PRÊT
 * phase, reached in startActivity once permissions are granted and the speech engine is
 * initialised. A debug broadcast is also checked: an injected transcript reaches the same CANAL
 * question as spoken input.
 */
package fr.dorvoza.app.feature.reboot

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.dorvoza.app.core.speech.VoiceSessionPhrases
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RawSpeechRebootActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Taken from ApplicationProvider, so it is the plain Application named in Config.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun startActivity() {
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
        )
        ActivityScenario.launch(RawSpeechRebootActivity::class.java)
        compose.waitForIdle()
        // Robolectric's engine reports nothing by itself; the start-up line waits for it.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Waiting for PRÊT makes every test begin from the ready phase.
        awaitPhase("PRÊT")
    }

    @Test
    fun heldPhraseWithANumberIsAnsweredWithTheChannelQuestion() {
        val recognizer = holdAndRelease()
        // A heard phone number leads to the CANAL phase and a question built by askPhrase from the
        // spaced digits.
        recognizer.triggerOnResults(results("appelle le 06 12 34 56 78"))
        awaitPhase("CANAL")
        assertEquals(PhoneNumberCallPath.askPhrase("06 12 34 56 78"), lastSpoken())
    }

    @Test
    fun recognizerErrorSpeaksTheRecoveryMessageUnlessAPartialWasHeard() {
        // A no-match error with nothing partial heard returns to PRÊT and speaks the nothing-heard
        // phrase.
        holdAndRelease().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        awaitPhase("PRÊT")
        assertEquals(VoiceSessionPhrases.NOTHING_HEARD, lastSpoken())

        val recognizer = holdAndRelease()
        // A partial result heard before a client error is acted on as if it were final, so the
        // flow still reaches the channel question.
        recognizer.triggerOnPartialResults(results("appelle le 06 12 34 56 78"))
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        awaitPhase("CANAL")
        assertEquals(PhoneNumberCallPath.askPhrase("06 12 34 56 78"), lastSpoken())
    }

    @Test
    fun debugBroadcastInjectsATranscript() {
        // The injected transcript uses underscores, yet the expected question holds 06 12 34 56 78
        // with spaces, so they must arrive as spaces.
        app.sendBroadcast(
            Intent(RawSpeechRebootActivity.ACTION_INJECT)
                .putExtra(RawSpeechRebootActivity.EXTRA_TRANSCRIPT, "appelle_le_06_12_34_56_78"),
        )
        awaitPhase("CANAL")
        assertEquals(PhoneNumberCallPath.askPhrase("06 12 34 56 78"), lastSpoken())
    }

    /** Presses, lets the screen recompose as the pipeline listens, then lifts the finger. */
    private fun holdAndRelease(): ShadowSpeechRecognizer {
        compose.onNodeWithText("MAINTENIR N'IMPORTE OÙ SUR L'ÉCRAN").performTouchInput { down(center) }
        // The finger stays down until ÉCOUTE shows, so the release happens while the pipeline is
        // listening.
        awaitPhase("ÉCOUTE")
        compose.onRoot().performTouchInput { up() }
        compose.waitForIdle()
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    private fun awaitPhase(label: String) {
        // Polls the semantics tree for up to 5 seconds; onAllNodesWithText returns an empty list
        // instead of failing while the label is absent.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    private fun lastSpoken(): String? {
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        return shadowOf(tts).lastSpokenText
    }
}
