/*
 * Frame-limit choices; getName shows DEFAULT, value -1, as a word and the others as numbers.
 */
package com.jalnetor.game

enum class FRAME_LIMIT(val v: Int) {
    DEFAULT(-1),
    F_30(30),
    F_60(60),
    F_75(75),
    F_90(90),
    F_120(120);

    fun getName(): String {
        return when (this) {
            DEFAULT -> "Default"
            else -> v.toString()
        }
    }
}
