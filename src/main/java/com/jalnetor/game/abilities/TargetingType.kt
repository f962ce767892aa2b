/*
 * Names the targeting shapes that a TargetingInfo chooses from; new instances start with Walk.
 */
package com.jalnetor.game.abilities

enum class TargetingType {
    Walk,
    Ignore,
    IgnoreAbsHeight,
    Chain,
    Line,
    Horizontal,
    OneWayLine,
    Cross,
    Random,
    RandomFromCenter,
    PathToCaster,
    PathToTarget,
    Arrow,
    AllFloors
}
