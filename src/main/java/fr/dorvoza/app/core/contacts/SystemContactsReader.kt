/*
 * Reads the Android contacts provider through the app context's ContentResolver. One method turns
 * a phone number into a display name using the PhoneLookup filter URI. The other lists contacts
 * from the Phone data table, optionally filtered by a name substring. Both run their query inside
 * runCatching, so any thrown exception becomes null or an empty list instead of reaching the
 * caller.
 */
package fr.dorvoza.app.core.contacts

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

// PhoneLookup URI, CommonDataKinds.Phone.CONTENT_URI, manual distinct-by-contact_id.

class SystemContactsReader(private val appContext: Context) {

    /**
     * Resolve a display name from a phone number using PhoneLookup.
     * Returns null if no contact matches.
     */
    fun lookupDisplayNameByNumber(phoneNumber: String): String? {
        // Encoding the number keeps characters such as + or spaces from breaking the filter URI's
        // path segment.
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber),
        )
        val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)

        // A null cursor, no matching row and any exception all give null.
        return runCatching {
            appContext.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Only the first row is read, so when several contacts share a number, the
                    // provider's row order decides the name.
                    cursor.getString(
                        cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME),
                    )
                } else {
                    null
                }
            }
        }.getOrNull()
    }

    /**
     * Return the list of contacts that have a phone number, one entry per contact_id.
     * Optionally filter by a name substring (LIKE via selection).
     */
    fun queryContactsWithPhoneNumbers(searchQuery: String? = null): List<SystemContactSummary> {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
        )
        // A null or blank query gives no selection, so every phone row is returned.
        val selection = if (searchQuery.isNullOrBlank()) null
            else "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?"
        val args = if (searchQuery.isNullOrBlank()) null
            else arrayOf("%$searchQuery%")

        return runCatching {
            val results = mutableListOf<SystemContactSummary>()
            // The Phone table has one row per number, so the set keeps each contact's first row in
            // name order and drops the rest.
            val seen = mutableSetOf<String>()
            appContext.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                selection,
                args,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
            )?.use { cursor ->
                val idIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                val nameIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val photoIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)
                while (cursor.moveToNext()) {
                    // Rows without a contact id are skipped.
                    val contactId = cursor.getString(idIdx) ?: continue
                    if (!seen.add(contactId)) continue // one entry per contact
                    results.add(
                        SystemContactSummary(
                            contactId = contactId,
                            displayName = cursor.getString(nameIdx).orEmpty(),
                            phoneNumber = cursor.getString(numIdx).orEmpty(),
                            photoUri = cursor.getString(photoIdx),
                        )
                    )
                }
            }
            // If a row fails partway through, the rows already collected are dropped and getOrElse
            // returns an empty list.
            results
        }.getOrElse { emptyList() }
    }
}
