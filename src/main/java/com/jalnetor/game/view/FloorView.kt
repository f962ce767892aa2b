/*
 * Renders one isometric floor cell as a stack of height tiles with ornaments, pit bases, water,
 * ice, snow and terrain overlays, shadows and tactical selector overlays, and passes mouse and
 * touch input on the cell to the view controller. The model supplies tile and ornament names,
 * which updateViewUnits turns into parallel per-level arrays that draw, drawTint and drawWaterMask
 * walk by the same index, together with the left/right boundary flags. match and act keep
 * topPosition and tileZ in step with logicalZ and with the room's flattened visibility mode, and
 * most surface overlays are placed at y + topPosition, so both values must be current before
 * drawing. Shared sprites live in the companion and are looked up in the global asset map; outside
 * code sets the public highlight flags that drawUI reads each frame.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Array
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.handler
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Terrains.FrozenPuddleTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.SnowTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import kotlinx.coroutines.launch
import ktx.actors.then
import ktx.async.KtxAsync
import kotlin.math.abs
import kotlin.math.sin

/**
 * Overrides model with a FloorModel so pitType, tileNames, waterTerrain and the height fields are
 * reachable without casts.
 */
class FloorView(override val model: FloorModel, assets: Assets, vc: ViewController) : ActorView(model) {
    companion object {
        /**
         * These selector sprites are lateinit and are not refreshed by reassignResources; each
         * must be assigned before drawUI or drawWaterMask reaches it, or Kotlin throws
         * UninitializedPropertyAccessException.
         */
        lateinit var selector_cursor: ViewUnit
        lateinit var selector_attack_target: ViewUnit
        lateinit var selector_non_attack_target: ViewUnit
        lateinit var selector_counter: ViewUnit
        lateinit var selector_fire: ViewUnit
        lateinit var selector_poison: ViewUnit
        lateinit var selector_water: ViewUnit
        lateinit var selector_target: ViewUnit
        lateinit var selector_late_target: ViewUnit
        lateinit var selector_move_range: ViewUnit
        lateinit var selector_range: ViewUnit
        lateinit var selector_spawn: ViewUnit
        lateinit var selector_big: ViewUnit
        lateinit var selector_big_and_hole_big: ViewUnit
        lateinit var selector_zoc_ally: ViewUnit
        lateinit var selector_zoc_enemy: ViewUnit

        //Resources
        var waterMask = Global.assets.viewUnitsMap["water_mask"]
        /**
         * Each resource is a nullable lookup by key in Global.assets.viewUnitsMap, made once when
         * the companion is first used; a missing key leaves null, and the `!!` uses in the draw
         * methods then throw. reassignResources repeats the same lookups.
         */
        var thinWhiteTile = Global.assets.viewUnitsMap["white_tile_thin"]
        var waterWallTile = Global.assets.viewUnitsMap["water_wall"]
        var iceWallTile = Global.assets.viewUnitsMap["ice_wall"]
        var blackTile = Global.assets.viewUnitsMap["black_tile"]
        var pitTile = Global.assets.viewUnitsMap["pit_tile"]
        var waterBottomlessTile = Global.assets.viewUnitsMap["water_bottomless"]
        var waterPuddleTile = Global.assets.viewUnitsMap["puddle_tile"]
        var frozenPuddleTile = Global.assets.viewUnitsMap["frozen_puddle"]
        var iceTile = Global.assets.viewUnitsMap["ice"]
        var iceTileHightlight = Global.assets.viewUnitsMap["ice_highlight"]
        var waterTileHightlight = Global.assets.viewUnitsMap["water_highlight"]
        /**
         * Three splash frames; splashIndex picks one and act cycles it.
         */
        var rainSplashTiles = arrayOf(
            Global.assets.viewUnitsMap["rain_splash0"],
            Global.assets.viewUnitsMap["rain_splash1"],
            Global.assets.viewUnitsMap["rain_splash2"]
        )
        /**
         * In draw the 0.35 alpha is scaled by the floor's own alpha rather than used as is.
         */
        var splashColor = Color(1f, 1f, 1f, 0.35f)
        var waterHighlightColor = Color(1f, 1f, 1f, 0.45f)

        /**
         * Indexed 0..3 in key order dl, dr, ur, ul; drawGreenBdry, drawBlueBdry and drawRedBdry
         * use the same index order.
         */
        var selectorBdry = arrayOf(
            Global.assets.viewUnitsMap["selector_bdry_dl"],
            Global.assets.viewUnitsMap["selector_bdry_dr"],
            Global.assets.viewUnitsMap["selector_bdry_ur"],
            Global.assets.viewUnitsMap["selector_bdry_ul"]
        )

        /**
         * Selected in draw as tileShadow[shadowStep - 1], so shadowStep 1..4 picks one of these
         * frames.
         */
        var tileShadow = arrayOf(
            Global.assets.viewUnitsMap["tile_shadow1"],
            Global.assets.viewUnitsMap["tile_shadow2"],
            Global.assets.viewUnitsMap["tile_shadow3"],
            Global.assets.viewUnitsMap["tile_shadow4"]
        )

        var grassShadow = arrayOf(
            Global.assets.viewUnitsMap["grass_vine_shadow1"],
            Global.assets.viewUnitsMap["grass_vine_shadow2"],
            Global.assets.viewUnitsMap["grass_vine_shadow3"],
            Global.assets.viewUnitsMap["grass_vine_shadow4"]
        )

        /**
         * aos[0] is drawn when aoLDraw is set, aos[1] when aoRDraw is set.
         */
        var aos = arrayOf(
            Global.assets.viewUnitsMap["ao_l"],
            Global.assets.viewUnitsMap["ao_r"]
        )

        /**
         * Drawn by drawUI per drawFieldBdry flag, 13 units below topPosition, with flickering
         * alpha.
         */
        var fieldBoundary = arrayOf(
            Global.assets.viewUnitsMap["field_boundary_dl"],
            Global.assets.viewUnitsMap["field_boundary_dr"],
            Global.assets.viewUnitsMap["field_boundary_ur"],
            Global.assets.viewUnitsMap["field_boundary_ul"]
        )

        /**
         * Per-level shade: channel = ambient*baseMod + hStepMod*level + zz.hStep*hStepMod. With
         * ambient 1, level 2 and zz.hStep 0 this is 0.65 + 0.25 = 0.9; level 3 gives 1.025, which
         * libGDX Color.set clamps to 1, so higher levels get brighter until they saturate.
         */
        val baseMod = 0.65f
        val hStepMod = 0.125f

        /**
         * Call after the asset map has been reloaded so the companion sprites point at the new
         * units; the lateinit selectors and the colours are left untouched.
         */
        fun reassignResources() {
            waterMask = Global.assets.viewUnitsMap["water_mask"]
            thinWhiteTile = Global.assets.viewUnitsMap["white_tile_thin"]
            waterWallTile = Global.assets.viewUnitsMap["water_wall"]
            iceWallTile = Global.assets.viewUnitsMap["ice_wall"]
            blackTile = Global.assets.viewUnitsMap["black_tile"]
            pitTile = Global.assets.viewUnitsMap["pit_tile"]
            waterBottomlessTile = Global.assets.viewUnitsMap["water_bottomless"]
            waterPuddleTile = Global.assets.viewUnitsMap["puddle_tile"]
            frozenPuddleTile = Global.assets.viewUnitsMap["frozen_puddle"]
            iceTile = Global.assets.viewUnitsMap["ice"]
            iceTileHightlight = Global.assets.viewUnitsMap["ice_highlight"]
            waterTileHightlight = Global.assets.viewUnitsMap["water_highlight"]
            rainSplashTiles = arrayOf(
                Global.assets.viewUnitsMap["rain_splash0"],
                Global.assets.viewUnitsMap["rain_splash1"],
                Global.assets.viewUnitsMap["rain_splash2"]
            )

            selectorBdry = arrayOf(
                Global.assets.viewUnitsMap["selector_bdry_dl"],
                Global.assets.viewUnitsMap["selector_bdry_dr"],
                Global.assets.viewUnitsMap["selector_bdry_ur"],
                Global.assets.viewUnitsMap["selector_bdry_ul"]
            )

            tileShadow = arrayOf(
                Global.assets.viewUnitsMap["tile_shadow1"],
                Global.assets.viewUnitsMap["tile_shadow2"],
                Global.assets.viewUnitsMap["tile_shadow3"],
                Global.assets.viewUnitsMap["tile_shadow4"]
            )

            grassShadow = arrayOf(
                Global.assets.viewUnitsMap["grass_vine_shadow1"],
                Global.assets.viewUnitsMap["grass_vine_shadow2"],
                Global.assets.viewUnitsMap["grass_vine_shadow3"],
                Global.assets.viewUnitsMap["grass_vine_shadow4"]
            )

            aos = arrayOf(
                Global.assets.viewUnitsMap["ao_l"],
                Global.assets.viewUnitsMap["ao_r"]
            )

            fieldBoundary = arrayOf(
                Global.assets.viewUnitsMap["field_boundary_dl"],
                Global.assets.viewUnitsMap["field_boundary_dr"],
                Global.assets.viewUnitsMap["field_boundary_ur"],
                Global.assets.viewUnitsMap["field_boundary_ul"]
            )
        }
    }

