/*
 * Checks the in-call service under Robolectric, using calls built by TelecomTestCall. A ringing
 * call from a favourite is announced by name, logged, notified with answer and reject actions, and
 * opens CallActivity. A call from an unknown number is announced as such. Answering turns the
 * speaker on, and removing the call speaks its end. A call removed while its caller is being
 * looked up is only logged. Because lookups and history writes finish asynchronously, waitUntil
 * polls the main looper.
 */
package fr.dorvoza.app.service

import android.app.NotificationManager
import android.telecom.Call
import android.telecom.CallAudioState
import androidx.test.core.app.ApplicationProvider
import fr.dorvoza.app.DorvoZaApplication
import fr.dorvoza.app.domain.model.CallDirection
import fr.dorvoza.app.domain.model.CallUiPhase
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.feature.callui.CallActivity
import fr.dorvoza.app.feature.clearStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DorvoZaInCallServiceTest {
    private val app: DorvoZaApplication = ApplicationProvider.getApplicationContext()
    /**
     * Created when the test instance is built, before any test body runs, with its French voice
     * already initialised.
     */
    private val service = startInCallService()

    @After
    fun clearStoredData() = clearStore()

    @Test
    fun ringingCallFromFavouriteIsAnnouncedByNameLoggedNotifiedAndOpensTheCallScreen() {
        runBlocking {
            // The stored number is 06 12 34 56 78 while the call comes from +33612345678, so the
            // lookup must treat the two as the same number.
            app.container.favoriteContactsRepository.addOrUpdate(
                FavoriteContact(id = "marie", displayName = "Marie", phoneNumber = "06 12 34 56 78",
                    voiceAliases = emptyList(), priority = 1),
            )
        }

        service.onCallAdded(TelecomTestCall("+33612345678").call)

        // Waits for both the spoken announcement and the history entry holding the raw incoming
        // number.
        waitUntil { "Appel entrant de Marie." in spokenTexts() && lastCall()?.phoneNumber == "+33612345678" }
        assertEquals("Marie", lastCall()?.displayName)
        assertEquals(CallDirection.INCOMING, lastCall()?.direction)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(listOf("Décrocher", "Refuser"), notification.actions.map { it.title.toString() })
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun ringingCallFromAnUnknownNumberIsAnnouncedAsSuch() {
        service.onCallAdded(TelecomTestCall("0799887766").call)

        waitUntil { "Appel entrant d'un numéro non enregistré." in spokenTexts() && lastCall()?.phoneNumber == "0799887766" }
        assertEquals(null, lastCall()?.displayName)
    }

    @Test
    fun answeredCallTurnsTheSpeakerOnAndItsEndIsSpoken() {
        val telecom = TelecomTestCall("0799887766")
        service.onCallAdded(telecom.call)
        // Waits until the call screen has been started before the call becomes active.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }

        telecom.moveTo(Call.STATE_ACTIVE)
        waitUntil { "Haut-parleur activé." in spokenTexts() }
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.callAudioState.route)

        service.onCallRemoved(telecom.call)
        waitUntil { "Appel terminé." in spokenTexts() }
        assertEquals(CallUiPhase.DISCONNECTED, app.container.callController.state.value.phase)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun aCallHungUpWhileItsCallerIsLookedUpIsOnlyLogged() {
        val telecom = TelecomTestCall("0799887766")
        service.onCallAdded(telecom.call)
        // Disconnected and removed right after being added, before the main looper has run the
        // caller lookup.
        telecom.moveTo(Call.STATE_DISCONNECTED)
        service.onCallRemoved(telecom.call)

        waitUntil { lastCall()?.phoneNumber == "0799887766" }
        // The controller never leaves NONE, no notification remains and no screen was started: the
        // history entry is the only trace.
        assertEquals(CallUiPhase.NONE, app.container.callController.state.value.phase)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
    }

    private fun lastCall() = runBlocking { app.container.callHistoryRepository.getLastCall() }
}
