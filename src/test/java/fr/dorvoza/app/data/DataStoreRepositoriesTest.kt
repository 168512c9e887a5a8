/*
 * Writes through each DataStore-backed repository and reads the data back, in one sequence:
 * caregiver settings, favorites, call history, companion profile, relationships, preference memory
 * and habits. Each step checks a merge rule beyond plain storage. These are a null PIN hash
 * keeping the stored one, a single primary favorite, replacement by id, removal by contact id, and
 * habit proposals that appear only after six calls.
 */
package fr.dorvoza.app.data

import androidx.test.core.app.ApplicationProvider
import fr.dorvoza.app.core.memory.CompanionPreferenceMemory
import fr.dorvoza.app.core.memory.HabitProposalStatus
import fr.dorvoza.app.core.memory.PreferenceType
import fr.dorvoza.app.core.profile.ContactRelationship
import fr.dorvoza.app.core.profile.PrivacyMode
import fr.dorvoza.app.core.profile.RelationType
import fr.dorvoza.app.data.companion.CompanionMemoryDataStore
import fr.dorvoza.app.data.companion.CompanionProfileDataStore
import fr.dorvoza.app.data.companion.HabitDataStore
import fr.dorvoza.app.data.companion.RelationshipDataStore
import fr.dorvoza.app.data.datastore.CallHistoryRepositoryImpl
import fr.dorvoza.app.data.datastore.CaregiverSettingsRepositoryImpl
import fr.dorvoza.app.data.datastore.FavoriteContactsRepositoryImpl
import fr.dorvoza.app.domain.companion.LearnPreferenceUseCase
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.model.CallDirection
import fr.dorvoza.app.domain.model.CallLogEntry
import fr.dorvoza.app.domain.model.FavoriteContact
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// One test: the app's single DataStore is bound to the first context that opens it.
@RunWith(RobolectricTestRunner::class)
class DataStoreRepositoriesTest {

    /**
     * The application context, shared by every repository below.
     */
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun repositoriesStoreAndReadBack() = runBlocking {
        val settings = CaregiverSettingsRepositoryImpl(context)
        settings.updateSettings { it.copy(userFirstName = "Jean", pinHash = "h", pinSalt = "s") }
        // This update passes pinHash null, yet the stored "h" is read back. speechRate 0.7 is kept
        // alongside the earlier first name.
        settings.updateSettings { it.copy(speechRate = 0.7f, pinHash = null) }
        assertEquals("Jean", settings.getSettings().userFirstName)
        assertEquals(0.7f, settings.getSettings().speechRate)
        assertEquals("h", settings.getSettings().pinHash)

        val favorites = FavoriteContactsRepositoryImpl(context)
        // Positional arguments: id, display name, a third value ("fille" for Marie, null for
        // Paul), phone, aliases and priority. Marie has priority 1 and Paul 0.
        val marie = FavoriteContact("1", "Marie", "fille", "0601020304", listOf("ma fille"), 1, isPrimaryContact = true, whatsappNumber = "+33601020304")
        val paul = FavoriteContact("2", "Paul", null, "0605060708", emptyList(), 0, preferredChannel = CallChannel.PHONE)
        favorites.addOrUpdate(marie)
        // Storing Paul as primary clears the flag on Marie. The list comes back by priority, Paul
        // (0) before Marie (1).
        favorites.addOrUpdate(paul.copy(isPrimaryContact = true))
        assertEquals(listOf(paul.copy(isPrimaryContact = true), marie.copy(isPrimaryContact = false)), favorites.getFavorites())

        val history = CallHistoryRepositoryImpl(context)
        // An empty history gives null.
        assertNull(history.getLastCall())
        val call = CallLogEntry(null, "Marie", CallDirection.INCOMING, 1_000L)
        history.recordCall(call)
        assertEquals(call, history.getLastCall())

        val profile = CompanionProfileDataStore(context)
        profile.updateProfile { it.copy(firstName = "Jean", lastUsedChannel = CallChannel.WHATSAPP, speechRateOverride = 0.8f) }
        assertEquals("Jean", profile.getProfile().firstName)
        assertEquals(CallChannel.WHATSAPP, profile.getProfile().lastUsedChannel)
        assertEquals(0.8f, profile.getProfile().speechRateOverride)

        val relationships = RelationshipDataStore(context)
        val daughter = ContactRelationship("r1", "1", RelationType.DAUGHTER, extraAliases = listOf("ma grande"))
        relationships.addOrUpdate(daughter)
        relationships.addOrUpdate(ContactRelationship("r2", "2", RelationType.SON))
        // removeAllFor drops the relation of contact "2" only, so Marie's daughter relation with
        // its extra alias remains.
        relationships.removeAllFor("2")
        assertEquals(listOf(daughter), relationships.getRelationships())

        val memory = CompanionMemoryDataStore(context)
        val rate = CompanionPreferenceMemory("p1", PreferenceType.PREFERRED_SPEECH_RATE, value = "0.7", source = "user", createdAtEpochMillis = 5L)
        memory.addOrUpdate(rate)
        // The same id "p1" makes the 0.6 value replace 0.7 instead of being added.
        memory.addOrUpdate(rate.copy(value = "0.6"))
        assertEquals(listOf(rate.copy(value = "0.6")), memory.getPreferences())

        val habits = HabitDataStore(context)
        val learn = LearnPreferenceUseCase(habits)
        // Six WhatsApp calls to Marie, at timestamps 1 to 6. The first five return null and the
        // sixth returns a proposal, stored once, with 6 observations.
        val proposals = (1..6L).map {
            learn.recordCallAndMaybePropose("1", "Marie", CallChannel.WHATSAPP, PrivacyMode.LOCAL_MEMORY_ENABLED, it)
        }
        assertEquals(listOf(null, null, null, null, null), proposals.take(5))
        val proposal = habits.getProposals().single()
        assertEquals(proposals[5], proposal)
        assertEquals(6, proposal.observationCount)
        // Accepting updates the stored proposal's status, and there is still one proposal.
        learn.recordDecision(proposal, accepted = true, alwaysAsk = false)
        assertEquals(HabitProposalStatus.ACCEPTED, habits.getProposals().single().status)
        // A habit declined on WhatsApp is not asked again when the next call goes by phone.
        val paulCalls = (1..6L).map {
            learn.recordCallAndMaybePropose("2", "Paul", CallChannel.WHATSAPP, PrivacyMode.LOCAL_MEMORY_ENABLED, it)
        }
        // The `!!` asserts that the sixth WhatsApp call to Paul did produce a proposal, which is
        // then declined.
        learn.recordDecision(paulCalls.last()!!, accepted = false, alwaysAsk = false)
        assertNull(learn.recordCallAndMaybePropose("2", "Paul", CallChannel.PHONE, PrivacyMode.LOCAL_MEMORY_ENABLED, 7L))
    }
}
