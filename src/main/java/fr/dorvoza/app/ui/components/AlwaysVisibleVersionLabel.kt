/*
 * Shows a fixed version string as small, centered text with padding, and gives screen readers a
 * French sentence that repeats it; only the modifier and the text color can be changed by callers.
 */
package fr.dorvoza.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compact app version label, with an explicit content description for
 * accessibility.
 */
@Composable
fun AlwaysVisibleVersionLabel(
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF9E9E9E),
) {
    // The version is a literal in the code, so it changes only when this line is edited; the same
    // value feeds both the visible text and the spoken description.
    val label = "vreboot-010e (42)"

    Text(
        text = label,
        modifier = modifier
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .semantics {
                // Screen readers hear the French prefix followed by the visible label, for example
                // "Version de l'application vreboot-010e (42)".
                contentDescription = "Version de l'application $label"
            },
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}
