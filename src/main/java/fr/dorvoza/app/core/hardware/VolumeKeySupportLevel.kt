package fr.dorvoza.app.core.hardware

/**
 * Niveau de support des touches volume selon le contexte applicatif actif.
 *
 * SUPPORTED = testé et fonctionnel.
 * NOT_SUPPORTED = connu comme non fonctionnel.
 * UNTESTED = pas encore vérifié : ne PAS tenir pour acquis.
 */
enum class VolumeKeySupportLevel { SUPPORTED, NOT_SUPPORTED, UNTESTED }
