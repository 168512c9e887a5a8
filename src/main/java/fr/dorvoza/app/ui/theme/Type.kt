package fr.dorvoza.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Typographie DorvoZa — textes de 22 à 40 sp pour une lisibilité maximale.
 */

val DorvoZaTypography =
    Typography(
        displayLarge =
        TextStyle(
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 46.sp,
        ),
        headlineLarge =
        TextStyle(
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 38.sp,
        ),
        titleLarge =
        TextStyle(
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 32.sp,
        ),
        bodyLarge =
        TextStyle(
            fontSize = 22.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 28.sp,
        ),
        labelLarge =
        TextStyle(
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 30.sp,
        ),
    )
