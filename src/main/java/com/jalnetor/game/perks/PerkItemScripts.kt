package com.jalnetor.game.perks

// Script fields of CustomPerk.PerkInfo.PerkItem, kept as the text that the perk data gives.
typealias SpecificConditionScript = String
typealias OverwriteConditionScript = String
typealias CommandScript = String
