package fr.dorvoza.app.service

import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A Telecom call as Robolectric allows it: a real [Call] whose adapter records what the app asks
 * Telecom to do (answerCall, rejectCall, disconnectCall…).
 */
class TelecomTestCall(number: String?, state: Int = Call.STATE_RINGING) {
    val requests = mutableListOf<String>()

    /**
     * Call has no public constructor; this one takes the phone, call id, adapter, package name and
     * a number.
     */
    val call: Call = ReflectionHelpers.callConstructor(
        Call::class.java,
        ClassParameter.from(Phone::class.java, null),
        ClassParameter.from(String::class.java, "call-1"),
        ClassParameter.from(InCallAdapter::class.java, InCallAdapter(recordingAdapter())),
        ClassParameter.from(String::class.java, "fr.dorvoza.app"),
        ClassParameter.from(Int::class.javaPrimitiveType, 35),
    )

    init {
        val details = ReflectionHelpers.callConstructor(Call.Details::class.java)
        // A null number gives a call with no handle.
        ReflectionHelpers.setField(details, "mHandle", number?.let { Uri.fromParts("tel", it, null) })
        // Every test call is incoming.
        ReflectionHelpers.setField(details, "mCallDirection", Call.Details.DIRECTION_INCOMING)
        shadowOf(call).setDetails(details)
        shadowOf(call).setState(state)
    }

    /** Telecom reports a new state to every registered callback. */
    fun moveTo(state: Int) {
        shadowOf(call).setState(state)
        // setState alone notifies nobody; the trigger runs the registered callbacks.
        shadowOf(call).triggerStateChanged(state)
    }

    private fun recordingAdapter(): IInCallAdapter =
        Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, _ ->
            requests += method.name
            // Only the method name is kept; arguments are dropped.
            null
        } as IInCallAdapter
}

/** Creates the in-call service as the manifest declares it, with a French voice ready. */
fun startInCallService(): DorvoZaInCallService {
    ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
    val service = Robolectric.buildService(DorvoZaInCallService::class.java).create().get()
    // The engine created by the service is made ready, since Robolectric never reports
    // initialization by itself.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    return service
}

/**
 * Reads the most recent engine; one created after the service's would hide its lines.
 */
fun spokenTexts(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

/** Runs the main looper (and lets DataStore's threads work) until [condition] holds. */
fun waitUntil(condition: () -> Boolean) {
    // Up to 200 rounds: 10 s of looper time and 10 s of real sleep before failing.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Checked after the looper runs and before sleeping, so a met condition returns at once.
        if (condition()) return
        Thread.sleep(50)
    }
    fail("condition not reached")
}
