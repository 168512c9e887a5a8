/*
 * Exit gesture variants: both volume keys, or Volume+ alone.
 */
package fr.dorvoza.app.core.hardware

enum class ExitGestureMode {
    DUAL_VOLUME_KEYS,
    SINGLE_VOLUME_KEY_FALLBACK,
}
