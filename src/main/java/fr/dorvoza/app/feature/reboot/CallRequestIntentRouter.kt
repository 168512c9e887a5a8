/*
 * Classifies a transcript as a call request or not by normalizing it and then searching it for
 * marker phrases, with multi-word markers tried before single-word ones; blank input is UNKNOWN.
 */
package fr.dorvoza.app.feature.reboot

import java.text.Normalizer

/**
 * Petit routeur de phrases. Reconnaît une demande d'appel à partir d'une transcription.
 * Indépendant d'Android.
 */
object CallRequestIntentRouter {

    private val multiWordMarkers = listOf(
        "telephone a",
        "telephone au",
        "telephoner a",
        "compose le numero",
        "je veux appeler",
        "je voudrais appeler",
        "peux tu appeler",
        "pouvez vous appeler",
        "passe un appel a",
        "lance un appel a",
    )

    private val wordMarkers = listOf("appelle", "appeler", "compose")

    fun detect(rawTranscript: String): CallRequestIntent {
        val normalized = normalize(rawTranscript)
        if (normalized.isBlank()) return CallRequestIntent.UNKNOWN
        // Substring test: a transcript that normalizes to "telephone alice" contains "telephone
        // a", so it counts as a call request.
        if (multiWordMarkers.any { normalized.contains(it) }) return CallRequestIntent.CALL_REQUEST
        val words = normalized.split(*charArrayOf()).filter { it.isNotEmpty() }
        // Each word must equal a marker exactly, so "appelles" does not match "appelle".
        if (words.any { it in wordMarkers }) return CallRequestIntent.CALL_REQUEST
        return CallRequestIntent.UNKNOWN
    }

    /** Minuscules, décomposition NFD, puis nettoyage par expressions régulières. */
    fun normalize(raw: String): String {
        val lower = raw.lowercase()
        // The other routers and the name extractor call this too, and their marker lists are
        // written lowercase without accents, so a change here changes what all of them match.
        val unaccented = Normalizer.normalize(lower, Normalizer.Form.NFD)
            .replace("".toRegex(), "")
        return unaccented
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .trim()
    }
}
