/*
 * Runs party-level and unit-level combat AI for one party and turns each decision into a
 * TargetData that carries an ability, a caster, a range and targets. actPartyAI rebuilds the
 * room's region graph, clears every member's orders and lets orderAlly choose an EPartyOrder. That
 * order is then written onto members as strategy, orderDestFloor and orderTarget. enrollAIUnits
 * queues the AI units and selectNextAIUnit pops them; selectTargetData sends each to meleeAI,
 * rangedAI, assistAI or bossHandAI, which try find* helpers in a fixed priority until one returns
 * an action. Move helpers pick a goal node and walk its parent chain back through range, obstacle
 * and hazard checks, recording blockers in obsList and hazardFloor. The region graph lives in the
 * companion object, so every controller shares it and createRoomGraph must run before any
 * regionMap lookup.
 */
package com.jalnetor.game.ai

import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.getPath
import com.jalnetor.game.basics.maxElt
import com.jalnetor.game.model.EAIType
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.Model
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.model.EUnitRole
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.compareTo
import com.jalnetor.game.basics.maxElement
import com.jalnetor.game.basics.minValue
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.EUnitType
import kotlin.math.abs
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.EMoveType
import kotlin.math.exp
import com.jalnetor.game.Settings
import com.jalnetor.game.command.CCenterCamera
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.devices.TeleportTrapModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.perks.FireOnFloor
import com.jalnetor.game.perks.PoisonCloud
import com.jalnetor.game.abilities.EAIRestriction
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.PushSkill
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.model.ObstacleModel
import kotlin.math.max
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.abilities.SwapGears
import com.jalnetor.game.abilities.SwapGearsAP
import com.jalnetor.game.model.EEquipType
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.perks.QuickSwap
import com.jalnetor.game.model.ESkillStrategy
import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.managers.ViewController
import java.util.Queue
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Holds one party's planning state across turns: the queue of AI units to act, the current party
 * order with its origin and destination floors, per-enemy attack counts and the list of flagged
 * obstacle floors.
 */
open class AIController(owner: Party) {
    /**
     * The party this controller plans for; createAttackerMap, the hazard helpers and actPartyAI
     * all read its member list.
     */
    val ownerParty = owner
    /**
     * Ordered libGDX Array with an initial capacity of 16. enrollAIUnits fills and sorts it,
     * selectNextAIUnit consumes it from index 0, defend sets strategies on it, and
     * callRangedToDestoryObs picks helpers only from the units still waiting in it.
     */
    val units = Array<UnitModel>(true, 16, UnitModel::class.java)
    /**
     * Written when decidePartyOrder picks a retreat and by advance and retreat. orderAlly turns it
     * into originFloor and clears it once it lies within two steps of the current origin.
     */
    var destFloor:FloorModel? = null //仅用于 movement, advance, retreat
    /**
     * orderAlly resets it to the commander's floor each turn unless Defend is held nearby.
     * getFormationTilesAndNewOrigin can move it to the edge of a formation.
     */
    var originFloor:FloorModel? = null //防御时的中心点
    /**
     * Last order chosen by orderAlly; decidePartyOrder gets it back as orderBefore, so Individual
     * and Advance carry over from turn to turn.
     */
    var partyOrder: EPartyOrder? = null
    /**
     * Cleared by enrollAIUnits; nothing shown here sets it.
     */
    var unitToAct: UnitModel? = null
    /**
     * Fallback movement ability for path searches. getEnemyDistList uses it when an enemy has no
     * move ability of its own, and getPathForTraps and getNearEnemyPath always use it.
     */
    var moveAbility = Ability("walk_move")
    /**
     * Rebuilt at the start of each orderAlly from every member's last attacker. The two isDamaged
     * checks and the choice of strongestEnemy read it.
     */
    var attackerMap = LinkedHashMap<UnitModel, Int>() //攻击者-被攻击次数
    /**
     * Balanced unless changed elsewhere; None makes actPartyAI skip party orders entirely.
     */
    var partyStrategy: EPartyStrategy = EPartyStrategy.Balanced

    /**
     * Floors flagged as obstacles or hazards. Duplicates are kept on purpose so that countObs can
     * tell how often a floor was flagged. Every mutator recreates the Array if it is null.
     */
    var obsList: com.badlogic.gdx.utils.Array<FloorModel>? = com.badlogic.gdx.utils.Array<FloorModel>()

