package fr.dorvoza.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Schéma de couleurs Material 3 pour DorvoZa — mode sombre uniquement.
 *
 * - Le fond est noir strict.
 * - Le primary est vert.
 * - L'error est rouge.
 */
private val DorvoZaColorScheme: ColorScheme = darkColorScheme(
    primary = DorvoZaPrimaryAction,
    onPrimary = DorvoZaOnBackground,
    secondary = DorvoZaCaregiverAction,
    onSecondary = DorvoZaOnBackground,
    background = DorvoZaBackground,
    onBackground = DorvoZaOnBackground,
    surface = DorvoZaSurface,
    onSurface = DorvoZaOnBackground,
    error = DorvoZaRejectAction,
    onError = DorvoZaOnBackground,
)

/**
 * Thème racine d'DorvoZa — mode sombre uniquement, fond noir.
 */
@Composable
fun DorvoZaTheme(content: @Composable () -> Unit) {
    // The dark scheme is applied unconditionally, so the device's light or dark setting never
    // changes the colours. Typography only overrides five styles; any other style, such as
    // bodyMedium or labelSmall, keeps the Material 3 default size and can fall below 22 sp.
    MaterialTheme(
        colorScheme = DorvoZaColorScheme,
        typography = DorvoZaTypography,
        content = content,
    )
}
