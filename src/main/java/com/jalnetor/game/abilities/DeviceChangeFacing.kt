/*
 * Lets a player turn a unit to face one of four directions, using arrow buttons placed around it.
 * execute picks the unit, puts the four FacingButtons on the HUD, previews the unit's current
 * facing and switches to ChooseTargetState. Keyboard input moves index around the buttons, and
 * each move calls onEnter, which turns only the view. A touch or SELECT runs a CSetDir command,
 * removes the buttons and returns to ChooseAbilityState. unitToChange, index and the button array
 * are shared state that lasts across these calls.
 */
package com.jalnetor.game.abilities

import com.badlogic.gdx.math.Vector2
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.UI.ViewUnitCenterButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.command.CSetDir
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView

import ktx.math.times

object DeviceChangeFacing : StaticAbility()
{
    class FacingButton(dir: Dir): ViewUnitCenterButton(Global.assets.viewUnitsMap["facing_arrow"])
    {
        var unit: UnitModel? = null
        /**
         * The direction vector is scaled by 30, so each button sits offset from the unit's center
         * on its own side.
         */
        var displacement: Vector2 = dir.toVector2() * 30f
        init
        {
            this.dir = dir
        }

        /**
         * This only turns the view as a preview; the model's facing is unchanged until
         * onTouchDown.
         */
        override fun onEnter()
        {
            (unit?.view as? UnitView)?.dir = dir
        }

        /**
         * Resets the view to match the model, which undoes the preview.
         */
        override fun onExit()
        {
            (unit?.view as? UnitView)?.match()
        }

        /**
         * Commits the facing through the command manager, then removes all four buttons and hands
         * control back to ability selection.
         */
        override fun onTouchDown()
        {
            unit?.let{ unit ->
                Global.cm.runCommands(CSetDir(unit, dir.toModelDir()))
            }
            removeButtons()
            Global.gsm?.currentState = ChooseAbilityState
        }

        /**
         * Each frame the button follows the unit's view in UI coordinates, adding its directional
         * offset plus a 50-unit upward lift.
         */
        override fun act(delta: Float)
        {
            (unit?.view as? UnitView)?.let { view ->
                setPosition(Global.vc.stageToUICoordX(view.x, view.y) + displacement.x,
                    Global.vc.stageToUICoordY(view.x, view.y) + displacement.y + 50f)
            }
        }
    }

    /**
     * The unit whose facing is changed; it can be a neighbour rather than the caster itself.
     */
    var unitToChange: UnitModel? = null
    /**
     * Transient, so serialization that honors transient fields skips these UI actors; index picks
     * one of them by Dir ordinal.
     */
    @Transient
    val facingButtons: Array<FacingButton> = arrayOf(FacingButton(Dir.get(0)), FacingButton(Dir.get(1)),
        FacingButton(Dir.get(2)), FacingButton(Dir.get(3)))
    /**
     * Position of the previewed button; -1 means none yet, which onInputReceived treats as the
     * first call.
     */
    var index = -1

    init
    {
        info.name = "change_facing"
        info.iconName = "set_direction"
        info.shortName = "Facing"
        info.apCost = 0
        info.abilityType = EAbilityType.Move
    }

    override fun execute(selectedModel: UnitModel?)
    {
        if(selectedModel == null) return
        super.execute(selectedModel)
        // The first candidate is whatever unit stands on the tile the caster faces.
        unitToChange = Global.mc.currentRoom?.get(selectedModel.coord + selectedModel.modelDir)?.unit()
        // If that unit is not an explosive, the four neighbours are scanned in ModelDir order and
        // the first explosive found replaces it.
        if(unitToChange?.unitType != EUnitType.OBS_EXPLOSIVE){
            for(i in 0..3){
                val targetUnit = Global.mc.currentRoom?.get(selectedModel.coord + ModelDir.get(i))?.unit()
                if(targetUnit?.unitType == EUnitType.OBS_EXPLOSIVE){
                    unitToChange = targetUnit
                    break
                }
            }
        }
        // When no unit was found, no buttons appear and the state stays the same.
        unitToChange?.let { unit ->
            for(i in 0..3){
                facingButtons[i].run {
                    this.unit = unit
                    Global.hud?.addActor(this)
                    addListener()
                }
            }
            index = unit.modelDir.toDir().ordinal
            facingButtons[index].onEnter()
            Global.gsm?.currentState = ChooseTargetState
        }
    }

    override fun onCancel(caster: UnitModel?) {
        removeButtons()
        // The preview is undone on the caster's view only.
        caster?.matchView()
    }

    override fun onInputReceived(input: GameInput): Boolean
    {
        super.onInputReceived(input)
        if(index < 0){ //first call
            val selectedModel = Global.mc.selectedModel!!
            index = selectedModel.modelDir.toDir().ordinal
            facingButtons[index].onEnter()
            return true
        }
        when(input){
            GameInput.NEXT, GameInput.NEXT_CHAR -> {
                index = (index + 1) % 4
                facingButtons[index].onEnter()
            }
            GameInput.PREV, GameInput.PREV_CHAR -> {
                // Adding 3 mod 4 steps back one place without going negative: 0 becomes 3, and 2
                // becomes 1.
                index = (index + 3) % 4 //to prevent negative
                facingButtons[index].onEnter()
            }
            GameInput.SELECT -> facingButtons[index].onTouchDown()
            else -> return false
        }
        return true
    }

    fun removeButtons()
    {
        facingButtons.forEach { button ->
            button.remove()
        }
    }
}
