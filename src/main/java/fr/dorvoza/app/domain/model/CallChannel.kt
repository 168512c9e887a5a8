package fr.dorvoza.app.domain.model

/** Choix de l'outil d'appel : téléphone natif Android ou WhatsApp. */
enum class CallChannel {
    /**
     * WHATSAPP needs the contact's whatsappNumber, which can be null.
     */
    PHONE,
    WHATSAPP
}
