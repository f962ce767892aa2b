/*
 * Unit kinds with integer codes: characters, three obstacle kinds, devices and buildings.
 */
package com.jalnetor.game.model

enum class EUnitType(val v: Int){
    CHAR(0), OBS_INDEST(1) , OBS_DEST(2) , OBS_EXPLOSIVE(3), DEVICE(4), BUILDING(5)
}
