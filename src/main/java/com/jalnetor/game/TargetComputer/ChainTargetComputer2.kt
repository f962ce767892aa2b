/*
 * Picks one path outward from origin. A breadth-first search over the four ModelDir neighbours
 * collects reachable nodes. Neighbours join only if within maxRange, inside the height window
 * measured from the current tile, and accepted by isTarget. Tiles that isPassable rejects are
 * reached but not expanded, origin excepted. Each node gathers weight along its parent chain.
 * Finally, the farthest and heaviest node is chosen and its parent chain is returned.
 */
package com.jalnetor.game.TargetComputer

import com.jalnetor.game.Global
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.UnitModel
import java.util.HashMap
import java.util.LinkedList

object ChainTargetComputer2 : TargetComputer() {
	override fun computeRange(
		caster: Model?,
		origin: Model,
		originPos: ModelPosition?,
		allyPass: Boolean,
		enemyPass: Boolean,
		obsPass: Boolean,
		emptyPass: Boolean,
		wallPass: Boolean,
		allyContain: Boolean,
		enemyContain: Boolean,
		obsContain: Boolean,
		casterExclude: Boolean,
		emptyContain: Boolean,
		wallContain: Boolean,
		originContain: Boolean,
		minRange: Int,
		maxRange: Int,
		minHeight: Height,
		maxHeight: Height,
		heightFromOrigin: Boolean,
		hittingTimes: Int,
		rectangular: Boolean,
		toContain: String?,
		pitContain: Boolean,
	): MutableList<ModelNode> {
		val nodeList = mutableListOf<ModelNode>() // Every node taken from the queue
		val isVisited = HashMap<Coord, ModelNode>() // Known nodes, keyed by coordinate
		val quene = LinkedList<ModelNode>()
		val rootNode = ModelNode(origin)

		if (minRange <= rootNode.distance && originContain) {
			rootNode.isTarget = true
		}

		quene.add(rootNode)
		isVisited[rootNode.model.coord] = rootNode

		while (!quene.isEmpty()) {
			val node = quene.pollFirst()
			val model = node.model

			nodeList.add(node)

			// Origin needs originContain too, and every node must clear minRange and isTarget
			// before it is marked.
			if ((model != origin || originContain) && minRange <= node.distance && isTarget(model, caster, allyContain, enemyContain, obsContain, casterExclude, emptyContain,
					wallContain, toContain, pitContain)) {
				node.isTarget = true
			}

			// Origin is always expanded, whatever it holds.
			if ((model != origin) && !isPassable(model, caster, allyPass, enemyPass, obsPass, emptyPass, wallPass)) {
				continue
			}

			//Find neighbors
			for (i in 0..3) {
				val nextPos = model.coord + ModelDir.get(i)
				val nextTile = Global.mc.currentRoom?.get(nextPos)

				// Rectangular mode measures from origin. Otherwise the distance is one more than
				// the current node's.
				val nextDist =
					if (rectangular) {
						if (nextTile != null) {
							origin.pos.lenInf(nextTile.pos)
						} else
							0
					} else {
						(node.distance + 1)
					}

				if ( nextDist > maxRange || nextTile == null) {
					continue
				}

				//if could target
				if (isTarget(
						nextTile,
						caster,
						allyContain,
						enemyContain,
						obsContain,
						casterExclude,
						emptyContain,
						wallContain,
						toContain,
						pitContain
					)
				) {
					val nextHeight = nextTile.topHeight - model.topHeight
					// if height within range
					if (minHeight <= nextHeight && nextHeight <= maxHeight) {
						var nextNode = isVisited.getOrNull(nextTile.coord)
						var weight = 0f
						//If unvisited

						if (nextNode == null) {
							nextNode = ModelNode(nextTile, node, nextDist)
							nextNode.distance = nextDist
							nextNode.weight = 0f
							isVisited[nextPos] = nextNode
							quene.add(nextNode)
						}

						val party = Global.mc.currentParty
						val unit = (nextTile.content as? UnitModel)
						// A parent weight of 0.1 plus an enemy neighbour gives 0.3, and an empty
						// tile leaves it at 0.1.
						weight = node.weight + (if (party?.isEnemy(unit) == true) { 0.2f } else if (unit != null) { 0.1f } else { 0f })// Enemy is more desirable

						// A node is re-parented only from a nearer node and only onto a heavier
						// route, so a node first reached with weight 0 takes the current node's
						// higher weight.
						if (nextNode.distance > node.distance && weight > nextNode.weight  )
						{
							nextNode.parent = node
							nextNode.weight = weight
						}
					}
				}
			}
		}

		// Under the key distance*10+weight, distance 4 with weight 0 scores 40 and outranks
		// distance 3 with weight 0.2 at 30.2.
		if (nodeList.size > 1) {
			// Farthest and heaviest first
			nodeList.sortByDescending { i ->
				i.distance * 10 + (i.weight)
			}
		}

		val targetList = mutableListOf<ModelNode>()
		// The root is always polled, so nodeList holds at least one node.
		var currentNode = nodeList.getOrNull(0)

		while (currentNode != null) {
			targetList.add(currentNode)
			currentNode = currentNode.parent
		}

		// Reversed so the list runs from the start of the parent chain out to the chosen node.
		targetList.reverse()

		return targetList
	}
}
