package com.jalnetor.game.managers

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.jalnetor.game.Global
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.DeviceView
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.ItemView
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.TerrainView
import com.jalnetor.game.view.UnitView

class ViewController {
    var currentRoomView: RoomView? = null
        private set
    private var drawForVisiblity = false

    fun resetRotation() {
        xxAxis = Dir.UR
        rePositionView()

        // The minimap and move-map windows are not refreshed in Town.
        if (Global.mc.env.metaState != Environment.EMetaState.Town) {
            Global.hud?.minimap?.setMap()
            Windows.moveMapWindow.setMap()
        }

        Global.gsm?.onCameraMoved()
    }

    fun setScreenRotation(modelDir: ModelDir, dir: Dir) {
        val dirFmDir = modelDir.toDir()
        // The axis is turned by the difference between the step values of dir and the model
        // direction's Dir, so facing dir is drawn where the model direction would otherwise
        // appear.
        val new = xxAxis.rotateCW90(dir.v - dirFmDir.v)

        // Each call overwrites the reserve with the axis in use just before it, so after two calls
        // restoreRotation returns to the first rotated axis, not the one before it.
        xxAxisReserve = xxAxis
        xxAxis = new

        rePositionView(new)

        // Re Draw
        Global.hud?.minimap?.setMap()
        Windows.moveMapWindow.setMap()
    }

    fun restoreRotation() {
        // The reserve is never cleared, so repeated calls reapply the same axis; nothing happens
        // only before the first setScreenRotation. Unlike resetRotation, this never calls
        // onCameraMoved.
        xxAxisReserve?.let {
            xxAxis = it
            rePositionView(xxAxisReserve!!)

            Global.hud?.minimap?.setMap()
            Windows.moveMapWindow.setMap()
        }
    }

    fun matchPosition(view: ActorView, newXXAxis: Dir = xxAxis) {
        val model = view.model ?: return

        val xx = model.pos.xx
        val yy = model.pos.yy
        view.dir = model.modelDir.toDir()
        view.x = toX(xx, yy, newXXAxis)
        view.logicalY = toY(xx, yy, newXXAxis)

        if (drawForVisiblity) {
            val modZ = currentRoomView?.visiblityMod ?: 0f

            if (view is TerrainView || view is DeviceView || view is ItemView || view is UnitView) {
                // Depth blends from the model height (modZ 1) to half a tile (modZ 0); with modZ
                // 0.25 and h 2 this gives 0.25*2 + 0.75*0.5 = 0.875 before toZ scaling.
                view.logicalZ = toZ(modZ * model.bottomHeight.h + (1 - modZ) * (0.5f))

                if (view is DeviceView) {

                } else if (view is UnitView) {
                    if (!view.model.isDead) {
                        // Living units drop by up to 8 as modZ falls to 0; dead units keep their
                        // Y.
                        view.logicalY -= 8f * (1 - modZ)
                    }
                }
            } else {
                // Other views scale their height toward 0 instead of toward half a tile.
                view.logicalZ = toZ(modZ * model.bottomHeight.h)
            }
        } else {
            view.logicalZ = toZ(model.bottomHeight)
        }
    }

    fun rePositionView(newXXAxis: Dir = xxAxis) {
        // updateInitialPoint gets the new axis explicitly because xxAxis still holds the old one
        // until the next line.
        updateInitialPoint(newXXAxis)
        xxAxis = newXXAxis

        // Reposition every actor view of the current room
        Global.mc.currentRoom?.view?.children?.forEach { actor ->
            val actorView = actor as ActorView

            // Views whose position is subordinated are skipped.
            if (!actorView.positionSubordinated) {
                actorView.match()
                actorView.positionChanged()
            }
        }

        // Walls are refreshed after repositioning, since visibility depends on the new axis.
        hideWalls()
        checkWaterWallToDraw()
        checkBoundaryToDraw()

        Global.vc.currentRoomView?.setTileShadows()
        setAnalogueCursor()

        // HUD, compass and tip updates only run in game.
        if (InputManager.inGame) {
            Global.gsm?.update()

            Global.hud?.compass?.setRotation(newXXAxis)

            TutorialManager.onViewChanged()
            InGameTipManager.onViewChanged()
        }
    }

    /**
     * Hides every wall, including doors, whatever their direction.
     */
    fun hideAllWalls() {
        Global.mc.currentRoom?.view?.children?.forEach { it ->
            if (it is FloorView) {
                if (it.model.isWall) {
                    val view = it
                    view.isVisible = false

                    var view1 = it.model.content?.view
                    if (view1 is ActorView) {
                        (view1 as ActorView).isVisible = false
                    }
                }
            }
        }
    }

