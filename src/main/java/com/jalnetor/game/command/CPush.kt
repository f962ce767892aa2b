/*
 * Pushes a unit one tile in a direction and works out whether it slides, collides, drops into a
 * pit or gets thrown aside, then animates that outcome. applyModelChange fills result, from/to and
 * the floors, and queues follow-up commands (damage, chained pushes, throws, pit placement) on the
 * CommandManager. applyMotion later reads those same fields to pick an animation, and every branch
 * ends in onCommandDone. The unit's containerPushed list carries the trail of spots across chained
 * pushes so that a loop can be detected. The companion builds the damage templates and scales them
 * by the caster's COLLIED_MAG.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.PitModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView
import java.util.LinkedList
import ktx.actors.plusAssign
import ktx.actors.then
import ktx.math.plus
import ktx.math.times

/**
 * derived marks a follow-up push that keeps the existing containerPushed trail instead of
 * resetting it. length is the number of tiles still to travel. demolish tags any collision damage
 * with a "demolish" arg.
 */
class CPush(
    var model: Model, var caster: Model?, var dir: ModelDir, var derived: Boolean = false,
    var length: Int = 1, var demolish: Boolean = false
) : Command() {
    /**
     * Collied means the push was blocked and the unit only bumps. Nothing means no movement at
     * all, either because the unit can't be pushed or because the push was turned into a throw.
     */
    enum class EPushResult {
        Pushed, Collied, PushedToPit, Nothing
    }

    override var name = "Push"
    /**
     * Resolved from model in applyModelChange. While it is null, both phases do nothing beyond
     * finishing the command.
     */
    var unit: UnitModel? = null
    /**
     * from and to are set only when unit is non-null, and applyMotion reads them only under that
     * same condition.
     */
    lateinit var from: ModelPosition
    lateinit var to: ModelPosition
    var fromFloor: FloorModel? = null
    var toFloor: FloorModel? = null
    var result = EPushResult.Nothing
    /**
     * Top height of the target minus the top height of what the unit stands on. A negative value
     * means a drop.
     */
    var dHeight: Height? = null
    /**
     * Decides result by comparing the target tile with the unit's footing, mutates the room for
     * real moves, and queues all side effects as derived or later commands.
     */
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        val casterUnit: UnitModel?
        casterUnit = if (caster != null) caster!!.unit() else null
        unit = model.unit()
        if (unit != null) {
            from = ModelPosition(unit!!.pos)
            fromFloor = unit!!.floor()
            // Only the neighbouring tile for now. On a successful push it is rebuilt with the
            // destination's top height.
            to = unit!!.pos.plus(dir)
        }
        if (unit != null) {
            // Indestructible obstacles, devices and units restricted from being pushed end as
            // Nothing, and no commands are queued for them.
            if (unit!!.unitType == EUnitType.OBS_INDEST || unit!!.unitType == EUnitType.DEVICE || unit!!.isRestricted(
                    UnitModel.ERestrictType.CannotBePushed
                )
            ) {
                result = EPushResult.Nothing
            } else {
                // below is the unit's footing; within is whatever the room holds at the target
                // coordinate.
                val below = unit!!.below()
                val within = mc.currentRoom?.get(to)
                // A fresh push clears the trail and seeds it with the starting floor. Derived
                // pushes keep appending, so a chain can notice it has come back to a spot.
                if (!derived) {
                    if (unit!!.containerPushed == null) {
                        unit!!.containerPushed = LinkedList()
                    } else {
                        unit!!.containerPushed?.clear()
                    }
                    if (fromFloor != null) {
                        unit!!.containerPushed?.add(fromFloor!!)
                    }
                }
                var destination: Model? = null
                var collider: Model? = null
                // If either the footing or the target is missing, result stays Nothing and
                // destination stays null.
                if (below != null && within != null) {
                    if (within is PitModel) {
                        toFloor = within
                        result = EPushResult.PushedToPit
                        if (fromFloor != null) {
                            // The unit is detached whether it sits directly on the floor or one
                            // level up, on top of the floor's content.
                            if (fromFloor!!.content == unit) {
                                fromFloor!!.content = null
                                unit!!.onRoom = false
                            } else if (fromFloor!!.content?.content == unit) {
                                fromFloor!!.content?.content = null
                                unit!!.onRoom = false
                            }

                            // Special case for characters falling into pit
                            if (unit!!.unitType == EUnitType.CHAR) {
                                // Spike pits queue the damage as a derived command and schedule
                                // the placement with runAfter. Other pits schedule placement first
                                // and then damage, both with runAfter.
                                if (within.pitType == FloorModel.EPitType.SpikePit) {
                                    val fallingDmg = CStatChange(unit!!, null, pitInfo.copy(), true)
                                    fallingDmg.unGuardable = true
                                    cm.addDerivedCommand(fallingDmg)
                                    val end = CSetUnitOrNear(unit!!, within.coord)
                                    cm.runAfter(end)
                                }else{
                                    val end = CSetUnitOrNear(unit!!, within.coord)
                                    cm.runAfter(end)
                                    val fallingDmg = CStatChange(unit!!, null, pitInfo.copy(), true)
                                    fallingDmg.unGuardable = true
                                    cm.runAfter(fallingDmg)
                                }
                            }
                        }
                        destination = null
                    } else {
                        // Example: target top 2, footing top 1 gives dHeight 1, which is above 0,
                        // so the taller tile itself is the collider and the push is blocked.
                        dHeight = within!!.topHeight.minus(below.topHeight)
                        if (dHeight != null) {
                            if (dHeight!! > 0f) {
                                result = EPushResult.Collied
                                collider = within
                                destination = collider
                            } else if (dHeight!!.h == 0f) {
                                collider = within.content
                                if (collider != null) {
                                    result = EPushResult.Collied
                                } else {
                                    result = EPushResult.Pushed
                                    destination = within
                                    collider = null
                                }
                            } else { // dHeight < 0
                                // Dropping onto an occupied lower tile: if the occupant is taller
                                // than the unit's footing, the push collides. If not, the unit
                                // lands on top of the occupant and dHeight is measured to it.
                                // Example: footing 3, floor 1, crate top 2 gives a push with
                                // dHeight -1.
                                collider = within.content
                                if (collider != null) {
                                    if (collider.topHeight > below.topHeight) {
                                        result = EPushResult.Collied
                                    } else {
                                        result = EPushResult.Pushed
                                        dHeight = collider.topHeight.minus(below.topHeight)
                                    }
                                    destination = collider
                                } else {
                                    result = EPushResult.Pushed
                                    destination = within
                                    collider = null
                                }
                            }
                        }
                    }
                }

                // a unit pushed back onto a spot it already passed is thrown to a free floor instead
                if (result != EPushResult.PushedToPit && destination != null
                    && unit!!.containerPushed?.any { m -> m.coord == destination!!.coord } == true
                ) {
                    // The move is cancelled, and the trail is cleared so the throw starts a fresh
                    // history. The unit is thrown to an empty floor found from its starting cell.
                    result = EPushResult.Nothing
                    unit!!.containerPushed?.clear()
                    val throwLocation =
                        Global.mc.currentRoom?.getEmptyFloorToThrow(from.xx, from.yy)
                    if (throwLocation != null) {
                        val throwCommand = CThrow(unit!!, caster, throwLocation.pos)
                        cm.addDerivedCommand(throwCommand)
                    }
                } else if (destination != null) {
                    // Records the spot the unit is about to occupy, so that later pushes in the
                    // chain can detect returning to it.
                    unit!!.containerPushed?.add(destination)
                } else if (result != EPushResult.PushedToPit && below !is FloorModel
                    && unit!!.containerPushed?.any { m: Model -> m.coord == fromFloor?.coord } == true
                ) {
                    // Same fallback for a unit with nowhere to go that stands on something other
                    // than a floor and whose starting floor is already in the trail.
                    result = EPushResult.Nothing
                    unit!!.containerPushed?.clear()
                    val throwLocation =
                        Global.mc.currentRoom?.getEmptyFloorToThrow(from.xx, from.yy)
                    if (throwLocation != null) {
                        val throwCommand = CThrow(unit!!, caster, throwLocation.pos)
                        cm.addDerivedCommand(throwCommand)
                    }
                }
                if (result == EPushResult.Pushed && destination != null) {
                    // Pushing any unit outside the player's party turns its party hostile.
                    if (unit!!.party?.partyType != Party.EPartyType.Player) {
                        unit!!.party?.hostile = true
                    }
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                        Gdx.app.debug("DEBUG", unit!!.pos.toString() + " Pushed to -> " + destination.pos)
                    }
                    // The destination's top height becomes the target z, so the motion lands at
                    // the right level on a floor or on top of another model.
                    to = ModelPosition(destination.pos.xx, destination.pos.yy, destination.topHeight)
                    toFloor = mc.currentRoom?.get(to)
                    // A null dHeight counts as level ground. The fall damage info is null when no
                    // damage applies.
                    val fallingDmgInfo = getFallDmgInfo(unit!!, collider, dHeight ?: Height(0f), casterUnit)
                    if (fallingDmgInfo != null) {
                        // Landing on a destructible unit damages both sides at once. The
                        // collider's damage is attributed to the pushed unit.
                        if (collider is UnitModel && collider.unitType != EUnitType.OBS_INDEST) {
                            val fallingDmg = CStatChange(unit!!, null, fallingDmgInfo, true)
                            fallingDmg.unGuardable = true
                            val colliedDmg = CStatChange(collider, unit!!, fallingDmgInfo.copy(), true)
                            colliedDmg.unGuardable = true
                            cm.addDerivedCommand(CParallel(fallingDmg, colliedDmg))
                        } else {
                            val fallingDmg = CStatChange(unit!!, null, fallingDmgInfo, true)
                            fallingDmg.unGuardable = true
                            cm.addDerivedCommand(fallingDmg)
                        }
                    }
                    // Landing on a non-floor model makes the unit that model's content. It then
                    // keeps sliding as a derived push with length - 1 if a tile exists beyond;
                    // otherwise it is thrown to the first empty floor counted from its new cell.
                    if (destination !is FloorModel) {
                        unit!!.removeFromRoom()
                        destination.content = unit
                        unit!!.pos = ModelPosition(to)
                        if (mc.currentRoom?.get(to.plus(dir)) != null) {
                            cm.addDerivedCommand(CPush(unit!!, caster, dir, true, length - 1, demolish))
                        } else {
                            val floorToThrow =
                                Global.mc.currentRoom?.getEmptyFloorsFrom(to.xx, to.yy)
                                    ?.getOrNull(0)
                            if (floorToThrow != null) {
                                val throwCommand = CThrow(unit!!, caster, floorToThrow.pos)
                                cm.addDerivedCommand(throwCommand)
                            }
                        }
                    } else {
                        // On a floor, any remaining length becomes a new non-derived push, which
                        // resets the trail. With length 3, pushes run with 2 and then 1, and the
                        // one with length 1 writes the log entry.
                        unit!!.setUnit((destination as FloorModel).pos)
                        if (length - 1 > 0) {
                            cm.addDerivedCommand(
                                CPush(
                                    unit!!,
                                    caster,
                                    dir,
                                    false,
                                    length - 1,
                                    demolish
                                )
                            )
                        } else {
                            LogManager.addLog(LogManager.ELogType.LOG_Push, caster, unit, destination)
                        }
                    }

                    // tell the modelController which models must be redrawn because of this command
                    cm.modelsChanged.add(unit!!)
                } else if (result == EPushResult.Collied && collider != null) {
                    // Both parties get their collision hooks before damage is queued.
                    unit!!.onUnitCollied(collider)
                    collider.onUnitCollied(unit!!)
                    val dmg = getColliedDmgInfo(unit!!, collider, casterUnit)
                    // A magnitude of 100 means no scaling. Only values above 100 trigger screen
                    // shake on the damage.
                    val mag = if (casterUnit != null) casterUnit.get(EStat.COLLIED_MAG) else 100
                    // Hitting a wall (a floor model as collider) damages only the pushed unit.
                    if (collider is FloorModel) {
                        val colliedDmg = CStatChange(unit!!, null, dmg, true)
                        colliedDmg.screenShake = mag > 100
                        colliedDmg.unGuardable = true
                        cm.addDerivedCommand(CParallel(colliedDmg))
                    } else {
                        if (demolish) {
                            // The arg is set before dmg.copy() is taken for the collider, so both
                            // damage commands carry it.
                            dmg.arg = "demolish"
                        }
                        val collieddDmg = CStatChange(unit!!, null, dmg, true)
                        collieddDmg.unGuardable = true
                        collieddDmg.screenShake = mag > 100
                        val colliedDmg = CStatChange(collider, unit!!, dmg.copy(), true)
                        colliedDmg.unGuardable = true
                        cm.addDerivedCommand(CParallel(collieddDmg, colliedDmg))
                    }
                    // A unit bumping from on top of another model is pushed one tile back the
                    // opposite way, as a derived push with no caster.
                    if (below !is FloorModel) {
                        cm.addDerivedCommand(
                            CPush(
                                unit!!,
                                null,
                                dir.opposite(),
                                true,
                                1,
                                demolish
                            )
                        )
                    } else {
                        LogManager.addLog(LogManager.ELogType.LOG_Push, caster, unit, destination)
                    }
                }
            }
        }
    }

    /**
     * Chooses an animation from result and the from/to computed in the model phase. Each path
     * calls onCommandDone, either directly or in an execute action chained after the movement.
     */
    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        if (unit != null) {
            // Assumes the pushed unit's view is a UnitView.
            val v = unit!!.view as UnitView
            val end = Vector3(
                ViewController.toX(to.xx, to.yy), ViewController.toY(to.xx, to.yy),
                ViewController.toZ(to.zz)
            )
            // The view's current position is the start point for the collision half-move and the
            // bounce back.
            val start = Vector3(v.x, v.logicalY, v.logicalZ)
            if (unit is ObstacleModel) {
                v.setAnim(EAnim.WALK)
            }
            // Falls into the pit by jumping to the target x and y at height level 0 over 0.3 s.
            // Afterwards it adds a splash effect for water pits and snaps the view with match()
            // except for spike pits.
            if (result == EPushResult.PushedToPit) {
                v.floorState = UnitView.FloorState.onFloor
                v.drawShadow = false
                v += ExtActions.jumpTo(
                    end.x,
                    end.y,
                    ViewController.toZ(0.0f),
                    0.3f
                ).then(ExtActions.execute {
                    if (toFloor?.pitType == FloorModel.EPitType.WaterPit) {
                        val waterSplash = CShowEffect("water_splash", toFloor!!, null, Vector3(0f, 0f, 0f))
                        waterSplash.setLight(75.0f, "B")
                        waterSplash.effectColor = Color(1f, 1f, 1f, 0.5f)
                        waterSplash.soundName = "splash.wav"
                        cm.addDerivedCommand(waterSplash)
                    }
                    if (toFloor?.pitType != FloorModel.EPitType.SpikePit) v.match()
                    onCommandDone()
                })
            } else if (result == EPushResult.Pushed) {
                val height = to.zz.minus(from.zz)
                v.floorState = UnitView.FloorState.onFloor
                v.drawShadow = false
                // A level move that doesn't start from on top of a unit slides in 0.2 s. Any
                // height change or unit footing uses a 0.3 s jump that ends with a landing sound.
                if (height.hStep == 0 && unit!!.below() !is UnitModel) {
                    val moveTo = ExtActions.moveTo(
                        end.x,
                        end.y,
                        ViewController.toZ(to.zz),
                        0.2f
                    ).then(ExtActions.execute {
                        onCommandDone()
                    })
                    v += moveTo
                } else {
                    val moveTo = ExtActions.jumpTo(end.x, end.y, end.z, 0.3f).then(ExtActions.execute {
                        SoundManager.playSound("land.wav")
                        onCommandDone()
                    })
                    v += moveTo
                }
            } else if (result == EPushResult.Collied) {
                val height = to.zz.minus(from.zz)
                val below = unit!!.below()
                // Midpoint of start and end. Example: start (0,0,0) and end (32,16,0) give
                // (16,8,0), so the unit travels halfway before CBounceBack returns it to start.
                val midpoint = start.plus(end).times(.5f)
                val moveTo = (if (height.hStep == 0) ExtActions.moveTo(
                    midpoint.x, midpoint.y, midpoint.z,
                    0.15f
                ) else ExtActions.jumpTo(
                    midpoint.x, midpoint.y, midpoint.z,
                    0.15f
                )).then(ExtActions.execute {
                    onCommandDone()
                })
                v += moveTo
                // The last argument tells the bounce whether the unit was standing on something
                // other than a floor.
                Global.cm.addDerivedCommand(CBounceBack(unit!!, start.x, start.y, start.z, below !is FloorModel))
            } else {
                onCommandDone()
            }
        } else {
            onCommandDone()
        }
    }

    /**
     * Signals that this command plays motion through applyMotion.
     */
    override val hasMotion = true

    /**
     * Only a plain Pushed result is reverted, by placing the unit back on fromFloor and re-syncing
     * its view. Collisions, pit falls and queued follow-ups are not touched here, and the method
     * always returns false.
     */
    override fun undo(): Boolean {
        super.undo()
        if (unit != null) {
            if (result == EPushResult.Pushed) {
                if (fromFloor != null) {
                    Global.mc.currentRoom?.setUnit(unit!!, fromFloor!!)
                    if (unit!!.view != null) {
                        unit!!.view?.match()
                    }
                }
            }
        }
        return false
    }

    override fun reset() {}

    /**
     * Shared damage templates for bumps, wall hits, falls and pits. Callers copy them before
     * adjusting values.
     */
    companion object {
        /**
         * Percent parts of the templates. Each is paired with the flat amount that the init block
         * sets in the same StatChangeInfo.
         */
        const val colliedDmgPercent = 15
        const val wallColliedDmgPercent = 20
        const val fallingDmgPercent = 20
        const val pitDmgPercent = 33
        val colliedInfo: StatChangeInfo
        val wallColliedInfo: StatChangeInfo
        val fallingDmgInfo: StatChangeInfo
        val pitInfo: StatChangeInfo


        init {
            colliedInfo = StatChangeInfo()
            colliedInfo.accuracy = 500
            colliedInfo.amountPercent = colliedDmgPercent
            colliedInfo.amount = 5
            colliedInfo.amountMax = 5
            colliedInfo.dmgType = EDmgType.PhysicalMelee
            colliedInfo.amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
            colliedInfo.statChangeType = EStatChangeType.Damaging
            colliedInfo.guardable = false
            wallColliedInfo = StatChangeInfo()
            wallColliedInfo.accuracy = 500
            wallColliedInfo.amountPercent = wallColliedDmgPercent
            wallColliedInfo.amount = 8
            wallColliedInfo.amountMax = 8
            wallColliedInfo.dmgType = EDmgType.PhysicalMelee
            wallColliedInfo.amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
            wallColliedInfo.statChangeType = EStatChangeType.Damaging
            wallColliedInfo.guardable = false
            fallingDmgInfo = StatChangeInfo()
            fallingDmgInfo.accuracy = 500
            fallingDmgInfo.amountPercent = fallingDmgPercent
            fallingDmgInfo.amount = 8
            fallingDmgInfo.amountMax = 8
            fallingDmgInfo.dmgType = EDmgType.PhysicalMelee
            fallingDmgInfo.amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
            fallingDmgInfo.statChangeType = EStatChangeType.Damaging
            fallingDmgInfo.guardable = false
            pitInfo = StatChangeInfo()
            pitInfo.accuracy = 500
            pitInfo.amountPercent = pitDmgPercent
            pitInfo.dmgType = EDmgType.PhysicalMelee
            pitInfo.amount = 12
            pitInfo.amountMax = 12
            pitInfo.amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
            pitInfo.statChangeType = EStatChangeType.Damaging
            pitInfo.guardable = false
        }

        /**
         * Wall hits use the wall template and otherwise the bump template. An obstacle's own
         * overrides take priority: the pushed unit's first, then the collider's. Missing overrides
         * fall back to the wall values, not the bump values.
         */
        fun getColliedDmgInfo(
            unit: UnitModel,
            collider: Model?,
            caster: UnitModel?
        ): StatChangeInfo {
            val mag = if (caster != null) caster[EStat.COLLIED_MAG] else 100
            if (collider is FloorModel) {
                val wallColliedDmg = wallColliedInfo.copy()
                // Scales by COLLIED_MAG as a percentage and truncates. Example: a magnitude of 150
                // gives amount 8 * 1.5 = 12 and percent 20 * 1.5 = 30.
                wallColliedDmg.amount = (wallColliedDmg.amount * mag * .01f).toInt()
                wallColliedDmg.amountMax = wallColliedDmg.amount
                wallColliedDmg.amountPercent = (wallColliedDmg.amountPercent * mag * .01f).toInt()
                return wallColliedDmg
            }
            // Two non-obstacles bumping get the bump template unscaled (5 flat, 15 percent),
            // whatever the caster's magnitude.
            val colliedDmg: StatChangeInfo = colliedInfo.copy()
            if (unit is ObstacleModel) {
                colliedDmg.amount = unit.colliedDamage ?: wallColliedInfo.amount
                colliedDmg.amountPercent =
                    unit.colliedDamagePercent ?: wallColliedInfo.amountPercent
                colliedDmg.amount = (colliedDmg.amount * mag * .01f).toInt()
                colliedDmg.amountMax = colliedDmg.amount
                colliedDmg.amountPercent = (colliedDmg.amountPercent * mag * .01f).toInt()
            } else if (collider is ObstacleModel) {
                colliedDmg.amount = collider.colliedDamage ?: wallColliedInfo.amount
                colliedDmg.amountPercent =
                    collider.colliedDamagePercent ?: wallColliedInfo.amountPercent
                colliedDmg.amount = (colliedDmg.amount * mag * .01f).toInt()
                colliedDmg.amountMax = colliedDmg.amount
                colliedDmg.amountPercent = (colliedDmg.amountPercent * mag * .01f).toInt()
            }
            return colliedDmg
        }

        /**
         * Returns null when no damage applies. An obstacle takes fall damage when it drops by at
         * least 1 or lands on a unit, using its own overrides. Any other unit dropping by at least
         * 1 takes bump damage. Example: a dHeight of -0.5 for a non-obstacle returns null.
         */
        fun getFallDmgInfo(unit: UnitModel, collider: Model?, dHeight: Height?, caster: UnitModel?): StatChangeInfo? {
            val isObstacle = unit is ObstacleModel
            if (isObstacle && ((dHeight ?: Height(0f)) <= -1f || collider is UnitModel)) {
                //Moved from high to low
                val fallingDmg: StatChangeInfo = fallingDmgInfo.copy()
                if (isObstacle) {
                    val fallDamage = (unit as ObstacleModel).fallDamage
                    // Unlike collision damage, fall values are not scaled by any caster magnitude,
                    // and a missing override keeps the template's 8 flat and 20 percent.
                    fallingDmg.amount = fallDamage ?: fallingDmg.amount
                    fallingDmg.amountMax = fallingDmg.amount
                    fallingDmg.amountPercent = (unit as ObstacleModel).fallDamagePercent ?:
                            fallingDmg.amountPercent
                }
                return fallingDmg
            }else if (!isObstacle && (dHeight ?: Height(0f)) <= -1f){
                // Non-obstacles that fall reuse the bump template, not the falling one.
                return colliedInfo.copy()
            }
            return null
        }
    }
}
