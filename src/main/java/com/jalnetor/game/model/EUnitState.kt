/*
 * Unit states, each with an integer code; ignore() is true only for DEAD and NOTACTIVE.
 */
package com.jalnetor.game.model

import com.jalnetor.game.basics.equalsAmong

enum class EUnitState(val v: Int){
    ACTIVE(0), DONE(1), NOTACTIVE(2), DEAD(3);

    fun ignore() = this.equalsAmong(EUnitState.DEAD, EUnitState.NOTACTIVE)
}
