/*
 * Three outcomes of pronoun resolution: a resolved contact, no reference available, or input not a
 * pronoun.
 */
package fr.dorvoza.app.core.language

sealed class PronounResolutionResult {
    data class Resolved(
        val contactId: String,
        val contactName: String,
    ) : PronounResolutionResult()

    data object NoReferenceAvailable : PronounResolutionResult()

    data object NotAPronoun : PronounResolutionResult()
}
