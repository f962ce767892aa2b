/*
 * Sets up a destructible school building with its name, building type, idle animation, no blob
 * shadow, a model height of 1.5 and outlining.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import ktx.collections.set

class School : BuildingModel() {
    init {
        name = "school"
        destructible = true
        unitType = EUnitType.BUILDING
        animNames[EAnim.IDLE] = "town_school"
        haveBlobShadow = false
        modelHeight = Height(1.5f)
        outlineable = true
    }
}
