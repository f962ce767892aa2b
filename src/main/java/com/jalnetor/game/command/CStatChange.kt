/*
 * Resolves one stat change, such as damage, healing, a resource or stat change, a steal, an item
 * break or a persuade, from a caster onto a model, then plays its on-screen feedback. The command
 * manager calls applyModelChange first: it copies the info, lets the caster, target and floor
 * adjust it, rolls the amount and outcome, applies the effect and queues derived commands such as
 * dodge, guard, push or perk commands. applyMotion runs afterwards and reads state left by the
 * first pass (unit, critHit, the rolled info.result and info.amount) to choose effects, sounds,
 * screen shake and the hit animation. Global command-manager and model-controller state is read
 * and written throughout, including undoCounter, hit, currentTargetData and the room's quest and
 * battle condition.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.CommandInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.EEquipStat
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.TimeLimit
import com.jalnetor.game.perks.statusEffects.Poisoned
import com.jalnetor.game.perks.statusEffects.frozen.FrostBite
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatChangeComputer
import com.jalnetor.game.view.UnitView

import ktx.actors.along
import ktx.actors.plusAssign
import ktx.actors.then
import ktx.math.times

/**
 * Constructor values are copied into fields in init; collied becomes colliedDamage, which switches
 * applyMotion to the generic collision feedback instead of the per-type visuals.
 */
class CStatChange(model: Model, caster: Model?, info: StatChangeInfo, collied: Boolean = false, derivedCommand: CommandInfo? = null, covered: Boolean = false) : Command() {
    override var name = "Stat change"
    /**
     * When true, the crit roll in the Damaging branch is skipped even if info.crit is positive.
     */
    var noCrit = false
    /**
     * Read only for collision damage in applyMotion: true gives the full screen shake, false the
     * small one.
     */
    var screenShake = false
    /**
     * Holds the target's value before a Resource, Healing or Damaging change, for example HP 30
     * before a 12 damage hit; it is left unchanged by the other branches.
     */
    var statBefore = 0

    /**
     * Outcome of a roll, stored in info.result. GRAZED and RESISTED still apply reduced damage,
     * but they do not count as a hit for hit().
     */
    enum class EResult { HIT, MISS, DODGED, RESISTED, GRAZED, GUARD, CANCELED, CRIT, ;

        fun getName(): String {
            return I18NManager.getBundle("EResult." + this)
        }

        /**
         * True only for HIT and CRIT. This gates poison, frost bite, Scared, XP weight,
         * unit-targeted perks and knockback, so grazes and resists never trigger them.
         */
        fun hit(): Boolean {
            return this.equalsAmong(HIT, EResult.CRIT)
        }
    }

    var info: StatChangeInfo
    var model: Model
    /**
     * Set at the start of applyModelChange and read back in applyMotion, so applyMotion is
     * meaningful only after the model change has run.
     */
    var unit: UnitModel? = null
    var derivedCommand: CommandInfo? = null
    var caster: Model?
    override var hasMotion = true
    var colliedDamage = false
    /**
     * Set only when the crit roll succeeds; applyMotion uses it for the screen flicker, the big
     * hit effects and the critical sound.
     */
    var critHit = false
    var noXp = false
    /**
     * When true, the guard roll is skipped and a passing accuracy roll is always a HIT.
     */
    var unGuardable = false
    /**
     * Passed to StatChangeComputer.getAcc, so it can change the accuracy rolled against.
     */
    var covered = false

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        val unit = model.unit()
        this.unit = unit
        val floor = Global.mc.currentRoom?.get(model.coord)
        val waterTerrain = floor?.waterTerrain
        val backupInfo: StatChangeInfo?
        backupInfo = if (info.dmgType == EDmgType.Blight && info.duration > 0) info.copy()
                    else null
        // Every later write to info goes to this copy rather than to the object the constructor
        // received.
        info = info.copy()
        // An explicit arg wins; otherwise it comes from the conditional lookup on the target
        // model.
        info.arg = info.arg ?: info.getArgFromConditional(model)
        // Both hooks run before any number is computed, so they can change the inputs the computer
        // reads.
        caster?.beforeAct(unit, floor, info)
        unit?.beforeComputeHit(caster, floor, info)
        val amount = StatChangeComputer.getMinAmount(unit, caster, info)
        val amountMax = StatChangeComputer.getMaxAmount(unit, caster, info)
        info.amount = amount
        // Clamped so the later nextIntFromTo(amount, amountMax) never gets an upper bound below
        // the lower one.
        info.amountMax = Math.max(info.amount, amountMax)
        info.accuracy = StatChangeComputer.getAcc(unit, caster, info, covered)
        info.crit = StatChangeComputer.getCrit(unit, caster, info)
        info.guardable = StatChangeComputer.isGuardable(unit, caster, info)
        info.dodge = StatChangeComputer.getDodge(unit, caster, info)
        info.block = StatChangeComputer.getBlock(unit, caster, info)

