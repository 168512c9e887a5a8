@file:JvmName("FavoriteContactsViewModelKt")

package fr.dorvoza.app.feature.contacts

/**
 * Global cap on the number of favorite contacts.
 */
const val MAX_FAVORITE_CONTACTS = 10
