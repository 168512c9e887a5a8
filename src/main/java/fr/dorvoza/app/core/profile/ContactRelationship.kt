package fr.dorvoza.app.core.profile

/**
 * Relation symbolique entre l'utilisateur et un contact, configurée par l'aidant.
 *
 * Permet de résoudre les expressions naturelles du type :
 *   "envoie à mon fils"    → relationType = SON   → spokenForms: fils, mon fils, le fils
 *   "appelle le docteur"   → relationType = DOCTOR → spokenForms: docteur, médecin …
 *   "écris à ma femme"     → relationType = WIFE  → spokenForms: ma femme, épouse …
 *
 * customLabel prend le dessus sur la forme canonique de relationType.
 *
 * extraAliases contient des formes supplémentaires qui ne sont pas couvertes
 * par les spokenForms du relationType.
 */
data class ContactRelationship(
    val id: String,
    val contactId: String,
    val relationType: RelationType,
    /** Libellé personnalisé. Null → utiliser RelationType.defaultLabel. */
    val customLabel: String? = null,
    /** Formes supplémentaires prononçables par l'utilisateur. */
    val extraAliases: List<String> = emptyList(),
    val configuredByCaregiver: Boolean = true,
    val createdAtEpochMillis: Long = 0L,
) {
    /** Toutes les formes prononçables pour le matching (customLabel en tête). */
    fun allSpokenForms(): List<String> = buildList {
        // customLabel goes first so it takes priority in matching. Blank entries are dropped, and
        // distinct() keeps the first copy of any duplicate. For example, SON with customLabel
        // "fils" gives fils, mon fils, le fils. A blank customLabel is removed here, and
        // displayLabel also falls back to defaultLabel in that case.
        customLabel?.let(::add)
        addAll(relationType.spokenForms)
        addAll(extraAliases)
    }.filter { it.isNotBlank() }.distinct()

    /** Libellé affiché dans l'UI (customLabel si renseigné, sinon defaultLabel). */
    fun displayLabel(): String = customLabel?.takeIf { it.isNotBlank() } ?: relationType.defaultLabel
}
