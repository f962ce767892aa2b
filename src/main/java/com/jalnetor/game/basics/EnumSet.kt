/*
 * Keeps a set of enum constants as bits of one Int, bit n standing for ordinal n, so add, remove
 * and membership are single bit operations; distinct bits exist only for ordinals 0 to 31.
 */
package com.jalnetor.game.basics

class EnumSet<E: Enum<E>> {
    var storage = 0
    constructor(vararg values: E) {
        addValues(values)
    }

    fun add( value : E) {
        storage = storage or (1 shl value.ordinal)
    }

    fun add( vararg values : E) {
        for( e in values) {
            add(e)
        }
    }

    fun addAll() {
        // Sets all 32 bits, so contains is true for every ordinal and size() returns 32.
        storage = -1
    }

    fun addValues( values: Array<out E>) {
        for( e in values) {
            add(e)
        }
    }

    fun remove( value : E) {
        storage = storage and (1 shl value.ordinal).inv()
    }

    fun remove( vararg values: E) {
        for( e in values) {
            remove(e)
        }
    }

    fun removeValues( values: Array<out E>) {
        for( e in values) {
            remove(e)
        }
    }

    fun equals(other: Int): Boolean = storage == other

    fun size(): Int {
        var num = 0

        var copy = storage
        while (copy != 0) {
            num += copy and 1
            // The unsigned shift fills with zeros, so the loop ends even with the sign bit set;
            // storage 0b1011 counts 3.
            copy = copy.ushr(1)
        }

        return num
    }


    operator fun contains(v : E):Boolean = ((storage.ushr(v.ordinal)) and 1 == 1)

    fun clear() {
        storage = 0
    }

    fun ordinalValues(): IntArray {
        val a = IntArray(33)
        var count = 0

        var ordinal = 0
        var copy = storage
        while (copy != 0) {
            if (copy and 1 != 0) {
                a[count++] = ordinal
            }

            copy = copy.ushr(1)
            ordinal++
        }
        // Trims to the ordinals found, in ascending order: storage 0b101 yields [0, 2].
        return a.copyOfRange(0, count)
    }
}
