/*
 * Declares Forward, Left, Right and Backward as relative direction values.
 */
package com.jalnetor.game.model

enum class EUnitRelativeDirection {
    Forward, Left, Right, Backward
}
