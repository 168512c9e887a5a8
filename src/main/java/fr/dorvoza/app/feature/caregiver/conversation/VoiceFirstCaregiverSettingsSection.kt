/*
 * Renders a caregiver settings block of six on/off switches, followed by a read-only note that
 * shows the current conversational AI mode. Each switch reads one boolean from the given
 * CaregiverSettings. When toggled, it hands the caller a transform that copies the settings with
 * only that field changed. The section keeps no state of its own: the caller applies the transform
 * and recomposes with the new settings, and only then does a switch move.
 */
package fr.dorvoza.app.feature.caregiver.conversation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.dorvoza.app.domain.model.CaregiverSettings

@Composable
fun VoiceFirstCaregiverSettingsSection(
    settings: CaregiverSettings,
    onUpdate: ((CaregiverSettings) -> CaregiverSettings) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Conversation Voice First (V4)",
            style = MaterialTheme.typography.titleMedium
        )
        
        // Each row's lambda changes exactly one field, and copy carries every other field over
        // unchanged from the value the caller supplies.
        SettingSwitch(
            label = "Hold-to-Talk",
            checked = settings.holdToTalkEnabled,
            onChecked = { enabled -> onUpdate { it.copy(holdToTalkEnabled = enabled) } }
        )

        SettingSwitch(
            label = "Annonce « Je vous écoute »",
            checked = settings.announceListeningEnabled,
            onChecked = { enabled -> onUpdate { it.copy(announceListeningEnabled = enabled) } }
        )

        SettingSwitch(
            label = "Bip d'écoute (déconseillé)",
            checked = settings.listeningBeepEnabled,
            onChecked = { enabled -> onUpdate { it.copy(listeningBeepEnabled = enabled) } }
        )

        SettingSwitch(
            label = "Conversation multi-étapes",
            checked = settings.multiStepConversationEnabled,
            onChecked = { enabled -> onUpdate { it.copy(multiStepConversationEnabled = enabled) } }
        )
        
        SettingSwitch(
            label = "Triple tap = couper la sonnerie",
            checked = settings.incomingCallSilenceTripleTapEnabled,
            onChecked = { enabled -> onUpdate { it.copy(incomingCallSilenceTripleTapEnabled = enabled) } }
        )

        SettingSwitch(
            label = "Mode TalkBack compatible",
            checked = settings.talkBackCompatibleMode,
            onChecked = { enabled -> onUpdate { it.copy(talkBackCompatibleMode = enabled) } }
        )

        // The mode is inserted through string templating, so the text shown is whatever
        // conversationalAiMode's toString yields.
        Text(
            text = "IA cloud désactivée tant qu'aucun proxy sécurisé n'est configuré. Mode actif : ${settings.conversationalAiMode}.",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The label takes all remaining width through weight(1f), which pushes the switch to the row's
 * end. Its checked state comes only from the argument, so the switch changes position only after
 * the caller passes an updated value.
 */
@Composable
private fun SettingSwitch(
    label: String,
    checked: Boolean,
    onChecked: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f)
        )
        Switch(
            checked = checked,
            onCheckedChange = onChecked
        )
    }
}
