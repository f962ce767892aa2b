/*
 * Declared Small, Medium, Large, so ordinal comparisons follow that order.
 */
package com.jalnetor.game.model

enum class EUnitSize {
    Small, Medium, Large
}
