/*
 * One remembered preference of a PreferenceType, optionally about a contact, with its source,
 * observation count, confidence and caregiver-validation and edit flags.
 */
package fr.dorvoza.app.core.memory

data class CompanionPreferenceMemory(
    val id: String,
    val type: PreferenceType,
    val subjectContactId: String? = null,
    val value: String,
    val source: String,
    val createdAtEpochMillis: Long,
    val observationCount: Int = 1,
    val confidence: Double = 0.0,
    val validatedByCaregiver: Boolean = false,
    val modifiable: Boolean = true,
    val deletable: Boolean = true
)
