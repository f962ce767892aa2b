package com.jalnetor.game.basics

import java.util.Comparator

// Orders pairs by the enum constant named by the string form of their first element
class SortedStringPairComparator<T : Enum<T>>(private val enumClass: Class<T>) : Comparator<Pair<*, *>> {
    /**
     * Order follows enum declaration ordinal. Throws IllegalArgumentException when a first
     * element's string names no constant.
     */
    override fun compare(o1: Pair<*, *>, o2: Pair<*, *>): Int = compareValues(
        java.lang.Enum.valueOf(enumClass, o1.first.toString()),
        java.lang.Enum.valueOf(enumClass, o2.first.toString())
    )
}
