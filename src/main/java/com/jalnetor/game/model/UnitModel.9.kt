package com.jalnetor.game.model

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.command.CAddPerk
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CItem
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.statusEffects.Poisoned
import com.jalnetor.game.perks.statusEffects.frozen.FrostBite
import com.jalnetor.game.perks.statusEffects.frozen.Frozen
import com.jalnetor.game.perks.traits.FreezingImmunity
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.UnitStat
import com.jalnetor.game.view.UnitView

import java.util.ArrayList

open class UnitModel : Model {
    private var unitType: EUnitType? = null
    private var summonedType: ESummonType? = null
    private var strategy: EStrategy? = null
    private val stats: UnitStat
    private var inventory: UnitInventory? = null
    private var deadAbility: Ability? = null
    private var activatedPerk: Perk? = null
    private var drops: Array<Dungeon.OddsPair>? = null
    private var destinedToDie = false
    private var quest: QuestNode? = null
    private var party: Party? = null
    private var device: Model? = null
    private var tempInventory: ArrayList<ItemModel>? = null
    private var moveType: EMoveType? = null
    private var size: EUnitSize? = null

    override fun onActivated(activator: UnitModel?) {
        if (Global.mc.metaState == Environment.EMetaState.Inspection) {
            if (quest != null) {
                Windows.questPresenter.questNode = quest!!
                Windows.questPresenter.open()
            } else if (party?.quest != null) {
                Windows.questPresenter.questNode = party?.quest
                Windows.questPresenter.open()
            }
        }
        // An activated perk is handed to the activator and the unit is destroyed with gibs. The
        // unit is marked to die before those commands run.
        if (activatedPerk != null) {
            markToDeath()
            Global.cm.run {
                Global.cm.runCommands(CAddPerk(activator, null, activatedPerk!!), CDead(this@UnitModel, activator, auto = false, gibs = true))
            }
        } else {
            device?.onActivated(activator)
        }
    }

    open fun throwDrops(currentDungeon: Dungeon) {
        // Player-party units, explosive obstacles and devices never drop loot. Each drop entry
        // rolls its own odds.
        if (party != Global.mc.playerParty && unitType != EUnitType.OBS_EXPLOSIVE && unitType != EUnitType.DEVICE) {
            drops?.forEach {
                if (Randomizer.static.isInRatio(it.odds)) {
                    // The unit must stand on a floor here, since floor() is asserted non-null.
                    Global.cm.afterCommandQueue.add(CItem(it.content, floor()!!.itemSlot, this).apply { dropped = true })
                }
            }
        }
    }

    fun throwItemAte() {
        // Summoned units keep eaten items. Clearing after queueing stops the same items from being
        // dropped twice.
        if (summonedType != ESummonType.Summon) {
            tempInventory?.forEach {
                Global.cm.afterCommandQueue.add(CItem(CItem.EItemCommand.SET, this, it, floor()!!.itemSlot).apply { dropped = true })
            }
            tempInventory?.clear()
        }
    }

    fun getUnitDrop(): ItemModel? {
        return drops
            ?.getRandom()
            ?.pickOne()?.let {
                Global.assets.getItemTemplate(it)?.createItem()
            }
    }

    open fun dropMostExpensiveWeapons() {
        inventory?.run {
            // Empty slots count as price 0, so they sort after priced ones.
            val mostExpensiveWeapons = equippingSlots.sortedByDescending { it.item?.price ?: 0 }
            // Half the time two slots are tried, otherwise one.
            val numberOfTryingToDrop = if (Randomizer.static.isInRatio(0.5f)) 2 else 1
            // Fewer empty floors than requested leave the later drops with a null slot.
            val floors = Global.mc.currentRoom?.getEmptyFloorsFrom(xx, yy, numberOfTryingToDrop)

            for (i in 0 until numberOfTryingToDrop) {
                mostExpensiveWeapons.getOrNull(i)?.let {
                    Global.cm.runAfter(CItem(CItem.EItemCommand.SET, this@UnitModel, it, floors?.getOrNull(i)?.itemSlot).apply { dropped = true })
                }
            }
        }
    }

