package fr.dorvoza.app.core.contacts

object PhoneNumberNormalizer {

    data class Result(
        val normalized: String?,
        val isValid: Boolean,
        val errorMessage: String? = null
    )

    /**
     * One shared message for every rejection, so callers cannot tell the cause apart.
     */
    const val INVALID_MESSAGE = "Ce numéro ne semble pas valide. Vérifiez-le ou choisissez un contact."

    /**
     * Normalisation strict-raisonnable :
     * - nettoie espaces, tirets, points, parenthèses, NBSP
     * - accepte numéros internationaux "+..."
     * - accepte numéros FR : 0 suivi de 9 chiffres -> +33...
     * - accepte 9 chiffres commençant par 6 ou 7 -> +33... (saisie FR simplifiée)
     * - accepte tout "numéro brut" plausible (8 à 15 chiffres, sans lettres)
     * - rejette si lettres présentes, vide, ou < 8 chiffres
     * Retourne toujours un Result.
     */
    fun normalize(raw: String, defaultRegion: String = "FR"): Result {
        val cleaned = raw
            .trim()
            .replace(" ", "")
            .replace(".", "")
            .replace("-", "")
            .replace("(", "")
            .replace(")", "")
            .replace("\u00A0", "")

        if (cleaned.isBlank()) {
            return Result(null, false, INVALID_MESSAGE)
        }

        if (cleaned.any { it.isLetter() }) {
            return Result(null, false, INVALID_MESSAGE)
        }

        // Rejects symbols left after cleaning, such as '/' or '#', which the letter check does not
        // catch.
        if (!cleaned.all { it.isDigit() || it == '+' }) {
            return Result(null, false, INVALID_MESSAGE)
        }

        val digitsOnly = cleaned.filter { it.isDigit() }
        if (digitsOnly.length < 8) {
            return Result(null, false, INVALID_MESSAGE)
        }

        val normalized: String = when {
            cleaned.startsWith("+") -> {
                // The lower bound repeats the earlier check; only the 15-digit upper limit can
                // reject here.
                if (digitsOnly.length < 8 || digitsOnly.length > 15) {
                    return Result(null, false, INVALID_MESSAGE)
                }
                "+$digitsOnly"
            }
            // A French national number, e.g. "0612345678" becomes "+33612345678" (leading 0
            // dropped).
            defaultRegion == "FR" && cleaned.startsWith("0") && digitsOnly.length == 10 -> {
                "+33" + digitsOnly.drop(1)
            }
            // Nine digits starting with 6 or 7 are taken as a French mobile missing its 0, e.g.
            // "612345678" becomes "+33612345678".
            defaultRegion == "FR" && digitsOnly.length == 9 && (digitsOnly.startsWith("6") || digitsOnly.startsWith("7")) -> {
                "+33$digitsOnly"
            }
            // Any other number keeps its cleaned form, which has no '+', so it stays in national
            // format, not international.
            digitsOnly.length in 8..15 -> {
                cleaned
            }
            else -> {
                return Result(null, false, INVALID_MESSAGE)
            }
        }

        return Result(normalized, true, null)
    }

    /** Indique si le numéro peut être normalisé. */
    fun isPlausible(raw: String): Boolean = normalize(raw).isValid
}
