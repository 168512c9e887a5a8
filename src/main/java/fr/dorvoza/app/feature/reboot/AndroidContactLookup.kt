/*
 * Looks up phone contacts by spoken or typed name in the Android contacts provider and returns
 * their phone numbers, deduplicated and ordered. lookupByName checks the query and the
 * READ_CONTACTS permission first. It then scans contacts that have a phone number, compares their
 * normalized display names with the query using the word-matching helpers in the companion, and
 * returns a Result. Phone numbers are loaded only when exactly one contact matches. In the
 * multiple-match case, callers pick one contact and call loadContactWithPhones. auditProvider
 * separately reports row counts from the provider for diagnostics.
 */
package fr.dorvoza.app.feature.reboot

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Résolution contacts réelle — UNE SEULE source Android Contacts.
 *
 * Ne lit PAS SubscriptionManager / getActiveSubscriptionInfoList (carriers, eSIM, SIM ID).
 * Cherche uniquement display_name dans [ContactsContract.Contacts], numéros dans
 * [ContactsContract.CommonDataKinds.Phone].
 */
class AndroidContactLookup(
    private val appContext: Context,
) {

    /**
     * Checks run in a fixed order: a blank query returns None before any permission check, and a
     * missing permission returns PermissionDenied before any provider query.
     */
    fun lookupByName(query: String): Result {
        val normalizedQuery = CallRequestIntentRouter.normalize(query)
        if (normalizedQuery.isBlank()) {
            Log.i("DorvoZaReboot", "CONTACT_LOOKUP query=blank → NONE")
            return Result.None
        }

        val granted =
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
        if (!granted) {
            Log.w("DorvoZaReboot", "CONTACT_LOOKUP permission=DENIED")
            return Result.PermissionDenied
        }

        // A failed provider query also ends up here as an empty list (see queryMatchingContacts),
        // so a failure is reported to the caller as None rather than as an error.
        val matches = queryMatchingContacts(normalizedQuery)
        Log.i(
            "DorvoZaReboot",
            "CONTACT_LOOKUP query='$normalizedQuery' matches=${matches.size} " +
                "names=${matches.map { it.displayName }.joinToString()} " +
                "ids=${matches.map { it.contactId }.joinToString()} " +
                "keys=${matches.map { it.lookupKey }.joinToString()}",
        )

        // The match count picks the outcome: no match gives None, one match gives Unique with its
        // phones loaded, and several give Multiple. Multiple entries carry no phones and an empty
        // primary number, so the caller must load the chosen contact through
        // loadContactWithPhones.
        return when (matches.size) {
            0 -> Result.None
            1 -> {
                val match = matches.first()
                val phones = resolveAllPhones(match.contactId)
                // The primary number is the head of the ordered list, which resolveAllPhones has
                // already moved to the preferred entry; a contact with no usable number gets an
                // empty string.
                val primary = phones.firstOrNull()?.number.orEmpty()
                Log.i(
                    "DorvoZaReboot",
                    "CONTACT_PHONES contactId=${match.contactId} " +
                        "lookupKey=${match.lookupKey} count=${phones.size} " +
                        "labels=${phones.map { it.label }} " +
                        "numbers=${phones.map { maskPhone(it.number) }}",
                )
                Result.Unique(
                    MatchedContact(
                        contactId = match.contactId,
                        displayName = match.displayName,
                        primaryPhoneNumber = primary,
                        phones = phones,
                        lookupKey = match.lookupKey,
                    ),
                )
            }
            else -> Result.Multiple(
                matches.map { match ->
                    MatchedContact(
                        contactId = match.contactId,
                        displayName = match.displayName,
                        primaryPhoneNumber = "",
                        lookupKey = match.lookupKey,
                    )
                },
            )
        }
    }

    /**
     * Rebuilds a MatchedContact after the caller has chosen one entry from a Multiple result. The
     * name and lookup key are passed through unchanged, and only the phones are read from the
     * provider.
     */
    fun loadContactWithPhones(
        contactId: String,
        displayName: String,
        lookupKey: String = "",
    ): MatchedContact {
        val phones = resolveAllPhones(contactId)
        val primary = phones.firstOrNull()?.number.orEmpty()
        return MatchedContact(
            contactId = contactId,
            displayName = displayName,
            primaryPhoneNumber = primary,
            phones = phones,
            lookupKey = lookupKey,
        )
    }

    /**
     * Returns an empty string when the id is blank, when no number exists, or when the provider
     * query fails.
     */
    fun resolvePrimaryPhone(contactId: String): String =
        resolveAllPhones(contactId).firstOrNull()?.number.orEmpty()

    /**
     * Returns the contact's numbers in provider order, with duplicates removed and the preferred
     * number moved to the front. Any exception while querying or reading the cursor is logged and
     * turned into an empty list.
     */
    fun resolveAllPhones(contactId: String): List<PhoneEntry> {
        // A blank id would select no rows anyway, so this returns early without touching the
        // provider.
        if (contactId.isBlank()) return emptyList()
        val projection = arrayOf(
            "",
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
        )
        return runCatching {
            val raw = mutableListOf<PhoneEntry>()
            var preferredNumber: String? = null
            var fallbackNumber: String? = null

            appContext.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID}=?",
                arrayOf(contactId),
                null,
            )?.use { cursor ->
                val idIdx = cursor.getColumnIndexOrThrow("")
                val numberIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val typeIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)
                val labelIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL)
                val superPrimaryIdx =
                    cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY)
                val primaryIdx =
                    cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)

                // If query returns null, the loop never runs, raw stays empty, and the result is
                // an empty list.
                while (cursor.moveToNext()) {
                    // Rows whose number is null or whitespace are dropped here, so they never
                    // consume a fallback label index.
                    val number = cursor.getString(numberIdx)?.trim().orEmpty()
                    if (number.isBlank()) continue
                    val type = cursor.getInt(typeIdx)
                    val customLabel = cursor.getString(labelIdx)
                    // The index is the count of entries kept so far, so an unlabeled third kept
                    // number is titled "Numéro 3".
                    val typeLabel = labelFor(type, customLabel, index = raw.size)
                    raw += PhoneEntry(number = number, label = typeLabel, id = cursor.getString(idIdx).orEmpty())

                    // Only the first super-primary row and the first primary row are remembered; a
                    // super-primary number wins over a primary one when reordering.
                    if (cursor.getInt(superPrimaryIdx) != 0 && preferredNumber == null) {
                        preferredNumber = number
                    }
                    if (cursor.getInt(primaryIdx) != 0 && fallbackNumber == null) {
                        fallbackNumber = number
                    }
                }
            }

            // Dedupe runs before the reorder. The preferred number may belong to a row that was
            // dropped as a duplicate, but the reorder matches by identity key, so the kept twin
            // moves to the front instead. For example, a super-primary "+33 6 12 34 56 78" after
            // "06 12 34 56 78" promotes the "06" entry.
            val deduped = dedupePhones(raw)
            reorderPreferredFirst(deduped, preferredNumber ?: fallbackNumber)
        }.getOrElse { error ->
            Log.e("DorvoZaReboot", "CONTACT_PHONE_LOOKUP_FAILED", error)
            emptyList()
        }
    }

    /**
     * Without the permission, the audit returns all-zero counts with readContactsGranted false, so
     * zero counts alone do not show whether access was granted.
     */
    fun auditProvider(): ProviderAudit {
        val granted =
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
        if (!granted) {
            Log.w("DorvoZaReboot", "CONTACT_AUDIT permission=DENIED")
            return ProviderAudit(0, 0, 0, 0, readContactsGranted = false)
        }

        // countUri yields 0 both for an empty table and for a failed or null query, so a zero here
        // is ambiguous.
        val contactsTotal = countUri(ContactsContract.Contacts.CONTENT_URI)
        val contactsWithPhone =
            countUri(
                ContactsContract.Contacts.CONTENT_URI,
                "${ContactsContract.Contacts.HAS_PHONE_NUMBER}!=0",
            )
        val rawContactsTotal = countUri(ContactsContract.RawContacts.CONTENT_URI)
        val dataRowsTotal = countUri(ContactsContract.Data.CONTENT_URI)

        Log.i(
            "DorvoZaReboot",
            "CONTACT_AUDIT contactsTotal=$contactsTotal contactsWithPhone=$contactsWithPhone " +
                "rawContacts=$rawContactsTotal dataRows=$dataRowsTotal READ_CONTACTS=granted " +
                "selection=HAS_PHONE_NUMBER!=0",
        )

        return ProviderAudit(
            contactsTotal = contactsTotal,
            contactsWithPhone = contactsWithPhone,
            rawContactsTotal = rawContactsTotal,
            dataRowsTotal = dataRowsTotal,
            readContactsGranted = true,
        )
    }

    /**
     * Counts the rows the cursor returns for the given selection. Any exception, or a null cursor,
     * gives 0.
     */
    private fun countUri(uri: Uri, selection: String? = null): Int =
        runCatching {
            appContext.contentResolver
                .query(uri, arrayOf(""), selection, null, null)
                ?.use { cursor -> cursor.count }
                ?: 0
        }.getOrDefault(0)

    /**
     * Maps a provider phone type to a French label. Anything that comes out null falls back to
     * "Numéro n", where n is index + 1.
     */
    private fun labelFor(type: Int, customLabel: String?, index: Int): String =
        when (type) {
            // A custom label is trimmed, and its first character is title-cased under the French
            // locale (for example "bureau" becomes "Bureau"). An empty or missing custom label
            // falls through to the numbered fallback.
            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM -> {
                customLabel?.trim()?.takeIf { it.isNotEmpty() }
                    ?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.FRANCE) else it.toString() }
            }
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "Domicile"
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "Portable"
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "Travail"
            ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> "Principal"
            ContactsContract.CommonDataKinds.Phone.TYPE_PAGER -> "Pager"
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER -> "Autre"
            // Fax types map to an empty string, which is not null, so they get a blank label
            // instead of the "Numéro n" fallback.
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
            -> ""
            else -> customLabel?.trim()?.takeIf { it.isNotEmpty() }
        } ?: "Numéro ${index + 1}"

    private data class NameMatch(
        val contactId: String,
        val displayName: String,
        val lookupKey: String,
    )

    /**
     * Parcourt les contacts ayant [ContactsContract.Contacts.HAS_PHONE_NUMBER]
     * et ignore les noms qui ressemblent à une adresse e-mail.
     */
    private fun queryMatchingContacts(normalizedQuery: String): List<NameMatch> {
        val projection = arrayOf(
            "",
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY,
        )
        /**
         * Contacts are deduplicated by id, so each id appears at most once in the result.
         */
        val seenIds = mutableSetOf<String>()
        val matched = mutableListOf<NameMatch>()
        /**
         * Rows with a null display name or no phone number are filtered by the provider itself.
         * Blank and e-mail-like names are filtered in the loop below.
         */
        val selection = "${ContactsContract.Contacts.DISPLAY_NAME} IS NOT NULL AND ${ContactsContract.Contacts.HAS_PHONE_NUMBER}!=0"

        return runCatching {
            // The ascending sort by display name sets the order of the Multiple list shown to the
            // caller.
            appContext.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                null,
                "${ContactsContract.Contacts.DISPLAY_NAME} ASC",
            )?.use { cursor ->
                val idIdx = cursor.getColumnIndexOrThrow("")
                val nameIdx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)
                val lookupIdx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY)
                while (cursor.moveToNext()) {
                    // A null id is skipped before it can be recorded as seen.
                    val contactId = cursor.getString(idIdx) ?: continue
                    if (!seenIds.add(contactId)) continue
                    val displayName = cursor.getString(nameIdx)?.trim().orEmpty()
                    if (displayName.isBlank() || looksLikeEmailAddress(displayName)) continue
                    // The display name goes through the same normalize call as the query, so both
                    // sides are compared in the same form.
                    val normalizedName = CallRequestIntentRouter.normalize(displayName)
                    if (nameMatches(normalizedName, normalizedQuery)) {
                        matched += NameMatch(
                            contactId = contactId,
                            displayName = displayName,
                            lookupKey = cursor.getString(lookupIdx).orEmpty(),
                        )
                    }
                }
            }
            matched
        }.getOrElse { error ->
            Log.e("DorvoZaReboot", "CONTACT_LOOKUP_FAILED", error)
            emptyList()
        }
    }

    /**
     * Produced both by lookupByName and by loadContactWithPhones. In a Unique result, phones is
     * filled and primaryPhoneNumber equals the first entry's number.
     */
    data class MatchedContact(
        val contactId: String,
        val displayName: String,
        /** Vide si Multiple (sélection requise) — utiliser [resolveAllPhones]. */
        val primaryPhoneNumber: String,
        val phones: List<PhoneEntry> = emptyList(),
        val lookupKey: String = "",
    )

    data class PhoneEntry(
        val number: String,
        val label: String,
        val id: String = "",
    ) {
        override fun toString(): String = "PhoneEntry(number=" + number + ", label=" + label + "" + id + ")"
    }

    /**
     * Four outcomes, and each exit of lookupByName returns exactly one of them.
     */
    sealed class Result {
        data class Unique(
            val contact: MatchedContact,
        ) : Result()

        data class Multiple(
            val contacts: List<MatchedContact>,
        ) : Result()

        data object None : Result()

        data object PermissionDenied : Result()
    }

    data class ProviderAudit(
        val contactsTotal: Int,
        val contactsWithPhone: Int,
        val rawContactsTotal: Int,
        val dataRowsTotal: Int,
        val readContactsGranted: Boolean,
    )

    companion object {
        /**
         * Shortest query word allowed to match as a prefix. "mar" can match "marie", but "ma"
         * cannot.
         */
        const val MIN_PARTIAL_PREFIX_LENGTH = 3

        fun looksLikeEmailAddress(displayName: String): Boolean =
            displayName.contains('@') && displayName.contains('.')

        /**
         * Correspondance par mots consécutifs, avec préfixe minimum sur le dernier mot.
         */
        fun nameMatches(normalizedName: String, normalizedQuery: String): Boolean {
            // Blank inputs never match, and identical normalized strings match at once, before any
            // word comparison.
            if (normalizedName.isBlank() || normalizedQuery.isBlank()) return false
            if (normalizedName == normalizedQuery) return true

            val nameWords = normalizedName.split(*charArrayOf()).filter { it.isNotEmpty() }
            val queryWords = normalizedQuery.split(*charArrayOf()).filter { it.isNotEmpty() }
            if (nameWords.isEmpty() || queryWords.isEmpty()) return false

            if (containsConsecutiveWords(nameWords, queryWords, allowPrefixOnLast = true)) {
                return true
            }

            if (queryWords.size == 1) {
                val queryWord = queryWords[0]
                return nameWords.any { wordEqualsOrPartial(it, queryWord) }
            }

            return false
        }

        /**
         * Exact equality always matches. Otherwise the query word must be at least
         * MIN_PARTIAL_PREFIX_LENGTH long and be a prefix of the name word.
         */
        fun wordEqualsOrPartial(nameWord: String, queryWord: String): Boolean =
            nameWord == queryWord ||
                (queryWord.length >= MIN_PARTIAL_PREFIX_LENGTH && nameWord.startsWith(queryWord))

        /**
         * Slides the query words over the name words as one contiguous window. Every word but the
         * last must be equal, and the last may be a prefix when allowPrefixOnLast is set. For
         * example, name [jean, pierre, martin] and query [pierre, mar] match at start 1.
         */
        fun containsConsecutiveWords(
            nameWords: List<String>,
            queryWords: List<String>,
            allowPrefixOnLast: Boolean,
        ): Boolean {
            // A query with more words than the name can never fit in a window, so it returns
            // false. This also keeps the loop range below from becoming empty or negative.
            if (queryWords.isEmpty() || queryWords.size > nameWords.size) return false
            val lastIndex = queryWords.lastIndex
            // The last start is nameWords.size - queryWords.size. With 3 name words and 2 query
            // words, this tries starts 0 and 1.
            for (start in 0..(nameWords.size - queryWords.size)) {
                var offset = 0
                var segmentMatches = true
                while (offset < queryWords.size) {
                    val nameWord = nameWords[start + offset]
                    val queryWord = queryWords[offset]
                    val wordMatches =
                        if (allowPrefixOnLast && offset == lastIndex) {
                            wordEqualsOrPartial(nameWord, queryWord)
                        } else {
                            nameWord == queryWord
                        }
                    if (!wordMatches) {
                        segmentMatches = false
                        break
                    }
                    offset++
                }
                if (segmentMatches) return true
            }
            return false
        }

        fun normalizeDigits(phone: String): String = phone.filter { it.isDigit() }

        /**
         * Clé d'identité pour dédupliquer « 06… » vs « +33 6… », « 0033… » etc.
         * Les numéros affichés restent identiques à l'annuaire — pas de normalisation E.164.
         */
        fun phoneIdentityKey(phone: String): String {
            // Only digits are kept, so spaces, dots and '+' do not affect the key.
            val digits = normalizeDigits(phone)
            if (digits.isEmpty()) return ""
            return when {
                // Country-code forms are folded into the national form. "+33 6 12 34 56 78" gives
                // "33612345678" (11 digits), and "0033612345678" (13 digits) also gives
                // "0612345678". Other lengths are kept as plain digits.
                digits.startsWith("33") && digits.length == 11 -> "0${digits.drop(2)}"
                digits.startsWith("0033") && digits.length == 13 -> "0${digits.drop(4)}"
                else -> digits
            }
        }

        /**
         * Keeps the first entry for each identity key and preserves the original order.
         */
        fun dedupePhones(raw: List<PhoneEntry>): List<PhoneEntry> {
            val seen = mutableSetOf<String>()
            val result = mutableListOf<PhoneEntry>()
            for (entry in raw) {
                val key = phoneIdentityKey(entry.number)
                // Entries whose number has no digits get an empty key. Such entries are never
                // treated as duplicates and are always kept.
                if (key.isNotEmpty() && !seen.add(key)) continue
                result += entry
            }
            return result
        }

        /**
         * Moves the entry whose identity key matches the preferred number to the front. The other
         * entries keep their relative order, so [A, B, C] with C preferred becomes [C, A, B].
         */
        fun reorderPreferredFirst(
            phones: List<PhoneEntry>,
            preferredNumber: String?,
        ): List<PhoneEntry> {
            val preferredKey = preferredNumber?.let { phoneIdentityKey(it) }
            if (preferredKey.isNullOrEmpty()) return phones
            val index = phones.indexOfFirst { phoneIdentityKey(it.number) == preferredKey }
            // The list is returned unchanged when no entry matches (-1) or when the match is
            // already first (0).
            if (index <= 0) return phones
            val preferred = phones[index]
            return listOf(preferred) + phones.filterIndexed { i, _ -> i != index }
        }

        /**
         * Used only in logs: keeps the last four digits, so "06 12 34 56 78" becomes "***5678".
         * Anything with fewer than four digits becomes "***".
         */
        private fun maskPhone(number: String): String {
            val digits = normalizeDigits(number)
            if (digits.length < 4) return "***"
            return "***${digits.takeLast(4)}"
        }
    }
}
