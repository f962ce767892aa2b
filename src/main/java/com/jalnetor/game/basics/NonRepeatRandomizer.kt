package com.jalnetor.game.basics

/**
 * Draws each cell of a sizeX by sizeY grid once, in random order, leaving the cell in x and y.
 * Once every cell is drawn it throws, unless overlap is allowed: then it starts over.
 */
class NonRepeatRandomizer(private val sizeX: Int, private val sizeY: Int = 1) {
    private val cells = IntArray(sizeX * sizeY) { it }
    private var left = cells.size
    private var overlap = false
    var x = 0
    var y = 0

    fun allowOverlap(allow: Boolean) {
        overlap = allow
    }

    fun reset() {
        left = cells.size
    }

    fun next(): Int {
        if (left == 0) {
            if (!overlap) throw RandomizerException("class NonRepeatRandomizer exhausted all values(${cells.size}).")
            reset()
        }
        val pick = Randomizer.static.nextInt(left)
        val value = cells[pick]
        cells[pick] = cells[--left]
        cells[left] = value
        x = value / sizeY
        y = value % sizeY
        return value
    }
}
