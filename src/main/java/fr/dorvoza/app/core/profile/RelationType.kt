package fr.dorvoza.app.core.profile

/**
 * Type de relation symbolique entre l'utilisateur et un contact.
 *
 * defaultLabel est la forme canonique du type ; spokenForms couvre les formulations
 * naturelles que l'utilisateur peut prononcer pour faire référence à ce contact.
 */
enum class RelationType(val defaultLabel: String, val spokenForms: List<String>) {

    // ── Famille ───────────────────────────────────────────────────────────────
    SON("fils", listOf("fils", "mon fils", "le fils")),
    /**
     * The spoken forms of DAUGHTER and GRANDDAUGHTER share the word "fille", so substring matching
     * could pick either.
     */
    DAUGHTER("fille", listOf("fille", "ma fille", "la fille")),
    BROTHER("frère", listOf("frère", "mon frère", "le frère")),
    SISTER("sœur", listOf("sœur", "ma sœur", "la sœur")),
    WIFE("épouse", listOf("épouse", "ma femme", "mon épouse")),
    HUSBAND("époux", listOf("époux", "mon mari", "mon époux")),
    GRANDSON("petit-fils", listOf("petit-fils", "mon petit-fils", "le petit-fils")),
    GRANDDAUGHTER("petite-fille", listOf("petite-fille", "ma petite-fille", "la petite-fille")),

    // ── Soins ─────────────────────────────────────────────────────────────────
    DOCTOR("médecin", listOf("médecin", "docteur", "le médecin", "mon médecin", "la médecin")),
    /**
     * Some forms are written without apostrophe or accent, such as "l infirmiere". Input must be
     * in the same form for these entries to match.
     */
    NURSE("infirmier", listOf("infirmier", "infirmière", "l infirmier", "l infirmiere")),

    // ── Personnel & aide ──────────────────────────────────────────────────────
    NEIGHBOR("voisin", listOf("voisin", "voisine", "le voisin", "la voisine")),
    FRIEND("ami", listOf("ami", "amie", "mon ami", "mon amie")),
    CAREGIVER("aidant", listOf("aidant", "mon aidant", "aidante", "mon aidante")),

    // ── Urgences ──────────────────────────────────────────────────────────────
    EMERGENCY_CONTACT("contact d'urgence", listOf("contact d urgence", "urgence")),

    /**
     * With no spoken forms, OTHER is matched only through customLabel or extraAliases.
     */
    OTHER("autre", emptyList()),
}
