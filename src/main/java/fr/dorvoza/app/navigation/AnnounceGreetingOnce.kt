/*
 * Speaks the companion greeting guarded by a shared flag. The flag is set only after
 * announceGreeting returns, so the greeting is skipped once spoken, and if the call throws a later
 * run tries again.
 */
package fr.dorvoza.app.navigation

import androidx.compose.runtime.MutableState
import fr.dorvoza.app.feature.companionv4.VoiceFirstCompanionViewModel

/**
 * Annonce vocale d'accueil, une seule fois, gardée par [greetingAnnounced].
 */
internal suspend fun announceGreetingOnce(
    companionViewModel: VoiceFirstCompanionViewModel,
    greetingAnnounced: MutableState<Boolean>,
) {
    if (!greetingAnnounced.value) {
        companionViewModel.announceGreeting()
        greetingAnnounced.value = true
    }
}
