package fr.dorvoza.app.core.gestures

/**
 * Une étape de la session d'entraînement — `expectedGesture` est le geste logique qui fait
 * avancer l'étape, `null` pour une étape purement explicative.
 */
data class GestureTrainingStep(
    val id: String,
    val instruction: String,
    val expectedGesture: ResolvedGesture?,
    val confirmationMessage: String,
)
