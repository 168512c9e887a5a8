package fr.dorvoza.app.feature.reboot

/** Détection d'une réponse OUI/NON. */
enum class ConfirmationIntent { YES, NO, UNKNOWN }
