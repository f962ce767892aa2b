/*
 * Builds a projectile or pointer trajectory as a list of 3D points in room units, tests it against
 * the current room to find what it hits, and draws previews of it as on-screen actors. The
 * createPath overloads fill the shared path field (and origin and target), the check methods then
 * walk that path, store the hit in collied and shorten path to one point past the hit, and the
 * draw methods read path and collied to build arrows, shapes and icons. Every drawn actor goes
 * into pathViews, so clearPathViews removes them together. Because this state lives in one object,
 * createPath must run before the check and draw calls that use it, and any later createPath call,
 * including the one inside addArrow, overwrites it.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.abilities.EProjectileType
import com.jalnetor.game.inGameTips.InGameTipMarker
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.ActorViewGroup
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.ViewUnitActor
import ktx.collections.addAll
import ktx.math.div
import ktx.math.minus
import ktx.math.plus
import ktx.math.times
import java.util.LinkedList
import kotlin.math.sqrt
import space.earlygrey.shapedrawer.JoinType

object PathComputer {
    /**
     * Current trajectory as cell x, cell y and height z; replaced by each createPath call and
     * shortened in place by the check methods.
     */
    var path: LinkedList<Vector3>? = null
    /**
     * Result of the latest check call; reset to null at the start of each one, and left null only
     * when nothing is hit and no target is set.
     */
    var collied: ModelNode? = null
    /**
     * Set by every createPath overload; the check methods skip obstacles equal to this model or
     * standing on its cell.
     */
    var origin: Model?=null
    /**
     * Set only by the two-model createPath, so a direction path keeps the previous value; the
     * check methods fall back to it when the path hits nothing.
     */
    var target: Model?=null
    var pathViews = arrayListOf<Actor>()
    /**
     * Placeholder unit placed in empty cells only while checkColliedPenetrateFloor queries the
     * room.
     */
    val dummy=UnitModel()

    /**
     * Straight path from the caster along dir: 125 points spaced 0.2 apart, covering 25 units,
     * starting one step away at the caster's bottom height plus 0.5. dir.nor() normalizes the
     * caller's vector in place; a zero vector stays zero, so every point coincides with the start.
     */
    fun createPath(caster: Model, dir: Vector3) {
        this.origin = caster
        val caster3 = Vector3(caster.pos.xx.toFloat(), caster.pos.yy.toFloat(), caster.bottomHeight.h + 0.5f)
        val direction = dir.nor()
        val list = LinkedList<Vector3>()
        val r = 25 * 5
        var v = caster3.cpy()
        // The unit direction divided by 5; for example, direction (1,0,0) gives step (0.2,0,0), so
        // the last point is 25 cells east of the caster.
        val step = direction * 1 / 5f
        for (i in 1..r) {
            // The plus operator builds a new vector and v is reassigned, so each list entry is a
            // separate point rather than one shared object.
            v += step
            list.add(v)
        }
        path = list
    }

    /**
     * Maps a cardinal direction to a unit grid vector; any other value gives (0,0), which produces
     * a path that never leaves the caster.
     */
    fun createPath(caster: Model, dir: ModelDir) {
        val coord =when(dir){
            ModelDir.EAST->Coord(1,0)
            ModelDir.NORTH->Coord(0,1)
            ModelDir.WEST->Coord(-1,0)
            ModelDir.SOUTH->Coord(0,-1)
            else ->Coord(0,0)
        }
        createPath(caster, Vector3(coord.xx.toFloat(),coord.yy.toFloat(),0f) )
    }

    /**
     * Start height is a floor's top or any other model's bottom, plus 0.5 (plus 2.0 for
     * LineFromHigh); finish is the target's top plus 0.5, or plus 0.25 for LinePenetrate.
     * Projectile types without a branch below leave path empty.
     */
    fun createPath(origin: Model, target: Model, projType: EProjectileType, dist: Int) {
        this.origin = origin
        this.target = target
        val zDelta=0.5f
        val start = Vector3(
            origin.pos.xx.toFloat(),
            origin.pos.yy.toFloat(),
            (if (origin is FloorModel) origin.topHeight.h else origin.bottomHeight.h) +zDelta
        )
        if (projType == EProjectileType.LineFromHigh) start.z += 1.5f
        val finish = Vector3(target.pos.xx.toFloat(), target.pos.yy.toFloat(),
            target.topHeight.h+ if (projType == EProjectileType.LinePenetrate) 0.25f else zDelta)
        val list = LinkedList<Vector3>()

            when (projType) {
                EProjectileType.Arrow -> {
                    var v = start.cpy()
                    // t = int(10 × horizontal distance) + 1; for example, distance 3 gives 31
                    // steps. Over t steps the vertical velocity adds 0.45·zDist = dz + 2.53125,
                    // while the drop g/2 + 3g/2 + … sums to g·t²/2 = 2.53125 with g =
                    // 5.0624995/t², so after t increments the height comes back to finish.z.
                    val zDist = (finish.z - start.z) / 0.45f + 5.625f
                    val t = (10 * sqrt((finish.x - start.x) * (finish.x - start.x)
                            + (finish.y - start.y) * (finish.y - start.y))).toInt() + 1
                    val velX = (finish.x - start.x) / t
                    val velY = (finish.y - start.y) / t
                    val velZ = 0.45f * zDist / t
                    val gravitySpeedBonus = Vector3(0f, 0f, 5.0624995f / (t * t))
                    var gravityDrop = gravitySpeedBonus / 2
                    for (i in 1..t) {
                        // Each point is stored before it is advanced, so the list starts at start
                        // itself and holds t points, the last one step short of finish.
                        list.add(v)
                        v += Vector3(velX, velY, velZ) - gravityDrop
                        gravityDrop += gravitySpeedBonus
                    }
                }
                EProjectileType.Line, EProjectileType.LinePenetrate, EProjectileType.LinePenetrateIgnoreObs,
                EProjectileType.LineFromHigh -> {
                    // t = int(5 × 3D distance), so points are about 0.2 apart; for example,
                    // distance 2 gives 10 steps of 0.2. When start and finish coincide, t is 0,
                    // the loop does not run and the path is empty.
                    val t = (5*Vector3(finish).dst(start)).toInt()
                    var v = start.cpy()
                    val velX = (finish.x - start.x) / t
                    val velY = (finish.y - start.y) / t
                    val velZ = (finish.z - start.z) / t
                    for (i in 1..t.toInt()) {
                        v += Vector3(velX, velY, velZ)
                        // Here the point is advanced before it is stored, so the list leaves out
                        // start and ends exactly at finish.
                        list.add(v)
                    }
                }
                EProjectileType.Parabolic -> {
                    var v = start.cpy()
                    // Same scheme as Arrow with a higher arc: the vertical rise 0.8·zDist = dz + 8
                    // equals the total drop g·t²/2 = 8 with g = 16.000002/t², and again the last
                    // stored point is one step short of finish.
                    val zDist =   (finish.z - start.z) /0.8f+ 10f
                    val t = (10 * sqrt((finish.x - start.x) * (finish.x - start.x)
                            + (finish.y - start.y) * (finish.y - start.y))).toInt() + 1
                    val velX = (finish.x - start.x) / t
                    val velY = (finish.y - start.y) / t
                    val velZ = 0.8f * zDist/ t
                    val gravitySpeedBonus = Vector3(0f, 0f, 16.000002f / (t * t))
                    var gravityDrop = gravitySpeedBonus / 2
                    for (i in 1..t) {
                        list.add(v)
                        v += Vector3(velX, velY, velZ) - gravityDrop
                        gravityDrop += gravitySpeedBonus
                    }
                }
                else -> {}
            }
            path = list
    }

    /**
     * Walks the path and lets it pass through units, appending each to penetratedModels as a
     * target, until it meets a floor tile or, unless ignoreObs is set, an OBS_INDEST unit. Returns
     * that stopping node, otherwise a node for target, otherwise null, and cuts path to end one
     * point past the last hit.
     */
    fun checkColliedPenetrateFloor(penetratedModels: MutableList<ModelNode>?, ignoreObs: Boolean): ModelNode? {
        collied = null
        penetratedModels?.clear()
        var oldModel: FloorModel? = null
        var lastHit = 0
        val size = path?.size ?: 0
        path?.let { it->
            for ((ii,vPrimary) in it.withIndex()) {
                // Points are rounded to the nearest cell, so (2.4, 3.6) samples cell (2, 4).
                val x = Math.round(vPrimary.x)
                val y = Math.round(vPrimary.y)
                val z = vPrimary.z
                val cell = Global.mc.currentRoom?.get(x, y)

                //только если клетка пустая, ставим заглушку
                val needDispose = (cell?.content==null)
                // The dummy goes only into cells that had no content, and the same condition
                // clears it right after getModel, so occupied cells are never altered.
                if(cell!=null && needDispose) cell.content=dummy

                val obstacle = Global.mc.currentRoom?.getModel(x, y, z, ignoreObs)

                //удаляем заглушку
                if(needDispose && cell!=null) cell.content = null

                //если нет препятствия или цель пришла в то же поле,то пропускаем
                if (obstacle == null || obstacle == origin||cell==null||cell.coord==oldModel?.coord) continue
                else if (obstacle is FloorModel ||
                    (obstacle is UnitModel && Vector2.dst2(x.toFloat(), y.toFloat(), vPrimary.x, vPrimary.y) < 0.35f)) {
                    // Reaching here needs a floor, or a unit whose cell centre lies within squared
                    // distance 0.35 (about 0.59) of the point. Points in the previous hit's cell
                    // were skipped just above, so a unit is recorded once even though several
                    // points fall inside it.
                    val node = ModelNode(cell)
                    oldModel=cell
                    lastHit = ii
                    if (obstacle is UnitModel) {
                        if (!ignoreObs && obstacle.unitType == EUnitType.OBS_INDEST) {
                            collied = node
                            node.isTarget = true
                            // Keeps indices 0..ii+1, one point beyond the hit; for example, size
                            // 50 with the hit at index 10 removes 38 points and leaves 12.
                            // Returning straight after means the iterator is never advanced over
                            // the shortened list.
                            for (i in ii + 2 until size) {
                                path?.removeLast()
                            }
                            return collied
                        }
                        node.isTarget = true
                        penetratedModels?.add(node)
                    }
                    else if (obstacle is FloorModel) {
                        collied = node
                        node.isTarget = true
                        for (i in ii + 2 until size) {
                            path?.removeLast()
                        }
                        return collied
                    }
                }
            }
        }
        // With no stopping hit, target becomes the result and lastHit = size, so nothing is
        // trimmed; without a target, path is cut one point past the last unit passed, or down to
        // two points if no unit was passed.
        if(collied==null) {
            val target = target
            if (target != null) {
                val node = ModelNode(target)
                node.isTarget = true
                collied = node
                lastHit = size
            }
            
        }
        for (i in lastHit + 2 until size) {
            path?.removeLast()
        }

        return collied
    }
    /**
     * Finds the first obstacle on the path, a floor or a unit within 0.3 of its cell centre that
     * is not on the caster's cell, trims path one point past it and returns it. Along the way it
     * fills targetData.penetratedList with the bottom floor of each cell crossed except the origin
     * and caster cells; with checkCover it also decides whether the hit stands behind cover.
     */
    fun checkCollied(showCover: Boolean = false, targetData: TargetData?, checkCover: Boolean = false, casterUnit: UnitModel?=null): ModelNode? {
        collied = null
        val size = path?.size ?: 0
        val penetratedList = targetData?.penetratedList
        penetratedList?.clear()
        // Remembers the cell added last, so consecutive points in one cell add its floor once; a
        // cell entered again later is added again.
        var oldCoord = Coord(-1, -1)
        var cover: Model? = null
        var previousCell: FloorModel? = null

        path?.let { p ->
            for ((i, v) in p.withIndex()) {
                val x = Math.round(v.x)
                val y = Math.round(v.y)
                val z = v.z

                val obstacle = Global.mc.currentRoom?.getModel(x, y, z)
                val floor = Global.mc.currentRoom?.getBottomFloor(x, y)

                //не добавляем пробитые тайлы под собой (-origin)
                if (floor!=null&&
                    (origin?.let { it.xx != x || it.yy != y } != false)
                    && (casterUnit == null || (casterUnit.xx != x || casterUnit.yy != y))
                    && (x != oldCoord.xx || y != oldCoord.yy)) {
                    oldCoord.xx = x
                    oldCoord.yy = y
                    penetratedList?.add(ModelNode(floor))
                }
                if (checkCover) {
                    // previousCell follows the floor under the current point; whenever it changes,
                    // cover takes the earlier floor, so cover is always the cell crossed just
                    // before the current one. Without checkCover, cover stays null and no cover
                    // test is made.
                    if (previousCell != floor) {
                        cover = previousCell
                        previousCell = floor
                    }
                }
                // Obstacles on the origin's cell are skipped, so the shooter's own cell and
                // content never stop the path.
                if (obstacle == null || obstacle.coord == origin?.coord) continue
                else if (obstacle is FloorModel ||
                    (obstacle.coord != casterUnit?.coord && Vector2.dst(x.toFloat(), y.toFloat(), v.x, v.y) < 0.3f)) {
                    collied = ModelNode(obstacle)
                    // The hit counts as a target when it is a unit off the caster's cell, or when
                    // the point's height lies less than 0.5 above the obstacle's top, for example
                    // top 1.0 and z 1.3.
                    if ((obstacle is UnitModel && obstacle.coord!=casterUnit?.coord) || (obstacle.topHeight.h < z && z < obstacle.topHeight.h + 0.5f)) collied?.isTarget = true
                    for (i2 in i + 2 until size) {
                        path?.removeLast()
                    }
                    cover?.let { coverFloor ->
                        collied?.let { collied ->
                            if (coverFloor.dist1(collied.model) == 1) {
                                coverFloor.content?.let { if ((it as? UnitModel)?.unitType == EUnitType.OBS_INDEST) cover = coverFloor.content }
                                if ((cover!!.topHeight.hStep - (floor?.topHeight?.hStep ?: 1 )) >= 2) {
                                    showIcon(cover, EIconType.Cover)
                                    targetData?.primaryTargetCovered=true
                                }
                            }
                        }
                    }
                    return collied
                }

            }
        }
        // Nothing was hit: target becomes the result, the path stays whole, and the same cover
        // test runs against the target's own floor.
        if(collied==null) {
            val target = target
            if (target != null) {
                val node = ModelNode(target)
                node.isTarget = true
                collied = node

                cover?.let { coverFloor ->
                    if (coverFloor.dist1(target) == 1) {
                        coverFloor.content?.let { if ((it as? UnitModel)?.unitType == EUnitType.OBS_INDEST) cover = coverFloor.content }
                        if ((cover!!.topHeight.hStep - (target.floor()?.topHeight?.hStep ?: 1)) >= 2) {
                            showIcon(cover, EIconType.Cover)
                            targetData?.primaryTargetCovered=true
                        }
                    }
                }
            }
        }

        return collied
    }

    /**
     * Like checkCollied, but also skips obstacles on the caster's cell and on obsToIgnore's cell,
     * and any unit within 0.3 of its cell centre stops the path. Penetrated floors, trimming, the
     * cover test and the target fallback work the same way.
     */
    fun checkColliedIgnoreObs(showCover: Boolean = false, targetData: TargetData?, checkCover: Boolean = false, casterUnit: UnitModel?=null, obsToIgnore: UnitModel?=null): ModelNode? {
        collied = null
        val size = path?.size ?: 0
        val penetratedList = targetData?.penetratedList
        penetratedList?.clear()
        var oldCoord = Coord(-1, -1)
        var cover: Model? = null
        var previousCell: FloorModel? = null

        path?.let { p ->
            for ((i, v) in p.withIndex()) {
                val x = Math.round(v.x)
                val y = Math.round(v.y)
                val z = v.z

                val obstacle = Global.mc.currentRoom?.getModel(x, y, z)
                val floor = Global.mc.currentRoom?.getBottomFloor(x, y)

                //не добавляем пробитые тайлы под собой (-origin)
                if (floor!=null&&(origin?.let { it.xx != x || it.yy != y } != false)
                    && (casterUnit == null || (casterUnit.xx != x || casterUnit.yy != y))
                    && (x != oldCoord.xx || y != oldCoord.yy)) {
                    oldCoord.xx = x
                    oldCoord.yy = y
                    penetratedList?.add(ModelNode(floor))
                }
                if (checkCover) {
                    if (previousCell != floor) {
                        cover = previousCell
                        previousCell = floor
                    }
                }
                if (obstacle == null || obstacle.coord == origin?.coord||obstacle.coord==casterUnit?.coord
                    || obstacle.coord==obsToIgnore?.coord) continue
                else if (obstacle is FloorModel ||
                    (Vector2.dst(x.toFloat(), y.toFloat(), v.x, v.y) < 0.3f)) {
                    collied = ModelNode(obstacle)
                    // Units on the caster's cell were already skipped above, so any unit reaching
                    // here is a target.
                    if (obstacle is UnitModel || (obstacle.topHeight.h < z && z < obstacle.topHeight.h + 0.5f)) collied?.isTarget = true
                    for (i2 in i + 2 until size) {
                        path?.removeLast()
                    }
                    cover?.let { coverFloor ->
                        collied?.let { collied ->
                            if (coverFloor.dist1(collied.model) == 1) {
                                coverFloor.content?.let { if ((it as? UnitModel)?.unitType == EUnitType.OBS_INDEST) cover = coverFloor.content }
                                if ((cover!!.topHeight.hStep - (floor?.topHeight?.hStep ?: 1 )) >= 2) {
                                    showIcon(cover, EIconType.Cover)
                                    targetData?.primaryTargetCovered=true
                                }
                            }
                        }
                    }
                    return collied
                }

            }
        }
        if(collied==null) {
            val target = target
            if (target != null) {
                val node = ModelNode(target)
                node.isTarget = true
                collied = node

                cover?.let { coverFloor ->
                    if (coverFloor.dist1(target) == 1) {
                        coverFloor.content?.let { if ((it as? UnitModel)?.unitType == EUnitType.OBS_INDEST) cover = coverFloor.content }
                        if ((cover!!.topHeight.hStep - (target.floor()?.topHeight?.hStep ?: 1)) >= 2) {
                            showIcon(cover, EIconType.Cover)
                            targetData?.primaryTargetCovered=true
                        }
                    }
                }
            }
        }

        return collied
    }

    /**
     * Returns every obstacle the path meets, in order. It iterates over a copy because path
     * shrinks inside the loop: the first hit trims path to one point past it, and later hits,
     * having larger indices, find nothing left to remove, so path ends after the first hit while
     * the list keeps all hits.
     */
    fun checkColliedPiercing(): List<ModelNode> {
        val list = LinkedList<ModelNode>()
        collied = null
        path?.let { p ->
            for ((i, v) in p.toList().withIndex()) {
                val x = Math.round(v.x)
                val y = Math.round(v.y)
                val z = v.z
                val obstacle = Global.mc.currentRoom?.getModel(x, y, z)
                // Unlike checkCollied, the origin is excluded by equality with the model itself,
                // not by its cell.
                if (obstacle == null || obstacle == origin) continue
                else if (obstacle is FloorModel ||
                    (Vector2.dst2(x.toFloat(), y.toFloat(), v.x, v.y) < 0.35f)) {
                    collied = ModelNode(obstacle)
                    if (obstacle is UnitModel || (obstacle.topHeight.h < z && z < obstacle.topHeight.h + 0.5f)) collied?.isTarget = true
                    for (i2 in i + 2 until p.size) {
                        path?.removeLast()
                    }
                    list.add(collied!!)
                }
            }
        }
        // When nothing is hit, collied becomes a node for target, but the returned list stays
        // empty.
        if(collied==null) {
            val target = target
            if (target != null) {
                val node = ModelNode(target)
                node.isTarget = true
                collied = node
            }
        }

        return list
    }

     /**
      * Places collied_icon at the midpoint of the two models' screen positions, 15 below the first
      * model's top on z, and tracks it in pathViews.
      */
     fun showColliedIcon(model: Model, model2: Model) {
         val vuI = Global.assets.viewUnitsMap["collied_icon"] as ViewUnit?
         val viewGroup = ActorViewGroup()
         viewGroup.actorViews?.add(
             ViewUnitActor(vuI, (ViewController.toX(model.xx, model.yy)+ViewController.toX(model2.xx, model2.yy))*0.5f,
                 (ViewController.toY(model.xx, model.yy)+ViewController.toY(model2.xx, model2.yy))*0.5f,
                 ViewController.toZ(model.topHeight) - 15f).apply {
                 this.model?.modelHeight = Height(0f)
                 positionChanged()
             })
         viewGroup.addTo(Global.vc.charUIGroup!!, true)
         pathViews.add(viewGroup)
     }

    /**
     * Puts an icon over a model; a null model does nothing. Attack and Move keep the offset -5,
     * every other branch uses 6, and types without a branch get "empty". When the view is a
     * FloorView, the icon sits at its topPosition and offset is not used. When the view is not an
     * ActorView, an empty group is still added and tracked.
     */
    fun showIcon(model: Model?, iconType: EIconType) {
        model?.let {from->
            var offset=-5f
            val unitK= when(iconType){
                EIconType.Operate -> {offset=6f; Global.assets.getVUOrNull("operate") }
                EIconType.Attack -> Global.assets.getVUOrNull("attack_icon2")
                EIconType.Move -> Global.assets.getVUOrNull("move_icon")
                EIconType.Cover ->{offset=6f;  Global.assets.getVUOrNull("cover_icon") }
                EIconType.Pickup ->{offset=6f; Global.assets.getVUOrNull("pickup_icon") }
                EIconType.Dead ->{offset=6f; Global.assets.getVUOrNull("skull_icon") }
                EIconType.Immune ->{offset=6f; Global.assets.getVUOrNull("immune_icon") }
                EIconType.Lightning ->{offset=6f; Global.assets.getVUOrNull("lightning_icon") }
                EIconType.Ice ->{offset=6f; Global.assets.getVUOrNull("ice_icon") }
                EIconType.Poison ->{offset=6f; Global.assets.getVUOrNull("poison_icon") }
                EIconType.Fire ->{offset=6f; Global.assets.getVUOrNull("fire_icon") }
                EIconType.Water ->{offset=6f; Global.assets.getVUOrNull("water_icon") }
                EIconType.Grass ->{offset=6f; Global.assets.getVUOrNull("grass_icon") }

                EIconType.Info ->{offset=6f; Global.assets.getVUOrNull("info_icon") }
                else -> {offset=6f; Global.assets.getVUOrNull("empty") }
            }
            val viewGroup = ActorViewGroup()
            val floor=from.view as? FloorView
            (from.view as? ActorView)?.let { view->
                viewGroup.actorViews?.add(
                    ViewUnitActor(unitK, view.x,  view.logicalY,
                        if(floor!=null) floor.topPosition else view.logicalZ+ view.screenHeight+offset).apply {
                        this.model?.modelHeight = Height(0f)
                        positionChanged()
                    })
            }
            viewGroup.addTo(Global.vc.charUIGroup!!, true)
            pathViews.add(viewGroup)
        }
    }

    /**
     * Draws a sprite arrow through room-space points, one sprite per consecutive pair, with a head
     * sprite on the last segment and blue sprites when drawBlue is set. Returns null without
     * drawing when drawForVisiblity is set; fewer than two points yield an empty group.
     */
    fun createArrow(path: List<Vector3>, drawBlue:Boolean=false): ActorViewGroup? {
        if (!Global.vc.drawForVisiblity) {
            val viewGroup = ActorViewGroup()

            for (i in 0 until path.size - 1) {
                val from = path[i]
                val fromX = ViewController.toX(from.x, from.y, ViewController.xxAxis)
                val fromY = ViewController.toY(from.x, from.y)
                val fromZ = ViewController.toZ(from.z)
                val to = path[i + 1]
                val toX = ViewController.toX(to.x, to.y, ViewController.xxAxis)
                val toY = ViewController.toY(to.x, to.y)
                val toZ = ViewController.toZ(to.z)
                // z is folded into screen y, because a point's screen height is toY + toZ. The
                // sprite is stretched by (length + 1)/24, so length 47 gives scaleY 2, and rotated
                // by the segment angle minus 90.
                val dist = Vector2(toX - fromX, toY + toZ- fromY-fromZ)
                val angle = dist.angle()
                val length = dist.len()
                if (i == (path.size -1- 1)) {
                    val vu = if(drawBlue) Global.assets.viewUnitsMap["arrow3_head"] as ViewUnit?
                    else Global.assets.viewUnitsMap["arrow2_head"] as ViewUnit?
                    viewGroup.actorViews?.add(
                        ViewUnitActor(
                            vu,
                            fromX,
                            fromY,
                            fromZ
                        ).apply {
                            model?.modelHeight = Height(0f)
                            scaleX = 0.6f
                            rotation = angle - 90f
                            scaleY = (length + 1f) / 24f
                            positionChanged()
                        })
                } else {
                    val vu = if(drawBlue) Global.assets.viewUnitsMap["arrow3_line"] as ViewUnit?
                    else Global.assets.viewUnitsMap["arrow2_line"] as ViewUnit?
                    viewGroup.actorViews?.add(
                        ViewUnitActor(
                            vu,
                            fromX,
                            fromY,
                            fromZ
                        ).apply {
                            model?.modelHeight = Height(0f)
                            rotation = angle - 90f
                            scaleX = 0.6f
                            scaleY = (length + 1f) / 24f
                            positionChanged()
                        })
                }
            }
            viewGroup.addTo(Global.vc.charUIGroup!!, true)
            pathViews.add(viewGroup)
            return viewGroup
        }
        return null
    }
    /**
     * Arrow along the node path that rangeList.getPath gives for target, reversed and drawn
     * between floor views. Segments ending past finishTarget, the last index with isTarget, are
     * grey: with five nodes where index 2 is the last target, segments ending at 1 and 2 are
     * normal and those ending at 3 and 4 are grey. With no target node, finishTarget stays 0 and
     * every segment is grey; a null path returns null.
     */
    fun createMovePath(rangeList: List<ModelNode>, target: Model): ActorViewGroup? {
        val path = rangeList.getPath(target)
        val listM = path?.reversed()


        val list = listM?.map { it.model.floor() to it.isTarget }

        var finishTarget = 0
        for (i in (list?.size ?: 0) - 1 downTo 0) {
            if (list?.get(i)?.second == true) {
                finishTarget = i
                break
            }
        }
        if (list != null) {
            val viewGroup = ActorViewGroup()

            for (i in 0 until list.size - 1) {
                val from = list[i].first?.view as? FloorView
                val to = list[i + 1].first?.view as? FloorView
                // tiles without a floor view get no arrow segment
                if (from == null || to == null) continue
                val fromX = from.x
                val fromY = from.logicalY
                val fromZ = from.topPosition

                val toX = to.x
                val toY = to.logicalY
                val toZ = to.topPosition
                val dist = Vector2(toX - fromX, toY + toZ - fromY - fromZ)
                val angle = dist.angle()
                val length = dist.len()
                if (i == (list.size - 1 - 1)) {
                    val vuMap = if (i + 1 > finishTarget) "arrow_grey_head" else "arrow2_head"

                    viewGroup.actorViews?.add(
                        ViewUnitActor(
                            Global.assets.viewUnitsMap[vuMap] as ViewUnit?, fromX,
                            fromY, fromZ
                        ).apply {
                            model?.modelHeight = Height(0f)
                            scaleX = 0.6f
                            rotation = angle - 90f
                            scaleY = (length + 1f) / 24f
                            positionChanged()
                        })
                } else {
                    val vuMap = if (i + 1 > finishTarget) "arrow_grey_line" else "arrow2_line"
                    viewGroup.actorViews?.add(
                        ViewUnitActor(
                            Global.assets.viewUnitsMap[vuMap] as ViewUnit?,
                            fromX,
                            fromY,
                            fromZ
                        ).apply {
                            model?.modelHeight = Height(0f)
                            rotation = angle - 90f
                            scaleX = 0.6f
                            scaleY = (length + 1f) / 24f
                            positionChanged()
                        })
                }
            }
            viewGroup.addTo(Global.vc.charUIGroup!!, true)
            pathViews.add(viewGroup)
            return viewGroup
        }
        return null
    }
    enum class ArrowColor{RED, YELLOW, GREEN,BLUE}
    /**
     * Straight shape arrow between two models. Calls createPath with Line, so path, origin and
     * target are replaced as a side effect and any path built earlier is lost. Returns null when
     * drawForVisiblity is set.
     */
    fun addArrow(from: Model, to: Model, color: ArrowColor = ArrowColor.YELLOW, dY: Float=0f,
                 drawHead: Boolean=true, flickerType: ShapeActor.EFlickerType=ShapeActor.EFlickerType.Third): ShapeActor? {
        if (Global.vc.drawForVisiblity) return null
        createPath(from, to, EProjectileType.Line, 0)

        // Each room point maps to the screen as (toX, toY + toZ), the same projection createArrow
        // uses.
        val points = path?.map {
            Vector2(
                ViewController.toX(it.x, it.y, ViewController.xxAxis),
                ViewController.toY(it.x, it.y) + ViewController.toZ(it.z)
            )
        } ?: return null
        val posArray = Array<Vector2>(true, 16, Vector2::class.java).apply {
            addAll(points) }


        return ShapeActor(posArray, color, dY, drawHead,flickerType).apply {
            Global.vc.hitUIGroup.addActor(this)
            pathViews.add(this)
            // An empty ActorViewGroup is also attached and tracked, so clearPathViews removes it
            // along with the shape.
            val viewGroup = ActorViewGroup().apply {
                addTo(Global.vc.charUIGroup!!, true)
            }
            pathViews.add(viewGroup)
        }
    }

    fun addTargetIndicator(
        dY: Float=0f,
        tile: FloorModel
    ){
        // Tracking the marker in pathViews lets clearPathViews remove it along with the other
        // preview actors.
        InGameTipMarker().apply{
            setMarker(tile,dY, InGameTipMarker.EMarkerType.Arrow)
            updateMarker()
            pathViews.add(this)
        }
    }

    /**
     * Draws the current path, for example after a check call trimmed it, as a ShapeActor, plus an
     * "x" at the last point when collied is null or is not a target on the target's cell. Drawing
     * the x needs a non-empty path, and a non-null target whenever collied is set.
     */
    fun addPathDrawer(color: ArrowColor = ArrowColor.YELLOW, dY: Float=0f,
                      drawHead: Boolean=true, flickerType: ShapeActor.EFlickerType=ShapeActor.EFlickerType.Third): ShapeActor? {

        if (Global.vc.drawForVisiblity) return null
        val path = path ?: return null
        return ShapeActor(Array<Vector2>(true,16,Vector2::class.java).apply {
            addAll(path.map {
            Vector2(
                ViewController.toX(it.x, it.y, ViewController.xxAxis),
                ViewController.toY(it.x, it.y) + ViewController.toZ(it.z)
            )
        })
        }, color,
            dY, drawHead,flickerType).apply {
            Global.vc.hitUIGroup.addActor(this)
            pathViews.add(this)
            val viewGroup = ActorViewGroup().apply {
                collied?.let { if(!(it.isTarget&&it.model.coord==target!!.coord)) {
                    val vec = path.last()
                    val x = vec.x
                    val y = vec.y
                    val z = vec.z
                    actorViews?.add(
                        ViewUnitActor(
                            Global.assets.viewUnitsMap["x"] as ViewUnit?,
                            ViewController.toX(x, y, ViewController.xxAxis),
                            ViewController.toY(x, y),
                            ViewController.toZ(z)
                        ).apply {
                            model?.modelHeight = Height(0f)
                            positionChanged()
                        })
                }   }?:run {
                    // The run block runs only when collied is null: the let block ends in an if
                    // without else, which yields Unit, never null.
                    val vec = path.last()
                    val x = vec.x
                    val y = vec.y
                    val z = vec.z
                    actorViews?.add(
                        ViewUnitActor(
                            Global.assets.viewUnitsMap["x"] as ViewUnit?,
                            ViewController.toX(x, y, ViewController.xxAxis),
                            ViewController.toY(x, y),
                            ViewController.toZ(z)
                        ).apply {
                            model?.modelHeight = Height(0f)
                            positionChanged()
                        })
                }
            }.apply { addTo(Global.vc.charUIGroup!!, true) }
            pathViews.add(viewGroup)
        }
    }

    /**
     * Detaches each tracked actor from its parent and forgets it; call this before drawing a new
     * preview, otherwise old views stay on screen.
     */
    fun clearPathViews() {
        for(p in pathViews) {
            p.remove()
        }
        pathViews.clear()
    }

    /**
     * Actor that draws a polyline through screen-space points, with an optional triangular head,
     * in one of four colours at alpha 0.5, optionally pulsing by a ViewController flicker value.
     */
    class ShapeActor(var posArray: Array<Vector2>, color: ArrowColor, dY: Float=0f,
                     drawHead:Boolean=true, var flickerType: EFlickerType=EFlickerType.None)
        : ActorView(Model()) {
        var head:kotlin.Array<Vector2>?=null
        var arrowColor = when(color){
            ArrowColor.RED -> Color(0.7f, 0.2f, 0f, 0.5f)
            ArrowColor.YELLOW-> Color(0.7f, 0.7f, 0f, 0.5f)
            ArrowColor.GREEN -> Color(0.2f, 0.7f, 0f, 0.5f)
            ArrowColor.BLUE -> Color(0.0f, 0f, 0.7f, 0.5f)
        }

        enum class EFlickerType{First, Second, Third, None}

        init{
            // Only a dY above 0.001 shifts the points, and it moves the passed Vector2 objects
            // themselves.
            if(dY>0.001f) posArray.forEach { it.y+=dY  }
            if(drawHead) createHead()
        }
        fun createHead(){
            // A head is built only for more than four points: the last point is dropped and the
            // triangle is placed around the point before it. rotateDeg and scl change dir in
            // place, so point2 and point3 lie 5 either side across the direction: with dir (1,0)
            // at (0,0), point1 is (13,0), point2 (0,5) and point3 (0,-5).
            if(posArray.size>4){
                val lastPoint=posArray[posArray.size-1]
                val beforeLastPoint=posArray[posArray.size-1-1]
                posArray.removeIndex(posArray.size-1)
                val dir=Vector2(lastPoint).sub(beforeLastPoint).nor()
                val point1=Vector2(dir).scl(13f).add(beforeLastPoint)

                val point2=Vector2(beforeLastPoint).add(dir.rotateDeg(90f).scl(5f))
                val point3=Vector2(beforeLastPoint).add(dir.scl(-1f))
                head= arrayOf(point1, point2,point3)
            }
        }

        override fun draw(batch: com.badlogic.gdx.graphics.g2d.Batch?, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            val drawColor=when(flickerType){
                // mul scales every channel, alpha included, by the flicker value.
                EFlickerType.First -> Color(arrowColor).mul(ViewController.flickerValue2)
                EFlickerType.Second -> Color(arrowColor).mul(ViewController.flickerValue3)
                EFlickerType.Third -> Color(arrowColor).mul(ViewController.flickerValue4)
                EFlickerType.None -> arrowColor
            }

            // With GL_ONE_MINUS_DST_COLOR and GL_ONE, colour is added scaled by the inverse of
            // what lies beneath, so drawing the path at widths 3 and 1, and the triangle twice,
            // builds up brightness where they overlap.
            batch?.setBlendFunction(GL20.GL_ONE_MINUS_DST_COLOR,GL20.GL_ONE)
            RoomView.fboShapeDrawer?.setColor(drawColor)
            RoomView.fboShapeDrawer?.path(posArray,3f, JoinType.NONE, true)
            RoomView.fboShapeDrawer?.path(posArray,1f, JoinType.NONE, true)

            head?.let {
                RoomView.fboShapeDrawer?.filledTriangle(it[0],it[1],it[2])
                RoomView.fboShapeDrawer?.filledTriangle(it[0],it[1],it[2])
            }

            // Restores standard alpha blending and a white tint, so later batch draws are not
            // affected by this actor's blend mode.
            batch?.setBlendFunction(GL20.GL_SRC_ALPHA,GL20.GL_ONE_MINUS_SRC_ALPHA)
            batch?.setColor(Color.WHITE)
        }
    }

    /**
     * Icon kinds; showIcon maps only some of them to assets, and the rest fall back to "empty".
     */
    enum class EIconType{Operate,Event,Talk,Attack,CutEntangle,Move,Dead,Immune,Empty,Info,Inven,Select,Pickup,Cover,
        Water, Poison, Lightning, Fire, Grass, Ice,Set,Tes, Exchange,  Door,  ExitDoor, NextLevelDoor,
    Shop, SkillShop, SpellShop, SkillUpgrade, WeaponUpgrade, Hire, UnitShop,HealingShrine, Shrine, PromotionAltar,
      Card,NotUsed,Named,Invasion,PieMenu, ConstructBuilding
    }


}