    fun hideWallsInRotateAction(cw: Boolean, rotDegree: Float) {
        Global.mc.currentRoom?.view?.children?.forEach { it ->
            if (it is FloorView) {
                // Alpha and visibility are reset on every call so fades from the previous step do
                // not carry over.
                it.color.a = 1f
                it.model.content?.view.let { if (it is ActorView) (it as ActorView).color else null }?.let {
                    it.a = 1f
                }
                it.isVisible = true
                it.model.content?.view.let { if (it is ActorView) (it as ActorView) else null }?.let {
                    it.isVisible = true
                }

                if (drawForVisiblity) {
                    if (it.model.isWall) {
                        it.isVisible = false

                        var view1 = it.model.content?.view
                        if (view1 is ActorView) {
                            (view1 as ActorView).isVisible = false
                        }
                    }
                } else {
                    // Doors skip all fading and stay fully shown after the reset above.
                    if (it.model.isWall && !it.model.isDoor) {
                        if (it.model.wallType == FloorModel.EWallType.Corner) {
                            if (it.dir == Dir.DR) {
                                // Corner walls facing DR fade out over the first 45 degrees and
                                // back in over the second; at 30 or 60 degrees alpha is
                                // (45-30)/45, about 0.33.
                                if (rotDegree < 45f) {
                                    it.color.a = (45f - rotDegree) / 45f
                                    var a = it.color.a
                                    it.model.content?.view.let { if (it is ActorView) (it as ActorView).color else null }?.let {
                                        it.a = a
                                    }
                                } else {
                                    it.color.a = (rotDegree - 45f) / 45f
                                    var a = it.color.a
                                    it.model.content?.view.let { if (it is ActorView) (it as ActorView).color else null }?.let {
                                        it.a = a
                                    }
                                }
                            } else {
                                it.isVisible = false

                                var view = it.model.content?.view
                                if (view is ActorView) {
                                    (view as ActorView).isVisible = false
                                }
                            }
                        } else {
                            // Clockwise turns fade DR walls out in the first half and DL walls in
                            // during the second; counter-clockwise swaps DR and DL.
                            if (rotDegree < 45f && (it.dir == Dir.DR && cw || it.dir == Dir.DL && !cw)) {
                                it.color.a = (45f - rotDegree) / 45f
                                var a = it.color.a
                                it.model.content?.view.let { if (it is ActorView) (it as ActorView).color else null }?.let {
                                    it.a = a
                                }
                            } else if (rotDegree >= 45f && (it.dir == Dir.DL && cw || it.dir == Dir.DR && !cw)) {
                                it.color.a = (rotDegree - 45f) / 45f
                                var a = it.color.a
                                it.model.content?.view.let { if (it is ActorView) (it as ActorView).color else null }?.let {
                                    it.a = a
                                }
                            } else {
                                // Walls outside the fading pair stay hidden unless they face DR or
                                // DL, which stay fully shown.
                                if (it.dir != Dir.DR && it.dir != Dir.DL) {
                                    it.isVisible = false

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        (view as ActorView).isVisible = false
                                    }
                                } else {
                                    it.isVisible = true

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        (view as ActorView).isVisible = true
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun hideWalls() {
        Global.mc.currentRoom?.view?.children?.forEach { it ->
            if (it is FloorView) {
                // Resets any alpha left by hideWallsInRotateAction; visibility is not reset here.
                it.color.a = 1f
                it.model.content?.view.let { if (it is ActorView) (it as ActorView).color else null }?.let {
                    it.a = 1f
                }

                if (drawForVisiblity) {
                    if (it.model.isWall) {
                        it.isVisible = false

                        var view = it.model.content?.view
                        if (view is ActorView) {
                            (view as ActorView).isVisible = false
                        }
                    }
                } else {
                    if (it.model.isWall)
                        if (it.model.isDoor) {
                            if (it.model.wallType == FloorModel.EWallType.Corner) {
                                // Door corners are shown only when facing UR, other corners only
                                // when facing DR.
                                if (it.dir == Dir.UR) {
                                    it.isVisible = true

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        (view as ActorView).isVisible = true
                                    }
                                } else {
                                    it.isVisible = false

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        (view as ActorView).isVisible = false
                                    }
                                }
                            } else {
                                // Non-corner doors facing UL or UR turn transparent instead of
                                // hidden, and their isVisible is never changed here.
                                if (it.dir == Dir.UL || it.dir == Dir.UR) {
                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        (view as ActorView).setTransparent(true)
                                    }
                                } else {
                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        (view as ActorView).setTransparent(false)
                                    }
                                }
                            }
                        } else {
                            if (it.model.wallType == FloorModel.EWallType.Corner) {
                                if (it.dir == Dir.DR) {
                                    it.isVisible = true

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        (view as ActorView).isVisible = true
                                    }
                                } else {
                                    it.isVisible = false

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        (view as ActorView).isVisible = false
                                    }
                                }
                            } else {
                                if (it.dir == Dir.UL || it.dir == Dir.UR) {
                                    it.isVisible = false

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        (view as ActorView).isVisible = false
                                    }
                                } else {
                                    it.isVisible = true

                                    var view = it.model.content?.view
                                    if (view is ActorView) {
                                        (view as ActorView).isVisible = true
                                    }
                                }
                            }
                        }

                }

            }
        }
    }

