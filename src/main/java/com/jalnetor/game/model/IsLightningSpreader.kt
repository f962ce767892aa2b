/*
 * Predicate that is true only for perks that are LightningSpreader instances, subclasses included.
 */
package com.jalnetor.game.model

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.passivePerk.LightningSpreader

internal val IsLightningSpreader = {it : Perk -> it is LightningSpreader}
