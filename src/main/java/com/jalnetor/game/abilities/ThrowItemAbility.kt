/*
 * Provides one shared ability built from the asset info named throw_item.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.Global

object ThrowItemAbility: Ability(Global.assets.getAbilityInfo("throw_item"))