    open fun onDead(runDeadAbility: Boolean, model: Model?) {
        // Dying clears the pending-death flag.
        destinedToDie = false
        if (unitType == EUnitType.CHAR) {
            // A dead character keeps no action points.
            stats.currAP = 0
        }
        throwItemAte()
        if (runDeadAbility) {
            deadAbility?.let { deadAbility ->
                val caster: Model = this
                val rangeList = TargetComputer.computeRange(caster, deadAbility)
                // One candidate in range gives its floor and several give a random one. None means
                // the death ability is not cast.
                val targetFloor = if (rangeList.size == 1) {
                    rangeList[0].model.floor()
                } else if (rangeList.size > 1) {
                    rangeList.getRandom()!!.model.floor()
                } else null
                targetFloor?.let {
                    Global.cm.addTargetData(TargetData(deadAbility).also { targetData ->
                        targetData.caster = caster
                        targetData.rangeList = rangeList
                        targetData.primaryTarget = TargetComputer.getTargetCollied(targetData.caster!!, deadAbility, targetFloor, false, targetData)
                        val caster = targetData.caster as UnitModel
                        targetData.targetList = TargetComputer.computeSplash(caster, targetFloor, null, deadAbility)
                    })
                }
            }
        }
    }


    open fun onAbilityDone(targetData: TargetData) {
        perks?.let {
            for (i in 0 until it.size) {
                // the perk list may shrink while perks react
                if (it.size > i) {
                    it[i].onAbilityDone(targetData)
                }
            }
        }
    }

    /**
     * The first perk in list order that returns info wins, and the rest are not asked.
     */
    open fun getActivatedStatChangeInfo(info: StatChangeInfo?): StatChangeInfo? {
        perks?.let {
            for (i in 0 until it.size) {
                val statChangeInfo = it[i].getActivatedStatChangeInfo(info)
                if (statChangeInfo != null) {
                    return statChangeInfo
                }
            }
        }
        return null
    }

    open fun getActivatedRegion(info: StatChangeInfo?, showTrajectory: Boolean = false, activator: UnitModel?): List<ModelNode>? {
        perks?.let {
            for (i in 0 until it.size) {
                // The first perk in list order that returns a region wins.
                val statChange = it[i].getActivatedRegion(info)
                if (statChange != null) {
                    return statChange
                }
            }
        }
        return null
    }

    override fun addPerk(perk: Perk?, log: Boolean): Boolean {
        // A null perk or one not aimed at units is refused, and indestructible obstacles never
        // take perks.
        return if (perk?.targetType !== Perk.ETargetType.EUnitTarget || unitType == EUnitType.OBS_INDEST) {
            false
        } else {
            val add = super.addPerk(perk, log)
            if (add) {
                if (party == Global.mc.playerParty) {
                    PartyPanel.getPanel(this)?.let {
                        it.perkInfo?.update()
                    }
                }
                (view as? UnitView)?.ui?.updateTraitTable()
            }
            add
        }
    }

    override fun addPerk(perk: Perk?, baseAccuracy: Int): Boolean {
        if (perk == null) {
            return false
        }
        var canAdd: Boolean
        var mChance = baseAccuracy
        // A negative base accuracy means the perk lands with certainty (100%).
        if (mChance < 0) {
            mChance = 100
        }
        // If any current perk shares an AI control type with the new perk, it is resisted
        // outright, before any roll.
        perk.aiControlTypes?.forEach { controlType ->

            perks?.let {
                if (it.any { other ->
                        other?.aiControlTypes?.contains(controlType) == true
                    }) {
                    showMessage(I18NManager.getBundle("resisted"))
                    return false
                }
            }
        }

        when (perk.statusEffectType) {
            Perk.EStatusEffectType.Frozen -> {
                perks?.let {
                    // FreezingImmunity blocks freezing silently, with no roll and no message.
                    if (it.firstOrNull { it is FreezingImmunity } != null) {
                        return false
                    }
                }

                canAdd = Randomizer.static.isInPercent(mChance, Perk.EStatusEffectType.Frozen.getName())
                if (!canAdd) {
                    showMessage(I18NManager.getBundle("resisted"))
                } else if (perk is Frozen) {
                    // A landed Frozen replaces any FrostBite.
                    perks?.firstOrNull { other -> other is FrostBite }?.let(::removePerk)
                } else if (perk is FrostBite) {
                    // FrostBite is refused while the unit is already Frozen.
                    if (perks?.firstOrNull { other -> other is Frozen } == null) {
                        perks?.firstOrNull { other -> other is FrostBite }?.let { frostBite ->
                            removePerk(frostBite)
                            Frozen().also { it.duration = 2 }
                        }
                    } else {
                        canAdd = false
                    }
                }
            }

            Perk.EStatusEffectType.Poison -> {
                canAdd = Randomizer.static.isInPercent(mChance, bundle("poison"))
                (perks?.firstOrNull { it is Poisoned } as? Poisoned)?.let {
                    if (it.value < ((perk as? Poisoned)?.value ?: 0)) {
                        removePerk(it)
                    }
                }
            }
            Perk.EStatusEffectType.Nerf -> {
                // Debuff resistance scales the chance down and the result is truncated. For
                // example, 80 with 25 resist gives 80 * 0.75 = 60, and 100 resist gives 0.
                mChance = (mChance * ((100 - get(EStat.DEBUFF_RESIST)) * 0.01f)).toInt()
                canAdd = Randomizer.static.isInPercent(mChance, EAbilityType.Nerf.getName())
                if (!canAdd) {
                    showMessage(I18NManager.getBundle("resisted"))
                }
            }
            Perk.EStatusEffectType.Entangled -> {
                mChance = (mChance * ((100 - get(EStat.DEBUFF_RESIST)) * 0.01f)).toInt()
                canAdd = Randomizer.static.isInPercent(mChance, Perk.EStatusEffectType.Entangled.getName())
                if (!canAdd) {
                    showMessage(I18NManager.getBundle("resisted"))
                }
            }
            else -> {
                canAdd = Randomizer.static.isInPercent(mChance, bundle("status_effect"))
            }
        }
        return if (canAdd) {
            addPerk(perk).also {
                if (it) {
                    (view as? UnitView)?.ui?.updateTraitTable()
                }
            }
        } else {
            false
        }
    }

