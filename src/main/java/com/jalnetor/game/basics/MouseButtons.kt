/*
 * Mouse buttons and wheel events, each tagged with a numeric code from 1000 upward. numberToEnum
 * turns a stored code back into a constant, and displayName reads localized text through bundle.
 */
package com.jalnetor.game.basics

enum class MouseButtons(val v: Int) {
    LMB(1000),
    RMB(1001),
    MMB(1002),
    BMB(1003),
    FMB(1004),
    WHEEL_UP(1005),
    WHEEL_DOWN(1006),
    WHEEL(1007),
    NONE(1008);

    @get:JvmName("getName")
    val displayName
        get() = bundle("MouseButtons.$name")

    companion object {
        // Codes 1000..1007 map back to their constants; 1008 (NONE), any other number and null all
        // give null.
        fun numberToEnum(v: Int?) = when (v) {
            1000 -> LMB
            1001 -> RMB
            1002 -> MMB
            1003 -> BMB
            1004 -> FMB
            1005 -> WHEEL_UP
            1006 -> WHEEL_DOWN
            1007 -> WHEEL
            else -> null
        }
    }
}
