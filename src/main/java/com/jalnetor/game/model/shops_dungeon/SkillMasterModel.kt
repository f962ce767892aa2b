/*
 * When activated, passes its school of abilities to the skill master presenter and opens it.
 * schoolToShow starts as ElementalMagic.
 */
package com.jalnetor.game.model.shops_dungeon

import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class SkillMasterModel : Model() {

    var schoolToShow : SchoolOfAbility = SchoolOfAbility.ElementalMagic

    init {
        name = "dungeon_skill_master_device"
    }

    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        Windows.skillMasterPresenter.schoolToShow = schoolToShow
        Windows.skillMasterPresenter.open()
    }

}
