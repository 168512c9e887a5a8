package fr.dorvoza.app.core.whatsapp

/**
 * Convertit un numéro vers le format international sans "+".
 *
 * "+33...", "0033..." ou un format français local à dix chiffres sont acceptés ;
 * les autres numéros de 8 à 15 chiffres sont gardés tels quels, sans préfixe ajouté.
 */
object WhatsAppNumberFormatter {
    private const val FRANCE_COUNTRY_CODE = "33"
    private const val MIN_DIGITS = 8
    private const val MAX_DIGITS = 15

    /** Retourne uniquement les chiffres du numéro international, ou null si invalide. */
    fun toInternationalDigitsOnly(rawNumber: String): String? {
        val trimmed = rawNumber.trim()
        if (trimmed.isBlank()) return null

        val hasPlusPrefix = trimmed.startsWith("+")
        val digits = trimmed.filter(Char::isDigit)
        if (digits.isBlank()) return null

        // With "+", "+33 6 12 34 56 78" gives 11 digits and returns "33612345678".
        if (hasPlusPrefix && digits.length in MIN_DIGITS..MAX_DIGITS) {
            return digits
        }

        // "0033612345678" becomes "33612345678"; the length check counts digits after the "00"
        // prefix.
        if (digits.startsWith("00") && digits.length - 2 in MIN_DIGITS..MAX_DIGITS) {
            return digits.removePrefix("00")
        }

        // Seul le format français local est assez certain pour ajouter le code pays.
        if (digits.startsWith("0") && digits.length == 10) {
            return FRANCE_COUNTRY_CODE + digits.substring(1)
        }

        if (digits.length in MIN_DIGITS..MAX_DIGITS) {
            return digits
        }

        return null
    }
}
