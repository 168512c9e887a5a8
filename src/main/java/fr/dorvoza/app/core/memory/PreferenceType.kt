/*
 * Six categories for remembered preferences, among them channel, speech rate, volume and speaker.
 */
package fr.dorvoza.app.core.memory

/**
 * Catégorie de préférence mémorisée.
 */
enum class PreferenceType {
    PREFERRED_CHANNEL,

    PREFERRED_SPEECH_RATE,

    PREFERRED_VOLUME,

    SPEAKER_DEFAULT,

    REPEAT_FREQUENTLY,

    OTHER,
}
