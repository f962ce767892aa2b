/*
 * Declares the movement values None, Walk, Fly and Teleport, with no logic here.
 */
package com.jalnetor.game.model

enum class EMoveType {
    None, Walk, Fly, Teleport
}
