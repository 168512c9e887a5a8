package fr.dorvoza.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette de couleurs d'DorvoZa.
 *
 * Fond noir strict, boutons à fort contraste, texte blanc.
 */

/** Fond absolu de la surface. */
val DorvoZaBackground = Color(0xFF000000)

/** Surface légèrement élevée (cartes, panneaux). */
val DorvoZaSurface = Color(0xFF111111)

/** Couleur de texte principal — blanc pur. */
val DorvoZaOnBackground = Color(0xFFFFFFFF)

/** Vert — action primaire. */
val DorvoZaPrimaryAction = Color(0xFF1B8A3B)

/** Vert foncé — action secondaire. */
val DorvoZaSecondaryAction = Color(0xFF0B5A2B)

/** Vert pour Décrocher. */
val DorvoZaAnswerAction = Color(0xFF1B8A3B)

/** Rouge pour Raccrocher. */
val DorvoZaRejectAction = Color(0xFFB3261E)

/** Jaune orangé pour les avertissements. */
val DorvoZaWarning = Color(0xFFF9A825)

/**
 * Gris bleuté pour les actions de l'espace aidant.
 */
val DorvoZaCaregiverAction = Color(0xFF37474F)
