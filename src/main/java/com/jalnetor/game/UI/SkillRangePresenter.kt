/*
 * Builds and colours a diamond of small isometric tiles that previews where a skill can be aimed
 * and which cells it hits. The group creates one RangeTile actor for each grid offset within
 * Manhattan distance showRange of the caster, keys them by Coord in tiles, and getTile looks them
 * up by offset. setRange and setSplash repaint the tiles through the RangeTile state methods,
 * choosing a pattern by TargetingType. The overloads taking Ability, SkillInfo or TargetingInfo
 * read the current and next-level numbers and forward them. Each tile's draw tints its region,
 * pulses next-level cells by the shared flickerValue, and overlays a marker for origin, target
 * centre or random cells.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EProjectileType
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.abilities.TargetingInfo
import com.jalnetor.game.abilities.TargetingType
import com.jalnetor.game.model.Coord

class SkillRangePresenter : Group() {
    /**
     * One cell at grid offset (xx, yy) from the centre. d is its Manhattan distance, stored once
     * here and read by setRange when the range is not rectangular. The state methods below set
     * region, type, color and flicker together, and draw reads them each frame.
     */
    class RangeTile(
            var xx: Int,
            var yy: Int,
            var d: Int) : Actor() {

        enum class ETileType {
            None, Splash, Range, Rnd, Origin, TargetCenter, NextRange, NextSplash, NextRnd
        }
        /**
         * When true, draw multiplies the colour by the shared flickerValue instead of using it
         * unchanged.
         */
        var flicker = false
        var region: TextureRegion = tileRegion
        var type = ETileType.None
        /**
         * Tints for next-level cells. Each tile owns its own Color instances, and flicker dims
         * them further at draw time.
         */
        var nextRangeColor = Color(0.5f, 0.5f, 1.0f, 1.0f)
        var nextSplashColor = Color(1.0f, 0.5f, 0.5f, 1.0f)
        var nextRndColor = Color(1.0f, 0.5f, 0.5f, 1.0f)
        /**
         * Scratch colour reused every frame so draw allocates nothing.
         */
        var drawColor = Color()
        init {
            // Isometric projection with integer arithmetic. With the companion values (width 12,
            // height 6, origin 39, 21), offset (1, 0) lands at x = 39 + 6 - 6 = 39, y = 21 + 3 - 3
            // = 21, and (0, 0) at (33, 18). The position is fixed here, so later changes to the
            // companion sizes do not move existing tiles.
            x = (ORIGIN_X + (xx - yy) * RANGE_TILE_WIDTH / 2 - RANGE_TILE_WIDTH / 2).toFloat()
            y = (ORIGIN_Y + (xx + yy) * RANGE_TILE_HEIGHT / 2 - RANGE_TILE_HEIGHT / 2).toFloat()
        }

        /**
         * Resets the cell to the plain tile drawn black, the background state. Most patterns call
         * this on every tile first, so earlier states do not linger.
         */
        fun outOfRange() {
            region = tileRegion
            type = ETileType.None
            color = Color.BLACK
            flicker = false
        }

        fun inRange() {
            region = tileRegion
            type = ETileType.Range
            color = Color.BLUE
            flicker = false
        }
        /**
         * Same type as inRange, but tinted nextRangeColor and flickering, so draw pulses it.
         */
        fun inNextRange() {
            region = tileRegion
            type = ETileType.Range
            color = nextRangeColor
            flicker = true
        }

        fun inSplash() {
            region = tileRegion
            type = ETileType.Splash
            color = Color.RED
            flicker = false
        }
        fun inNextSplash() {
            region = tileRegion
            type = ETileType.Range
            color = nextSplashColor
            flicker = true
        }

        /**
         * Changes only the marker and keeps the current region and colour, so the cell keeps the
         * tint its previous state gave it. draw then adds the green directed-centre overlay.
         */
        fun origin() {
            type = ETileType.Origin
            flicker = false
        }

        /**
         * Like origin, this keeps the earlier tint and only makes draw add the yellow centre
         * overlay.
         */
        fun targetCenter() {
            type = ETileType.TargetCenter
            flicker = false
        }

        /**
         * Leaves region unchanged. draw overlays rndRegion in white on top of the red base.
         */
        fun rndRange() {
            type = ETileType.Rnd
            color = Color.RED
            flicker = false
        }
        fun rndNextRange() {
            type = ETileType.Rnd
            color = nextRndColor
            flicker = true
        }

        /**
         * Draws the tinted base region, then resets the batch colour to white before any overlay.
         * The Rnd overlay is therefore untinted, while TargetCenter and Origin set yellow or green
         * first. With flicker on, a flickerValue of 0 draws the base black and 1 draws it at full
         * colour. Alpha is forced to 1.
         */
        override fun draw(batch: Batch?, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            if (flicker) {
                drawColor.set(color.r * flickerValue, color.g * flickerValue, color.b * flickerValue, 1.0f)
            } else {
                drawColor.set(color)
            }
            batch?.color = drawColor
            batch?.draw(region, x, y)
            batch?.color = Color.WHITE
            if (type == ETileType.TargetCenter) {
                batch?.color = Color.YELLOW
                batch?.draw(centerRegion, x, y)
            }
            else if (type == ETileType.Origin) {
                batch?.color = Color.GREEN
                batch?.draw(directedCenterRegion, x, y)
            }
            else if (type == ETileType.Rnd) {
                batch?.draw(rndRegion, x, y)
            }
        }
    }

    companion object {

        /**
         * Largest Manhattan distance the grid covers. It also sets the tile size, 6 units high and
         * 12 wide (2:1). ORIGIN_X 39 and ORIGIN_Y 21 place offset (0, 0) inside a 78 by 42 area,
         * which the group adopts as its size.
         */
        val showRange = 6
        var RANGE_TILE_HEIGHT = showRange
        var RANGE_TILE_WIDTH = showRange * 2
        var ORIGIN_X = (RANGE_TILE_WIDTH + 1) * showRange / 2
        var ORIGIN_Y = (RANGE_TILE_HEIGHT + 1) * showRange / 2
        /**
         * Regions are fetched when the companion is first initialised, so ui.atlas has to be
         * available through Global.assets by the first use of this class.
         */
        var tileRegion = Global.assets.getTextureAtlas("ui.atlas").findRegion("tile_big")
        var centerRegion = Global.assets.getTextureAtlas("ui.atlas").findRegion("tile_center")
        var directedCenterRegion = Global.assets.getTextureAtlas("ui.atlas").findRegion("tile_center_directed")
        var rndRegion = Global.assets.getTextureAtlas("ui.atlas").findRegion("tile_rnd")
        /**
         * Shared pulse factor read by every flickering tile. It starts at 0, so flickering tiles
         * draw black until it is raised.
         */
        var flickerValue = 0f
        var elapsedTime = 0f
        /**
         * Fetches the four regions again from ui.atlas. Overlays use the new regions on the next
         * draw. Base regions update only when a state method that assigns region runs again.
         */
        fun reInit() {
            tileRegion = Global.assets.getTextureAtlas("ui.atlas").findRegion("tile_big")
            centerRegion = Global.assets.getTextureAtlas("ui.atlas").findRegion("tile_center")
            directedCenterRegion = Global.assets.getTextureAtlas("ui.atlas").findRegion("tile_center_directed")
            rndRegion = Global.assets.getTextureAtlas("ui.atlas").findRegion("tile_rnd")

        }
    }

    /**
     * Insertion order follows the construction loops, x then y, so forEach passes visit tiles in
     * that order.
     */
    var tiles: LinkedHashMap<Coord, RangeTile> = LinkedHashMap()

    /**
     * Mutable key reused by getTile so lookups allocate nothing. A tile is found only if Coord
     * equality and hashing follow xx and yy. Offsets outside the diamond, such as (7, 0), return
     * null, which the painters skip through ?.
     */
    private val compareCoord = Coord(-1, -1)
    fun getTile(xx: Int, yy: Int): RangeTile? {
        compareCoord.xx = xx
        compareCoord.yy = yy
        return tiles[compareCoord]
    }

    /**
     * Scans a 25 by 25 square but keeps only offsets with |x| + |y| <= 6, a diamond of 85 tiles.
     * Each is stored under its own new Coord and added as a child actor.
     */
    init {
        for (x in -showRange*2..showRange*2) {
            for (y in -showRange*2..showRange*2) {
                //distance
                val d = Math.abs(x) + Math.abs(y)
                if (d <= showRange) {
                    val t = RangeTile(x, y, d)
                    tiles[Coord(x, y)] = t
                    addActor(t)
                }
            }
        }
        width = (ORIGIN_X * 2).toFloat()
        height = (ORIGIN_Y * 2).toFloat()
    }

    /**
     * Paints the targeting area around the caster at (0, 0). Current-level cells take precedence
     * over next-level cells, which appear only when showNext is set, and everything else goes
     * black. The centre is marked as origin last, over whatever tint it received.
     */
    fun setRange(minRange: Int, maxRange: Int,
                 nextMinRange: Int, nextMaxRange: Int,
                 rectangularRange: Boolean,
                 nextRectangularRange: Boolean,
                 rangeType: TargetingType, showNext: Boolean = false
    ): Unit {
        when (rangeType) {
            TargetingType.Walk,
            TargetingType.Ignore -> {
                tiles.forEach {
                    val t = it.value
                    val d: Int
                    val nextD: Int
                    // Rectangular ranges use Chebyshev distance, otherwise the stored Manhattan d.
                    // For tile (2, 1) that is 2 versus 3, so with range 1..2 it is in range only
                    // when rectangular.
                    if (rectangularRange)
                        d = Math.max(Math.abs(t.xx), Math.abs(t.yy))
                    else
                        d = t.d
                    if (nextRectangularRange)
                        nextD = Math.max(Math.abs(t.xx), Math.abs(t.yy))
                    else
                        nextD = t.d
                    if (d in minRange..maxRange)
                        t.inRange()
                    else {
                        if (showNext && nextD in nextMinRange..nextMaxRange) {
                            t.inNextRange()
                        }
                        else {
                            t.outOfRange()
                        }
                    }
                }
            }
            // These types cover only the four axes: a cell counts when one coordinate is 0 and the
            // other's absolute value lies in the band. So (0, -3) is in range 1..3, and (1, 2)
            // never is. The infix or binds tighter than &&, so showNext gates both axis tests.
            TargetingType.Line,
            TargetingType.OneWayLine,
            TargetingType.Cross -> {
                tiles.forEach {
                    val t = it.value
                    val dX = Math.abs(t.xx)
                    val dY = Math.abs(t.yy)
                    if (
                    (t.xx == 0 && dY in minRange..maxRange) or
                    (t.yy == 0 && dX in minRange..maxRange))
                        t.inRange()
                    else if (showNext &&
                            (t.xx == 0 && dY in nextMinRange..nextMaxRange) or
                            (t.yy == 0 && dX in nextMinRange..nextMaxRange))
                        t.inNextRange()
                    else
                        t.outOfRange()
                }
            }
            else -> {
                // Other targeting types show no range cells.
                tiles.forEach { it.value.outOfRange() }
            }
        }
        getTile(0, 0)?.origin()
    }

    /**
     * Paints the area hit around the target at (0, 0). maxRange only sets how far the line, path
     * and penetration previews extend. The target centre is marked after the pattern, then the
     * penetration or Horizontal origin, so these overwrite earlier states.
     */
    fun setSplash(
            minSplash: Int, maxSplash: Int,
            nextMinSplash: Int, nextMaxSplash: Int,
            rectangularSplash: Boolean,
            nextRectangularSplash: Boolean,
            splashType: TargetingType,
            penetrate: Boolean,
            maxRange: Int,
            showNext: Boolean = false
    ) {
        // Caps the line and penetration previews at 5 cells from the centre, inside the 6-cell
        // diamond.
        val rndLimit = Math.min(5, maxRange)

        when (splashType) {
            TargetingType.Walk,
            TargetingType.Ignore -> {
                tiles.forEach {
                    val t = it.value
                    val d = if (rectangularSplash)
                        Math.max(Math.abs(t.xx), Math.abs(t.yy)) else
                            Math.abs(t.xx) + Math.abs(t.yy)
                    val nextD = if (nextRectangularSplash)
                        Math.max(Math.abs(t.xx), Math.abs(t.yy)) else
                        Math.abs(t.xx) + Math.abs(t.yy)
                    if (d in minSplash..maxSplash)
                        t.inSplash()
                    else if (showNext && nextD in nextMinSplash..nextMaxSplash)
                        t.inNextSplash()
                    else
                        t.outOfRange()
                }
            }
            TargetingType.Line,
            TargetingType.OneWayLine -> {
                tiles.forEach {
                    val t = it.value
                    t.outOfRange()
                }
                // Line splash runs along +x only, at most up to x = 5. The cell rndLimit away is
                // then reset and marked as origin. With maxRange 3 and splash 1..4, cells (1,0) to
                // (4,0) turn red, then (3,0) becomes black with the origin marker.
                for (i in minSplash..Math.min(5, maxSplash)) {
                    getTile(i, 0)?.inSplash()
                }
                getTile(rndLimit, 0)?.outOfRange()
                getTile(rndLimit, 0)?.origin()
            }
            TargetingType.Cross -> {
                tiles.forEach {
                    val t = it.value
                    t.outOfRange()
                }

                // Next-level arms are painted first and current-level arms afterwards, so where
                // the bands overlap the current colour remains. An empty band (min above max)
                // paints nothing.
                if (showNext) {
                    tiles.forEach {
                        if (nextMinSplash <= nextMaxSplash) {
                            for (i in nextMinSplash..nextMaxSplash) {
                                getTile(i, 0)?.inNextSplash()
                                getTile(0, i)?.inNextSplash()
                                getTile(-i, 0)?.inNextSplash()
                                getTile(0, -i)?.inNextSplash()
                            }
                        }
                    }
                }
                tiles.forEach {
                    if (minSplash <= maxSplash) {
                        for (i in minSplash..maxSplash) {
                            getTile(i, 0)?.inSplash()
                            getTile(0, i)?.inSplash()
                            getTile(-i, 0)?.inSplash()
                            getTile(0, -i)?.inSplash()
                        }
                    }
                }
            }
            TargetingType.Chain -> {
                tiles.forEach {
                    val t = it.value
                    t.outOfRange()
                }
                // chain hops alternate between x and y steps
                var cX = 0
                var cY = 0
                if (showNext && nextMaxSplash >= 0) {
                    var dir = true
                    for (j in 0..nextMaxSplash) {
                        getTile(cX, cY)?.rndNextRange()
                        if (dir) {
                            cX += 1
                        } else {
                            cY += 1
                        }
                        dir = !dir
                    }
                }
                if (maxSplash >= 0) {
                    cX = 0; cY = 0
                    var dir = true
                    for (j in 0..maxSplash) {
                        getTile(cX, cY)?.rndRange()
                        if (dir) {
                            cX += 1
                        } else {
                            cY += 1
                        }
                        dir = !dir
                    }
                }
            }
            TargetingType.PathToCaster,
            TargetingType.PathToTarget -> {
                tiles.forEach {
                    val t = it.value
                    t.outOfRange()
                }
                // The path preview bends back toward -x. With maxRange 3 (pathLimit 3) it marks
                // (0,1), (-1,1), (-2,1), then (-2,0) and (0,0), and puts the origin at (-3,0).
                // After the when, (0,0) becomes the target centre.
                val pathLimit = Math.min(4, maxRange)
                for (i in 0..pathLimit - 1) {
                    getTile(-i, 1)?.inSplash()
                }
                getTile(1 - pathLimit, 0)?.inSplash()
                getTile(0, 0)?.inSplash()
                getTile(-pathLimit, 0)?.outOfRange()
                getTile(-pathLimit, 0)?.origin()
            }
            // Splash along the y axis in both directions, next level first. When penetrate is
            // false, the origin is placed at (-rndLimit, 0) after the when.
            TargetingType.Horizontal -> {
                tiles.forEach {
                    val t = it.value
                    t.outOfRange()
                }
                if (showNext) {
                    tiles.forEach {
                        if (nextMinSplash <= nextMaxSplash) {
                            for (i in nextMinSplash..nextMaxSplash) {
                                getTile(0, i)?.inNextSplash()
                                getTile(0, -i)?.inNextSplash()
                            }
                        }
                    }
                }
                tiles.forEach {
                    if (minSplash <= maxSplash) {
                        for (i in minSplash..maxSplash) {
                            getTile(0, i)?.inSplash()
                            getTile(0, -i)?.inSplash()
                        }
                    }
                }
            }
            // Same distance test as Walk, but cells are painted with the random marker.
            TargetingType.Random,
            TargetingType.RandomFromCenter -> {
                tiles.forEach {
                    val t = it.value
                    val d = if (rectangularSplash)
                        Math.max(Math.abs(t.xx), Math.abs(t.yy)) else
                        Math.abs(t.xx) + Math.abs(t.yy)
                    val nextD = if (nextRectangularSplash)
                        Math.max(Math.abs(t.xx), Math.abs(t.yy)) else
                        Math.abs(t.xx) + Math.abs(t.yy)
                    if (d in minSplash..maxSplash)
                        t.rndRange()
                    else if (showNext && nextD in nextMinSplash..nextMaxSplash)
                        t.rndNextRange()
                    else
                        t.outOfRange()
                }
            }
            else -> {
            }
        }
        // Set after the patterns so the target marker sits on (0, 0) while keeping that cell's
        // earlier tint.
        getTile(0, 0)?.targetCenter()

        // Penetrating projectiles show the travelled line from the origin at (-rndLimit, 0) to the
        // centre. With rndLimit 3, the origin is at (-3,0) and splash covers (-1,0) and (-2,0). If
        // rndLimit is 0 the loop is empty and the origin marker replaces the target centre.
        if (penetrate) {
            getTile(-rndLimit, 0)?.origin()
            for (i in 1..rndLimit - 1) {
                getTile(-i, 0)?.inSplash()
            }
        } else if (splashType == TargetingType.Horizontal) {
            getTile(-rndLimit, 0)?.origin()

        }
    }

    /**
     * Reads current and next-level values from the ability. The next band reuses minRange as its
     * lower bound and takes nextMinRange, which holds nextMaxRange(), as its upper bound. A
     * missing targeting type falls back to Walk.
     */
    fun setRange(ability: Ability, showNext: Boolean = false) {
        val minRange = ability.minRange()
        val maxRange = ability.maxRange()
        val nextMinRange = ability.nextMaxRange()
        val rectangularRange = ability.rectangularRange()
        val nextRectangularRange = ability.nextRectangularRange()
        val rangeType = ability.info.rangeInfo?.targetingType ?: TargetingType.Walk
        setRange(minRange, maxRange, minRange, nextMinRange, rectangularRange, nextRectangularRange, rangeType, showNext)
    }

    /**
     * Same as the Ability version, but the values come from static data at skillLevel and
     * skillLevel + 1.
     */
    fun setRange(info: SkillInfo, skillLevel: Int = 1, showNext: Boolean = false) {
        val minRange = info.rangeInfo.minRange
        val maxRange = info.rangeInfo.maxRange(skillLevel, false)
        val nextMinRange = info.rangeInfo.maxRange(skillLevel + 1, false)
        val rectangularRange = info.rangeInfo.rectangular(skillLevel)
        val nextRectangularRange = info.rangeInfo.rectangular(skillLevel + 1)
        val rangeType = info.rangeInfo.targetingType ?: TargetingType.Walk
        setRange(minRange, maxRange, minRange, nextMinRange, rectangularRange, nextRectangularRange, rangeType, showNext)
    }

    /**
     * Penetration is derived from the projectile type. The range passed for the line previews is
     * the level-1 maximum range.
     */
    fun setSplash(ability: Ability, showNext: Boolean = false) {
        val minSplash = ability.minSplash()
        val maxSplash = ability.maxSplash()
        val nextMinSplash = ability.nextMaxSplash()
        val rectangularSplash = ability.rectangularSplash()
        val nextRectangularSplash = ability.nextRectangularSplash()
        val splashType = ability.info.splashInfo?.targetingType ?: TargetingType.Walk
        setSplash(minSplash, maxSplash, minSplash, nextMinSplash, rectangularSplash, nextRectangularSplash, splashType, ability.info.projType == EProjectileType.LinePenetrate || ability.info.projType == EProjectileType.LinePenetrateIgnoreObs, ability.info.rangeInfo.maxRange(1, false), showNext)
    }

    /**
     * Reads splash values at skillLevel and skillLevel + 1 and passes this level's maximum range
     * for the line previews. Penetration follows the projectile type.
     */
    fun setSplash(info: SkillInfo, skillLevel: Int = 1, showNext: Boolean = false) {
        val minRange = info.rangeInfo.minRange
        val maxRange = info.rangeInfo.maxRange(skillLevel, false)
        val minSplash = info.splashInfo.minRange
        val maxSplash = info.splashInfo.maxRange(skillLevel, false)
        val nextMinSplash = info.splashInfo.maxRange(skillLevel + 1, false)
        val rectangularRange = info.rangeInfo.rectangular(skillLevel)
        val rectangularSplash = info.splashInfo.rectangular(skillLevel)
        val nextRectangularSplash = info.splashInfo.rectangular(skillLevel + 1)
        val rangeType = info.rangeInfo.targetingType ?: TargetingType.Walk
        val splashType = info.splashInfo.targetingType ?: TargetingType.Walk
        setSplash(minSplash, maxSplash, minSplash, nextMinSplash, rectangularSplash, nextRectangularSplash, splashType, info.projType == EProjectileType.LinePenetrate || info.projType == EProjectileType.LinePenetrateIgnoreObs, maxRange, showNext)
    }

    /**
     * Preview from targeting data alone: levels 1 and 2, no penetration, no next-level display,
     * and maxRange 0. With rndLimit 0, the origin markers of the line and path previews land on
     * the centre, where the target marker then replaces them.
     */
    fun setSplash(splashInfo: TargetingInfo) {
        val minSplash = splashInfo.minRange
        val maxSplash = splashInfo.maxRange(1, false)
        val nextMinSplash = splashInfo.maxRange(2, false)
        val rectangularSplash = splashInfo.rectangular(1)
        val nextRectangularSplash = splashInfo.rectangular(2)
        val splashType = splashInfo.targetingType ?: TargetingType.Walk
        setSplash(minSplash, maxSplash, minSplash, nextMinSplash, rectangularSplash, nextRectangularSplash, splashType, false, 0, false)
    }

}
