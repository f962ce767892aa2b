/*
 * Lets the player pick one of four facings for the selected unit by showing four arrow buttons and
 * a hotkey label around it on the HUD. execute stores and clears the cursor floor, adds the
 * actors, highlights the button for the model's current direction and moves the state machine to
 * ChooseTargetState. Keyboard input then moves a shared index between the buttons, and hovering a
 * button only turns the unit's view. Selecting runs CSetDir, removes the actors, restores the
 * cursor floor and returns to battle preparation or ability choice; onCancel removes the actors
 * without changing the model.
 */
package com.jalnetor.game.abilities

import com.badlogic.gdx.math.Vector2
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.UI.HotKeyLabel
import com.jalnetor.game.UI.ViewUnitCenterButton
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.command.CSetDir
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.UnitView
import ktx.math.times

/**
 * Ability for specifying the facing of a unit onto four directions
 */
object ChangeFacing : StaticAbility() {
    /**
     * Floor that was under the cursor when the ability started; both exit paths put it back, but
     * only if the cursor is still empty at that point.
     */
    @Transient
    var floorView: FloorView? = null
    /**
     * Slot i holds the button for Dir.get(i); the input handler and onEnter treat a slot number
     * and a Dir ordinal as the same value.
     */
    @Transient
    var facingButtons = arrayOf(
            FacingButton(Dir.get(0)), FacingButton(Dir.get(1)), FacingButton(Dir.get(2)), FacingButton(Dir.get(3)))

    /**
     * Replaces the four buttons with new instances, dropping any listener, position or graphic
     * state the old ones held.
     */
    fun reInit() {
        facingButtons = arrayOf(FacingButton(Dir.get(0)), FacingButton(Dir.get(1)), FacingButton(Dir.get(2)), FacingButton(Dir.get(3)))
    }
    @Transient
    val hotKeyLabel = UnitHotKeyLabel()

    init {
        info.name="change_facing"
        info.iconName="set_direction"
        info.shortName="Facing"
        info.apCost=0
        info.abilityType=EAbilityType.Etc
        info.usableOnPrepareBattle=true
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)

        // Every button starts on the plain arrow, so one left highlighted from an earlier use does
        // not show.
        facingButtons.forEach { it.vu = it.arrow }
        floorView = Global.vc.floorOnCursor
        Global.vc.setFloorOnCursor(null)
        hotKeyLabel.update()
        hotKeyLabel.unit = Global.mc.selectedModel?.view as? UnitView
        for (i in 0..3) {
            val button = facingButtons[i]
            button.unit = Global.mc.selectedModel?.view as? UnitView
            Global.hud?.addActor(button)
            Global.hud?.addActor(hotKeyLabel)
            button.addListener()
        }