    /**
     * Highlight flags from here down are written by outside code and read every frame by drawUI
     * and drawWaterMask; nothing in this class resets them.
     */
    var upper = false
    var inRange = false
    var isSpawningPosition = false
    var inMoveRange = false
    var isTarget = false
    var hasAllyZOC = false
    var hasEnemyZOC = false
    var hasAllyRangedZOC = false
    var hasEnemyRangedZOC = false
    var highlightAllyZOC = false
    var highlightEnemyZOC = false
    var inAttackRange = false
    var isAttackTarget = false
    var isNonAttackTarget = false
    var isLateRange = false
    var setRainSplash = false
    /**
     * Optional overlays drawn near the end of drawUI, the hazard one at alpha 0.8 and the
     * elemental one at 0.4.
     */
    var elementalSelector: ViewUnit? = null
    var hazardSelector: ViewUnit? = null
    /**
     * Random start frame so neighbouring floors splash out of step; it must stay within 0..2 to
     * index rainSplashTiles.
     */
    var splashIndex = Randomizer.static.nextInt(3)
    var splashTime = Randomizer.static.nextFloat()
    /**
     * One ViewUnit per height level, bottom first; level i is drawn at y + i*tileZ.
     * updateViewUnits rebuilds it together with ornaments, bdryInfoL and bdryInfoR, which share
     * its indices.
     */
    val tiles = Array<ViewUnit>(true, 16, ViewUnit::class.java)
    /**
     * Assigned in init from model.waterTileName, with a _low suffix under the low graphics
     * setting.
     */
    var waterTile: ViewUnit?
    val ornaments = mutableListOf<ViewUnit?>()
    /**
     * Left and right edge switches handed to drawBdry per level; every rebuild resets them to
     * false, so whatever sets them must run again after updateViewUnits.
     */
    val bdryInfoL = Array<Boolean>(true, 16, Boolean::class.javaObjectType)
    val bdryInfoR = Array<Boolean>(true, 16, Boolean::class.javaObjectType)
    /**
     * Whether draw paints water walls on the DL and DR faces of a WaterTerrain floor.
     */
    var drawWaterL = false
    var drawWaterR = false
    /**
     * Four-entry flag arrays indexed like selectorBdry and fieldBoundary.
     */
    var drawGreenBdry = arrayOf(false, false, false, false)
    var drawRedBdry = arrayOf(false, false, false, false)
    var drawBlueBdry = arrayOf(false, false, false, false)
    var drawFieldBdry = arrayOf(false, false, false, false)
    /**
     * Every assignment, 0 included, calls changePositionSlightly with the assigned value;
     * TrambleAction writes it every frame and writes 0 when it ends.
     */
    var dz = 0f
    set(value) {
        field = value
        changePositionSlightly(value)
    }
    /**
     * True while the room is in its flattened visibility mode; drawForVisiblity(flag) sets it and
     * also changes bounds and viewHeight.
     */
    var drawForVisiblity = false
    /**
     * Y offset of the top surface. Property initializers run before the init block fills tiles, so
     * this starts at logicalZ alone until match or act recomputes it.
     */
    var topPosition = tiles.size*13 + logicalZ
    /**
     * Vertical spacing between stacked levels: 13 normally, the room view's tileZ in visibility
     * mode.
     */
    var tileZ = 13f
    /**
     * Colours used by drawWaterMask for boundaries and zone-of-control tints; drawUI sets its own
     * values inline on drawColor.
     */
    private var _waterColor = Color(1f, 1f, 1f, 0.7f)
    private var _zocAllyColor = Color(0f, 1f, 0f, 0.3f)
    private var _zocEnemyColor = Color(1f, 0f, 0f, 0.3f)
    private var _zocAllyAndEnemyColor = Color(1f, 1f, 0f, 0.5f)
    /**
     * baseColor holds this frame's ambient light plus actor alpha; drawColor is a scratch colour
     * rewritten before every batch.color assignment.
     */
    var baseColor = Color(1f, 1f, 1f, 1f)
    var drawColor = Color(1f, 1f, 1f, 1f)
    var uiColor = Color()

    /**
     * 0 means no tile shadow; 1..4 select tileShadow[shadowStep - 1].
     */
    var shadowStep = 0
    var aoLDraw = false
    var aoRDraw = false

    init {
        waterTile = Global.assets.viewUnitsMap[model.waterTileName + if (Settings.setting?.lowSetting == true) "_low" else ""]
        // Column height in view units is (hStep*13 - 1)/40; hStep 3 gives 38/40 = 0.95.
        viewHeight = (model.modelHeight.hStep* 13f - 1f)/40

        createView()
        // Bounds and the input listener are added only for walkable or pit floors.
        addListener()
    }

    /**
     * Runs match() first, then adds zMod to logicalZ of this floor and of its content, its
     * on-floor device, its item and the item's shadow, so everything standing on the tile moves
     * with it. deviceInFloor is not shifted here.
     */
    fun changePositionSlightly(zMod: Float) {
        match()
        logicalZ += zMod
        (model.content?.view as? ActorView)?.let {
            it.logicalZ += zMod
        }
        (model.deviceOnFloor?.view as? ActorView)?.let {
            it.logicalZ += zMod
        }
        (model.itemSlot?.itemModel?.view as? ItemView)?.let {
            it.logicalZ += zMod
        }
        (model.itemSlot?.itemModel?.view as? ItemView)?.let {
            (it.shadow)?.let { shadow ->
                shadow.logicalZ += zMod
            }
        }
    }

    /**
     * Recomputes the column height with init's formula, rebuilds the tile arrays and reattaches
     * perk effect actors. The listener is added again because its bounds depend on topHeight, and
     * positionChanged runs last to recheck whether a unit behind a wall must turn transparent.
     */
    fun heightChanged() {
        viewHeight = (model.modelHeight.hStep* 13f - 1f)/40
        createView()
        model.perks?.forEach {
            it.effectModels?.forEach { effect ->
                (effect.view as? ViewUnitActor)?.let { vuActor ->
                    vuActor.attach()
                }
            }
        }
        addListener()
        positionChanged()
    }

