package fr.dorvoza.app.feature.reboot

/**
 * Detects hour, date, day, battery, and network status questions in a transcript.
 */
object LocalOrientationIntentRouter {

    fun detect(rawTranscript: String): LocalOrientationIntent {
        // Markers below are matched against this normalized form, so they carry no accents or
        // apostrophes.
        val n = CallRequestIntentRouter.normalize(rawTranscript)
        if (n.isBlank()) return LocalOrientationIntent.UNKNOWN
        return when {
            // Date is tested before day and time because "quel jour" and "heure" would otherwise
            // capture broader phrases.
            isDateQuery(n) -> LocalOrientationIntent.DATE
            isDayQuery(n) -> LocalOrientationIntent.DAY
            isTimeQuery(n) -> LocalOrientationIntent.TIME
            isBatteryQuery(n) -> LocalOrientationIntent.BATTERY
            isNetworkQuery(n) -> LocalOrientationIntent.NETWORK
            else -> LocalOrientationIntent.UNKNOWN
        }
    }

    private fun isTimeQuery(n: String): Boolean {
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
        if (markers.any { n.contains(it) }) return true
        if (n == "heure" || n == "l heure") return true
        // Also catches the misspelling "quel heure" common in speech transcripts.
        return n.contains("quelle heure") || n.contains("quel heure")
    }

    private fun isDateQuery(n: String): Boolean {
        val markers = listOf(
            "quelle est la date",
            "donne moi la date",
            "quelle date",
            "la date du jour",
            "c est quelle date",
            "on est quel date",
            "nous sommes quelle date",
        )
        return markers.any { n.contains(it) } || n == "date" || n == "la date"
    }

    private fun isDayQuery(n: String): Boolean {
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
        return markers.any { n.contains(it) } || n == "jour" || n == "le jour"
    }

    private fun isBatteryQuery(n: String): Boolean {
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
        if (markers.any { n.contains(it) }) return true
        // Any mention of "batterie" counts, so the markers above only document typical phrasings.
        return n == "batterie" || n.contains("batterie")
    }

    private fun isNetworkQuery(n: String): Boolean {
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
        if (markers.any { n.contains(it) }) return true
        if (n.contains("wifi") || n.contains("wi fi") || n.contains("reseau") || n.contains("internet")) {
            // A call request mentioning Wi-Fi or the network is left for call routing instead of
            // answered here.
            return !n.contains("appelle") && !n.contains("appeler")
        }
        return false
    }
}
