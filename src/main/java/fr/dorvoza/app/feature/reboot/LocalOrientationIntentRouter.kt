/*
 * Classifies a spoken transcript as a time, date, day, battery or network question, or as UNKNOWN.
 * It first passes the transcript through CallRequestIntentRouter.normalize, then looks for marker
 * phrases by substring or whole-string match. The markers are written lowercase and unaccented,
 * with spaces where apostrophes and hyphens would be. detect runs the checks in a fixed order and
 * returns the first match, so that order settles transcripts that fit several kinds. Nothing is
 * stored between calls.
 */
package fr.dorvoza.app.feature.reboot

/**
 * Detects hour, date, day, battery, and network status questions in a transcript.
 */
object LocalOrientationIntentRouter {

    fun detect(rawTranscript: String): LocalOrientationIntent {
        val normalized = CallRequestIntentRouter.normalize(rawTranscript)
        // A blank normalized transcript is UNKNOWN without testing any marker.
        if (normalized.isBlank()) return LocalOrientationIntent.UNKNOWN
        // The checks run date, day, time, battery, then network. For example "quel jour et quelle
        // heure" fits both day and time but returns DAY, and a transcript naming both batterie and
        // reseau returns BATTERY.
        return when {
            isDateQuery(normalized) -> LocalOrientationIntent.DATE
            isDayQuery(normalized) -> LocalOrientationIntent.DAY
            isTimeQuery(normalized) -> LocalOrientationIntent.TIME
            isBatteryQuery(normalized) -> LocalOrientationIntent.BATTERY
            isNetworkQuery(normalized) -> LocalOrientationIntent.NETWORK
            else -> LocalOrientationIntent.UNKNOWN
        }
    }

    private fun isTimeQuery(normalized: String): Boolean {
        val markers = listOf(
            "quelle heure est il",
            "quelle heure est",
            "il est quelle heure",
            "donne moi l heure",
            "donne moi heure",
            "quelle est l heure",
            "l heure s il te plait",
            "l heure s il vous plait",
            "dis moi l heure",
            "c est quelle heure",
            "tu as l heure",
            "heure est il",
        )
        // Markers match anywhere in the transcript, so extra words around a phrase such as "dis
        // moi l heure" still count.
        if (markers.any { normalized.contains(it) }) return true
        // A bare "heure" or "l heure" counts only when it is the whole transcript.
        if (normalized == "heure" || normalized == "l heure") return true
        // The last check catches any text containing "quelle heure" or the masculine spelling
        // "quel heure".
        return normalized.contains("quelle heure") || normalized.contains("quel heure")
    }

    private fun isDateQuery(normalized: String): Boolean {
        val markers = listOf(
            "quelle est la date",
            "donne moi la date",
            "quelle date",
            "la date du jour",
            "c est quelle date",
            "on est quel date",
            "nous sommes quelle date",
        )
        // The bare words "date" and "la date" only match when they are the entire transcript.
        return markers.any { normalized.contains(it) } || normalized == "date" || normalized == "la date"
    }

    private fun isDayQuery(normalized: String): Boolean {
        val markers = listOf(
            "quel jour sommes nous",
            "on est quel jour",
            "nous sommes quel jour",
            "quel jour est on",
            "quel jour on est",
            "c est quel jour",
            "aujourd hui on est quel jour",
            "quel jour",
        )
        // The "quel jour" marker makes any transcript containing it a day question, unless the
        // date check matched first.
        return markers.any { normalized.contains(it) } || normalized == "jour" || normalized == "le jour"
    }

    private fun isBatteryQuery(normalized: String): Boolean {
        val markers = listOf(
            "combien reste t il de batterie",
            "combien reste til de batterie",
            "combien de batterie",
            "quel est le niveau de batterie",
            "niveau de batterie",
            "mon telephone est charge a combien",
            "telephone est charge a combien",
            "charge a combien",
            "reste de batterie",
            "etat de la batterie",
        )
        if (markers.any { normalized.contains(it) }) return true
        // Any occurrence of "batterie" counts, so the markers add phrasings without that word,
        // such as "charge a combien".
        return normalized == "batterie" || normalized.contains("batterie")
    }

    private fun isNetworkQuery(normalized: String): Boolean {
        val markers = listOf(
            "est ce que j ai du reseau",
            "est ce que jai du reseau",
            "suis je connecte",
            "suis je connecte au reseau",
            "suis je en wi fi",
            "suis je en wifi",
            "suis je connecte au wi fi",
            "suis je connecte au wifi",
            "le telephone a t il du reseau",
            "le telephone a til du reseau",
            "internet fonctionne t il",
            "internet fonctionne til",
            "ai je du reseau",
            "j ai du reseau",
            "ai je internet",
            "j ai internet",
            "ai je du wifi",
            "j ai du wifi",
            "est ce que j ai internet",
            "connexion internet",
            "du reseau",
        )
        // Markers are tested before the call-word exclusion, so "appelle moi quand j ai du reseau"
        // still counts through "du reseau".
        if (markers.any { normalized.contains(it) }) return true
        if (normalized.contains("wifi") || normalized.contains("wi fi") || normalized.contains("reseau") || normalized.contains("internet")) {
            // Loose keyword matches are dropped when the transcript also asks to call: "appeler
            // internet" gives false here, so detect returns UNKNOWN.
            return !normalized.contains("appelle") && !normalized.contains("appeler")
        }
        return false
    }
}
