/*
 * Enumerates UI scale modes: stretch, or a fixed factor from 1 to 5.
 */
package com.jalnetor.game

enum class UI_MULTIPLIER {
    UI_STRETCH,
    UI_1X,
    UI_2X,
    UI_3X,
    UI_4X,
    UI_5X
}
