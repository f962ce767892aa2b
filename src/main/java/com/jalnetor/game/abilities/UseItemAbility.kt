/*
 * Provides one shared ability built from the asset info named use_item.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.Global

object UseItemAbility: Ability(Global.assets.getAbilityInfo("use_item"))
