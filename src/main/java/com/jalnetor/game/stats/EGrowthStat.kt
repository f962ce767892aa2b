package com.jalnetor.game.stats

/**
 * Lists growth stats, each paired with a matching _MAX entry.
 */
enum class EGrowthStat { HP, HP_MAX, STR, STR_MAX, INT, INT_MAX, DEX, DEX_MAX }
