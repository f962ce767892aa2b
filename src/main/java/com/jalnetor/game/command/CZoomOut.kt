/*
 * Zooms the camera out to a level chosen from the UI stage height, but only when the current zoom
 * is above that level. The command finishes once a 0.3s zoom action on the room view completes.
 * endMotion later restores the zoom captured when this command was constructed.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ViewController
import ktx.actors.then

class CZoomOut : Command() {
    override var name: String = "ZoomOut"
    override val hasMotion = true
    /**
     * This is captured at construction, not at applyMotion, and falls back to X1 when no zoom is
     * set.
     */
    val currentZoom = ViewController.zoomAmount ?: ZOOM_AMOUNT.X1
    var cameraPositionReserve = Vector3(Global.vc.stage.camera.position)


    override fun endMotion() {
        super.endMotion()
        Global.vc.setZoom(currentZoom)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)



        val zoom = ViewController.zoomAmount
        val uiHeight = Global.ui_stage.height



        // For example, a height of 404 gives X1, 405 to 454 gives X1d25, and 455 or more gives
        // X1d5.
        val zto =
        if (uiHeight < 405f){
            ZOOM_AMOUNT.X1
        } else if (uiHeight < 455f){
            ZOOM_AMOUNT.X1d25
        } else {
                ZOOM_AMOUNT.X1d5
            }

        // With no current zoom, or a zoom already at or below the target, the command completes
        // immediately without zooming.
        if(zoom != null && zoom > zto) {
            Global.mc.currentRoom?.view?.addAction(ViewController.ZoomAction(zto, .3f).then(ExtActions.execute {
                onCommandDone()
            }))
        } else {

            onCommandDone()


        }
    }

    override fun reset() {

    }



}
