/*
 * Describes how a command picks its actor and target, and turns ETargetType values into models
 * taken from TargetData. getModel resolves the single-model types, such as the caster, the first
 * or last target, path floors and cells next to the primary target. getModels returns node lists
 * for the multi-target types, built from range lists, target lists or paths from getPath. Cell
 * lookups go through the current room of Global.mc.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.TargetComputer.getPath
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode

/**
 * Per-command settings: toAct names the role that acts (default Caster) and target the role acted
 * on (default PrimaryTarget); commands is lateinit, so it must be assigned before it is read.
 */
class CommandInfo {
    lateinit var commands: Array<SubCommandInfo>
    var toAct = ETargetType.Caster
    var target = ETargetType.PrimaryTarget
    var executeType = ExecuteType.Unit
    var delay = 0f
    var shortcut: String? = null
    var name: String? = null
    var isCastMotion = false
}

/**
 * True for exactly the nine types that getModels has a branch for; every other type resolves
 * through getModel to a single model or null.
 */
fun ETargetType.isMultiTarget(): Boolean {
    return when(this){
        ETargetType.PathToCaster -> true
        ETargetType.PathToPrimaryTarget -> true
        ETargetType.TargetPath -> true
        ETargetType.AllRanges -> true
        ETargetType.AllTargetRanges -> true
        ETargetType.AllTargetRangesRandom -> true
        ETargetType.AllTargets -> true
        ETargetType.AllTargetsExceptPrimary -> true
        ETargetType.PenetratedTargets -> true
        else -> false
    }
}

fun ETargetType.getModel(data: TargetData): Model? {
    return when(this){
        ETargetType.Caster -> data.caster
        ETargetType.PrimaryTarget -> data.primaryTarget
        ETargetType.SecondaryTarget -> data.secondaryTarget
        // targetList is used whenever it is non-null, even if it holds no targets; only a null
        // targetList falls back to penetratedList, and an empty filtered list gives null.
        ETargetType.FirstTarget -> {
            (data.targetList?:data.penetratedList)?.filter { it.isTarget }?.run {
                if(isNotEmpty()) first().model else null
            }
        }
        ETargetType.LastTarget -> {
            (data.targetList?:data.penetratedList)?.filter { it.isTarget }?.run {
                if(isNotEmpty()) last().model else null
            }
        }
        // Index size - 1 is skipped, so a list of one node gives null.
        ETargetType.FirstInPath -> {
            var model: Model? = null
            data.penetratedList?.let {
                if(it.size > 1){
                    // walks the whole path towards the start; the last empty floor found wins
                    for(i in it.size - 2 downTo 0){
                        val floor = it[i].model.floor()
                        if(floor?.content == null) {
                            model = floor
                        }
                    }
                }
            }
            model
        }
        // Looks up the room cell one step from the primary target along
        // primaryTarget.dirTo(caster); caster and primary target must both be set, and a missing
        // room gives null.
        ETargetType.BehindPrimary -> {
            val caster = data.caster
            val primaryTarget = data.primaryTarget
            var model: Model? = null
            if(caster != null && primaryTarget != null){
                val dir = primaryTarget.dirTo(caster)
                model = Global.mc.currentRoom?.get(primaryTarget.pos + dir)
            }
            model
        }
        // Same lookup, but the step direction is caster.dirTo(primaryTarget).
        ETargetType.AheadPrimary -> {
            val caster = data.caster
            val primaryTarget = data.primaryTarget
            var model: Model? = null
            if(caster != null && primaryTarget != null){
                val dir = caster.dirTo(primaryTarget)
                model = Global.mc.currentRoom?.get(primaryTarget.pos + dir)
            }
            model
        }
        ETargetType.Temp0 -> data.temp0
        else -> null
    }
}

/**
 * Same resolution as the one-argument form, except that data may be null, Target returns the given
 * model, and FirstInPath stops at the first occupied floor.
 */
