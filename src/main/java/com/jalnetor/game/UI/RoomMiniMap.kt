/*
 * Draws a clipped isometric minimap of a room, with a legend and a rotate button along the bottom.
 * Assigning `room` rebuilds one FloorDrawer child per non-wall floor and marks the spawn tiles.
 * Whenever layout runs, `updateMinimap` computes the shared origin from the widget's centre and
 * the room size. It then places every tile with toX/toY for the current `mapDir` and sorts the
 * tiles so that those further back draw first. The tile graphics and the origin live in the
 * companion object, so `reassignResources` has to run before any drawing.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.SnowTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.World
import com.jalnetor.game.view.Dir

class RoomMiniMap : TintedTable() {
    /**
     * One legend entry: a view-unit swatch with its translated name below it; `vuName` is used
     * both as the view-unit key and as the bundle key.
     */
    class LegendItem(var vuName: String) : Table() {
        var vuTable = ViewUnitTable()
        var label = Label("", Global.assets.uiSkin)
        init {
            vuTable.setViewUnit(vuName)
            label.setText(I18NManager.getBundle(vuName))
            add(vuTable).size(20f, 8f).space(2f).row()
            add(label).space(2f)
        }
    }
    
	/**
	 * Draws one floor cell at the x,y set by updateMinimap, stacking layers bottom to top: terrain
	 * column, surface overlay, markers, then obstacle blocks.
	 */
	class FloorDrawer(var floorModel: FloorModel?,
                      var biomeType: World.EDungeonBiomeType?) : Actor() {
		/**
		 * Set by createMinimap: green marks the first start set and red marks the opposite one.
		 */
		var isSpawnGreen = false
        var isSpawnRed = false
        var drawColor = Color()

        override fun draw(batch: Batch?, parentAlpha: Float) {
			super.draw(batch, parentAlpha)
            val floorModel = floorModel ?: return
            if (batch == null) return
            // Rock floors use the rock tile; soil uses sand in the Desert biome and dirt
            // everywhere else.
            val terrain = when (floorModel.floorTerrainType) {
                FloorModel.EFloorTerrainType.Rock -> rockTile
                FloorModel.EFloorTerrainType.Soil -> if (biomeType ==
                        World.EDungeonBiomeType.Desert) sandTile else dirtTile
            }
			val cHeight = floorModel.modelHeight.hStep
			// Counts the obstacle blocks to stack; only OBS_INDEST or OBS_DEST content counts, and
			// any other content, or none, gives 0.
			val obstacleHeight = (floorModel.content as? UnitModel)?.let {
 			    if (it.unitType == EUnitType.OBS_INDEST ||
 			        it.unitType == EUnitType.OBS_DEST) {
 			    it.modelHeight.hStep } else 0
			} ?: 0
            // The loop draws hStep-1 layers, each 0.2 brighter and TILE_Z higher. With hStep 4
            // that gives layers at 0.30, 0.50 and 0.70, and offsetY ends at 9; with hStep 1 or
            // less no layer is drawn.
            var brightness = 0.30f
            var offsetY = 0f
			for (i in 1 until cHeight) {
                drawColor.set(brightness, brightness, brightness, 1f)
                batch.color = drawColor
				terrain.draw(batch, 0f, Dir.DL, 0, x, y + offsetY, 0f)
				brightness += 0.2f
				offsetY += TILE_Z
			}

            // Grass is only drawn on tiles without snow, water or ice
            when (floorModel.waterTerrain) {
                is SnowTerrain -> snowTile.draw(batch, 0f, Dir.DL, 0, x, y + offsetY, 0f)
                is WaterTerrain, is IceTerrain -> waterTile.draw(batch, 0f, Dir.DL, 0, x, y + offsetY, 0f)
                else -> if (floorModel.terrain is GrassTerrain)
                    // Grass sits one TILE_Z lower, so it covers the top terrain layer instead of
                    // adding a new one.
                    grassTile.draw(batch, 0f, Dir.DL, 0, x, y + offsetY - TILE_Z, 0f)
            }
            // The batch keeps its colour between draws, so the tint is reset before the markers
            // and obstacles are drawn.
            batch.color = Color.WHITE

			if ((floorModel.content as? UnitModel)?.unitType == EUnitType.CHAR)
                enemyIcon.draw(batch, 0f, Dir.DL, 0, x, y + offsetY, 0f)
			if (isSpawnGreen)
				playerSpawn_green.draw(batch, 0f, Dir.DL, 0, x, y + offsetY, 0f)
            if (isSpawnRed)
                playerSpawn_red.draw(batch, 0f, Dir.DL, 0, x, y + offsetY, 0f)

            // Obstacles stack above the markers, one TILE_Z per block; any type other than
            // OBS_INDEST uses the destructible tile.
            for (i in 0 until obstacleHeight) {
                when ((floorModel.content as? UnitModel)?.unitType) {
                    EUnitType.OBS_INDEST -> obsTile.draw(batch, 0f, Dir.DL, 0, x, y + offsetY, 0f)
                    else -> obsDestTile.draw(batch, 0f, Dir.DL, 0, x, y + offsetY, 0f)
                }
				offsetY += TILE_Z
			}
		}
	}

	/**
	 * Only read in createMinimap, so a change shows only after `room` is reassigned or
	 * createMinimap is called again.
	 */
	var showOppositeStart = false

    lateinit var legendTable: Table
    lateinit var rotateButton: UnitButton

	/**
	 * The first flush keeps earlier queued draws outside the clip, and the second pushes the tiles
	 * through before the clip ends. When clipBegin returns false, nothing is drawn.
	 */
	override fun draw(batch: Batch, parentAlpha: Float) {
		batch.flush()
		val didClipBegin = clipBegin(x, y, width, height)
		if (didClipBegin) {
			super.draw(batch, parentAlpha)
			batch.flush()
			clipEnd()
		}
	}

	/**
	 * Every assignment, including null, rebuilds all the children.
	 */
	var room: Room? = null
		set(room) {
			field = room
			createMinimap()
		}

    /**
     * Must be UR, DR, UL or DL; any other value makes toX, toY and updateInitialPoint throw.
     */
    var mapDir = Dir.UR

    fun createMinimap() {
        clearChildren()
        room?.let {
            val startPositions = it.startPositions[ModelDir.SOUTH.v]?.let { firstStart ->
                it.getStartPositions(firstStart, ModelDir.get(ModelDir.SOUTH.v).opposite(),
                        8)
            }
            // Picks the start entry two steps round from SOUTH among the four directions.
            val oppositeIndex = (ModelDir.SOUTH.v + 2) % 4
            val secondStartPositions = if (showOppositeStart) it.startPositions[oppositeIndex]?.let { secondStart ->
                it.getStartPositions(secondStart, ModelDir.get(oppositeIndex).opposite(),
                        8)
            } else null

            it.floors?.forEach { entry ->
                val floor = entry.value
                if (!floor.isWall()) {
                    val tile = FloorDrawer(floor, it.biome)
                    // A floor found in both start sets is marked green only.
                    when {
                        startPositions?.contains(floor) == true ->
                            tile.isSpawnGreen = true
                        secondStartPositions?.contains(floor) == true ->
                            tile.isSpawnRed = true
                    }
                    // Tiles are added straight to `children`, not as table cells, so the table
                    // layout never moves them; updateMinimap positions them instead.
                    children.add(tile)
            }
            }
            updateMinimap()
        }
        // An expanding empty cell pushes the legend-and-button row to the bottom. This row is
        // built even when `room` is null.
        add().expand().row()
        add(Table().apply {
            add(legendTable).expandX().left()
            add(rotateButton).expandX().right().size(32f).pad(2f)
        }).growX()
    }

    var biomeLabel = Label("", Global.assets.uiSkin)
	/**
	 * Fills the companion tiles, legend and button before createMinimap or any draw can use them.
	 */
	init {
	    reassignResources()
    }

    /**
     * Tile positions depend on width and height, so they are recomputed after every layout.
     */
    override fun layout() {
        super.layout()
        updateMinimap()
    }

    fun updateMinimap() {
        centerX = this.width / 2f
        // The centre is raised by 10 to leave room for the legend row.
        centerY = (this.height / 2f) + 10
        room?.let {
            updateInitialPoint(it)

            for (actor in children) {
                (actor as? FloorDrawer)?.floorModel?.let { floorModel ->
                    actor.x = toX(floorModel.xx, floorModel.yy)
                    actor.y = toY(floorModel.xx, floorModel.yy)
                }
            }
            // Sort by descending y so tiles further back are drawn first
            if (children.size > 1)
                children.sort(Comparator { actor1, actor2 ->
                    actor2.y.compareTo(actor1.y)
                })
        }
    }

    /**
     * Isometric projection. For UR with xx=3 and yy=1: INITIAL_X + 20*0.5*(3-1) = INITIAL_X+20,
     * and toY gives INITIAL_Y + 10*0.5*(3+1) = INITIAL_Y+20.
     */
    fun toX(xx: Int, yy: Int, xxAxis: Dir = mapDir): Float {
        return when (xxAxis) {
            Dir.UR -> INITIAL_X + TILE_WIDTH * 0.5f * (xx - yy)
            Dir.DR -> INITIAL_X + TILE_WIDTH * 0.5f * (xx + yy)
            Dir.UL -> INITIAL_X + TILE_WIDTH * 0.5f * (-xx - yy)
            Dir.DL -> INITIAL_X + TILE_WIDTH * 0.5f * (-xx + yy)
            else -> throw Exception("South Cannot be assigned except DL DR UR UL")
        }
    }
    fun toY(xx: Int, yy: Int, xxAxis: Dir = mapDir): Float {
        return when (xxAxis) {
            Dir.UR -> INITIAL_Y + TILE_HEIGHT * 0.5f * (xx + yy)
            Dir.DL -> INITIAL_Y + TILE_HEIGHT * 0.5f * (-xx - yy)
            Dir.UL -> INITIAL_Y + TILE_HEIGHT * 0.5f * (xx - yy)
            Dir.DR -> INITIAL_Y + TILE_HEIGHT * 0.5f * (-xx + yy)
            else -> throw Exception("South Cannot be assigned except except DL DR UR UL")
        }
    }

    /**
     * Replaces the shared companion graphics for every instance. The new legend and button take
     * their place in the layout only on the next createMinimap.
     */
    fun reassignResources() {
        dirtTile = Global.assets.viewUnitsMap["tile_minimap_dirt"]
        rockTile = Global.assets.viewUnitsMap["tile_minimap_rock"]
        sandTile = Global.assets.viewUnitsMap["tile_minimap_sand"]
        grassTile = Global.assets.viewUnitsMap["tile_minimap_grass"]
        waterTile = Global.assets.viewUnitsMap["tile_minimap_water"]
        snowTile = Global.assets.viewUnitsMap["tile_minimap_snow"]
        obsTile = Global.assets.viewUnitsMap["tile_minimap_obs"]
        obsDestTile = Global.assets.viewUnitsMap["tile_minimap_obs_dest"]
        playerSpawn_green = Global.assets.viewUnitsMap["tile_minimap_spawn_green"]
        playerSpawn_red = Global.assets.viewUnitsMap["tile_minimap_spawn"]
        enemyIcon = Global.assets.viewUnitsMap["tile_minimap_enemy"]

        legendTable = Table().apply {
            add(LegendItem("tile_minimap_obs")).pad(4f)
            add(LegendItem("tile_minimap_obs_dest")).pad(4f)
            add(LegendItem("tile_minimap_spawn_green")).pad(4f)
            add(LegendItem("tile_minimap_spawn")).pad(4f)
            add(LegendItem("tile_minimap_enemy")).pad(4f)
        }

        rotateButton = UnitButton("button_rotate_ccw", "small", GameInput.INFO, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT).apply {
            onTouchDown {
                // Rotates the view one step with rotateCW90 and repositions the existing tiles
                // without rebuilding them.
                mapDir = mapDir.rotateCW90(1)
                updateMinimap(); true
            }
        }
    }

    /**
     * Picks the origin so that the room's middle cell projects onto (centerX, centerY). For UR
     * with SIZE_X=10 and SIZE_Y=6: horizontalToY=7 and verticalToX=2, so INITIAL_X=centerX-20. The
     * middle cell (4.5, 2.5) then maps to toX = centerX and toY = centerY minus the base offset.
     */
    fun updateInitialPoint(room: Room, xxAxis: Dir = mapDir) {
        val horizontalToY = (room.SIZE_X + room.SIZE_Y) / 2f - 1
        val verticalToX = (room.SIZE_X - room.SIZE_Y) / 2f


        when (xxAxis) {
            Dir.UR -> {
                INITIAL_X = Math.round(centerX - verticalToX * TILE_WIDTH * 0.5f).toFloat()
                // Lowers the origin by bottomHeightStep layers of TILE_Z, the same offset for
                // every direction.
                INITIAL_Y = Math.round(centerY - horizontalToY * TILE_HEIGHT * 0.5f) -
                        RoomGenerator.bottomHeightStep * TILE_Z
            }
            Dir.DL -> {
                INITIAL_X = Math.round(centerX + verticalToX * TILE_WIDTH * 0.5f).toFloat()
                INITIAL_Y = Math.round(centerY + horizontalToY * TILE_HEIGHT * 0.5f) -
                        RoomGenerator.bottomHeightStep * TILE_Z
            }
            Dir.DR -> {
                INITIAL_X = Math.round(centerX - horizontalToY * TILE_WIDTH * 0.5f).toFloat()
                INITIAL_Y = Math.round(centerY + verticalToX * TILE_HEIGHT * 0.5f) -
                        RoomGenerator.bottomHeightStep * TILE_Z
            }
            Dir.UL -> {
                INITIAL_X = Math.round(centerX + horizontalToY * TILE_WIDTH * 0.5f).toFloat()
                INITIAL_Y = Math.round(centerY - verticalToX * TILE_HEIGHT * 0.5f) -
                        RoomGenerator.bottomHeightStep * TILE_Z
            }
            else -> throw Exception("South Cannot be AB or BL but $xxAxis")
        }
    }

    /**
     * Shared by all instances: each updateMinimap overwrites the origin and centre before
     * positioning its own tiles.
     */
    companion object {
        var INITIAL_X = 0f
        var INITIAL_Y = 0f
        var centerX = 0f
        var centerY = 0f
        /**
         * A 2:1 diamond in pixels; TILE_Z is the vertical rise per height step.
         */
        var TILE_WIDTH = 20
        var TILE_HEIGHT = 10
        lateinit var dirtTile: ViewUnit
        lateinit var rockTile: ViewUnit
        lateinit var snowTile: ViewUnit
        lateinit var sandTile: ViewUnit
        lateinit var grassTile: ViewUnit
        lateinit var waterTile: ViewUnit
        lateinit var playerSpawn_green: ViewUnit
        lateinit var playerSpawn_red: ViewUnit
        lateinit var obsTile: ViewUnit
        lateinit var obsDestTile: ViewUnit
        lateinit var enemyIcon: ViewUnit
        var TILE_Z = 3f
    }
}
