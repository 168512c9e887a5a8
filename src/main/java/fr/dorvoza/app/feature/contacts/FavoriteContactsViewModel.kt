/*
 * Keeps a live list of favorite contacts from the repository and turns screen actions (save,
 * remove, set primary, move, test announcement) into repository calls or speech. Saving, capacity
 * checks and moves all read the current snapshot in favorites.value to work out priorities and the
 * new order. Each write is launched in viewModelScope and returns at once, so favorites.value read
 * right after a call may not show the change yet.
 */
package fr.dorvoza.app.feature.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.contacts.SystemContactSummary
import fr.dorvoza.app.core.contacts.SystemContactsReader
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import java.util.UUID
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Global cap on the number of favorite contacts.
 */
const val MAX_FAVORITE_CONTACTS = 10

class FavoriteContactsViewModel(
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val systemContactsReader: SystemContactsReader,
    private val voiceFeedbackManager: VoiceFeedbackManager,
) : ViewModel() {

    /**
     * Eagerly starts collecting when the view model is built, so favorites.value stays current
     * with no subscribers. Until the first emission it is empty: canAddMore returns true and a new
     * contact gets priority 0.
     */
    val favorites: StateFlow<List<FavoriteContact>> = favoriteContactsRepository
        .observeFavorites()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Capacity ──────────────────────────────────────────────────────────────

    fun canAddMore(): Boolean = favorites.value.size < MAX_FAVORITE_CONTACTS

    // ── Save (add or update) ──────────────────────────────────────────────────

    fun saveContact(
        existingId: String?,
        displayName: String,
        relationLabel: String?,
        phoneNumber: String,
        aliasesCsv: String,
        isEmergencyContact: Boolean,
        isPrimaryContact: Boolean,
        skipConfirmation: Boolean,
        systemContactId: String? = null,
    ) {
        // Example: " Mamie , ,Nana" gives ["Mamie", "Nana"]; an empty string splits to [""] and
        // filters to an empty list.
        val aliases = aliasesCsv.split(",").map { it.trim() }.filter { it.isNotBlank() }
        // A new contact goes after the last one (the current list size); an update through
        // existingId keeps its slot.
        val contact = FavoriteContact(
            id = existingId ?: UUID.randomUUID().toString(),
            displayName = displayName.trim(),
            relationLabel = relationLabel?.trim()?.ifBlank { null },
            phoneNumber = phoneNumber.trim(),
            voiceAliases = aliases,
            priority = favorites.value.firstOrNull { it.id == existingId }?.priority ?: favorites.value.size,
            isEmergencyContact = isEmergencyContact,
            isPrimaryContact = isPrimaryContact,
            skipConfirmation = skipConfirmation,
            systemContactId = systemContactId,
        )
        // The contact is built from the snapshot before the launch, so its priority is fixed even
        // if the list changes before the write runs.
        viewModelScope.launch { favoriteContactsRepository.addOrUpdate(contact) }
    }

    // ── Delete / reorder ──────────────────────────────────────────────────────

    fun remove(contactId: String) {
        viewModelScope.launch { favoriteContactsRepository.remove(contactId) }
    }

    fun setPrimary(contactId: String) {
        viewModelScope.launch { favoriteContactsRepository.setPrimary(contactId) }
    }

    /**
     * Sends the whole id list to reorder, not only the moved pair, so every position is rewritten
     * from the current snapshot.
     */
    fun moveUp(contactId: String) {
        val ordered = favorites.value.map { it.id }.toMutableList()
        val index = ordered.indexOf(contactId)
        // Index 0 (already first) and -1 (id not in the list) do nothing. Example: [a, b, c] with
        // moveUp(c) finds index 2, removes it to get [a, b] and inserts at 1, giving [a, c, b].
        if (index > 0) {
            ordered.removeAt(index)
            ordered.add(index - 1, contactId)
            viewModelScope.launch { favoriteContactsRepository.reorder(ordered) }
        }
    }

    fun moveDown(contactId: String) {
        val ordered = favorites.value.map { it.id }.toMutableList()
        val index = ordered.indexOf(contactId)
        // Unlike moveUp, the upper bound must be checked: the last item and unknown ids do
        // nothing. Example: [a, b, c] with moveDown(a) gives [b, a, c].
        if (index >= 0 && index < ordered.size - 1) {
            ordered.removeAt(index)
            ordered.add(index + 1, contactId)
            viewModelScope.launch { favoriteContactsRepository.reorder(ordered) }
        }
    }

    // ── Test announcement ─────────────────────────────────────────────────────

    fun testAnnouncement(contact: FavoriteContact) {
        val relation = contact.relationLabel
        // A null or blank relation label uses the shorter sentence, so the phrase never has an
        // empty gap before the name.
        val message = if (!relation.isNullOrBlank()) {
            "J'appelle votre $relation ${contact.displayName}. Dites oui pour confirmer ou annuler."
        } else {
            "J'appelle ${contact.displayName}. Dites oui pour confirmer ou annuler."
        }
        voiceFeedbackManager.speak(message, interruptCurrent = true)
    }

    // ── System contacts import ───────────────────────────────────────────────

    fun searchSystemContacts(query: String?): List<SystemContactSummary> =
        systemContactsReader.queryContactsWithPhoneNumbers(query)
}
