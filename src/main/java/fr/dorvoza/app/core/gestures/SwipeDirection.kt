/*
 * The four directions a ResolvedGesture.Swipe can carry.
 */
package fr.dorvoza.app.core.gestures

enum class SwipeDirection { LEFT, RIGHT, UP, DOWN }
