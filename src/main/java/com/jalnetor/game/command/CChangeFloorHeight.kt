/*
 * Moves a floor toward a target height by splitting a step difference into single-step raise or
 * lower commands. The difference is either given or derived from the floor's base height. The
 * steps are handed to the command manager as derived commands, and runs of more than one step are
 * paced with waits inside a sequence.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.FloorModel

class CChangeFloorHeight(model: FloorModel, diff:Int? = null, updateWater:Boolean) : Command() {
    override var name = "ChangeFloor"
    var floor: FloorModel? = null
    var applied=false;
    var d: Int? = null
    var minHeight:Int? = null // if set and we lower, lower only up to this value
    var updateWater=false

    init {
        this.floor = model
        this.d = diff
        this.updateWater = updateWater
    }

    override fun reset() {
        super.reset()
        this.floor = null
        this.applied=false
        this.d = null
        this.minHeight = null
        this.updateWater = false;
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {

        // Returns before super.applyModelChange, so a cleared command has no base-class effect at
        // all.
        val floor=this.floor ?: return
        super.applyModelChange(mc, cm)

        if (this.d == null) {
            // With no diff, the floor returns to its base: base 3 and current 5 give d = -2.
            this.d = floor.baseHStep - floor.modelHeight.hStep
        } else {
            val minHeight = this.minHeight
            if (minHeight != null) {
                // Clamps lowering: d = -4, current 5 and minHeight 3 give max(-4, -2) = -2.
                d=Math.max(d ?: 0, minHeight - floor.modelHeight.hStep)
            }
        }
        val delta=d
        if (delta==null) return;
        if (delta != 0) {
            SoundManager.playSoundRandomPitch("height_change.wav")
        }
        // A single step is queued directly, with no sequence and no wait.
        if (delta==1) {
            cm.addDerivedCommand(CRaiseFloor(floor,updateWater))
            return;
        }
        if (delta==-1) {
            cm.addDerivedCommand(CLowerFloor(floor,updateWater))
            return;
        }
        // For delta 3 the sequence holds raise, wait, raise, wait, raise, wait, which is six
        // commands.
        if (delta>0) {
            val cs=CSequence()
            for (i in 0 until delta){
                cs.addCommand(CRaiseFloor(floor,updateWater))
                cs.addCommand(CWait(0.075f))
            }
            cm.addDerivedCommand(cs)
            return;
        }
        if (delta<0) {
            val cs=CSequence()
            for (i in 0 until -delta){
                cs.addCommand(CLowerFloor(floor,updateWater))
                cs.addCommand(CWait(0.075f))
            }
            cm.addDerivedCommand(cs)
            return
        }
        // This is reached only when delta is 0; otherwise the water flag is passed to each raise
        // or lower command.
        if (updateWater) {
            floor.updateWater(mc.currentRoom)
        }
    }

    override val hasMotion: Boolean = false
}
