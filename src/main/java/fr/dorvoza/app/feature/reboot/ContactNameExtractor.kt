package fr.dorvoza.app.feature.reboot

import java.util.Locale

/**
 * Extrait le nom/prénom du contact d'une phrase d'appel.
 * Indépendant d'Android.
 */
object ContactNameExtractor {

    // Préfixes multi-mots triés du plus long au plus court : le premier qui correspond gagne.
    // « je veux appeler papa » doit d'abord retirer « je veux appeler », pas seulement « appeler ».
    private val multiWordPrefixes = listOf(
        "je voudrais appeler",
        "je veux appeler",
        "peux tu appeler",
        "pouvez vous appeler",
        "passe un appel a",
        "lance un appel a",
        "telephone a",
        "telephone au",
        "telephoner a",
        "compose le numero",
        "appeler",
        "appelle",
        "compose",
    ).sortedByDescending { it.length }

    // Bruit optionnel en fin de phrase, sous forme normalisée.
    private val trailingNoise = listOf(
        "sur whatsapp",
        "via whatsapp",
        "par whatsapp",
        "whatsapp",
        "s il te plait",
        "s il vous plait",
        "sil te plait",
        "sil vous plait",
        "merci",
    ).sortedByDescending { it.length }

    /**
     * Retourne la requête de nom normalisée, ou null si la phrase ne porte pas de nom
     * (demande d'appel nue, ou nom réduit à des chiffres).
     */
    fun extract(rawTranscript: String): String? {
        var rest = CallRequestIntentRouter.normalize(rawTranscript)
        if (rest.isBlank()) return null
        // 1) Retire le premier préfixe d'appel trouvé (début de phrase, ou « ... prefix ... » au milieu).
        for (prefix in multiWordPrefixes) {
            when {
                rest == prefix || rest.startsWith("$prefix ") -> {
                    rest = rest.removePrefix(prefix).trim()
                    break
                }
                else -> {
                    val idx = rest.indexOf(" $prefix ")
                    if (idx >= 0) {
                        rest = rest.substring(idx + prefix.length + 2).trim()
                        break
                    }
                }
            }
        }
        // 2) Retire le bruit de fin de phrase, en une passe sur la liste triée.
        for (noise in trailingNoise) {
            if (rest.endsWith(noise)) {
                rest = rest.removeSuffix(noise).trim()
            } else if (rest.endsWith(" $noise")) {
                rest = rest.removeSuffix(" $noise").trim()
            }
        }
        // 3) Rien de pertinent ou demande de numéro -> pas de nom exploitable.
        if (rest.isBlank()) return null
        if (rest.all { it.isDigit() || it.isWhitespace() }) return null
        return rest
    }

    /** Restitue le nom à l'énoncé, avec une majuscule en tête de chaque mot : « papa » -> « Papa ». */
    fun displayForm(query: String): String =
        query.split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ") { word ->
                word.replaceFirstChar { it.titlecase(Locale.ROOT) }
            }
}
