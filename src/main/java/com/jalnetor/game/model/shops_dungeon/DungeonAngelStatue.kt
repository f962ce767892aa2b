/*
 * A statue building of height 2 that owns a healing shrine quest, with itself as the quest's
 * primary model. Activating it breaks it: the broken animation and a demolish sound replace the
 * intact look, and restore brings back the intact look with a fresh quest.
 */
package com.jalnetor.game.model.shops_dungeon

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.buildings.BuildingModel
import com.jalnetor.game.view.ActorView

open class DungeonAngelStatue : BuildingModel() {


  init {
    name= "angel_statue"
    vuName = "angel_statue"
    animNames[EAnim.IDLE] = "angel_statue"
    unitType =  EUnitType.DEVICE
    haveBlobShadow =  false
    modelHeight = Height(2f)
    outlineable = true
    quest = Global.assets.questMap["healing_shrine_end_room"]?.createQuest(null, null)
    quest?.primaryModel = this
    quest?.owner =  this
  }


  override fun activate() {
    super.activate()
    vuName = "angel_statue_broken"
    animNames[EAnim.IDLE] = "angel_statue_broken"
    SoundManager.playSound("demolish.wav")
    (view as? ActorView)?.remove()
    view = null
    matchView()
  }

  fun restore(){
    activated = false
    vuName = "angel_statue"
    animNames[EAnim.IDLE] = "angel_statue"
    (view as? ActorView)?.remove()
    view = null
    matchView()
    quest = Global.assets.questMap["healing_shrine_end_room"]?.createQuest(null, null, false)
    quest?.primaryModel = this
    quest?.owner =  this
  }

  override fun onActivated(activator: UnitModel?){
    super.onActivated(activator)

  }
}
