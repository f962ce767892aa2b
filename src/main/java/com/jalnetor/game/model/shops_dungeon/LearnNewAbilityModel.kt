/*
 * Defines a flat device unit with no blob shadow and no outline, drawn with the summoning square
 * visuals. Activating it refreshes and opens the new skill window for the currently selected
 * model.
 */
package com.jalnetor.game.model.shops_dungeon

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel
import ktx.collections.set

class LearnNewAbilityModel : UnitModel() {

    init {

        name = "dungeon_new_skill_device"

        unitType = EUnitType.DEVICE
        vuName = "summoning_square"
        animNames[EAnim.IDLE] = "summoning_square"

        haveBlobShadow = false
        modelHeight = Height(0f)
        outlineable = false
    }

    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        // The activator argument goes only to the superclass call.
        Windows.newSkillWindow.unit = Global.mc.selectedModel
        Windows.newSkillWindow.update()
        Windows.newSkillWindow.open()
    }

}
