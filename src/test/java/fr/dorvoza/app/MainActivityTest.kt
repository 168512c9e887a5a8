/*
 * Drives MainActivity under Robolectric and Compose to check which screen the app starts on and
 * how two inputs behave: the volume-key exit chord and swipes on home. Each test works against the
 * shared store through `app.container`, which setUp and tearDown clear, so settings or favorites
 * written by one test do not reach the next. Tests that check speech take the last TextToSpeech
 * instance the activity created and report it initialised by hand before any speech is expected.
 * The start-screen tests wait on Compose text nodes rather than on a fixed time.
 */
package fr.dorvoza.app

import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import fr.dorvoza.app.core.hardware.FastExitPhrases
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.feature.app
import fr.dorvoza.app.feature.clearStore
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Cleared before and after each test so that the onboarding flag and favorites stored by
        // one test do not decide the start screen of another.
        clearStore()
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
    }

    @After
    fun tearDown() = clearStore()

    /**
     * Launches the activity and waits up to 5 seconds for any node showing `text`. waitUntil
     * throws if the time runs out, and that is what fails the test. `use` closes the scenario once
     * the wait returns.
     */
    private fun startsOn(text: String) {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /**
     * A fresh store has onboarding not completed, so the first screen is the express onboarding
     * with its CONTINUER button.
     */
    @Test
    fun freshInstallStartsOnExpressOnboarding() = startsOn("CONTINUER")

    @Test
    fun storedOnboardingStartsOnHome() {
        // Writing the flag before launch is what routes the activity to home, recognised by its
        // COMPAGNON label.
        runBlocking { app.container.caregiverSettingsRepository.updateSettings { it.copy(onboardingCompleted = true) } }
        startsOn("COMPAGNON")
    }

    @Test
    fun bothVolumeKeysHeldSpeakTheExitAndOpenAndroidHomeSettings() {
        // Built and set up directly rather than through a scenario, so the test holds the activity
        // and can dispatch key events to it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)

        // Both keys go down with no matching up event, so the controller sees the chord as still
        // held for the whole wait.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // The controller times the hold on the wall clock, so the test lets real time pass too.
        repeat(20) {
            // Twenty rounds of 100 ms on the looper and 100 ms of sleep advance both clocks by
            // about two seconds before the assertions run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }

        assertTrue(engine.spokenTextList.contains(FastExitPhrases.EXIT_ANNOUNCEMENT))
        // The exit both speaks its announcement and starts an activity with the Android
        // home-settings action, read from the application's shadow.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun twoQuickSwipesOnHomeEachAnnounceAContact() {
        runBlocking {
            app.container.caregiverSettingsRepository.updateSettings { it.copy(onboardingCompleted = true) }
            // forEachIndexed gives Marie priority 0 and Paul priority 1, so the two swipes have
            // two distinct favorites to move through.
            listOf("Marie" to "0611223344", "Paul" to "0622334455").forEachIndexed { priority, (name, number) ->
                app.container.favoriteContactsRepository.addOrUpdate(
                    FavoriteContact(id = name, displayName = name, phoneNumber = number, voiceAliases = emptyList(), priority = priority),
                )
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // The engine is reported ready before waiting for home, so announcements made from
            // then on land in spokenTextList.
            engine.onInitListener.onInit(TextToSpeech.SUCCESS)
            compose.waitUntil(5_000) { compose.onAllNodesWithText("COMPAGNON").fetchSemanticsNodes().isNotEmpty() }
            // The detector times the press on the wall clock, so real time passes after each swipe.
            listOf<TouchInjectionScope.() -> Unit>({ swipeRight() }, { swipeLeft() }).forEach { swipe ->
                compose.onRoot().performTouchInput(swipe)
                repeat(10) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    Thread.sleep(100)
                }
            }
            // Exactly two lines starting with "Contact " are expected, one per swipe. The whole
            // spoken list is the failure message, so a mismatch shows everything that was said.
            assertEquals(engine.spokenTextList.toString(), 2, engine.spokenTextList.count { it.startsWith("Contact ") })
        }
    }
}
