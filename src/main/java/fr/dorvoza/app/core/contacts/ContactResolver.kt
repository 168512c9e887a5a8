/*
 * Looks up favourite contacts by spoken name, role or phone number. Each method reads the
 * favourites from the repository afresh, and name matching is handed to the use case.
 */
package fr.dorvoza.app.core.contacts

import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import fr.dorvoza.app.domain.usecase.ContactMatchResult
import fr.dorvoza.app.domain.usecase.ResolveContactUseCase

/**
 * Résolution standard DorvoZa : FavoriteContact + ResolveContactUseCase.
 * Aucun accès au carnet système ici.
 */
class ContactResolver(
    private val favoritesRepository: FavoriteContactsRepository,
    private val resolveContactUseCase: ResolveContactUseCase = ResolveContactUseCase()
) {
    suspend fun resolve(spokenName: String): ContactMatchResult {
        val favorites = favoritesRepository.getFavorites()
        return resolveContactUseCase.resolve(spokenName, favorites)
    }

    suspend fun primaryContact(): FavoriteContact? {
        val favorites = favoritesRepository.getFavorites()
        // An explicit primary flag wins; otherwise the lowest priority value is used, or null if
        // there are no favourites.
        return favorites.firstOrNull { it.isPrimaryContact } ?: favorites.minByOrNull { it.priority }
    }

    suspend fun helpContact(): FavoriteContact? {
        val favorites = favoritesRepository.getFavorites()
        // Without an emergency contact, this falls back to primaryContact, which reads the
        // favourites again.
        return favorites.firstOrNull { it.isEmergencyContact } ?: primaryContact()
    }

    suspend fun findByPhoneNumber(phoneNumber: String): FavoriteContact? {
        // Only digits and '+' are kept, and only the last nine are compared, so "+33 6 12 34 56
        // 78" and "06 12 34 56 78" both become "612345678" and match.
        val normalizedTarget = phoneNumber.filter { it.isDigit() || it == '+' }.takeLast(9)
        // Without this check, empty input would match any contact whose number also cleans to an
        // empty string.
        if (normalizedTarget.isBlank()) return null
        return favoritesRepository.getFavorites().firstOrNull { contact ->
            contact.phoneNumber.filter { it.isDigit() || it == '+' }.takeLast(9) == normalizedTarget
        }
    }
}
