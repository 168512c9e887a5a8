package fr.dorvoza.app.feature.reboot

/**
 * Feature switches for the reboot build. WhatsApp calling stays disabled.
 */
object RebootFeatureFlags {
    /**
     * A compile-time constant, so code guarded by this flag can be dropped when it is false.
     */
    const val ENABLE_WHATSAPP_CALL: Boolean = false
}
