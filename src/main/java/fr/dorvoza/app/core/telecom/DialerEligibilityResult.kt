/*
 * Pairs an eligibility flag with a reason text, which is present whether or not eligible is true.
 */
package fr.dorvoza.app.core.telecom

data class DialerEligibilityResult(
    val eligible: Boolean,
    val reason: String
)
