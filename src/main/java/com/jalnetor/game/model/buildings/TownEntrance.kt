/*
 * Defines the town entrance building, which has no visible body or shadow and shows an invasion
 * marker once the world's invasion has started. matchView picks the marker by asking findInvasion
 * whether any invasion-type quest is open.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.World
import com.jalnetor.game.view.UnitView

class TownEntrance : BuildingModel(){

	@Transient override var buildingPresenter: BuildingWindow? = Windows.townEntranceWindow

	init{
		name = "town_entrance"
		unitType = EUnitType.BUILDING
		animNames[EAnim.IDLE] = "empty"
		haveBlobShadow = false
		modelHeight = Height(0f)
		outlineable = true
	}
	override fun matchView(){
		super.matchView()

		val modelView = view as? UnitView
		if(modelView != null){
			// Nothing is added before the invasion starts, and a null world counts as not started.
			if(Global.mc.world?.invasionStarted == true) {
				if(findInvasion() != null) {
					iconType = PathComputer.EIconType.Invasion
					modelView.setIcon()
				}else {
					iconType = PathComputer.EIconType.Empty
					val weeks = (Global.mc.world?.corruptionCounter.toString() ?: "")
					modelView.setIconAndText(bundle("invasion_week_left", weeks))
				 }
				modelView.addUnitUI()
			}
		}
	}
	/**
	 * Returns the first quest whose dungeon node is of invasion type, or null when there is none;
	 * null entries are skipped.
	 */
	fun findInvasion(): Dungeon? {
		for (dungeon in Global.mc.quests) {
			if(dungeon?.dungeonNode?.questType == World.DungeonNode.EQuestType.Invasion)
				return dungeon
		}
		return null
	}
}
