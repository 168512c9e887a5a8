/*
 * Connects Android Telecom calls to the app's shared container services and its call screen. When
 * a call is added, it registers a shared callback, looks up the caller's name (favorites first,
 * then system contacts), and hands the call to the call controller. For ringing incoming calls it
 * also starts the gesture controller, the announcement scheduler and a full-screen notification
 * before opening CallActivity. Later state changes drive automatic SIM selection and, once active,
 * end the announcements and may switch to speaker. onCreate hands audio-route and mute requesters
 * to the controller, and onDestroy clears them; onCallRemoved tears down the per-call pieces and
 * speaks a closing message.
 */
package fr.dorvoza.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.util.Log

import androidx.core.app.NotificationCompat

import fr.dorvoza.app.DorvoZaApplication
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.core.permissions.PermissionCoordinator
import fr.dorvoza.app.domain.model.CallDirection
import fr.dorvoza.app.domain.model.CallLogEntry
import fr.dorvoza.app.feature.callui.CallActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DorvoZaInCallService : InCallService() {

    private lateinit var app: DorvoZaApplication
    /**
     * SupervisorJob keeps one failed lookup or settings coroutine from cancelling the others.
     * Dispatchers.Main keeps Call and InCallService calls on the main thread. The scope is
     * cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * A single instance is shared by every call, so the object passed to unregisterCallback in
     * onCallRemoved matches the one registered in onCallAdded.
     */
    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            // A call can enter account selection after it was added. onCallAdded handles the case
            // where the call is already in that state, because the callback reports only changes.
            if (state == Call.STATE_SELECT_PHONE_ACCOUNT) {
                autoSelectPhoneAccountIfNeeded(call)
            }
            if (state == Call.STATE_ACTIVE) {
                onCallBecameActive(call)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        app = applicationContext as DorvoZaApplication
        // Telecom can start the process for a call without MainActivity, so the voice is started
        // here too; initialize() does nothing when the engine already exists.
        app.container.voiceFeedbackManager.initialize()
        // setAudioRoute and setMuted exist only on InCallService, so the controller reaches them
        // through these lambdas. onDestroy sets them back to null so the controller cannot call a
        // destroyed service.
        app.container.callController.audioRouteRequester = { route ->
            this@DorvoZaInCallService.setAudioRoute(route)
        }
        app.container.callController.muteRequester = { muted ->
            this@DorvoZaInCallService.setMuted(muted)
        }
        createNotificationChannel()
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        val container = app.container
        // For a handle such as tel:0612345678 this yields 0612345678. It is null when the call has
        // no handle.
        val rawNumber = call.details.handle?.schemeSpecificPart
        val isIncoming = call.details.callDirection == Call.Details.DIRECTION_INCOMING

        // Register the callback before selecting a phone account.
        call.registerCallback(callCallback)

        // Telecom attend le choix du compte SIM : le service le sélectionne.
        if (call.state == Call.STATE_SELECT_PHONE_ACCOUNT) {
            autoSelectPhoneAccountIfNeeded(call)
        }

        // Caller lookup runs on the main-thread scope. The controller, the scheduler, the
        // notification and CallActivity only see the call after the lookup finishes. A call
        // hung up during that time is only logged, and one answered meanwhile is not announced.
        serviceScope.launch {
            // System contacts are consulted only when no favorite matched, a number exists and the
            // CONTACTS permission is granted.
            val favoriteMatch = rawNumber?.let { container.contactResolver.findByPhoneNumber(it) }
            val resolvedName = if (favoriteMatch == null && rawNumber != null &&
                container.permissionCoordinator.isGranted(
                    PermissionCoordinator.AppPermission.CONTACTS
                )
            ) {
                container.systemContactsReader.lookupDisplayNameByNumber(rawNumber)
            } else null
            val displayName = favoriteMatch?.displayName ?: resolvedName
            val isKnownCallerId = favoriteMatch != null || resolvedName != null
            // Both states are read after the lookup. A call that disconnects meanwhile is neither
            // attached nor shown, and an incoming one that is answered meanwhile skips the gesture
            // controller, the scheduler and the notification.
            val ended = call.state == Call.STATE_DISCONNECTED
            val ringing = call.state == Call.STATE_RINGING
            if (!ended) container.callController.attachIncomingOrOutgoingCall(
                call = call,
                displayName = displayName,
                isKnownContact = isKnownCallerId
            )
            if (isIncoming) {
                if (ringing) container.incomingCallGestureController.onNewIncomingCall()
                val hasNumber = !rawNumber.isNullOrBlank()
                // Only the presence of a number and at most 24 characters of the name are logged,
                // never the number itself.
                Log.i(
                    TAG,
                    "INCOMING known=$isKnownCallerId hasNumber=$hasNumber name=${displayName?.take(24)}"
                )

                if (ringing) {
                    // Passing the service scope ties the scheduler's coroutines to this service's
                    // lifetime.
                    container.incomingCallAnnouncementScheduler.start(
                        callerName = displayName,
                        isKnownContact = isKnownCallerId,
                        hasNumber = hasNumber,
                        scope = serviceScope
                    )

                    // Notification plein écran en plus du lancement de CallActivity.
                    showIncomingCallNotification(displayName, isKnownCallerId, hasNumber)
                }

                // Every incoming call is recorded, whether ringing or already ended. The timestamp
                // is taken after the lookup, not when the call arrived.
                container.callHistoryRepository.recordCall(
                    CallLogEntry(
                        phoneNumber = rawNumber,
                        displayName = displayName,
                        direction = CallDirection.INCOMING,
                        timestampEpochMillis = System.currentTimeMillis()
                    )
                )
            }
            // This runs for outgoing calls as well as incoming ones.
            if (!ended) launchCallActivity()
        }
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        // Unregistering first stops state callbacks for a call that is being torn down.
        call.unregisterCallback(callCallback)
        val container = app.container
        container.incomingCallAnnouncementScheduler.stop()
        container.incomingCallAnnouncer.stop()
        container.incomingCallGestureController.onCallEnded()
        container.callController.detachCall(call)
        // The first phrase interrupts any current speech. The lambda passed with it speaks the
        // second phrase without interrupting.
        container.voiceFeedbackManager.speak("Appel terminé.", interruptCurrent = true) {
            container.voiceFeedbackManager.speak("Retour à l'accueil.", interruptCurrent = false)
        }
        cancelIncomingNotification()
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        super.onCallAudioStateChanged(audioState)
        // Forwarding keeps the controller's view of the route and the mute state in step with
        // Telecom.
        app.container.callController.updateAudioState(audioState)
    }

    /**
     * Reached for any call the callback sees turn ACTIVE, outgoing calls included, so stopping the
     * announcements and cancelling the notification must tolerate their being idle.
     */
    private fun onCallBecameActive(call: Call) {
        app.container.incomingCallAnnouncementScheduler.stop()
        app.container.incomingCallAnnouncer.stop()
        cancelIncomingNotification()
        serviceScope.launch {
            val settings = app.container.caregiverSettingsRepository.getSettings()
            if (
                app.container.audioRouteController.shouldAutoEnableSpeaker(
                    audioState = null,
                    autoSpeakerPreferenceEnabled = settings.autoSpeakerEnabled
                )
            ) {
                setAudioRoute(CallAudioState.ROUTE_SPEAKER)
                app.container.voiceFeedbackManager.speak("Haut-parleur activé.", interruptCurrent = false)
            }
        }
    }

    private fun launchCallActivity() {
        val intent = Intent(this, CallActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a Service context. NO_USER_ACTION
            // suppresses the user-leave hint on the activity being covered.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_NO_USER_ACTION
        }
        startActivity(intent)
    }

    private fun autoSelectPhoneAccountIfNeeded(call: Call) {
        // Checked again because both onCallAdded and the callback call this, and the state may
        // have moved on.
        if (call.state != Call.STATE_SELECT_PHONE_ACCOUNT) return
        val account = OutgoingCallLauncher(applicationContext).resolveOutgoingPhoneAccount()
        if (account == null) {
            Log.e(TAG, "SELECT_PHONE_ACCOUNT unresolved — cannot dial")
            return
        }
        Log.i(TAG, "SELECT_PHONE_ACCOUNT → phoneAccountSelected ${account.componentName.flattenToShortString()}")
        try {
            // false means the account is used for this call only and is not saved as the default.
            // A thrown exception is only logged, so the call stays waiting for an account.
            call.phoneAccountSelected(account, false)
        } catch (error: Exception) {
            Log.e(TAG, "phoneAccountSelected failed", error)
        }
    }

    private fun createNotificationChannel() {
        // Android keeps a channel's sound and importance once that ID exists, so later edits here
        // do not change an installed channel.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Appels entrants",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Annonce des appels entrants d'Allô Papa"
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        manager.createNotificationChannel(channel)
    }

    private fun showIncomingCallNotification(
        displayName: String?,
        isKnownCallerId: Boolean,
        hasNumber: Boolean
    ) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val fullScreenIntent = Intent(this, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_NO_USER_ACTION
        }
        // The request codes differ because PendingIntent matching ignores extras. With a shared
        // code, FLAG_UPDATE_CURRENT would merge the answer and reject intents into one.
        val fullScreenPending = PendingIntent.getActivity(
            this,
            REQUEST_CODE_FULL_SCREEN,
            fullScreenIntent,
            pendingIntentFlags()
        )
        val answerIntent = Intent(this, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_NO_USER_ACTION
            // The extra value tells CallActivity which action to perform when opened from the
            // notification button.
            putExtra("extra_auto_action", "answer")
        }
        val rejectIntent = Intent(this, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_NO_USER_ACTION
            putExtra("extra_auto_action", "reject")
        }
        // A known caller named Marie gets "Appel entrant — Marie". A known caller with a blank
        // name falls through to the number checks. An unknown caller with a number gets "non
        // enregistré", and one with no number gets "inconnu".
        val title = when {
            isKnownCallerId && !displayName.isNullOrBlank() -> "Appel entrant — $displayName"
            hasNumber -> "Appel entrant — numéro non enregistré"
            else -> "Appel entrant — numéro inconnu"
        }
        // It is ongoing, so it cannot be swiped away. It disappears only through
        // cancelIncomingNotification, either when the call becomes active or when it is removed.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title)
            .setContentText("Surface tactile : 1 décrocher · 2 refuser · 3 silence · appui long voix")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setFullScreenIntent(fullScreenPending, true)
            .setContentIntent(fullScreenPending)
            .addAction(
                0,
                "Décrocher",
                PendingIntent.getActivity(this, REQUEST_CODE_ANSWER, answerIntent, pendingIntentFlags())
            )
            .addAction(
                0,
                "Refuser",
                PendingIntent.getActivity(this, REQUEST_CODE_REJECT, rejectIntent, pendingIntentFlags())
            )
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * FLAG_IMMUTABLE is mandatory for apps targeting Android 12 and later. FLAG_UPDATE_CURRENT
     * refreshes the extras of a matching existing PendingIntent.
     */
    private fun pendingIntentFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    private fun cancelIncomingNotification() {
        // It cancels by the same ID used in notify, so it removes the single incoming-call
        // notification.
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }

    override fun onDestroy() {
        // The requesters are cleared before the scope is cancelled, so nothing launched afterwards
        // reaches this service through the controller.
        app.container.callController.audioRouteRequester = null
        app.container.callController.muteRequester = null
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "DorvoZaInCall"
        private const val CHANNEL_ID = "allo_papa_incoming_calls"
        /**
         * A fixed ID, so each new incoming notification replaces the previous one.
         */
        private const val NOTIFICATION_ID = 1001
        /**
         * These codes must stay distinct, as explained in showIncomingCallNotification.
         */
        private const val REQUEST_CODE_FULL_SCREEN = 1
        private const val REQUEST_CODE_ANSWER = 2
        private const val REQUEST_CODE_REJECT = 3
    }
}
