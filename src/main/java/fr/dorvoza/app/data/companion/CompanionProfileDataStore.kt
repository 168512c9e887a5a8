/*
 * Stores the companion profile as one JSON string under a single DataStore preferences key and
 * rebuilds a UserCompanionProfile from it on every read. observeProfile and getProfile both pass
 * the stored string through decode, while updateProfile decodes, applies the caller's transform
 * and encodes again inside one DataStore edit. decode returns the default profile when the string
 * is missing, blank or unparseable, and falls back field by field when a value is absent or an
 * enum name is unknown.
 */
package fr.dorvoza.app.data.companion

import android.content.Context

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit

import fr.dorvoza.app.core.profile.CompanionProfileRepository
import fr.dorvoza.app.core.profile.GreetingStyle
import fr.dorvoza.app.core.profile.PhrasingPreference
import fr.dorvoza.app.core.profile.PrivacyMode
import fr.dorvoza.app.core.profile.UserCompanionProfile
import fr.dorvoza.app.data.datastore.appDataStore
import fr.dorvoza.app.domain.model.CallChannel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import org.json.JSONObject

/**
 * Persists the single JSON snapshot of the companion user profile.
 */
class CompanionProfileDataStore(
    private val appContext: Context,
) : CompanionProfileRepository {

    /**
     * Renaming this key leaves earlier snapshots unread, so every caller would see a default
     * profile until the next update writes one.
     */
    private val key = stringPreferencesKey("companion_profile_json")

    /**
     * Re-decodes the whole JSON string each time the DataStore emits new preferences.
     */
    override fun observeProfile(): Flow<UserCompanionProfile> =
        appContext.appDataStore.data.map { prefs -> decode(prefs[key]) }

    /**
     * Takes the first emitted preferences, so it returns the snapshot current at the time of the
     * call.
     */
    override suspend fun getProfile(): UserCompanionProfile =
        decode(appContext.appDataStore.data.first()[key])

    override suspend fun updateProfile(transform: (UserCompanionProfile) -> UserCompanionProfile) {
        // Reading, transforming and writing inside one edit block means updates are applied one
        // after another against the latest stored value, so two concurrent updates do not
        // overwrite each other's changes.
        appContext.appDataStore.edit { prefs ->
            val current = decode(prefs[key])
            prefs[key] = encode(transform(current))
        }
    }

    private fun encode(profile: UserCompanionProfile): String = JSONObject().apply {
        put("userId", profile.userId)
        put("firstName", profile.firstName)
        put("lastName", profile.lastName)
        put("language", profile.language)
        put("companionName", profile.companionName)
        // Nullable numbers are written as JSONObject.NULL so the key stays present and decode
        // reads it back as null through isNull.
        put("speechRateOverride", profile.speechRateOverride?.toDouble() ?: JSONObject.NULL)
        put("preferredVolumePercent", profile.preferredVolumePercent ?: JSONObject.NULL)
        put("hearingImpaired", profile.hearingImpaired)
        put("callConfirmationRequired", profile.callConfirmationRequired)
        // Passing a null string to put removes the key, and optStringOrNull then decodes the
        // missing key as null.
        put("primaryContactId", profile.primaryContactId)
        put("helpContactId", profile.helpContactId)
        put("lastInteractionEpochMillis", profile.lastInteractionEpochMillis ?: JSONObject.NULL)
        put("lastCalledContactId", profile.lastCalledContactId)
        put("lastCalledContactName", profile.lastCalledContactName)
        // The enum is stored by its name, so renaming a CallChannel constant makes older snapshots
        // decode this field as null.
        put("lastUsedChannel", profile.lastUsedChannel?.name)
        put("lastSuccessfulAction", profile.lastSuccessfulAction)
        put("phrasingPreference", profile.phrasingPreference.name)
        put("privacyMode", profile.privacyMode.name)
        put("greetingStyle", profile.greetingStyle.name)
        put("slowerSpeechRequestCount", profile.slowerSpeechRequestCount)
        put("onboardingCompanionIntroduced", profile.onboardingCompanionIntroduced)
    }.toString()

    private fun decode(json: String?): UserCompanionProfile {
        if (json.isNullOrBlank()) return UserCompanionProfile()
        // Any exception thrown while parsing, such as malformed JSON, drops the whole snapshot and
        // returns a default profile.
        return runCatching {
            val obj = JSONObject(json)
            val base = UserCompanionProfile()
            UserCompanionProfile(
                userId = obj.optString("userId", base.userId),
                firstName = obj.optString("firstName", base.firstName),
                lastName = obj.optString("lastName", base.lastName),
                language = obj.optString("language", base.language),
                companionName = obj.optString("companionName", base.companionName),
                speechRateOverride = if (obj.isNull("speechRateOverride")) {
                    null
                } else {
                    obj.optDouble("speechRateOverride").toFloat()
                },
                preferredVolumePercent = if (obj.isNull("preferredVolumePercent")) {
                    null
                } else {
                    obj.optInt("preferredVolumePercent")
                },
                hearingImpaired = obj.optBoolean("hearingImpaired", base.hearingImpaired),
                callConfirmationRequired = obj.optBoolean("callConfirmationRequired", base.callConfirmationRequired),
                primaryContactId = obj.optStringOrNull("primaryContactId"),
                helpContactId = obj.optStringOrNull("helpContactId"),
                lastInteractionEpochMillis = if (obj.isNull("lastInteractionEpochMillis")) {
                    null
                } else {
                    obj.optLong("lastInteractionEpochMillis")
                },
                lastCalledContactId = obj.optStringOrNull("lastCalledContactId"),
                lastCalledContactName = obj.optStringOrNull("lastCalledContactName"),
                lastUsedChannel = obj.optStringOrNull("lastUsedChannel")?.let { name ->
                    runCatching { CallChannel.valueOf(name) }.getOrNull()
                },
                lastSuccessfulAction = obj.optStringOrNull("lastSuccessfulAction"),
                phrasingPreference = runCatching {
                    // A missing key gives "" from optString, valueOf("") throws, and the stored
                    // default is used instead. An unknown name such as "LOUD" takes the same path.
                    PhrasingPreference.valueOf(obj.optString("phrasingPreference"))
                }.getOrDefault(base.phrasingPreference),
                privacyMode = runCatching {
                    PrivacyMode.valueOf(obj.optString("privacyMode"))
                }.getOrDefault(base.privacyMode),
                greetingStyle = runCatching {
                    GreetingStyle.valueOf(obj.optString("greetingStyle"))
                }.getOrDefault(base.greetingStyle),
                slowerSpeechRequestCount = obj.optInt("slowerSpeechRequestCount", base.slowerSpeechRequestCount),
                onboardingCompanionIntroduced = obj.optBoolean("onboardingCompanionIntroduced", base.onboardingCompanionIntroduced),
            )
        }.getOrDefault(UserCompanionProfile())
    }

    /**
     * Checking has first avoids the exception getString throws for a missing key.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null
}
