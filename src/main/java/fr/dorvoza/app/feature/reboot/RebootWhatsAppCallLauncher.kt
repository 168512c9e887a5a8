/*
 * Tries to start a WhatsApp call for a contact and reports how far it got as a Result.
 * placeVoiceCall first asks WhatsAppAvailabilityChecker for an installed package and stops early
 * if there is none. It then tries up to three ACTION_VIEW intents, each pinned to that package,
 * and returns at the first one that starts. Every attempt goes through startSafely, which turns
 * "no handler" and any thrown exception into false so that the next fallback runs.
 */
package fr.dorvoza.app.feature.reboot

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import fr.dorvoza.app.core.whatsapp.WhatsAppAvailabilityChecker
import fr.dorvoza.app.core.whatsapp.WhatsAppNumberFormatter

/**
 * Places or opens a WhatsApp call for a contact.
 *
 * Strategy (in order):
 * 1. ACTION_VIEW on the contact's `vnd.com.whatsapp.voip.call` ContactsContract row.
 * 2. Fall back to `whatsapp://call?jid=E164@s.whatsapp.net`.
 * 3. Last resort: open the chat URL (`https://wa.me/E164`) so the user can manually
 *    tap the call button inside WhatsApp.
 *
 * Returns a sealed [Result] so the caller can decide what to say next.
 */
class RebootWhatsAppCallLauncher(
    private val appContext: Context,
) {

    /**
     * VoiceCallStarted covers both call intents; ChatOpened means the user must still tap call;
     * Failed means none of the three intents started.
     */
    sealed class Result {
        data object VoiceCallStarted : Result()
        data object ChatOpened : Result()
        data object NotInstalled : Result()
        data object InvalidNumber : Result()
        data object Failed : Result()
    }

    private val availability = WhatsAppAvailabilityChecker(appContext)

    fun placeVoiceCall(contactId: String, phoneNumber: String): Result {
        if (!availability.isAnyWhatsAppInstalled()) {
            Log.i(TAG, "WA_NOT_INSTALLED")
            return Result.NotInstalled
        }
        // preferredPackage can still return null after the install check, and that is treated as
        // not installed; pkg is then set on every intent below.
        val pkg = availability.preferredPackage() ?: run {
            Log.i(TAG, "WA_NOT_INSTALLED")
            return Result.NotInstalled
        }

        // The contacts lookup runs before the number is formatted, so a contact with a WhatsApp
        // call row can be called even when phoneNumber cannot be formatted.
        val voipDataId = findWhatsAppVoipDataId(contactId)
        if (voipDataId != null) {
            val uri = ContentUris.withAppendedId(
                ContactsContract.Data.CONTENT_URI,
                voipDataId,
            )
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(pkg)
                // NEW_TASK is required because startActivity is called on a Context that may not
                // be an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            if (startSafely(intent, "WA_VOIP_MIME")) return Result.VoiceCallStarted
        }

        // This is reached only when the contacts row is missing or its intent did not start; a
        // null from the formatter ends the chain here with InvalidNumber.
        val digits = WhatsAppNumberFormatter.toInternationalDigitsOnly(phoneNumber)
            ?: run {
                Log.w(TAG, "WA_INVALID_NUMBER")
                return Result.InvalidNumber
            }

        // Deep link directly to the WhatsApp call surface.
        val callLink = Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://call?jid=$digits@s.whatsapp.net")).apply {
            setPackage(pkg)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (startSafely(callLink, "WA_JID_CALL")) return Result.VoiceCallStarted

        // Last resort: open wa.me chat URL so the user can tap call from inside.
        val chatLink = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits")).apply {
            setPackage(pkg)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // A chat that opens still yields ChatOpened, not a call result, so the caller can tell the
        // user to press call.
        return if (startSafely(chatLink, "WA_CHAT")) Result.ChatOpened else Result.Failed
    }

    private fun findWhatsAppVoipDataId(contactId: String): Long? {
        // A blank id skips the provider query and goes straight to the number-based links.
        if (contactId.isBlank()) return null
        return runCatching {
            appContext.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data._ID),
                "${ContactsContract.Data.CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                arrayOf(contactId, MIME_WHATSAPP_VOIP),
                null,
            )?.use { cursor ->
                val column = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID)
                // If several rows match, the first one is used; no rows gives null, and a null
                // cursor or any thrown error also ends as null after the failure is logged.
                if (cursor.moveToFirst()) cursor.getLong(column) else null
            }
        }.onFailure { e ->
            Log.w(TAG, "WA_VOIP_MIME_LOOKUP_FAILED", e)
        }.getOrNull()
    }

    private fun startSafely(intent: Intent, logTag: String): Boolean {
        return try {
            // Resolving first lets an unhandled URI return false with an _UNRESOLVED log, without
            // an exception being thrown.
            if (intent.resolveActivity(appContext.packageManager) == null) {
                Log.i(TAG, "${logTag}_UNRESOLVED")
                return false
            }
            appContext.startActivity(intent)
            Log.i(TAG, "${logTag}_OK")
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "${logTag}_NOT_FOUND", e)
            false
        } catch (e: Exception) {
            Log.e(TAG, "${logTag}_FAILED", e)
            false
        }
    }

    companion object {
        private const val TAG = "DorvoZaReboot"
        private const val MIME_WHATSAPP_VOIP = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call"
    }
}
