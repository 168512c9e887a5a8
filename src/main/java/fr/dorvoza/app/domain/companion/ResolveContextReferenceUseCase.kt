package fr.dorvoza.app.domain.companion

import fr.dorvoza.app.core.language.RelationMatchResult
import fr.dorvoza.app.core.language.RelationResolver
import fr.dorvoza.app.core.profile.ContactRelationship
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.usecase.ContactMatchResult
import fr.dorvoza.app.domain.usecase.ResolveContactUseCase

/**
 * Résout une "référence de contexte" (un nom ou une relation) en contact.
 * Ce use case orchestre deux résolveurs existants :
 *
 * 1. `RelationResolver.resolve` — matching sur les relations connues.
 * 2. En cas de `NoMatch`, repli sur `ResolveContactUseCase` sur les favoris.
 */
class ResolveContextReferenceUseCase(
    private val resolveContactUseCase: ResolveContactUseCase = ResolveContactUseCase(),
) {

    fun resolve(
        reference: String,
        relationships: List<ContactRelationship>,
        favorites: List<FavoriteContact>,
    ): ContextReferenceResolution {
        // Known relations are tried first, so a relation match takes priority over a favorite
        // whose name matches the same text.
        return when (val relationMatch = RelationResolver.resolve(reference, relationships, favorites)) {
            is RelationMatchResult.SingleMatch -> ContextReferenceResolution.Single(relationMatch.contact)
            is RelationMatchResult.Ambiguous -> ContextReferenceResolution.Ambiguous(relationMatch.candidates)
            // The fallback runs only on NoMatch; an ambiguous relation result is returned as is
            // and never narrowed by name.
            RelationMatchResult.NoMatch -> when (val legacyMatch = resolveContactUseCase.resolve(reference, favorites)) {
                is ContactMatchResult.SingleMatch -> ContextReferenceResolution.Single(legacyMatch.contact)
                is ContactMatchResult.Ambiguous -> ContextReferenceResolution.Ambiguous(legacyMatch.candidates)
                // NotFound is returned only when both resolvers find nothing.
                ContactMatchResult.NoMatch -> ContextReferenceResolution.NotFound
            }
        }
    }
}
