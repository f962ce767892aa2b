package com.jalnetor.game.basics

/**
 * A data row that applies from minLevel to maxLevel, both included, and is picked among others by
 * its weight.
 */
open class LevelConstraint : WeightedElement {
    var minLevel = 0
    var maxLevel = Int.MAX_VALUE
    override var weight = 1f

    fun isInLevel(level: Int) = level in minLevel..maxLevel

    open fun copy(): LevelConstraint = LevelConstraint().also {
        it.minLevel = minLevel
        it.maxLevel = maxLevel
        it.weight = weight
    }
}
