/*
 * Names four categories: physical, magical, both combined, or other.
 */
package com.jalnetor.game.abilities

enum class EPhyMagType {
    Physical,
    Magical,
    PhyAndMag,
    Etc
}
