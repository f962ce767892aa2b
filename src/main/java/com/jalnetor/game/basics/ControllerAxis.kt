/*
 * Names six analog inputs: each stick's two axes and both triggers.
 */
package com.jalnetor.game.basics

enum class ControllerAxis {
    LEFTX,
    LEFTY,
    RIGHTX,
    RIGHTY,
    TRIGGERLEFT,
    TRIGGERRIGHT
}
