/*
 * Creates a unit for an ability. It can put a corpse or scrap item on an empty floor, set a device
 * into the room, place a unit at or near the destination, or swap a unit in for the caster as a
 * substitute. applyModelChange does all model work: it reads the ability from the command
 * manager's current target data, resolves the unit name and level from the StatChangeInfo, applies
 * the summon limit and onlyOne rule, records the unit in the ability's summoned list and the
 * caster's party, and may queue a derived twin command. applyMotion and undo only re-sync the
 * created model's view, and only when applied is true.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.utils.SnapshotArray
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.getBounded
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.perks.TimeLimit
import com.jalnetor.game.perks.passivePerk.Subtitute
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.stats.EStat
import kotlin.math.max

/**
 * A null unitName leaves the name empty, so it is resolved from info's arg. dest gives the target
 * coordinates and may be reassigned to a nearby empty floor.
 */
class CCreateUnit(unitName: String?, var dest: Model, var caster: UnitModel? = null, var info: StatChangeInfo? = null) : Command() {
    public override var name: String = "Create Unit"
    override val hasMotion: Boolean = true
    /**
     * The default true only holds without info; with info the "dieWhenSummonerIsDead" arg decides
     * and defaults to false.
     */
    var dieWhenSummonerIsDead: Boolean = true

    override fun reset() {
    }

    /**
     * Assigned at the start of applyModelChange from dest's xx, yy and topHeight; reading it
     * before that throws.
     */
    lateinit var to: ModelPosition
    var toFloor: FloorModel? = null
    var duration = 0

    /**
     * True only when the unit was actually placed; it gates the log entry and the view syncing in
     * applyMotion and undo.
     */
    var applied: Boolean = false
    /**
     * Only ever copied into the twin here; when true the unit replaces the caster and is kept out
     * of the summoned list.
     */
    var substitute = false

    var level = 1
    /**
     * Marks a derived twin so it never spawns another twin.
     */
    var cloneUnit = false
    var unitName: String = ""

    var model: UnitModel? = null
    var summon: Boolean = false
    /**
     * With info present this becomes true unless the "deadAfterBattle" arg says otherwise.
     */
    var deadAfterBattle = false

    var onlyOne = false

    /**
     * When true, the caster's LVL stat is added to info.amount in the level formula.
     */
    @VersionFieldSerializer.Since(260328)
    var levelToCaster = false

    @VersionFieldSerializer.Since(260905)
    var setRelativeHP = false
    /**
     * Recomputed on every apply; null means no cap on summoned units.
     */
    var summonLimit: Int? = null