        // The floor hook runs after all numbers are computed and sees the final accuracy, crit,
        // dodge and block.
        floor?.beforeContentHit(caster, info)
        // Equipment effect
        val casterUnit = caster as? UnitModel
        val weaponUse = if (casterUnit != null) casterUnit.getWeaponUse(info) else null
        if (casterUnit != null && unit != null) {
            if (weaponUse != null) {
                // Weapon perks get the models of the current targets that have content; the
                // caster's own perks below get null instead.
                weaponUse.equipPerks?.forEach { it.onWeaponUse(casterUnit, unit, info, Global.cm.currentTargetData?.targetList?.filter { it.isTarget && it.model.content != null }?.map { it.model }) }
            }
            if (weaponUse != null) {
                casterUnit.perks?.let { perks ->
                    for (perk in perks) {
                        perk.onWeaponUse(casterUnit, unit, info, null)
                    }
                }
            }
        }
        // An invalidated info skips everything else in this method, including the roll, the log,
        // derived commands and the neutral-party logic.
        if (info.invalidated) {
            info.result = EResult.CANCELED
        } else {
            // The final amount is rolled inside the inclusive range, for example min 8 and max 12
            // gives a value from 8 to 12.
            info.amount = Randomizer.static.nextIntFromTo(info.amount, info.amountMax)

            if (unit != null) {
                // Any stat change on a unit resets the command manager's undoCounter.
                Global.cm.undoCounter = 0
                // Roll the result
                when (info.statChangeType) {
                    // A result already set by the hooks above is kept and not rerolled.
                    EStatChangeType.Damaging -> if (info.result == null) {
                        // Dodge scales accuracy down with integer math: accuracy 90 and dodge 20
                        // give 90 * 80 / 100 = 72 percent.
                        val acc = info.accuracy * (100 - info.dodge) / 100
                        if (Randomizer.static.isInPercent(acc, bundle("acc"))) {
                            // Guarding needs a successful accuracy roll, a guardable attack, a
                            // positive block chance and a second roll on block.
                            if (!unGuardable && info.guardable && info.block > 0 && Randomizer.static.isInPercent(info.block, bundle("block"))) info.result = EResult.GUARD else info.result = EResult.HIT // guarding
                        } else {
                            // A failed accuracy roll is sorted by damage kind: a physical attack
                            // rolls dodge again, then a melee attack grazes and other physical
                            // attacks miss; a non-physical magical attack is resisted, and
                            // anything else misses.
                            if (info.dmgType.isPhysical) {
                                if (Randomizer.static.isInPercent(info.dodge, bundle("dodge"))) {
                                    info.result = EResult.DODGED // dodged
                                } else {
                                    if (info.dmgType == EDmgType.PhysicalMelee) info.result = EResult.GRAZED else info.result = EResult.MISS // grazed or missed
                                }
                            } else {
                                if (info.isMagicalAttack()) {
                                    info.result = EResult.RESISTED // resisted
                                } else {
                                    info.result = EResult.MISS // missed
                                }
                            }
                        }
                    }
                    EStatChangeType.Buff, EStatChangeType.Debuff, EStatChangeType.Restrict -> info.result = EResult.HIT
                    EStatChangeType.Resource, EStatChangeType.Stat, EStatChangeType.System -> info.result = EResult.HIT
                    EStatChangeType.Healing -> info.result = EResult.HIT
                    // Gold steals only roll accuracy. Item steals roll only when the target has
                    // something in the slot named by arg; a failed roll or an empty slot leaves
                    // info.result as it was.
                    EStatChangeType.Steal -> if (info.arg == "Gold") {
                        if (Randomizer.static.isInPercent(info.accuracy, bundle("steal"))) {
                            info.result = EResult.HIT
                        }
                    } else {
                        val item = unit.inventory?.getSlot(info.arg)
                        if (item != null) {
                            if (Randomizer.static.isInPercent(info.accuracy, bundle("steal"))) {
                                info.result = EResult.HIT
                            }
                        }
                    }
                    EStatChangeType.Persuade -> if (Randomizer.static.isInPercent(info.accuracy, bundle("persuade"))) {
                        info.result = EResult.HIT
                    } else {
                        info.result = EResult.MISS
                    }
                    // With no item in the named slot, no roll is made and the result is left
                    // untouched.
                    EStatChangeType.BreakItem -> {
                        val item = unit.inventory?.getSlot(info.arg)
                        if (item != null) {
                            if (Randomizer.static.isInPercent(info.accuracy, bundle("break"))) {
                                info.result = EResult.HIT
                            } else {
                                info.result = EResult.MISS
                            }
                        }
                    }
                    EStatChangeType.Push -> info.result = EResult.HIT
                    else -> { }
                }
            }

            // Non-characters are always hit
            if (unit?.unitType != EUnitType.CHAR) info.result = EResult.HIT

            // The log entry is written before the result is applied, so it has the rolled amount
            // but not the later graze, resist or crit adjustments.
            LogManager.addLog(info, unit)
            if (unit != null) {
                when (info.result) {
                    EResult.MISS -> {
                        // Show some text
                        if (unit.view is UnitView) (unit.view as UnitView).showMessage(I18NManager.getBundle("missed"))
                        // A miss shows a message and queues the same dodge command that a real
                        // dodge queues.
                        cm.addDerivedCommand(CDodge(unit, caster, info))
                        caster?.onNotHit(unit, info)
                    }
                    EResult.DODGED -> {
                        cm.addDerivedCommand(CDodge(unit, caster, info))
                        caster?.onNotHit(unit, info)
                    }
                    EResult.GUARD -> {
                        cm.addDerivedCommand(CGuard(unit, caster, true, info))
                        caster?.onNotHit(unit, info)
                    }
                    // GRAZED and RESISTED take this branch too, so they apply their reduced damage
                    // here.
                    EResult.HIT, EResult.GRAZED, EResult.RESISTED, EResult.CRIT -> {
                        caster?.onAct(model, info, false, cm.currentTargetData)
                        // Can be canceled in onAct()
                        if (info.result == EResult.CANCELED) return
                        if (info.result == EResult.RESISTED) unit.showMessage(I18NManager.getBundle("resisted"))
                        // Apply changes
                        floor?.onHit(caster, unit, floor, info)
                        // Tells the command manager that at least one target was affected.
                        cm.hit = true
                        when (info.statChangeType) {
                            EStatChangeType.Resource ->{
                                val party = unit.party
                                when (info.arg) {
                                    "Duration" -> {
                                        val perk = unit.findPerk { it is TimeLimit }
                                        // Adds 2 to the target's TimeLimit perk, whatever the
                                        // amount; nothing happens if the unit has no such perk.
                                        if (perk != null) perk.duration += 2
                                    }
                                    "Mana" -> if (party != null) {
                                        statBefore = party.mana
                                        party.mana += info.amount
                                    }
                                    "Rage" -> if (party != null) {
                                        statBefore = party.rage
                                        party.rage += info.amount
                                    }
                                    "Soul" -> if (party != null) {
                                        statBefore = party.soul
                                        party.soul += info.amount
                                    }
                                    "AP" -> {
                                        statBefore = unit.get(EStat.AP)
                                        unit.increaseAP(info.amount)
                                        // A unit drained to 0 AP or below is marked DONE, but only
                                        // after the current command through afterCommandQueue.
                                        if (unit.get(EStat.AP) <= 0 && !unit.isDead) cm.afterCommandQueue.add(CUnitStateChange(unit, EUnitState.DONE))
                                    }
                                }
                            }
                            EStatChangeType.Healing -> {
                                statBefore = unit.get(EStat.HP)
                                // Only characters are healed; statBefore is still recorded for
                                // every type.
                                if (unit.unitType == EUnitType.CHAR) unit.heal(info.amount)
                            }
                            EStatChangeType.Damaging -> {
                                var critStat = if (casterUnit != null) casterUnit.getStat(EStat.CRIT_MAG) else null
                                // The caster's CRIT_MAG base becomes the weapon's CritMag mod, or
                                // 150 without one. Note that this is written to the stat even when
                                // no crit happens.
                                val crit = weaponUse?.equipModOwner?.mods?.get(EEquipStat.CritMag)?.value() ?: 150
                                if (critStat != null) critStat.setBase(crit)
                                // Use weapon effect
                                if (casterUnit != null && weaponUse != null && weaponUse.equipPerks != null) {
                                    for (perk in weaponUse.equipPerks!!) {
                                        perk.onWeaponHit(casterUnit, unit, info, Global.cm.currentTargetData?.targetList?.filter { it.isTarget && it.model.content != null }?.map { it.model })
                                    }
                                }
                                statBefore = unit.get(EStat.HP)
                                // Damage changes apply only to characters, and exactly one
                                // applies: graze halves (15 becomes 7), resist thirds (10 becomes
                                // 3), and the crit roll happens only if neither applied.
                                if (unit.unitType == EUnitType.CHAR) {
                                    // Grazed, resisted or critical damage
                                    when {
                                        info.result == EResult.GRAZED -> info.amount = (info.amount / 2f).toInt()
                                        info.result == EResult.RESISTED -> info.amount = (info.amount / 3f).toInt()
                                        !noCrit && info.crit > 0 -> {
                                            if (Randomizer.static.isInPercent(info.crit, bundle("crit"))) {
                                                critHit = true
                                                info.result = EResult.CRIT
                                                val critMult = if (critStat != null) critStat.computeStat() else 150
                                                // For example 20 damage with a computed multiplier
                                                // of 150 gives 20 * 150 * 0.01 = 30.
                                                info.amount = (info.amount * critMult * 0.01f).toInt()
                                            }
                                        }
                                    }
                                }
                                // Apply damage
                                if (info.dmgType != EDmgType.Blight || unit !is ObstacleModel) unit.damage(info.amount)

                                // Rolling obstacles are pushed when damaged
                                if (info.amount > 0 && info.dmgType != EDmgType.Blight && unit is ObstacleModel) if (unit.roll && casterUnit != null) if (unit.hp > 0) cm.addDerivedCommand(CPush(unit, casterUnit, casterUnit.dirTo(unit), false, 25, true))


                                // Set HP to 0 for demolishing
                                if (info.amount > 0 && info.arg == "demolish") if (unit is ObstacleModel) unit.hp = 0

                                // Self-damage does not overwrite the recorded attacker.
                                if (casterUnit != null && unit != casterUnit) unit.attacker = casterUnit
                                // Status effects on hit
                                if (info.result != null && info.result!!.hit()) {
                                    if (info.dmgType == EDmgType.Blight) {
                                        // backupInfo exists only when the original info was Blight
                                        // with a positive duration.
                                        if (backupInfo != null) {
                                            // Apply poison
                                            if (info.duration > 0 && (info.amount > 0 || backupInfo.amountType != AbilityInfoStatChangeInfo.EAmountType.Absolute)) {
                                                if (unit.unitType == EUnitType.CHAR) {
                                                    // Poison ticks use half the original values, rounded
                                                    // up: 7 gives 4, and 1 stays 1. The percent is
                                                    // halved the same way but without a floor of 1.
                                                    backupInfo.amount = Math.max((backupInfo.amount + 1) / 2, 1)
                                                    backupInfo.amountMax = Math.max((backupInfo.amountMax + 1) / 2, 1)
                                                    backupInfo.amountPercent = (backupInfo.amountPercent + 1) / 2
                                                    backupInfo.arg = null
                                                    // With a duration of 0, this info no longer meets
                                                    // the Blight-with-duration check at the top of
                                                    // applyModelChange.
                                                    backupInfo.duration = 0
                                                    val poisoned = Poisoned(backupInfo, info.duration)
                                                    poisoned.caster = casterUnit
                                                    unit.addPerk(poisoned, 999)
                                                }
                                            }
                                            // The poisoning achievement stat counts only when the
                                            // caster's party allows achievements and the target is
                                            // not in the player party.
                                            if (casterUnit != null && casterUnit.party != null && casterUnit.party!!.isAchPossible) if (unit.party?.partyType !== Party.EPartyType.Player) Global.ac?.addStat(Achievements.ACHSTAT.N_POISONING)
                                        }
                                    }


                                    if (info.dmgType == EDmgType.Ice) {
                                        if (unit.unitType != EUnitType.OBS_INDEST) // Frost bite
                                            // Frost bite needs a cold room, water under the
                                            // target, or an existing FrostBite perk, and never
                                            // hits indestructible obstacles.
                                            if (mc.currentRoom?.temperature === Room.ETemperature.Cold || waterTerrain is WaterPuddleTerrain || waterTerrain is WaterTerrain || unit.perks?.firstOrNull { it is FrostBite } != null) unit.addPerk(FrostBite().apply { duration = 2 })
                                    } else if (info.dmgType == EDmgType.Dark)
                                        if (unit.unitType == EUnitType.CHAR) unit.addPerk("Scared", 1, 2)
                                }


                                // Handle death
                                if (unit.unitType !== EUnitType.OBS_INDEST && unit.unitType !== EUnitType.DEVICE) {
                                    // Blight alone does not kill unless the caster has
                                    // ToxicologyMaster. Other lethal hits go on to death checks;
                                    // non-lethal ones check for panic instead.
                                    if (info.amount > 0 && unit.getHP() <= 0 && (info.dmgType != EDmgType.Blight || casterUnit != null && casterUnit.hasPerk("ToxicologyMaster"))) {
                                        if (unit.isPlayerMember() && !unit.summonedType.equalsAmong(ESummonType.Summon)) {
                                            // Player members that are not summons first get one
                                            // death's door, if the difficulty has it.
                                            if (!unit.deathsDoor && Difficulty.has(Difficulty.EDifficultyElt.DeathDoor)) {// Death's door
                                                unit.deathsDoor = true
                                                unit.activateAndAddToCM()
                                            } else if (!unit.activated && Global.mc.metaState === Environment.EMetaState.Battle) {// Death roll
                                                // The survival chance grows with luck: LCK 20 gives
                                                // 20 / 2 + 50 = 60 percent.
                                                val luckI = unit.get(EStat.LCK) / 2 + 50
                                                if (unit.tryToEndure() || Randomizer.static.isInPercent(luckI, bundle("death_roll"))) { // Survives
                                                    unit.showMessage(I18NManager.getBundle("endured"))
                                                } else {
                                                    // Report death before applying
                                                    var ability: Ability? = null
                                                    // Death info records the ability of the current
                                                    // target data, when there is one.
                                                    if (Global.cm.currentTargetData != null) ability = Global.cm.currentTargetData!!.ability
                                                    unit.addDeathInfo(casterUnit, ability, info)
                                                    unit.prepareAndApplyDead(info, caster)
                                                }
                                            }
                                        } else {
                                            // Enemies and summons die unless tryToEndure succeeds;
                                            // there is no luck roll.
                                            if (unit.tryToEndure()) {
                                                unit.showMessage(I18NManager.getBundle("endured"))
                                            } else {
                                                unit.prepareAndApplyDead(info, caster)
                                            }
                                        }
                                    } else {
                                        unit.checkAndApplyPanicked()
                                    }
                                }
                            }
                            EStatChangeType.Stat -> {
                                // Find the stat with the same name
                                val stat = EStat.values().firstOrNull { it.name == info.arg }
                                val duration = info.duration
                                if (stat != null) {
                                    if (duration > 0) {
                                        // Temporary status perk
                                        val pi = Global.assets.perkInfoMap["StatusEffectPerk"] as CustomPerk.PerkInfo?
                                        pi!!.infos?.get(0)?.statToChange = stat
                                        pi.infos?.get(0)?.add = info.amount
                                        val statusPerk: Perk? = if (pi != null) pi.createPerk(1, null) else null
                                        if (statusPerk != null) statusPerk.name = "StatusEffectPerk"
                                        if (statusPerk != null) statusPerk.duration = duration
                                        unit.addPerk(statusPerk)
                                    } else {
                                        // Without a duration, the change is permanent: it goes to
                                        // the base stat and the stat is flagged as changed.
                                        unit.getStat(stat)?.addBaseStat(info.amount)
                                        unit.getStat(stat)?.changed()
                                        // Show text
                                        unit.showMessage(stat.getShortName() + ": " + info.amount)
                                    }
                                }
                            }
                            EStatChangeType.BreakItem -> unit.breakItem(info.arg)
                            EStatChangeType.Steal -> if (info.arg == "Gold") {
                                // The amount becomes what was actually stolen, or 0 when the
                                // caster is not a unit; applyMotion shows this value.
                                info.amount = casterUnit?.stealGold(unit, info.amount) ?: 0
                            } else {
                                val item = unit.stealItem(info.arg)
                                if (item != null) {
                                    // The stolen item goes to the caster's party inventory, not to
                                    // the unit's own inventory.
                                    casterUnit?.party?.inventory?.set(item)
                                }
                            }
                            else -> { }
                        }

                        // Create a derived command
                        if (derivedCommand != null)
                            // Follow-up commands are created only in this hit branch, so misses,
                            // dodges and guards never create them.
                            cm.createDerivedCommandsFromInfo(model, derivedCommand!!)
                    }
                    else -> { }
                }
                // These hooks run for every result that reaches here, including misses and a
                // result left unset.
                caster?.afterAct(model, info)
                unit.afterHit(model, info)
                if (info.result != null && info.result!!.hit() && unit.unitType == EUnitType.CHAR) {
                    if (!noXp && casterUnit != null) {
                        val summoner = casterUnit.summoner
                        // Summons and familiars pass their XP weight to the summoner; explosive
                        // obstacles pass it to the first caster of the chain.
                        if (summoner != null && casterUnit.summonedType.equalsAmong(ESummonType.Summon, ESummonType.Familiar)) { // Summon
                            summoner.expWeight += 1f
                            LogManager.addLog(LogManager.ELogType.LOG_AddXPWeight, summoner, EStatChangeType.Summon, 1)
                        } else if (casterUnit.unitType == EUnitType.OBS_EXPLOSIVE) { // First participated unit
                            val firstCaster = Global.cm.firstCaster as? UnitModel
                            if (firstCaster != null) {
                                firstCaster.expWeight += 1f
                                LogManager.addLog(LogManager.ELogType.LOG_AddXPWeight, firstCaster, info.statChangeType, 1)
                            }
                        } else {
                            casterUnit.expWeight += 1f
                            LogManager.addLog(LogManager.ELogType.LOG_AddXPWeight, casterUnit, info.statChangeType, 1)
                        }
                    }
                }
                // Damaged characters give rage to their party
                if ((casterUnit == null || !casterUnit.isAlly(unit)) && info.statChangeType === EStatChangeType.Damaging && unit.unitType == EUnitType.CHAR) {
                    // Guarded hits still give 12 rage to the damaged character's party; only
                    // misses and dodges do not.
                    if (info.result !== EResult.MISS && info.result !== EResult.DODGED) {
                        val party = unit.party
                        if (party != null) party.rage += 12
                    }
                }
            }

            // Perk from info

            if (info.arg != null) {
                // This block runs for any result and even without a unit; only unit-targeted perks
                // wait for a hit.
                var slot: UnitInventory.EInventorySlots? = null
                var item: Model? = null
                // #MAIN_WEAPON resolves to the off hand when it holds a bow, and to the main hand
                // otherwise.
                if (info.args != null && info.args!!["slot"] == "#MAIN_WEAPON") { // Main weapon; a bow is held in the off hand
                    if (unit != null) {
                        item = unit.inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                        if (item is ItemModel && item.weaponType === ItemModel.EWeaponType.Bow)
                            slot = UnitInventory.EInventorySlots.GEAR_OFF_HAND
                        else
                            slot = UnitInventory.EInventorySlots.GEAR_MAIN_HAND
                    }
                } else {
                    slot = info.args?.get("slot")?.let { UnitInventory.EInventorySlots.valueOf(it) }
                }
                // With no slot, the perk goes on the target model itself; with a slot, it goes on
                // the item there, and an empty slot means no perk.
                item = if (slot != null) unit?.inventory?.get(slot) else model
                if (item != null) {
                    val perk: Perk?
                    if (info.arg == "#Custom") {
                        perk = Global.cm.currentTargetData?.ability?.getActiveCustomPerk()
                    } else {
                        // A positive amount sets the perk level; zero or negative amounts give
                        // level 1.
                        val perkLvl = if (info.amount > 0) info.amount else 1
                        perk = PerkGenerator.createPerk(info.arg, perkLvl)
                    }
                    if (perk != null) {
                        // Unit-targeted perks are only added on a hit
                        if (perk.targetType != Perk.ETargetType.EUnitTarget || info.result != null && info.result!!.hit()) {
                            if (info.duration > 0) perk.duration = info.duration
                            // The perk is added later by its own command, which also receives the
                            // rolled accuracy.
                            cm.addDerivedCommand(CAddPerk(item, caster, perk, info.accuracy))
                        }
                    }
                }
            }

            // Outside battle, an attacked neutral party becomes hostile or leaves the room
            if (Global.mc.metaState !== Environment.EMetaState.Battle) if (unit != null) if (unit.unitType == EUnitType.CHAR) if (info.statChangeType !== EStatChangeType.Healing) if (info.statChangeType !== EStatChangeType.Buff) if (info.statChangeType !== EStatChangeType.Persuade || info.result !== EResult.HIT) if (unit.party != Global.mc.playerParty) if (unit.party == null || !unit.party!!.hostile) if (unit.party?.partyType !== Party.EPartyType.Player) {
                val primaryQuest = Global.mc.currentRoom?.primaryQuest
                // With no primary quest, or with its primary party defeated, the target leaves
                // instead of fighting: its whole party if it has one, otherwise the unit alone.
                if (primaryQuest == null || primaryQuest.primaryParty == null || primaryQuest.primaryParty!!.checkDefeated()) {
                    // Leave room
                    if (!Global.noLeaveRoom) if (unit.party != null) unit.party!!.removeFromRoom(Global.mc.currentRoom) else unit.findExitAndLeaveRoom(Global.mc.currentRoom)
                } else {
                    var party = unit.party
                    val room = Global.mc.currentRoom
                    // A defense trap without a party is linked to the room's defender party.
                    if (party == null && room != null && room.defenseTraps?.contains(unit) == true) {
                        party = Global.mc.currentRoom?.parties?.firstOrNull { it.defender == true }
                    }
                    if (party != null) {
                        // Party becomes hostile
                        party.hostile = true
                        party.quest?.addFillerSurrenderRewards()
                        val currentRoom = Global.mc.currentRoom
                        if (currentRoom != null) {
                            // The room's battle condition is replaced by the quest's, even when
                            // that is null, and then the primary quest is removed.
                            val battleCondition = primaryQuest.battleCondition
                            if (battleCondition != null) battleCondition.opposingParty = party
                            currentRoom.battleCondition = battleCondition
                        }
                        primaryQuest.removeQuest()
                    }
                }
            }
        }

    }

    /**
     * Reads the results left by applyModelChange; it queues effects as derived commands and plays
     * sounds and view actions directly.
     */
    override fun applyMotion(cm: CommandManager) {
        var cShowEffect: CShowEffect? = null
        super.applyMotion(cm)
        val unit = this.unit
        val unitView = unit?.view as? UnitView
        // Set when the hit animation is played
        var hitShown = false
        if (unit != null) {
            // Type-specific effects are queued for every result, including misses; a steal or
            // break message appears only on a hit.
            when (info.statChangeType) {
                EStatChangeType.Damaging -> when (info.dmgType) {
                    EDmgType.Ice -> cShowEffect = CShowEffect("ice_hit", unit, null, Vector3(0f, 0f, 2f), 0f).apply { setLight(80f, "B") }
                    EDmgType.Lightning -> cShowEffect = CShowEffect("lightning_hit_large", unit, null, Vector3(0f, 0f, 2f), 0f).apply { setLight(80f, "B") }
                    EDmgType.Fire -> cShowEffect = CShowEffect("flame", unit, null, Vector3(0f, 0f, 2f), 0f).apply { setLight(80f, "R") }
                    EDmgType.Blight -> cShowEffect = CShowEffect("poison_hit", unit, null, Vector3(0f, 0f, 15f), 0f).apply { setLight(80f, "G") }
                    EDmgType.Dark -> cShowEffect = CShowEffect("dark_hit", unit, null, Vector3(0f, 0f, 15f), 0f).apply { setLight(80f, "P") }
                    EDmgType.Holy -> cShowEffect = CShowEffect("holy_hit", unit, null, Vector3(0f, 0f, 15f), 0f).apply { setLight(80f, "W") }
                    else -> { }
                }
                EStatChangeType.Steal -> if (info.result != null && info.result!!.hit()) {
                    if (info.arg == "Gold") {
                        if (info.amount > 0) unit.showMessage("G" + info.amount)
                    } else {
                        caster?.showMessage("Stole " + info.arg)
                        if (unit.view is UnitView) (unit.view as UnitView).updateViewUnits()
                    }
                }
                EStatChangeType.BreakItem -> if (info.result != null && info.result!!.hit()) {
                    unit.showMessage("${info.arg} is broken")
                    if (unit.view is UnitView) (unit.view as UnitView).updateViewUnits()
                }
                else -> { }
            }
            if (cShowEffect != null) cm.addDerivedCommand(cShowEffect)
        }
        val effectInfo = info.effectInfo
        if (effectInfo != null) {
            // The sub-effect uses the target as caster when there is none.
            val effectCommand = cm.createCommandFromSubInfo(effectInfo, model, caster ?: model, false)
            if (effectCommand != null) cm.addDerivedCommand(effectCommand)
        }
        // Hit feedback needs a hit, graze or resist, a UnitView, and a type other than System.
        if (unit != null && (info.result != null && info.result!!.hit() || info.result === EResult.GRAZED || info.result === EResult.RESISTED) && unitView != null && info.statChangeType !== EStatChangeType.System) {
            val casterUnit = caster as? UnitModel
            val weaponType = if (casterUnit != null) casterUnit.getWeaponType(info.amountType) else null
            // Hit effect and animation
            if (info.isPhysicalAttack() || info.dmgType == EDmgType.Force) {
                if (critHit) cm.addDerivedCommand(CScreenFlicker())
                val large = weaponType != null && weaponType.equalsAmong(ItemModel.EWeaponType.Sword, ItemModel.EWeaponType.Axe, ItemModel.EWeaponType.Spear)
                // Hit effect
                val effectf = CShowEffect(
                        if (info.result != null && info.result!!.hit()) (if (large) (if (critHit) "slash_hit_effect_big" else "slash_hit_effect") else if (critHit) "hit_effect_big" else "hit_effect")
                        else "hit_effect_small",
                        unit.floor() ?: unit, null, Vector3(0f, 0f, 14f), 0f)
                effectf.dir = caster?.pos?.directionTo(unit.pos)
                // Only large-weapon effects get a random rotation, from 0 to 360 degrees.
                if (large) effectf.rotation = Randomizer.static.nextFloatFromTo(0f, 360f)
                cm.addDerivedCommand(*arrayOf<Command>(effectf))
            }
            // Collision damage replaces all the per-type feedback below with one sound, the damage
            // number and a shake.
            if (colliedDamage) {
                SoundManager.playSoundRandomPitch("sound_hit2.wav")
                if (info.amount > 0 && unit.unitType == EUnitType.CHAR) unitView.showMessage(info.amount.toString()) // Shows damage points
                if (screenShake) Global.vc.screenShake() else Global.vc.screenShakeLittle() // Screen shake
                hitShown = true
            } else when (info.statChangeType) {
                EStatChangeType.Damaging -> {
                    if (info.isPhysicalAttack() || info.dmgType == EDmgType.Force) {
                        if (info.result === EResult.GRAZED) { // Grazed shows text and soft hit
                            Global.vc.screenShakeSubtle()
                            unitView.showMessage(I18NManager.getBundle("grazed"))
                            SoundManager.playSoundRandomPitch("sound_hit.wav")

                        } else { // Other effects
                            if (critHit) { // Shows critical
                                unitView.showMessage(I18NManager.getBundle("critical"))
                                Global.vc.screenShake()
                                if (weaponType != null && weaponType.equalsAmong(ItemModel.EWeaponType.Bow, ItemModel.EWeaponType.Sword, ItemModel.EWeaponType.Axe, ItemModel.EWeaponType.Spear))
                                    SoundManager.playSoundRandomPitchLoud("sword_slash.wav")
                                else
                                    SoundManager.playSoundRandomPitchLoud("sound_hit2.wav")
                            } else {
                                Global.vc.screenShakeLittle()
                                if (weaponType != null && weaponType.equalsAmong(ItemModel.EWeaponType.Bow, ItemModel.EWeaponType.Sword, ItemModel.EWeaponType.Axe, ItemModel.EWeaponType.Spear))
                                    SoundManager.playSoundRandomPitch("sword_slash.wav")
                                else
                                    SoundManager.playSoundRandomPitch("sound_hit2.wav")
                            }
                        }
                        if (info.amount > 0 && unit.unitType == EUnitType.CHAR) unitView.showMessage(info.amount.toString()) // Shows damage points
                        val cmodel = caster ?: model
                        // Knockback points from the caster, or from the model itself, toward the
                        // unit, scaled to 6 units. The view moves out and back over 0.1 seconds
                        // each way, only for characters on a hit.
                        var kVect = cmodel.dirTo(unit).toDir().toVector2() ?: Vector2(0f, 0f)
                        kVect = kVect.times(6)
                        if (unit.unitType == EUnitType.CHAR) // Backlash disabled for the non-heroes
                            if (info.result != null && info.result!!.hit()) {
                                val uView = if (unit.view is UnitView) unit.view as UnitView? else null
                                if (uView != null) {
                                    // Backlash
                                    uView.addAction(
                                            Actions.moveBy(kVect.x, kVect.y, 0.1f).then(Actions.moveBy(-1 * kVect.x, -1 * kVect.y, 0.1f)))
                                }
                            }
                        hitShown = true
                    } else if (info.isMagicalAttack()) {
                        if (info.amount > 0 && unit.unitType == EUnitType.CHAR) unitView.showMessage(info.amount.toString()) // Shows damage points
                        when (info.dmgType) {
                            EDmgType.Ice -> SoundManager.playSoundRandomPitch("sword_hit.wav")
                            EDmgType.Fire -> SoundManager.playSoundRandomPitch("fire_hit.wav")
                            EDmgType.Lightning -> SoundManager.playSoundRandomPitch("zap_sound.wav")
                            EDmgType.Blight -> SoundManager.playSoundRandomPitch("splatter.wav")
                            EDmgType.Dark -> SoundManager.playSoundRandomPitch("dark_magic.wav")
                            EDmgType.Holy -> SoundManager.playSoundRandomPitch("ice_magic.wav")
                            else -> { }
                        }
                        Global.vc.screenShakeMagic(info.dmgType, info.result)
                        hitShown = true
                    }
                }
                else -> {
                }
            }
            // The command reports done before the hit animation is queued, so the animation plays
            // on while later commands run.
            onCommandDone()
            // Hit animation
            if (hitShown) {
                val currentTargetData = Global.cm.currentTargetData
                if (unit.unitType == EUnitType.CHAR) if (currentTargetData != null) {
                    // Records the damaged unit on the current ability, creating the set the first
                    // time.
                    if (currentTargetData.ability.damagedUnits == null) currentTargetData.ability.damagedUnits = HashSet()
                    currentTargetData.ability.damagedUnits?.add(unit)

                }
                unitView.tint = true
                // The tint lasts 0.15 seconds, and the unit UI moves to the hit layer for about
                // 0.8 seconds before it returns to the character layer, unless the UI is hidden.
                unitView += unitView.playAnimAction(EAnim.HIT, true) along (Actions.delay(0.15f) then ExtActions.execute { unitView.tint = false }) along (ExtActions.execute { if (!Global.hideUI) unitView.ui?.let { Global.vc.hitUIGroup.addActor(it) } } then Actions.delay(0.8f) then ExtActions.execute { if (!Global.hideUI) unitView.ui?.let { Global.vc.charUIGroup.addActor(it) } })
            }
            // The caster's onSuccess runs only when the hit feedback branch was taken.
            caster?.onSuccess(unit, info)
        } else
            onCommandDone()
    }

    /**
     * Runs the base undo and then returns false.
     */
    override fun undo(): Boolean {
        super.undo()
        return false
    }

    override fun reset() {}

    init {
        // hasMotion is already true from its declaration and is set again here.
        hasMotion = true
        this.model = model
        this.covered = covered
        this.caster = caster
        this.info = info
        this.derivedCommand = derivedCommand

        colliedDamage = collied
    }
}
