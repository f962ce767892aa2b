/*
 * Predicate that is true only for perks that are FireOnFloor instances, subclasses included.
 */
package com.jalnetor.game.model

import com.jalnetor.game.perks.FireOnFloor
import com.jalnetor.game.perks.Perk

internal val IsFireOnFloor = {it : Perk -> it is FireOnFloor}
