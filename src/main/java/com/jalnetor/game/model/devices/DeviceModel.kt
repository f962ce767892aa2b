/*
 * Defines floor-placed units, namely traps and teleports, that are built from a data template.
 * They react when a unit arrives on their floor and count how many times they have been used.
 * DeviceTemplate.createDevice copies template settings into a new DeviceModel and matches string
 * keys to EAnim constant names. On a non-undo arrival a device may queue a move invalidation, run
 * its activation ability, apply a level-scaled stat change, or, if it is a teleport, queue moving
 * the unit to a target floor. Teleports pass activation region and stat-change queries on to the
 * device on their target floor.
 */
package com.jalnetor.game.model.devices

import com.badlogic.gdx.utils.ObjectMap
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.getBounded
import com.jalnetor.game.command.CInvalidateMove
import com.jalnetor.game.command.CRunAbility
import com.jalnetor.game.command.CSetUnit
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.TimeLimit
import ktx.collections.set

open class DeviceModel : UnitModel() {

    /**
     * Data-driven device settings. A single vuName replaces the per-animation vuNames map, and
     * bottomVUName replaces bottomNames in the same way.
     */
    class DeviceTemplate {
        var name = ""
        val vuNames = ObjectMap<String, String>()
        var vuName: String? = null
        var price: Int? = null
        val bottomNames = ObjectMap<String, String>()
        var bottomVUName: String? = null

        var skill: String? = null
        var skillLevelForLevel: IntArray? = null
        var perk: String? = null
        var perkLevelForLevel: IntArray? = null
        var invalidateMove: Boolean = false
        var removeOnFire = false
        var statChangeInfo: AbilityInfoStatChangeInfo? = null
        var deviceType: EDeviceType? = null
        var hazardLevel: EHazardLevel = EHazardLevel.NoThreat
        var level = 1
        var n = 1
        var limitNForRoom = 99999
        var timeLimit: Int? = null

        /**
         * The level argument chooses the activation skill level by reading skillLevelForLevel at
         * index level-1 through getBounded. For example, level 3 reads index 2. With no array, the
         * skill runs at level 1.
         */
        fun createDevice(level:Int): DeviceModel {
            val d = DeviceModel()
            d.name = name
            d.n = n
            d.deviceType = deviceType
            if (vuName!=null){
                d.vuName = vuName!!
            }
            else {
                // Keys are matched exactly against EAnim constant names, and keys that match no
                // constant are dropped without error.
                for (nameKVPair in vuNames){
                    var valAnim: EAnim? = null
                    val keyName = nameKVPair.key
                    vals@for (a in EAnim.values()){
                        if (a.name == keyName) {valAnim = a; break@vals}
                    }
                    if (valAnim!=null) d.animNames[valAnim!!] = nameKVPair.value
                }
            }
            if (price!=null) d.price = price!!

            if (bottomVUName!=null){
                d.bottomVUName = bottomVUName!!
            }
            else {
                for (nameKVPair in bottomNames){
                    var valAnim: EAnim? = null
                    val keyName = nameKVPair.key
                    vals@for (a in EAnim.values()){
                        if (a.name == keyName) {valAnim = a; break@vals}
                    }
                    if (valAnim!=null) d.bottomNames[valAnim!!] = nameKVPair.value
                }
            }

            if (skill!=null){
                val l = skillLevelForLevel?.getBounded(level - 1) ?: 1
                // The ability is built with skipCastMotion set to true.
                d.activationSkill = Ability(skill!!, l).also { it.skipCastMotion = true }
            }
            d.invalidateMove = invalidateMove
            d.removeOnFire = removeOnFire
            d.statChangeInfo = statChangeInfo
            d.level = level
            d.hazardLevel = hazardLevel

            // A template time limit is attached as a TimeLimit perk, not stored as a field.
            if (timeLimit!=null) d.addPerk(TimeLimit(timeLimit!!))
            return d
        }
    }
    /**
     * Every device is tagged as EUnitType.DEVICE, draws no blob shadow and uses the trap water
     * mask.
     */
    init {
        unitType = EUnitType.DEVICE
        haveBlobShadow = false
        waterMaskName = "trap_water_mask"
    }
    val bottomNames = ObjectMap<EAnim, String>()
    var bottomVUName: String? = null
    /**How many times the device can be used before it is removed. Non-positive means unlimited.*/
    override var n: Int = -1

    open var removeOnFire = false
    var statChangeInfo: AbilityInfoStatChangeInfo? = null

    open var hazardLevel = EHazardLevel.NoThreat
    var deviceType: EDeviceType? = null
    var level = 1
    var pairIndex: String? = null
    /**
     * The teleport destination. When it is null, arrival picks a random empty floor in the current
     * room.
     */
    var targetFloor: FloorModel? = null
    var activationSkill: Ability? = null

    var invalidateMove = false
    var owner: FloorModel? = null

