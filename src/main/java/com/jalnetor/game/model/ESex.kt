/*
 * Sex values with names from bundle. opposite() swaps Male and Female and leaves Undefined as it
 * is.
 */
package com.jalnetor.game.model

import com.jalnetor.game.basics.bundle

enum class ESex {
    Male, Female, Undefined
    ;

    fun getName() = bundle("ESex.$name")

    fun opposite(): ESex {
        return when(this) {
            Male -> Female
            Female -> Male
            Undefined -> Undefined
        }
    }
}
