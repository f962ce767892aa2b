package com.jalnetor.game.model

/**
 * Ordered from the most equipment allowed to the least.
 */
enum class EEquipType {
    All, // All equipment
    NoArmor, // No armor
    AccOnly, // Only Accessories
    None; // No equipment
}
