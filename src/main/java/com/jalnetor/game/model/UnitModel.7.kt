package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CObjFall
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.UnitStat
import com.jalnetor.game.view.UnitView
import kotlin.math.max
import kotlin.math.min

open class UnitModel : Model() {
    // region States
    private var state: EUnitState? = null

    private var destinedToDie = false

    private var unitType: EUnitType? = null
    private var summonedType: ESummonType? = null
    // Original unit this one was summoned by or stands in for
    var summoner: UnitModel? = null
    // A summoned unit flagged this way is killed together with its summoner
    var dieWhenSummonerIsDead: Boolean = false

    var currentTargetData: TargetData? = null
    var gold = 0
    var inventory: UnitInventory? = null
    var party: Party? = null
    private val stats: UnitStat
    private var color: Color? = null

    // endregion
    /**
     * Returns the direction of the given coord relative to where the
     * Unit is facing. Example: Forward.
     */
    fun getRelativeDirection(coord: Coord): EUnitRelativeDirection {
        val priDir = coord.minus(this.coord).toModelDir()
        // Adding 4 keeps the left side of % non-negative. Example: modelDir.v 1 and priDir.v 2
        // give (1 - 2 + 4) % 4 = 3, which is Left.
        val offset = (modelDir.v - priDir.v + 4) % 4
        return when (offset) {
            0 -> EUnitRelativeDirection.Forward
            1 -> EUnitRelativeDirection.Right
            2 -> EUnitRelativeDirection.Backward
            3 -> EUnitRelativeDirection.Left
            else -> throw Exception("Relative direction is Wrong!!!")
        }
    }