        // Highlights the button for the model's stored facing; onEnter also previews that
        // direction on the unit view.
        index = Global.mc.selectedModel!!.modelDir.toDir().ordinal
        facingButtons[index].onEnter()
        Global.gsm?.currentState = ChooseTargetState
    }

    /**
     * No CSetDir runs on this path, so the model's direction stays as it was; matchView is called
     * on the caster after any preview.
     */
    override fun onCancel(caster: UnitModel?) {
        removeButtons()
        caster?.matchView()
        if (Global.vc.floorOnCursor == null) {
            Global.vc.setFloorOnCursor(floorView)
        }
    }

    /**
     * Hotkey hint that follows the unit, placed 50 UI units above the unit's stage position
     * converted to UI coordinates on every frame.
     */
    class UnitHotKeyLabel() : HotKeyLabel(GameInput.NEXT_CHAR, "") {
        var unit: UnitView? = null
        override fun act(delta: Float) {
            unit?.run { setPosition(Global.vc.stageToUICoordX(x, y), Global.vc.stageToUICoordY(x, y) + 50f) }
        }
    }

    /**
     * Slot of the highlighted button; while it is negative, the next input only highlights the
     * model's current facing and is otherwise ignored.
     */
    var index = -1
    override fun onInputReceived(input: GameInput): Boolean {
        super.onInputReceived(input)
        if (index < 0) {
            index = Global.mc.selectedModel!!.modelDir.toDir().ordinal
            facingButtons[index].onEnter()
            return true
        }
        return when (input) {
            GameInput.NEXT, GameInput.NEXT_CHAR -> {
                // Cycles forward: from 3, (3 + 1) % 4 wraps to 0.
                index = (index + 1) % 4
                facingButtons[index].onEnter()
                true
            }
            GameInput.PREV, GameInput.PREV_CHAR -> {
                // Adding 3 steps back one place modulo 4 without going negative: from 0, (0 + 3) %
                // 4 gives 3.
                index = (index + 3) % 4
                facingButtons[index].onEnter()
                true
            }
            GameInput.SELECT -> {
                // Commits the highlighted direction, the same as clicking that button.
                facingButtons[index].onTouchDown()
                true
            }
            GameInput.DL -> {
                // Direction keys jump straight to the slot whose Dir ordinal matches.
                index = Dir.DL.ordinal
                facingButtons[index].onEnter()
                true
            }
            GameInput.DR -> {
                index = Dir.DR.ordinal
                facingButtons[index].onEnter()
                true
            }
            GameInput.UR -> {
                index = Dir.UR.ordinal
                facingButtons[index].onEnter()
                true
            }
            GameInput.UL -> {
                index = Dir.UL.ordinal
                facingButtons[index].onEnter()
                true
            }

            else -> {
                false
            }
        }
    }

    fun removeButtons() {
        for (button in facingButtons) {
            button.remove()
        }
        hotKeyLabel.remove()
    }


    /**
     * Arrow button around the unit; hovering previews its direction on the view, and touching
     * commits it and leaves the ability.
     */
    class FacingButton(dir: Dir) : ViewUnitCenterButton(Global.assets.viewUnitsMap["arrow_outlined"] as ViewUnit) {
        var unit: UnitView? = null
        var arrowMove = Global.assets.viewUnitsMap["arrow_outlined_move"] as ViewUnit
        var arrow = Global.assets.viewUnitsMap["arrow_outlined"] as ViewUnit
        lateinit var displacement: Vector2
        var index: Int = 0

        init {

            // Offset of 45 UI units from the unit along the direction's vector; act adds a further
            // 4 to y.
            displacement = dir.toVector2() * 45f
            index = dir.ordinal

            this.dir = dir
        }

        /**
         * Turns the other three buttons back to plain arrows first, whose onExit calls match on
         * the unit view, and only then sets this direction, so the preview is not overwritten.
         */
        override fun onEnter() {
            for (i in 0..3) {
                if (i != index) {
                    facingButtons[i].onExit()
                }
            }
            vu = arrowMove
            (Global.mc.selectedModel?.view as? UnitView)?.dir = dir
        }

        override fun onExit() {
            vu = arrow
            (Global.mc.selectedModel?.view as? UnitView)?.match()
        }

        override fun onTouchDown() {
            // Only this command changes the model's facing; hovering changes just the view.
            Global.mc.selectedModel?.run { Global.cm.runCommands(CSetDir(this, dir.toModelDir())) }
            removeButtons()
            if (Global.vc.floorOnCursor == null) {
                Global.vc.setFloorOnCursor(floorView)
            }
            // Returns to battle preparation when the ability was opened there, otherwise back to
            // choosing an ability.
            if (Global.mc.metaState == Environment.EMetaState.PrePareBattle) {
                Global.gsm?.currentState = PrepareBattleState
            } else {
                Global.gsm?.currentState = ChooseAbilityState
            }
        }

        override fun act(delta: Float) {
            super.act(delta)
            unit?.run { setPosition(Global.vc.stageToUICoordX(x, y) + displacement.x, Global.vc.stageToUICoordY(x, y) + displacement.y + 4f) }
        }
    }
}
