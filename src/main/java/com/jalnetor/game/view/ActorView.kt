/*
 * ActorView is a scene2d Group whose place is kept as screen x, a ground-level logicalY and a
 * height logicalZ, with the drawn y being logicalY plus logicalZ. Changes to logicalY, logicalZ or
 * x lead to positionChanged, which first converts back to unrounded grid coordinates and builds a
 * footprint box turned by the model's direction. It then derives the aa, bb and hh ranges for the
 * current xxAxis from that box. act lets a view follow an attached view and advances its animation
 * time. match syncs the view with its model's position and room.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import ktx.actors.then
import kotlin.math.cos
import kotlin.math.sin

open class ActorView(override val model: Model) : Group(), View {

    /**
     * When set, act copies this view's position from it plus diffX, diffY and diffZ every frame,
     * and mirrors its visibility.
     */
    var attached: ActorView? = null
    var diffX = 0f
    var diffY = 0f
    var diffZ = 0f

    /**
     * Each of the three assignments goes through a setter that can call positionChanged again, so
     * the derived ranges are rebuilt after every one of them.
     */
    fun setPosition(x: Float, y: Float, z: Float) {
        this.x = x
        logicalY = y
        logicalZ = z
    }
    /**
     * Grid coordinates pass through ViewController. This overload and the Float one differ only in
     * the type of height they convert.
     */
    fun setPosition(xx: Int, yy: Int, zz: Height) {
        this.x = ViewController.toX(xx, yy)
        logicalY = ViewController.toY(xx, yy)
        logicalZ = ViewController.toZ(zz)
    }
    fun setPosition(xx: Int, yy: Int, zz: Float) {
        this.x = ViewController.toX(xx, yy)
        logicalY = ViewController.toY(xx, yy)
        logicalZ = ViewController.toZ(zz)
    }
    fun setPositionBottom(model: Model) {
        setPosition(model.xx, model.yy, model.bottomHeight)
    }
    fun setPositionTop(model: Model) {
        setPosition(model.xx, model.yy, model.topHeight)
    }
    /**
     * A null floor leaves the position unchanged.
     */
    fun setPosition(model: FloorModel?) {
        if(model != null) setPositionTop(model)
    }
    fun setPosition(model: UnitModel) {
        setPositionBottom(model)
    }
    fun setPositionBottom(view: ActorView) {
        setPosition(view.x, view.logicalY, view.logicalZ)
    }
    fun setPositionTop(view: ActorView) {
        // Stacks this view on top of the other one. With viewHeight 0.3 the other view's
        // screenHeight is 12, so logicalZ ends 12 above it.
        setPosition(view.x, view.logicalY, view.logicalZ + view.screenHeight)
    }

    /**
     * An all-zero move does nothing; otherwise the final positionChanged makes sure the ranges are
     * rebuilt once all three parts have moved.
     */
    fun moveBy(x: Float, y: Float, z: Float) {
        if(x != 0f || y != 0f || z != 0f) {
            this.x += x
            logicalY += y
            logicalZ += z
            positionChanged()
        }
    }

    internal var logicalY = 0f
        set(v) {
            // Setting the same value again is a no-op. Otherwise drawn y becomes the sum, for
            // example logicalY 100 and logicalZ 12 give y 112.
            if(field != v) {
                field = v
                y = v + logicalZ
                positionChanged()
            }
        }

    internal var logicalZ = 0f
        set(v) {
            if(field != v) {
                field = v
                y = v + logicalY
                positionChanged()
            }
        }

    var ffModifier = 1f

    /**
     * Sets all four half-extents to the same value; they can still be changed one by one
     * afterwards.
     */
    var radius: Float = 0.4999f
    set(value) {
        field = value
        leftR = value
        rightR = value
        frontR = value
        backR = value
    }
    var leftR = 0.4999f
    var rightR = 0.4999f
    var frontR = 0.4999f
    var backR = 0.4999f

    /**
     * Screen height is 40 times this value, so 0.3 gives 12, and the box top zzMax is rebuilt.
     */
    var viewHeight: Float = 0.3f
        set(value) {
            field = value
            this.screenHeight = value * 40
            positionChanged()
        }

    /**
     * The height restored to viewHeight when isBelow is cleared.
     */
    var heightReserved: Float = 0.3f

    var screenHeight = 0f
    var onCursor = false

    /**
     * Random start so views do not animate in step.
     */
    internal var stateTime = Randomizer.static.nextFloat()

    /**
     * Setting true lowers logicalZ by 0.1 and flattens the height to 0. Clearing it restores
     * heightReserved but leaves logicalZ where it is.
     */
    var isBelow = false
        set(value) {
            if(value) {
                logicalZ -= 0.1f
                viewHeight = 0f
            } else {
                viewHeight = heightReserved
            }
            field = value
            positionChanged()
        }

    var behindList = SnapshotArray<ActorView>(ActorView::class.java)

    var transparent = false

    var isoDepth = 0
    var isoFinished = false
    var isoVisited = false

    var compareIndex = 0

    var moving = false

    var positionSubordinated = false
    var fastAnim = false

    override fun act(delta: Float) {
        super.act(delta)
        // Uses Gdx.graphics.deltaTime scaled by the global speed modifier rather than the delta
        // passed in. It is skipped while paused or while the model pauses animation.
        if(!pause && (model?.pauseAnim != true)) stateTime += Gdx.graphics.deltaTime * ViewController.ffModifier
        attached?.let { a ->
            x = a.x + diffX
            logicalY = a.logicalY + diffY
            logicalZ = a.logicalZ + diffZ
            a.model
            isVisible = a.isShown()
        }
    }

    open fun showMessage(message: String, time: Float = 0.5f, color: Color = Global.assets.uiSkin.getColor("base_font_color")) {

        // The count of labels still floating makes each new one rise further. With one it rises 14
        // pixels, and with two, 22.
        status_change_label_n += 1
        val table = Table()
        val label = Label(message, Global.assets.uiSkin, "pixel_outlined", color)
        label.apply {
            isVisible = true
            pack()
        }
        table.add(label).center()
        Global.vc.hitUIGroup.addActor(table)
        // The table stays hidden for 0.25 seconds and only takes its place when the execute step
        // runs.
        table.isVisible = false
        table.addAction(Actions.delay(0.25f)
            then ExtActions.execute { table.setPosition(x, y + 15f); table.isVisible = true }
            then Actions.moveBy(0f, (8 * (status_change_label_n)+ 6).toFloat(), 0.1f)
            then Actions.delay(time)
            then Actions.fadeOut(0.1f)
            then Actions.run { status_change_label_n -= 1 }
            then Actions.removeActor())
    }

    var xx = 0f
    var yy = 0f
    var xxMin = 0f
    var xxMax = 0f
    var yyMin = 0f
    var yyMax = 0f
    var zz = 0f
    var zzMax = 0f
    var aaMin = 0f
    var aaMax = 0f
    var bbMin = 0f
    var bbMax = 0f
    var hhMin = 0f
    var hhMax = 0f
    public override fun positionChanged() {
        super.positionChanged()
        // Order matters: setFlattedPosition reads the box and zzMax that setViewPosition has just
        // written.
        setViewPosition()
        setFlattedPosition()
    }

    fun setViewPosition() {
        xx = ViewController.toXXUnrounded(x, logicalY)
        yy = ViewController.toYYUnrounded(x, logicalY)
        zz = ViewController.toZZ(logicalZ)
        zzMax = zz + viewHeight
        // Each direction swaps which half-extent lies on which side. SOUTH with xx 3 and rightR
        // 0.5 gives xxMin 2.5. A null or other direction leaves the box as it was.
        when(model?.modelDir) {
            ModelDir.SOUTH -> {
                xxMin = xx - rightR
                xxMax = xx + leftR
                yyMin = yy - frontR
                yyMax = yy + backR
            }
            ModelDir.EAST -> {
                xxMin = xx - backR
                xxMax = xx + frontR
                yyMin = yy - rightR
                yyMax = yy + leftR
            }
            ModelDir.WEST -> {
                xxMin = xx - frontR
                xxMax = xx + backR
                yyMin = yy - leftR
                yyMax = yy + rightR
            }
            ModelDir.NORTH -> {
                xxMin = xx - leftR
                xxMax = xx + rightR
                yyMin = yy - backR
                yyMax = yy + frontR
            }
            else -> {}
        }
    }

    fun setFlattedPosition(xxAxis: Dir = ViewController.xxAxis) {
        // Height shifts the aa and bb ranges, with a sign that depends on the axis, while hh is a
        // diagonal range. For UR with xx 2.5 to 3.5, yy 1.5 to 2.5 and height 0 to 0.3, aa is 2.5
        // to 3.8 and hh is 0 to 2.
        when(xxAxis) {
            Dir.UR -> {
                aaMin = xxMin + zz
                aaMax = xxMax + zzMax
                bbMin = yyMin + zz
                bbMax = yyMax + zzMax
                hhMin = xxMin - yyMax
                hhMax = xxMax - yyMin
            }
            Dir.UL -> {
                aaMin = xxMin + zz
                aaMax = xxMax + zzMax
                bbMin = yyMin - zzMax
                bbMax = yyMax - zz
                hhMin = xxMin + yyMin
                hhMax = xxMax + yyMax
            }
            Dir.DL -> {
                aaMin = xxMin - zzMax
                aaMax = xxMax - zz
                bbMin = yyMin - zzMax
                bbMax = yyMax - zz
                hhMin = xxMin - yyMax
                hhMax = xxMax - yyMin
            }
            Dir.DR -> {
                aaMin = xxMin - zzMax
                aaMax = xxMax - zz
                bbMin = yyMin + zz
                bbMax = yyMax + zzMax
                hhMin = xxMin + yyMin
                hhMax = xxMax + yyMax
            }
            else -> {}
        }
    }

    var status_change_label_n = 0

    /**
     * This must run before rotate, which works only from the stored values. Corpse views also
     * store their unitView's position.
     */
    fun storeOriginalPos() {
        xStore = x
        yStore = logicalY
        if(this is CorpseView) {
            unitView?.xStore = unitView?.x ?: 0f
            unitView?.yStore = unitView?.logicalY ?: 0f
        }
    }

    var xStore = 0f
    var yStore = 0f
    var dx = 0f
    var dy = 0f

    internal var centerX = 0f
    internal var centerY = 0f

    internal var dir = Dir.DL

    // Rotates the stored original position around (x0, y0); the y axis is compressed by half.
    fun rotate(x0: Float = ViewController.centerX,
               y0: Float = ViewController.centerY,
               degree: Float, scale: Float = 1f) {

        // Views that have a masterView are skipped.
        if((this as? ViewUnitActor)?.masterView == null) {
            val rad: Float = (degree * Math.PI / 180f).toFloat()
            val cos: Float = cos(rad)
            val sin: Float = sin(rad)

            // Since rotation starts from the stored values, repeated calls do not build on each
            // other. At 90 degrees a stored offset of (10, 0) lands at (x0, y0 + 5). logicalZ is
            // left alone.
            x = ((xStore - x0) * cos - 2 * sin * (yStore - y0)) * scale + x0
            logicalY = scale * (sin * (xStore - x0) / 2f + cos * (yStore - y0)) + y0
            positionChanged()
        }
    }

    override fun isShown(): Boolean {
        // Both conditions are needed: the view must be visible and have a parent.
        return isVisible && parent != null
    }

    open fun onAddedToRoom(roomView: RoomView){

    }

    internal var pause = false
    override fun match() {

        moving = false

        // If the model is on a room, the view is added to the current room view only when it has
        // no parent.
        Global.vc.matchPosition(this)

        if(model?.onRoom == true) {
            if(!hasParent())
                Global.mc.currentRoom?.view?.addActor(this)
            if(isBelow) logicalZ -= 0.15f
        }
        else {
            // Otherwise it leaves the stage, and in game its model is also dropped from the list
            // of running animations.
            if(InputManager.inGame) Global.cm.modelsAnimRunning.remove(model)
            remove()
        }
    }

    /**
     * Only the position step of match, without room attachment or removal.
     */
    fun matchIcon() {
        Global.vc.matchPosition(this)
    }
}
