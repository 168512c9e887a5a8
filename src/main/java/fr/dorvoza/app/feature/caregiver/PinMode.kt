/*
 * Declares the two PIN modes, CHECK_EXISTING and CREATE_NEW.
 */
package fr.dorvoza.app.feature.caregiver

enum class PinMode { CHECK_EXISTING, CREATE_NEW }
