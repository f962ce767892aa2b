/*
 * Lists the target selectors for ability effects, each paired with an integer.
 */
package com.jalnetor.game.abilities

/**
 * Each integer equals the constant's declaration position, running from Caster at 0 to Temp2 at
 * 22.
 */
enum class ETargetType(v: Int) {
    Caster(0),
    PrimaryTarget(1),
    FirstTarget(2),
    LastTarget(3),
    Target(4),
    TargetBefore(5),
    SecondaryTarget(6),
    None(7),
    PathToCaster(8),
    PathToPrimaryTarget(9),
    AllRanges(10),
    AllTargetRanges(11),
    AllTargetRangesRandom(12),
    TargetPath(13),
    AllTargets(14),
    AllTargetsExceptPrimary(15),
    PenetratedTargets(16),
    FirstInPath(17),
    BehindPrimary(18),
    AheadPrimary(19),
    Temp0(20),
    Temp1(21),
    Temp2(22),
    ;
}
