/*
 * Names the WhatsApp and WhatsApp Business packages, with the standard app listed first.
 */
package fr.dorvoza.app.core.whatsapp

object WhatsAppPackageResolver {
    const val PACKAGE_MESSENGER = "com.whatsapp"
    const val PACKAGE_BUSINESS = "com.whatsapp.w4b"

    val knownPackages: List<String> = listOf(PACKAGE_MESSENGER, PACKAGE_BUSINESS)
}
