/*
 * Raises or lowers the voice call stream by one step through AudioManager and shows the system
 * volume panel.
 */
package fr.dorvoza.app.core.telecom

import android.content.Context
import android.media.AudioManager

import androidx.core.content.ContextCompat

class CallVolumeController(private val appContext: Context) {
    private val audioManager = ContextCompat.getSystemService(appContext, AudioManager::class.java)
    fun adjustVoiceCallVolume(increase: Boolean) {
        val direction = if (increase) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
        // If the AudioManager service is unavailable, the request is silently dropped.
        audioManager?.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, AudioManager.FLAG_SHOW_UI)
    }
}
