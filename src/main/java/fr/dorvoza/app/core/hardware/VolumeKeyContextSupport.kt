package fr.dorvoza.app.core.hardware

/**
 * Niveau de support des touches volume pour un contexte applicatif donné,
 * accompagné d'une note explicative.
 */
data class VolumeKeyContextSupport(
    val contextLabel: String,
    val level: VolumeKeySupportLevel,
    val note: String,
)
