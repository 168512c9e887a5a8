/*
 * Posts a user utterance and a list of candidate contacts as JSON to a configured HTTP endpoint
 * and turns the JSON reply into an UnderstandingResponse. understand builds the body, sends it on
 * the IO dispatcher and passes a 2xx body to parseResponse with the same contacts list, so the
 * reply is checked only against contacts that were offered. parseResponse fills missing fields
 * with defaults that keep execution off, and turns a CALL_CONTACT naming an unknown contact or
 * channel into a clarification. A blank endpoint, a non-2xx status or an exception inside the
 * request gives null.
 */
package fr.dorvoza.app.core.ai

import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client HTTP strict vers LMDos.
 * Replie volontairement aux sorties non SAFE: safeToExecute/guardianValidated false.
 */
class LmdosUnderstandingClient(
    private val endpointUrl: String,
    private val authHeaderValue: String? = null,
    private val timeoutMs: Int = 5000
) {
    /**
     * One offered contact; channels is also the list parseResponse checks the returned channel
     * against.
     */
    data class ContactHint(
        val contactId: String,
        val aliases: List<String>,
        val channels: List<String>
    )

    /**
     * contactId and channel are filled only when the local contact check kept safeToExecute true,
     * and safeToExecute here also requires guardianValidated.
     */
    data class UnderstandingResponse(
        val requestId: String,
        val status: String,
        val spokenResponse: String,
        val intentType: String,
        val contactId: String?,
        val channel: String?,
        val confidence: Float,
        val requiresConfirmation: Boolean,
        val requiresClarification: Boolean,
        val safeToExecute: Boolean,
        val guardianValidated: Boolean,
        val guardianReason: String
    )

    /**
     * Runs on Dispatchers.IO because the connection calls block; returns null rather than throwing
     * for failures inside the try.
     */
    suspend fun understand(
        utterance: String,
        contacts: List<ContactHint>,
        lastContactId: String? = null,
        lastChannel: String? = null,
        userId: String = "android-local"
    ): UnderstandingResponse? = withContext(Dispatchers.IO) {
        /**
         * A blank endpoint stops here, before any connection is opened.
         */
        if (endpointUrl.isBlank()) return@withContext null

        /**
         * A new id is made on each call; the returned requestId is read from the reply, not copied
         * from this value.
         */
        val requestId = UUID.randomUUID().toString()
        val body = JSONObject()
            .put("requestId", requestId)
            .put("userId", userId)
            .put("utterance", utterance)
            .put(
                "conversationContext",
                JSONObject()
                    .put("lastContactId", lastContactId)
                    .put("lastChannel", lastChannel)
            )
            .put(
                "availableContacts",
                JSONArray().apply {
                    // Contacts keep their list order; an empty list sends an empty
                    // availableContacts array.
                    contacts.forEach { contact ->
                        put(
                            JSONObject()
                                .put("contactId", contact.contactId)
                                .put("aliases", JSONArray(contact.aliases))
                                .put("channels", JSONArray(contact.channels))
                        )
                    }
                }
            )
            .put("allowedActions", JSONArray(listOf("CALL_CONTACT", "ASK_CLARIFICATION", "CANCEL")))

        val connection = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connecting and each read get their own timeoutMs limit.
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            // The Bearer prefix is added here, so the caller passes only the token; a null or
            // blank value sends no Authorization header.
            if (!authHeaderValue.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $authHeaderValue")
            }
        }

        try {
            // Closing the writer flushes and closes the request body, which must finish before
            // responseCode reads the reply.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }

            val httpCode = connection.responseCode
            // A non-2xx reply with no errorStream returns null at once; otherwise the error body
            // is read but then dropped below.
            val stream = if (httpCode in 200..299) connection.inputStream else connection.errorStream ?: return@withContext null
            val text = InputStreamReader(stream, Charsets.UTF_8).readText()
            if (httpCode !in 200..299) return@withContext null

            // Malformed JSON throws inside parseResponse and is turned into null by the catch.
            parseResponse(text, contacts)
        } catch (e: Exception) {
            null
        } finally {
            // Runs on every path, including the early returns inside the try.
            connection.disconnect()
        }
    }

    private fun parseResponse(text: String, contacts: List<ContactHint>): UnderstandingResponse {
        val root = JSONObject(text)
        // Accepts the fields either wrapped in a response object or at the top level.
        val responseNode = if (root.has("response") && root.get("response") is JSONObject) {
            root.getJSONObject("response")
        } else root

        // Missing intent or guardian objects become empty ones so every read below falls back to
        // its default.
        val intentNode = responseNode.optJSONObject("intent") ?: JSONObject()
        val guardianNode = responseNode.optJSONObject("guardian") ?: JSONObject()

        val intentType = intentNode.optString("type", "NONE")
        val contactId = intentNode.optString("contactId", "").ifBlank { null }
        val channel = intentNode.optString("channel", "").ifBlank { null }
        // The defaults lean to caution: confirmation required, not safe, not validated, status
        // ERROR.
        val requiresConfirmation = responseNode.optBoolean("requiresConfirmation", true)
        var requiresClarification = responseNode.optBoolean("requiresClarification", false)
        val confidence = responseNode.optDouble("confidence", 0.0).toFloat()

        var safeToExecute = responseNode.optBoolean("safeToExecute", false)
        var guardianValidated = guardianNode.optBoolean("validated", false)
        var guardianReason = guardianNode.optString("reason", "")
        var status = responseNode.optString("status", "ERROR")

        if (intentType == "CALL_CONTACT") {
            val contactExists = contactId != null && contacts.any { it.contactId == contactId }
            // The channel is checked against the first contact carrying that id.
            val channelOk = contactExists && channel != null && contacts.first { it.contactId == contactId }.channels.contains(channel)
            // Example: contactId c2 is absent from contacts, so the reason becomes the
            // missing-contact text and status CLARIFICATION_REQUIRED.
            if (!contactExists || !channelOk) {
                safeToExecute = false
                guardianValidated = false
                guardianReason = if (!contactExists) "contactId absent de availableContacts" else "Canal indisponible pour ce contact"
                requiresClarification = true
                status = "CLARIFICATION_REQUIRED"
            }
        }

        return UnderstandingResponse(
            requestId = responseNode.optString("requestId", ""),
            status = status,
            spokenResponse = responseNode.optString("spokenResponse", ""),
            intentType = if (requiresClarification && intentType == "CALL_CONTACT" && !safeToExecute) "ASK_CLARIFICATION" else intentType,
            contactId = if (contactId != null && safeToExecute) contactId else null,
            channel = if (channel != null && safeToExecute) channel else null,
            confidence = confidence,
            requiresConfirmation = requiresConfirmation,
            requiresClarification = requiresClarification,
            safeToExecute = safeToExecute && guardianValidated,
            guardianValidated = guardianValidated,
            guardianReason = guardianReason
        )
    }
}
