package fr.dorvoza.app.core.intent

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Isole une demande vocale active pour empêcher les appels concurrents.
 *
 * Le garde-fou est volontairement petit et synchronisé sans verrou : une seule
 * demande à la fois est autorisée, et la clôture valide l'identifiant du
 * ticket courant pour éviter qu'un résultat tardif reprenne la main sur une
 * conversation plus récente.
 */
class IntentProcessingGuard {

    /**
     * État mutable d'une demande, en champs volatils pour être partagé entre threads.
     */
    data class Ticket(
        val requestId: String,
        val transcript: String,
        @Volatile var processingStarted: Boolean = false,
        @Volatile var processingCompleted: Boolean = false,
        @Volatile var selectedIntent: CriticalIntent? = null,
        @Volatile var responseDelivered: Boolean = false,
        @Volatile var actionExecuted: Boolean = false,
    )

    private val current = AtomicReference<Ticket?>(null)
    private val busy = AtomicBoolean(false)

    /** Réserve le pipeline pour une nouvelle transcription ou renvoie null s'il est déjà occupé. */
    fun begin(transcript: String): Ticket? {
        /**
         * Only the caller that flips busy from false to true gets a ticket. Every concurrent
         * caller gets null until complete or reset releases it.
         */
        if (!busy.compareAndSet(false, true)) return null
        /**
         * The first 8 characters of a random UUID are hex digits, so requestId is short but not
         * guaranteed unique.
         */
        val id = UUID.randomUUID().toString().take(8)
        return Ticket(requestId = id, transcript = transcript).also {
            it.processingStarted = true
            // Between the compareAndSet and this set, current can still hold the previous ticket.
            current.set(it)
        }
    }

    /** Termine la phase de décision d'un ticket encore courant et mémorise l'intention. */
    fun complete(ticket: Ticket, intent: CriticalIntent) {
        // A ticket that is no longer current is ignored, so a late result never clears busy for a
        // newer request. After reset, current is null and every old ticket is rejected.
        if (current.get()?.requestId != ticket.requestId) return
        ticket.selectedIntent = intent
        ticket.processingCompleted = true
        // Only busy is released; current keeps the ticket, so delivery and action marks still
        // apply after completion.
        busy.set(false)
    }

    /** Marque la réponse finale comme délivrée sans déclencher de synthèse directement. */
    fun markResponseDelivered(ticket: Ticket) {
        if (current.get()?.requestId != ticket.requestId) return
        ticket.responseDelivered = true
    }

    /** Marque l'action comme exécutée dans le ticket actif. */
    fun markActionExecuted(ticket: Ticket) {
        if (current.get()?.requestId != ticket.requestId) return
        ticket.actionExecuted = true
    }

    /** Réinitialise uniquement les garde-fous mémoire, sans rejouer aucune action critique. */
    fun reset() {
        current.set(null)
        busy.set(false)
    }

    /** Renvoie le ticket courant. */
    fun currentTicket(): Ticket? = current.get()
}
