/*
 * Lists the projectile path kinds an ability can use.
 */
package com.jalnetor.game.abilities

enum class EProjectileType {
    None,
    Line,
    LineFromHigh,
    LinePenetrate,
    Parabolic,
    Arrow,
    LinePenetrateIgnoreObs,
    NonBlocked
}
