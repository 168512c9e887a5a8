/*
 * Walks the voice contacts screen through a whole call by gesture. Two favourites are stored, and
 * VoiceContactsViewModel is built from container parts with a fresh VoiceCommandParser. Each raw
 * gesture is turned into an action by GestureContextResolver for the context the screen is in. A
 * swipe right moves from the first favourite to the second, a double tap asks to call it, and a
 * single tap in the confirmation context confirms. Telecom's shadow then holds the placed call.
 */
package fr.dorvoza.app.feature.contactsvoice

import android.Manifest
import android.content.ComponentName
import android.net.Uri
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import fr.dorvoza.app.core.gestures.GestureContext
import fr.dorvoza.app.core.gestures.GestureContextResolver
import fr.dorvoza.app.core.gestures.ResolvedGesture
import fr.dorvoza.app.core.gestures.SwipeDirection
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.usecase.ConversationState
import fr.dorvoza.app.domain.voicecommands.VoiceCommandParser
import fr.dorvoza.app.feature.app
import fr.dorvoza.app.feature.clearStore
import fr.dorvoza.app.feature.settle
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceContactsTest {

    @Before
    fun setUp() = clearStore()

    @After
    fun tearDown() = clearStore()

    @Test
    fun swipeToAFavouriteThenDoubleTapAndConfirmPlacesItsCall() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // The call permission and a default tel account let the placed call be recorded by the
        // Telecom shadow.
        telecom.setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, PhoneAccountHandle(ComponentName(app, "Sim"), "sim"))
        val container = app.container
        runBlocking {
            // Priorities 0 and 1 are expected to list Marie first and Paul second.
            container.favoriteContactsRepository.addOrUpdate(FavoriteContact("1", "Marie", null, "0601020304", emptyList(), 0))
            container.favoriteContactsRepository.addOrUpdate(FavoriteContact("2", "Paul", null, "0605060708", emptyList(), 1))
        }
        val viewModel = VoiceContactsViewModel(
            favoriteContactsRepository = container.favoriteContactsRepository,
            callHistoryRepository = container.callHistoryRepository,
            caregiverSettingsRepository = container.caregiverSettingsRepository,
            browseContactsUseCase = container.browseContactsUseCase,
            searchContactUseCase = container.searchContactUseCase,
            voiceInteractionEngine = container.voiceInteractionEngine,
            voiceCommandParser = VoiceCommandParser(),
            voiceFeedbackManager = container.voiceFeedbackManager,
            speechRecognitionManager = container.speechRecognitionManager,
            vibrationController = container.vibrationController,
            outgoingCallLauncher = container.outgoingCallLauncher,
            whatsAppContactLauncher = container.whatsAppContactLauncher,
        )
        val state = viewModel.uiState
        // The context is passed on every gesture because the same tap resolves differently on the
        // list and in a confirmation.
        fun gesture(context: GestureContext, gesture: ResolvedGesture) =
            viewModel.onGestureResolved(GestureContextResolver.resolve(context, gesture))

        viewModel.onEnter()
        // onEnter loads the favourites, and waiting for both keeps the swipe from running on an
        // empty list.
        settle { state.value.totalContacts == 2 }
        gesture(GestureContext.CONTACTS, ResolvedGesture.Swipe(SwipeDirection.RIGHT))
        settle { state.value.currentContact?.displayName == "Paul" }
        // A double tap on the current contact must open a confirmation, not dial at once.
        gesture(GestureContext.CONTACTS, ResolvedGesture.Tap(2))
        settle { state.value.conversationState is ConversationState.AwaitingConfirmation }
        // The single tap is resolved in the CONFIRMATION context, where it accepts the pending
        // call.
        gesture(GestureContext.CONFIRMATION, ResolvedGesture.Tap(1))
        settle { telecom.allOutgoingCalls.isNotEmpty() }

        // Paul's number goes out exactly as stored, inside a tel URI.
        assertEquals(Uri.fromParts("tel", "0605060708", null), telecom.lastOutgoingCall.address)
    }
}
