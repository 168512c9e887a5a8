package fr.dorvoza.app.feature

import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import fr.dorvoza.app.DorvoZaApplication
import fr.dorvoza.app.data.datastore.appDataStore
import fr.dorvoza.app.feature.caregiver.CaregiverSettingsViewModel
import fr.dorvoza.app.stubs.ContactsProviderStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Shared by the screen tests, which build their view models from the app's AppContainer as
// DorvoZaNavHost does.

internal val app: DorvoZaApplication
    get() = ApplicationProvider.getApplicationContext()

/**
 * The app's one DataStore outlives a test (it stays bound to the first context), so each test empties
 * it. The main looper keeps running meanwhile: DataStore runs a view model's pending edit on the main
 * thread, and a blocked main thread would leave the store waiting for it.
 */
internal fun clearStore() {
    val store = app.appDataStore
    // The edit runs off the test thread so that settle can keep idling the main looper while
    // DataStore waits on it.
    val cleared = CoroutineScope(Dispatchers.IO).async { store.edit { it.clear() } }
    settle { cleared.isCompleted }
}

/** Runs the main looper until [done] holds: view models resume there after their DataStore work. */
internal fun settle(done: suspend () -> Boolean) {
    // 500 rounds of at least 10 ms each, so a condition that never holds fails after about five
    // seconds or more.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        // runBlocking lets the condition call suspending reads such as getSettings.
        if (runBlocking { done() }) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}

/**
 * Runs the main looper until the view model's own coroutines have ended, so that no edit of the
 * shared store is left pending for the next test and no late result overwrites the state under test.
 */
internal fun settleWork(viewModel: ViewModel) =
    settle { viewModel.viewModelScope.coroutineContext.job.children.none { it.isActive } }

/** The caregiver settings view model as DorvoZaNavHost builds it for its caregiver routes. */
internal fun caregiverSettingsViewModel() = app.container.let { container ->
    CaregiverSettingsViewModel(
        caregiverSettingsRepository = container.caregiverSettingsRepository,
        favoriteContactsRepository = container.favoriteContactsRepository,
        voiceFeedbackManager = container.voiceFeedbackManager,
        speechRecognitionManager = container.speechRecognitionManager,
        dialerRoleManager = container.dialerRoleManager,
        permissionCoordinator = container.permissionCoordinator,
        diagnosticsReporter = container.diagnosticsReporter,
        launcherStateController = container.launcherStateController,
        whatsAppAvailabilityChecker = container.whatsAppAvailabilityChecker,
        installationProgressRepository = container.installationProgressRepository,
        voiceDiagnosticEngine = container.voiceDiagnosticEngine,
        exitGestureConflictDetector = container.exitGestureConflictDetector,
    )
}

/** Registers the phonebook stand-in holding one row per (contact id, name, number). */
internal fun phonebook(vararg rows: Triple<String, String, String>) {
    // Registered under the contacts authority, so readers querying ContactsContract reach the
    // stub.
    val provider = Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
    rows.forEach { (id, name, number) ->
        provider.insert(
            Phone.CONTENT_URI,
            ContentValues().apply {
                // Each triple becomes one phone row, whose contact id is the one a favourite can
                // keep as its systemContactId.
                put(Phone.CONTACT_ID, id)
                put(Phone.DISPLAY_NAME, name)
                put(Phone.NUMBER, number)
            },
        )
    }
}
