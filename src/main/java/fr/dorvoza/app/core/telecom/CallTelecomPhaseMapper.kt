/*
 * Maps a telecom Call state to a CallUiPhase; listed states map directly, and only unlisted states
 * depend on direction, fresh attach and the previous phase.
 */
package fr.dorvoza.app.core.telecom

import android.telecom.Call

import fr.dorvoza.app.domain.model.CallUiPhase

object CallTelecomPhaseMapper {
    fun map(
        telecomState: Int,
        incoming: Boolean,
        previousPhase: CallUiPhase,
        forceFreshAttach: Boolean
    ): CallUiPhase {
        return when (telecomState) {
            // Holding is shown as ACTIVE; there is no separate held phase.
            Call.STATE_ACTIVE, Call.STATE_HOLDING -> CallUiPhase.ACTIVE
            Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING -> CallUiPhase.DISCONNECTED
            Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_SELECT_PHONE_ACCOUNT -> CallUiPhase.DIALING
            Call.STATE_RINGING -> CallUiPhase.RINGING
            // NEW says nothing about direction, so the incoming flag decides.
            Call.STATE_NEW -> if (incoming) CallUiPhase.RINGING else CallUiPhase.DIALING
            else -> when {
                forceFreshAttach && incoming -> CallUiPhase.RINGING
                forceFreshAttach -> CallUiPhase.DIALING
                // For an unlisted state during an ongoing call the current phase is kept, e.g.
                // ACTIVE stays ACTIVE; after NONE or DISCONNECTED it falls back on direction.
                previousPhase != CallUiPhase.NONE && previousPhase != CallUiPhase.DISCONNECTED -> previousPhase
                incoming -> CallUiPhase.RINGING
                else -> CallUiPhase.DIALING
            }
        }
    }
}
