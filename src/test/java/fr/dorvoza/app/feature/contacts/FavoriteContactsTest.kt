/*
 * Tests FavoriteContactsViewModel with the container's repository and system contacts reader over
 * a stubbed phonebook. Importing a phonebook entry must store its name, number and contact id, and
 * moving or editing favourites must keep the stored order. Each change is awaited with settle on
 * the view model's favorites flow. The repository is then read directly to check what reached
 * storage.
 */
package fr.dorvoza.app.feature.contacts

import fr.dorvoza.app.feature.app
import fr.dorvoza.app.feature.clearStore
import fr.dorvoza.app.feature.phonebook
import fr.dorvoza.app.feature.settle
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoriteContactsTest {

    private val container get() = app.container

    @Before
    fun setUp() = clearStore()

    @After
    fun tearDown() = clearStore()

    private fun viewModel() = FavoriteContactsViewModel(
        favoriteContactsRepository = container.favoriteContactsRepository,
        systemContactsReader = container.systemContactsReader,
        voiceFeedbackManager = container.voiceFeedbackManager,
    )

    @Test
    fun favouriteImportedFromThePhonebookIsStored() {
        // Each triple is contact id, name and number; only Marie Dupont matches "marie", and
        // single() fails if the search returns both or neither.
        phonebook(Triple("7", "Marie Dupont", "0601020304"), Triple("8", "Paul Martin", "0605060708"))
        val viewModel = viewModel()
        val marie = viewModel.searchSystemContacts("marie").single()
        // A null first argument adds a new favourite, and the phonebook contact id passed last
        // must come back as systemContactId "7".
        viewModel.saveContact(null, marie.displayName, null, marie.phoneNumber, "", false, false, false, marie.contactId)
        settle { viewModel.favorites.value.isNotEmpty() }

        val stored = runBlocking { container.favoriteContactsRepository.getFavorites() }.single()
        assertEquals(listOf("Marie Dupont", "0601020304", "7"), listOf(stored.displayName, stored.phoneNumber, stored.systemContactId))
    }

    @Test
    fun movingAFavouriteUpStoresTheNewOrder() {
        val viewModel = viewModel()
        viewModel.saveContact(null, "Marie", null, "0601020304", "", false, false, false)
        // Each save is awaited before the next, so Marie sits first and Paul second before the
        // move.
        settle { viewModel.favorites.value.size == 1 }
        viewModel.saveContact(null, "Paul", null, "0605060708", "", false, false, false)
        settle { viewModel.favorites.value.size == 2 }

        // moveUp on the last favourite, Paul, puts him above Marie.
        viewModel.moveUp(viewModel.favorites.value.last().id)
        settle { viewModel.favorites.value.first().displayName == "Paul" }
        assertEquals(listOf("Paul", "Marie"), runBlocking { container.favoriteContactsRepository.getFavorites() }.map { it.displayName })

        // Editing a favourite keeps its place.
        viewModel.saveContact(viewModel.favorites.value.first().id, "Paul", null, "0611111111", "", false, false, false)
        // Passing the existing id updates that favourite where it stands; the wait is on the new
        // number, because the names do not change.
        settle { viewModel.favorites.value.any { it.phoneNumber == "0611111111" } }
        assertEquals(listOf("Paul", "Marie"), viewModel.favorites.value.map { it.displayName })
    }
}