    fun getStealAmount(toSteal: UnitModel?, maxAmount: Int): Int {
        if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED) {
            return 0
        }
        // A null target leaves the full maxAmount. A unit with no gold of its own falls back to
        // its party's gold. Otherwise the amount is capped by whichever pool is drawn from.
        var stolenGold = maxAmount
        if (toSteal != null) {
            if (toSteal.gold > 0) {
                stolenGold = min(stolenGold, toSteal.gold)
            } else {
                if (toSteal.party != null) {
                    stolenGold = min(stolenGold, toSteal.party!!.gold)
                } else {
                    stolenGold = 0
                }
            }
        }
        return stolenGold
    }

    fun stealGold(toSteal: UnitModel, maxAmount: Int?): Int {
        var stolenGold = 0
        // A null maxAmount steals nothing. Corrupted rooms block theft here as in getStealAmount.
        if (maxAmount != null) {
            if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED) {
                return 0
            }
            if (toSteal.gold > 0) {
                stolenGold = min(maxAmount, toSteal.gold)
                toSteal.gold -= stolenGold
            } else {
                if (toSteal.party != null) {
                    stolenGold = min(maxAmount, toSteal.party!!.gold)
                    toSteal.party!!.gold -= stolenGold
                }
            }
            // The stolen gold goes to this unit's party, not to the unit.
            party?.let { it.gold += stolenGold }
        }
        return stolenGold
    }

    fun stealItem(toSteal: String?): ItemModel? {
        var item: ItemModel? = null
        if (toSteal != null) {
            val itemSlot = inventory?.getSlot(toSteal)
            if (itemSlot != null) {
                item = itemSlot.itemModel
                // The slot is emptied so the item is held only by the returned reference.
                itemSlot.itemModel = null
            }
        }
        return item
    }

    fun getBreakableSlot(toBreak: String?): Slot? {
        if (toBreak != null) {
            val itemSlot = inventory?.getSlot(toBreak)
            if (itemSlot != null && itemSlot.itemModel != null) {
                return itemSlot
            }
        }
        return null
    }

    fun breakItem(toBreak: String?): Boolean {
        val itemSlot = getBreakableSlot(toBreak)
        if (itemSlot != null) {
            val item = itemSlot.itemModel
            if (item != null) {
                itemSlot.itemModel = null
                item.setOnRoom(false)
                item.matchView()
            }
        }
        return false
    }

    override fun showMessage(str: String, time: Float, color: Color) {
        (view as? UnitView)?.showMessage(str, time, color)
    }

    fun setStaticMessage(str: String?, color: Color = Color.WHITE) {
        (view as? UnitView)?.setStaticMessage(str, color)
    }

    fun removeStaticMessage() {
        (view as? UnitView)?.removeStaticMessage()
    }

    // HP and AP methods
    // ++++++++++++++++++++++++++++++++Health - HP++++++++++++++++++++++++++++++++
    fun setHP(amount: Int) {
        // Zero or negative amounts are ignored, so this never kills. Example: MAXHP 50 with ratio
        // 0.01 truncates to 0 and leaves HP unchanged.
        if (amount > 0) {
            stats.currHP = amount
        }
    }

    fun setHPAbsolute(amount: Int) {
        // Never drops below 1, even for zero or negative input.
        stats.currHP = max(1, amount)
    }

    fun setHPRatio(ratio: Float) {
        setHP((get(EStat.MAXHP) * ratio).toInt())
    }

    fun hpRatio(): Double {
        return stats.hpRatio()
    }

    fun hpPercent(): Int {
        return stats.hpPercent()
    }

    fun heal(amount: Int) {
        // Non-positive amounts show no message and log nothing.
        if (amount > 0) {
            val predicate = I18NManager.getBundle("heal") + ": " + amount
            val color = Color.GREEN

            showMessage(predicate, color = color)
            LogManager.addLog(LogManager.ELogType.LOG_Healed, this, amount)

            // Capped at MAXHP. Example: MAXHP 40, HP 35, heal 10 gives 40.
            stats.currHP = min(get(EStat.MAXHP), stats.currHP + amount)
        }
    }

    open fun heal() {
        stats.currHP = get(EStat.MAXHP)
    }

    fun healPercent(percent: Int) {
        healRatio(percent.toFloat() * 0.01f)
    }

    fun healRatio(ratio: Float) {
        heal((get(EStat.MAXHP) * ratio).toInt())
    }

    fun heal(amount: Int, ratio: Float) {
        // Heals by whichever is larger. Example: amount 10, ratio 0.25 and MAXHP 80 give max(10,
        // 20) = 20.
        heal(max(amount, (get(EStat.MAXHP) * ratio).toInt()))
    }

    open fun damage(amount: Int) {
        if (unitType == EUnitType.CHAR && Global.noDamage) return
        LogManager.addLog(LogManager.ELogType.LOG_Damaged, this, amount)
        // Not clamped, so HP can go below zero. Death is handled elsewhere.
        stats.currHP -= amount
    }

    fun damagePercent(percent: Int) {
        // Integer division truncates. Example: MAXHP 45 at 10% deals 4.
        damage(stats.get(EStat.MAXHP) * percent / 100)
    }

    fun decreaseAP(amount: Int = 1) {
        stats.currAP -= amount
    }

    fun increaseAP(amount: Int = 1) {
        stats.currAP += amount
    }

    fun setAP(amount: Int = get(EStat.MAXAP)) {
        stats.currAP = amount
    }

    fun getAP(): Int {
        return stats.currAP
    }

    open fun getHP(): Int {
        return stats.currHP
    }

    //+++++++++++++++++++++++++++++Shoot - Arrow+++++++++++++++++++++++++++++++++++
    fun getArrows(): Int {
        return stats.currArrows
    }

    fun setArrows(amount: Int) {
        stats.currArrows = amount
    }

    fun decreaseArrow(amount: Int = 1) {
        stats.currArrows -= amount
    }

    fun addArrow(amount: Int) {
        stats.currArrows += amount
    }
    //+++++++++++++++++++++++++++++Status : Dead +++++++++++++++++++++++++++++++++++

    fun replace(toReplace: UnitModel): Boolean {
        if (toReplace.isDead)
            return false

        val floor = floor()
        val party = this.party
        // The state is set before the floor check, so it stays NOTACTIVE even when false is
        // returned.
        state = EUnitState.NOTACTIVE

        if (floor != null) {
            if (party != null) {
                // Members are swapped while this unit still has its floor. The replacement is then
                // placed on that same floor.
                party.exchangeMember(this, toReplace)
            }

            removeFromRoom()
            setOnRoom(false)
            Global.cm.modelsAnimRunning.remove(this)
            matchView()
            Global.mc.currentRoom?.setUnit(toReplace, floor)
            // The replacement enters with full AP.
            toReplace.setAP(toReplace.get(EStat.MAXAP))

            if (InputManager.inGame)
                toReplace.matchView()
            if (Global.mc.selectedModel == this)
                Global.mc.selectedModel = toReplace

            return true
        }

        return false
    }

    fun restoreOriginal(setRelativeHP: Boolean = false) {
        val summoner = summoner
        val party = party

        if (summoner == null) return
        if (party != null) {
            party.exchangeMember(this, summoner)
        }

        summoner.state = EUnitState.ACTIVE

        val floor = floor()
        // Captured before removeFromRoom, which may clear the floor's content.
        val wasCenter = (floor?.content == this)
        removeFromRoom()
        setOnRoom(false)
        Global.cm.modelsAnimRunning.remove(this)
        matchView()
        // The summoner comes back onto the board only if this unit died or occupied the floor. It
        // takes the first empty floor found from this one, and that floor may be null.
        if (floor != null && (isDead || wasCenter)) {
            var newFloor = Global.mc.currentRoom?.getEmptyFloorsFrom(floor.xx, floor.yy)?.getOrNull(0)
            Global.mc.currentRoom?.setUnit(summoner, newFloor)
            if (setRelativeHP) {
                // HP carries over by ratio. Example: 30/60 here and summoner MAXHP 100 give 50.
                // setHPAbsolute keeps at least 1.
                summoner.setHPAbsolute(get(EStat.HP) * summoner.get(EStat.MAXHP) / get(EStat.MAXHP))
                // AP is clamped to 0..summoner MAXAP.
                summoner.setAP(get(EStat.AP).coerceIn(0, summoner.get(EStat.MAXAP)))
            }

            summoner.matchView()
        }
        if (Global.mc.selectedModel == this)
            Global.mc.selectedModel = summoner
    }

    val isDead: Boolean
        get() = (state == EUnitState.DEAD || destinedToDie)

    fun markToDeath() {
        destinedToDie = true
    }

    fun isRevivableOnTheNextTurn(): Boolean {
        perks?.forEach {
            if (it.name == "ReIncarnation" && it.isRevivableOnTheNextTurn()) {
                return true
            }
        }
        return false
    }

    fun kill(runDeadAbility: Boolean = true, setCorpse: Boolean = true, log: Boolean = true) {
        stats.currHP = 0
        markToDeath()
        // Runs the death command at once. killAfter queues it instead.
        Global.cm.runCommands(CDead(this, null, runDeadAbility, setCorpse).apply { this.log = log })
    }

    fun killAfter() {
        stats.currHP = 0
        markToDeath()
        Global.cm.runAfter(CDead(this, null, true, true))
    }

    fun getWeaponUse(info: StatChangeInfo): ItemModel? {
        return when (info.amountType) {
            AbilityInfoStatChangeInfo.EAmountType.MainWeapon -> {
                inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
            }
            AbilityInfoStatChangeInfo.EAmountType.OffWeapon -> {
                inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
            }
            else -> {
                null
            }
        }

    }

    fun prepareAndApplyDead(info: StatChangeInfo?, model: Model?, targetData: TargetData? = Global.cm.currentTargetData, ability: Ability? = Global.cm.currentTargetData?.ability) {
        // An already dead or marked unit is skipped, so kill counts and perks fire once.
        if (!isDead) {
            var ability = ability
            if (ability == null)
                // An explicit ability takes priority. Otherwise the ability comes from the target
                // data.
                ability = targetData?.ability
            deathsDoor = false

            if (unitType == EUnitType.CHAR && ability != null) {
                ability.killed += 1
            }
            // Marked before CDead is queued, so checks in between see the unit as dead.
            markToDeath()
            // Unholy units killed by holy damage leave no corpse
            val restorable = !(this.isInCategory(EUnitCategory.Unholy) && info?.dmgType == EDmgType.Holy)
            // Only destructible obstacles taller than two height steps fall, and only when a
            // source model is known to give the direction.
            if (unitType == EUnitType.OBS_DEST && modelHeight.hStep > 2 && model != null) {
                Global.cm.addDerivedCommand(CObjFall(this, model, model.dirTo(this)))
            }
            Global.cm.runAfter(CDead(this, model, true, restorable, info, targetData))
            val killer = model?.unit()
            if (killer != null && info != null) {
                killer.getWeaponUse(info)?.equipPerks?.forEach { perk ->
                    val targets = targetData?.targetList?.filter { it.isTarget && it.model.content != null }?.map { it.model }
                    val target = CustomPerk.PerkInfo.ETarget.Target
                    if (unitType == EUnitType.CHAR) {
                        perk.onKillWithWeapon(killer, this, info, targets)
                    }
                }
            }
        }
    }

    fun killSummons() {
        party?.members?.let { members ->
            for (member in members.begin()) {
                // Only summons flagged to die with their summoner, and summoned by this unit, are
                // killed.
                if (member != null && member.summonedType == ESummonType.Summon && member.dieWhenSummonerIsDead && member.summoner == this)
                    member.kill()
            }
            members.end()
        }
    }

    fun tryToEndure(): Boolean {
        val maxEndure = getStat(EStat.MAX_ENDURE)
        val endure = getStat(EStat.ENDURE)

        when {
            // A unit lacking either stat cannot endure.
            maxEndure == null || endure == null -> return false
            maxEndure.value() > endure.value() -> {
                // Each successful endure uses up one point of headroom until ENDURE reaches
                // MAX_ENDURE.
                endure.addBaseStat(1)
                return true
            }
            else -> return false
        }
    }
}
