/*
 * Predicate that is true only for perks that are FireSpreader instances, subclasses included.
 */
package com.jalnetor.game.model

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.passivePerk.FireSpreader

internal val IsFireSpreader = {it : Perk -> it is FireSpreader}
