/*
 * A two-valued enum that tells player control apart from AI control.
 */
package com.jalnetor.game.model

enum class EControlled {
    PLAYER, AI
}
