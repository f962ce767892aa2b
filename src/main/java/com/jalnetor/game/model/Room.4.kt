package com.jalnetor.game.model

import java.util.ArrayList

// Reserves ranged enemy positions per direction and maps a direction character to a
// direction index relative to a start index.
open class Room {

    /**
     * Must hold at least four slots, set before any add; slots stay null until their first floor.
     */
    private lateinit var rangedEnemyPositions: Array<ArrayList<FloorModel>?>

    fun addRangedReservedPosition(character: Char?,startIndex: Int, floor: FloorModel) {
        val i = charToDirIndex(character, startIndex)
        if (i == -1) {
            for (j in 0..3) {                   //no direction given, add to all four lists
                if (rangedEnemyPositions[j] == null) rangedEnemyPositions[j] = ArrayList()
                rangedEnemyPositions[j]?.add(floor)
            }
        } else {
            if (rangedEnemyPositions[i] == null) rangedEnemyPositions[i] = ArrayList()
            rangedEnemyPositions[i]?.add(floor)
        }

    }

    /**
     * '^' keeps startIndex, '<' adds 1, 'v' 2, '>' 3, all mod 4; startIndex 2 with '>' gives 1.
     * Null or other characters give -1.
     */
    fun charToDirIndex(character: Char?, startIndex: Int): Int {
        return when (character) {
            '>' -> (startIndex + 3) % 4
            '^' -> startIndex % 4
            '<' -> (startIndex + 1) % 4
            'v' -> (startIndex + 2) % 4
            else -> -1
        }
    }

}
