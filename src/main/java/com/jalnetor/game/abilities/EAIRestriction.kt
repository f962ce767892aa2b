/*
 * Lists ten kinds of condition, ending with an unconditional Always.
 */
package com.jalnetor.game.abilities

enum class EAIRestriction {
    AllyManaFull,
    EnemyManaNotEmpty,
    WeatherIs,
    WeatherIsNot,
    TemperatureIs,
    TemperatureIsNot,
    AnEnemyHasPerk,
    HavePerk,
    SummonLimit,
    Always
}
