package fr.dorvoza.app.core.profile

/**
 * Mode de confidentialité de la mémoire relationnelle.
 *
 * LOCAL_MEMORY_ENABLED : les relations et les préférences sont mémorisées
 *   localement sur le téléphone.
 * LOCAL_MEMORY_DISABLED : aucune mémorisation locale.
 */
enum class PrivacyMode {
    /**
     * With local memory disabled, relations and preferences are not stored on the phone.
     */
    LOCAL_MEMORY_ENABLED,
    LOCAL_MEMORY_DISABLED,
}