    /**
     * Works only when a room and a party exist, the commander is active and orderable, and the
     * party has at least two members. Otherwise it returns without touching any order. Members
     * without AP are left out of the order.
     */
    suspend fun orderAlly(room: Room?, commander: UnitModel, party: Party?, debug:Boolean = false):Unit{
        if(room!=null && party != null && !commander.ignoreState() && commander.isAIOrderable() && party.members.size > 1){
            // Must run before decidePartyOrder, because isDamagedBefore and isDamagedAoeBefore
            // read the counts built here.
            createAttackerMap()
            val origin = commander.floor()
            // keep the previous defence center unless the commander moved too far from it
            if(originFloor == null || originFloor!!.dist1(origin)>3 || partyOrder!=EPartyOrder.Defend){
                // Example: under Defend an origin 3 steps from the commander is kept. At 4 steps,
                // or after any other order, the commander's floor becomes the new origin.
                originFloor = origin
            }
            // A pending destination within two steps counts as reached: it becomes the defence
            // origin and is cleared, so the next Retreat needs a fresh getHigherGround result.
            if(destFloor != null && destFloor!!.dist1(originFloor)<=2){
                originFloor = destFloor
                destFloor = null
            }
            val enemies = party.getEnemies(room)
            // Only active, orderable members with AP left receive orders; the commander is
            // included if it qualifies.
            val members = party.members.filter { !it.ignoreState() && it.isAIOrderable() && it.getAP()>0 }.toMutableList()
            // A null result matches no branch below, so the turn passes without party orders and
            // members act on their reset defaults.
            partyOrder = decidePartyOrder(partyStrategy, partyOrder, enemies, room, commander, party, members, debug)
            when(partyOrder){
                EPartyOrder.Advance -> {
                    // If no advance tile can be found, the order drops to Individual. partyOrder
                    // is updated first so that the next turn's decision sees Individual as the
                    // previous order.
                    val dest = getAdvanceTileAndNewOrigin(room, originFloor, commander, party, debug)?:run{
                        partyOrder = EPartyOrder.Individual
                        individual(partyStrategy, commander, party, members, debug)
                        return@orderAlly
                    }
                    destFloor = dest
                    advance(partyStrategy, room, dest, commander, party, members, enemies, debug)
                }
                EPartyOrder.Individual -> individual(partyStrategy, commander, party, members, debug)
                // destFloor was set by decidePartyOrder just before; if it is still null,
                // orderAlly returns without ordering anyone.
                EPartyOrder.Retreat -> retreat(partyStrategy, room, destFloor?:return, commander, party, members, debug)
                EPartyOrder.Defend -> defend(partyStrategy, room, commander, party, members, debug)
                EPartyOrder.Assault -> assault(partyStrategy, commander, party, members, debug)
                else -> {}
            }
        }
    }
    /**
     * Example: if two members both list the same enemy as attacker, that enemy maps to 2. Members
     * with no attacker are skipped, so the map can be empty.
     */
    fun createAttackerMap() {
        attackerMap.clear()
        ownerParty.members.forEach { ally->
            val enemy = ally.attacker ?: return@forEach
            attackerMap[enemy] = (attackerMap[enemy]?:0)+1
        }
    }
    /**
     * True when any member was hit since actPartyAI last cleared the attacker fields.
     */
    fun isDamagedBefore():Boolean = attackerMap.isNotEmpty()
    /**
     * Treats one enemy that hit three or more members as an area attack. Example: counts {A:3}
     * give true, while {A:2, B:2} give false.
     */
    fun isDamagedAoeBefore():Boolean = attackerMap.any { it.value >= 3 }
    /**
     * Built when the controller is constructed, so the "activate" entry must already be loaded in
     * Global.assets by then. findFloorToActivate and findTileToActivate both use it.
     */
    private val activateAbility = Ability(Global.assets.abilityInfoMap["activate"])
    /**
     * Companion state is shared by every AIController. The region graph therefore describes only
     * the room that createRoomGraph last processed.
     */
    companion object{
        // Flag for party-level debugging; no code shown reads it.
        var debugPartyAI = false
        // When true, debugMessage and debugMessageFast show their text even if the caller passed
        // debug = false.
        var debugUnitAI = false
        // Work set and queue for the flood fill in createRoomGraph; cleared at the start of each
        // build.
        val set = LinkedHashSet<FloorModel>()
        var queue = LinkedList<FloorModel>()
        // Maps each walkable floor to its region after merging. Floors that are not walkable have
        // no entry, so getOrNull returns null for them.
        var regionMap = HashMap<FloorModel, RegionNode>()
        var regionNodes = ArrayList<RegionNode>()

        // Shows red text over the model, then suspends for 1.5 times the display time: 0.2 s gives
        // 300 ms under fast-forward, and 0.75 s gives 1125 ms otherwise. It returns at once when
        // debugging is off or the model is null.
        suspend fun debugMessage(model: Model?, str: String, debug: Boolean = false) {
            if (!debug && !debugUnitAI || model == null) return
            val ff = AIState.fastForward
            // Fast-forward only shortens the time; the message is still shown and still waited on.
            val time = if (ff) .2f else .75f
            val color = Color.RED
            model.showMessage(str, time, color)
            delay((time * 1500).toLong())
        }

        // Always shown, in yellow, and not gated by the debug flags. With ffModifier 1 it shows
        // for 0.2 s and waits 300 ms.
        suspend fun showMessage(model: Model?, str: String) {
            if (model == null) return
            val time = ViewController.ffModifier* .2f
            val color = Color.YELLOW
            model.showMessage(str, time, color)
            delay((time * 1500).toLong())
        }

        // Same gate as debugMessage, but it waits a fixed 200 ms whatever the display time. Used
        // for per-tile path traces, where many messages appear in a row.
        suspend fun debugMessageFast(model: Model?, str: String, debug: Boolean = false) {
            if (!debug && !debugUnitAI || model == null) return
            val time = ViewController.ffModifier* .2f
            val color = Color.RED
            model.showMessage(str, time, color)
            delay(200)
        }

        // Splits the path to dest into waypoints one MOVE apart, plus the final floor. It returns
        // null if the unit cannot move or dest is not a valid target in its range.
        fun constructInspectionMovePosition(unitToAct: UnitModel, dest: FloorModel): Queue<FloorModel>? {
            unitToAct.floor()
            val moveAbility = unitToAct.moveAbility ?: return null
            if (!moveAbility.isAvailable(unitToAct)) return null
            val nodes = TargetComputer.computeRangeIgnore(unitToAct, moveAbility)
            val target = nodes?.find { it.model.coord == dest.coord }
            if (target == null || !target.isTarget) return null
            val result = LinkedList<FloorModel>()
            val path = nodes.getPath(target.model) ?: return null
            // After reversing, index 0 is the unit's own floor; the next line drops it, so the
            // waypoint count starts from the first step.
            path.reverse()
            path.removeAt(0) // remove source
            // Example: MOVE 3 and 7 steps p0..p6. The count reaches 3 at p2 and p5, which are
            // added, and p6 is appended below, giving [p2, p5, p6].
            val maxRange = unitToAct.get(EStat.MOVE)
            var count = 0
            for (i in 0 ..< path.size) {
                count++
                if (count >= maxRange) {
                    result.add(path[i].model as FloorModel)
                    count = 0
                }
            }
            // The destination is added only if it did not already fall on a waypoint, so it is
            // never listed twice.
            if (!result.contains(path[path.size-1].model)) result.add(path[path.size-1].model as FloorModel)
            return result
        }

        // Partitions walkable floors into 4-connected regions of equal height step. It records
        // border floors as movable (one step apart) or unmovable (more), turns those borders into
        // region-to-region links, and then merges small regions upward. Results go to regionMap
        // and regionNodes.
        suspend fun createRoomGraph(room: Room?, debug: Boolean = false) {
            if (room == null) return
            regionMap.clear()
            regionNodes.clear()
            set.clear()
            var count = 0
            // Restarting the counter numbers regions from 0 on every rebuild; the numbers are only
            // used for debug labels.
            RegionNode.debugIndex = 0
            // Only walkable floors can seed or join a region. A non-walkable neighbour can still
            // be recorded as a border floor, but it never maps to a region.
            set.addAll(room.floors.values().filter { it.isWalkable() })
            while (set.isNotEmpty()) {
                // LinkedHashSet keeps insertion order, so seeds are taken in room.floors order and
                // the partition comes out the same each time.
                val first = set.first()
                set.remove(first)
                val region = RegionNode()
                regionNodes.add(region)
                // Floors are mapped when enqueued and the seed here, so each floor belongs to one
                // region before it is processed. Its removal from set prevents it from being
                // enqueued twice.
                regionMap[first] = region
                region.heightStep = first.modelHeight.hStep
                // compute associated floors via flood fill
                val baseHeightStep = first.modelHeight.hStep
                queue.clear()
                queue.add(first)
                while (queue.isNotEmpty()) {
                    val floor = queue.pollFirst()
                    // A floor joins region.floors when dequeued, so the floor list follows
                    // breadth-first order from the seed.
                    region.floors.add(floor)
                    for (i in 0..3) {
                        // check if floor is connected to near one
                        val nextFloor: FloorModel? = floor.nearFloor(ModelDir[i], room)
                        if (nextFloor != null) {
                            // The difference is taken against the seed's height, not the current
                            // floor's, so every floor of a region shares the seed's hStep.
                            val diff = nextFloor.modelHeight.hStep - baseHeightStep
                            if (diff == 0) {
                                // A same-height neighbour that is already assigned, or that is not
                                // walkable, is neither joined nor recorded as a border.
                                if (set.contains(nextFloor)) {
                                    queue.add(nextFloor)
                                    regionMap[nextFloor] = region
                                    set.remove(nextFloor)
                                }
                            } else if (abs(diff) <= 1) {
                                // Example: base hStep 2 and a neighbour at 3 or 1 give a movable
                                // border. A neighbour at 4 or 0 goes to the unmovable set instead.
                                region.nearMovableFloors.add(nextFloor)
                            } else {
                                region.nearUnmovableFloors.add(nextFloor)
                            }
                        }
                    }
                }
            }
            // transform nearFloor into near edges
            for (node in regionNodes) {
                // A border floor without a region, such as a non-walkable one, yields no link. If
                // several border floors touch the same region, the last one in set order becomes
                // the stored link floor.
                for (edge in node.nearMovableFloors) {
                    val nearNode = regionMap[edge]
                    if (nearNode != null) {
                        node.nearMovableNodes[nearNode] = edge
                    }
                }
                for (edge in node.nearUnmovableFloors) {
                    val nearNode = regionMap[edge]
                    if (nearNode != null) {
                        node.nearUnmovableNodes[nearNode] = edge
                    }
                }
            }
            // merge zones of at most 5 floors into a higher neighbouring zone, one merge per pass
            var search = true
            // Each pass merges at most one pair and then rescans from the start. count caps the
            // total number of merges at 100, which bounds the loop.
            while (search && count < 100) {
                search = false
                for (node1 in regionNodes) {
                    // Only regions of five floors or fewer absorb a neighbour, and only one that
                    // is strictly higher. Movable neighbours are tried before unmovable ones.
                    if (node1.floors.size <= 5) {
                        for (node2 in node1.nearMovableNodes.keys) {
                            if (node2 != node1 && node2.heightStep > node1.heightStep) {
                                // Example: a 3-floor ledge at h1 beside a 20-floor plateau at h2
                                // becomes one 23-floor region. Its heightStep is 2, because merge
                                // keeps the height of the larger part.
                                node1.merge(node2, regionMap, regionNodes)
                                regionNodes.remove(node2)
                                count++
                                search = true
                                break
                            }
                        }
                        if (!search) {
                            for (node2 in node1.nearUnmovableNodes.keys) {
                                if (node2 != node1 && node2.heightStep > node1.heightStep) {
                                    node1.merge(node2, regionMap, regionNodes)
                                    regionNodes.remove(node2)
                                    count++
                                    search = true
                                    break
                                }
                            }
                        }
                        // Stops iterating regionNodes right after a merge changed that list.
                        // Continuing the for loop over the modified ArrayList would throw
                        // ConcurrentModificationException.
                        if (search) break
                    }
                }
            }
            // Debug view: it logs each region's size, height and neighbour indices, and labels
            // every floor with its region index for 10 seconds.
            if (debug) {
                for (node1 in regionNodes) {
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "##Node" + node1.index +
                            " : " + node1.floors.size +
                            " elts, H:" + node1.heightStep)
                    for (floor in node1.floors) {
                        floor.showMessage(node1.index.toString(), 10f)
                    }
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "NearNodes: " + node1.nearMovableNodes.map { it.key.index.toString() }.joinToString(", "))
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "NearUnmovableNodes: " + node1.nearUnmovableNodes.map { it.key.index.toString() }.joinToString(", ") + "\n")
                }
            }
        }
    }

    // 党派命令
    enum class EPartyOrder{
        Assault, Individual, Advance, Defend, Retreat;

        /**
         * Display name looked up in the bundle under "EPartyOrder." plus the constant name.
         */
        fun getName(): String = bundle("EPartyOrder.$this")
    }
    //todo: macro strategy for party
    // 党派策略
    enum class EPartyStrategy{
        /**
         * None disables party planning: actPartyAI skips orderAlly and decidePartyOrder returns
         * null.
         */
        Offensive, Balanced, Defensive, None;
        fun getName(): String = bundle("EPartyStrategy.$this")
    }

    //------------------Party------------
    suspend fun getEnemyDistList(
        commander: UnitModel,
        party: Party,
        enemies:List<UnitModel>?,
        origin: FloorModel?,
        room: Room,
        debug: Boolean
    ) : List<kotlin.Pair<UnitModel, Double>>?{
        // getEnemyDistList measures, for each enemy, the path length from that enemy to origin
        // using movement that ignores enemies. Unreachable enemies are left out and the list is
        // sorted nearest first. The result is null only when origin is null, and empty when no
        // enemy can reach it.
        origin ?: return null
        val distList = ArrayList<kotlin.Pair<UnitModel, Double>>()
        debugMessage(commander, "GetEnemyDists", debug)
        enemies?.forEach {enemy ->
            val range = enemy.moveAbility?:moveAbility
            range ?: return@forEach
            // The range starts at the enemy, so the distance is how far the enemy must walk to the
            // origin, not the reverse.
            val enemyRange = TargetComputer.computeRangeIgnoreEnemy(enemy, range)
            val enemyPath = enemyRange.getPath(origin)
            if (enemyPath == null) debugMessage(enemy, "No Path!!", debug)
            else {
                // A path lists both end floors, so the step count is size - 1; a 5-node path means
                // 4 steps.
                val pathDist = enemyPath.size - 1.0
                enemyPath.forEach {
                    debugMessageFast(it.model, "EnemyPath", debug)
                }
                debugMessage(enemy, "TargetDist$pathDist(${enemyPath.size - 1})", debug)
                distList.add(kotlin.Pair(enemy, pathDist))
            }
        }
        // decidePartyOrder reads index 0 as the nearest enemy by path.
        if (distList.size > 1) distList.sortBy { it.second }
        return distList
    }

    /**
     * Lets each listed ally act right away, repeating while it has AP, and returns those that
     * acted, or null if none did. Ranged allies are pointed at their own attacker and others at
     * the most-counted attacker. Melee allies more than 3 from the origin are skipped.
     */
    suspend fun attackEnemyIfPossibleOrRetrait( //returns the allies that attacked
        strategy: EPartyStrategy,
        commander: UnitModel,
        party: Party,
        alliesToOrder:List<UnitModel>,
        debug:Boolean = false
    ) : List<UnitModel>?{
        // Stays null until the first ally acts, so callers treat null as "nobody acted".
        var myResult : ArrayList<UnitModel>? = null
        val floor0 = originFloor
        // Taken once from attackerMap before the loop, so it is the same enemy for every ally. The
        // ignoreState check below covers it being defeated partway through.
        val strongestEnemy = attackerMap.maxElt()
        alliesToOrder.forEach {
            if (it.ignoreState() || !it.isAIOrderable()) return@forEach
            debugMessage(it, "AttackEnemyIfPossible", debug)
            if (it.aiType == EAIType.MELEE) {
                if (floor0 == null || it.dist1(floor0) > 3) return@forEach //Melee units only act near the origin floor
            }
            // The strategy switch comes before target selection, so selectTargetData already sees
            // Aggressive for a unit that was hit.
            if (it.attacker != null) {
                debugMessage(it, "AttackedBefore -> Change Strategy: Aggressive")
                it.strategy = EStrategy.Aggressive //Attack Last attacker first
            }
            // The loop ends through the break below when no action qualifies, which leaves any
            // remaining AP for the unit's normal turn.
            while(it.getAP() > 0) {
                // The leader keeps whatever target it already had; only other allies are
                // redirected.
                if (it != party.leader) {
                    var ok = false
                    if (it.aiType != EAIType.MELEE && it.attacker != null) { //Range unit -> Attack First attacker
                        if (it.attacker?.ignoreState() != true) {
                            it.orderTarget = it.attacker
                            ok = true
                        }
                    }
                    // Reached when the ally is melee, was not attacked, or its attacker is
                    // inactive. It falls back to the enemy that attackerMap counts most.
                    if (!ok && strongestEnemy != null){
                        if (!strongestEnemy.ignoreState()) it.orderTarget = strongestEnemy
                    }
                }
                // Runs the full per-unit decision via the party's controller, so any helper chain
                // in meleeAI, rangedAI or assistAI can answer.
                val targetData = party.aic.selectTargetData(it)
                // Accepts the action only if the ally was attacked, or the finder flagged it
                // attackableUntilNext. Other actions, such as plain repositioning, end this ally's
                // loop.
                if (targetData != null && (it.attacker != null || targetData.attackableUntilNext)) {
                    myResult = myResult ?: arrayListOf()
                    myResult?.add(it)
                    AIState.applyTargetData(it, targetData)
                    // Hands the action to AIState and waits for the cycle to finish, so the next
                    // selection sees the updated board and AP.
                    AIState.waitUntilCycleDone()
                }else break
            }
        }
        // advance and defend use this list to exclude units that already acted from movement
        // orders.
        return myResult
    }

    // Picks the party's order from the nearest enemies, the height of their regions
    // and whether the commander can retreat to higher ground; null when no order applies.
    suspend fun decidePartyOrder(
        strategy: EPartyStrategy?,
        orderBefore: EPartyOrder?,
        enemies: List<UnitModel>?,
        room: Room,
        commander: UnitModel,
        party: Party,
        alliesToOrder: List<UnitModel>,
        debug: Boolean)
            : EPartyOrder? {
        // None yields no order. orderAlly then matches no branch and leaves members to their reset
        // strategies.
        if(strategy == EPartyStrategy.None){
            return null
        }
        // Path distances are measured from the party origin, not from the commander's current
        // floor.
        val distList = getEnemyDistList(
            commander = commander, party = party, enemies = enemies,
            origin = originFloor, room = room, debug = false)
        // When no enemy can reach the origin there is nothing to react to, so no order is given.
        if(distList.isNullOrEmpty()){
            return null
        }
        // enemyDist1 is grid distance, while nearEnemyDist below is walking distance; the two can
        // name different enemies. enemies is non-empty here, because distList has entries, so
        // min() has input.
        val enemyDist1 = enemies?.map { it.dist1(originFloor) }?.min() ?: 9999
        val enemy1 = enemies?.firstOrNull{ it.dist1(originFloor) == enemyDist1 }
        // Region lookups need the graph from createRoomGraph. A floor outside every region, such
        // as a non-walkable one, makes the method return null below.
        val originRegion = regionMap.getOrNull(originFloor)
        // Nearest by walking path, taken from the sorted distList.
        val nearEnemy = distList[0].first
        val nearEnemyDist = distList[0].second
        val enemyRegion = regionMap.getOrNull(nearEnemy.floor(room))
        nearEnemy.debugMessage("NearEnemy(D:$nearEnemyDist)",debug)
        enemy1?.debugMessage("NearEnemy1D:$enemyDist1",debug)
        if(originRegion == null || enemyRegion == null) {
            return null
        }
        // Individual sticks while any enemy is within grid distance 6, whatever the strategy; at 7
        // or more the strategy decides again.
        if(orderBefore == EPartyOrder.Individual){
            if(enemyDist1<=6){
                return EPartyOrder.Individual
            }
        }
        when(strategy){
            // Offensive: enemy within grid distance 8 gives Assault, otherwise Individual.
            EPartyStrategy.Offensive -> {
                return when(enemyDist1<=8){
                    true -> EPartyOrder.Assault
                    false -> EPartyOrder.Individual
                }
            }
            EPartyStrategy.Balanced ->{
                // An area hit on the party makes Balanced look for higher ground first. If there
                // is none, units act on their own.
                if(isDamagedAoeBefore()){
                    val hg = getHigherGround(room,commander,party,debug)
                    if(hg == null){
                        commander.debugMessage("Cannot Retreat",debug)
                        return EPartyOrder.Individual
                    }else{
                        destFloor = hg
                        return EPartyOrder.Retreat
                    }
                }
                if(isDamagedBefore()){
                    commander.debugMessage("Damaged Before")
                }
                // Counts as the same region only if the origin region is not higher than the floor
                // the enemy stands on. Merged regions can hold floors of different heights, so the
                // region match alone is not enough.
                val nearEnemySame = enemyRegion == originRegion &&
                        originRegion.heightStep <= (nearEnemy.floor(room)?.modelHeight?.hStep ?: 0)
                // Example: same region, with the enemy standing at or above the origin region's
                // height and 5 grid steps away, leads to a retreat attempt. At 7 steps the method
                // moves on to the path-distance check.
                if(nearEnemySame.and(enemyDist1<=6)){
                    commander.debugMessage("NearEnemy is in Same region",debug)
                    val hg = getHigherGround(room,commander,party,debug)
                    if(hg == null){
                        commander.debugMessage("Cannot Retreat",debug)
                        return EPartyOrder.Individual
                    }else{
                        destFloor = hg
                        return EPartyOrder.Retreat
                    }
                }
                // Within 6 path steps, a party already higher than the enemy's region defends.
                // Otherwise it retreats to higher ground if there is any, else defends.
                if(nearEnemyDist <= 6){
                    if(originRegion.heightStep > enemyRegion.heightStep){
                        commander.debugMessage("Ally is on HG",debug)
                        return EPartyOrder.Defend
                    }else{
                        commander.debugMessage("TryRetreat:HG",debug)
                        val hg = getHigherGround(room,commander,party,debug)
                        if(hg == null){
                            commander.debugMessage("No HG Movable",debug)
                            return EPartyOrder.Defend
                        }else{
                            destFloor = hg
                            return EPartyOrder.Retreat
                        }
                    }
                }else{
                    // Far enemies: climb to higher ground while there is time, otherwise hold.
                    commander.debugMessage("Ally is not near enough",debug)
                    val hg = getHigherGround(room,commander,party,debug)
                    if(hg == null){
                        return EPartyOrder.Defend
                    }else{
                        destFloor = hg
                        return EPartyOrder.Retreat
                    }
                }
            }
            EPartyStrategy.Defensive -> {
                // Defensive: after an area hit, units act individually instead of holding a
                // formation.
                if(isDamagedAoeBefore()){
                    return EPartyOrder.Individual
                }
                // Already hit while advancing: close in with Assault within 4 path steps,
                // otherwise keep advancing.
                if(isDamagedBefore()){
                    commander.debugMessage("Damaged Before")
                    // If the previous order was not Advance, the method goes on to the checks
                    // below even though the party was hit.
                    if(orderBefore == EPartyOrder.Advance){
                        return when(nearEnemyDist <= 4) {
                            true -> {
                                commander.debugMessage("Too Near", debug)
                                EPartyOrder.Assault
                            }
                            false -> {EPartyOrder.Advance}
                        }
                    }
                }
                // Example: origin region h3 and enemy region h1 differ by 2, so the party defends.
                // At h2 the difference of 1 falls through to Assault (4 or fewer path steps) or
                // Advance.
                if(enemyDist1 <= 8) {
                    commander.debugMessage("Enemy Is Near",debug)
                    val nearEnemySame = enemyRegion == originRegion &&
                            originRegion.heightStep <= (nearEnemy.floor(room)?.modelHeight?.hStep ?: 0)
                    if(nearEnemySame.not()){
                        if(originRegion.heightStep - enemyRegion.heightStep > 1){
                            commander.debugMessage("Ally is on HG",debug)
                            return EPartyOrder.Defend
                        }else{
                            commander.debugMessage("Ally is not on HG",debug)
                        }
                    }else{
                        commander.debugMessage("Same Region",debug)
                    }
                    return when(nearEnemyDist <= 4) {
                        true -> {
                            commander.debugMessage("Too Near", debug)
                            EPartyOrder.Assault
                        }
                        false -> {EPartyOrder.Advance}
                    }
                }else{
                    commander.debugMessage("Ally is not near enough",debug)
                    // With no enemy within grid distance 8, a Defensive party moves forward.
                    return EPartyOrder.Advance
                }
            }
            EPartyStrategy.None, null ->{
                return null
            }
        }
    }

    var targetFloor: FloorModel? = null

    /**
     * Sends every listed ally to destTile in Defensive strategy; it returns false only when
     * destTile is null. The other parameters are not read.
     */
    suspend fun retreat(strategy: EPartyStrategy,
                        room: Room,
                        destTile: FloorModel?,
                        commander: UnitModel,
                        party: Party,
                        alliesToOrder: List<UnitModel>,
                        debug: Boolean = false): Boolean{
        // Stored before the null check, so a null destTile also clears the party destination.
        destFloor = destTile
        if(destTile == null)
            return false
        debugMessage(commander, "Retreat", debug)
        debugMessage(destTile, "DestTile", debug)
        for (unit in alliesToOrder) {
            unit.strategy = EStrategy.Defensive
            unit.orderDestFloor = destTile
        }
        return true
    }

    /**
     * Holds a formation around originFloor. Allies first get a chance to attack; non-melee allies
     * then move into the region to keep, and melee allies take the front tiles. Always returns
     * true.
     */
    suspend fun defend(strategy: EPartyStrategy,
                       room: Room,
                       commander: UnitModel,
                       party: Party,
                       alliesToOrder: List<UnitModel>,
                       debug: Boolean = false): Boolean{
        // Sets every queued AI unit to Defensive, not just alliesToOrder, so units without AP
        // change strategy too.
        for (unit in units){
            unit.strategy = EStrategy.Defensive
        }
        debugMessage(commander, "Defend", debug)
        debugMessage(originFloor, "Defend Origin", debug)
        val tilesAndNewOrigin = getFormationTilesAndNewOrigin(room, originFloor, commander, party, debug)//Return the final tiles to occupy, and the region to retain
        // Index 0 holds the front (melee) tiles and index 1 the floors kept for ranged units;
        // either may be missing or null.
        val tiles = tilesAndNewOrigin?.getOrNull(0)
        val region = tilesAndNewOrigin?.getOrNull(1)
        var fitUnits = alliesToOrder.filter{it.getAP() > 0}
        // Actions found here are carried out immediately, before any movement orders are given.
        val immobileUnits = attackEnemyIfPossibleOrRetrait(strategy, commander, party, fitUnits)//If we cannot move, or we can attack
        // Units that acted are dropped, so they get no destination this turn.
        fitUnits = fitUnits.filter{ immobileUnits == null || !immobileUnits.contains(it) }
        // Melee allies stay out of the region step and are placed on formation tiles at the end.
        val stayUnits = fitUnits.filter{it.aiType == EAIType.MELEE}
        // Without formation tiles, only the attacks above have happened.
        if (tiles.isNullOrEmpty())
            return true
        for (unit in fitUnits.filter{!stayUnits.contains(it)}){//First move all the non-melee units towards the region
            val originFloor = unit.floor()
            val moveAbility = unit.moveAbility
            if (!unit.isMovable() || moveAbility == null)//Skip the units that cannot move
                continue
            // A unit already inside the region moves to the first region floor it can reach that
            // lies closer to the first formation tile. That floor is then removed from the list.
            if(region != null && region.contains(originFloor)){
                debugMessage(unit, "In the region", debug)//The unit is already in the region (to be retained)
                val targetArea = TargetComputer.computeRange(unit, moveAbility)//Computes the reachable tiles
                for(tile in region.toList())
                {
                    val floor = targetArea.firstOrNull{tile.coord == it.model.coord}
                    val f2 = floor?.model?.floor(room)
                    // Example: unit 4 steps from tiles[0] and a reachable region floor 2 steps
                    // from it gives the move. A floor 4 or 5 steps away is skipped.
                    if(f2 != null && f2.dist1(tiles[0]) < unit.dist1(tiles[0]))//If closer to the first tile, move there and remove the unit's floor from the region
                    {
                        unit.orderDestFloor = f2
                        (region as MutableCollection<FloorModel>).remove(originFloor)
                        break
                    }
                }
            }else{//Not inside, computes a path to get
                // A unit outside the region is sent to the first range node that lies in it, taken
                // in range-list order.
                val floor = TargetComputer.computeRangeIgnore(unit, moveAbility)
                debugMessage(unit, "Not in the region", debug)
                for (tile in floor){
                    val f = tile.model.floor()
                    if(region != null && region.contains(f)){
                        unit.orderDestFloor = f
                        break
                    }
                }
            }
        }
        //Second, move all the melee units to their new position
        val finalTiles = tiles.filter{
            // Keeps the tiles that are empty or held by a unit other than a staying melee ally, so
            // melee allies already in place keep their tiles.
            val unitPresent = it.content
            unitPresent == null || !stayUnits.contains(unitPresent)
        }
        val meleeToMove = stayUnits.filter {!tiles.contains(it.floor())}//Melee units not yet on a formation tile
        // Index into meleeToMove. Example: 3 free tiles and 2 movers gives tiles 0 and 1 to the
        // movers; getOrNull leaves the third tile unassigned.
        var nullMelee = 0
        for (dest in finalTiles){//Move melees to those tiles
            meleeToMove.getOrNull(nullMelee)?.orderDestFloor = dest
            nullMelee++
        }
        return true
    }

    /**
     * Gives no orders; members act on the default strategies restored by actPartyAI. Always
     * returns true.
     */
    suspend fun individual(strategy: EPartyStrategy, commander: UnitModel,
                           party: Party, alliesToOrder: List<UnitModel>,
                           debug: Boolean = false): Boolean {
        debugMessage(commander, "Assault!!", debug)
        return true
    }

    /**
     * Sets every listed ally to Aggressive without destinations or targets, so each unit closes in
     * on its own.
     */
    suspend fun assault(strategy: EPartyStrategy, commander: UnitModel,
                       party: Party, alliesToOrder: List<UnitModel>,
                       debug: Boolean = false): Boolean {
        debugMessage(commander, "Assault!!", debug)
        alliesToOrder.forEach {unit ->
            unit.strategy = EStrategy.Aggressive
        }
        return true
    }

    /**
     * Sends assassins after blasters, lets allies attack, then gives a destination to those that
     * did not attack from high ground. Melee units go to destTile and the others one tile behind
     * it.
     */
    suspend fun advance(strategy: EPartyStrategy, room: Room,
                        destTile: FloorModel, commander: UnitModel,
                        party: Party, alliesToOrder: List<UnitModel>,
                        enemies: List<UnitModel>?,
                        debug: Boolean): Boolean {
        // Keeps the party destination so later orderAlly calls can treat it as reached once the
        // origin gets within two steps.
        destFloor = destTile

        // Assassins are removed from the rest of the orders because orderAssassinate already gave
        // them a target.
        val assassins: List<UnitModel>? = orderAssassinate(commander, party,
            alliesToOrder, enemies, debug)
        val listIgnoreAssassins: List<UnitModel> =
            alliesToOrder.filter { assassins?.contains(it) == false }
        // The remaining allies may act here. Only ranged units that acted and stand higher than
        // destTile keep their spot; melee units that acted still receive a destination below.
        val highRangedAttackers = attackEnemyIfPossibleOrRetrait(strategy,
                    commander, party, listIgnoreAssassins)?.filter {
                    it.aiType == EAIType.RANGED &&
                        it.floor(room)?.modelHeight.compareTo(destTile.modelHeight) > 0
        }
        val listToOrder = listIgnoreAssassins.filter {
            highRangedAttackers?.contains(it) != true
        }

        val nearEnemy = AdvanceNearEnemyDistance(destTile)
        // Chooses the enemy with the lowest AdvanceNearEnemyDistance score against destTile.
        val destEnemy: UnitModel? = enemies?.minElement(nearEnemy)
        // Direction from destTile towards that enemy, reversed, so the step below moves away from
        // it.
        val dirNearEnemy: ModelDir = destTile.dirTo(destEnemy).opposite()
        val testTile: FloorModel? = destTile?.nearFloor(dirNearEnemy, room)
        val testTile2: FloorModel? = testTile?.nearFloor(dirNearEnemy, room)
        // ranged units stand one tile behind the destination, away from the nearest enemy, when it is walkable
        val tile: FloorModel? = testTile?.takeIf { it.isWalkable() }
        // Falls back to destTile itself if the tile behind is missing or not walkable.
        val destTileRanged: FloorModel = (tile) ?: destTile

        debugMessage(commander, "Advance",debug)
        debugMessage(destTile,"DestTile", debug)
        debugMessage(destTileRanged,"RangedDestTile", debug)

        // Neutral applies to all ordered allies, replacing any strategy set earlier this turn.
        listToOrder.forEach { unit ->
            unit.strategy = EStrategy.Neutral
            when {
                unit.aiType == EAIType.MELEE -> unit.orderDestFloor = destTile
                else -> unit.orderDestFloor = destTileRanged
            }
        }
        return true
    }

    /**
     * Pairs each assassin (other than the commander) with the first active enemy blaster that
     * appears in its movement range. It returns the assassins that got a target, an empty list if
     * none did, and null when enemies is null.
     */
    suspend fun orderAssassinate(commander: UnitModel, party: Party,
                                 alliesToOrder: List<UnitModel>,
                                 enemies: List<UnitModel>?,
                                 debug: Boolean): List<UnitModel>? {


        // step one. Assassin and destroy blasters
        val assassins = alliesToOrder.filter {unit ->
            unit.unitRole == EUnitRole.Assassin && unit != commander
        }
        // Two assassins can pick the same blaster, since a chosen blaster stays in the list.
        return enemies?.filter {enemy: UnitModel ->
            !enemy.ignoreState() && enemy.unitRole == EUnitRole.Blaster
        }?.let { blasters ->
            assassins.map { assassin ->
                debugMessage(assassin, "Assassin", debug)
                // The range ignores enemies, so tiles held by blasters still appear in it. An
                // assassin without a move ability gets no target.
                val target = assassin.moveAbility?.let {ability ->
                    TargetComputer.computeRangeIgnoreEnemy(assassin, ability).firstOrNull { targetableTile ->
                        blasters.any { blaster ->
                            blaster.coord == targetableTile.model.coord
                        }
                    }?.model?.content
                }
                // Only a unit on the found tile counts; an assassin without one drops out through
                // filterNotNull.
                if (target is UnitModel) {
                    debugMessage(target, "Target", debug)
                    assassin.orderTarget = target
                    assassin.strategy = EStrategy.Aggressive
                    assassin
                } else null
            }.filterNotNull()
        }
    }

    /**
     * Looks for a floor in a higher neighbouring region that the commander can reach from
     * originFloor before any enemy. It returns null without a region graph entry for the origin,
     * without a move ability, or when no such floor exists.
     */
    suspend fun getHigherGround(room: Room?, commander: UnitModel?, party: Party?, debug: Boolean): FloorModel? {
        if (party == null)
            return null
        val enemies = party.getEnemies(room)
        // Requires createRoomGraph to have run for this room; otherwise the origin has no region.
        val originNode = regionMap.getOrNull(originFloor)
        val moveAbility = commander?.moveAbility
        debugMessage(commander, "Find HigherGround", debug)

        if (originNode != null && moveAbility != null) {
            debugMessage(originFloor, "Current Origin", debug)

            // The range is computed from originFloor rather than from the commander's current
            // floor.
            val range = TargetComputer.computeRangeIgnore(commander, originFloor, moveAbility)
            val nearEnemy = range?.firstOrNull { node -> party.isEnemy(node.model.content as? UnitModel) }?.model
            val enemyRegion = regionMap.getOrNull(nearEnemy?.floor())

            // Stays null unless a qualifying floor wins the enemy-distance check.
            var dest: FloorModel? = null
            // Neighbouring regions that lie higher than the origin region
            val higherNodes = originNode.nearMovableNodes.keys
                    .filter { it.heightStep > originNode.heightStep }
                    .sortedByDescending { it.heightStep }

            // Only movable links count, so cliffs more than one step up are never chosen.
            if (higherNodes.size > 0) {
                // Highest regions are tried first. The first floor found on any higher region
                // decides the result, and break@search stops the scan either way.
                search@ for (regionNode in higherNodes) {
                    val nodes = range ?: continue
                    for (node in nodes) {
                        val floor = node.model as? FloorModel ?: continue
                        // Only floors at the region's own height count; merged regions can include
                        // lower floors.
                        if (regionMap[floor] != regionNode || floor.modelHeight.hStep != regionNode.heightStep)
                            continue

                        debugMessage(floor, "DestHGCand", debug)
                        // With no enemies the distance is 999.9, so any reachable floor qualifies.
                        val nearEnemyDist = enemies?.minValue { enemy -> enemy.dist1(floor).toDouble() } ?: 999.9
                        // Example: a floor 4 path steps away with the nearest enemy 3 grid steps
                        // from it is rejected, and no other region is tried.
                        if (node.distance < nearEnemyDist) {
                            debugMessage(dest, "Dest!!", debug)
                            dest = floor
                        } else {
                            debugMessage(dest, "EnemyIsNear", debug)
                        }
                        break@search
                    }
                }
                debugMessage(dest, "New Origin", debug)
                // Also returns null when higher regions exist but none of their floors are in
                // range.
                return dest
            }
        }

        debugMessage(commander, "No New Origin", debug)
        return null
    }

    /**
     * Picks, from the origin's region, the floor whose nearest enemy is farthest away. It rejects
     * that floor if it lies more than 3 steps from the origin, and returns null without enemies or
     * a region.
     */
    suspend fun getRetreatFloor(room: Room?, commander: UnitModel?, party: Party?, debug: Boolean = false): FloorModel? {
        val fl = originFloor
        val fN = fl?.let { regionMap.get(it) }
        debugMessage(party?.leader, "FindRetreatFloor", true)
        val enemies = party?.getEnemies(room)
        if (enemies == null || fN == null)
            return null

        // Each floor is scored by the distance to its closest enemy (0.0 without enemies), and the
        // floor with the highest score is taken.
        val maxInRetreat = fN.floors.maxElement { floor ->
            enemies.minValue { enemy -> enemy.dist1(floor).toDouble() } ?: 0.0
        }

        debugMessage(maxInRetreat, "RetreatDest", true)

        // Example: the best floor 3 grid steps from the origin is returned, while one 4 steps away
        // gives null.
        val distance = fl?.dist1(maxInRetreat)?: 0

        if(distance > 3)
            return null

        return maxInRetreat
    }

    /**
     * Returns the walking path between startPosition and the primary enemy party's member farthest
     * from it. It uses this controller's walk_move and ignores enemies, and returns null without a
     * start, a member or a floor.
     */
    fun getPathForTraps(room: Room, startPosition: FloorModel?): List<ModelNode>? {

        if (startPosition == null)
            return null

        val enemyBrass = room.primaryEnemyParty

        // Ignored members score 0, so they are chosen only when no active member is farther than
        // 0.
        var mostDist = enemyBrass?.members?.let { mem ->
            mem.maxByOrNull { unit ->
                if (unit.ignoreState())
                    return@maxByOrNull 0
                else
                    return@maxByOrNull unit.dist1(startPosition)
            }
        }

        var moveFloor = mostDist?.floor()

        if (mostDist == null || moveFloor == null)
            return null

        // Range computed from the far member's floor, ignoring enemies, then pathed back to
        // startPosition and reversed.
        return moveAbility?.let { mov ->
            TargetComputer.computeRangeIgnoreEnemy(mostDist, moveFloor, mov)
        }?.let { nodes ->
            nodes.getPath(startPosition)
        }?.reversed()

    }

    /**
     * Callers pass the commander as enemy, so this finds a path from origin to the first floor
     * next to one of the commander's foes. Range nodes are scanned in order and neighbours more
     * than one height step apart are skipped. Returns null if none is found.
     */
    suspend fun getNearEnemyPath(room: Room, enemy: UnitModel?, origin: FloorModel?, debug: Boolean): List<ModelNode>? {
        if (enemy == null) return null

        val enemySpot = enemy.floor(room)

        // The unit's own floor must be in a region, so a stale or missing graph yields null.
        val enemyRegion = regionMap.getOrNull(enemySpot)
        // The controller's walk_move is used here, not the unit's own move ability.
        val ability = moveAbility
        if (enemyRegion == null || ability == null) return null

        debugMessage(enemy, "Getting a Path To Enemy", debug)
        debugMessage(origin, "Origin", debug)

        // The range starts at origin, not at the unit's floor.
        val traversable = TargetComputer.computeRangeIgnoreEnemy(enemy, origin, ability)

        traversable?.forEach {
            it.model.floor()?.let { floor ->
                for (i in 0..3) {
                    val dir = ModelDir.get(i)
                    val checkFloor = floor.nearFloor(dir, room)?: continue
                    // Example: a floor at h2 checks neighbours at h1 to h3; one at h4 is skipped
                    // as out of reach.
                    if (abs(checkFloor.modelHeight.hStep - floor.modelHeight.hStep) > 1) continue
                    // The returned path ends on the hostile unit's own floor, one step past the
                    // walkable floor beside it.
                    enemy.party?.let { party ->
                        if (party.isEnemy(checkFloor.content as? UnitModel)) return traversable.getPath(checkFloor)?.reversed()
                    }
                }
            }
        }

        return null
    }

    /**
     * Chooses the party's next origin along the path to the nearest foe. Floors close to the start
     * are skipped while the foe is still far. It returns null when there is no path.
     */
    suspend fun getAdvanceTileAndNewOrigin(room: Room, origin: FloorModel?, commander: UnitModel?, party: Party?, debug: Boolean = false): FloorModel? {
        // Passes the commander as the unit whose foes are sought.
        val path = getNearEnemyPath(room, commander, origin, debug)
        if (path.isNullOrEmpty()) return null

        val dest = path.last()
        debugMessage(dest.model.floor(room), "Dest", debug)

        path.forEach {
            debugMessageFast(it.model, "Route", debug)
        }

        // Remains null if every path node is skipped or has no floor.
        var newOrigin: FloorModel? = null
        // Example: foe at distance 10, so nodes 0 to 4 are skipped and node 5 is chosen. Foe at
        // distance 6, so nodes 0 and 1 are skipped and node 2 is chosen.
        for (node in path) {
            // skip nodes near the start while the destination is still far away
            if (node.distance < 5 && dest.distance - node.distance > 4) continue
            newOrigin = node.model.floor() ?: continue
            debugMessage(newOrigin, "New Party Dest")
            break
        }

        // Destructible obstacles on the path are flagged in obsList without an owner, so later
        // move searches can treat them as known blockers.
        if (newOrigin != null) {
            for (node in path) {
                val unit = node.model.floor(room)?.content as? UnitModel
                if (unit?.unitType == EUnitType.OBS_DEST) setHazard(null, node.model.floor(room))
            }
        }

        return newOrigin
    }

    /**
     * Returns [front tiles, ranged floors] for a defensive line and may move originFloor to the
     * edge of the line. A path down to a lower region puts the line on the drop. Otherwise a line
     * is built across the path at least 5 steps out. Returns null when nothing fits.
     */
    suspend fun getFormationTilesAndNewOrigin(
        room: Room,
        origin: FloorModel?,
        commander: UnitModel?,
        party: Party?,
        debug: Boolean,
    ): kotlin.Array<out List<FloorModel>?>? {
        if (party == null) return null

        // No region for the origin means no graph entry, so no formation is built.
        val allyRegion = regionMap.getOrNull(origin)?: return null


        // A merged region can contain floors below its height. Starting from such a floor, the
        // path is begun from a neighbour in the same region that is at the region's height.
        var allyOrigin = origin
        val h1 = origin?.modelHeight?.hStep ?: 0
        if (h1 < allyRegion.heightStep) {
            for (i in 0..3) {
                val near = origin?.nearFloor(ModelDir.get(i))
                if (near != null) {
                    if (regionMap[near] == allyRegion) {
                        if (near.modelHeight.hStep >= allyRegion.heightStep) {
                            allyOrigin = near
                            break
                        }
                    }
                }
            }
        }


        // Path from the adjusted origin to the floor next to the nearest foe.
        val path = getNearEnemyPath(room, commander, allyOrigin, debug)

        if (path.isNullOrEmpty()) return null

        debugMessage(path.last().model.floor(room), "Dest", debug)

        for (pNode in path) {
            debugMessageFast(pNode.model, "Route", debug)
        }

        // True if the path passes through another region lower than the party's region, meaning
        // the foe must climb to reach the party.
        val foundLowerRegion = path.any { pNode ->
            val r = regionMap.getOrNull(pNode.model.floor())
            return@any (r != null && r != allyRegion && r.heightStep < allyRegion.heightStep)
        }


        // Lower-region case: the line is formed on the first lower floor of the path, facing the
        // way the path enters it.
        if (foundLowerRegion) {
            var formation: List<FloorModel>? = null
            var formationNode: ModelNode? = null
            for (pNode in path) {
                val pFloor = pNode.model.floor()
                debugMessageFast(pFloor, "Path", debug)

                // Example: party region h3 and a path floor at h2, so the line is tried there; a
                // floor at h3 is skipped.
                if (pFloor != null && pFloor.modelHeight.hStep < allyRegion.heightStep) {
                    debugMessage(pNode.parent?.model, "DefendOrigin", debug)
                    // Direction of travel from the previous path node into the lower floor.
                    val tDir = pNode.parent?.model?.dirTo(pFloor)
                    formation = getNearPathTilesForHG(room, allyRegion, pFloor, tDir)
                    if (!formation.isNullOrEmpty()){
                        formationNode = pNode
                        break
                    }
                }

            }


            // No lower floor gave any formation tiles.
            if (formation.isNullOrEmpty() || formationNode == null) return null
            for (f in formation) {
                debugMessageFast(f, "Melee", debug)
            }
            // The new origin is the last floor before the drop, so defend moves ranged units
            // around it.
            originFloor = formationNode.parent?.model?.floor(room)
            val originReg = regionMap.getOrNull(originFloor)
            val firstTile = formation[0]
            // Ranged floors are the origin region's floors at full height, ordered by
            // FormationTileDistOrder against the first front tile.
            val list = originReg?.floors?.filter { it.modelHeight.hStep == originReg.heightStep }
                ?.sortedWith(FormationTileDistOrder(firstTile))?.toMutableList()

            // Without a region for the new origin, only the front tiles are returned.
            list ?: return arrayOf(formation, null)
            for (f in list) {
                debugMessageFast(f, "Ranged", debug)
            }

            return arrayOf(formation, list)
        }

        debugMessage(commander, "NoLowerRegion", debug)

        // No-drop case: line positions are tried along the path from distance 5 onward, each
        // facing the path's end.
        for (pNode in path) {
            if (pNode.distance < 5) continue
            val floor = pNode.model.floor() ?: continue
            debugMessage(floor, "CurrOrigin")
            val tDir = floor.dirTo(path.last().model)
            // Floors where getNearPathTiles returns null are skipped.
            val formationPair = getNearPathTiles(room, allyRegion, floor, tDir) ?: continue
            val ml = formationPair.getOrNull(0)
            if (ml != null && formationPair.size > 1) {
                // originFloor is updated whenever a candidate has a first list, even if the size
                // check below rejects it and the loop goes on.
                originFloor = pNode.parent?.model?.floor(room)
                debugMessage(originFloor, "New Origin", debug)

                for (f in ml) {
                    debugMessageFast(f, "Melee", debug)
                }

                formationPair.getOrNull(1)?.let {
                    for (f in it) {
                        debugMessageFast(f, "Ranged", debug)
                    }
                }

                // A line of one tile is not accepted as a formation.
                if (ml.size > 1) {
                    return formationPair
                }
            }
        }

        return null
    }


    /**
     * Builds a front line across dir through origin for the high-ground case. Tiles must be in
     * origin's region, below the ally region's height, walkable, and empty or held by a member. Up
     * to 4 tiles are taken, then the line is extended along dir.
     */
    fun getNearPathTilesForHG(room: Room, allyRegion: RegionNode?, origin: FloorModel?, dir: ModelDir?): List<FloorModel>? {
        if (origin == null || dir == null)
            return null
        // Side tiles must share the origin's region, so the line never spreads onto other ground.
        val originRegionId = regionMap[origin]
        val tiles = LinkedList<FloorModel>()
        // Three quarter turns and one quarter turn give the two directions across dir.
        val leftDir = dir.rotate90(3)
        val rightDir = dir.rotate90()
        var leftTile: FloorModel? = origin
        var rightTile: FloorModel? = origin
        // origin is included only if it is empty or held by a party member.
        if (origin.content == null || ownerParty.run { members.contains(origin.content) }) {
            tiles.add(origin)
        }
        // Each pass steps one tile further on both sides, up to four steps out.
        for (i in 0..3) {
            leftTile = leftTile?.nearFloor(leftDir, room)
            rightTile=rightTile?.nearFloor(rightDir, room)
            val leftTileRegionId = regionMap.getOrNull(leftTile)
            val rightTileRegionId = regionMap.getOrNull(rightTile)
            // Without an ally region, 100 is used as the height limit so any height passes. A side
            // that fails this test is set to null and stops growing.
            if (leftTile != null && leftTileRegionId == originRegionId && (allyRegion?.heightStep ?: 100) > leftTile.modelHeight.hStep && leftTile.isWalkable()) {
                // A tile held by a non-member is skipped, but that side keeps growing past it.
                if (leftTile.content == null || ownerParty.run { members.contains(leftTile.content) }) {
                    tiles.add(leftTile)
                    if (tiles.size >= 4) break
                }
            } else leftTile = null
            if (rightTile != null && rightTileRegionId== originRegionId && (allyRegion?.heightStep ?: 100) > rightTile.modelHeight.hStep && rightTile.isWalkable()) {
                if (rightTile.content == null || ownerParty.run { members.contains(rightTile.content) }) {
                    tiles.add(rightTile)
                    if (tiles.size >= 4) break
                }
            } else rightTile = null
        }
        // A single-tile line is deepened instead: up to three tiles straight along dir, skipping
        // those held by non-members and stopping at a missing floor.
        if (tiles.size == 1) {
            val centerTile = tiles[0]
            var temp: FloorModel? = centerTile
            for (i in 0..2) {
                temp = temp?.nearFloor(dir, room)
                if (temp == null) {
                    break
                } else {
                    if (temp.content == null || ownerParty.run { members.contains(temp.content) })
                        tiles.add(temp)
                }
            }
        } else if (tiles.size > 1) {
            // Iterates a copy because tiles grows inside the loop. Each line tile adds the floor
            // ahead of it without further checks; a 3-tile line becomes 6 tiles.
            for (tile in tiles.toList()) {
                tile.nearFloor(dir, room)?.apply {
                    tiles.add(this)
                }
            }
        }
        return tiles
    }

    /**
     * Front line across dir through origin for level ground. Side tiles must be walkable, empty or
     * held by a member, within one height step and not lower than origin. Returns [line plus a
     * forward row, back row]; the forward row is added only when the line is short.
     */
    fun getNearPathTiles(room: Room, allyRegion: RegionNode?, origin: FloorModel?, dir: ModelDir?): kotlin.Array<List<FloorModel>>? {
        if (origin == null || dir == null)
            return null
        val originRegionId = regionMap[origin]
        val tiles = LinkedList<FloorModel>()
        val leftDir = dir.rotate90(3)
        val rightDir = dir.rotate90()
        var leftTile: FloorModel? = origin
        var rightTile: FloorModel? = origin
        if (origin.content == null || ownerParty.run { members.contains(origin.content) }) {
            tiles.add(origin)
        }
        for (i in 0..3) {
            leftTile = leftTile?.nearFloor(leftDir, room)
            rightTile=rightTile?.nearFloor(rightDir, room)
            val leftTileRegionId = regionMap.getOrNull(leftTile)
            val rightTileRegionId = regionMap.getOrNull(rightTile)
            // A missing or non-walkable tile ends that side; an occupied tile does not.
            if (leftTile != null && leftTile.isWalkable()) {
                if (leftTile.content == null || ownerParty.run { members.contains(leftTile.content) }) {
                    // Example: origin hStep 2 accepts side tiles at hStep 2 or 3 that are not
                    // lower than origin's modelHeight; a tile at 1 is rejected.
                    if (abs(origin.modelHeight.hStep - leftTile.modelHeight.hStep) <= 1 && leftTile.modelHeight >= origin.modelHeight) {
                        tiles.add(leftTile)
                        if (tiles.size >= 4) break
                    }
                }
            } else leftTile = null
            if (rightTile != null && rightTile.isWalkable()) {
                if (rightTile.content == null || ownerParty.run { members.contains(rightTile.content) }) {
                    if (abs(origin.modelHeight.hStep - rightTile.modelHeight.hStep) <= 1 && rightTile.modelHeight >= origin.modelHeight) {
                        tiles.add(rightTile)
                        if (tiles.size >= 4) break
                    }
                }
            } else rightTile = null
        }
        val oppositeDir = dir.opposite()
        // Fixed before the forward row is added, so only the line width matters. Lines of 4 tiles
        // get no forward row but still get a back row.
        val shouldOppositeCheck = tiles.size <=3
        val oppositeTiles = ArrayList<FloorModel>()
        // A one-tile line returns with both rows empty.
        if (tiles.size > 1) {
            for (tile in tiles.toList()) {
                if (shouldOppositeCheck)
                    tile.nearFloor(dir, room)?.apply {
                        if (this.isWalkable() && (this.content==null || ownerParty.isAlly(this.content)))
                            tiles.add(this)
                    }
                // The back row takes walkable floors behind each line tile that are empty or hold
                // an ally.
                tile.nearFloor(oppositeDir, room)?.apply {
                    if (this.isWalkable() && (this.content==null || ownerParty.isAlly(this.content)))
                        oppositeTiles.add(this)
                }
            }
        }
        // getFormationTilesAndNewOrigin needs both lists and requires the first to hold more than
        // one tile.
        return arrayOf(tiles, oppositeTiles)
    }

    /**
     * Logistic squash e^v / (1 + e^v): 0 maps to 0.5, 2 to about 0.88 and -2 to about 0.12.
     */
    fun expNormalize(value: Float): Float {
        val exp = exp(value)
        return exp / (1f + exp)
    }

    /**
     * Counts how often floor was flagged; getHazardFallBackAct reads this as how many times the
     * unit has been blocked there.
     */
    fun countObs(floor: FloorModel): Int {
        return obsList?.count { it == floor } ?: 0
    }

    /**
     * Appends even when floor is already listed, so repeated blocks raise countObs. When unit is
     * given, floor also becomes that unit's hazardFloor.
     */
    fun setHazard(unit: UnitModel?, floor: FloorModel?) {
        if (floor == null)
            return
        if (unit != null)
            unit.hazardFloor = floor
        if (obsList == null)
            obsList = Array()
        // obsList is recreated just above if null, so this add always happens.
        obsList?.add(floor)
    }

    /**
     * Forgets a hazard entirely: members pointing at it lose their hazardFloor, and every copy
     * leaves obsList.
     */
    fun removeHazard(floor: FloorModel?) {
        if (floor == null)
            return
        // Clears the pointer for every party member, not only queued AI units.
        ownerParty.members.forEach {
            if (it.hazardFloor == floor)
                it.hazardFloor = null
        }
        if (obsList == null)
            obsList = Array()
        // Counted first because each removeValue call takes out only one matching entry, compared
        // by identity.
        val size = countObs(floor)
        for (i in 0 until size) {
            obsList?.removeValue(floor, true)
        }
    }

    /**
     * Drops every hazard pointer and empties obsList; reset uses this at the start of a new
     * context.
     */
    fun clearHazards() {
        ownerParty.members.forEach {
            it.hazardFloor = null
        }
        if (obsList == null)
            obsList = Array()
        obsList?.clear()
    }

    fun reset() {
        clearHazards()
    }

    /**
     * Walks from dest back toward the start and returns the first node that is a target, empty and
     * within maxRange. Example: MOVE 3 with a goal at distance 6 along an open path returns the
     * node at distance 3. The last destructible or explosive obstacle passed becomes hazardFloor.
     */
    suspend fun backTrackUntilInRange(dest: ModelNode?, maxRange: Int, unitToAct: UnitModel?): ModelNode? {
        if (dest == null)
            return null
        var curNode: ModelNode? = dest
        var potentialObs: FloorModel? = null
        unitToAct!!.apply {
            debugMessage(this, "Backtrack until in range")
            debugMessage(dest.model, "Initial Dest")
            // Each parent step moves one node closer to the start. Reaching the root without a
            // match yields null.
            while (curNode != null) {
                val tile = curNode.model as FloorModel
                val obs = tile.content
                // Overwritten at each obstacle, so the value kept is the obstacle nearest the
                // start among those passed.
                if (obs is UnitModel && obs.unitType.equalsAmong(EUnitType.OBS_DEST, EUnitType.OBS_EXPLOSIVE)) {
                    potentialObs = tile
                }
                // Occupied nodes are passed over, so the unit never ends on an obstacle tile.
                // hazardFloor is set only when an obstacle was actually seen.
                if (curNode.isTarget && obs == null && curNode.distance <= maxRange) {
                    potentialObs?.let {
                        hazardFloor = it
                    }
                    return curNode
                }
                debugMessageFast(curNode.model, "Move to parent")
                curNode = curNode.parent
            }
            // Set even when nothing in range was found, so callers know what blocked the way.
            potentialObs?.let {
                hazardFloor = it
            }
            return null
        }
    }

    /**
     * For walking units only, it scans the whole chain back from startNode for non-ally units and
     * stops just before the one nearest the start. Example: chain start, a, b (foe), c gives a,
     * with b as hazardFloor. Returns null if the only floor before the obstacle is the unit's own.
     */
    suspend fun backTrackUntilFirstObstacle(unitToAct: UnitModel?, startNode: ModelNode?): ModelNode? {
        if (startNode == null)
            return null
        var shortNode: ModelNode? = startNode
        var obs: ModelNode? = null
        unitToAct!!.apply {
            debugMessage(this, "Backtrack until obs")
            // Non-walking movers are returned unchanged, since obstacles do not block them.
            if (moveType != EMoveType.Walk)
                return shortNode
            var curNode: ModelNode? = shortNode
                // The loop always runs to the root, so a later match overwrites an earlier one and
                // the blocker nearest the start wins.
                do {
                    val tile = curNode?.model
                    if (tile?.content is UnitModel && !isAlly(tile.content))  {
                        debugMessageFast(curNode?.model, "Obs")
                        obs = curNode
                    }
                    curNode = curNode?.parent
                } while (curNode != null)
                // No blocker on the chain leaves the node as it was.
                if (obs == null)
                    return shortNode
                debugMessage(obs!!.parent?.model, "Before obs")
                // The blocking floor is recorded so findObsAttack and the fallbacks can target it.
                this.hazardFloor = obs!!.model as? FloorModel
                shortNode = obs!!.parent
                // Stopping on the unit's own floor would be no move at all, so null is returned
                // instead.
                if (shortNode?.model?.coord != coord) {
                    return shortNode
                }
            return null
        }
    }

    /**
     * Walks back from dest until a node is a target, empty and not dangerous to the unit, and
     * records the dangerous floor nearest the start as hazardFloor. Returns null if none
     * qualifies; findMeleeMovePosition then keeps its earlier node.
     */
    suspend fun backTrackOnHazard(dest: ModelNode?, unitToAct: UnitModel): ModelNode? {
        if (dest == null) return dest
        debugMessage(unitToAct, "Backtrack on hazard")
        debugMessage(dest.model, "Initial Dest")
        var n: ModelNode? = dest
        var killer: FloorModel? = null
        if (n != null)
            do {
                val f = n!!.model as FloorModel
                val u = f.content
                // thinkDanger is judged per unit, so the same floor can stop one unit but not
                // another.
                val damage = f.thinkDanger(unitToAct)
                // Stops at the first acceptable node, so dangerous floors nearer the start are
                // never visited.
                if (n.isTarget && u == null && !damage) break
                debugMessageFast(n.model, "Move to parent")
                // Overwritten at each dangerous floor, so the one kept is the last visited before
                // stopping.
                if (damage) {
                    killer = f
                }
                n = n.parent
            } while (n != null)
        if (killer != null) {
            unitToAct.hazardFloor = killer
        }
        // Either the accepted node, or null after running off the root.
        return n
    }

    /**
     * Per-turn party step: rebuilds the region graph for the current room, clears every member's
     * orders and resets strategies. It then lets an AI-controlled leader issue party orders and
     * finally forgets all attackers, so the next turn counts only new hits.
     */
    suspend fun actPartyAI(debug: Boolean = false) {
        val room = Global.mc.currentRoom
        // Rebuilt every turn, so regions follow terrain changes such as destroyed obstacles.
        createRoomGraph(room)

        val leader = ownerParty.leader
        val party = ownerParty
        val units = party.members
        // begin() and end() bracket the iteration over a snapshot of members; slots can be null,
        // hence the checks.
        val snapshot = units.begin()
        for (u in snapshot) { // Clear destinations
            if (u != null) {
                u.orderDestFloor = null
                u.orderTarget = null
                // Only active, orderable units go back to their default strategy; the others keep
                // theirs.
                if (!u.ignoreState() && u.isAIOrderable()) {
                    u.strategy = u.defaultStrategy
                }
            }
        }
        units.end()
        // Party orders need a living AI leader and a strategy other than None.
        if (leader != null && !leader.ignoreState() && leader.controlled == EControlled.AI && partyStrategy != EPartyStrategy.None) {
            val room = Global.mc.currentRoom
            orderAlly(room, leader, party, debug)
        } else {
            val u = ownerParty.members.getOrNull(0)
            debugMessage(u, "No Leader or No strategy!")
        }
        val members = ownerParty.members
        // Cleared after orders were given, since createAttackerMap inside orderAlly has already
        // counted them.
        for (u in members.begin()) {
            if (u != null) {
                u.attacker = null
            }
        }
        members.end()
    }

    /**
     * Queues the party's AI-controlled, active members that are in the room, sorted when there are
     * two or more. Returns whether any unit was queued.
     */
    fun enrollAIUnits(): Boolean {
        units.clear()
        unitToAct = null
        for (u in ownerParty.members) {// Collect the AI-controlled units in the room
            // Units outside the current room are never queued.
            val ai = u.controlled == EControlled.AI && !u.ignoreState() && u.onRoom
            if (ai) {
                units.add(u)
            }
        }
        val len = units.size
        if (len > 1) {
            // Ascending sort, so the lowest aiType ordinal sits at index 0 and acts first.
            units.sort(AiTypeComparator())
        }
        // False means no unit will act this turn.
        return units.size > 0
    }

    /**
     * Pops queued units from the front, skipping inactive ones. It clears moved on the unit it
     * returns and, if the setting is on, centres the camera on it first. Returns null once the
     * queue is empty.
     */
    suspend fun selectNextAIUnit(): UnitModel? {
        while (units.size > 0) {
            val unit = units[0]
            if (unit != null) {
                // Removed before the state check, so an inactive unit is discarded rather than
                // retried.
                units.removeIndex(0)
                if (!unit.ignoreState()) {
                    // Each unit starts its turn unmoved; the move finders set moved when they
                    // order a move.
                    unit.moved = false
                    // A missing Settings object counts as the setting being off.
                    if (Settings.setting?.centerEnemy ?: false) {
                        val v = unit.view
                        if (v is ActorView) { // Position camera on unit
                            val camera = CCenterCamera(unit, 0.2f)
                            // Waiting for the command cycle lets the camera finish before the
                            // unit's actions start.
                            camera.afterDelay = 0.3f
                            camera.setMarker = true
                            Global.cm.runCommand(camera)
                            AIState.waitUntilCycleDone()
                        }
                    }
                    return unit
                }
            }
        }
        return null
    }

    // Looks for a floor the unit can move to so that it ends up next to an enemy
    // (or in the region of targetToMove), then backs the goal off obstacles and hazards.
    suspend fun findMeleeMovePosition(unitToAct: UnitModel, abilities: List<Ability>, targetToAttack: Model? = null, targetToMove: FloorModel? = null, maxRange:Int = 0):TargetData? {
        // A targetToAttack limits neighbour checks to that model's floor; otherwise any unit the
        // actor sees as an enemy qualifies.
        val targetFloor = targetToAttack?.floor()
        debugMessage(unitToAct,"Finding Melee move")
        // Units at least as smart as Predict treat a teleport trap as the floor it sends them to.
        val predict = unitToAct.perception.asSmartAs(EPerception.Predict)
        val ability = unitToAct.moveAbility ?: return null

        if (!ability.isAvailable(unitToAct)) return null

        var rangeList: MutableList<ModelNode>? = TargetComputer.computeRangeIgnore(unitToAct,ability)
        // Example: maxRange 3 keeps nodes at distance 3 or less. The 0 or -1 that callers pass
        // keeps the whole range.
        if (maxRange > 0) rangeList = rangeList?.filter { it.distance <= maxRange }?.toMutableList()
        if (rangeList == null)return null
        // Candidates are range nodes that end beside a target or, with targetToMove, lie in its
        // region.
        val potentialDest = rangeList.mapNotNull {
            val model = it.model
            if (model is FloorModel){
                // Tiles holding an indestructible obstacle can never be destinations.
                val floor = if((model.content as? UnitModel)?.unitType == EUnitType.OBS_INDEST)
                    null
                else {
                    // A predicting unit counts a teleport trap as the free floor it leads to
                    val trap = if (predict) model.deviceOnFloor as? TeleportTrapModel else null
                    // The trap is counted only when its target floor is empty, and the candidate
                    // keeps the trap's node for distance and weight.
                    if (trap != null && trap.targetFloor?.content == null)
                        trap.targetFloor
                    else
                        model
                }
                if (floor != null){
                    if (targetToMove != null) {
                        // With a destination order, any floor in the same region as targetToMove
                        // qualifies.
                        if (regionMap[targetToMove] == regionMap[floor]) return@mapNotNull it
                    }
                    else {
                        for (i in 0 until 4) {
                            val nFloor = floor.nearFloor(ModelDir[i])
                            val u = nFloor?.content
                            // With a target given, the neighbour must hold that target's
                            // coordinate; otherwise any unit the actor counts as an enemy.
                            if (nFloor != null && if (targetFloor != null) targetFloor.coord == u?.coord
                                else u is UnitModel && unitToAct.thinkAsEnemy(u)) {
                                // Example: from hStep 3 an enemy at 1 (wing 2) or 4 (wing -1) can
                                // be hit, but one at 5 (wing -2) cannot.
                                val wing = floor.modelHeight.hStep - nFloor.modelHeight.hStep
                                if (wing in -1..2) {
                                    if (debugUnitAI)
                                        debugMessageFast(it.model, "Dest Candidate W:" + getObsWeight(it, unitToAct))
                                    return@mapNotNull it
                                }
                            }
                        }
                    }
                }
            }
            null
        }
        // With targetToMove, its exact node wins, else the candidate closest to it. Without it,
        // grid distance to the unit dominates the score: dist1 2, path 3 and weight 10 give 213,
        // which beats any candidate with dist1 3 (300 or more).
        var initialGoal = if (targetToMove != null)
            potentialDest.firstOrNull { it.model.coord == targetToMove.coord } ?: potentialDest.minElement { node -> node.model.dist1(targetToMove).toDouble() }
        else potentialDest.minElement { node -> node.model.dist1(unitToAct) * 100 + node.distance + getObsWeight(node, unitToAct) }
        debugMessage(initialGoal?.model,"Initial Goal")
        // The goal is cut to one turn of movement, then pulled back before the first blocking
        // unit, then off dangerous floors. Each step can set hazardFloor.
        var destNode = backTrackUntilInRange(initialGoal,unitToAct.get(EStat.MOVE),unitToAct)
        debugMessage(destNode?.model,"In Range Goal")
        destNode = backTrackUntilFirstObstacle(unitToAct,destNode)
        debugMessage(destNode?.model,"Before Obs Goal")
        // If no hazard-free node exists, the node from before the hazard step is kept.
        destNode = backTrackOnHazard(destNode,unitToAct)?:destNode
        debugMessage(destNode?.model,"Dest")
        debugMessage(unitToAct.hazardFloor,"OBS")
        debugMessage(null,"TARGET")
        var skipMove = false
        // When the goal is reachable unchanged or the unit cannot move, the result is flagged
        // attackable only if AP is above 1.
        if(initialGoal == destNode || !unitToAct.isAIMovable())
            // Otherwise a teleport or leap that lands beside an enemy is preferred over walking
            // part of the way.
            skipMove = unitToAct.get(EStat.AP) > 1
        else
            findSkillMoveToNearEnemy(unitToAct, abilities, targetToAttack)?.run {
                return this
            }
        // A hazard set during backtracking is kept only if it really blocks: either the
        // destination is missing or dangerous, or it lies in the region the hazard would activate.
        unitToAct.hazardFloor?.let { hazardFloor ->
            val dest = destNode?.model?.floor()
            val invalid = unitToAct.feelDanger(dest)
            // The region is that of the unit on the hazard floor, activated by this unit.
            val inHazard = (hazardFloor.content as? UnitModel)
                ?.getActivatedRegion(null, activator = unitToAct)
                ?.firstOrNull { it.model.coord == destNode?.model?.coord } != null
            // A clear destination releases the hazard so the unit walks on normally.
            if (destNode != null && !invalid && !inHazard) {
                debugMessage(hazardFloor,"UnAssigning Hazard")
                unitToAct.hazardFloor = null
            }
            else if (inHazard || destNode == null || invalid) {
                // Flagging again raises countObs, which getHazardFallBackAct uses to decide when a
                // Neutral unit loses patience.
                setHazard(unitToAct, hazardFloor)
                // Any fallback action (attack, avoid or flee) replaces the plain move.
                getHazardFallBackAct(unitToAct,destNode?.model, hazardFloor, rangeList,abilities)?.let { return it }
            }
        }
        val destFloor = destNode?.model as? FloorModel ?: return null
        // A destination felt as dangerous gives no move at all.
        if(unitToAct.feelDanger(destFloor)) {
            return null
        }
        // Moves only into an empty floor and only if the unit is movable and one of these holds: a
        // destination order exists; it is Aggressive and either fresh with AP above 1 or still
        // more than 2 from the goal; or it is fresh with AP above 1. Example: an Aggressive unit
        // that already moved, with 1 AP, still moves if it ends 3 tiles short.
        if (unitToAct.isMovable() && (targetToMove != null ||
                    (unitToAct.strategy == EStrategy.Aggressive && (!unitToAct.moved && unitToAct.get(EStat.AP) > 1||
                            destFloor.dist1(initialGoal?.model)>2))
                            || (!unitToAct.moved && unitToAct.get(EStat.AP) > 1))
            && destFloor.content == null){
            return TargetData(ability).also {
                it.caster = unitToAct
                it.rangeList = rangeList
                it.primaryTarget = destFloor
                // Only a goal that needed no trimming gets this flag, which lets
                // attackEnemyIfPossibleOrRetrait accept the move.
                it.attackableUntilNext = skipMove
                // Marked here so later decisions this turn treat the unit as having moved.
                unitToAct.moved = true
            }
        }
        return null
    }

    /**
     * Chooses what to do when hazardFloor blocks the way. A dangerous hazard is attacked if
     * possible; otherwise the choice follows the strategy. A hazard that is not dangerous is
     * treated as a plain obstacle and the unit walks to dest.
     */
    suspend fun getHazardFallBackAct(
        unitToAct: UnitModel,
        dest: Model?,
        hazardFloor: FloorModel,
        rangeList: List<ModelNode>,
        abilities: List<Ability>
    ): TargetData? {

        debugMessage(unitToAct, "Hazard FallBack")

        debugMessage(hazardFloor, "HAZARD")

        // thinkDanger checks this unit's own view of the floor.
        if (hazardFloor.thinkDanger(unitToAct)) {

            // Destroying the hazard is always tried first.
            val move = findObsAttack(unitToAct, hazardFloor, abilities)
            if (move != null) {
                debugMessage(unitToAct,"Removed")
                return move
            }
            // Aggressive units push through, Neutral ones weigh patience, and any other strategy
            // calls for ranged help and flees.
            return when (unitToAct.strategy) {
                EStrategy.Aggressive -> obsMoveOrAttackIgnoreDamaging(
                    unitToAct,
                    hazardFloor, dest, rangeList, abilities
                )
                EStrategy.Neutral -> {
                    if (unitToAct.strategy != EStrategy.Aggressive && hazardFloor.isTemporaryDanger()) {
                        findHazardAvoidMove(unitToAct, hazardFloor)
                    } else {

                        // Number of times this floor has been flagged, including the setHazard
                        // just before this call.
                        val floorDifficulty = countObs(hazardFloor)

                        // Example: the first and second blocks give counts 1 and 2, so the unit
                        // asks for help and steps aside. From the third block on it ignores the
                        // damage.
                        if (floorDifficulty > 2) {
                            debugMessage(unitToAct,"Lose Patience")

                            obsMoveOrAttackIgnoreDamaging(
                                unitToAct,
                                hazardFloor, dest, rangeList, abilities
                            )
                        } else {
                            // The help request assigns the hazard to a queued ranged unit, if one
                            // is close enough.
                            callRangedToDestoryObs(hazardFloor)
                            debugMessage(unitToAct,"hazard Count" + floorDifficulty)


                            findHazardAvoidMove(unitToAct, hazardFloor)
                        }
                    }
                }
                else -> {
                    // Defensive and other strategies both ask for help and flee.
                    callRangedToDestoryObs(hazardFloor)
                    getFleeMovePosition(unitToAct)
                }
            }
        } else {
            (dest as? FloorModel)?.let {
                //Think as Obstacle
                if (unitToAct.isAIMovable()) {
                    // Moves straight to dest when it is an empty floor; otherwise null.
                    debugMessage(unitToAct,"Think as Obstacle")
                    return unitToAct.moveAbility?.let { mab ->
                        if (unitToAct.isAIMovable() && it.content == null) {
                            val td = TargetData(mab)
                            td.caster = unitToAct; td.rangeList = rangeList; td.primaryTarget = it; unitToAct.moved =
                            true
                            td
                        } else null
                    }
                }
            }
        }
        return null
    }

    /**
     * Goes for the hazard while ignoring friendly fire. An immobile unit, or one without a
     * destination, attacks the hazard; otherwise the unit moves onto dest regardless. Both
     * successes remove the hazard entry.
     */
    suspend fun obsMoveOrAttackIgnoreDamaging(
        unitToAct: UnitModel,
        hazardFloor: FloorModel,
        dest: Model?,
        rangeList: List<ModelNode>,
        abilities: List<Ability>
    ): TargetData? {
        // ignoreDamaging = true allows the attack even if the caster or allies are in the splash.
        if (dest == null || !unitToAct.isMovable()) {

            val findObsAttack = findObsAttack(unitToAct, hazardFloor, abilities, true)
            if (findObsAttack != null) {
                removeHazard(hazardFloor)
                debugMessage(unitToAct,"Succeed to remove")
                return findObsAttack

            }
            return null
        } else {
            // The move is given only if the floor under dest is empty.
            val floorUnderDest = dest.floor()
            if (floorUnderDest != null && floorUnderDest.content == null) {
                unitToAct.moveAbility?.let { mab ->
                    debugMessage(unitToAct,"Ignore move")
                    debugMessage(dest,"Dest")

                    //Ignore hazard
                    val td = TargetData(mab)
                    td.caster = unitToAct
                    td.rangeList = rangeList
                    td.primaryTarget = floorUnderDest
                    // Removed because the unit is choosing to pass through, so the floor should
                    // not keep blocking later searches.
                    removeHazard(hazardFloor)
                    unitToAct.moved = true
                    return td

                }
            }

        }


        return null
    }

    // 위험 지역(활성 범위) 밖의 안전한 바닥으로 이동할 위치를 찾는다.
    suspend fun findHazardAvoidMove(unitToAct: UnitModel, hazardFloor: FloorModel): TargetData?{
        // Only units standing inside the hazard's activated region try to step out; all others
        // return null.
        val ability = unitToAct.moveAbility
        // The region comes from a unit on the floor, or from the floor's device if it is a unit;
        // anything else gives null.
        val activated = ((hazardFloor.content ?: hazardFloor.deviceOnFloor) as? UnitModel)?.getActivatedRegion(null, false, unitToAct)
        // Returns null both when the region is null and when the unit stands outside it.
        activated?.find { it.model.coord == unitToAct.coord }?:return null
        debugMessage(unitToAct, "Try to Avoid hazard by moving")

        //Search movable spot
        if(ability == null || !unitToAct.isAIMovable()) return null
        // computeRange rather than computeRangeIgnore, so only floors the unit can actually reach
        // count.
        val range = TargetComputer.computeRange(unitToAct, ability)
        // Candidates are target floors that are not dangerous to the unit and lie outside the
        // region, ordered by HazardDistanceComparator.
        val moveRange = range
            .filter { t -> t.isTarget && (t.model as? FloorModel)?.thinkDanger(unitToAct) == false && activated.find { it.model == t.model } == null }
            .sortedWith(HazardDistanceComparator())
        // moved is set even when no floor is found, so later checks treat the unit as having used
        // its move.
        val dest = moveRange.getOrNull(0)?.run { model.floor() } ?:run{ unitToAct.moved = true; return null}
        if(dest.content != null) {
            unitToAct.moved = true
            return null
        }
        debugMessage(unitToAct, "Move")
        // Occupied best floors also end the search without trying the next candidate.
        unitToAct.moved = true
        return TargetData(unitToAct, dest, ability).apply { this.rangeList = range }

    }

    // 가까운 원거리 유닛에게 장애물 파괴를 요청한다.
    suspend fun callRangedToDestoryObs(obs: Model?): Boolean{
        if(obs == null) return false
        // The chosen ranged unit is the first queued ranged unit in RangedDestroyObsComparator
        // order. Units already taken from the queue by selectNextAIUnit are not candidates.
        val ranged = units.filter { it.aiType == EAIType.RANGED }.sortedWith(RangedDestroyObsComparator(obs)).getOrNull(0) ?:return false
        // Example: a helper 7 steps away is called, while one at 8 or more is not.
        return if(obs.dist1(ranged) < 8 ){
            debugMessage(ranged, "Called help")
            // The helper's hazardFloor points at the obstacle, and obsList gains another entry for
            // it.
            setHazard(ranged, obs.floor())
            true
        }else false
    }

    /**
     * Uses physical skills against a device whose hazard level is at least Harmful; fire or poison
     * floors give no action.
     */
    suspend fun getHazardRemoveMove(
        unitToAct: UnitModel,
        hazardFloor: FloorModel,
        abilities: List<Ability>
    ): TargetData? {
        val hazard = hazardFloor.deviceOnFloor
        // The comparison uses the EHazardLevel enum order.
        if ( hazard != null && hazard.hazardLevel >= DeviceModel.EHazardLevel.Harmful)
            return findObsAttackAct(unitToAct, hazardFloor, abilities, EPhyMagType.Physical)

        // Fire is checked before poison, but both cases return null.
        val fire = hazardFloor.perks?.find { it is FireOnFloor } ?: hazardFloor.perks?.find { it is PoisonCloud }
        if( fire != null)
            return null
        return null
    }

    // 경로를 거슬러 올라가며 바닥 가중치를 합산한다.
    fun getObsWeight(node: ModelNode, unit: UnitModel?): Double{
        // A dangerous goal costs 21 unless the unit is Aggressive, otherwise 3.5. Without a unit
        // the base is 1, and floor weights then add 0.
        var weight = if(unit != null){
            if((node.model as? FloorModel)?.thinkDanger(unit) != true || unit.strategy == EStrategy.Aggressive)
                3.5
            else 21.0
        }else 1.0
        // Example: a safe goal whose chain is goal, middle, start, each with floorWeight 1, scores
        // 3.5 + 3 = 6.5.
        var current = node
        // Adds the weight of each floor up to and including the root; a chain longer than 300
        // stops there.
        repeat(300){
            weight+= unit?.floorWeight(current.model)?.toDouble() ?: 0.0
            current = current.parent ?: return weight
        }
        return weight
    }

    /**
     * Same as getObsWeight with bases 51 (dangerous) and 26, shown per floor as a debug message.
     * Aggressive units get no reduction here.
     */
    suspend fun getSuspendObsWeight(node: ModelNode, unit: UnitModel?): Double{
        var weight = if(unit != null){
            if((node.model as? FloorModel)?.thinkDanger(unit) == true )
                51.0
            else 26.0
        }else 1.0
        var node:ModelNode? = node
        // The local node shadows the parameter so the walk can go up to the root.
        repeat(300){
            val floorWeight = unit?.floorWeight(node?.model)?.toDouble() ?: 0.0
            weight += floorWeight
            debugMessage(node?.model, floorWeight.toString())
            node = node?.parent ?: return weight
        }
        return weight
    }

    // 위협이 되는 적 쪽으로 방향을 정한다. 근접 위치를 찾지 못하면 3번까지만 시도한다.
    fun autoFacing( unit: UnitModel): ModelDir?{
        // Facing needs a physical Etc ability to be available; without one the unit keeps its
        // facing.
        if(!unit.isAbilityTypeAvailable(EPhyMagType.Physical, EAbilityType.Etc, null)) return null
        // Active enemies in AutoFacingComparator order, checked one by one until one decides the
        // direction.
        return unit.getEnemies()?.filter { !it.ignoreState() }?.sortedWith(AutoFacingComparator(unit))?.run {
            // Melee enemies that could attack but cannot reach a free floor beside the unit use up
            // this counter. After three of them the search gives up.
            var count = 3
            for(e in this){
                when(e.aiType){
                    EAIType.MELEE -> {
                        // An adjacent melee enemy is faced at once.
                        if (unit.dist1(e) == 1) return unit.dirTo(e)
                        // Melee enemies whose basic attack is not usable are skipped without using
                        // up the counter.
                        if(e.basicAttackSkill?.isAIAvailable(e) != true) continue
                        val position = findMeleeMovePositionForFacing(e, unit, false)
                        // Faces the floor the enemy would attack from, not the enemy itself.
                        if (position != null) return unit.dirTo(position)
                        count--
                    }
                    EAIType.RANGED -> {
                        // Ranged enemies are faced only if their basic attack is a Ranged ability
                        // usable next turn.
                        if (e.basicAttackSkill?.info?.abilityType == EAbilityType.Ranged && e.basicAttackSkill?.isAIAvailableNextTurn(e) == true) return unit.dirTo(e)
                    }
                    // Facing is left unset as soon as a boss hand appears in the order.
                    EAIType.BOSS_HAND -> return null
                    else -> {}

                }
                // Other AI types neither decide nor use up the counter.
                if(count <= 0) return null
            }
            null
        }
    }

    /**
     * For a melee attack, we want to find the right position to face our target.
     * Picks a reachable square with no unit that is next to the target and within climbing height.
     */
    fun findMeleeMovePositionForFacing(unitToAct: UnitModel, target: UnitModel, limitMaxRange: Boolean): Model? {
        // max distance we can travel while keeping one AP for the attack
        val maxDistance = if (limitMaxRange) (unitToAct.get(EStat.AP) - 1) * unitToAct.get(EStat.MOVE) else 5
        unitToAct.floor()
        val moveAbility = unitToAct.moveAbility
        // Example: limitMaxRange with 3 AP and MOVE 4 gives (3 - 1) × 4 = 8; without the limit,
        // distance 5 is used.
        if (moveAbility != null && moveAbility.isAvailable(unitToAct)) {
            val bestPoints = ArrayList<ModelNode>()
            // Only nodes within maxDistance are considered.
            for (node in TargetComputer.computeRangeMeleeMarked(unitToAct, moveAbility).filter { it.distance <= maxDistance }) {
                val floor = node.model as? FloorModel
                // The attacker needs an empty floor to stand on.
                if (floor != null && floor.content == null) {
                    for (dir in 0 until 4) {
                        val near = node.model.nearFloor(ModelDir.get(dir))
                        if (near != null && near.content == target) {
                            // only accept tiles the attacker can strike from, height-wise
                            val heightDiff = floor.modelHeight.hStep - near.modelHeight.hStep
                            // Example: standing at hStep 2 next to a target at 0 (difference 2)
                            // counts; a target at 3 (difference -1) also counts, but at 4 it does
                            // not.
                            if (heightDiff in -1..2) {
                                bestPoints.add(node)
                                break
                            }
                        }
                    }
                }
            }
            // Nearest by path distance; null when no floor fits.
            return bestPoints.minElement { it.distance.toDouble() }?.model
        }
        return null
    }

    /**
     * for the given unit, get a unit's thinking on the best target location to cast an ability at
     * @param[caster] The acting unit
     * @param[ability] the ability being cast
     * @param[avoidCaster] whether or not to avoid hitting the caster
     * @param[avoidAlly] whether or not to avoid non-enemy units
     * @param[specificTarget] Whether or not to limit to a specific target.
     * @return The targeting data to cast the ability with, or null if no valid target
     */
    fun getBestTargetData(caster: UnitModel, ability: Ability, avoidCaster: Boolean, avoidAlly: Boolean, specificTarget: FloorModel? = null): TargetData?{
        // aiSkipCondition and aiSkipArg come from the ability's data and may turn the ability off
        // for the AI.
        val restriction = ability.info.aiSkipCondition
        val restrictionArg = ability.info.aiSkipArg
        // True means the AI does not use this ability now.
        val skipRestrictions = when(restriction) {
            // handle special ai restrictions
            EAIRestriction.Always -> true
            // Elvis binds tighter than >=, so this is (mana or 0) >= (maxMana or 0). Example: 10
            // of 10 mana skips. A unit without a party has 0 >= 0 and also skips.
            EAIRestriction.AllyManaFull -> caster.party?.mana ?: 0 >= caster.party?.maxMana ?: 0
            EAIRestriction.WeatherIs,
            EAIRestriction.WeatherIsNot -> {
                // The argument is matched to a climate by enum name; an unknown name gives null,
                // which can match only a null climate.
                val weather = Room.EClimate.values().find { it.name == restrictionArg }
                val res = weather == Global.mc.currentRoom?.climate
                if(restriction == EAIRestriction.WeatherIsNot) !res else res
            }
            EAIRestriction.TemperatureIs,
            EAIRestriction.TemperatureIsNot -> {
                val temperature = Room.ETemperature.values().find { it.name == restrictionArg }
                val res = temperature == Global.mc.currentRoom?.temperature
                if(restriction == EAIRestriction.TemperatureIsNot) !res else res
            }
            // Without an argument this restriction never skips.
            EAIRestriction.AnEnemyHasPerk -> restrictionArg?.let { arg -> caster.getEnemies()?.any{it.hasPerk(arg)} } ?: false
            // Ignored summons are pruned first. Example: argument "2" with 3 live summons skips,
            // while 2 do not; a missing argument means 1.
            EAIRestriction.SummonLimit -> {
                ability.removeIgnoreAmongSummoned()
                ((ability.summoned?.size ?: 0) > (restrictionArg?.toIntOrNull() ?: 1))
            }
            else -> false
        }
        if(skipRestrictions) return null
        var out : ModelNode? = null
        // Picks the best tile by a per-type weight, then confirms that the ability actually hits
        // that tile first.
        when(ability.info.abilityType){
            EAbilityType.Melee,
            EAbilityType.RangedThrow,
            EAbilityType.Ranged,
            EAbilityType.Nerf,
            EAbilityType.Displace -> {
                // enemyAdded is applied to units that are not enemies. Example: with avoidAlly, an
                // ally tile weighs -100, so any empty tile (0) beats it.
                val enemyAdded = if(avoidAlly) -100.0 else -.01
                val selfAdded = if(avoidCaster) -100.0 else -.01
                out = getMaxWeightTile(caster, ability, specificTarget) { node ->
                    val unit = node.model.unit()
                    when {
                        unit == null -> 0.0
                        unit == caster -> selfAdded
                        !caster.thinkAsEnemy(unit) -> enemyAdded
                        // An enemy that already has the watched perk weighs 0, so it is not hit
                        // again for that perk.
                        restriction == EAIRestriction.AnEnemyHasPerk && restrictionArg != null && unit.hasPerk(restrictionArg) -> 0.0
                        else -> 1.0
                    }
                }
            }
            EAbilityType.Healing -> {
                // on corpses, take the first wounded unit in range
                if(ability.info.rangeInfo.containType == "Corpse"){
                    // For corpse abilities, the first target tile whose unit is below full health
                    // is used; 1.1 makes empty tiles fail the test.
                    out = TargetComputer.computeRange(caster, ability).filter { it.isTarget && (it.model.unit()?.hpRatio() ?: 1.1) < 1.0 }.getOrNull(0)
                } else {
                    out = getMaxWeightTile(caster, ability, specificTarget) { node ->
                        val unit = node.model.unit()
                        // Weight is missing health: an ally at 30% scores 0.7 and a full one 0.
                        if (unit == null || caster.thinkAsEnemy(unit)) 0.0 else 1.0 - unit.hpRatio()
                    }
                }
            }
            EAbilityType.Buff -> {
                if(ability.info.rangeInfo.containType == "Corpse"){
                    out = TargetComputer.computeRange(caster, ability).filter { it.isTarget }.getOrNull(0)
                } else {
                    out = getMaxWeightTile(caster, ability, specificTarget) { node ->
                        val unit = node.model.unit()
                        when {
                            unit == null || caster.thinkAsEnemy(unit) -> 0.0
                            // Friendly targets that already have the argument perk are skipped
                            // under any restriction type.
                            restriction != null && restrictionArg != null && unit.hasPerk(restrictionArg) -> 0.0
                            else -> 1.0
                        }
                    }
                }
            }
            EAbilityType.Instantiate,
            EAbilityType.Summon,
            EAbilityType.EnvChange -> {
                // Every tile weighs the same, so maxElement's tie rule decides among them.
                out = getMaxWeightTile(caster, ability, specificTarget) { 1.0 }
            }
            else -> {}
        }
        // Ability types not listed leave out as null and return null.
        if(out != null){
            // determine actual target tile
            val tile = out.model.floor() ?: return null

            // check for collision
            val data = TargetData (ability)
            // The ability must hit the chosen tile itself; if something in between is struck
            // first, the tile is rejected.
            val collied = TargetComputer.getTargetCollied(caster, ability, tile, false, data)
            if(collied?.coord == tile.coord) {
                //found a good target
                data.caster = caster
                // rangeList is recomputed for the returned data so the caller can show or check
                // it.
                data.rangeList = TargetComputer.computeRange(caster, ability)
                data.primaryTarget = tile
                // The non-null assertion holds because primaryTarget was set on the line above.
                data.targetList = TargetComputer.computeSplash(caster, data.primaryTarget!!, caster.pos, ability)
                return data
            }
        }
        return null
    }

    /**
     * find the highest weighted tile out of the acting units range using weightFunc
     * @param[caster] the acting unit
     * @param[ability] the relevant ability (targeting info for tile selection)
     * @param[specificTarget] restrict to only cast at this unit if provided
     * @param[weightFunc] The weighting function ModelNode -> Double
     * @return A ModelNode to use in the targeting data, or null if none
     */
    fun getMaxWeightTile(caster: UnitModel, ability: Ability, specificTarget: Model? = null, weightFunc: (ModelNode) -> Double): ModelNode?{
        // Only abilities that pass through targets have this; it turns on the extra scoring below.
        val fullStatChange = ability.getPenetratedStatChangeInfo()
        // Scratch TargetData reused across nodes; each collision check fills its penetratedList.
        val fullTarget = if(fullStatChange != null) TargetData(ability) else null
        // Smart scoring applies to aggressive skills cast by units at least as smart as Utilize,
        // except Blight damage.
        val isSmart = ability.info.abilityType.isAgressiveSkill && caster.perception.asSmartAs(EPerception.Utilize) && ability.getPrimarySkillStatChangeInfo()?.dmgType != EDmgType.Blight
        // Only nodes marked as targets are scored.
        val bestTiles = TargetComputer.computeRange(caster, ability).filter { it.isTarget}

        // The weight callback runs for every node, even those later forced to negative infinity.
        return bestTiles.maxElement(false) { node ->
            val weight = weightFunc(node)
            // With a specific target, every other tile weighs negative infinity.
            if (specificTarget != null && specificTarget.coord != node.model.coord) {
                Double.NEGATIVE_INFINITY
            } else if (isSmart && fullTarget != null && fullStatChange != null) {
                // smart units favour tiles whose shot also passes through another target
                val floor = node.model.floor()
                val collied = if (floor != null) TargetComputer.getTargetCollied(caster, ability, floor, false, fullTarget) else null
                // Example: a tile of weight 1 whose shot also passes a floor that getFirstTarget
                // can report scores 2.
                if (collied != null && getFirstTarget(fullTarget.penetratedList) != null) weight + 1.0 else weight
            } else {
                weight
            }
        }
    }

    /**
     * Looks for an enemy more than one step away that the hook shot reaches directly, where the
     * first floor found in the shot's penetrated path is next to the caster. The first such tile
     * in range order wins.
     */
    suspend fun findHookshotTarget(unitToAct: UnitModel, abilities: List<Ability>, specificTarget: Model? = null): TargetData? {
        val hookShot = abilities.firstOrNull { it.name == "hook_shot" }
        if(hookShot != null && hookShot.isAvailable(unitToAct)){
            debugMessage(unitToAct, "Finding Hookshot target")
            // One TargetData is shared by all checks; only a successful one is returned.
            val out = TargetData(unitToAct, null, hookShot)
            val tilesToCheck: List<ModelNode> = TargetComputer.computeRange(unitToAct, hookShot).filter { it.isTarget }
            for(tile in tilesToCheck){
                val check = tile.model as? FloorModel
                // With a specific target, other tiles give no target.
                val target = if(specificTarget == null || specificTarget.coord == check?.coord) check?.content as? UnitModel else null
                // Adjacent enemies are skipped because there is no distance to close.
                if(check != null && target != null && unitToAct.dist1(target) > 1 && unitToAct.thinkAsEnemy(target)){
                    // The collision must land on the enemy's own tile for the shot to count.
                    val collide = TargetComputer.getTargetCollied(unitToAct, hookShot, check, false, out)
                    if(collide?.coord == check.coord){
                        // it hit
                        val hook = getFirstTarget(out.penetratedList)
                        // Example: an enemy 4 away whose penetrated path has an empty floor beside
                        // the caster is accepted.
                        if(hook != null && unitToAct.dist1(hook) == 1){
                            // we hit a unit next to us, from this tile. good enough
                            debugMessage(target, "Hook-shot target")
                            out.primaryTarget = tile.model
                            out.targetList = TargetComputer.computeSplash(unitToAct, tile.model, null, hookShot)
                            return out
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Pushes an enemy that will hit something. The floor one step beyond it, away from the caster,
     * must be occupied, dangerous to the caster, or higher than where the target stands.
     */
    suspend fun findPushAttackTarget(unitToAct : UnitModel, specificTarget: Model?, ) : TargetData?{
        // PushSkill must be usable as an Ability; otherwise no push is planned.
        val pushSkill = PushSkill as? Ability ?: return null
        if(!pushSkill.isAvailable(unitToAct)) return null
        debugMessage(unitToAct, "Find Push attack target")

        val rangeList = TargetComputer.computeRange(unitToAct, pushSkill)
        for(m1  in rangeList.filter { node-> node.isTarget }){
            var unit : UnitModel?
            val floor = m1.model as? FloorModel ?: continue
            // With a specific target, other tiles give no unit.
            unit = if(specificTarget == null || specificTarget.coord == floor.coord) {
                floor.content as? UnitModel
            }else null
            unit ?: continue
            if(!unitToAct.thinkAsEnemy(unit)) continue
            // Enemies with no floor behind them are skipped.
            floor.nearFloor(unitToAct.dirTo(floor))?.let {nearFloor->
                val nearHStep = nearFloor.topHeight.hStep
                // The pushed unit's top height is used when a unit stands there, else the floor's
                // height.
                val currentHStep =  floor.content?.topHeight?.hStep ?: floor.modelHeight.hStep
                // Skip targets that would just slide onto a free, safe tile that is not higher
                if(nearFloor.content != null || nearFloor.thinkDanger(unitToAct) || nearHStep - currentHStep > 0){
                    debugMessage(unit, "Push target")
                    // The first qualifying enemy in range order is pushed.
                    return TargetData(unitToAct, m1.model, pushSkill)
                }
            }
        }
        return null
    }

    /**
     * Pushes the first enemy whose landing floor is not higher than where it stands, regardless of
     * what is there. Example: both at hStep 2 gives 0, so the push goes ahead. The result counts
     * as attackable.
     */
    suspend fun findPushMoveTarget(unitToAct : UnitModel) : TargetData?{
        val pushSkill = PushSkill as? Ability ?: return null
        if(!pushSkill.isAvailable(unitToAct)) return null
        debugMessage(unitToAct, "Find Push move target")

        val rangeList = TargetComputer.computeRange(unitToAct, pushSkill)
        for(m1  in rangeList.filter { node-> node.isTarget }){
            var unit : UnitModel?
            val floor = m1.model as? FloorModel
            unit = floor?.content as? UnitModel
            floor ?: continue
            unit ?: continue
            if(!unitToAct.thinkAsEnemy(unit)) continue
            floor.nearFloor(unitToAct.dirTo(floor))?.let {nearFloor->
                val nearHStep = nearFloor.topHeight.hStep
                // Same height rule as findPushAttackTarget, with the opposite outcome.
                val currentHStep =  floor.content?.topHeight?.hStep ?: floor.modelHeight.hStep
                if(nearHStep - currentHStep <= 0){
                    debugMessage(unit, "Push target")
                    val data = TargetData(unitToAct, m1.model, pushSkill)
                    // Lets attackEnemyIfPossibleOrRetrait accept the push as an action.
                    data.attackableUntilNext = true
                    return data
                }
            }
        }
        return null
    }

    /**
     * Uses Displace abilities to shove an enemy. Abilities are tried in list order, and each
     * available one is tried against every enemy in its range before moving to the next. Returns
     * null when none works.
     */
    suspend fun findMoveAwayTarget(unitToAct : UnitModel, abilities: List<Ability>?) : TargetData?{
        abilities ?: return null
        // One iterator is shared by both searches below, so each ability is tried at most once and
        // the loop ends when it runs out.
        val displaceSkills = abilities.filter { it -> it.info?.abilityType.equalsAmong(EAbilityType.Displace)}.iterator()
        var availableDisableSkill : Ability? = null
        // Takes the first ability that is available now.
        for(ab in displaceSkills){
            if(ab.isAvailable(unitToAct)) {
                availableDisableSkill = ab
                break
            }
        }
        availableDisableSkill ?: return null
        debugMessage(unitToAct, "Find Push move target")
        // Each pass tries one ability and then advances the shared iterator.
        while(true) {
            val rangeList = TargetComputer.computeRange(unitToAct, availableDisableSkill!!)
            for (m1 in rangeList.filter { node -> node.isTarget }) {
                var unit: UnitModel?
                val floor = m1.model as? FloorModel
                unit = floor?.content as? UnitModel
                floor ?: continue
                unit ?: continue
                if (!unitToAct.thinkAsEnemy(unit)) continue

                // Abilities that need a second target accept the first enemy for which
                // MeleeSecondaryTargetDist picks a landing tile.
                if(availableDisableSkill?.info!!.needSecondaryTarget) {
                    val targetList = TargetComputer.computeSecondaryRange(unitToAct, floor, availableDisableSkill)

                    val node = targetList.filter { it.isTarget }.maxElement(false, MeleeSecondaryTargetDist(unitToAct))
                    if(node != null) {
                        var td = TargetData(unitToAct, m1.model, availableDisableSkill)
                        td.attackableUntilNext = true
                        td.secondaryTarget = node.model
                        return td
                    }
                }else{
                    run{
                        val data = TargetData(unitToAct, m1.model, availableDisableSkill)
                        data.attackableUntilNext = true
                        return data
                    }
                }
            }
            // Go on with the next available displace ability
            availableDisableSkill = null
            // Continues from where the first search stopped, so abilities already tried are not
            // repeated.
            for (ab in displaceSkills) {
                if (ab.isAvailable(unitToAct)) {
                    availableDisableSkill = ab
                    break
                }
            }
            availableDisableSkill ?: return null
            debugMessage(unitToAct, "Find Push move target")
        }
    }

    // Walks back from the second-to-last node and returns the last floor before an occupied one
    fun getFirstTarget(list : List<ModelNode>?) : Model?{
        // Example: nodes n0 to n4 with n1 occupied and n2, n3 empty gives n2's floor. The last
        // entry is never checked; if nothing is occupied, n0's floor is returned.
        if (list == null || list.size <= 1) return null
        var previous : FloorModel? = null
        for(i in list.lastIndex - 1 downTo 0){
            val current = list[i].model.floor()
            if(current?.content != null){
                return previous
            }
            previous = current
        }
        return previous
    }

    /**
     * Looks for a floor the unit can walk to from which activating an obstacle would hit enemies
     * but no allies. When the unit fears its current hazard, floors inside that hazard's region
     * are avoided.
     */
    suspend fun findTileToMoveAndActivate(unitToAct: UnitModel) : TargetData?{
        if(!unitToAct.isAIMovable()) return null
        // isAIMovable was checked just above, and the code relies on the move ability being
        // present.
        val moveAbility = unitToAct.moveAbility!!
        // Basic move range covers only floors reachable now.
        val rangeList = TargetComputer.computeBasicMoveRange(unitToAct, moveAbility)
        val hazardousEnemy = unitToAct.hazardFloor?.content as? UnitModel
        // Hazard floors are avoided only when the unit feels danger there and a unit holds it.
        val danger = if(unitToAct.feelDanger(unitToAct.hazardFloor) && hazardousEnemy != null){
            hazardousEnemy.getActivatedRegion(null, false, unitToAct)
        }else{
            null
        }
        val targets = rangeList.filter { node1 -> node1.isTarget && danger?.firstOrNull { node2 -> node1.model == node2.model } == null }
        if(targets.isEmpty()) return null
        var targetToMove : FloorModel? = null
        for(node in targets){
            val next = node.model.floor()
            // The first floor in range order that allows a useful activation is chosen.
            if(findFloorToActivate(unitToAct, next) != null){
                targetToMove =next
                break
            }
        }
        targetToMove ?: return null
        // Counts as the unit's move for this turn.
        unitToAct.moved = true
        return TargetData(unitToAct.moveAbility!!).also {
            it.caster = unitToAct
            it.rangeList = rangeList
            it.primaryTarget = targetToMove
        }
    }

    protected lateinit var useStone: Ability

    protected lateinit var waitAction: Ability

    // Picks an obstacle whose activated region hits an enemy without touching the given floor or any ally.
    suspend fun findFloorToActivate(unitToAct: UnitModel, floor: FloorModel?): FloorModel? {
        // Range is computed as if the unit stood on floor, so positions can be checked before
        // moving there.
        if (floor != null) {
            for (node in TargetComputer.computeRange(
                unitToAct,
                floor,
                activateAbility
            )) {
                if (node.isTarget) {
                    val obstacleFloor = node.model.floor()
                    val obstacle = obstacleFloor?.content
                    // Only obstacles can be activated.
                    if (obstacle is ObstacleModel) {
                        val activatedRegion = obstacle.getActivatedRegion(null, false, unitToAct)
                        val hasEnemies = activatedRegion?.firstOrNull { unitToAct.thinkAsEnemy(it.model.unit()) } != null
                        // The floor the unit would stand on must not be in the blast.
                        val includeSelf = activatedRegion?.firstOrNull { floor.coord == it.model.coord } != null
                        val includeAllies = activatedRegion?.firstOrNull { unitToAct.thinkAsAlly(it.model.unit()) } != null
                        // Example: a region holding one enemy and no ally, away from floor, is
                        // accepted; adding any ally rejects it.
                        if (hasEnemies && !includeSelf && !includeAllies) {
                            return obstacleFloor
                        }
                    }
                }
            }
        }
        return null
    }

    suspend fun findTileToActivate(unitToAct: UnitModel, specificTarget: Model? = null): TargetData? {
        // If the activate ability cannot be used now, the search is skipped.
        if (!activateAbility.isAvailable(unitToAct)) {
            return null
        }

        // Checks from the unit's current floor, with no movement first.
        val targetFloor = findFloorToActivate(unitToAct, unitToAct.floor())
        if (targetFloor != null) {
            val targetData = TargetData(activateAbility)
            targetData.caster = unitToAct
            targetData.rangeList = TargetComputer.computeRange(
                unitToAct,
                activateAbility
            )
            targetData.primaryTarget = targetFloor
            return targetData
        }
        return null
    }

    /**
     * Uses the first available Main or Support ability, in list order, that finds a target through
     * getBestTargetData. Self is avoided unless the unit is sacrificial, and allies are avoided
     * unless it is careless.
     */
    suspend fun findTileToAttack(
        unitToAct: UnitModel,
        abilities: List<Ability>,
        specificTarget: Model? = null
    ): TargetData? {
        debugMessage(unitToAct, "Find Tile to Attack")
        unitToAct.floor()
        // Any ability type is tried, so buffs or summons can also be chosen here.
        for (ability in abilities) {
            if (ability.isAvailable(unitToAct) && ability.info.slotType.equalsAmong(
                    EAbilitySlotType.Main,
                    EAbilitySlotType.Support
                )
            ) {
                // specificTarget is reduced to its floor before the search.
                val targetData = getBestTargetData(
                    unitToAct,
                    ability,
                    !unitToAct.sacrificial,
                    !unitToAct.careless,
                    specificTarget?.floor()
                )
                if (targetData != null) {
                    debugMessage(targetData.primaryTarget, "Best Target")
                    // Abilities without a second target are returned at once, flagged as
                    // attackable.
                    if (!ability.info.needSecondaryTarget) {
                        targetData.attackableUntilNext = true
                        return targetData
                    }
                    val bestTarget = targetData.primaryTarget
                    if (bestTarget != null) {
                        // For two-target abilities, tiles holding enemies are preferred as the
                        // second target; without any target node the ability is passed over.
                        val secondaryTarget =
                            TargetComputer.computeSecondaryRange(
                                unitToAct,
                                bestTarget,
                                ability
                            ).filter { it.isTarget }
                                .maxElement { if (unitToAct.thinkAsEnemy(it.model.unit())) 1.0 else 0.0 }
                        if (secondaryTarget != null) {
                            targetData.attackableUntilNext = true
                            targetData.secondaryTarget = secondaryTarget.model
                            return targetData
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Same as findTileToAttack, limited to buff, nerf, healing and summon abilities, and
     * preferring allies for a second target.
     */
    suspend fun findTileToBuffOrNerf(
        unitToAct: UnitModel,
        abilities: List<Ability>,
        specificTarget: Model? = null
    ): TargetData? {
        debugMessage(unitToAct, "Find Tile to BUFF or NUFF")
        unitToAct.floor()
        for (ability in abilities) {
            // The type is checked before availability, so abilities of other types are never
            // tested.
            if (ability.info.abilityType.equalsAmong(
                    EAbilityType.Buff,
                    EAbilityType.Nerf,
                    EAbilityType.Healing,
                    EAbilityType.Summon
                )
                && ability.isAvailable(unitToAct) && ability.info.slotType.equalsAmong(
                    EAbilitySlotType.Main,
                    EAbilitySlotType.Support
                )
            ) {
                val targetData = getBestTargetData(
                    unitToAct,
                    ability,
                    !unitToAct.sacrificial,
                    !unitToAct.careless,
                    specificTarget?.floor()
                )
                if (targetData != null) {
                    debugMessage(targetData.primaryTarget, "Best Target")
                    if (!ability.info.needSecondaryTarget) {
                        targetData.attackableUntilNext = true
                        return targetData
                    }
                    val bestTarget = targetData.primaryTarget
                    if (bestTarget != null) {
                        // Second targets holding allies score 1.
                        val secondaryTarget =
                            TargetComputer.computeSecondaryRange(
                                unitToAct,
                                bestTarget,
                                ability
                            ).filter { it.isTarget }
                                .maxElement { if (unitToAct.thinkAsAlly(it.model.unit())) 1.0 else 0.0 }
                        if (secondaryTarget != null) {
                            targetData.attackableUntilNext = true
                            targetData.secondaryTarget = secondaryTarget.model
                            return targetData
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Tries ranged, thrown and long-reach displace abilities in list order and always avoids
     * hitting the caster and allies. Thrown abilities need a thrown-weapon perk or an alternate
     * main weapon.
     */
    suspend fun findTileToRangedAttack(unitToAct: UnitModel, abilities: List<Ability>, specificTarget: Model? = null): TargetData? {

        debugMessage(unitToAct, "Find Tile to Ranged attack")
        debugMessage(specificTarget, "Target")

        // The first ability that passes every check ends the search.
        abilities.forEach { ability ->
            //no logic if not ranged (or throw)
            if ((ability.info.abilityType == EAbilityType.Ranged ||
                            ability.info.abilityType == EAbilityType.RangedThrow ||
                            (ability.info.abilityType == EAbilityType.Displace && ability.maxRange() > 1)) &&
                    ability.isAvailable(unitToAct)) {

                //ranged throw? check if casterUnit can throw
                if (ability.info.abilityType == EAbilityType.RangedThrow &&
                        !unitToAct.hasPerk(ThrownWeaponPerkFilter) &&
                        unitToAct.inventory?.altMain?.itemModel == null) {
                    //do nothing
                }
                else{
                    //no logic if not main or support slot ability
                    if (ability.info.slotType.equalsAmong(
                                    EAbilitySlotType.Main,
                                    EAbilitySlotType.Support
                            )) {

                        //specific target ?
                        val targetData = getBestTargetData(unitToAct, ability, true, true, specificTarget?.floor())
                        // No target for this ability moves on to the next.
                        if (targetData != null) {
                            debugMessage(targetData.primaryTarget, "Best Target")

                            // Abilities without a second target return at once, flagged as
                            // attackable.
                            if (!ability.info.needSecondaryTarget) {
                                targetData.attackableUntilNext = true
                                return targetData
                            }

                            // Two-target abilities need a second target node; enemy units on it
                            // are preferred.
                            targetData.primaryTarget?.let { primaryTarget ->

                                //try getting good secondary target
                                TargetComputer.computeSecondaryRange(unitToAct, primaryTarget, ability).filter {
                                    it.isTarget
                                }.maxElement { node ->
                                    (node.model as? UnitModel)?.let { if (unitToAct.thinkAsEnemy(it)) 1.0 else 0.0 } ?: 0.0
                                }?.let { secondaryTarget ->

                                    targetData.attackableUntilNext = true
                                    targetData.secondaryTarget = secondaryTarget.model
                                    return targetData
                                }
                            }

                        }
                    }
                }
            }
        }

        return null
    }

    /**
     * Finds a teleport or leap landing on an empty floor beside the given target or any enemy,
     * within attack height. Units at least as smart as Predict follow teleport traps to their
     * target floor.
     */
    suspend fun findSkillMoveToNearEnemy(unitToAct: UnitModel, abilities: List<Ability>, specificTarget: Model? = null): TargetData? {
        debugMessage(unitToAct, "Find skill To Skill Move")
        debugMessage(specificTarget, "Target")

        // Decides whether teleport traps are followed when checking a landing tile.
        val predictAI = unitToAct.perception asSmartAs EPerception.Predict

        // A specific target is reduced to its floor for coordinate matching.
        val starget = specificTarget?.floor()

        // Only abilities named "teleport" or "leap" are considered.
        abilities.filter { ability -> ability.name == "teleport" || ability.name == "leap" }.forEach { ability ->
            if (ability.isAvailable(unitToAct)) {
                //Slot Logic
                if (ability.info.slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support)) {

                    //get tiles in range
                    TargetComputer.computeRange(unitToAct, ability).forEach { node ->


                        var floor = node.model as? FloorModel
                        // The landing tile must be empty before any trap redirection.
                        if (floor != null && floor.content == null) { //available tile

                            // if predictAI, correct floor if needed (teleport on device case)
                            if(predictAI) {
                                // A trap is followed only when its target floor is empty.
                                val floorDeviceModel = floor.deviceOnFloor
                                if (floorDeviceModel is TeleportTrapModel) {
                                    if(floorDeviceModel.targetFloor?.content == null) {
                                        floor = floorDeviceModel.targetFloor
                                    }
                                }
                            }

                            //don't stand on danger (case of teleport trap)
                            if(floor != null && !floor.thinkDanger(unitToAct)) {


                                //look at the 4 neighbouring floors for the specific target or, without one, an enemy
                                for (dir in 0..3) {
                                    // Neighbours are checked in ModelDir index order; the first
                                    // match returns.
                                    val reachedFloor = floor.nearFloor(ModelDir[dir])
                                    val foundModel = reachedFloor?.content
                                    if (reachedFloor != null &&
                                            (if (starget != null) starget.coord == foundModel?.coord
                                            else foundModel is UnitModel && unitToAct.thinkAsEnemy(foundModel))
                                    ) {

                                        // Height of the landing floor minus that of the neighbour.
                                        val heightDifferenceBetweenThinkedMonsterAndFloor : Int = (floor.modelHeight.hStep - reachedFloor.modelHeight.hStep)

                                        //check height
                                        if(-1 <= heightDifferenceBetweenThinkedMonsterAndFloor && heightDifferenceBetweenThinkedMonsterAndFloor < 3) {
                                            // Example: landing at 3 beside an enemy at 1
                                            // (difference 2) is accepted, while one at 0
                                            // (difference 3) is not.
                                            debugMessage(node.model, "Found Skill move pos")
                                            // The returned tile is the range node itself, not the
                                            // trap's target floor.
                                            return TargetData(unitToAct, node.model, ability)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null
    }

/**
 * Uses the first available Main or Support melee ability, in list order, that finds a target. Self
 * and allies are avoided by the sacrificial and careless rules, as in findTileToAttack.
 */
suspend fun findTileToMeleeAttack(unitToAct: UnitModel, abilities:List<Ability>, specificTarget:Model? = null):TargetData?{
    debugMessage(unitToAct,"Find melee tile to attack")
    debugMessage(specificTarget,"Target")
    for(ability in abilities){
        if(!ability.isAvailable(unitToAct)) continue
        // Non-melee and non-slot abilities are skipped.
        if(ability.info.abilityType != EAbilityType.Melee || !ability.info.slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support)) continue
        val targetData = getBestTargetData(unitToAct, ability, !unitToAct.sacrificial, !unitToAct.careless, specificTarget?.floor())
        targetData ?: continue
        debugMessage(targetData.primaryTarget, "Best Target")
        // Single-target abilities return at once, flagged as attackable.
        if(!ability.info.needSecondaryTarget){
            targetData.attackableUntilNext = true
            return targetData
        }
        targetData.primaryTarget?.let {
            // Two-target abilities need a target node in the second range; if none exists, the
            // next ability is tried.
            val range = TargetComputer.computeSecondaryRange(unitToAct, it, ability)
            // 다른 유닛이 있는 타일을 우선한다.
            val secondTarget = range.filter {it.isTarget}.maxElement { node ->
                if(node.model.content != null && node.model.content != unitToAct) 1.0 else 0.0
            }
            secondTarget?.let {
                targetData.attackableUntilNext = true
                targetData.secondaryTarget = it.model
                return targetData
            }
        }
    }
    return null
}

/**
 * Largest range among Ranged and Nerf abilities usable next turn, as chosen by
 * MaxAttackRangeAbilityFunction. Defaults to 3; rangedAI then raises any result below 3 to 3.
 */
private fun getMaxAttackRange(unitToAct: UnitModel, abilities:List<Ability>, defaultRange:Int = 3):Int{
    return abilities.filter {
        it.isAIAvailableNextTurn(unitToAct) && (it.info.abilityType == EAbilityType.Ranged || it.info.abilityType == EAbilityType.Nerf)
    }.maxElement(f = MaxAttackRangeAbilityFunction())?.let{
        // Range uses the ability's level and enraged state.
        it.info.rangeInfo.maxRange(it.level, it.raged)
    } ?: defaultRange
}

/**
 * Same for support types, which also include Ranged; assistAI raises results below 3 to 3.
 */
private fun getMaxSupportRange(unitToAct: UnitModel, abilities:List<Ability>, defaultRange:Int = 3):Int{
    return abilities.filter {
        it.isAIAvailableNextTurn(unitToAct) && it.info.abilityType.equalsAmong(EAbilityType.Buff, EAbilityType.Nerf, EAbilityType.Healing, EAbilityType.Summon, EAbilityType.Ranged)
    }.maxElement(f = MaxSupportRangeAbilityFunction())?.let{
        it.info.rangeInfo.maxRange(it.level, it.raged)
    } ?: defaultRange
}

/**
 * Returns a move to the first target node of the sorted range; proper_range is not read.
 */
suspend fun getRangedDefensiveMovePosition(unitToAct: UnitModel, proper_range: Int):TargetData?{
    val ability = unitToAct.moveAbility ?: return null
    if(!ability.isAvailable(unitToAct)) return null
    // Computed once and returned as rangeList in its sorted order.
    val tileList = TargetComputer.computeRange(unitToAct, ability)
    if(tileList.size > 1){ // 최적의 위치를 찾는 케이스
        // Sorting puts the highest tile first, so the highest reachable target tile is chosen;
        // rangeList keeps this sorted order.
        tileList.sortWith(RangedDefensiveMoveComparator())
    }
    // Null when no node in the range is a target.
    return tileList.firstOrNull { it.isTarget }?.let { dest ->
        TargetData(ability).apply {
            caster = unitToAct
            rangeList = tileList
            primaryTarget = dest.model
        }
    }
}

// 전략에 맞는 거리만큼 멤버들로부터 떨어진 안전한 타일로 이동한다. 이미 그 거리에 있으면 null을 반환한다.
suspend fun findFallBackMovePosition(unitToAct: UnitModel, attackRange: Int):TargetData?{
    // Keeps the unit at a strategy-dependent distance from the enemies it attacks by scoring each
    // free floor it can reach, including staying put. Returns null if it already sits in the
    // wanted band or the best choice is to stay.
    debugMessage(unitToAct, "Try fallback moving")
    // Units that cannot move skip the whole search.
    if(!unitToAct.isMovable()) return null
    // Units at least as smart as Predict score felt danger even on their own floor.
    val reality = unitToAct.perception.asSmartAs(EPerception.Predict)
    // Example with attackRange 6: Aggressive gives 4, Neutral and Retreat 6, Defensive 9, and
    // other strategies 0.
    val properRange = when(unitToAct.strategy){
        EStrategy.Aggressive -> max(4, (attackRange/2)) // 4 미만으로 당기지 않는다.
        EStrategy.Neutral, EStrategy.Retreat -> attackRange
        EStrategy.Defensive -> (attackRange * 1.5).toInt()
        else -> 0
    }


    val maxRange = if (unitToAct.strategy == EStrategy.Aggressive) properRange+1 else Int.MAX_VALUE // 진격형은 멤버로부터 정확히 그 properRange 만큼 떨어진 적당한 위치에 있으려 한다. 일정 거리밖으로 도망치지 않도록 상하 범위를 정한다.
    // Enemies the unit attacks; null skips the band check and uses path distance in scoring.
    val members = unitToAct.membersToAttack
    // Each member's distance comes from FallBackMinDist for this unit and range; the minimum is
    // taken.
    val minDist = members?.minValue(FallBackMinDist(unitToAct, properRange))?.toInt()
    // Example: Aggressive with properRange 4 accepts 4 or 5. Others accept anything from
    // properRange up.
    if(minDist != null && minDist in properRange..maxRange){ // Already in far position
        debugMessage(unitToAct, "Already in far position $properRange ~ $maxRange")
        return null
    }
    debugMessage(unitToAct, "Min dist: $minDist / properRange: $properRange")
    val model = unitToAct.floor() ?: return null
    val ability = unitToAct.moveAbility ?: return null
    if(ability.isAvailable(unitToAct)) {
        // Basic move range, so only floors reachable now are scored.
        val tileList = TargetComputer.computeBasicMoveRange(unitToAct, ability)
        // Candidates are empty target floors where no danger is felt.
        val dangerousTileList = tileList.filter { it.isTarget && it.model.content == null && !unitToAct.feelDanger(it.model) }
        // The current floor is added so staying can win. A winning node with distance 0 leads to
        // no move below.
        val dest =  dangerousTileList.plus(ModelNode(model)).run {
                maxElement { node ->
                    var score = 0.0f
                    // A node's distance is its nearest member under RetreatMinMaxDist, or its path
                    // distance when there are no members.
                    val distance = members?.minValue(RetreatMinMaxDist(Ref.ObjectRef<FloorModel?>().also { it.element = node.model.floor() }, properRange))?.toInt() ?: node.distance
                    // Moving costs 0.1, so staying wins ties.
                    if(node.distance > 0) {
                        score -= 0.1f
                    }
                    // Example with properRange 4: distance 4 scores -0.1 for a move, 6 scores
                    // -2.1, 8 scores -1.5, and staying at 2 scores -1.2.
                    val diff = distance - properRange
                    score -= if(diff in 0..2){ // 멤버와의 거리가 properRange와 같거나 +2
                        1.0f * diff.toFloat()
                    } else {
                        1.0f + 0.1f * abs(diff).toFloat()
                    }
                    // Only the current floor can still be dangerous here, because moves were
                    // filtered above.
                    if(reality && unitToAct.feelDanger(node.model)){
                        score -= 1.0f
                    }
                    score.toDouble()
                }
            }
        dest?.let {
            if(unitToAct.isAIMovable()){
                // Distance 0 means staying, which gives no move.
                if (it.distance != 0) {
                    it.model.floor()?.let { floor ->
                        if (floor.content == null) {
                            unitToAct.moved = true
                            return TargetData(ability).apply {
                                caster = unitToAct
                                rangeList = tileList
                                primaryTarget = floor
                            }
                        }
                    }
                }
            }
        }
    }
    return null
}

    /**
     * Retreat
     */
    suspend fun findRetreatMovePosition(unitToAct: UnitModel, baseRange: Int): TargetData? {
        // Moves away until the nearest enemy is at least baseRange. Example: baseRange 5 with the
        // nearest enemy 3 away gives a move; at 5 or more it returns null.
        debugMessage(unitToAct, "Try retreating")
        
        // Can still move?
        if (!unitToAct.isMovable()) {
            return null
        }
        // Passed to FindRetreatDestNode so it can score a teleport trap at its target floor.
        val predict = unitToAct.perception.asSmartAs(EPerception.Predict)
        val membersToAttack = unitToAct.membersToAttack
    
        // An enemy more than 1.4 below the unit counts as exactly baseRange away, so on its own
        // it never triggers a retreat.
        val minDist = membersToAttack?.minValue(FindRetreatMinDist(unitToAct, baseRange))
        // Null when there are no members, which skips the early return.
        val min = minDist?.toInt()
        
        // Equivalent to min >= baseRange.
        if (min != null && min in baseRange..Int.MAX_VALUE) {
            debugMessage(unitToAct, "Already in far position $baseRange ~ ${Int.MAX_VALUE}")
            return null
        }
        
        debugMessage(unitToAct, "Min dist: $min / properRange: $baseRange")
        
        // A unit without a floor cannot retreat.
        val floor = unitToAct.floor() ?: return null
    
        var destNode: ModelNode?
        val moveAbility = unitToAct.moveAbility
        
        if (moveAbility != null && moveAbility.isAvailable(unitToAct)) {
            // Basic move range, so only floors reachable this turn are scored.
            val rangeList = TargetComputer.computeBasicMoveRange(unitToAct, moveAbility)
            // Staying on the current floor is also a candidate
            val moveNodes = rangeList
                    .filter {
                        it.isTarget && it.model.content == null && !unitToAct.feelDanger(it.model)
                    } + ModelNode(floor)
        
            // Picks the node whose nearest enemy is closest to baseRange away, higher ground
            // scoring more; with Predict, a teleport trap is scored at its target floor.
            destNode = moveNodes.maxElement(f = FindRetreatDestNode(Ref.BooleanRef().apply { element = predict }, unitToAct, membersToAttack, baseRange))
            // The move is issued only if the AI may move the unit now.
            if (destNode != null && unitToAct.isAIMovable()) {
                // Staying put scored best, so no move.
                if (destNode.distance == 0) return null
            
                val localFloor = destNode.model.floor() ?: return null
                if (localFloor.content == null) {
                    unitToAct.moved = true
                    return TargetData(moveAbility).also {
                        it.caster = unitToAct
                        it.rangeList = rangeList
                        it.primaryTarget = localFloor
                    }
                }
            }
        }
        return null
    }

    /**
     * Flee
     */
    suspend fun getFleeMovePosition(unitToAct: UnitModel): TargetData? {
        // Runs away: it prefers any reachable door, otherwise the free floor that FleeMinDist
        // scores highest against the foes. The goal is then trimmed to this turn's move, pulled
        // back before blockers and off hazards.
        if (!unitToAct.isMovable()) {
            return null
        }
        
        debugMessage(unitToAct, "Find flee move")
        // 300 is the path distance limit for flee goals.
        val maxDistance = 300
        var fleeNodeDest: ModelNode?
        val ability = unitToAct.moveAbility
        
        if (ability != null && ability.isAvailable(unitToAct)) {
            // The range ignores units so distant doors still count; the backtracking below keeps
            // the move legal.
            val targetRange = TargetComputer.computeRangeIgnore(unitToAct, ability)
            // A reachable door is preferred as escape route
            val doorNode = targetRange
                    .firstOrNull { n ->
                        n.isTarget &&
                                n.model.floor()?.deviceOnFloor is DoorDevice
                    }
            // A door wins over every distance score, and it is taken in range order.
            fleeNodeDest = doorNode ?: targetRange
                    .filter {
                        it.distance <= maxDistance && it.isTarget && it.model.content == null
                    }
                    .let { nodes ->
                        unitToAct.membersToAttack?.let { members -> nodes.maxElement(f = FleeMinDist(members)) }
                    }
            // Trimmed to one turn of movement, which may set hazardFloor.
            fleeNodeDest = backTrackUntilInRange(fleeNodeDest, unitToAct.get(EStat.MOVE), unitToAct)
            fleeNodeDest = backTrackUntilFirstObstacle(unitToAct, fleeNodeDest)
            // With no hazard-free node the result is null, so no flee move is issued.
            fleeNodeDest = backTrackOnHazard(fleeNodeDest, unitToAct)
            if (fleeNodeDest != null) {
                // A goal trimmed back to the current floor means no move.
                if (fleeNodeDest.distance == 0) return null
            
                val floor = fleeNodeDest.model.floor() ?: return null
                if (floor.content == null) {
                    unitToAct.moved = true
                    return TargetData(ability).also {
                        it.caster = unitToAct
                        it.rangeList = targetRange
                        it.primaryTarget = floor
                    }
                }
            }
        }
        return null
    }

    /**
     * Support
     */
    suspend fun getSupportMovePosition(unitToAct: UnitModel): TargetData? {
        // Moves a support unit to the free floor that SupportMovePositionFunction scores lowest,
        // trimmed by the three backtracks. moved is not set here.
        val supportAbility = unitToAct.moveAbility ?: return null
        if (!supportAbility.isAvailable(unitToAct)) {
            return null
        }
        // The range ignores units; backtracking makes the goal reachable.
        val supportRange = TargetComputer.computeRangeIgnore(unitToAct, supportAbility)
        var supportNode: ModelNode? = null
        val maxDistance = 300
        val membersToAttack = unitToAct.membersToAttack
        val membersToProtect = unitToAct.membersToProtect
        // Without both member lists, supportNode stays null and the backtracks all return null.
        if (membersToAttack != null && membersToProtect != null) {
            supportNode = supportRange
                    .filter {
                        it.distance <= maxDistance && it.isTarget && it.model.content == null
                    }
                    // The lowest score wins: far from the nearest opponent, near the melee allies.
                    .minElement(SupportMovePositionFunction(membersToAttack, membersToProtect))
        }
        // Trimmed to this turn's move, which may set hazardFloor.
        supportNode = backTrackUntilInRange(supportNode, unitToAct.get(EStat.MOVE), unitToAct)
        supportNode = backTrackUntilFirstObstacle(unitToAct, supportNode)
        supportNode = backTrackOnHazard(supportNode, unitToAct)
        
        // Unlike the other movers, there is no isMovable check or content check here.
        if (supportNode != null) {
            val floor = supportNode.model
            // The data uses the unit's move ability, despite the local name.
            return TargetData(supportAbility).also {
                it.caster = unitToAct
                it.rangeList = supportRange
                it.primaryTarget = floor
            }
        }
        return null
    }

    /**
     * Picks a floor from which [unitToAct] can strike its target, then backtracks that goal
     * through movement range, obstacles and hazards. Returns the move order, or null to stay.
     */
    suspend fun findRangedMovePosition(unitToAct:UnitModel,
                                       properRange: Int,
                                       abilities: List<Ability>,
                                       targetToAttack: Model? = null,
                                       targetToMove: FloorModel? = null,
                                       maxRange: Int = 0): TargetData? {
        // Floor of the attack target; null when no target was given.
        val tgtFloor = targetToAttack?.floor()
        // Units at least as smart as Predict follow teleport traps to their target floor.
        val smarter = unitToAct.perception.asSmartAs(EPerception.Predict)
        debugMessage(unitToAct, "Find Ranged Move ")
        debugMessage(tgtFloor, "Target Floor")

        // The unit's own floor is added to the candidates so staying can win.
        val offset = unitToAct.floor()?: return null
        val moveAI = unitToAct.moveAbility?: return null
        if(!moveAI.isAvailable(unitToAct)) return null

        // The range ignores units, so goals can lie beyond blockers; backtracking trims them
        // later.
        var rangeList: MutableList<ModelNode>? = TargetComputer.computeRangeIgnore(unitToAct, moveAI)
        // Example: maxRange 3 keeps nodes 3 or fewer steps away; 0 or -1 keeps all.
        if(maxRange > 0)
            rangeList = rangeList?.filter { it.distance <= maxRange }?.toMutableList()
        if(rangeList == null) return null

        // Empty target floors plus the current floor, nearest first by path distance.
        val destListI = (rangeList.filter{
            (it.isTarget && it.model.content==null)
        } + ModelNode(offset)).

        sortedBy { it.distance }

        // Candidates that fit the target, destination or member band.
        val destList = ArrayList<ModelNode>()
        for(dest in destListI) {
            var floor = dest.model as? FloorModel
            if(floor == null) continue
            if(smarter) {
                // A free teleport trap carries the unit on to the trap's target floor.
                val teleport = floor.deviceOnFloor as? TeleportTrapModel
                // A trap on the unit's own floor is not followed.
                if(teleport != null && unitToAct.coord != dest.model.coord) {
                    if(teleport.targetFloor?.content == null) {
                        floor = teleport.targetFloor
                    }
                }
            }
            if(floor == null) continue
            // Floors where the unit feels danger are never candidates, including a trap's target
            // floor.
            if(unitToAct.feelDanger(floor)) continue
            // With a destination order, only floors in the same region and at its base height
            // qualify.
            if(targetToMove != null) {
                val region1 = regionMap[targetToMove]
                val region2 = regionMap[floor]
                if(region1 == null || region1 != region2 || region1.heightStep != floor.modelHeight.hStep)
                    continue
                destList.add(dest)
                debugMessageFast(dest.model, "Dest Candidate W:"+getObsWeight(dest, unitToAct))
            }
            else if(tgtFloor != null ) {
                // Example with properRange 5: grid distance 1 is too close, 2 to 5 qualify, and 6
                // is too far.
                val distance = tgtFloor.dist1(floor)
                if(distance in 2..properRange) {
                    destList.add(dest)
                    debugMessageFast(dest.model, "Dest Candidate W:"+getObsWeight(dest, unitToAct))
                    // Candidates are sorted by path distance, so the first fitting floor is the
                    // nearest and the scan stops.
                    break
                }
            }
            else {
                // Without a target, any active enemy in the 2..properRange band qualifies, and
                // floors are scanned to the end.
                val attackTargets = unitToAct.membersToAttack?:continue
                for(targetModel in attackTargets) {
                    val distance = floor.dist1(targetModel)
                    // Inactive members never make a floor qualify.
                    if(!targetModel.ignoreState() && distance in 2..properRange) {
                        destList.add(dest)
                        debugMessageFast(dest.model, "Dest Candidate W:"+getObsWeight(dest, unitToAct))
                        break
                    }
                }
            }
        }
        // A destination order picks the candidate nearest to it; otherwise the lowest getObsWeight
        // wins.
        val destNode = (if(targetToMove != null) destList.minElement { targetToMove.dist1(it.model).toDouble() }
            else destList.minElement { getObsWeight(it, unitToAct) })?: return null
        val bestMove = destNode
        // The best floor is the current one, so the unit holds position.
        if(destNode.distance <= 0) {
            debugMessage(destNode.model, "Retain Position")
            return null
        }
        debugMessage(destNode.model, "Initial Goal")
        var dest: ModelNode?
        dest = backTrackUntilInRange(destNode, unitToAct.get(EStat.MOVE), unitToAct)
        debugMessage(dest?.model, "Range Goal")

        // Stops before the first blocking unit, possibly recording it as hazardFloor.
        dest = backTrackUntilFirstObstacle(unitToAct, dest)
        debugMessage(dest?.model, "Before ObsGoal")

        // No fallback here: a dangerous-only chain leaves dest null and no move is given.
        dest = backTrackOnHazard(dest, unitToAct)
        debugMessage(dest?.model, "Dest")
        if(dest == bestMove) {
        }
        // The final floor must still be empty.
        if(unitToAct.isMovable() && dest != null) {
            val destFloor = dest.model.floor()
            if(destFloor != null && destFloor.content == null) {
                // Free roaming, with no target or destination, is limited: the AI must be allowed
                // to move the unit, and defensive-leaning units never step down.
                if(targetToMove == null && targetToAttack == null) {
                    if(!unitToAct.isAIMovable()) return null
                    if(unitToAct.strategy.asDefensiveAs(EStrategy.Defensive)) {
                        val myHeight = unitToAct.floor()?.modelHeight
                        val tgtHeight = destFloor.modelHeight
                        // Example: standing at h2, a goal at h1 is refused while one at h2 or h3
                        // is accepted.
                        if(tgtHeight < myHeight) return null
                    }
                }
                // A ranged move ends the current hazard focus.
                unitToAct.hazardFloor = null
                unitToAct.moved = true
                return TargetData(moveAI).apply {
                    caster = unitToAct
                    this.rangeList = rangeList
                    this.primaryTarget = dest.model
                }
            }
        }
        return null
    }

	// Builds an "activate" action aimed at the first obstacle found next to the unit.
	fun findDeviceToActivate(unitToAct: UnitModel): TargetData? {
		// Directions are checked in ModelDir index order, and the first adjacent obstacle is used.
		for(i in 0 until 4) {
			val content = unitToAct.nearFloor(ModelDir.get(i))?.content
			if(content is ObstacleModel) {
				// A new Ability is built from asset data on every call. The data has no rangeList.
				val info: SkillInfo = Global.assets.abilityInfoMap["activate"]
				val data = TargetData(Ability(info))
				data.caster = unitToAct
				// primaryTarget is the obstacle itself, not its floor.
				data.primaryTarget = content
				return data
			}
		}
		return null
	}

	/**
	 * Attacks the unit on hazardFloor, ranged first and then melee, respecting friendly fire
	 * unless ignoreDamaging is set. Success removes the hazard entry.
	 */
	suspend fun findObsAttack(unitToAct: UnitModel, hazardFloor: FloorModel?, abilities: List<Ability>, ignoreDamaging: Boolean = false): TargetData? {
		debugMessage(unitToAct, "Find Obs Attack")
		hazardFloor?.let {
			// Only a unit on the floor can be attacked.
			val holder = hazardFloor.content as? UnitModel

			debugMessage(it, "HazardFloor")

			// With no active unit on the floor, nothing can be destroyed.
			if(holder == null || holder.ignoreState()) {
				// The entry is dropped once the floor no longer counts as dangerous; a floor that
				// is still dangerous keeps it.
				if(!hazardFloor.isDanger()) removeHazard(it)
				return null
			}

			debugMessage(it, "Hazard obs")

			var target: TargetData?

			target = findTargetRangedAttack(unitToAct, it, abilities, null, ignoreDamaging)
			// Melee is tried only when no ranged skill qualifies.
			if(target == null) target = findTargetMeleeAttack(unitToAct, it, abilities, null, ignoreDamaging)
			if(target != null) {
				// Removal clears the pointer on all members and every copy in obsList.
				removeHazard(it)
				return target
			}
		}
		return null
	}

	/**
	 * Attacks floor with ranged skills first and melee second, optionally limited to physical or
	 * magical. It does no hazard bookkeeping.
	 */
	suspend fun findObsAttackAct(unitToAct: UnitModel, floor: FloorModel, abilities: List<Ability>, phyMagType: EPhyMagType? = null, ignoreDamage: Boolean = false): TargetData? {
		return findTargetRangedAttack(unitToAct, floor, abilities, phyMagType, ignoreDamage)
			?: findTargetMeleeAttack(unitToAct, floor, abilities, phyMagType, ignoreDamage)
	}

	/**
	 * Finds a melee skill that hits model's tile directly. Unless ignoreDamaging is set, the
	 * splash must not include the caster (unless sacrificial) or allies (unless careless).
	 */
	suspend fun findTargetMeleeAttack(unitToAct: UnitModel, model: FloorModel, abilities: List<Ability>, phyMagType: EPhyMagType? = null, ignoreDamaging: Boolean = false): TargetData? {
		debugMessage(unitToAct, "Find Melee skill to attack obs")

		unitToAct.floor()

		// 現在ハザードfloorで活性化している味方ユニットの範囲に入っている場合は、壊しに行かない。
		if(model.thinkDanger(unitToAct) && !unitToAct.careless && !ignoreDamaging) {
			(model.content as? UnitModel)?.getActivatedRegion(null, activator = unitToAct)?.forEach {
				val target = it.model.content
				if(unitToAct.thinkAsAlly(target as? UnitModel)) {
					debugMessage(unitToAct, "Ally Attack! Failed to destroy")
					return null
				}
			}
		}

		// Cheapest first (manaCost*10 + coolingTime). The first ability that passes every check is
		// returned.
		abilities.filter { it.info.abilityType == EAbilityType.Melee && !it.info.needSecondaryTarget && it.isAvailable(unitToAct) }.sortedWith(AbilityMeleeComparator()).forEach { ability ->
			if(ability.info.slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support)
				&& (phyMagType == null || ability.info.phyMagType == phyMagType)) {
				// Range is computed per ability, since each can reach differently.
				val rangeList = TargetComputer.computeRange(unitToAct, ability)
				// return@forEach skips to the next ability, not out of the method.
				val node = rangeList.firstOrNull { it.isTarget && it.model.coord == model.coord } ?: return@forEach

				val targetData = TargetData(unitToAct, model, ability)
				// The first thing struck must be the target tile itself.
				val target = TargetComputer.getTargetCollied(unitToAct, ability, model, false, targetData)

				if(target?.coord == model.coord) {
					// The splash is computed at the target to check who else would be hit.
					val targetList = TargetComputer.computeSplash(unitToAct, model, null, ability)
					// ignoreDamaging でなく、味方の効果範囲内である場合
					// ただし、自滅スキルはこの制約から除外する。
					if(!ignoreDamaging && !unitToAct.sacrificial && targetList.any { it.isTarget && it.model.coord == unitToAct.coord }) {

					} else if(!ignoreDamaging && !unitToAct.careless && targetList.any { it.isTarget && unitToAct.isAlly(it.model.content as? UnitModel) }) {

					} else {
						// Reached only when neither friendly-fire test stops it; the empty
						// branches above make the loop go on to the next ability.
						targetData.rangeList = rangeList
						targetData.targetList = targetList
						return targetData
					}
				}
			}
		}

		return null
	}

    /**
     * Finds a ranged skill that hits model's tile directly, applying the same self and ally splash
     * rules as the melee version unless ignoreDamage is set.
     */
    suspend fun findTargetRangedAttack(unitToAct : UnitModel, model: FloorModel, abilities: List<Ability>, phyMagType: EPhyMagType?, ignoreDamage : Boolean): TargetData? {
        debugMessage(unitToAct, "Find Ranged skill to attack obs")
        unitToAct.floor()

        // Attacking this floor would also hit an ally inside the activated region
        if (model.thinkDanger(unitToAct) && !unitToAct.careless) {
            (model.content as? UnitModel)?.getActivatedRegion(null, activator = unitToAct)?.forEach {
                if (unitToAct.thinkAsAlly(it.model.content as? UnitModel)) {
                    debugMessage(unitToAct, "Ally Attack! Faild to destroy")
                    return null
                }
            }
        }

        // Cheapest first (manaCost*10 + coolingTime), as for melee; the first one that qualifies
        // is returned.
        val skills = abilities.filter { it.info.abilityType == EAbilityType.Ranged && !it.info.needSecondaryTarget && it.isAvailable(unitToAct) }.sortedWith(AbilityRangedComparator())
        // Ranged skills that need no second target, cheapest first.
        for(i in skills) {
            if (i.info.slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support) && (phyMagType == null || i.info.phyMagType == phyMagType)) {

                val rangeList = TargetComputer.computeRange(unitToAct, i)

                // The tile must be a target node in this skill's range.
                if (rangeList.any { it.isTarget && it.model.coord == model.coord }) {

                    val info = TargetData(unitToAct, model, i)

                    // Passing info lets the collision check fill its penetrated data.
                    val target = TargetComputer.getTargetCollied(unitToAct, i, model, false, info)

                    if (target?.coord == model.coord) {

                        val targetList = TargetComputer.computeSplash(unitToAct, model, null, i)

                        // Example: the caster in the splash skips this skill unless it is
                        // sacrificial.
                        if(!ignoreDamage && !unitToAct.sacrificial && targetList.firstOrNull { it.isTarget && it.model.coord == unitToAct.coord } != null) continue

                        // An ally in the splash skips this skill unless the unit is careless.
                        if(!ignoreDamage && !unitToAct.careless && targetList.any { it.isTarget && unitToAct.isAlly(it.model.content as? UnitModel) }) continue

                        info.rangeList = rangeList
                        info.targetList = targetList

                        return info
                    }
                }
            }
        }
        return null
    }

    /**
     * Uses the basic attack on a destructible obstacle that is listed in obsList and hit first by
     * the attack. The first such tile in range order wins, and its hazard entry is removed.
     */
    fun findObsToAttack(unitToAct: UnitModel): TargetData? {
        unitToAct.floor()
        val basicAbility = unitToAct.basicAttackSkill
        // Move and Etc basic skills cannot attack.
        if(basicAbility == null || !basicAbility.isAvailable(unitToAct) || basicAbility.info.abilityType == EAbilityType.Move || basicAbility.info.abilityType == EAbilityType.Etc) return null

        val possibleRange = TargetComputer.computeRange(unitToAct, basicAbility) ?: return null
        // Only obstacles the party has flagged are attacked; others are left alone.
        for (it in possibleRange) {
            val unit = it.model.content
            if(unit is UnitModel && unit.unitType == EUnitType.OBS_DEST) {
                if(obsList?.contains(it.model) == true) {
                    val model = it.model.floor() ?: continue

                    val info = TargetData(basicAbility)
                    // The hit must land on the obstacle's own floor.
                    val tg = TargetComputer.getTargetCollied(unitToAct, basicAbility, model, false, info)
                    if (model.coord == tg?.coord) {
                        info.caster = unitToAct
                        info.rangeList = possibleRange
                        info.primaryTarget = model
                        info.targetList = TargetComputer.computeSplash(unitToAct, model,null, info.ability)

                        // Cleared as soon as the attack is chosen.
                        removeHazard(it.model.floor())
                        return info
                    }
                }
            }
        }
        return null
    }

    /**
     * Walks to the reachable floor nearest the closest active enemy, avoiding the feared hazard's
     * region. Returns null when the unit cannot move there or the floor is occupied or dangerous.
     */
    suspend fun findNearstMovePosition(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Find nearst move")
        val moveAbility = unitToAct.moveAbility
        if (moveAbility == null || !moveAbility.isAvailable(unitToAct)) return null
        // Basic move range only covers floors reachable now.
        val range = TargetComputer.computeBasicMoveRange(unitToAct, unitToAct.moveAbility!!)

        val hazardFloor = unitToAct.hazardFloor
        val hazardUnit = hazardFloor?.content as? UnitModel
        var region : List<ModelNode>? = null
        // The hazard region matters only if a unit on that floor makes this unit feel danger.
        if(unitToAct.feelDanger(hazardUnit) && hazardUnit != null) {
            region = hazardUnit.getActivatedRegion(null, activator = null)
        }

        // Reachable floors outside the hazard's activated region
        val avaliRange = ArrayList<ModelNode>()
        // Target nodes outside the hazard region.
        range.forEach {
            if(it.isTarget) {
                if(region?.firstOrNull { r -> it.model == r.model } == null) avaliRange += it
            }
        }

        // Closest active enemy by ModelUtils.countDistance from the unit's floor.
        val nearstEnemyFloor = unitToAct.membersToAttack
                ?.filter { !it.ignoreState() }
                ?.minElement { ModelUtils.countDistance(unitToAct.floor(), it.floor()) }

        // With no enemy or no free floor, no move is given.
        if (nearstEnemyFloor == null || avaliRange.isEmpty()) return null
        debugMessage(nearstEnemyFloor.unit(), "Near Enemy")

        // Only the single nearest floor is tried; no second choice is made.
        val nearstRange = avaliRange.minElement { ModelUtils.countDistance(it.model, nearstEnemyFloor.floor()) }

        if(nearstRange == null || unitToAct.feelDanger(nearstRange.model.floor())) return null

        val targetFloor = nearstRange.model.floor()
        // An occupied nearest floor gives null rather than the next best floor.
        if(targetFloor == null || targetFloor.content != null) return null

        // Marks the move as used once a move is ordered.
        unitToAct.moved = true

        val info = TargetData(unitToAct.moveAbility!!)
        info.caster = unitToAct
        info.rangeList = range
        info.primaryTarget = targetFloor

        return info
    }

    /**
     * Moves to a floor picked at random among target nodes outside the feared hazard's region.
     * Only one floor is drawn: an occupied or dangerous pick returns null.
     */
    suspend fun findRandomMovePosition(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Find RND move")
        // isAIMovable guards the move ability use below.
        if (unitToAct.isAIMovable()) {
            val rangeList = TargetComputer.computeBasicMoveRange(unitToAct, unitToAct.moveAbility!!)
            val currentFloor = unitToAct.hazardFloor?.content
            // Tiles inside the region activated by the hazard's content are avoided
            val forbiddenNodes = (if (!unitToAct.feelDanger(unitToAct.hazardFloor) || currentFloor !is UnitModel) null else currentFloor.getActivatedRegion(null, false, null))
            // Nodes inside the hazard region are excluded when the unit fears it.
            val nodes = rangeList.filter { it.isTarget && forbiddenNodes?.firstOrNull { fn -> fn.model == it.model } == null }.toList()
            if (nodes.isNotEmpty()) {
                // Uniform choice via the shared Randomizer.
                val node = nodes[Randomizer.static.nextInt(nodes.size)].model
                // No retry: a bad pick ends the attempt.
                if (node is FloorModel && node.content == null && !unitToAct.feelDanger(node)) {
                    unitToAct.moved = true
                    val data = TargetData(unitToAct.moveAbility!!)
                    data.caster = unitToAct
                    data.rangeList = rangeList
                    data.primaryTarget = node
                    return data
                }
            }
        }
        return null
    }

    /**
     * Moves to the first floor, in range order, that is empty, outside the feared hazard region
     * and not dangerous to the unit.
     */
    suspend fun findNearSafeMovePosition(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Find Near safe move")
        if (unitToAct.isAIMovable()) {
            val rangeList = TargetComputer.computeBasicMoveRange(unitToAct, unitToAct.moveAbility!!)
            val currentFloor = unitToAct.hazardFloor?.content
            val forbiddenNodes = (if (!unitToAct.feelDanger(unitToAct.hazardFloor) || currentFloor !is UnitModel) null else currentFloor.getActivatedRegion(null, false, null))
            val nodes = rangeList.filter { it.isTarget && forbiddenNodes?.firstOrNull { fn -> fn.model == it.model } == null }.toList()
            // Range order decides which qualifying floor is taken.
            nodes.forEach { moveNode ->
                val node = moveNode.model
                if (node is FloorModel && node.content == null && !unitToAct.feelDanger(node)) {
                    unitToAct.moved = true
                    val data = TargetData(unitToAct.moveAbility!!)
                    data.caster = unitToAct
                    data.rangeList = rangeList
                    data.primaryTarget = node
                    return data
                }
            }
        }
        return null
    }

    /**
     * Random move for ranged units, limited to floors outside the feared hazard region.
     */
    suspend fun findRangedRandomMovePosition(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Find RND move")
        if (unitToAct.isAIMovable()) {
            val rangeList = TargetComputer.computeBasicMoveRange(unitToAct, unitToAct.moveAbility!!)
            val currentFloor = unitToAct.hazardFloor?.content
            val forbiddenNodes = (if (!unitToAct.feelDanger(unitToAct.hazardFloor) || currentFloor !is UnitModel) null else currentFloor.getActivatedRegion(null, false, null))
            var nodes = rangeList.filter { it.isTarget && forbiddenNodes?.firstOrNull { fn -> fn.model == it.model } == null }.toList()

            // Without an enemy list, all floors outside the hazard region stay candidates.
            val enemies = unitToAct.getEnemies()
            if (enemies != null) {
                // Keep only tiles farther than 2 from the nearest enemy
                nodes = nodes.filter { moveNode ->
                    val node = moveNode.model
                    if (node is FloorModel)
                    {
                        // Example: nearest enemy 3 away keeps the floor, 2 away drops it. An empty
                        // enemy list gives null, read as 4.0, so the floor is kept.
                        val minDistWithEnemy = enemies.minValue(RandomMoveMinDist(node))
                        (minDistWithEnemy ?: 4.0) > 2.0
                    } else false
                }
            }

            // One uniform pick, with no retry if it is occupied or dangerous.
            if (nodes.isNotEmpty()) {
                val node = nodes[Randomizer.static.nextInt(nodes.size)].model
                if (node is FloorModel && node.content == null && !unitToAct.feelDanger(node)) {
                    unitToAct.moved = true
                    val data = TargetData(unitToAct.moveAbility!!)
                    data.caster = unitToAct
                    data.rangeList = rangeList
                    data.primaryTarget = node
                    return data
                }
            }
        }
        return null
    }

    /**
     * Boss hand: half the time it casts one of the three storm attacks on the tile that
     * BossHandTargetCount scores highest; otherwise it buffs, nerfs, heals or summons.
     */
    suspend fun bossHandAI(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Hand AI")
        val abilities =
                unitToAct
                .getActiveAbilities(ai = true)
        if(abilities!= null)
        {
            // The first storm found in the list is used, if any.
            val specAttack = abilities.firstOrNull { it.name == "boss_ice_storm" || it.name == "boss_fire_storm" || it.name == "boss_dark_wave" }
            // The coin flip comes before the availability check, so half the turns skip the storm
            // even when it is ready.
            if(Randomizer.static.isInRatio(0.5f) && specAttack != null  && specAttack.isAvailable(unitToAct))
            {
                val list = TargetComputer.computeRange(unitToAct, specAttack)
                // Scores every tile in range, not only target nodes.
                val target = list.maxElement(f = BossHandTargetCount(unitToAct, specAttack))
                if(target != null)
                {
                    return TargetData(unitToAct, target.model, specAttack)
                }
            }
            // Also reached when no storm tile scored.
            return findTileToBuffOrNerf(unitToAct, abilities)
        }
        return null
    }

  // Melee decision routine of AIController. It picks a target for a unit
  // by trying melee, hookshot, ranged, movement, activation and buff options in turn.
  /** Melee **/
  suspend fun meleeAI(unitToAct: UnitModel): TargetData? {
    // Priorities: panic or leaving the room first, then gear swap, marked target, ordered target,
    // ordered destination and strategy moves. After those come traps, general attacks, obstacles,
    // approach, wander and stepping out of danger.
    debugMessage(unitToAct, "Melee AI")
    val model = unitToAct
    val movable = model.isMovable()
    // Abilities usable by the AI now; without them no decision is made.
    val excludedAbList = model.getActiveAbilities(ai = true) ?: return null
    // Melee & range, namely situation that can attack direct
    // In panick or retreat, move to far position from enemy
    // There is two variant from this point. 1. Cannot move and escape 2. Can escape from the enemy
    var res: TargetData? = null
    when  {
      // Panic or leaving the room overrides everything else.
      model.isPanicked() || model.strategy == EStrategy.RetreatFromRoom -> {
        // Movable units flee. Immobile ones plan a push and then fall to the attack tail after the
        // when block.
        if (movable) return getFleeMovePosition(model) else res = findPushMoveTarget(model)
      }
      else -> {
        // Swap gears when the main hand is empty and the off hand holds no ranged weapon
        if (model.equipType.equalsAmong(EEquipType.All, EEquipType.NoArmor) && model.get(EInventorySlots.GEAR_MAIN_HAND) == null) {
          // Only when the off hand holds no ranged weapon and an alternate main weapon exists.
          if (!(model.get(EInventorySlots.GEAR_OFF_HAND)?.isRangedWeapon == true)) {
            if (model.inventory?.altMain?.itemModel != null) {
              // With QuickSwap but SwapGearsAP unavailable, the let lambda yields Unit rather than
              // null, so the SwapGears branch is not tried.
              model.perks?.find { it is QuickSwap }?.let {
                if (SwapGearsAP.isAvailable(model)) {
                  val target = TargetData(SwapGearsAP, false)
                  target.caster = model
                  return@meleeAI target
                }
              } ?: run {
                // Reached only when the unit has no QuickSwap perk.
                if (SwapGears.isAvailable(model)) {
                  val target = TargetData(SwapGears, false)
                  target.caster = model
                  return@meleeAI target
                }
              }
            }
          }
        }
        // Units at least as aggressive as Neutral replace a missing or inactive mark.
        if (model.strategy.asAggressiveAs(EStrategy.Neutral)) {
          model.markedTarget?.let { markedTarget ->
            if (markedTarget.ignoreState()) {
              model.markedTarget = null
              model.findAndSetUnitToMark()
            }
          } ?: run {
            model.markedTarget = null
            model.findAndSetUnitToMark()
          }
        }
        // A marked target comes first: melee strike, then hook shot, then either a ranged try or a
        // melee approach.
        model.markedTarget?.let {
          debugMessage(it, "Marked")
          res = findTileToMeleeAttack(model, excludedAbList, it)
          if (res != null) return res
          res = findHookshotTarget(model, excludedAbList, it)
          if (res != null) return res
          // Units that cannot move or must hold try ranged attacks on the mark only half the time.
          if (!model.isMovable() || model.strategy == EStrategy.HoldPosition) {
            res = if (Randomizer.static.isInRatio(0.5f)) findTileToRangedAttack(model, excludedAbList, it) else null
            if (res != null) return res
          }
          else {
            // Approach with no distance limit.
            res = findMeleeMovePosition(model, excludedAbList, it)
            if (res != null) return res
          }
        }
        // An ordered target gets the same sequence, with a shorter reach for Defensive units.
        model.orderTarget?.let {
          debugMessage(it, "Ordered")
          res = findTileToMeleeAttack(model, excludedAbList, it)
          if (res != null) return res
          res = findHookshotTarget(model, excludedAbList, it)
          if (res != null) return res
          if (!model.isMovable() || model.strategy == EStrategy.HoldPosition) {
            res = if (Randomizer.static.isInRatio(0.5f)) findTileToRangedAttack(model, excludedAbList, it) else null
            if (res != null) return res
          }
          else {
            // Example: Defensive with MOVE 5 gives 3, and MOVE 2 gives 2. Other strategies get -1,
            // meaning no limit.
            val moveLimit = if (model.strategy == EStrategy.Defensive) kotlin.math.min(3, model.get(com.jalnetor.game.stats.EStat.MOVE))
            else -1
            res = findMeleeMovePosition(model, excludedAbList, it, maxRange = moveLimit)
            if (res != null) {
              // Defensive units accept the approach only if it leaves them able to attack.
              // Otherwise they fall through to the destination and strategy checks.
              when(model.strategy) {
                EStrategy.Defensive -> {
                  when {
                    // attackableUntilNext is set only when the goal needed no trimming and AP
                    // stays above 1.
                    res?.attackableUntilNext == true -> {
                      debugMessage(model, "Melee move success")
                      return res
                    }
                  }
                }
                else -> {
                  debugMessage(model, "Melee move success")
                  return res
                }
              }
            }
            else {
              // Try melee attack if exist
              res = findTileToAttack(model, excludedAbList)
              // With no approach available, any attack is tried before the hazard.
              if (res != null) {
                debugMessage(model, "Melee attack success")
                return res
              }
              // Then the current hazard is attacked, if any.
              model.hazardFloor?.let { hazard ->
                res = findObsAttack(model, hazard, excludedAbList)
                if (res != null) {
                  debugMessage(model, "Found obs to attack")
                  return res
                }
              }
            }
          }
        }
        // A destination order ends the decision: once reached, or if the unit is immobile, it is
        // cleared and planning goes on; otherwise the method returns after these attempts even
        // when all fail.
        model.orderDestFloor?.let {
          debugMessage(model, "To the dest")
          // Move to the dest
          if (it.coord == model.coord || !model.isMovable()) model.orderDestFloor = null
          else {
            // Approach the destination's region.
            res = findMeleeMovePosition(model, excludedAbList, targetToMove = it)
            if (res != null) return res
            res = findTileToMeleeAttack(model, excludedAbList)
            if (res != null) return res
            res = findObsToAttack(model)
            if (res != null) return res
            res = findTileToBuffOrNerf(model, excludedAbList)
            if (res != null) return res
            // Returning null while the destination is still pending keeps the unit from wandering
            // off.
            return null
          }
        }
        when {
          // Retreating units just keep 5 away from the enemies they attack.
          model.strategy == EStrategy.Retreat -> {
            return findRetreatMovePosition(model, baseRange = 5)
          }
        }
        // Trap use for units at least as smart as Utilize or members of a defending party.
        if (model.perception.asSmartAs(EPerception.Utilize) || model.party?.defender == true) {
          res = findTileToActivate(model)
          if (res != null) return res
          // Moving to a trap spot needs AP for both the move and the activation.
          if (model.get(EStat.AP) > 1) {
            findTileToMoveAndActivate(model)?.let {
              debugMessage(model, "Try move near trap")
              return it
            }
          }
        }
        // General attacks on any target come before moving.
        res = findTileToMeleeAttack(model, excludedAbList)
        if (res != null) return res
        // Any ability, including buffs, in list order.
        res = findTileToAttack(model, excludedAbList)
        if (res != null) return res
        // Try obstacle if exist
        model.hazardFloor?.let { hazard ->
          if (model.party?.defender != true) {
            res = findObsAttack(model, hazard, excludedAbList)
            if (res != null) {
              debugMessage(model, "Obs Success")
              return res
            }
          }
        }
        // Cleared before the general approach; findMeleeMovePosition may record a new hazard.
        model.hazardFloor = null
        // Hook shot onto any enemy.
        res = findHookshotTarget(model, excludedAbList)
        if (res != null) return res
        // Same Defensive reach limit as for ordered targets.
        val moveLimit = if (model.strategy == EStrategy.Defensive) kotlin.math.min(3, model.get(com.jalnetor.game.stats.EStat.MOVE))
        else -1
        // HoldPosition never approaches.
        if (model.strategy == EStrategy.HoldPosition) res = null
        else res = findMeleeMovePosition(model, excludedAbList, maxRange = moveLimit)
        // As above, Defensive units need the approach to leave them able to attack.
        if (res != null) {
          when(model.strategy) {
            EStrategy.Defensive ->   {
              when {
                res?.attackableUntilNext == true -> {
                  debugMessage(model, "Melee move success")
                  return res
                }
              }
            }
            else -> {
              debugMessage(model, "Melee move success")
              return res
            }
          }
        }
        else {
          // Try melee attack if exist
          res = findTileToAttack(model, excludedAbList)
          if (res != null) {
            debugMessage(model, "Melee attack success")
            return res
          }
          // Try obstacle if exist
          model.hazardFloor?.let { hazard ->
            if (model.party?.defender != true) {
              res = findObsAttack(model, hazard, excludedAbList)
              if (res != null) {
                debugMessage(model, "Found obs to attack")
                return res
              }
            }
          }
        }
        // Move to random place, hopefully to find enemy
        if (model.strategy != EStrategy.HoldPosition) {
          // Immobile or Defensive units wander randomly only if their perception is below Normal.
          // Random moves return null for units that cannot move.
          if (!model.isAIMovable() || model.strategy == EStrategy.Defensive) {
            // Smarter Defensive units skip wandering and stay put.
            if (!model.perception.asSmartAs(EPerception.Normal)) {
              res = findRandomMovePosition(model)
              if (res != null) {
                debugMessage(model, "Rnd Move success")
                return res
              }
            }
          }
          else {
            // Others head for the nearest enemy first, then wander.
            res = findNearstMovePosition(model)
            if (res != null) {
              debugMessage(model, "Nearst Move success")
              return res
            }
            res = findRandomMovePosition(model)
            if (res != null) {
              debugMessage(model, "Rnd Move success")
              return res
            }
          }
        }
        // Safe move
        if (model.strategy.asDefensiveAs(EStrategy.Defensive)) {
          // Defensive-leaning units standing on a dangerous floor step to the first floor free of
          // it.
          if (model.feelDanger(model.floor())) {
            res = findNearSafeMovePosition(model)
            if (res != null) {
              debugMessage(model, "Safe Move success")
              return res
            }
          }
        }
        // Default if cannot do anything
        res = findTileToMeleeAttack(model, excludedAbList)
        // Last resorts: melee attack, then buff or nerf.
        if (res != null) return res
        res = findTileToBuffOrNerf(model, excludedAbList)
        if (res != null) return res
        // The else branch always returns, so the lines below run only after the panic branch.
        return null
      }
    }
    // Immobile panicked units end here with their push, else an attack, else a half-chance buff.
    if (res != null) return res
    res = findTileToMeleeAttack(model, excludedAbList)
    if (res != null) return res
    res = findTileToAttack(model, excludedAbList)
    if (res != null) return res
    else if (Randomizer.static.isInRatio(0.5f)) {
      // Buffs are tried only half the time.
      return findTileToBuffOrNerf(model, excludedAbList)
    }
    return null
  }

    /**
     * Priorities: panic, mark, ordered target, ordered destination and hazard. Then traps or
     * retreat, displacement, Defensive fall-back, attack or support by chance, and finally
     * movement, push, wander, plain attack and hazard again.
     */
    suspend fun rangedAI(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Ranged AI")
        val isMoveble = unitToAct.isMovable()
        unitToAct.isAIMovable()

        // Abilities usable by the AI; without them nothing is done.
        val abilities = unitToAct.getActiveAbilities(false, false, true) ?: return null
        // Example: longest ranged or nerf ability 6 gives 6, and none gives 3.
        var minMoveRange = max(3, getMaxAttackRange(unitToAct, abilities))
        // Panicked or room-retreating units flee when they can, otherwise strike whatever is in reach.
        if (unitToAct.isPanicked() || unitToAct.strategy == EStrategy.RetreatFromRoom) {
            // Movable units flee outright.
            if (isMoveble) return getFleeMovePosition(unitToAct)
            findTileToMeleeAttack(unitToAct, abilities)?.let { return it }
            findTileToAttack(unitToAct, abilities)?.let { return it }
            // Buffs are tried only half the time.
            if (Randomizer.static.isInRatio(0.5f).not()) return null
            return findTileToBuffOrNerf(unitToAct, abilities)
        }

        // A missing or inactive mark is replaced.
        val markedTarget = unitToAct.markedTarget
        if (markedTarget == null || markedTarget.ignoreState()) {
            unitToAct.markedTarget = null
            // When a new mark is set, the unit ends its decision without acting.
            if (unitToAct.findAndSetUnitToMark()) return null
        }

        // A mark is attacked from where the unit stands before it moves.
        unitToAct.markedTarget?.let {
            debugMessage(unitToAct, "Finding Marked Attack")
            // Ranged attack restricted to the marked unit.
            findTileToRangedAttack(unitToAct, abilities, it)?.let { data -> return data }

            // HoldPosition units never move toward the mark.
            if (isMoveble && unitToAct.strategy != EStrategy.HoldPosition) {
                debugMessage(unitToAct, "Finding Marked Move")
                // Moves into the 2..range band around the mark.
                findRangedMovePosition(unitToAct, minMoveRange, abilities, it)?.let { data -> return data }
            }
        }

        val orderTarget = unitToAct.orderTarget
        orderTarget?.let {
            // Inactive ordered targets are ignored.
            if (!it.ignoreState()) {
                debugMessage(unitToAct, "Has Primary Target")
                debugMessage(it, "Ordered")
                findTileToRangedAttack(unitToAct, abilities, it)?.let { data -> return data }
                if (isMoveble && unitToAct.strategy != EStrategy.HoldPosition) {
                    debugMessage(unitToAct, "Check Movable to ordered")
                    // Example: Defensive with MOVE 2 gives 3, and MOVE 5 gives 5. Others get -1,
                    // meaning no limit.
                    val moveRange = if (unitToAct.strategy == EStrategy.Defensive) { maxOf(3, unitToAct.get(EStat.MOVE)) } else { -1 }
                    // Moves into band around the ordered target.
                    findRangedMovePosition(unitToAct, minMoveRange, abilities, it, maxRange = moveRange)?.let { newOrder -> return newOrder }
                }
            }
        }

        // An ordered destination is checked even without a valid order target.
        unitToAct.orderDestFloor?.let { destFloor ->
            debugMessage(destFloor, "Dest")
            // Reaching the destination ends the turn's decision without acting.
            if (destFloor.coord == unitToAct.coord) return null
            if (unitToAct.isMovable()) {
                // Moves toward the destination's region at its base height.
                findRangedMovePosition(unitToAct, minMoveRange, abilities, null, destFloor)?.let { return it }
                // The order ends the decision: an attack on the ordered target (any target if
                // none), else a flagged obstacle, else null.
                return findTileToRangedAttack(unitToAct, abilities, orderTarget) ?: findObsToAttack(unitToAct)
            }
        }

        // Units at least as aggressive as Neutral deal with their hazard before anything else.
        if (unitToAct.strategy.asAggressiveAs(EStrategy.Neutral)) {

            unitToAct.hazardFloor?.let { hazard ->
                debugMessage(hazard, "OBS")
                debugMessage(unitToAct, "Try attacking obs")
                // Tries to destroy the hazard from here.
                val obs = findObsAttack(unitToAct, unitToAct.hazardFloor, abilities)
                if (obs != null) {
                    debugMessage(unitToAct, "Found tile obs destroy")
                    return obs
                } else if (unitToAct.strategy != EStrategy.HoldPosition) {
                    // Otherwise moves into range of the hazard floor, unless holding position.
                    findRangedMovePosition(unitToAct, minMoveRange, abilities, hazard)?.let { return it }
                }
            }
            // The hazard focus is dropped if nothing was done about it.
            unitToAct.hazardFloor = null
        }
        val party = unitToAct.party
        // Retreating units skip trap logic and only retreat.
        if (unitToAct.strategy != EStrategy.Retreat) {
            val isDefense = party?.defender == true
            // Same trap rule as meleeAI.
            if (unitToAct.perception.asSmartAs(EPerception.Utilize) || isDefense) {
                findTileToActivate(unitToAct)?.let { return it }
                if (unitToAct.get(EStat.AP) > 1) {
                    findTileToMoveAndActivate(unitToAct)?.apply {
                        debugMessage(unitToAct, "Try move near trap")
                        return this
                    }
                }
            }
        } else {
            debugMessage(unitToAct, "Find Retreat Position")
            // Retreat keeps 5 away from enemies.
            return findRetreatMovePosition(unitToAct, 5)
        }
        debugMessage(unitToAct, "Move Away near enemy")
        // A displacement that shoves an enemy away.
        findMoveAwayTarget(unitToAct, abilities)?.let { return it }

        val rand = Randomizer.static

        // Defending parties and HoldPosition units never fall back.
        val canFallBack =
            (party?.defender == true).not() && unitToAct.strategy != EStrategy.HoldPosition
        // A Defensive unit with 1 AP or less falls back 30% of the time.
        if (canFallBack && unitToAct.strategy == EStrategy.Defensive && unitToAct.get(EStat.AP) <= 1 && rand.isInRatio(0.3f)) {
            debugMessage(unitToAct, "Find Fall back")
            findFallBackMovePosition(unitToAct, minMoveRange)?.let { return it }
        }
        // Usually prefer attacking; the other option serves as a fallback.
        val data =
            if (rand.isInRatio(0.7f)) {
                // 70% branch: ranged first, then buffs half the time. The 30% branch: buffs first,
                // then ranged.
                findTileToRangedAttack(unitToAct, abilities)
                    ?: if (rand.isInRatio(0.5f)) findTileToBuffOrNerf(unitToAct, abilities) else null
            } else {
                findTileToBuffOrNerf(unitToAct, abilities) ?: findTileToRangedAttack(unitToAct, abilities)
            }

        if (data != null) {
            debugMessage(unitToAct, "Found tile to attack")
            return data
        }
        // HoldPosition units skip all the moves below.
        if (unitToAct.strategy != EStrategy.HoldPosition) {
            // Same Defensive limit as for ordered targets.
            val fallbackMoveRange = if (unitToAct.strategy == EStrategy.Defensive) { maxOf(3, unitToAct.get(EStat.MOVE)) } else { -1 }

            // Falling back takes precedence over closing in.
            if (canFallBack) {
                findFallBackMovePosition(unitToAct, minMoveRange)?.let {
                    debugMessage(unitToAct, "Found fallback or ranged move")
                    return it
                }
            }

            // Moves into band around any active enemy.
            findRangedMovePosition(unitToAct, minMoveRange, abilities, maxRange = fallbackMoveRange)?.let {
                debugMessage(unitToAct, "Found fallback or ranged move")
                return it
            }
        }

        // Units at least as smart as Predict try a push whose landing floor is not higher.
        if (unitToAct.perception.asSmartAs(EPerception.Predict)) {
            findPushMoveTarget(unitToAct)?.let {
                debugMessage(unitToAct, "Push Enemy")
                return it
            }
        }

        // Random move that keeps at least 3 from enemies.
        if (unitToAct.strategy.asAggressiveAs(EStrategy.Neutral)) {
            findRangedRandomMovePosition(unitToAct)?.let { return it }
        }

        // Plain attack and support as last resorts.
        findTileToAttack(unitToAct, abilities)?.let { return it }
        findTileToBuffOrNerf(unitToAct, abilities)?.let { return it }

        unitToAct.hazardFloor?.let {
            if (unitToAct.strategy.asAggressiveAs(EStrategy.Neutral)) {
                // Hazard attack as the last resort for aggressive-leaning units.
                return findObsAttack(unitToAct, unitToAct.hazardFloor, abilities)
            }
        }
        return null
    }

    /**
     * Support unit decision. It follows rangedAI's order but uses support range, always tries
     * buffs and displacement even when fleeing is impossible, and weighs buffs first by chance.
     */
    suspend fun assistAI(unitToAct: UnitModel) : TargetData?
    {
        debugMessage(unitToAct, "Assist AI")
        val canMove = unitToAct.isMovable()
        unitToAct.isAIMovable()

        // Abilities usable by the AI; without them nothing is done.
        val abilities = unitToAct.getActiveAbilities(false, true, true) ?: return null
        // Example: a heal of range 5 gives 5, and none gives 3.
        val maxMoveRange = max(3, getMaxSupportRange(unitToAct, abilities))

        if (unitToAct.isPanicked() || unitToAct.strategy == EStrategy.RetreatFromRoom)
        {
            // Movable panicked units flee.
            if (canMove) {
                return getFleeMovePosition(unitToAct)
            }
            // We're fleeing but cannot move, so last ditch, act from where we stand.
            var posData = findTileToBuffOrNerf(unitToAct, abilities)
            // Immobile fleeing units try support, then displacement, then melee, then any attack.
            if (posData != null) { return posData }

            posData = findMoveAwayTarget(unitToAct, abilities)
            if (posData != null) { return posData }

            posData = findTileToMeleeAttack(unitToAct, abilities)
            if (posData != null) { return posData }

            return findTileToAttack(unitToAct, abilities)
        }

        // A missing or inactive mark is replaced.
        if (unitToAct.markedTarget == null || unitToAct.markedTarget?.ignoreState() == true) {
            unitToAct.markedTarget = null
            // If we don't have a mark, mark someone.
            if (unitToAct.findAndSetUnitToMark())
            {
                // A new mark ends the decision without acting.
                return null // We don't actually need to do anything else.
            }
        }

        val markedTarget = unitToAct.markedTarget
        // The mark is attacked first, then approached unless the unit holds position.
        if (markedTarget != null)
        {
            debugMessage(unitToAct, "Finding Marked Attack")
            // If we have a marked unit, check if we can attack it.
            val posData = findTileToRangedAttack(unitToAct, abilities, markedTarget)
            if (posData != null) { return posData }

            if (canMove && unitToAct.strategy != EStrategy.HoldPosition) {
                debugMessage(unitToAct, "Finding Marked Move")
                // Uses support range as the band limit.
                val movePosData2 = findRangedMovePosition(unitToAct, maxMoveRange, abilities, markedTarget)
                if (movePosData2 != null) { return movePosData2 }
            }
        }

        val target = unitToAct.orderTarget
        // Inactive ordered targets are ignored.
        if (target != null && !target.ignoreState()) {
            debugMessage(unitToAct, "Has Primary Target")
            debugMessage(target, "Ordered")

            val posData = findTileToRangedAttack(unitToAct, abilities, target)
            if (posData != null) { return posData }

            if (canMove && unitToAct.strategy != EStrategy.HoldPosition) {
                debugMessage(unitToAct, "Check Movable to ordered")
                // Same Defensive rule as rangedAI: at least 3, otherwise MOVE.
                val moveRange = if (unitToAct.strategy == EStrategy.Defensive) max(3, unitToAct.get(EStat.MOVE)) else -1
                val movePosData = findRangedMovePosition(unitToAct, maxMoveRange, abilities, target, maxRange = moveRange)
                if (movePosData != null) { return movePosData }
            }
        }

        val dest = unitToAct.orderDestFloor
        // A destination order ends the decision unless the unit is immobile.
        if (dest != null)
        {
            debugMessage(dest, "Dest")
            // Reaching it ends the decision without acting.
            if (dest.coord == unitToAct.coord) { return null }
            if (unitToAct.isMovable()) {
                // Move toward the destination's region.
                val posData = findRangedMovePosition(unitToAct, maxMoveRange, abilities, targetToMove = dest)
                if (posData != null) { return posData }
                // Couldn't move toward the destination, so try attacking instead.
                return findTileToRangedAttack(unitToAct, abilities, target) ?: findObsToAttack(unitToAct)
            }
        }

        // Fuck it, let's try it
        val hazardFloor = unitToAct.hazardFloor
        // Unlike rangedAI, the hazard is tried here regardless of strategy.
        if (hazardFloor != null) {
            debugMessage(hazardFloor, "OBS")
            debugMessage(unitToAct, "Try attacking obs")
            // Ranged first, then melee, respecting friendly fire.
            val retfObs = findObsAttack(unitToAct, unitToAct.hazardFloor, abilities)

            if (retfObs != null) {
                debugMessage(unitToAct, "Found tile obs destroy")
                return retfObs
            }
        }
        // Cleared whether or not it was handled.
        unitToAct.hazardFloor = null

        // Retreating units keep 5 away.
        if (unitToAct.strategy == EStrategy.Retreat) { return findRetreatMovePosition(unitToAct, 5) }

        // Same trap rule as the other AIs.
        if ((unitToAct.perception.asSmartAs(EPerception.Utilize)) || unitToAct.party?.defender == true) {
            val trapPos = findTileToActivate(unitToAct)
            if (trapPos != null) {
                return trapPos
            }

            if (unitToAct.get(EStat.AP) > 1) {
                val moveToActTrap = findTileToMoveAndActivate(unitToAct)
                if (moveToActTrap != null) {
                    debugMessage(unitToAct, "Try move near trap")
                    return moveToActTrap
                }
            }
        }

        // Try moving away.
        val awayPos = findMoveAwayTarget(unitToAct, abilities)
        // A shove comes before any fall-back.
        if (awayPos != null) { return awayPos }

        // Defensive units with little AP fall back.
        if (unitToAct.strategy == EStrategy.Defensive && unitToAct.get(EStat.AP) <= 1) {
            // A Defensive unit with 1 AP or less always falls back if it can.
            val fallBackPos = findFallBackMovePosition(unitToAct, maxMoveRange)
            if (fallBackPos != null) { return fallBackPos }
        }

        // Only 30% of the time (when the 70% roll fails) does ranged go first; 70% of the time
        // buffs go first.
        var posDataRanged = if (!Randomizer.static.isInRatio(0.7f)) {
            // Check ranged, not specific, then buffs.
            findTileToRangedAttack(unitToAct, abilities) ?: findTileToBuffOrNerf(unitToAct, abilities)

        } else {
            // Let's try some buffs first.
            findTileToBuffOrNerf(unitToAct, abilities) ?:

            // Check ranged, not specific
            findTileToRangedAttack(unitToAct, abilities)
        }
        // Any attack or support found ends the decision.
        if (posDataRanged != null) { return posDataRanged }

        // HoldPosition units skip repositioning.
        if (unitToAct.strategy != EStrategy.HoldPosition) {
            // Fall back if someone if reaching us is scary.
            posDataRanged = findFallBackMovePosition(unitToAct, maxMoveRange)

            // Move to a range, not necessarily directly to the target.
            if (posDataRanged == null) {
                // Moves into band around any active enemy.
                posDataRanged = findRangedMovePosition(unitToAct, maxMoveRange, abilities)
            }
        }
        if (posDataRanged != null) {
            debugMessage(unitToAct, "Found fallback or ranged move")
            return posDataRanged
        }

        // Units at least as smart as Predict try a push.
        if (unitToAct.perception.asSmartAs(EPerception.Predict)) {
            val posPush = findPushMoveTarget(unitToAct)
            if (posPush != null) { debugMessage(unitToAct, "Push Enemy")
                return posPush }
        }

        // Random move that keeps at least 3 from enemies.
        if (unitToAct.strategy.asAggressiveAs(EStrategy.Neutral)) {
            findRangedRandomMovePosition(unitToAct)?.let {
                return it
            }
        }

        // Plain attack, then any support.
        val posDataAttack = findTileToAttack(unitToAct, abilities)
        if (posDataAttack != null) { return posDataAttack }

        // If we've got buffs/debuff, let's throw'em around too.
        val posBuff = findTileToBuffOrNerf(unitToAct, abilities)
        if (posBuff != null) { return posBuff }

        // Without a hazard there is nothing left to try.
        if (unitToAct.hazardFloor == null) return null
        // Only aggressive-leaning units attack the hazard at the end.
        if (unitToAct.strategy.asAggressiveAs(EStrategy.Neutral)) return findObsAttack(unitToAct, unitToAct.hazardFloor, abilities)
        return null
    }

    /**
     * 1 / (v + 1): 0 maps to 1, 1 to 0.5 and 3 to 0.25.
     */
    fun invNormalize(value: Float): Float {
        return 1f / (value + 1f)
    }

    /**
     * Flees when panicked or retreating from the room.
     * Otherwise tries the marked target first, then casting in a random order,
     * then hazard floor attacks, then moving, and finally a plain attack.
     * */
    suspend fun assistAI2(unitToAct: UnitModel): TargetData? {
        // Checked once at the start and reused for the panic and move decisions.
        val canMove = unitToAct.isMovable()
        // Same ability list as assistAI.
        val abil = unitToAct.getActiveAbilities(false, true, true) ?: return null

        // Movable units flee, and immobile ones try support, then any attack.
        if (unitToAct.isPanicked() || unitToAct.strategy == EStrategy.RetreatFromRoom) {
            if (canMove)
                return getFleeMovePosition(unitToAct)

            findTileToBuffOrNerf(unitToAct, abil)?.let { return it }
            return findTileToAttack(unitToAct, abil)
        }

        // A missing or inactive mark is replaced.
        if (unitToAct.markedTarget == null || unitToAct.markedTarget?.ignoreState() == true) {
            unitToAct.markedTarget = null
            // A new mark ends the decision without acting.
            if (unitToAct.findAndSetUnitToMark())
                return null
        }


        // Tries the mark from here, then moves closer if AP remains.
        val markedTarget = unitToAct.markedTarget
        if (markedTarget != null) {
            findTileToRangedAttack(unitToAct, abil, markedTarget)?.let { return it }
            // Moving toward the mark needs AP above 1.
            if (unitToAct.get(EStat.AP) > 1)
                // Band fixed at 2..3 steps from the mark.
                findRangedMovePosition(unitToAct, 3, abil, markedTarget)?.let { return it }
        }

        // 70% buffs first, 30% ranged first.
        val betweenCasting = Randomizer.static.isInRatio(0.7f)

        // Each branch returns from inside let, so the second call runs only if the first found
        // nothing.
        if (betweenCasting) {
            findTileToBuffOrNerf(unitToAct, abil)?.let { return it }
                ?: findTileToRangedAttack(unitToAct, abil)?.let { return it }
        } else {
            findTileToRangedAttack(unitToAct, abil)?.let { return it }
                ?: findTileToBuffOrNerf(unitToAct, abil)?.let { return it }
        }

        // Obs based attacks
        unitToAct.hazardFloor?.let {
            findObsAttack(unitToAct, it, abil)?.let { ta -> return ta }
        }

        // Hazard dropped once the attempt above fails.
        unitToAct.hazardFloor = null

        // Skipped when the unit has moved and has 1 AP or less.
        if (canMove && !(unitToAct.moved && unitToAct.get(EStat.AP) <= 1)) {
            //Try fall backposition
            var rangeAttack = findFallBackMovePosition(unitToAct, 3)
            // Fall-back first, then moving into a fixed band of 3.
            if (rangeAttack == null) {
                rangeAttack = findRangedMovePosition(unitToAct, 3, abil)
            }

            if (rangeAttack != null) {
                // moved is set here too, although the move finders may already have set it.
                unitToAct.moved = true
                return rangeAttack
            }

            // Random move as the last movement option.
            val random = findRandomMovePosition(unitToAct)
            random?.let {
                unitToAct.moved = true
                return it
            }
        }

        // Last resorts: any attack, then the hazard.
        findTileToAttack(unitToAct, abil)?.let { return it }

        unitToAct.hazardFloor?.let {
            findObsAttack(unitToAct, it, abil)?.let { ta -> return ta }
        }

        return null
    }

    /**
     * Entry point for one unit's action; returns null when nothing applies.
     */
    suspend fun selectTargetData(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Select Ability and target")
        // UseAll, AttackOnly, DontUseSkill and null use aiType. The other strategies ignore aiType.
        return when (unitToAct.skillStrategy) {
            ESkillStrategy.UseAll,
            ESkillStrategy.AttackOnly,
            ESkillStrategy.DontUseSkill,
            null -> {
                // The when over aiType is exhaustive, so every AI type has a routine.
                return when (unitToAct.aiType) {
                    EAIType.MELEE -> meleeAI(unitToAct)
                    EAIType.RANGED -> rangedAI(unitToAct)
                    EAIType.ASSIST -> assistAI(unitToAct)
                    EAIType.BOSS_HAND -> bossHandAI(unitToAct)
                }
            }

            // The override strategies pick one routine whatever the aiType.
            ESkillStrategy.SupportOnly -> assistAI(unitToAct)
            ESkillStrategy.MeleeOnly -> meleeAI(unitToAct)
            ESkillStrategy.RangedOnly -> rangedAI(unitToAct)
        }
    }

    /**
     * Built by createRoomGraph and merged there. Border floors are kept as sets, and the links as
     * maps from neighbour region to one floor linking them.
     */
    class RegionNode(startFloor: FloorModel? = null) { // contains a connected set of floors of the same height
        /**
         * Taken from the seed floor, or from the larger part after a merge.
         */
        var heightStep = 0
        /**
         * Includes merged lower floors, so not every floor is at heightStep.
         */
        var floors = ArrayList<FloorModel>()
        var nearMovableNodes = LinkedHashMap<RegionNode, FloorModel>() // neighbouring regions within one height step, with a linking floor
        var nearUnmovableNodes = LinkedHashMap<RegionNode, FloorModel>() // neighbouring regions beyond one height step, with a linking floor
        var nearMovableFloors = LinkedHashSet<FloorModel>() // bordering floors within one height step
        var nearUnmovableFloors = LinkedHashSet<FloorModel>() // bordering floors beyond one height step
        /**
         * Debug label only; createRoomGraph resets the counter before each build.
         */
        var index = debugIndex++

        fun isNear(otherNode: RegionNode?): Boolean {
            // True for either kind of link; null gives false.
            return otherNode != null &&
                (nearMovableNodes.containsKey(otherNode) || nearUnmovableNodes.containsKey(otherNode))
        }

        /**
         * createRoomGraph never passes a start floor, so floors are added during the flood fill.
         */
        init {
            if (startFloor != null) this.floors.add(startFloor)
        }

        /**
         * Absorbs other into this region. Floors and links move over, other is removed from nodes,
         * other regions are rewired to point here, and self-links and duplicate unmovable links
         * are dropped.
         */
        fun merge(other: RegionNode, nodeMap: MutableMap<FloorModel, RegionNode>, nodes: MutableList<RegionNode>) {
            // Example: 3 floors absorbing 20 takes the other's height. Equal sizes also take the
            // other's height.
            this.heightStep = if (floors.size > other.floors.size) heightStep else other.heightStep
            this.floors.addAll(other.floors)
            // replace all mappings to other node by this node, on floor collection
            for (floor in other.floors) {
                // Every absorbed floor now maps to this region.
                nodeMap[floor] = this
            }
            // On key clashes the other region's link floor replaces the existing one.
            nearMovableNodes.putAll(other.nearMovableNodes)
            nearUnmovableNodes.putAll(other.nearUnmovableNodes)
            // A region never links to itself or to the absorbed region.
            nearMovableNodes.remove(this)
            nearMovableNodes.remove(other)
            nearUnmovableNodes.remove(this)
            nearUnmovableNodes.remove(other)
            // Removed before rewiring so the loop below does not touch it.
            nodes.remove(other)
            // replace all links to other by node
            for (node in nodes) {
                // Links that pointed to other now point here, keeping their link floor.
                if (node.nearMovableNodes.containsKey(other)) {
                    val floorLink = node.nearMovableNodes[other]!!
                    node.nearMovableNodes[this] = floorLink
                    node.nearMovableNodes.remove(other)
                }
                if (node.nearUnmovableNodes.containsKey(other)) {
                    val floorLink = node.nearUnmovableNodes[other]!!
                    node.nearUnmovableNodes[this] = floorLink
                    node.nearUnmovableNodes.remove(other)
                }
                if (node.nearMovableNodes.containsKey(this)) { // remove if collision
                    node.nearUnmovableNodes.remove(this)
                }
            }
            // Here too a movable link wins over an unmovable one to the same region.
            for (node in nearMovableNodes.keys) {
                nearUnmovableNodes.remove(node)
            }
        }

        companion object {
            /**
             * Shared across all builds and only reset by createRoomGraph.
             */
            var debugIndex = 0
        }
    }

    // 由太守控制的部队编组
    class AIParty(
        //作为序列化生成军队
        val raw: Party? = null,
        //编队回合行为规划：在AI编队开始后设置默认编队策略
        var partyOrder: EPartyOrder = EPartyOrder.Individual,
        val partyFrom: ModelPosition? = null,
    ) {
        /**
         * Starts at None; applyOrderStrategies does not change it.
         */
        var partyStrategies: EPartyStrategy = EPartyStrategy.None
        fun applyOrderStrategies(newOrder: EPartyOrder, newStrategy: EPartyStrategy) {

        }
    }

    // AI单位列表
    class AIUnitList(
        // 他的意志单位
        val main: UnitModel,
        // 他的小队成员
        val sub: List<UnitModel>,
    )

    // AI单位命令
    class AIUnitOrder(
        val unit: UnitModel,
        // 队列
        val orderPipeline: List<Any>,
    )
}