    /**
     * Both stages are lateinit, so this throws if they were never assigned.
     */
    fun dispose() {
        ui_stage.dispose()
        stage.dispose()
    }

    var brightnessColor: Color = Color()
    private var brightnessValue: Float = 0f
    private var ambientColor = Vector3(.6f, .6f, .6f)
    private lateinit var stage: MyStage
    private lateinit var ui_stage: MyControllerMenuStage

    fun setBrightness(value: Float = brightnessValue) {
        brightnessValue = value

        // Each channel is ambient plus half the brightness, with alpha equal to brightness;
        // ambient 0.6 and brightness 0.4 give 0.8 per channel. libGDX Color.set clamps values
        // above 1.
        brightnessColor.set(
                ambientColor.x + brightnessValue * 0.5f, ambientColor.y + brightnessValue * 0.5f,
                ambientColor.z + 0.5f * brightnessValue, brightnessValue)

        LightingManager.setAmbientColor(brightnessColor)
    }

    fun setBrightness(value: Float, duration: Float): Action? {
        // Returns null and queues nothing when brightness already equals value exactly; otherwise
        // stage must be initialized.
        return if (brightnessValue == value) null else BrightnessAction(value, duration).also { stage.addAction(it) }
    }

    fun setAmbient(r: Float, g: Float, b: Float) {
        // Ambient updates leave brightnessColor unchanged until the next setBrightness call.
        if (ambientColor.x != r || ambientColor.y != g || ambientColor.z != b) {
            ambientColor.x = r
            ambientColor.y = g
            ambientColor.z = b

            LightingManager.setAmbientColor(
                    Color(
                            ambientColor.x + brightnessValue * 0.5f, ambientColor.y + brightnessValue * 0.5f,
                            ambientColor.z + 0.5f * brightnessValue, brightnessValue))
        }
    }

    class BrightnessAction(value: Float, maxTime: Float) : TemporalAction(maxTime, Interpolation.exp5Out) {

        private var prevValue: Float = 0.toFloat()
        private val nextValue: Float = value

        override fun begin() {
            // The start value is read when the action begins, not when it is created, so queued
            // actions start from wherever the last one ended.
            prevValue = Global.vc.brightnessValue
        }

        override fun update(percent: Float) {
            // brightnessValue is written first because setBrightness() uses it as its default
            // argument.
            Global.vc.brightnessValue = prevValue + (nextValue - prevValue) * percent

            Global.vc.setBrightness()
        }
    }

    companion object {
        private var xxAxisReserve: Dir? = null
        /**
         * Shared by all instances; toX and toY default to it.
         */
        var xxAxis: Dir = Dir.UR
            private set

        // Convert the logical coordinate to the viewer's screen coordinate based on the direction of viewer
        fun toX(xx: Int, yy: Int, xxAxis: Dir = ViewController.xxAxis): Float {
            // Tiles are half a tile wide per step and a quarter tall, giving a 2:1 view; with
            // tileSize 64, xx 3 and yy 1 give x 128 and y 32. xRev and yRev mirror the axes.
            return (xx + yy) * (World.tileSize / 2) *
                    (if (xxAxis.xRev) -1 else 1)
        }

        fun toX(xx: Float, yy: Float, xxAxis: Dir = ViewController.xxAxis): Float {
            return ((xx + yy) * (World.tileSize / 2) *
                    if (xxAxis.xRev) -1 else 1)
        }

        fun toY(xx: Int, yy: Int, xxAxis: Dir = ViewController.xxAxis): Float {
            return (xx - yy) * (World.tileSize / 4) *
                    (if (xxAxis.yRev) -1 else 1)
        }

        fun toY(xx: Float, yy: Float, xxAxis: Dir = ViewController.xxAxis): Float {
            return ((xx - yy) * (World.tileSize / 4) *
                    if (xxAxis.yRev) -1 else 1)
        }

        fun toZ(h: Height): Float {
            // Each height step raises the view by 1.5 tiles.
            return (h.idx * World.tileSize * 1.5f)
        }

        fun toZ(zz: Float): Float {
            return (zz * World.tileSize * 1.5f)
        }
    }

}
