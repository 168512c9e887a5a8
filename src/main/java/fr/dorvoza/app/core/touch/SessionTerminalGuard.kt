package fr.dorvoza.app.core.touch

/**
 * Protection contre les doubles fins de session.
 *
 * Verrous appliques :
 * - Une seule cloture logique : le premier etat gagne, le suivant est ignore.
 * - Une seule annonce par session, jamais apres une annulation.
 * - Signal d'annulation observable via [isCancelled].
 * - Suivi du nettoyage du recognizer et du traitement du resultat.
 */
class SessionTerminalGuard {

    enum class TerminalState { None, Released, Cancelled, Error, Completed, NoSpeech }

    /**
     * Fields are volatile so unsynchronized readers see writes made under the lock.
     */
    @Volatile var terminalState: TerminalState = TerminalState.None
        private set
    @Volatile var terminalReason: String = ""
        private set
    @Volatile var terminalHandled: Boolean = false
        private set
    @Volatile var messageSpoken: Boolean = false
        private set
    @Volatile var recognizerCleaned: Boolean = false
        private set
    @Volatile var resultProcessed: Boolean = false
        private set

    /**
     * True after the first successful tryClaim, whatever state was claimed.
     */
    val isTerminal: Boolean get() = terminalHandled
    val isCancelled: Boolean get() = terminalState == TerminalState.Cancelled

    /** Reset au demarrage d'une nouvelle session. */
    fun reset() {
        terminalState = TerminalState.None
        // Blank here lets the next tryClaimMessage fill in its reason.
        terminalReason = ""
        terminalHandled = false
        messageSpoken = false
        recognizerCleaned = false
        resultProcessed = false
    }

    /**
     * Tente de revendiquer l'etat terminal. Retourne true si l'appelant
     * est le premier a cloturer la session. Toute cloture suivante est
     * refusee.
     */
    @Synchronized
    fun tryClaim(state: TerminalState, reason: String): Boolean {
        // None cannot close a session, or it would set terminalHandled with no real terminal
        // state.
        if (state == TerminalState.None) return false
        // Once a claim succeeds every later one fails, so the two checks below only matter while
        // terminalHandled is false.
        if (terminalHandled) return false
        // Une annulation ne peut pas etre ecrasee par un release ou un
        // NoSpeech.
        if (terminalState == TerminalState.Cancelled &&
            (state == TerminalState.Released || state == TerminalState.NoSpeech)
        ) return false
        // Une annulation ne peut pas ecraser un release deja revendique.
        if (terminalState == TerminalState.Released && state == TerminalState.Cancelled) {
            return false
        }
        terminalState = state
        terminalReason = reason
        terminalHandled = true
        return true
    }

    /**
     * Revendique l'annonce unique de la session. Retourne true si cet
     * appelant doit parler. Aucune annonce n'est accordee apres une
     * annulation revendiquee.
     */
    @Synchronized
    fun tryClaimMessage(reason: String): Boolean {
        if (messageSpoken) return false
        // A message can still be claimed before any terminal claim, and a later Cancelled claim
        // does not revoke it.
        if (terminalState == TerminalState.Cancelled) return false
        messageSpoken = true
        // Keeps the terminal reason when one exists; the message reason only fills a blank.
        if (terminalReason.isBlank()) terminalReason = reason
        return true
    }

    /**
     * These flags only record progress; no claim reads them, and only reset clears them.
     */
    @Synchronized
    fun markRecognizerCleaned() { recognizerCleaned = true }

    /** Signale qu'un resultat a ete traite. */
    @Synchronized
    fun markResultProcessed() { resultProcessed = true }
}