    init {
        if (unitName != null) {
            this.unitName = unitName
        }
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        val info = info
        // The clone created by IdenticalTwins gets its own copy of the info
        val infoCopy = info?.copy()
        val data: TargetData? = cm.currentTargetData
        val ability: Ability? = data?.ability

        val summonLimitForLevel = ability?.info?.summonLimitForLevel
        summonLimit =
            if (ability != null && summonLimitForLevel != null) {
            // Indexed by ability level minus one, so an ability at level 3 reads entry 2.
            summonLimitForLevel.getBounded(ability.level - 1)
        } else {
            null
        }

        to = ModelPosition(dest.xx, dest.yy, dest.topHeight)
        toFloor = mc.currentRoom?.get(to)

        // The name comes from info.arg, then the "name" arg, then the conditional arg for dest.
        var arg: String? = info?.arg
        if (arg == null) {
            arg = (info?.args?.getOrNull("name") ?: info?.getArgFromConditional(dest))
        }
        // "a|b|c" picks one of the listed units at random
        if (arg?.contains('|') == true) {
            arg = arg.split('|')?.getRandom() ?: ""
        }
        // The resolved name is written into both info and its copy, so a random "a|b" choice is
        // made once and the twin summons the same unit.
        info?.arg = arg
        infoCopy?.arg = arg

        if (info != null) {
            caster?.beforeAct(null, toFloor, info)
        }
        // A name passed to the constructor takes precedence over the resolved arg.
        if (unitName == "") {
            unitName = info?.arg ?: ""
        }
        if (info != null) {
            // For example, amount 2 plus caster LVL 5 with levelToCaster gives level 7, and amount
            // 0 without it gives 1. A null caster adds 0.
            level = max(info.amount + if (levelToCaster) caster?.get(EStat.LVL) ?: 0 else 0, 1)
            summon = info.args?.get("summoned")?.toBoolean() ?: false
            deadAfterBattle = info.args?.get("deadAfterBattle")?.toBoolean() ?: true
            onlyOne = info.args?.get("onlyOne")?.toBoolean() ?: false
            dieWhenSummonerIsDead = info.args?.get("dieWhenSummonerIsDead")?.toBoolean() ?: false
            duration = info.duration
        }
        // Corpse and scrap need an existing floor with no item on it; otherwise applied stays
        // false. Both skip the summon limit and state handling.
        if (unitName == "corpse") {
            if (toFloor != null && toFloor?.itemModel == null) {
                model = UnitGenerator.set("corpse", toFloor)
                applied = model != null
            }
        } else if (unitName == "scrap") {
            if (toFloor != null && toFloor?.itemModel == null) {
                model = UnitGenerator.set("scrap", toFloor)
                applied = model != null
            }
        } else {
            ability?.removeIgnoreAmongSummoned()
            val summoned = ability?.summoned
            // With a limit of 2 and two units already summoned, the method returns before creating
            // anything, so nothing is logged.
            if (summonLimit != null && summonLimit!! <= (summoned?.size ?: 0)) {
                applied = false
                return
            }

            // onlyOne kills the unit at index 0, then removes it from its party and from the
            // summoned list, before the new unit is made.
            if (onlyOne) {
                if (summoned != null && summoned.size > 0) {
                    val model = summoned[0]
                    model.kill()
                    model.party?.removeMember(model)
                    summoned.removeValue(model, true)
                }
            }

            model = UnitGenerator.createUnit(unitName, level)
            if (model != null) {
                model!!.modelDir = caster?.modelDir ?: ModelDir.SOUTH
                if (model is DeviceModel) {
                    // Devices skip all summon, party and placement logic; applied is the result of
                    // setDevice and is false when there is no floor.
                    if (toFloor != null) applied = mc.currentRoom?.setDevice(model as DeviceModel, toFloor!!)?: false
                } else {
                    if (summon) {
                        model!!.summonedType = ESummonType.Summon
                        model!!.summoner = caster
                        model!!.setAP(0)
                        model!!.controlled = EControlled.AI
                        model!!.dieWhenSummonerIsDead = dieWhenSummonerIsDead

                        if ((model!!.isInCategory(EUnitCategory.Beast) || model!!.isInCategory(EUnitCategory.Plant)) && caster != null && caster!!.party != null && caster!!.party!!.isAchPossible) {
                            Global.ac?.addStat(caster!!, Achievements.ACHSTAT.N_SUMMON_BEAST)
                        }
                    }
                    model!!.deadAfterBattle = deadAfterBattle
                    // The summoned list is created lazily. Substitutes are never added, so they do
                    // not count toward summonLimit.
                    if (cm.currentTargetData?.ability?.summoned == null) cm.currentTargetData?.ability?.summoned = SnapshotArray<UnitModel>(UnitModel::class.java)
                    if (!substitute) cm.currentTargetData?.ability?.summoned?.add(model!!)

                    if (summon) {
                        if (model!!.isInCategory(EUnitCategory.Unholy)) {
                            model!!.addPerk(PerkGenerator.createPerk("DecayingPresence"))
                        }

                        // The summon joins the party before placement; if placement fails, the
                        // block further down removes it again.
                        caster?.party?.addMember(model!!)
                    }

                    if (substitute) {
                        model!!.summoner = caster
                        model!!.addPerk(Subtitute().apply {
                            setRelativeHP = this@CCreateUnit.setRelativeHP
                        })
                        // applied follows the result of the caster's replace call.
                        if (caster?.replace(model!!) == true) {
                            applied = true
                        } else {
                            applied = false
                        }
                    } else {
                        // An occupied dest falls back to the first empty floor found from dest's
                        // coordinates. dest is reassigned, so the log and twin use the new spot.
                        if (dest.content == null) {
                            applied = model!!.setUnit(dest.pos) == true
                        } else {
                            val emptyCoordList =
                                Global.mc.currentRoom?.getEmptyFloorsFrom(dest.xx, dest.yy)
                            val selected = emptyCoordList?.getOrNull(0)
                            if (selected != null) {
                                dest = selected
                                applied = model!!.setUnit(dest.pos) == true
                            } else {
                                applied = false
                            }
                        }

                        if (summon && !cloneUnit && caster?.hasPerk("IdenticalTwins") == true && !model!!.isInCategory(EUnitCategory.Machinary) && !substitute) {
                            // A twin is queued only when at most one entry in the target list is
                            // flagged isTarget.
                            val enemyCntOnDest = cm.currentTargetData?.targetList?.count { it.isTarget} ?: 0
                            // Because infoCopy is non-null here, the twin's own applyModelChange
                            // recomputes level, summon, deadAfterBattle, onlyOne and duration from
                            // it. The copied levelToCaster, substitute, setRelativeHP and
                            // cloneUnit still take effect.
                            if (enemyCntOnDest <= 1) cm.addDerivedCommand(CCreateUnit(null, dest, caster, infoCopy).apply {
                                level = this@CCreateUnit.level
                                levelToCaster = this@CCreateUnit.levelToCaster
                                summon = this@CCreateUnit.summon
                                deadAfterBattle = this@CCreateUnit.deadAfterBattle
                                onlyOne = this@CCreateUnit.onlyOne
                                substitute = this@CCreateUnit.substitute
                                setRelativeHP = this@CCreateUnit.setRelativeHP
                                duration = this@CCreateUnit.duration
                                cloneUnit = true
                            })
                        }
                    }

                    if (summon) {
                        if (!applied && caster != null) {
                            caster!!.party?.removeMember(model!!, false)
                        }
                    }

                    // A positive duration attaches a TimeLimit perk with that many turns; 0 adds
                    // none.
                    if (duration > 0) {
                        model!!.addPerk(TimeLimit(duration))
                    }

                    if (caster != null && info != null) {
                        // afterAct runs before heal, so the heal applies to the unit after the
                        // caster's after-act effects.
                        caster!!.afterAct(model!!, info)
                        model!!.heal()

                        if (setRelativeHP) {
                            model!!.learnSkill("restore_shape", showInfo = false)
                            // HP scales with the caster's HP ratio using integer math: caster 30
                            // of 60 HP and model MAXHP 40 give 30*40/60 = 20.
                            model!!.setHPAbsolute(caster!!.get(EStat.HP) * model!!.get(EStat.MAXHP) / caster!!.get(EStat.MAXHP))
                            // The caster's AP is clamped into 0..model MAXAP, so caster AP 7
                            // against model MAXAP 5 gives 5.
                            model!!.setAP(caster!!.get(EStat.AP).coerceIn(0, model!!.get(EStat.MAXAP)))
                        }
                    }
                }
                cm.modelsChanged.add(model!!)

                // A substitute is left ACTIVE in the caster's place; every other created unit is
                // marked DONE.
                if(substitute) {
                    model!!.state = EUnitState.ACTIVE
                } else {
                    model!!.state = EUnitState.DONE
                }
            }
        }
        // Only a placed unit is logged, using dest's coordinates after any fallback move.
        if (applied && model != null) {
            LogManager.addLog(LogManager.ELogType.LOG_CreateUnit, model, dest.coord)
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        if (applied) {
            model?.matchView()
        }
        // onCommandDone runs whether or not the unit was applied.
        onCommandDone()
    }

    override fun undo(): Boolean {
        super.undo()
        if (applied) {
            // undo only re-matches the existing view when applied, and returns false regardless of
            // the super call.
            model?.view?.match()
        }
        return false
    }
}
