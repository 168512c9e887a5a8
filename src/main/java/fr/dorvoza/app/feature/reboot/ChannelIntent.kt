package fr.dorvoza.app.feature.reboot

/** Choix du canal d'appel. */
enum class ChannelIntent { CHANNEL_PHONE, CHANNEL_WHATSAPP, UNKNOWN }
