/*
 * This passive perk ties a summoned companion unit to the unit that holds it. The familiar is
 * either generated from familiarName or supplied through the second constructor. setFamiliar adds
 * it to the holder's party and, during in-game non-town play, places it on the first empty floor
 * near the holder. Attach, party addition, revive and the dungeon hooks call setFamiliar, and the
 * dungeon hooks first create or revive the familiar. Detach and party removal call removeFamiliar.
 */
package com.jalnetor.game.perks.passivePerk

import com.jalnetor.game.Global
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class Familiar(var familiarName: String) : Perk() {
    override var removeAfterBattle = false
    override var perkType = EPerkType.Passive
    var familiar: UnitModel? = null
    /**
     * For example, a familiarName of Wolf gives the perk name WolfFamiliar.
     */
    override var name = "${familiarName}Familiar"

    /**
     * Joins the race and class names, treating a null as empty. It keeps the given unit, so
     * onAttached skips createFamiliar.
     */
    constructor(familiar: UnitModel) : this((familiar.raceName ?: "") + (familiar.className ?: "")) {
        this.familiar = familiar
    }

    fun createFamiliar() {
        removeFamiliar()
        // A race base level of 3 with perk level 2 gives a level 4 unit, while perk level 1 keeps
        // the base level. An unknown race uses base level 1.
        val level = Global.assets.unitRaceMap.getOrNull(familiarName)?.baseLevel ?: 1
        // If createUnit returns null, familiar stays null and setFamiliar then does nothing.
        familiar = UnitGenerator.createUnit(familiarName, level + this.level - 1)?.also {
            it.summonedType = ESummonType.Familiar
            it.noCount = true
            it.setAP(0)
            it.controlled = EControlled.AI
            it.strategy = EStrategy.Defensive
            it.defaultStrategy = EStrategy.Defensive
            it.summoner = (modelAttached as? UnitModel)
        }
    }

    fun reviveFamiliar() {
        familiar?.let {
            it.revive(Global.mc.currentRoom)
            it.healRatio(1f)
        }

    }

    fun setFamiliar() {
        val familiar = this.familiar
        if (modelAttached is UnitModel) (modelAttached as UnitModel)
        // Party membership is added in any state; only room placement is limited to in-game,
        // non-town play.
        if (modelAttached != null && familiar != null && !familiar.isDead) {
            (modelAttached as? UnitModel)?.party?.addMember(familiar)
            if (InputManager.inGame && Global.mc.metaState != Environment.EMetaState.Town) {
                familiar.let { value ->
                    val pos: FloorModel? = Global.mc.currentRoom?.getEmptyFloorsFrom(modelAttached!!.xx, modelAttached!!.yy)?.getOrNull(0)
                    // When no empty floor is near the holder, the familiar joins the party but is
                    // not placed in the room.
                    if (pos != null) {
                        Global.mc.currentRoom?.setUnit(value, pos)
                        if (InputManager.inGame) value.matchView()
                    }
                }
            }
        }
    }

    fun removeFamiliar() {
        familiar?.let {
            // Outside the game nothing is removed, so the familiar keeps its room and party
            // membership.
            if (InputManager.inGame) {
                familiar?.removeFromRoom()
                familiar?.onRoom = false
                if (InputManager.inGame) {
                    familiar?.matchView()
                }
                (familiar)?.let { fm -> fm.party?.removeMember(fm as? UnitModel) }
            }
        }
    }


    override fun onAttached(model: Model) {
        super.onAttached(model)
        // An existing familiar is reused, so reattaching keeps its state; a dead one is not
        // placed.
        familiar ?: createFamiliar()
        familiar.let { if (it != null && !it.isDead) setFamiliar() }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
        removeFamiliar()
    }

    override fun onDead() {
        super.onDead()
    }

    override fun onRemovedFromParty(party: Party) {
        super.onRemovedFromParty(party)
        removeFamiliar()
    }

    override fun onAddedToParty(party: Party, activateMemberPerks: Boolean) {
        super.onAddedToParty(party, activateMemberPerks)
        setFamiliar()
    }

    override fun onRevive() {
        super.onRevive()
        setFamiliar()

    }

    override fun onDungeonEnd() {
        familiar ?: createFamiliar()
        if (familiar?.isDead == true) reviveFamiliar()
        setFamiliar()
    }

    override fun onDungeonInit() {
        familiar ?: createFamiliar()
        if (familiar?.isDead == true) reviveFamiliar()
        setFamiliar()
    }
}
