package com.jalnetor.game.managers

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.FloatAction
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.model.Height
import com.jalnetor.game.view.Dir
import space.earlygrey.shapedrawer.ShapeDrawer

class ViewController() {
    companion object {
        val TILE_H_STEP = 40
        val TILE_V_STEP = 20
        val TILE_Z_STEP = 13
        var  shapeDrawer: ShapeDrawer? = null

        var zoomAmount : ZOOM_AMOUNT? = null;



        fun toZ(h: Height):Float{
            return (h.hStep * TILE_Z_STEP).toFloat()
        }
        /**
         * Rounds to the nearest whole tile index, so points past a tile's halfway line snap to the
         * next tile.
         */
        fun toXX(x: Float, y: Float, xxAxis: Dir = ViewController.xxAxis):Int{
            return Math.round(toXXUnrounded(x, y, xxAxis))
        }
        fun toYY(x:Float,y:Float, xxAxis: Dir = ViewController.xxAxis):Int{
            return Math.round(toYYUnrounded(x, y, xxAxis))
        }
        // Screen position back to tile coordinates, inverse of toX/toY
        fun toXXUnrounded(x: Float, y: Float, xxAxis: Dir = ViewController.xxAxis):Float{
            return when(xxAxis){
                // Each branch inverts the matching branch of toX/toY. For example, with DR, tile
                // (1, 0) is drawn at (INITIAL_X + 40, INITIAL_Y - 20), and this gives xx = 0.5 +
                // 0.5 = 1.
                Dir.DL -> -(x - INITIAL_X)/ (2 * TILE_H_STEP) - (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.DR -> (x - INITIAL_X)/ (2 * TILE_H_STEP) - (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.UR -> (x - INITIAL_X)/ (2 * TILE_H_STEP) + (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.UL -> -(x - INITIAL_X)/ (2 * TILE_H_STEP) + (y - INITIAL_Y) / (2 * TILE_V_STEP)
                else -> throw Exception("South Cannot be assigned except DL DR UR UL")
            }
        }
        fun toYYUnrounded(x: Float, y: Float, xxAxis: Dir = ViewController.xxAxis):Float{
            return when(xxAxis){
                Dir.DL -> (x - INITIAL_X)/ (2 * TILE_H_STEP) - (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.DR -> (x - INITIAL_X)/ (2 * TILE_H_STEP) + (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.UR -> -(x - INITIAL_X)/ (2 * TILE_H_STEP) + (y - INITIAL_Y) / (2 * TILE_V_STEP)
                Dir.UL -> -(x - INITIAL_X)/ (2 * TILE_H_STEP) - (y - INITIAL_Y) / (2 * TILE_V_STEP)
                else -> throw Exception("South Cannot be assigned except DL DR UR UL")
            }
        }
        fun toX(xx: Float, yy: Float, xxAxis: Dir):Float{
            val x =  when(xxAxis){
                Dir.DL -> (-xx + yy)* TILE_H_STEP + INITIAL_X
                // One xx step moves TILE_H_STEP across and TILE_V_STEP up or down, so tiles
                // overlap as diamonds twice as wide as high.
                Dir.DR -> (xx + yy)* TILE_H_STEP + INITIAL_X
                Dir.UR -> (xx - yy)* TILE_H_STEP + INITIAL_X
                Dir.UL -> (-xx - yy)* TILE_H_STEP + INITIAL_X
                else -> throw Exception("South Cannot be assigned except DL DR UR UL")
            }
            return x.toFloat()
        }
        fun toY(xx: Float, yy: Float, xxAxis: Dir = ViewController.xxAxis):Float{
            val y =  when(xxAxis){
                Dir.DL -> (-xx - yy)* TILE_V_STEP + INITIAL_Y
                Dir.DR -> (-xx + yy)* TILE_V_STEP + INITIAL_Y
                Dir.UR -> (xx + yy)* TILE_V_STEP + INITIAL_Y
                Dir.UL -> (xx - yy)* TILE_V_STEP + INITIAL_Y
                else -> throw Exception("South Cannot be assigned except except DL DR UR UL")
            }
            return y.toFloat()
        }
        fun toZ(zz:Float):Float{
            return( zz *2 * TILE_Z_STEP)
        }
        fun toZZ(zz:Float):Float{
            return( zz / TILE_H_STEP )
        }
    }

    class FontScaleAction(start: Float, end:Float,duration: Float, label: Label) : FloatAction(start, end, duration){
        var label: Label? = label

        override fun restart() {
            super.restart()
            // Resets value at once so it reads start between restart and the next update.
            value = start
        }

        override fun update(percent: Float) {
            // super.update computes value from percent, so it must run before value is applied.
            super.update(percent)
            label?.setFontScale(value)
        }
    }
    class ScreenAmbientAction(start: Float, end:Float,duration: Float) : FloatAction(start, end, duration){
        override fun restart() {
            super.restart()
            value = start
        }

        override fun update(percent: Float) {
            super.update(percent)
            Global.vc.brightness = value
        }
    }

    enum class StageKey(val v:Int){
        Up(1000),Down(1001),Left(1002),Right(1003),Action(1004),Escape(1005),UR(1006),UL(1007),DL(1008),DR(1009)
    }

    class Vector3Action(var vec:Vector3, var endX:Float,var endY:Float,var endZ:Float,duration: Float) : TemporalAction() {
        init {
            setDuration(duration);
        }
        /**
         * The start is captured when the action is built, not when it begins, so later changes to
         * vec before it runs are overwritten.
         */
        private var startX = vec.x
        private var startY = vec.y
        private var startZ = vec.z

        override fun begin () {
        }

        override fun end () {
            vec.set(endX, endY,endZ);
        }

        override fun update( percent: Float) {
            // The endpoints are set exactly rather than interpolated so float rounding cannot
            // leave vec slightly off the target.
            if (percent == 0f) vec.set(startX, startY, startZ)
            else if (percent == 1f) vec.set(endX, endY,endZ);
            else {
                vec.x = startX + (endX - startX) * percent;
                vec.y = startY + (endY - startY) * percent;
                vec.z = startZ + (endZ - startZ) * percent;
            }
        }

    }
    class ZoomAction(var end: ZOOM_AMOUNT, duration: Float) : TemporalAction() {
        var start: ZOOM_AMOUNT

        init {
            // With no zoom recorded yet, start falls back to end, so interpolation holds the
            // target zoom.
            start = zoomAmount ?: end
            if (start == end) finish()
            setDuration(duration);
        }

        override fun begin () {
        }

        override fun end () {
            Global.vc.setZoom(end);
        }

        override fun update( percent: Float) {
            if (percent == 0f) Global.vc.setZoom(start)
            else if (percent == 1f) Global.vc.setZoom(end);
            else {
                // The zoom is interpolated on the v values. For example, a v going from 1 to 3
                // gives 2 at percent 0.5.
                val zz = start.v + (end.v - start.v) * percent;
                Global.vc.setZoomFine(zz)
            }
        }

    }

}
