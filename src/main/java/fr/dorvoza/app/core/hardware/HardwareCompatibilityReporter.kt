/*
 * Builds a fixed compatibility table stating, for each way the app can be in use, whether the
 * volume-key gesture can be received, as a support level plus an explanatory note. The list is
 * created once, when the object is first accessed, and nothing in this object changes it
 * afterwards, so callers need no particular order of calls. summaryCounts derives its totals from
 * that same list each time it is called. Adding, removing or relabelling an entry therefore
 * changes the summary with no other edit.
 */
package fr.dorvoza.app.core.hardware

/**
 * Matrice de compatibilité centralisée : pour chaque contexte d'utilisation,
 * le niveau de support des touches de volume (`SUPPORTED`, `NOT_SUPPORTED`,
 * `UNTESTED`) et sa justification.
 */
object HardwareCompatibilityReporter {

    /**
     * Entries keep the order written here, so any display that iterates this list shows contexts
     * in this order. With the ten current entries, summaryCounts returns SUPPORTED to 6
     * (foreground activity, launcher, incoming call, ongoing call, TalkBack, Bluetooth), UNTESTED
     * to 2 (locked screen, media playback) and NOT_SUPPORTED to 2 (screen off, another app in
     * front). eachCount only creates keys for levels that actually occur, so a level with no
     * entries is absent from the map rather than mapped to zero. Callers must handle a missing
     * key.
     */
    val contexts: List<VolumeKeyContextSupport> = listOf(
        VolumeKeyContextSupport(
            contextLabel = "Activité Allô Papa au premier plan (accueil, contacts, apprentissage)",
            level = VolumeKeySupportLevel.SUPPORTED,
            note = "dispatchKeyEvent observé par l'Activity active pour Volume+ ET Volume- ; " +
                "le comportement système du volume est toujours préservé (l'événement n'est jamais consommé).",
        ),
        VolumeKeyContextSupport(
            contextLabel = "Launcher Allô Papa actif (écran d'accueil affiché après appui sur Accueil)",
            level = VolumeKeySupportLevel.SUPPORTED,
            note = "L'écran d'accueil est une Activity Allô Papa au premier plan : même mécanisme que ci-dessus.",
        ),
        VolumeKeyContextSupport(
            contextLabel = "Interface d'appel entrant (CallActivity, sonnerie)",
            level = VolumeKeySupportLevel.SUPPORTED,
            note = "CallActivity est également une Activity Allô Papa au premier plan, y compris par-dessus " +
                "l'écran verrouillé.",
        ),
        VolumeKeyContextSupport(
            contextLabel = "Appel en cours (CallActivity)",
            level = VolumeKeySupportLevel.SUPPORTED,
            note = "Même mécanisme ; les glissements haut/bas contrôlent aussi le volume d'appel dans ce " +
                "contexte spécifique.",
        ),
        VolumeKeyContextSupport(
            contextLabel = "Écran verrouillé (hors appel)",
            level = VolumeKeySupportLevel.UNTESTED,
            note = "Aucune Activity Allô Papa n'est affichée par-dessus le verrouillage hors appel : Android " +
                "ne délivre alors pas les KeyEvent à l'application. Non vérifié sur un appareil verrouillé " +
                "réel dans cet environnement (Human Gate physique).",
        ),
        VolumeKeyContextSupport(
            contextLabel = "Écran éteint",
            level = VolumeKeySupportLevel.NOT_SUPPORTED,
            note = "Aucune Activity n'est au premier plan : Android ne délivre les KeyEvent à aucun " +
                "composant d'application tierce dans cet état. Limite de la plateforme, pas un choix " +
                "d'implémentation.",
        ),
        VolumeKeyContextSupport(
            contextLabel = "Autre application ouverte (Allô Papa en arrière-plan)",
            level = VolumeKeySupportLevel.NOT_SUPPORTED,
            note = "dispatchKeyEvent n'est délivré qu'à l'Activity au premier plan. Seul un " +
                "AccessibilityService pourrait intercepter globalement les touches ; non retenu " +
                "(section 23 : usage non justifié, fiabilité et politique Android incertaines). Comme " +
                "Allô Papa est le launcher, revenir sur Accueil restaure immédiatement un contexte supporté.",
        ),
        VolumeKeyContextSupport(
            contextLabel = "TalkBack actif en plus d'Allô Papa",
            level = VolumeKeySupportLevel.SUPPORTED,
            note = "TalkBack ne consomme pas KEYCODE_VOLUME_UP par défaut ; dispatchKeyEvent d'Allô Papa " +
                "reste appelé normalement lorsque son Activity est au premier plan.",
        ),
        VolumeKeyContextSupport(
            contextLabel = "Casque ou enceinte Bluetooth connecté",
            level = VolumeKeySupportLevel.SUPPORTED,
            note = "Un casque Bluetooth ne redirige pas les touches physiques du téléphone : sans effet sur " +
                "ce mécanisme.",
        ),
        VolumeKeyContextSupport(
            contextLabel = "Lecteur multimédia actif (musique en arrière-plan)",
            level = VolumeKeySupportLevel.UNTESTED,
            note = "Si Allô Papa est au premier plan, le mécanisme devrait fonctionner normalement ; le " +
                "comportement exact du volume média pendant le maintien n'a pas été mesuré avec une lecture " +
                "audio réelle en cours.",
        ),
    )

    /** Résumé compact `niveau -> nombre d'entrées`. */
    fun summaryCounts(): Map<VolumeKeySupportLevel, Int> =
        contexts.groupingBy { it.level }.eachCount()
}
