package com.jalnetor.game.ai

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.getPath
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import java.util.LinkedList
import java.util.Queue
import kotlin.math.abs
import kotlinx.coroutines.delay

class AIController {

    enum class EPartyStrategy {
        Offensive, Balanced, Defensive, None;
        fun getName(): String = bundle("EPartyStrategy.$this")
    }

    enum class EPartyOrder {
        Assault, Individual, Advance, Defend, Retreat;
        fun getName(): String = bundle("EPartyOrder.$this")
    }


    private var unitToAct: UnitModel? = null
    private var moveAbility: Ability? = null


    companion object {
        var debugPartyAI = false
        var debugUnitAI = false

        val set = LinkedHashSet<FloorModel>()
        var queue = LinkedList<FloorModel>()

        var regionMap = HashMap<FloorModel, RegionNode>()

        var regionNodes = ArrayList<RegionNode>()



        /**
         * Does nothing unless debug or debugUnitAI is set; waits 1.5x the display time, e.g. 1125
         * ms normally and 300 ms in fast-forward.
         */
        suspend fun debugMessage(model: Model?, str: String, debug: Boolean = false) {
            if (!debug && !debugUnitAI || model == null) return
            val ff = AIState.fastForward
            val time = if (ff) .2f else .75f
            val color = Color.RED
            model.showMessage(str, time, color)
            delay((time * 1500).toLong())
        }

        suspend fun showMessage(model: Model?, str: String) {
            if (model == null) return
            // Display time scales with ffModifier, and the wait is 1.5x that time.
            val time = ViewController.ffModifier* .2f
            val color = Color.YELLOW
            model.showMessage(str, time, color)
            delay((time * 1500).toLong())
        }

        suspend fun debugMessageFast(model: Model?, str: String, debug: Boolean = false) {
            if (!debug && !debugUnitAI || model == null) return
            val time = ViewController.ffModifier* .2f
            val color = Color.RED
            model.showMessage(str, time, color)
            // Waits a fixed 200 ms, regardless of ffModifier.
            delay(200)
        }


        /**
         * Builds a queue of stop floors toward dest, one stop every MOVE steps along the path,
         * always ending on dest; returns null if the unit has no available move ability or dest is
         * not a reachable target.
         */
        fun constructInspectionMovePosition(unitToAct: UnitModel, dest: FloorModel): Queue<FloorModel>? {
            unitToAct.floor()
            val moveAbility = unitToAct.moveAbility ?: return null
            if (!moveAbility.isAvailable(unitToAct)) return null
            val nodes = TargetComputer.computeRangeIgnore(unitToAct, moveAbility)
            val target = nodes?.find { it.model.coord == dest.coord }
            if (target == null || !target.isTarget()) return null
            val result = LinkedList<FloorModel>()
            val path = nodes.getPath(target.model) ?: return null
            // After reversing, the path runs from the unit's floor to dest, so index 0 is the
            // source.
            path.reverse()
            path.removeAt(0) // remove source
            val maxRange = unitToAct.get(EStat.MOVE)
            var count = 0
            // With MOVE = 3 and a 7-floor path, stops are the floors at indices 2 and 5, and index
            // 6 (dest) is appended below.
            for (i in 0 ..< path.size) {
                count++
                if (count >= maxRange) {
                    result.add(path[i].model as FloorModel)
                    count = 0
                }
            }
            if (!result.contains(path[path.size-1].model)) result.add(path[path.size-1].model as FloorModel)
            return result
        }




        /**
         * Rebuilds the shared region graph from scratch, so it must not run concurrently with
         * another build or with readers of regionMap and regionNodes.
         */
        suspend fun createRoomGraph(room: Room?, debug: Boolean = false) {
            if (room == null) return
            regionMap.clear()
            regionNodes.clear()
            set.clear()
            var count = 0
            // Restarts debug numbering so region indices start at 0 on every build.
            RegionNode.debugIndex = 0
            // The set holds unvisited walkable floors; a floor leaves it when it is enqueued, so
            // each floor ends up in exactly one region.
            set.addAll(room.floors.values().filter { it.isWalkable() })
            while (set.isNotEmpty()) {
                val first = set.first()
                set.remove(first)
                val region = RegionNode()
                regionNodes.add(region)
                regionMap[first] = region
                region.heightStep = first.modelHeight.hStep
                // compute associated floors via flood fill
                val baseHeightStep = first.modelHeight.hStep
                queue.clear()
                queue.add(first)
                while (queue.isNotEmpty()) {
                    val floor = queue.pollFirst()
                    region.floors.add(floor)
                    for (i in 0..3) {
                        // check if floor is connected to near one
                        val nextFloor: FloorModel? = floor.nearFloor(ModelDir[i], room)
                        if (nextFloor != null) {
                            // Compared against the seed's height, so a region only holds floors of
                            // one height step.
                            val diff = nextFloor.modelHeight.hStep - baseHeightStep
                            if (diff == 0) {
                                if (set.contains(nextFloor)) {
                                    queue.add(nextFloor)
                                    regionMap[nextFloor] = region
                                    set.remove(nextFloor)
                                }
                            } else if (abs(diff) <= 1) {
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
            // The count caps the total number of merges at 100.
            while (search && count < 100) {
                search = false
                for (node1 in regionNodes) {
                    if (node1.floors.size <= 5) {
                        for (node2 in node1.nearMovableNodes.keys) {
                            if (node2 != node1 && node2.heightStep > node1.heightStep) {
                                // Only one merge happens per pass, because merging changes
                                // regionNodes and the neighbour maps being iterated; the break
                                // restarts the scan.
                                node1.merge(node2, regionMap, regionNodes)
                                regionNodes.remove(node2)
                                count++
                                search = true
                                break
                            }
                        }
                        if (!search) {
                            // Unmovable neighbours are only tried when no higher movable neighbour
                            // was found.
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
                        if (search) break
                    }
                }
            }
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


    class RegionNode(startFloor: FloorModel? = null) { // contains a connected set of floors of the same height
        var heightStep = 0
        var floors = ArrayList<FloorModel>()
        var nearMovableNodes = LinkedHashMap<RegionNode, FloorModel>() // neighbouring regions within one height step, with a linking floor
        var nearUnmovableNodes = LinkedHashMap<RegionNode, FloorModel>() // neighbouring regions beyond one height step, with a linking floor
        var nearMovableFloors = LinkedHashSet<FloorModel>() // bordering floors within one height step
        var nearUnmovableFloors = LinkedHashSet<FloorModel>() // bordering floors beyond one height step
        var index = debugIndex++

        fun isNear(otherNode: RegionNode?): Boolean {
            return otherNode != null &&
                (nearMovableNodes.containsKey(otherNode) || nearUnmovableNodes.containsKey(otherNode))
        }

        init {
            if (startFloor != null) this.floors.add(startFloor)
        }

        /**
         * Absorbs other into this node: floors, floor-to-region mappings and neighbour links are
         * all moved over, and other is removed from nodes.
         */
        fun merge(other: RegionNode, nodeMap: MutableMap<FloorModel, RegionNode>, nodes: MutableList<RegionNode>) {
            // Keeps the height step of the larger region; on a tie, other's height step wins.
            this.heightStep = if (floors.size > other.floors.size) heightStep else other.heightStep
            this.floors.addAll(other.floors)
            // replace all mappings to other node by this node, on floor collection
            for (floor in other.floors) {
                nodeMap[floor] = this
            }
            // Where both nodes border the same region, other's linking floor replaces this node's.
            nearMovableNodes.putAll(other.nearMovableNodes)
            nearUnmovableNodes.putAll(other.nearUnmovableNodes)
            // Drops self-links created by copying other's neighbours.
            nearMovableNodes.remove(this)
            nearMovableNodes.remove(other)
            nearUnmovableNodes.remove(this)
            nearUnmovableNodes.remove(other)
            // Removed before the loop so other's own maps are not rewritten below.
            nodes.remove(other)
            // replace all links to other by node
            for (node in nodes) {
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
                // A movable link takes precedence, so a region is never both a movable and an
                // unmovable neighbour.
                if (node.nearMovableNodes.containsKey(this)) { // remove if collision
                    node.nearUnmovableNodes.remove(this)
                }
            }
            for (node in nearMovableNodes.keys) {
                nearUnmovableNodes.remove(node)
            }
        }

        companion object {
            var debugIndex = 0
        }
    }
}
