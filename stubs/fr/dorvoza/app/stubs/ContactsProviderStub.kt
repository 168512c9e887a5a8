// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks. Test-only (stubs/ is compiled into the tests, never into the app): a test registers it with
// Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY),
// stores phonebook rows with insert(Phone.CONTENT_URI, values), and it answers the two queries of
// core/contacts/SystemContactsReader: the Phone table, all rows or filtered by
// "display_name LIKE ?", sorted by name; and PhoneLookup by number.
package fr.dorvoza.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup

class ContactsProviderStub : ContentProvider() {

    private val rows = mutableListOf<ContentValues>()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        values ?: return null
        rows.add(ContentValues(values))
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val columns = projection ?: arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI)
        val matching = when {
            // Here PhoneLookup matches only the exact stored number string, unlike the contacts
            // provider, which compares numbers loosely.
            uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString()) ->
                rows.filter { it.getAsString(Phone.NUMBER) == uri.lastPathSegment }
            // The only selection the reader makes: "display_name LIKE ?" with "%query%".
            selection != null -> {
                val part = selectionArgs.orEmpty().firstOrNull().orEmpty().trim('%')
                rows.filter { it.getAsString(Phone.DISPLAY_NAME).orEmpty().contains(part, ignoreCase = true) }
            }
            else -> rows
        }
        val ordered = if (sortOrder != null) matching.sortedBy { it.getAsString(Phone.DISPLAY_NAME) } else matching
        return MatrixCursor(columns).apply {
            ordered.forEach { row -> addRow(columns.map { row.get(it) }) }
        }
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
