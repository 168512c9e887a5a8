package fr.dorvoza.app.domain.companion

import fr.dorvoza.app.domain.model.FavoriteContact

/** Résultat de [ResolveContextReferenceUseCase]. */
sealed class ContextReferenceResolution {
    data class Single(val contact: FavoriteContact) : ContextReferenceResolution()
    data class Ambiguous(val candidates: List<FavoriteContact>) : ContextReferenceResolution()
    data object NotFound : ContextReferenceResolution()
}
