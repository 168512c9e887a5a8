/*
 * Recognizer kind in use; NONE is the reset default in RobustSpeechResultBuffer.
 */
package fr.dorvoza.app.core.speech

enum class SelectedRecognizerType {
    ON_DEVICE,
    STANDARD,
    NONE
}
