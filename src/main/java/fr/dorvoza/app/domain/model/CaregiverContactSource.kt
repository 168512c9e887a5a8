package fr.dorvoza.app.domain.model

/** Origine du proche enregistré. */
enum class CaregiverContactSource {
    /** Sélectionné depuis le carnet d'adresses. */
    SYSTEM_CONTACT,

    /** Saisi manuellement. */
    MANUAL_NUMBER,

    /**
     * Neither picked from the address book nor typed in manually.
     */
    NONE
}
