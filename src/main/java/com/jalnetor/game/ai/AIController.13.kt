package com.jalnetor.game.ai

import com.badlogic.gdx.utils.Array
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.model.EAIType
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.perks.FireOnFloor
import com.jalnetor.game.perks.PoisonCloud

class AIController(private val units: Array<UnitModel>) {

    // 위험 지역(활성 범위) 밖의 안전한 바닥으로 이동할 위치를 찾는다.
    suspend fun findHazardAvoidMove(unitToAct: UnitModel, hazardFloor: FloorModel): TargetData?{
        val ability = unitToAct.moveAbility
        val activated = ((hazardFloor.content ?: hazardFloor.deviceOnFloor) as? UnitModel)?.getActivatedRegion(null, false, unitToAct)
        // Only a unit standing inside the hazard's activated region tries to avoid it; a null
        // region also gives null.
        activated?.find { it.model.coord == unitToAct.coord }?:return null
        debugMessage(unitToAct, "Try to Avoid hazard by moving")

        //Search movable spot
        if(ability == null || !unitToAct.isAIMovable) return null
        val range = TargetComputer.computeRange(unitToAct, ability)
        val moveRange = range
            .filter { t -> t.isTarget && (t.model as? FloorModel)?.thinkDanger(unitToAct) == false && activated.find { it.model == t.model } == null }
            .sortedWith(findHazardAvoidMoveComparator())
        // The unit is marked as moved even when no destination is found or the best one is
        // occupied.
        val dest = moveRange.getOrNull(0)?.run { model.floor() } ?:run{ unitToAct.moved = true; return null}
        if(dest.content != null) {
            unitToAct.moved = true
            return null
        }
        debugMessage(unitToAct, "Move")
        unitToAct.moved = true
        // rangeList holds the whole computed range, not the filtered destinations.
        return TargetData(unitToAct, dest, ability).apply { this.rangeList = range }

    }

    // 가까운 원거리 유닛에게 장애물 파괴를 요청한다.
    suspend fun callRangedToDestoryObs(obs: Model?): Boolean{
        if(obs == null) return false
        val ranged = units.filter { it.aiType == EAIType.RANGED }.sortedWith(callRangedToDestoryObsComparator(obs)).getOrNull(0) ?:return false
        // Only the first ranged unit by the comparator is asked, and only when its distance is
        // under 8.
        return if(obs.dist1(ranged) < 8 ){
            debugMessage(ranged, "Called help")
            setHazard(ranged, obs.floor())
            true
        }else false
    }

    suspend fun getHazardRemoveMove(
        unitToAct: UnitModel,
        hazardFloor: FloorModel,
        abilities: List<Ability>
    ): TargetData? {
        val hazard = hazardFloor.deviceOnFloor
        // Devices at Harmful level or above are attacked with a physical ability.
        if ( hazard != null && hazard.hazardLevel >= DeviceModel.EHazardLevel.Harmful)
            return findObsAttackAct(unitToAct, hazardFloor, abilities, EPhyMagType.Physical)

        val fire = hazardFloor.perks?.find { it is FireOnFloor } ?: hazardFloor.perks?.find { it is PoisonCloud }
        if( fire != null)
            return null
        return null
    }

    // 경로를 거슬러 올라가며 바닥 가중치를 합산한다.
    fun getObsWeight(node: ModelNode, unit: UnitModel?): Double{
        // A non-dangerous start or an aggressive unit starts at 3.5, otherwise 21. With three
        // nodes of floor weight 2 this gives 3.5 + 6 = 9.5. Without a unit the result is 1.0.
        var weight = if(unit != null){
            if((node.model as? FloorModel)?.thinkDanger(unit) != true || unit.strategy == EStrategy.Aggressive)
                3.5
            else 21.0
        }else 1.0
        var current = node
        // The walk stops after 300 nodes and returns the sum so far.
        repeat(300){
            weight+= unit?.floorWeight(current.model)?: 0.0
            current = current.parent ?: return weight
        }
        return weight
    }

    suspend fun getSuspendObsWeight(node: ModelNode, unit: UnitModel?): Double{
        // Unlike getObsWeight, strategy is ignored here: 51 for a dangerous start, otherwise 26.
        var weight = if(unit != null){
            if((node.model as? FloorModel)?.thinkDanger(unit) == true )
                51.0
            else 26.0
        }else 1.0
        var node:ModelNode? = node
        repeat(300){
            val floorWeight = unit?.floorWeight(node?.model)?: 0.0
            weight += floorWeight
            debugMessage(node?.model, floorWeight.toString())
            node = node?.parent ?: return weight
        }
        return weight
    }

    // 위협이 되는 적 쪽으로 방향을 정한다. 근접 위치를 찾지 못하면 3번까지만 시도한다.
    fun autoFacing( unit: UnitModel): ModelDir?{
        if(!unit.isAbilityTypeAvailable(EPhyMagType.Physical, EAbilityType.Etc, null)) return null
        return unit.enemies?.filter { !it.ignoreState() }?.sortedWith(autoFacingComparator(unit))?.run {
            var count = 3
            for(e in this){
                when(e.aiType){
                    EAIType.MELEE -> {
                        // Only melee enemies with a usable basic attack but no facing position use
                        // up the count.
                        if (unit.dist1(e) == 1) return unit.dirTo(e)
                        if(e.basicAttackSkill?.isAIAvailable(e) != true) continue
                        val position = findMeleeMovePositionForFacing(e, unit)
                        if (position != null) return unit.dirTo(position)
                        count--
                    }
                    EAIType.RANGED -> {
                        if (e.basicAttackSkill?.info?.abilityType == EAbilityType.Ranged && e.basicAttackSkill?.isAIAvailableNextTurn(e) == true) return unit.dirTo(e)
                    }
                    // Meeting a BOSS_HAND stops facing altogether.
                    EAIType.BOSS_HAND -> return null
                    else -> {}

                }
                if(count <= 0) return null
            }
            null
        }
    }
}