    override fun removePerk(perk: Perk?, log: Boolean) {
        super.removePerk(perk, log)
        (view as? UnitView)?.ui?.updateTraitTable()
    }

    fun removeDifficultyPerk() {
        // Matching perks detach inside the begin()/end() bracket, and each begin() is followed by
        // end().
        this.perks?.begin()?.forEach {
            if ((it as? Perk)?.perkType == Perk.EPerkType.DifficultyTrait) {
                it.dettach()
            }
        }
        perks?.end()
    }

    fun removeDungeonPerk() {
        perks?.begin()?.forEach {
            if ((it as? Perk)?.perkType == Perk.EPerkType.DungeonTrait) {
                it.dettach()
            }
        }
        perks?.end()
    }

    /**
     * This is true only for a FloorModel that reports danger to this unit.
     */
    fun feelDanger(floor: Model?) = (floor as? FloorModel)?.thinkDanger(this) == true

    // Cost of stepping onto the given floor for a walking unit
    fun floorWeight(model: Model?): Float {
        val floor = model as? FloorModel
        val floorUnitContent = model?.content
        // Base cost is 1. Only a walking unit stepping onto a FloorModel pays extra. For example,
        // an empty dangerous floor costs 1.3 for an aggressive unit and 1.5 otherwise.
        return 1f + if (model is FloorModel && moveType == EMoveType.Walk) {
            if (floorUnitContent == null) {
                if (feelDanger(floor)) {
                    if (strategy == EStrategy.Aggressive) {
                        0.3f
                    } else {
                        0.5f
                    }
                } else {
                    0f
                }
            } else {
                // Content that is not a unit adds nothing.
                if (floorUnitContent !is UnitModel) 0f else {
                    if (!isAlly(floorUnitContent)) {
                        if (feelDanger(floor)) {
                            if (strategy == EStrategy.Aggressive) {
                                10f
                            } else {
                                20f
                            }
                        } else {
                            if (floorUnitContent is ObstacleModel) {
                                // An enemy obstacle's cost grows with its hp, so one with 3 hp
                                // costs 1 + 6 = 7.
                                2f * floorUnitContent.hp
                            } else {
                                5f
                            }
                        }
                    } else {
                        // Passing through an ally costs a flat 0.5 extra.
                        0.5f
                    }
                }
            }.let {
                // Water and any perk on the floor each add to the chosen cost. For example, an
                // empty safe water floor holding a perk costs 1 + 0.25 + 0.5 = 1.75.
                var weight = it
                if (model.waterTerrain is WaterTerrain) {
                    weight += 0.25f
                }
                if (model?.perks?.size ?: 0 > 0) {
                    weight += 0.5f
                }
                weight
            }
        } else 0f
    }
}
