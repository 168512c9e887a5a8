package fr.dorvoza.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import fr.dorvoza.app.feature.phonebook
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start (README): runs the app in Robolectric as the manifest declares it, with the phonebook
 * stand-in filled from stubs/fr/dorvoza/app/stubs/phonebook.csv and a text-to-speech engine that
 * reports ready, lets the first screen settle, writes it to target/start-screen.png and prints the
 * lines the app spoke. `-Ddorvoza.onboarded=true` stores onboarding as done first, so home shows.
 * The device's speech recognizer is reported available, as on a phone with one.
 * Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // drop(1) skips the header row and blank lines are dropped. Each row must hold at least
        // three comma-separated fields (id, name, number), or the destructuring throws; fields
        // after the third are ignored.
        val rows = File("stubs/fr/dorvoza/app/stubs/phonebook.csv").readLines().drop(1).filter { it.isNotBlank() }
        phonebook(*rows.map { it.split(",").let { (id, name, number) -> Triple(id, name, number) } }.toTypedArray())
        // French is registered before the activity is built, so the engine the app creates finds
        // it available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        if (System.getProperty("dorvoza.onboarded") == "true") {
            val app = ApplicationProvider.getApplicationContext<DorvoZaApplication>()
            // What the onboarding leaves on a device: the flag stored and its permissions granted.
            runBlocking { app.container.caregiverSettingsRepository.updateSettings { it.copy(onboardingCompleted = true) } }
            shadowOf(app).grantPermissions(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The engine exists only once setup() has run. Its readiness is reported by hand because
        // the shadow does not call the listener itself.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // 50 rounds of 100 ms looper time and 20 ms real sleep: 5 s on the main looper and at
        // least 1 s of wall time for the first screen to settle.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }

        val view = activity.window.decorView
        // The decor view has a size only after setup() laid it out. A width or height of 0 would
        // make createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        // PNG is lossless, so the quality of 100 has no effect. The target directory must already
        // exist or the stream cannot be opened.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
        engine.spokenTextList.forEach { println("Spoken: $it") }
    }
}
