/*
 * Plays a looping default ringtone for an incoming call only when the ringer mode is not silent or
 * vibrate and the ring stream volume is above zero, and can lower that stream while an
 * announcement plays. startIfAllowed calls stop first, so a second start replaces the previous
 * tone. duckForAnnouncement saves the ring volume before lowering it, and restoreAfterAnnouncement
 * puts it back. stop restores before stopping, so the device is not left at the lowered volume.
 * Every method that changes state is synchronized on the instance.
 */
package fr.dorvoza.app.core.incomingcall

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Sonnerie locale ALLO PAPA pour un appel entrant téléphone.
 * Jouée uniquement en mode sonnerie.
 */
class IncomingCallRingtoneController(context: Context) {

    private val appContext = context.applicationContext
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var ringtone: Ringtone? = null
    private var playing = false
    private var ducked = false
    /**
     * Ring volume saved by duckForAnnouncement and read back by restoreAfterAnnouncement.
     */
    private var volumeBeforeDuck: Int? = null

    @Synchronized
    fun startIfAllowed() {
        stop()

        val ringerMode = audioManager.ringerMode
        val ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING)
        val maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
        Log.i(TAG, "RING_START check mode=$ringerMode ringVol=$ringVolume/$maxRingVolume")

        when (ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> {
                Log.i(TAG, "RING_SKIP reason=silent_mode")
                return
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                Log.i(TAG, "RING_SKIP reason=vibrate_only")
                return
            }
        }

        if (ringVolume <= 0) {
            Log.i(TAG, "RING_SKIP reason=ring_volume_zero")
            return
        }

        // Falls back to the default notification sound when no default ringtone URI exists.
        val uri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (uri == null) {
            Log.e(TAG, "RING_SKIP reason=no_default_uri")
            return
        }

        // A creation exception and a null ringtone both end the method without playing.
        val tone = try {
            RingtoneManager.getRingtone(appContext, uri)
        } catch (t: Exception) {
            Log.e(TAG, "RING_CREATE_FAILED", t)
            null
        } ?: return

        tone.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        tone.isLooping = true

        // Stored before play, so a failed play can clear it and isPlaying stays false.
        ringtone = tone
        try {
            tone.play()
            playing = true
            Log.i(TAG, "RING_PLAYING")
        } catch (t: Exception) {
            Log.e(TAG, "RING_PLAY_FAILED", t)
            ringtone = null
            playing = false
        }
    }

    /** Baisse la sonnerie pour laisser passer l’annonce. */
    @Synchronized
    fun duckForAnnouncement() {
        if (!playing || ducked) return
        try {
            val current = audioManager.getStreamVolume(AudioManager.STREAM_RING)
            if (current <= 0) return
            volumeBeforeDuck = current
            // A quarter of the current volume, at least 1. Current 8 gives 2 and current 7 gives
            // 1. Current 1 also gives 1, which equals the current volume, so nothing is lowered
            // and ducked stays false.
            val duckVol = (current / 4).coerceAtLeast(1).coerceAtMost(current)
            if (duckVol < current) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, duckVol, 0)
                ducked = true
                Log.i(TAG, "RING_DUCK $current → $duckVol")
            }
        } catch (t: Exception) {
            Log.w(TAG, "RING_DUCK_FAILED", t)
        }
    }

    @Synchronized
    fun restoreAfterAnnouncement() {
        // Does nothing unless a duck actually lowered the volume. The finally block clears the
        // duck state even if setting the volume throws.
        if (!ducked) return
        try {
            val restore = volumeBeforeDuck
            if (restore != null && restore > 0) {
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
                // Clamped in case the stream maximum is now below the saved value.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, restore.coerceAtMost(max), 0)
                Log.i(TAG, "RING_RESTORE vol=$restore")
            }
        } catch (t: Exception) {
            Log.w(TAG, "RING_RESTORE_FAILED", t)
        } finally {
            ducked = false
            volumeBeforeDuck = null
        }
    }

    @Synchronized
    fun stop() {
        // Restoring first keeps a stop during an announcement from leaving the ring stream
        // lowered.
        restoreAfterAnnouncement()
        try {
            ringtone?.stop()
        } catch (t: Exception) {
            Log.w(TAG, "RING_STOP_FAILED", t)
        }
        if (playing) {
            Log.i(TAG, "RING_STOPPED")
        }
        ringtone = null
        playing = false
    }

    fun isPlaying(): Boolean = playing

    companion object {
        private const val TAG = "IncomingCallRingtone"
    }
}
