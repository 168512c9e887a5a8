package fr.dorvoza.app.feature.reboot

/** Détection d'une demande d'appel. */
enum class CallRequestIntent { CALL_REQUEST, UNKNOWN }
