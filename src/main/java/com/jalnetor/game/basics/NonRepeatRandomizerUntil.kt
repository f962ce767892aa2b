/*
 * Draws integers without repeats until every value in the range has been handed out. lookUp holds
 * all values, and n counts how many are still undrawn at the front of the list. Each draw moves a
 * random undrawn value to index n-1 and shrinks n, so drawn values build up at the end. When n
 * reaches zero, autoReset restores n to the full count and drawing starts over; otherwise
 * nextValue throws. reset() restores the count at any time without rebuilding the list.
 */
package com.jalnetor.game.basics

import java.util.Collections
import java.util.Random

class NonRepeatRandomizerUntil : Random {
    private val lookUp = ArrayList<Int>()
    private val autoReset: Boolean
    private val upperBound: Int
    private var n: Int

    @Throws(RandomizerException::class)
    constructor(minX: Int, upperBoundX: Int, minY: Int, upperBoundY: Int, autoReset: Boolean = true) : super() {
        this.autoReset = autoReset
        // Each axis must span at least one value, otherwise the constructor throws.
        val sizeX = upperBoundX - minX
        if (sizeX <= 0) throw RandomizerException("class NonRepeatRandomizerUntil should be initialized x to size of positive value but $sizeX($minX,$upperBoundX)")
        val sizeY = upperBoundY - minY
        if (sizeY <= 0) throw RandomizerException("class NonRepeatRandomizerUntil should be initialized y to size of positive value but $sizeY($minY,$upperBoundY)")
        upperBound = sizeX * sizeY
        n = upperBound
        for (x in minX until upperBoundX) {
            // Combines the x value and the y offset as x*10 + minY + y, e.g. x=2, minY=0, y offset
            // 3 gives 23.
            lookUp.addSequence(sizeY) { minY + it + x * 10 }
        }
    }

    @Throws(RandomizerException::class)
    constructor(min: Int, upperBound: Int, autoReset: Boolean = true) : super() {
        this.autoReset = autoReset
        val size = upperBound - min
        if (size <= 0) throw RandomizerException("class NonRepeatRandomizerUntil should be initialized to size of positive value but $size($min,$upperBound)")
        this.upperBound = size
        n = this.upperBound
        lookUp.addSequence(this.upperBound){ it + min }
    }

    @Throws(RandomizerException::class)
    constructor(upperBound: Int, autoReset: Boolean = true) : super() {
        this.autoReset = autoReset
        if (upperBound <= 0) throw RandomizerException("class NonRepeatRandomizerUntil should be initialized to size of positive value but $upperBound")
        this.upperBound = upperBound
        n = upperBound
        lookUp.addSequence(upperBound){ it }
    }

    @Throws(RandomizerException::class)
    fun nextValue() = if (n == 0) {
        if (!autoReset) throw RandomizerException("class NonRepeatRandomizer exhausted all values($upperBound).")
        n = upperBound
        nextValueSubFunction()
    } else
        if ((n == 1) or (upperBound == 1)) {
            n--
            lookUp[0]
        }
        else nextValueSubFunction()

    private fun nextValueSubFunction(): Int {
        // nextInt(n) is evaluated before --n, so the pick falls in 0..n-1 of the old count.
        // Example: n=5, pick 2 swaps indexes 2 and 4, sets n to 4 and returns lookUp[4].
        Collections.swap(lookUp, super.nextInt(n), --n)
        return lookUp[n]
    }

    fun reset() {
        n = upperBound
    }
}
