/*
 * Lets an Int scale a Coord from the left: 3 * (1,2) is (3,6).
 */
@file:JvmName("CoordKt")

package com.jalnetor.game.model

operator fun Int.times(coord: Coord): Coord = Coord(coord.xx * this, coord.yy * this)
