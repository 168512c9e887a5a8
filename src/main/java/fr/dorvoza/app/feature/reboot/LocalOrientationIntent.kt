package fr.dorvoza.app.feature.reboot

/** Requests that must behave like local status questions, not call/contact routing. */
enum class LocalOrientationIntent {
    /**
     * Also the order in which the router tests these intents, except for DATE and DAY coming
     * first.
     */
    TIME,
    DATE,
    DAY,
    BATTERY,
    NETWORK,
    UNKNOWN,
}
