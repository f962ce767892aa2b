/*
 * Declares five hatred values, MeleeHater through NoHater, with no attached logic.
 */
package com.jalnetor.game.model

enum class EHatred {
    MeleeHater, RangedHater, MagicianHater, AttackerHater, NoHater
}