fun ETargetType.getModel(data: TargetData?, target: Model): Model? {
    return when(this){
        ETargetType.Caster -> data?.caster
        ETargetType.PrimaryTarget -> data?.primaryTarget
        ETargetType.SecondaryTarget -> data?.secondaryTarget
        ETargetType.FirstTarget -> {
            (data?.targetList?:data?.penetratedList)?.filter { it.isTarget }?.run {
                if(isNotEmpty()) first().model else null
            }
        }
        ETargetType.LastTarget -> {
            (data?.targetList?:data?.penetratedList)?.filter { it.isTarget }?.run {
                if(isNotEmpty()) last().model else null
            }
        }
        ETargetType.FirstInPath -> {
            var model: Model? = null
            data?.penetratedList?.let {
                if(it.size > 1){
                    // Example: with four nodes, where nodes 2 and 1 stand on empty floors and node
                    // 0 on an occupied one, the loop sets floor 2, then floor 1, then breaks,
                    // giving floor 1.
                    for(i in it.size - 2 downTo 0){
                        val floor = it[i].model.floor()
                        if(floor?.content == null) {
                            model = floor
                        }
                        else {
                            break
                        }
                    }
                }
            }
            model
        }
        ETargetType.BehindPrimary -> {
            val caster = data?.caster
            val primaryTarget = data?.primaryTarget
            var model: Model? = null
            if(caster != null && primaryTarget != null){
                val dir = primaryTarget.dirTo(caster)
                model = Global.mc.currentRoom?.get(primaryTarget.pos + dir)
            }
            model
        }
        ETargetType.AheadPrimary -> {
            val caster = data?.caster
            val primaryTarget = data?.primaryTarget
            var model: Model? = null
            if(caster != null && primaryTarget != null){
                val dir = caster.dirTo(primaryTarget)
                model = Global.mc.currentRoom?.get(primaryTarget.pos + dir)
            }
            model
        }
        ETargetType.Temp0 -> data?.temp0
        ETargetType.Target -> target
        else -> null
    }
}

/**
 * Returns null for null data and for any type outside the multi-target set.
 */
fun ETargetType.getModels(data: TargetData?): List<ModelNode>? {
    if(data == null) return null
    return when(this){
        ETargetType.AllRanges -> data.rangeList
        ETargetType.AllTargets -> data.targetList
        ETargetType.AllTargetsExceptPrimary -> {
            // Keeps nodes flagged isTarget whose coord differs from the primary target's, so any
            // node sharing that coordinate is dropped as well.
            data.targetList?.filter { model -> model.isTarget && model.model.coord != data.primaryTarget?.coord }
        }
        ETargetType.AllTargetRanges -> {
            // without a target list, fall back to the primary target alone
            data.targetList?.filter { it.isTarget } ?: mutableListOf(ModelNode(data.primaryTarget!!))
        }
        ETargetType.TargetPath -> {
            data.targetList?.run {
                // last() needs a non-empty targetList; the path from getPath is reversed in place
                // before it is returned.
                getPath(last().model)?.apply { reverse() }
            }
        }
        ETargetType.PenetratedTargets -> {
            data.penetratedList
        }
        // PathToCaster and PathToPrimaryTarget both call getPath on rangeList with the primary
        // target and differ only in that the latter reverses the order.
        ETargetType.PathToCaster -> {
            val primaryTarget = data.primaryTarget
            if(primaryTarget != null){
                data.rangeList?.run{
                    getPath(primaryTarget)
                }
            } else{
                null
            }
        }
        ETargetType.PathToPrimaryTarget -> {
            val primaryTarget = data.primaryTarget
            if(primaryTarget != null){
                data.rangeList?.run{
                    getPath(primaryTarget)?.apply { reverse() }
                }
            } else null
        }
        ETargetType.AllTargetRangesRandom -> {
            // Shuffles a copy of the whole targetList, without the isTarget filter that other
            // branches apply.
            data.targetList?.shuffled()
        }
        else -> null
    }
}
