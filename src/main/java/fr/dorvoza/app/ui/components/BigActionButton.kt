/*
 * Wraps a Material 3 button that always fills the available width and grows to at least minHeight,
 * which is 96dp unless overridden. Callers supply the text, the click handler and optionally
 * colors, an enabled flag and a separate spoken label. The visible text and the spoken description
 * come from the same label unless accessibilityLabel overrides the spoken one.
 */
package fr.dorvoza.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Full-width button with a large minimum height.
 *
 * When [accessibilityLabel] is given, it replaces the visible text as the
 * content description.
 */
@Composable
fun BigActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
    minHeight: Dp = 96.dp,
    accessibilityLabel: String? = null,
    enabled: Boolean = true,
) {
    // The caller's modifier is applied first, so the width, height and semantics added here are
    // chained after anything the caller passed.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .semantics {
                // With label "OK" and no accessibilityLabel, screen readers hear "OK"; passing
                // accessibilityLabel "Confirm the order" makes them hear that instead, while the
                // button still shows "OK".
                contentDescription = accessibilityLabel ?: label
            },
        enabled = enabled,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
    ) {
        // The visible text always shows label, even when a different accessibilityLabel is spoken,
        // and it uses the theme's labelLarge style.
        Text(
            text = label,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
