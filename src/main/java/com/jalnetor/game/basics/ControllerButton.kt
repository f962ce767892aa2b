/*
 * Defines the game's controller buttons and turns raw libGDX controller codes into them. Button
 * codes are checked against a ControllerMapping's fields in a fixed order. Trigger axis codes are
 * matched directly. Both paths return null when nothing matches. Display names come from the I18N
 * bundle, keyed by each constant's name.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.controllers.ControllerMapping
import com.jalnetor.game.managers.I18NManager

enum class ControllerButton {
    A,
    B,
    X,
    Y,
    BACK,
    START,
    LEFTSTICK,
    RIGHTSTICK,
    LEFTBUMPER,
    RIGHTBUMPER,
    LEFTTRIGGER,
    RIGHTTRIGGER,
    DPAD_UP,
    DPAD_DOWN,
    DPAD_LEFT,
    DPAD_RIGHT,
    LEFTANALOGUE,
    RIGHTANALOGUE;

    companion object {
        /**
         * Cached once because values() builds a new array on each call. Index lookups follow this
         * declaration order, so reordering constants changes them.
         */
        val values: Array<ControllerButton> = values()

        /**
         * An out-of-range index such as -1 or 18 yields null instead of throwing.
         */
        fun fromIndexToControllerButton(i: Int): ControllerButton? {
            return values.getOrNull(i)
        }

        fun mappingToControllerButton(mapping: ControllerMapping, buttonCode: Int): ControllerButton? {
            // The first match wins, so if two buttons share one code, the earlier branch is
            // returned (A before B). LEFTANALOGUE and RIGHTANALOGUE are never returned.
            when {
                buttonCode == mapping.buttonA -> return A
                buttonCode == mapping.buttonB -> return B
                buttonCode == mapping.buttonX -> return X
                buttonCode == mapping.buttonY -> return Y
                buttonCode == mapping.buttonBack -> return BACK
                buttonCode == mapping.buttonStart -> return START
                buttonCode == mapping.buttonL1 -> return LEFTBUMPER
                buttonCode == mapping.buttonL2 -> return LEFTTRIGGER
                buttonCode == mapping.buttonR1 -> return RIGHTBUMPER
                buttonCode == mapping.buttonR2 -> return RIGHTTRIGGER
                buttonCode == mapping.buttonDpadUp -> return DPAD_UP
                buttonCode == mapping.buttonDpadDown -> return DPAD_DOWN
                buttonCode == mapping.buttonDpadLeft -> return DPAD_LEFT
                buttonCode == mapping.buttonDpadRight -> return DPAD_RIGHT
                buttonCode == mapping.buttonLeftStick -> return LEFTSTICK
                buttonCode == mapping.buttonRightStick -> return RIGHTSTICK
                else -> return null
            }
        }
        /*
        axisCode  5 = axis right trigger
        axisCode  4 = axis left trigger
        */
        fun axisToControllerButton(axisCode: Int): ControllerButton? {
            when {
                axisCode == 4 -> return LEFTTRIGGER
                axisCode == 5 -> return RIGHTTRIGGER
                else -> return null
            }
        }

    }

    /**
     * Uses the constant's name as the bundle key, e.g. "DPAD_UP".
     */
    fun getName(): String {
        return I18NManager.getBundle(name)
    }
}