    /**
     * Counts damaging hits from real calls; preview calls (forInform) are not counted.
     */
    var hit = 0

    /**
     * Only limited devices (n > 0) count uses. When used reaches n, the device is removed from the
     * current room and its view is refreshed. For example, with n = 2 the second use removes it.
     * Devices with n <= 0 are never removed here.
     */
    override fun use(){
        if (n > 0) {
            used++
            if (used >= n) {
                val room = Global.mc.currentRoom
                room?.removeDevice(this)
                matchView()
            }
        }
    }
    /**
     * A device is destructible only when it has limited uses.
     */
    fun destructible() = n > 0

    /**
     * Each successful effect counts as one use.
     */
    override fun onSuccess(target: Model?, info: StatChangeInfo) {
        super.onSuccess(target, info)
        use()
    }

    override fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onHit(caster, target, floor, info, forInform,targetData)
        // forInform calls only preview an outcome, so they must not change counters.
        if (!forInform){
            if (info.isDamaging(this)){
                hit++
            }
        }
    }

    override fun beforeHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean) {
        super.beforeHit(caster, target, floor, info, forInform)
        if (!forInform){
            // A damaging hit removes a destructible device before the hit resolves. This happens
            // when the caster's coord differs from the floor's coord, which includes a null
            // caster.
            if (info.isDamaging(this) && caster?.coord != floor.coord && destructible()) {
                val room = Global.mc.currentRoom
                room?.removeDevice(this)
                matchView()
            }
        }
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        super.onUnitArrived(unit, floor, floorFrom, undo)
        val skill = activationSkill
        // Undo arrivals skip every effect.
        if (!undo){
            // addFirst puts the invalidation ahead of the derived commands that are already
            // queued.
            if (invalidateMove) Global.cm.derivedCommandQueue.addFirst(CInvalidateMove(unit))

            if (skill!= null) Global.cm.runCommands(CRunAbility(skill, this, floor, true))
            if (statChangeInfo != null) Global.cm.runCommand(CStatChange(floor, this, statChangeInfo!!.getStatChangeInfo(level, false)))
            if (deviceType == EDeviceType.Teleport)
            {
                matchView()
                // The teleport only fires while the device is not activated, and
                // activateAndAddToCM is called before the move is queued.
                if (!activated){
                    activateAndAddToCM()
                    val targetFloor = this.targetFloor ?: Global.mc.currentRoom?.rndEmptyFloor
                    // The move is skipped when the unit came from the configured target floor, and
                    // also when the destination is occupied. It is added to afterCommandQueue, so
                    // it runs after the current commands.
                    if (floorFrom != this.targetFloor && targetFloor != null && targetFloor.content == null)
                        Global.cm.afterCommandQueue.add(CSetUnit(floor, targetFloor))
                }
            }
        }
    }

    /**
     * For a teleport, the result is the stat change of the device on the target floor. It returns
     * null if the target is missing, occupied, has no device, or holds another teleport, so one
     * teleport never chains into another.
     */
    override fun getActivatedStatChangeInfo(info: StatChangeInfo?): StatChangeInfo? {
        if (deviceType == EDeviceType.Teleport){
            val floor = this.targetFloor
            if (floor == null || floor.content != null || floor.deviceOnFloor == null) return null
            val d = floor.deviceOnFloor
            if (d?.deviceType == EDeviceType.Teleport) return null
            return d?.getActivatedStatChangeInfo(info)
        }
        else {
            return super.getActivatedStatChangeInfo(info)
        }
    }


    /**
     * When the target floor has a device and no unit, the result is a marked target node: alone if
     * that device is a teleport, otherwise added after that device's own region. In every other
     * case it returns null.
     */
    override fun getActivatedRegion(info: StatChangeInfo?, showTrajectory: Boolean, activator: UnitModel?): List<ModelNode>? {
        val floor = this.targetFloor
        if (floor != null && floor.deviceOnFloor != null && floor.content == null){
            val d = floor.deviceOnFloor
            if (d?.deviceType == EDeviceType.Teleport){
                if (showTrajectory) PathComputer.addTargetIndicator(0f, floor)
                val node = ModelNode(floor, null, 0).also { it.isTarget = true }
                return mutableListOf(node)
            }
            else {
                return d?.getActivatedRegion(info, activator = activator)?.plus(
                    ModelNode(floor, null, 0).also { it.isTarget = true }
                )
            }
        }
        return null
    }

    enum class EDeviceType{
        Trap,
        Teleport
    }

    enum class EHazardLevel{
        NoThreat,
        CanHaveSideEffect,
        Harmful,
        VeryHarmful;

        /**
         * Compares by declaration order, so reordering the constants changes the result. For
         * example, Harmful.asDangerousAs(CanHaveSideEffect) is true and
         * NoThreat.asDangerousAs(Harmful) is false.
         */
        fun asDangerousAs(other: EHazardLevel): Boolean{
            return this.ordinal >= other.ordinal
        }
    }
}