    /**
     * After the base update, a unit that has a back layer (vuBack) turns transparent when the
     * non-wall up-neighbour in the current room is less than 6 height steps above this floor. Up
     * floor at hStep 8 and this one at 3 give 5, so transparent; 9 against 3 gives 6, so opaque. A
     * lower neighbour gives a negative difference and also turns it transparent.
     */
    override fun positionChanged() {
        super.positionChanged()
        when (val view = model.content?.view) {
            is UnitView -> {
                if (view.vuBack != null) {
                    val upFloor = model.getFloorNearUp(Global.mc.currentRoom)
                    if (upFloor != null && !upFloor.isWall() && upFloor.modelHeight.hStep - model.modelHeight.hStep < 6) view.transparent = true
                    else view.transparent = false
                }
            }
        }
    }

    /**
     * Only delegates to updateViewUnits.
     */
    fun createView() {
        updateViewUnits()
    }

    /**
     * Rebuilds the four per-level arrays in lockstep, one entry each per tile name, so index i
     * means the same level in all of them. A level with no ornament name still adds null to
     * ornaments to keep that alignment, and the draw loops skip nulls through getOrNull(i)?. Tiles
     * come from viewUnitsMap, ornaments through assets.getVU.
     */
    fun updateViewUnits() {
        tiles?.clear()
        bdryInfoL.clear()
        bdryInfoR.clear()
        ornaments.clear()
        for (i in 0 until model.tileNames.size) {
            tiles.add(Global.assets.viewUnitsMap[model.tileNames[i]])
            model.ornamentsNames.getOrNull(i)?.let { ornamentName ->
                ornaments.add(Global.assets.getVU(ornamentName))
            } ?:run{
                ornaments.add(null)
            }
            bdryInfoL.add(false)
            bdryInfoR.add(false)
        }
    }

