/*
 * Sets up the item pickup lesson: the party leader, or the first member if no leader is set, is
 * moved to (3,3) and selected, and a healing potion is placed and marked on floor (1,3).
 * onSetAbility and onApplyAbility return true only for the caster's move ability, the latter only
 * with target (1,3), and onActingDone completes the tutorial once a player-party unit stands on
 * (1,3).
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class TutorialPickupItem : TutorialEntry() {
    override var name = "tut_item"

    var floor: FloorModel? = null

    override fun onInit(startFromThis: Boolean) {
        super.onInit(startFromThis)
        Global.vc.resetRotation()
    }

    override suspend fun run() {

        var leader = playerParty?.leader

        if (leader == null) {
            leader = playerParty?.members?.getOrNull(0)
        }

        // Moves the leader to (3,3) unless both coordinates already match.
        if (leader?.coord?.xx != 3 || leader.coord?.yy != 3) {
            Global.mc.currentRoom?.setUnit(leader!!, 3, 3)
        }

        Global.mc.selectedModel = leader

        setTitle(I18NManager.getBundle("tut_item_title"))
        setText(I18NManager.getBundle("tut_item0"))

        var room = Global.mc.currentRoom

        SoundManager.playSound("turn_init.wav")

        // set and match item
        val item = Global.assets.itemTemplateMap["healing_potion"]!!
            .createItem()

        // Whatever occupies (1,3) is taken off the room and its view refreshed, so the tile is
        // free for the potion.
        floor = room?.get(1, 3)
        val unit = floor?.content
        unit?.onRoom = false
        unit?.matchView()

        if (item != null) {
            room?.setItem(item, floor!!)

            floor!!.itemModel?.matchView()

            setMarker(item, 10f)
        }

        addText(I18NManager.getBundle("tut_item1"))
    }

    override fun onSetAbility(caster: Model?, ability: Ability?): Boolean {
        return ability == (caster as? UnitModel)?.moveAbility
    }

    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?): Boolean {
        return ability == (caster as? UnitModel)?.moveAbility && targetFloor?.coord == Coord(1,3)
    }

    override fun onActingDone() {
        // Checked after each finished action; fires once a player-party unit stands on (1,3), the
        // tile the potion was placed on.
        if ((floor?.content as? UnitModel)?.party == Global.mc.playerParty) {
            clearMarkers()
            setText(I18NManager.getBundle("tut_item2"))
            isCompleted = true
        }
    }
}
