/*
 * Runs VoiceFirstCompanionViewModel end to end on Robolectric. The setup provides an on-device
 * recognizer, a French TTS voice, granted microphone and call permissions, a default SIM account
 * and one favourite, then builds the view model from the app container. Each test speaks through
 * say, which opens a hold, hands the shadow recognizer a result and releases. It then checks what
 * was spoken aloud and which numbers Telecom was asked to call. settle advances the main looper's
 * clock and reports each new TTS engine initialised, so that spoken text can be read from the
 * engines' shadows.
 */
package fr.dorvoza.app.feature.companionv4

import android.Manifest
import android.content.ComponentName
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import fr.dorvoza.app.DorvoZaApplication
import fr.dorvoza.app.core.touch.HoldGestureDecision
import fr.dorvoza.app.domain.model.FavoriteContact
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowTextToSpeech

/** The home job from hold to spoken answer or placed call, with the view model built as DorvoZaNavHost builds it. */
@RunWith(RobolectricTestRunner::class)
class VoiceFirstCompanionViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoZaApplication>()
    private val container = app.container
    /**
     * Shadow of the app's TelecomManager; it keeps every outgoing call placed, which calledNumbers
     * reads.
     */
    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    /**
     * Every TTS engine seen so far, compared by identity so that none is initialised twice; spoken
     * gathers text across all of them.
     */
    private val engines = mutableListOf<TextToSpeech>()
    private lateinit var viewModel: VoiceFirstCompanionViewModel

    @Before
    fun phoneWithMicrophoneSimAndMarie() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE)
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL)
        telecom.setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, PhoneAccountHandle(ComponentName(app, "Sim"), "sim"))
        // The app's DataStore outlives each test: Marie is the only favourite here, and leaves after.
        runBlocking {
            val favorites = container.favoriteContactsRepository
            favorites.getFavorites().forEach { favorites.remove(it.id) }
            favorites.addOrUpdate(
                FavoriteContact(id = "marie", displayName = "Marie", phoneNumber = "0611223344", voiceAliases = emptyList(), priority = 0),
            )
        }
        viewModel = VoiceFirstCompanionViewModel(
            conversationalAiProvider = container.conversationalAiProvider,
            conversationController = container.holdToTalkConversationController,
            holdSpeechController = container.holdToTalkSpeechController,
            audioCoordinator = container.companionAudioCoordinator,
            outgoingCallLauncher = container.outgoingCallLauncher,
            whatsAppContactLauncher = container.whatsAppContactLauncher,
            favoriteContactsRepository = container.favoriteContactsRepository,
            callHistoryRepository = container.callHistoryRepository,
            caregiverSettingsRepository = container.caregiverSettingsRepository,
            companionProfileRepository = container.companionProfileRepository,
            relationshipRepository = container.relationshipRepository,
            contactResolver = container.contactResolver,
            browseContactsUseCase = container.browseContactsUseCase,
            deviceStatusReader = container.deviceStatusReader,
            vibrationController = container.vibrationController,
            callController = container.callController,
            voiceDiagnosticEngine = container.voiceDiagnosticEngine,
            criticalIntentRouter = container.criticalIntentRouter,
            companionResponseSpeaker = container.companionResponseSpeaker,
        )
    }

    @After
    fun marieLeaves() = runBlocking { container.favoriteContactsRepository.remove("marie") }

    /** One hold: the recognizer hears [text] (nothing when blank), then the finger is lifted. */
    private fun say(text: String) {
        // Fixed timestamps: the hold starts at 0 and is released at 1000, matching the 1000 ms
        // duration.
        viewModel.onHoldDecision(HoldGestureDecision.HoldStarted(timestampMs = 0L))
        settle()
        // Fetched after settle, so the latest recognizer is the one this hold started.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Ready-for-speech is sent even for blank text, so an empty hold is one where listening
        // began but no result came.
        recognizer.triggerOnReadyForSpeech(Bundle())
        if (text.isNotBlank()) {
            recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        }
        // Releasing ends the hold; the view model then acts on whatever result it received and
        // answers aloud.
        viewModel.onHoldDecision(HoldGestureDecision.HoldReleased(durationMs = 1_000L, timestampMs = 1_000L))
        settle()
    }

    /** Runs the main looper for ten seconds of clock time; each new TTS engine reports itself ready. */
    private fun settle() = repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // An engine counts as new when no instance in engines is the same object; it is added and
        // sent SUCCESS so it accepts speech.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { engine -> engines.none { it === engine } }?.let {
            engines += it
            shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        Thread.sleep(2) // DataStore answers from its own threads
    }

    private fun spoken() = engines.flatMap { shadowOf(it).spokenTextList }

    /**
     * The schemeSpecificPart of a tel URI is the bare number: tel:0611223344 gives 0611223344.
     */
    private fun calledNumbers() = telecom.allOutgoingCalls.map { it.address.schemeSpecificPart }

    @Test
    fun timeQuestionIsAnsweredAloud() {
        say("quelle heure est-il")
        // The spoken list is the failure message, so a failing run shows what was actually said.
        assertTrue(spoken().toString(), spoken().any { it.startsWith("Il est ") && it.contains("heure") })
        assertEquals(emptyList<String>(), calledNumbers())
    }

    @Test
    fun dictatedNumberIsCalledOnlyAfterOui() {
        say("appelle le 06 12 34 56 78")
        // The read-back names only the last four digits, 5678, as French words, and nothing is
        // dialled before the answer.
        assertTrue(spoken().toString(), spoken().any { it.contains("se terminant par cinq six sept huit") })
        assertEquals(emptyList<String>(), calledNumbers())
        say("oui")
        // The dictated 06 12 34 56 78 must come out as +33612345678: spaces dropped and the
        // leading 0 replaced by +33. A favourite is called with its number as stored, as the next
        // test shows.
        assertEquals(listOf("+33612345678"), calledNumbers())
    }

    @Test
    fun favouriteByNameAsksTheChannelAndTheAnswerPlacesTheCall() {
        say("appelle Marie")
        // A favourite named without a channel leads to a question, not a call.
        assertTrue(spoken().toString(), spoken().contains("J'ai trouvé Marie. Téléphone ou WhatsApp ?"))
        assertEquals(emptyList<String>(), calledNumbers())
        say("par téléphone")
        assertEquals(listOf("0611223344"), calledNumbers())
    }

    @Test
    fun aChannelReplyNamingManonIsNotTakenForACancel() {
        runBlocking {
            container.favoriteContactsRepository.addOrUpdate(
                FavoriteContact(id = "manon", displayName = "Manon", phoneNumber = "0655667788", voiceAliases = emptyList(), priority = 1),
            )
        }
        say("appelle Manon")
        // Manon contains "non", yet this reply must pick WhatsApp rather than end the request.
        say("sur WhatsApp pour Manon")
        assertTrue(spoken().toString(), spoken().contains("J'ouvre WhatsApp pour Manon."))
    }

    @Test
    fun annuleAfterADictatedNumberCancelsWithoutCalling() {
        say("appelle le 06 12 34 56 78")
        // annule while the number awaits confirmation drops it; nothing is dialled.
        say("annule")
        assertTrue(spoken().toString(), spoken().contains("Action annulée."))
        assertEquals(emptyList<String>(), calledNumbers())
    }

    @Test
    fun emptyOrUnrecognizedSpeechIsAnsweredWithoutACall() {
        // A blank hold gets the nothing-heard prompt, while unrecognised words are repeated back
        // with a not-understood answer; neither places a call.
        say("")
        say("la soupe est froide")
        assertTrue(spoken().toString(), spoken().contains("Je n'ai rien entendu. Recommencez après la vibration."))
        assertTrue(spoken().toString(), spoken().any { it.startsWith("J'ai entendu : la soupe est froide. Je n'ai pas compris.") })
        assertEquals(emptyList<String>(), calledNumbers())
    }
}
