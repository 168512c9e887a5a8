package fr.dorvoza.app.core.speech

/** Papa-facing voice session wording. */
object VoiceSessionPhrases {
    /**
     * Used when a timeout or no-match error comes with no partial transcript.
     */
    const val NOTHING_HEARD = "Je n'ai pas entendu de parole. Maintenez votre doigt et recommencez."
}