    /**
     * clearListeners runs first so repeated calls from init and heightChanged leave a single
     * listener. Floors that are neither walkable nor pits get no listener and no new bounds, so
     * they keep whatever bounds they had.
     */
    fun addListener() {
        clearListeners()
        if (model.isWalkable() || model.isPit()) {
            // Centre at the surface height in an 80x40 box; hit tests the diamond inscribed in it.
            setBounds(0f, ViewController.toZ(model.topHeight), 80f, 40f)

            val floorView = this
            addListener(object : InputListener() {
                override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    // In info mode a touch is consumed (returns true) without moving the cursor.
                    if (Global.infoMode) return true
                    // On non-desktop devices a touch moves the floor cursor unless UI focus,
                    // panning or rotation is in progress; desktop uses the enter/exit hover below
                    // instead.
                    if (Settings.deviceType != DEVICE_TYPE.DESKTOP) {
                        Global.vc.floorOnCursor
                        if (!Global.vc.uiFocus && !Global.vc.panning && !Global.vc.mousePanning && !Global.vc.rotating)
                            Global.vc.setFloorOnCursor(floorView, true)
                    }

                    return super.touchDown(event, x, y, pointer, button)
                }

                override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
                    if (Global.infoMode) return

                    super.touchUp(event, x, y, pointer, button)
                    // Release applies the same guarded cursor update as touchDown.
                    if (Settings.deviceType != DEVICE_TYPE.DESKTOP) {
                        if (!Global.vc.uiFocus && !Global.vc.panning && !Global.vc.mousePanning && !Global.vc.rotating)
                            Global.vc.setFloorOnCursor(floorView, true)
                    }
                }

                override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    if (Global.infoMode) return

                    super.enter(event, x, y, pointer, fromActor)
                    // Hover moves the cursor only while the camera is idle and the pie menu is
                    // closed.
                    if (!Global.vc.panning && !Global.vc.mousePanning && !Global.vc.rotating) {
                        if (Global.hud?.pieMenu?.isOpened == true) return
                        val prevFloor = Global.vc.floorOnCursor
                        // libGDX sends pointer -1 for enter/exit caused by mouse movement, so only
                        // real mouse hover moves the cursor here.
                        if (!Global.vc.uiFocus && pointer == -1) {
                            Global.vc.setFloorOnCursor(floorView)

                            //hide controller cursor if moved with mouse
                            if (!ViewController.useController) {
                                Global.vc.stickCursor.isVisible = false
                                Global.vc.analogueMouseCursor.isVisible = false
                            }

                            // prevFloor was read before setFloorOnCursor replaced it, so the game
                            // state manager gets both the old and the new floor model.
                            Global.gsm?.onCursorOnTileChanged(prevFloor?.model, model)
                        }
                    }
                }

                override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    if (Global.infoMode) return

                    super.exit(event, x, y, pointer, toActor)
                    // A mouse leaving the tile clears the tooltip, the floor cursor and the unit
                    // under the cursor.
                    if (!Global.vc.uiFocus && pointer == -1) {
                        TooltipManager.releaseTooltip()
                        Global.vc.setFloorOnCursor(null)
                        Global.vc.unitOnCursor = null
                    }
                }
            })
        }
    }

    /**
     * Re-syncs each object placed on this floor: content, both devices and the item, then lines
     * the item's shadow up with this floor.
     */
    fun matchChildren() {
        val content = model.content
        if (content != null) {
            content.matchView()
        }
        val deviceOnFloor = model.deviceOnFloor
        if (deviceOnFloor != null) {
            deviceOnFloor.matchView()
        }
        val deviceInFloor = model.deviceInFloor
        if (deviceInFloor != null) {
            deviceInFloor.matchView()
        }

        val itemModel = model.itemSlot?.itemModel
        if (itemModel != null) {
            itemModel.matchView()
            (itemModel.view as? ItemView)?.let {
                it.matchShadow(this)
            }
        }
    }

    /**
     * Normal mode: tiles.size*13 + logicalZ. Visibility mode: logicalZ + (tiles.size -
     * 1)*roomTileZ + 13. With 4 tiles and room tileZ 0 that is logicalZ + 52 against logicalZ +
     * 13, the stack collapsed to one level. Both values are set before super.match() and
     * matchChildren, so the children see current ones.
     */
    override fun match() {
        topPosition = if (drawForVisiblity) logicalZ + (tiles.size - 1)*(Global.vc.currentRoomView?.tileZ ?: 13f) + 13
        else {
            tiles.size * 13 + logicalZ
        }

        // With no room view, visibility mode falls back to tileZ 0, which draw treats as the
        // collapsed single-level case.
        tileZ = if (drawForVisiblity) Global.vc.currentRoomView?.tileZ ?: 0f else 13f
        // Perk effect actors are reattached and the zone-of-control perk view refreshed on every
        // match.
        model.perks?.forEach { perk ->
            perk.effectModels?.forEach { model ->
                (model.view as? ViewUnitActor)?.let { vuActor ->
                    vuActor.attach()
                }
            }
        }
        model.updateZoCPerkView()
        super.match()

        matchChildren()
    }

    /**
     * Mask pass for water. Water pits draw the mask sprite and then every level with a green tint
     * shader, after which the water-terrain sprite and the boundary and zone-of-control overlays
     * follow. Unlike drawUI, all three boundary colours share _waterColor here. The method ends
     * with the batch colour white.
     */
    fun drawWaterMask(batch: Batch, parentAlpha: Float) {
        if (model.pitType == FloorModel.EPitType.WaterPit) {
            waterMask?.draw(batch, stateTime, dir, 0, x, y, 0f)

            for(i in 0 until tiles.size) {
                drawColor.set(0f, 1f, 0f, 1f)
                // The tint shader is set per level and cleared after each one, so the terrain
                // sprite and overlays after the loop draw without it.
                ShaderLoader.setTintShader(batch, 1024f, 1024f, drawColor)

                tiles.getOrNull(i)?.draw(batch, stateTime, dir, 0, x, y +  i*tileZ, 0f)
                (tiles.getOrNull(i) as? TextureRegionViewUnit)?.drawBdry(batch, parentAlpha, dir, x, y + i*tileZ, 0f, bdryInfoL[i], bdryInfoR[i])

                batch.shader = null
            }
        }

        // Snow and puddles have no sprite in this pass; water terrain sits 7 units lower in
        // visibility mode.
        if (model.waterTerrain !is SnowTerrain && model.waterTerrain !is WaterPuddleTerrain) {
            val vu = (model.waterTerrain?.view as? ViewUnitActor)?.vu
            vu?.draw(
                batch,
                stateTime,
                dir,
                0,
                x,
                y + topPosition - if (drawForVisiblity && model.waterTerrain is WaterTerrain) 7f else 0f,
                0f
            )
        }

        // Overlays are skipped while the UI is hidden or the room is rotating.
        if (!Global.hideUI && Global.vc.currentRoomView?.rotating != true) {
            batch.color = _waterColor
            for(i in 0 .. 3) {
                if (drawGreenBdry[i]) selectorBdry[i]!!.draw(batch, 0f, Dir.DL, 0, x, y + topPosition + 2f, 0f)
            }

            for(i in 0 .. 3) {
                if (drawBlueBdry[i]) selectorBdry[i]!!.draw(batch, 0f, Dir.DL, 0, x, y + topPosition + 2f, 0f)
            }

            for(i in 0 .. 3) {
                if (drawRedBdry[i]) selectorBdry[i]!!.draw(batch, 0f, Dir.DL, 0, x, y + topPosition + 2f, 0f)
            }

            // Only in Battle and while Global.cm.cmRunning is false. A highlighted zone replaces
            // both plain tints; ranged zones show only when the floor is under the cursor or in
            // visibility mode. Both sides use the ally sprite and differ only by colour.
            if (!Global.cm.cmRunning && Global.mc.metaState == EMetaState.Battle) {
                if (highlightAllyZOC || highlightEnemyZOC) {
                    batch.color = _zocAllyAndEnemyColor
                    selector_zoc_ally.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
                }
                else {
                    if (hasAllyZOC || (hasAllyRangedZOC && (onCursor || drawForVisiblity))) {
                        batch.color = _zocAllyColor
                        selector_zoc_ally.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
                    }

                    if (hasEnemyZOC || (hasEnemyRangedZOC && (onCursor || drawForVisiblity))) {
                        batch.color = _zocEnemyColor
                        selector_zoc_ally.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
                    }
                }
            }
        }

        batch.color = Color.WHITE
    }

    /**
     * The low setting tints everything with the room's water colour, otherwise white. A water pit
     * under a bridge shows the bottomless water only on normal settings; a pit without a bridge
     * shows waterTile at the base. Surface water then depends on the terrain type, and puddles
     * draw nothing here because draw paints them itself.
     */
    fun drawWater(batch: Batch, stateTime: Float, parentAlpha: Float) {
        batch.color = if (Settings.setting?.lowSetting != true) Color.WHITE
        else Global.mc.currentRoom?.waterColor ?: Color.WHITE
        if (model.pitType == FloorModel.EPitType.WaterPit) {
            if (model.isBridge()) {
                if (Settings.setting?.lowSetting != true) {
                    waterBottomlessTile!!.draw(batch, stateTime, dir, 0, x, y, 0f)
                }
            }
            else {
                waterTile?.draw(batch, stateTime, dir, 0, x, y, 0f)
            }
        }

        // FrozenPuddleTerrain is tested before IceTerrain, so a frozen puddle takes its own
        // branch, 5 units lower, even if it is also an IceTerrain.
        if (model.waterTerrain is WaterTerrain) {
            waterTile?.draw(
                batch,
                stateTime,
                dir,
                0,
                x,
                y + topPosition - if (drawForVisiblity) 6f else 0f,
                0f
            )
        }
        else if (model.waterTerrain is WaterPuddleTerrain) {

        }
        else if (model.waterTerrain is FrozenPuddleTerrain) frozenPuddleTile!!.draw(batch, stateTime, dir, 0, x, y + topPosition - 5f, 0f)
        else if (model.waterTerrain is IceTerrain) iceTile!!.draw(batch, stateTime, dir, 0, x, y + topPosition, 0f)

    }

    /**
     * Second pass over the same water and ice positions with highlight art: room water colour on
     * the low setting, otherwise white at 0.45 alpha. The 6-unit visibility offset matches
     * drawWater so the highlight lands on the water.
     */
    fun drawWaterHighlight(batch: Batch, stateTime: Float, parentAlpha: Float) {
        //draw water highlight
        batch.color = if (Settings.setting?.lowSetting == true) Global.mc.currentRoom?.waterColor ?: Color.WHITE
        else waterHighlightColor
        if (model.waterTerrain is WaterTerrain) {
            waterTileHightlight?.draw(
                batch,
                stateTime,
                dir,
                0,
                x,
                y + topPosition - if (drawForVisiblity) 6f else 0f,
                0f
            )
        }
        else if (model.waterTerrain is IceTerrain) iceTileHightlight!!.draw(batch, stateTime, dir, 0, x, y + topPosition, 0f)
        batch.color = Color.WHITE
    }

    /**
     * Each frame: advances the splash frame, keeps topPosition and tileZ in step with the current
     * mode, and acts the terrain and water-terrain views.
     */
    override fun act(delta: Float) {
        super.act(delta)

        if (setRainSplash) {
            // Frame = floor(stateTime / animationDuration) mod 3; a duration of 0.5 and stateTime
            // 2.6 give 5 mod 3 = 2, so the three splash frames rotate once per animation period.
            // Under the low setting the index stays where it was.
            if (!model.noWaterSplash) {
                //change rainSplashTile indexes every animation period
                if (Settings.setting?.lowSetting != true) splashIndex = (stateTime/rainSplashTiles[0]!!.animationDuration).toInt() % 3
            }
        }

        // In visibility mode match recomputes the values only while the room view's visiblityMod
        // is positive; otherwise the normal values are written back every frame, overriding any
        // other change to them.
        if (drawForVisiblity) {
            if ((Global.vc.currentRoomView?.visiblityMod ?: 0f) > 0f) match()
        }
        else {
            topPosition = tiles.size*13 + logicalZ
            tileZ = 13f
        }

        //act terrain actors
        (model.terrain?.view as? Actor)?.act(delta)
        (model.waterTerrain?.view as? Actor)?.act(delta)
    }

    /**
     * Entering flattens non-wall floors: viewHeight 0.325 and a hit centre at toZ(0.5) whatever
     * the real height. Leaving restores both from the model with init's formula. Walls keep their
     * height and bounds either way. match runs at the end in both cases, twice when leaving, to
     * recompute topPosition and tileZ.
     */
    fun drawForVisiblity(flag: Boolean) {
        drawForVisiblity = flag
        if (flag) {
            if (!model.isWall()) {
                viewHeight = 0.325f
                setBounds(0f, ViewController.toZ(0.5f), 80f, 40f)
            }
        }
        else {
            if (!model.isWall()) {
                viewHeight = (model.modelHeight.hStep* 13f - 1f)/40
                setBounds(0f, ViewController.toZ(model.topHeight), 80f, 40f)
            }
            match()
        }
        match()
    }

    /**
     * Draws a compact preview at caller-given x, y rather than at the actor's own position: the
     * top level, then terrain and water overlays 14 above it, the splash and the perk effects. It
     * needs at least one tile, since an empty array makes tiles.size - 1 equal -1. Frozen puddles
     * use iceTile here, unlike drawWater.
     */
    fun drawForInfo(x: Float, y: Float, batch: Batch) {
        tiles[tiles.size - 1]?.draw(batch, stateTime, dir, 0, x, y, 0f)
        if (model.terrain != null) (model.terrain?.view as? TerrainView)?.draw(batch, x, y + 14)
        if (model.waterTerrain is SnowTerrain) {
            (model.waterTerrain?.view as? TerrainView)?.draw(batch, x, y + 14)
        }
        else {
            // Water overlays at 65% opacity so the tile shows through.
            drawColor.set(1f, 1f, 1f, 0.65f)
            batch.color = drawColor
            if (model.waterTerrain is WaterTerrain) waterTile?.draw(batch, stateTime, dir, 0, x, y + 14, 0f)
            else if (model.waterTerrain is WaterPuddleTerrain) waterPuddleTile!!.draw(batch, stateTime, dir, 0, x, y + 14, 0f)
            else if (model.waterTerrain is FrozenPuddleTerrain) iceTile!!.draw(batch, stateTime, dir, 0, x, y + 14, 0f)
            else if (model.waterTerrain is IceTerrain) iceTile!!.draw(batch, stateTime, dir, 0, x, y + 14, 0f)
            batch.color = Color.WHITE
        }

        if (setRainSplash) {
            if (!model.noWaterSplash) {
                if (Settings.setting?.lowSetting != true) {
                    batch.color = splashColor
                    rainSplashTiles[splashIndex]!!.draw(
                        batch,
                        stateTime,
                        dir,
                        0,
                        x,
                        y + 14,
                        0f
                    )
                    batch.color = Color.WHITE
                }
            }
        }

        // Each effect is drawn in its own model colour, then the colour goes back to white.
        model?.perks?.forEach { perk ->
            perk.effectModels?.forEach { model ->
                val vfxActor = model.view as? VFXActor
                batch.color = model.color
                vfxActor?.draw(batch, x, y + 14)

                batch.color = Color.WHITE
            }
        }
    }

    /**
     * Single-colour pass of the surface only: top level and snow under a green tint shader, which
     * is cleared at the end. The size check guards an empty stack, but snow still draws.
     */
    fun drawTopTile(batch: Batch) {
        drawColor.set(0f, 1f, 0f, 1f)
        ShaderLoader.setTintShader(batch, 1024f, 1024f, drawColor)

        if (tiles.size > 0) tiles[tiles.size - 1]?.draw(batch, stateTime, dir, 0, x, y + (tiles.size - 1)*tileZ, 0f)
        if (model.waterTerrain is SnowTerrain) {
            (model.waterTerrain?.view as? TerrainView)?.draw(batch, x, y + topPosition)
        }

        batch.shader = null
    }

    /**
     * Draw order: pit base, level stack, ornaments with water or ice walls, surface terrain with
     * snow or puddle, ambient occlusion and tile shadow, inline water on the low setting, rain
     * splash, then the UI overlays. Each step sets batch.color itself, and the method ends on
     * white.
     */
    override fun draw(batch: Batch, parentAlpha: Float) {
        // Ambient RGB with the actor's alpha; later steps reuse baseColor.a so a fading actor
        // fades the whole floor.
        baseColor.set(RoomView.ambientLight.r, RoomView.ambientLight.g, RoomView.ambientLight.b, color.a)
        when (model.pitType) {
            FloorModel.EPitType.SpikePit -> {
                if (model.isBridge()) {
                    // A bridge over a spike pit darkens the pit by 0.3 per channel.
                    drawColor.set(baseColor.r - 0.3f, baseColor.g - 0.3f, baseColor.b - 0.3f, 1f)
                    batch.color = drawColor
                }
                else {
                    drawColor.set(baseColor.r, baseColor.g, baseColor.b, 1f)
                    batch.color = drawColor
                }
                pitTile!!.draw(batch, stateTime, dir, 0, x, y, 0f)
            }

            FloorModel.EPitType.WaterPit -> {
                // Bridge over water: black base, and on the low setting the water tile is drawn
                // over it here as well.
                if (model.isBridge()) {
                    batch.color = Color.BLACK
                    thinWhiteTile!!.draw(batch, stateTime, dir, 0, x, y, 0f)

                    if (Settings.setting?.lowSetting == true) {
                        batch.color = Global.mc.currentRoom?.waterColor ?: Color.WHITE
                        waterTile?.draw(batch, stateTime, dir, 0, x, y, 0f)
                    }
                }
                else {
                    drawColor.set(0.1f, 0.15f, 0.2f, 1f)
                    batch.color = drawColor
                    thinWhiteTile!!.draw(batch, stateTime, dir, 0, x, y, 0f)
                }
            }

            else -> {

            }
        }

        // nearFloorHeight (0 with no neighbour) splits walls into the part beside the neighbour
        // and the exposed part above. x0 = 15 - 2*bottomHeight.hStep is where the exposed part's
        // shade counts down from: bottomHeight.hStep 2 gives x0 11, so level 9 adds hStepMod*(11 -
        // 9) = 0.25, darker than level 8 at 0.375.
        val nearFloorHeight = model.nearFloorHeight?.hStep ?: 0
        val x0 = 15 - model.bottomHeight.hStep * 2
        // Walls and upper floors shade the lower nearFloorHeight levels upward by level and the
        // rest downward from x0; i < tiles.size guards a neighbour taller than this stack.
        if (model.isWall() || model.isUpperFloor) {
            for(i in 0 until nearFloorHeight) {
                if (i < tiles.size) {
                    drawColor.set(
                        baseColor.r*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.g*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.b*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.a
                    )
                    batch.color = drawColor
                    tiles.getOrNull(i)?.draw(batch, stateTime, dir, 0, x, y + i*tileZ, 0f)
                    (tiles.getOrNull(i) as? TextureRegionViewUnit)?.drawBdry(batch, parentAlpha, dir, x, y + i*tileZ, 0f, bdryInfoL[i], bdryInfoR[i])
                }
            }

            for (i in nearFloorHeight until tiles.size) {
                drawColor.set(
                    baseColor.r*baseMod + hStepMod*(x0 - i) + model.pos.zz.hStep*hStepMod,
                    baseColor.g*baseMod + hStepMod*(x0 - i) + model.pos.zz.hStep*hStepMod,
                    baseColor.b*baseMod + hStepMod*(x0 - i) + model.pos.zz.hStep*hStepMod,
                    baseColor.a
                )
                batch.color = drawColor
                tiles.getOrNull(i)?.draw(batch, stateTime, dir, 0, x, y + i*tileZ, 0f)
                (tiles.getOrNull(i) as? TextureRegionViewUnit)?.drawBdry(batch, parentAlpha, dir, x, y + i*tileZ, 0f, bdryInfoL[i], bdryInfoR[i])
            }
        }
        else {
            // With tileZ below 1 every level would land at nearly the same y, so only the top
            // level is drawn, in the top level's shade.
            if (tileZ < 1f) {
                // flattened view: only the top tile
                val i = tiles.size - 1
                drawColor.set(
                    baseColor.r*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                    baseColor.g*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                    baseColor.b*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                    baseColor.a
                )
                batch.color = drawColor
                tiles.getOrNull(i)?.draw(batch, stateTime, dir, 0, x, y + i*tileZ, 0f)
                (tiles.getOrNull(i) as? TextureRegionViewUnit)?.drawBdry(batch, parentAlpha, dir, x, y + i*tileZ, 0f, bdryInfoL[i], bdryInfoR[i])
            }
            else {
                for(i in 0 until tiles.size) {
                    drawColor.set(
                        baseColor.r*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.g*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.b*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.a
                    )
                    batch.color = drawColor
                    tiles.getOrNull(i)?.draw(batch, stateTime, dir, 0, x, y + i*tileZ, 0f)
                    (tiles.getOrNull(i) as? TextureRegionViewUnit)?.drawBdry(batch, parentAlpha, dir, x, y + i*tileZ, 0f, bdryInfoL[i], bdryInfoR[i])
                }
            }
        }

        // Ornaments and water or ice walls are skipped in visibility mode; ornaments use the same
        // shading split as the levels they sit on.
        if (!drawForVisiblity) {
            if (!model.isWall() && !model.isUpperFloor) {
                for (i in 0 until tiles.size) {
                    drawColor.set(
                        baseColor.r*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.g*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.b*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.a
                    )
                    batch.color = drawColor
                    ornaments.getOrNull(i)?.draw(batch, stateTime, dir, 0, x, y + i * tileZ, 0f)
                }
            }
            else {
                for(i in 0 until nearFloorHeight) {
                    drawColor.set(
                        baseColor.r*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.g*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.b*baseMod + hStepMod*i + model.pos.zz.hStep*hStepMod,
                        baseColor.a
                    )
                    batch.color = drawColor
                    ornaments.getOrNull(i)?.draw(batch, stateTime, dir, 0, x, y + i*tileZ, 0f)
                }

                for(i in nearFloorHeight until tiles.size) {
                    drawColor.set(
                        baseColor.r*baseMod + hStepMod*(x0 - i) + model.pos.zz.hStep*hStepMod,
                        baseColor.g*baseMod + hStepMod*(x0 - i) + model.pos.zz.hStep*hStepMod,
                        baseColor.b*baseMod + hStepMod*(x0 - i) + model.pos.zz.hStep*hStepMod,
                        baseColor.a
                    )
                    batch.color = drawColor
                    ornaments.getOrNull(i)?.draw(batch, stateTime, dir, 0, x, y + i*tileZ, 0f)
                }
            }

            // Water walls cover the levels from RoomGenerator.bottomHeightStep up, 6 above each
            // level, on the DL and/or DR face according to drawWaterL and drawWaterR. Ice walls
            // are drawn on every such level without those flags and with animation time 0.
            if (model.waterTerrain is WaterTerrain) {
                for(i in RoomGenerator.bottomHeightStep until tiles.size) {
                    if (drawWaterL) {
                        batch.color = Global.mc.currentRoom?.waterColor ?: Color.WHITE
                        waterWallTile?.draw(
                            batch,
                            stateTime,
                            Dir.DL,
                            0,
                            x,
                            y + i*tileZ + 6,
                            0f
                        )
                    }

                    if (drawWaterR) {
                        batch.color = Global.mc.currentRoom?.waterColor ?: Color.WHITE
                        waterWallTile?.draw(
                            batch,
                            stateTime,
                            Dir.DR,
                            0,
                            x,
                            y + i*tileZ + 6,
                            0f
                        )
                    }
                }
            }
            else if (model.waterTerrain is IceTerrain && model.waterTerrain !is FrozenPuddleTerrain) {
                for(i in RoomGenerator.bottomHeightStep until tiles.size) {
                    batch.color = Global.mc.currentRoom?.waterColor ?: Color.WHITE
                    iceWallTile?.draw(
                        batch,
                        0f,
                        dir,
                        0,
                        x,
                        y + i*tileZ + 6,
                        0f
                    )
                }
            }
        }

        // Surface decoration takes the top level's shade and its boundary flags; the size check
        // keeps bdryInfoL and bdryInfoR from being read at index -1.
        if (tiles.size > 0) {
            //draw terrain/decor on top
            if(model.terrain != null) {
                (model.terrain?.view as? TerrainView)?.let {
                    drawColor.set(
                        baseColor.r*baseMod + (tiles.size - 1)*hStepMod + model.pos.zz.hStep*hStepMod,
                        baseColor.g*baseMod + (tiles.size - 1)*hStepMod + model.pos.zz.hStep*hStepMod,
                        baseColor.b*baseMod + (tiles.size - 1)*hStepMod + model.pos.zz.hStep*hStepMod,
                        baseColor.a
                    )
                    batch.color = drawColor

                    it.draw(batch, x, y + topPosition)

                    (it.vu as? TextureRegionViewUnit)?.drawBdry(batch, parentAlpha, dir, x, y + topPosition, 0f, bdryInfoL[tiles.size - 1], bdryInfoR[tiles.size - 1])
                }
                batch.color = Color.WHITE
            }

            //draw snow
            if (model.waterTerrain is SnowTerrain) {
                (model.waterTerrain?.view as? TerrainView)?.let{
                    drawColor.set(
                        baseColor.r*baseMod + (tiles.size - 1)*hStepMod + model.pos.zz.hStep*hStepMod,
                        baseColor.g*baseMod + (tiles.size - 1)*hStepMod + model.pos.zz.hStep*hStepMod,
                        baseColor.b*baseMod + (tiles.size - 1)*hStepMod + model.pos.zz.hStep*hStepMod,
                        baseColor.a
                    )
                    batch.color = drawColor

                    it.draw(batch, x, y + topPosition)
                    (it.vu as? TextureRegionViewUnit)?.drawBdry(batch, parentAlpha, dir, x, y + topPosition, 0f, bdryInfoL[tiles.size - 1], bdryInfoR[tiles.size - 1])
                }
                batch.color = Color.WHITE
            }
            else if (model.waterTerrain is WaterPuddleTerrain) {
                // Puddles take the room's water colour at 60% of the floor alpha.
                drawColor.set(Global.mc.currentRoom?.waterColor ?: Color.WHITE)
                drawColor.set(drawColor.r, drawColor.g, drawColor.b, baseColor.a*0.6f)
                batch.color = drawColor
                waterPuddleTile!!.draw(batch, stateTime, dir, 0, x, y + topPosition, 0f)
                batch.color = Color.WHITE
            }
        }

        // Ambient occlusion and tile shadow only when the controller's visibility flag is off and
        // the surface is exposed: no neighbour height, or one equal to this floor's.
        if (!Global.vc.drawForVisiblity && ((model.nearFloorHeight == null || model.nearFloorHeight == model.modelHeight) == true)) {        //after all floor drawn
            //set alpha
            drawColor.set(1f, 1f, 1f, baseColor.a)
            batch.color = drawColor

            //shadow
            val grassOffset = if (model.waterTerrain is SnowTerrain) 1f else 0f
            // Snow raises both by 1 unit. Occlusion stays on unless the setting is explicitly
            // false, so a missing settings object keeps it on.
            if (Settings.setting?.drawAmbientOcclusion != false) {
                drawColor.set(1f, 1f, 1f, baseColor.a*0.5f)
                batch.color = drawColor
                if (aoLDraw) aos[0]!!.draw(batch, stateTime, dir, 0, x, y + (tiles.size - 1)*tileZ + grassOffset, 0f)
                if (aoRDraw) aos[1]!!.draw(batch, stateTime, dir, 0, x, y + (tiles.size - 1)*tileZ + grassOffset, 0f)

                drawColor.set(1f, 1f, 1f, baseColor.a*0.5f)
                batch.color = drawColor
                // shadowStep 0 gives getOrNull(-1), which is null, so no shadow is drawn.
                tileShadow.getOrNull(shadowStep - 1)?.draw(batch, stateTime, dir, 0, x, y + (tiles.size - 1)*tileZ + grassOffset, 0f)
            }
            batch.color = Color.WHITE
        }

        // On the low setting water is drawn within this pass, over the stack and the shadows.
        if (Settings.setting?.lowSetting == true) {
            batch.color = Color.WHITE
            drawWater(batch, stateTime, 0f)
            batch.color = Color.WHITE
        }

        //SPLASH
        if (setRainSplash) {
            if (!model.noWaterSplash) {
                // Splash alpha is 0.35 of the floor alpha, so a fading floor fades its splash too.
                drawColor.set(splashColor.r, splashColor.g, splashColor.b, baseColor.a*0.35f)
                batch.color = drawColor
                rainSplashTiles[splashIndex]!!.draw(batch, stateTime, dir, 0, x, y + topPosition, 0f)
                batch.color = Color.WHITE
            }
        }

        // UI overlays come last so the selectors sit above all floor art.
        drawUI(batch)
        batch.color = Color.WHITE
    }

    /**
     * With tint true a blue tint shader is set and most colour writes are skipped, so the
     * selectors draw as a flat silhouette; the shader is cleared at the end only in that case. The
     * attack-range and zone-of-control steps still set their colours, and the field boundary is
     * skipped entirely under tint.
     */
    fun drawUI(batch: Batch, tint: Boolean = false) {
        if (!Global.hideUI && Global.vc.currentRoomView?.rotating != true) {
            if (tint) ShaderLoader.setTintShader(batch, 1024f, 1024f, Color.BLUE)

            // uiColor is opaque over water and 0.55 alpha elsewhere.
            if (model.waterTerrain is WaterTerrain) uiColor.set(Color.WHITE)
            else uiColor.set(1f, 1f, 1f, 0.55f)

            // The variant with a hole is used when a move-range, attack-target or target selector
            // will also be drawn on this tile. The red is stronger over water, 0.3 alpha against
            // 0.2.
            if (inAttackRange) {
                if (model.waterTerrain is WaterTerrain) {
                    drawColor.set(1f, 0.3f, 0.3f, 0.3f)
                    batch.color = drawColor
                }
                else {
                    drawColor.set(1f, 0.3f, 0.3f, 0.2f)
                    batch.color = drawColor
                }

                if (inMoveRange || isAttackTarget || isTarget) selector_big_and_hole_big.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
                else selector_big.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
            }

            if (isSpawningPosition) {
                if (!tint) batch.setColor(1f, 1f, 1f, 1f)
                selector_spawn.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
            }

            if (isLateRange) {
                if (!tint) batch.color = uiColor
                selector_late_target.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
            }

            // At most one of these five selectors is drawn, the first match winning: attack
            // target, non-attack target, target, move range, range.
            if (isAttackTarget) {
                if (!tint) batch.color = uiColor
                selector_attack_target.draw(batch, stateTime, dir, 0, x, y + topPosition, 0f)
            }
            else if (isNonAttackTarget) {
                if (!tint) batch.color = uiColor
                selector_non_attack_target.draw(batch, stateTime, dir, 0, x, y + topPosition, 0f)
            }
            else if (isTarget) {
                if (!tint) batch.color = uiColor
                selector_target.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
            }
            else if (inMoveRange) {
                if (!tint) batch.color = uiColor
                selector_move_range.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
            }
            else if (inRange) {
                if (!tint) batch.color = uiColor
                selector_range.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
            }

            if (!Global.cm.cmRunning && Global.mc.metaState == EMetaState.Battle) {
                if (highlightAllyZOC || highlightEnemyZOC) {
                    // A highlighted zone of control pulses yellow at half of
                    // ViewController.flickerValue.
                    drawColor.set(1f, 1f, 0f, ViewController.flickerValue*0.5f)
                    batch.color = drawColor
                    selector_zoc_ally.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
                }
                else {
                    if (hasAllyZOC || (hasAllyRangedZOC && (onCursor || drawForVisiblity))) {
                        drawColor.set(0f, 1f, 0f, 0.3f)
                        batch.color = drawColor
                        selector_zoc_ally.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
                    }

                    if (hasEnemyZOC || (hasEnemyRangedZOC && (onCursor || drawForVisiblity))) {
                        drawColor.set(1f, 0f, 0f, 0.3f)
                        batch.color = drawColor
                        selector_zoc_ally.draw(batch, 0f, dir, 0, x, y + topPosition, 0f)
                    }
                }
            }

            batch.color = Color.WHITE

            for(i in 0 .. 3) {
                if (drawGreenBdry[i]) {
                    if (!tint) {
                        drawColor.set(0f, 1f, 0f, 0.6f)
                        batch.color = drawColor
                    }
                    selectorBdry[i]!!.draw(batch, 0f, Dir.DL, 0, x, y + topPosition + 2f, 0f)
                }
            }

            for(i in 0 .. 3) {
                if (drawBlueBdry[i]) {
                    if (!tint) {
                        drawColor.set(0f, 0f, 1f, 0.6f)
                        batch.color = drawColor
                    }
                    selectorBdry[i]!!.draw(batch, 0f, Dir.DL, 0, x, y + topPosition + 2f, 0f)
                }
            }

            for(i in 0 .. 3) {
                if (drawRedBdry[i]) {
                    if (!tint) {
                        drawColor.set(1f, 0f, 0f, 0.6f)
                        batch.color = drawColor
                    }
                    selectorBdry[i]!!.draw(batch, 0f, Dir.DL, 0, x, y + topPosition + 2f, 0f)
                }
            }

            // Field boundary only in the Battle or PrePareBattle state, flickering through
            // flickerValue5 and drawn 13 below topPosition.
            if (!tint && !Global.cm.cmRunning && (Global.mc.metaState == EMetaState.Battle || Global.mc.metaState == EMetaState.PrePareBattle)) {
                drawColor.set(1f, 1f, 1f, ViewController.flickerValue5)
                batch.color = drawColor
                for(i in 0 .. 3) {
                    if (drawFieldBdry[i]) fieldBoundary[i]!!.draw(batch, 0f, Dir.DL, 0, x, y + topPosition - 13f, 0f)
                }
            }

            batch.color = Color.WHITE

            if (hazardSelector != null) {
                if (!tint) batch.setColor(1f, 1f, 1f, 0.8f)
                hazardSelector?.draw(batch, 0f, dir, 0, x, y  + topPosition, 0f)
            }

            if (elementalSelector != null) {
                if (!tint) batch.setColor(1f, 1f, 1f, 0.4f)
                elementalSelector?.draw(batch, 0f, dir, 0, x, y  + topPosition, 0f)
            }

            // The cursor uses the current colour, which is white after the reset above unless the
            // hazard or elemental selector lowered its alpha.
            if (onCursor && !Global.vc.hideFloorCursor) {
                selector_cursor.draw(batch, 0f, dir, 0, x, y  + topPosition, 0f)
                batch.color = Color.WHITE
            }

            if (tint) batch.shader = null
        }
    }

    /**
     * Silhouette pass: a black tint shader covers the pit base, the whole stack and, outside
     * visibility mode, the ornaments. It then switches to green for the exposed top edge (thin
     * white tile 13 above the top level) and the surface terrain and snow. Colour and shader are
     * reset at the end.
     */
    fun drawTint(batch: Batch, color: Color) {
        ShaderLoader.setTintShader(batch, 1024f, 1024f, Color.BLACK)
        when (model.pitType) {
            FloorModel.EPitType.SpikePit -> {
                pitTile!!.draw(batch, stateTime, dir, 0, x, y, 0f)
            }

            FloorModel.EPitType.WaterPit -> {
                thinWhiteTile!!.draw(batch, stateTime, dir, 0, x, y, 0f)
            }

            else -> {

            }
        }

        for(i in 0 until tiles.size) {
            tiles.getOrNull(i)?.draw(batch, stateTime, dir, 0, x, y +  i*tileZ, 0f)
            (tiles.getOrNull(i) as? TextureRegionViewUnit)?.drawBdry(batch, 1f, dir, x, y + i*tileZ, 0f, bdryInfoL[i], bdryInfoR[i])
        }

        if (!drawForVisiblity) {
            for (i in 0 until tiles.size) {
                ornaments.getOrNull(i)?.draw(batch, stateTime, dir, 0, x, y + i * tileZ, 0f)
            }
        }

        ShaderLoader.setTintShader(batch, 1024f, 1024f, Color.GREEN)
        // The top edge appears only when the surface is exposed, the same test draw uses for
        // ambient occlusion.
        if (tiles.size > 0 && (model.nearFloorHeight == null || model.nearFloorHeight == model.modelHeight)) thinWhiteTile?.draw(batch, stateTime, dir, 0, x, y  + (tiles.size - 1)*tileZ + 13, 0f)

        if (tiles.size > 0) {
            //draw terrain/decor on top
            if(model.terrain != null) {
                (model.terrain?.view as? TerrainView)?.let {
                    it.draw(batch, x, y + topPosition)
                    (it.vu as? TextureRegionViewUnit)?.drawBdry(batch, 1f, dir, x, y + topPosition, 0f, bdryInfoL[tiles.size - 1], bdryInfoR[tiles.size - 1])
                }
            }

            //draw snow
            if (model.waterTerrain is SnowTerrain) {
                (model.waterTerrain?.view as? TerrainView)?.let{
                    it.draw(batch, x, y + topPosition)
                    (it.vu as? TextureRegionViewUnit)?.drawBdry(batch, 1f, dir, x, y + topPosition, 0f, bdryInfoL[tiles.size - 1], bdryInfoR[tiles.size - 1])
                }
            }
        }

        batch.color = Color.WHITE
        batch.shader = null
    }

    /**
     * Diamond test: |dx|/width + |dy|/height <= 0.5. For 80x40, a point 20 right and 10 up gives
     * 0.25 + 0.25 = 0.5, a hit; 30 right and 10 up gives 0.375 + 0.25 = 0.625, a miss. Returns
     * null when touchability is asked for and the actor is not enabled.
     */
    override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
        if (touchable && this.touchable !== Touchable.enabled) return null
        return if (abs(x - centerX)/width + abs(y - centerY)/height <= 0.5f) this
        else null
    }

    /**
     * The first two parameters are a centre, not a corner, and are stored in the centerX/centerY
     * that hit reads. sizeChanged fires only when width or height really changes; a change of
     * centre alone fires nothing.
     */
    override fun setBounds(centerX: Float, centerY: Float, width: Float, height: Float) {
        if (this.centerX != centerX || this.centerY != centerY) {
            this.centerX = centerX
            this.centerY = centerY
        }

        if (this.width != width || this.height != height) {
            this.width = width
            this.height = height
            sizeChanged()
        }
    }

    override fun showMessage(message: String, time: Float, color: Color) {
        // status_change_label_n counts messages in flight; it goes up now and down just before
        // removal, so overlapping messages rise higher.
        status_change_label_n++
        val table = Table()
        val label = Label(message, Global.assets.uiSkin, "pixel_outlined", color)

        label.isVisible = true
        label.pack()
        table.add(label).center()

        // Added hidden to hitUIGroup and shown after a 0.25 s delay.
        Global.vc.hitUIGroup.addActor(table)

        table.isVisible = false
        // Rise = n*8 + 6 over 0.1 s: 14 units for a lone message, 22 for a second one overlapping
        // it. It then holds for time seconds, fades over 0.1 s and is removed.
        table.addAction(Actions.delay(0.25f)
            .then(ExtActions.execute {
                // The position is read when the delay ends, not when the action is queued, so it
                // follows where the floor is at that moment.
                table.setPosition(x, y + topPosition)
                table.isVisible = true
            })
            .then(Actions.moveBy(0f, (status_change_label_n*8 + 6).toFloat(), 0.1f))
            .then(Actions.delay(time))
            .then(Actions.fadeOut(0.1f))
            .then(Actions.run { status_change_label_n-- })
            .then(Actions.removeActor())
        )
    }

    /**
     * Short vertical wobble applied through FloorView.dz; targets of any other type are left
     * unchanged.
     */
    class TrambleAction(duration: Float) : TemporalAction() {
        /**
         * Random phase in 0..2π so floors given the action together wobble out of step.
         */
        var initialTime = Randomizer.static.nextFloat()*2*Math.PI
        /**
         * r is the amplitude; d scales the frequency and lies between 0.5 and 1.3.
         */
        var r = 1.5f
        var d = Randomizer.static.nextFloatFromTo(0.5f, 1.3f)

        init {
            setDuration(duration)
        }

        override fun update(percent: Float) {
            (target as? FloorView)?.let {
                // percent runs 0..1, so percent*duration is elapsed seconds. With d between 0.5 and 1.3 the
                // angle grows 10 to 26 rad/s, about 1.6 to 4.1 Hz, with amplitude ±1.5.
                val dz = r*sin(initialTime + percent*duration*20*d)
                it.dz = dz.toFloat()
            }
        }

        /**
         * The final dz of 0 still goes through the setter, so changePositionSlightly runs once
         * more with 0.
         */
        override fun end() {
            super.end()
            (target as? FloorView)?.let {
                it.dz = 0f
            }
        }
    }

    /**
     * Scales the duration by ViewController.ffModifier, starts a TrambleAction on this floor and
     * quivers the camera for finalCrop.toInt() steps (random, 0..14) of time/finalCrop seconds
     * each, waiting delay milliseconds between steps. With duration 1, modifier 1 and finalCrop
     * 7.6 that is 7 steps of about 0.13 s. A finalCrop below 1 runs no quiver step, only the
     * wobble.
     */
    fun screenShake(initialRadius: Float, delay: Long = 8, duration: Float = 1f) {
        var time = duration*ViewController.ffModifier
        var finalCrop = Randomizer.static.nextFloat()*15

        // kotlinx delay suspends this coroutine between steps instead of blocking the thread.
        KtxAsync.launch(handler) {
            val prevIsCentered = Global.vc.isCentered
            // isCentered goes back to its saved value at the end, but isEnemyPhase is set to false
            // rather than to its earlier value.
            Global.vc.isCentered = false
            Global.vc.isEnemyPhase = true

            addAction(TrambleAction(time))
            var radius = initialRadius
            val delta = time/finalCrop
            repeat(finalCrop.toInt()) {
                // The X quiver centres on x, the Y quiver on logicalY.
                Global.vc.quiverCamera(Direction.X, x, radius, actionTime = delta)
                Global.vc.quiverCamera(Direction.Y, logicalY, radius, actionTime = delta)

                kotlinx.coroutines.delay(delay)
                // The radius shrinks by 0.78 per step: 1.0, 0.78, 0.61, 0.47. Once it would fall
                // below 0.05 it becomes 0.5 instead of going on toward zero.
                radius = run {
                    val rad = radius*0.78f
                    if (rad < 0.05f) 0.5f
                    else rad
                }
            }

            Global.vc.isCentered = prevIsCentered
            Global.vc.isEnemyPhase = false
        }
    }
}
