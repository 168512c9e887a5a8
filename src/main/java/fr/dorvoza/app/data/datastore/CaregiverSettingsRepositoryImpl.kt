/*
 * Stores the caregiver settings as typed entries in the app's preferences DataStore and turns them
 * into a CaregiverSettings object and back. Reads decode the stored preferences with toSettings.
 * Any key that was never written falls back to the matching field of a freshly built
 * CaregiverSettings(), so an empty store still gives a complete object. Writes run inside one
 * DataStore edit. That edit decodes the current snapshot, passes it through the caller's transform
 * and writes the result back, so the decode and the write-back always use the same Keys object.
 * The key name strings in Keys are the identity of each value on disk.
 */
package fr.dorvoza.app.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import fr.dorvoza.app.domain.model.CaregiverSettings
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore-backed implementation of the caregiver-tuned settings.
 * Snapshots flow reactively; reads are one-shot.
 */
class CaregiverSettingsRepositoryImpl(
    private val appContext: Context,
) : CaregiverSettingsRepository {

    /**
     * Each time the DataStore publishes new preferences, the flow emits a freshly decoded
     * CaregiverSettings. A subscriber therefore gets the current state first and then every later
     * committed change, with absent keys already filled in with defaults.
     */
    override fun observeSettings(): Flow<CaregiverSettings> =
        appContext.appDataStore.data.map { it.toSettings() }

    /**
     * Only the first emission is taken, which is the snapshot current when the call runs. The call
     * suspends until the DataStore has loaded, and later changes are not seen.
     */
    override suspend fun getSettings(): CaregiverSettings =
        appContext.appDataStore.data.first().toSettings()

    /**
     * DataStore runs edit blocks one at a time. The transform therefore always sees the result of
     * the previous committed update, so two concurrent calls that each change a different field
     * both keep their change. The caller only describes the change, as in transform = {
     * it.copy(speechRate = 1.2f) }.
     */
    override suspend fun updateSettings(transform: (CaregiverSettings) -> CaregiverSettings) {
        appContext.appDataStore.edit { prefs ->
            val current = prefs.toSettings()
            val next = transform(current)
            // Every non-nullable field is written back, even when the transform left it unchanged.
            // After the first update, default values are stored explicitly. A later change to a
            // default in CaregiverSettings then no longer reaches a store that has been updated
            // once, because toSettings finds the stored key and never uses the default.
            prefs[Keys.SPEECH_RATE] = next.speechRate
            prefs[Keys.SPEECH_PITCH] = next.speechPitch
            prefs[Keys.AUTO_SPEAKER] = next.autoSpeakerEnabled
            prefs[Keys.CONFIRM_BEFORE_CALL] = next.confirmBeforeCall
            prefs[Keys.DOUBLE_TAP_ANSWER] = next.doubleTapToAnswer
            prefs[Keys.LONG_PRESS_REJECT] = next.longPressToReject
            prefs[Keys.IMMEDIATE_HELP] = next.immediateHelpCallWithoutConfirmation
            prefs[Keys.ANNOUNCE_UNKNOWN_DIGITS] = next.announceUnknownNumberDigits
            prefs[Keys.ONBOARDING_COMPLETED] = next.onboardingCompleted
            prefs[Keys.USER_FIRST_NAME] = next.userFirstName
            prefs[Keys.GESTURE_MULTI_TAP_WINDOW_MS] = next.gestureMultiTapWindowMs
            prefs[Keys.GESTURE_LONG_PRESS_THRESHOLD_MS] = next.gestureLongPressThresholdMs
            prefs[Keys.VOLUME_FIRST_STAGE_THRESHOLD_MS] = next.volumeFirstStageThresholdMs
            prefs[Keys.VOLUME_EXTRA_HOLD_MS] = next.volumeExtraHoldMs
            prefs[Keys.LAUNCHER_PREFERENCE_ENABLED] = next.launcherPreferenceEnabled
            prefs[Keys.HOLD_TO_TALK_ENABLED] = next.holdToTalkEnabled
            prefs[Keys.LISTENING_BEEP_ENABLED] = next.listeningBeepEnabled
            prefs[Keys.ANNOUNCE_LISTENING_ENABLED] = next.announceListeningEnabled
            prefs[Keys.MULTI_STEP_CONVERSATION] = next.multiStepConversationEnabled
            prefs[Keys.INCOMING_SILENCE_TRIPLE_TAP] = next.incomingCallSilenceTripleTapEnabled
            prefs[Keys.INCOMING_ANNOUNCE_REPEAT_MS] = next.incomingCallAnnouncementRepeatMs
            prefs[Keys.HOLD_RECOGNITION_DELAY_MS] = next.holdRecognitionDelayMs
            prefs[Keys.HOLD_MOVEMENT_TOLERANCE_PX] = next.holdMovementTolerancePx
            prefs[Keys.HOLD_MAX_SESSION_MS] = next.holdMaxSessionDurationMs
            prefs[Keys.HOLD_PROMPT_SPEAK_MS] = next.holdPromptSpeakAfterMs
            prefs[Keys.CONVERSATIONAL_AI_MODE] = next.conversationalAiMode
            prefs[Keys.TALKBACK_COMPATIBLE_MODE] = next.talkBackCompatibleMode
            // The PIN hash and salt are written only when they are non-null. If the transform
            // returns null for either of them, the value already stored is left in place, and the
            // next read returns it again.
            next.pinHash?.let { prefs[Keys.PIN_HASH] = it }
            next.pinSalt?.let { prefs[Keys.PIN_SALT] = it }
        }
    }

    /**
     * A default CaregiverSettings is built once per decode and is used only as the source of
     * fallback values. Each field takes the stored value when its key is present and otherwise the
     * default. So a store holding only speech_rate = 0.8 decodes to the defaults with speechRate
     * 0.8.
     */
    private fun Preferences.toSettings(): CaregiverSettings {
        val defaults = CaregiverSettings()
        // pinHash and pinSalt are the only fields with no default fallback. An absent key decodes
        // to null for them, while every other field always ends up non-null.
        return CaregiverSettings(
            speechRate = this[Keys.SPEECH_RATE] ?: defaults.speechRate,
            speechPitch = this[Keys.SPEECH_PITCH] ?: defaults.speechPitch,
            autoSpeakerEnabled = this[Keys.AUTO_SPEAKER] ?: defaults.autoSpeakerEnabled,
            confirmBeforeCall = this[Keys.CONFIRM_BEFORE_CALL] ?: defaults.confirmBeforeCall,
            doubleTapToAnswer = this[Keys.DOUBLE_TAP_ANSWER] ?: defaults.doubleTapToAnswer,
            longPressToReject = this[Keys.LONG_PRESS_REJECT] ?: defaults.longPressToReject,
            immediateHelpCallWithoutConfirmation =
                this[Keys.IMMEDIATE_HELP] ?: defaults.immediateHelpCallWithoutConfirmation,
            announceUnknownNumberDigits =
                this[Keys.ANNOUNCE_UNKNOWN_DIGITS] ?: defaults.announceUnknownNumberDigits,
            onboardingCompleted = this[Keys.ONBOARDING_COMPLETED] ?: defaults.onboardingCompleted,
            pinHash = this[Keys.PIN_HASH],
            pinSalt = this[Keys.PIN_SALT],
            userFirstName = this[Keys.USER_FIRST_NAME] ?: defaults.userFirstName,
            gestureMultiTapWindowMs =
                this[Keys.GESTURE_MULTI_TAP_WINDOW_MS] ?: defaults.gestureMultiTapWindowMs,
            gestureLongPressThresholdMs = this[Keys.GESTURE_LONG_PRESS_THRESHOLD_MS]
                ?: defaults.gestureLongPressThresholdMs,
            volumeFirstStageThresholdMs = this[Keys.VOLUME_FIRST_STAGE_THRESHOLD_MS]
                ?: defaults.volumeFirstStageThresholdMs,
            volumeExtraHoldMs = this[Keys.VOLUME_EXTRA_HOLD_MS] ?: defaults.volumeExtraHoldMs,
            launcherPreferenceEnabled =
                this[Keys.LAUNCHER_PREFERENCE_ENABLED] ?: defaults.launcherPreferenceEnabled,
            holdToTalkEnabled = this[Keys.HOLD_TO_TALK_ENABLED] ?: defaults.holdToTalkEnabled,
            listeningBeepEnabled = this[Keys.LISTENING_BEEP_ENABLED] ?: defaults.listeningBeepEnabled,
            announceListeningEnabled =
                this[Keys.ANNOUNCE_LISTENING_ENABLED] ?: defaults.announceListeningEnabled,
            multiStepConversationEnabled = this[Keys.MULTI_STEP_CONVERSATION]
                ?: defaults.multiStepConversationEnabled,
            incomingCallSilenceTripleTapEnabled =
                this[Keys.INCOMING_SILENCE_TRIPLE_TAP] ?: defaults.incomingCallSilenceTripleTapEnabled,
            incomingCallAnnouncementRepeatMs = this[Keys.INCOMING_ANNOUNCE_REPEAT_MS]
                ?: defaults.incomingCallAnnouncementRepeatMs,
            holdRecognitionDelayMs = this[Keys.HOLD_RECOGNITION_DELAY_MS]
                ?: defaults.holdRecognitionDelayMs,
            holdMovementTolerancePx = this[Keys.HOLD_MOVEMENT_TOLERANCE_PX]
                ?: defaults.holdMovementTolerancePx,
            holdMaxSessionDurationMs = this[Keys.HOLD_MAX_SESSION_MS]
                ?: defaults.holdMaxSessionDurationMs,
            holdPromptSpeakAfterMs = this[Keys.HOLD_PROMPT_SPEAK_MS]
                ?: defaults.holdPromptSpeakAfterMs,
            conversationalAiMode = this[Keys.CONVERSATIONAL_AI_MODE]
                ?: defaults.conversationalAiMode,
            talkBackCompatibleMode = this[Keys.TALKBACK_COMPATIBLE_MODE]
                ?: defaults.talkBackCompatibleMode,
        )
    }

    /**
     * Each key's value type (float, boolean, long, string) matches the type of the
     * CaregiverSettings field it is paired with in both toSettings and updateSettings. The name
     * strings are what is persisted. Renaming one leaves the old entry unread, and that field
     * reverts to its default until the next update writes it under the new name.
     */
    private object Keys {
        val SPEECH_RATE = floatPreferencesKey("speech_rate")
        val SPEECH_PITCH = floatPreferencesKey("speech_pitch")
        val AUTO_SPEAKER = booleanPreferencesKey("auto_speaker_enabled")
        val CONFIRM_BEFORE_CALL = booleanPreferencesKey("confirm_before_call")
        val DOUBLE_TAP_ANSWER = booleanPreferencesKey("double_tap_to_answer")
        val LONG_PRESS_REJECT = booleanPreferencesKey("long_press_to_reject")
        /**
         * The key name "immediate_help_call" is shorter than the field
         * immediateHelpCallWithoutConfirmation. Stored data is found by this string, not by the
         * field name.
         */
        val IMMEDIATE_HELP = booleanPreferencesKey("immediate_help_call")
        val ANNOUNCE_UNKNOWN_DIGITS = booleanPreferencesKey("announce_unknown_number_digits")
        val ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        val PIN_HASH = stringPreferencesKey("pin_hash")
        val PIN_SALT = stringPreferencesKey("pin_salt")
        val USER_FIRST_NAME = stringPreferencesKey("user_first_name")
        val GESTURE_MULTI_TAP_WINDOW_MS = longPreferencesKey("gesture_multi_tap_window_ms")
        val GESTURE_LONG_PRESS_THRESHOLD_MS = longPreferencesKey("gesture_long_press_threshold_ms")
        val VOLUME_FIRST_STAGE_THRESHOLD_MS = longPreferencesKey("volume_first_stage_threshold_ms")
        val VOLUME_EXTRA_HOLD_MS = longPreferencesKey("volume_extra_hold_ms")
        val LAUNCHER_PREFERENCE_ENABLED = booleanPreferencesKey("launcher_preference_enabled")
        val HOLD_TO_TALK_ENABLED = booleanPreferencesKey("hold_to_talk_enabled")
        val LISTENING_BEEP_ENABLED = booleanPreferencesKey("listening_beep_enabled")
        val ANNOUNCE_LISTENING_ENABLED = booleanPreferencesKey("announce_listening_enabled")
        val MULTI_STEP_CONVERSATION = booleanPreferencesKey("multi_step_conversation_enabled")
        val INCOMING_SILENCE_TRIPLE_TAP = booleanPreferencesKey("incoming_silence_triple_tap")
        val INCOMING_ANNOUNCE_REPEAT_MS = longPreferencesKey("incoming_announce_repeat_ms")
        val HOLD_RECOGNITION_DELAY_MS = longPreferencesKey("hold_recognition_delay_ms")
        /**
         * This is a float key, unlike the other timing keys in this object, which are longs. It
         * must stay a float to match holdMovementTolerancePx.
         */
        val HOLD_MOVEMENT_TOLERANCE_PX = floatPreferencesKey("hold_movement_tolerance_px")
        val HOLD_MAX_SESSION_MS = longPreferencesKey("hold_max_session_ms")
        val HOLD_PROMPT_SPEAK_MS = longPreferencesKey("hold_prompt_speak_ms")
        /**
         * The conversational AI mode is stored as a plain string. toSettings passes whatever
         * string is stored straight into CaregiverSettings without checking it.
         */
        val CONVERSATIONAL_AI_MODE = stringPreferencesKey("conversational_ai_mode")
        val TALKBACK_COMPATIBLE_MODE = booleanPreferencesKey("talkback_compatible_mode")
    }
}
