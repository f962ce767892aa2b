/*
 * Feeds the game input the way libGDX hands it in: keys and touches to ui_stage, mouse moves to
 * Global.vc.stage, pad events through the gdx-controllers listener, each posted in its own pass of
 * the game's loop. Most tests start a battle with BattleTest.battle, send the input, then wait on
 * the state machine, the selection, the camera or the window stack. The game is shared by every
 * test, so tests that rebind keys, mouse or pad save the mapping first and put it back in a
 * finally block, and withPad removes its pad afterwards.
 */
package com.jalnetor.game

import com.badlogic.gdx.Input
import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.controllers.ControllerListener
import com.badlogic.gdx.controllers.ControllerMapping
import com.badlogic.gdx.controllers.ControllerPowerLevel
import com.badlogic.gdx.controllers.Controllers
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.StateMachine.PlayerActingState
import com.jalnetor.game.UI.ControllerMappingButton
import com.jalnetor.game.UI.MouseButtonMappingButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.MouseGameInputSelectWindow
import com.jalnetor.game.UI.windows.SettingsWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.ControllerButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.command.CScreenShake
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.view.FloorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The player's input in a battle: keys and their bindings, the mouse on the tiles, and a game pad
 * as gdx-controllers reports it to the game's listener.
 */
class InputTest {
    /** A pad as the library hands it in, with a standard mapping: buttons 0..15 in the mapping's order, axes 0..5. */
    class Pad : Controller {
        /**
         * Axis values the tests set, read back by getAxis.
         */
        val axes = FloatArray(6)
        /**
         * Set false before the disconnect event, so the pad reports itself gone.
         */
        var connected = true
        /**
         * In ControllerMapping's order the first four numbers are the stick axes and the rest the
         * buttons: A is 0, B 1, X 2, Y 3, Start 5, the right stick 11, and the D-pad's up, down,
         * left and right 12 to 15.
         */
        private val map = object : ControllerMapping(0, 1, 2, 3, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15) {}
        /**
         * No button ever reads as held, so presses reach the game only as listener events.
         */
        override fun getButton(buttonCode: Int) = false
        override fun getAxis(axisCode: Int) = axes[axisCode]
        override fun getName() = "pad"
        override fun getUniqueId() = "pad"
        override fun getMinButtonIndex() = 0
        override fun getMaxButtonIndex() = 15
        override fun getAxisCount() = 6
        override fun isConnected() = connected
        override fun canVibrate() = false
        override fun isVibrating() = false
        /**
         * The last duration the game asked the pad to vibrate for; it stays 0 until then.
         */
        var vibrated = 0
        override fun startVibration(duration: Int, strength: Float) { vibrated = duration }
        override fun cancelVibration() {}
        override fun supportsPlayerIndex() = false
        override fun getPlayerIndex() = Controller.PLAYER_IDX_UNSET
        override fun setPlayerIndex(index: Int) {}
        override fun getMapping() = map
        override fun getPowerLevel() = ControllerPowerLevel.POWER_UNKNOWN
        /**
         * Listeners on the pad itself are dropped; events come in through the library's listener
         * in withPad.
         */
        override fun addListener(listener: ControllerListener?) {}
        override fun removeListener(listener: ControllerListener?) {}
    }

    /**
     * Posts an empty block and waits for it, so the loop has passed once more and rendered the
     * frame after the last event.
     */
    private fun frame() = Headless.game {}
    private fun press(code: Int) {
        // Down and up go in separate posts, and run waits for each, so they land in separate
        // passes with a frame between.
        Headless.game { Global.ui_stage.keyDown(code) }
        Headless.game { Global.ui_stage.keyUp(code) }
        frame()
    }
    private fun room() = Global.mc.currentRoom!!
    private fun me() = Global.mc.playerParty!!.members.first()

    /** Where the floor shows on the screen, in the window's pixels from the top left. */
    private fun onScreen(f: FloorModel): Vector2 {
        val v = f.view as FloorView
        // The floor's origin is raised by its top height in screen units before going to stage and
        // then window coordinates.
        val p = v.localToStageCoordinates(Vector2(0f, ViewController.toZ(f.topHeight)))
        return Global.vc.stage.stageToScreenCoordinates(p)
    }

    /** Waits until the action has run and the player chooses again. */
    private fun settle() = Headless.waitFor(30) {
        // PlayerActingState means the chosen action is still playing out.
        !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() && Global.gsm?.currentState != PlayerActingState
    }

    @Test
    fun theEndTurnKeyEndsThePlayersPhase() {
        BattleTest.battle()
        // SPACE is held until the AI takes over and released in finally, so a failed wait leaves
        // no key down for the next test.
        Headless.game { Global.ui_stage.keyDown(Input.Keys.SPACE) }
        try {
            Headless.waitFor(5) { Global.gsm?.currentState == AIState }
        } finally {
            Headless.game { Global.ui_stage.keyUp(Input.Keys.SPACE) }
        }
        // The enemy's phase must end with the player choosing again, with up to a minute for it.
        Headless.waitFor(60) { Global.mc.currentParty == Global.mc.playerParty && Global.gsm?.currentState == ChooseCharState && !Global.cm.cmRunning }
    }

    @Test
    fun tabSelectsTheNextUnitAndAgainTheOneAfter() {
        BattleTest.battle()
        // Nothing is selected when the battle starts; the first TAB selects a unit and enters
        // ChooseAbilityState, the second selects a different one.
        assertEquals(null, Headless.game { Global.mc.selectedModel })
        press(Input.Keys.TAB)
        val first = Headless.game { Global.mc.selectedModel!! }
        assertSame(ChooseAbilityState, Headless.game { Global.gsm!!.currentState })
        press(Input.Keys.TAB)
        assertNotSame(first, Headless.game { Global.mc.selectedModel!! })
    }

    @Test
    fun thePieMenuOpensOnItsKeyClosesOnEscapeAndTakesTheSkillTurnedTo() {
        BattleTest.battle()
        press(Input.Keys.TAB)
        // CONTROL_LEFT opens the pie menu for the selected unit.
        press(Input.Keys.CONTROL_LEFT)
        assertTrue(Headless.game { Global.hud!!.pieMenu.isOpened })
        // Escape closes the open menu, not the game's.
        press(Input.Keys.ESCAPE)
        // Escape must close the pie menu without opening the in-game menu.
        assertFalse(Headless.game { Global.hud!!.pieMenu.isOpened || Global.vc.windowStack.contains(Windows.inGameMenuWindow) })
        press(Input.Keys.CONTROL_LEFT)
        val attack = Headless.game { Global.mc.selectedModel!!.basicAttackSkill!!.name }
        // E turns the menu one skill on; up to 16 presses look for the basic attack, and the
        // assert after checks it was found.
        for (i in 0 until 16) if (Headless.game { Global.hud!!.pieMenu.getSkill()?.name } != attack) press(Input.Keys.E)
        assertEquals(attack, Headless.game { Global.hud!!.pieMenu.getSkill()?.name })
        // CONTROL_LEFT on the open menu takes the skill turned to and asks for its target.
        press(Input.Keys.CONTROL_LEFT)
        assertSame(ChooseTargetState, Headless.game { Global.gsm!!.currentState })
    }

    @Test
    fun beforeTheBattleTabTurnsThroughThePartyAndTheInventoryKeyOpensTheUnitsEquipment() {
        // The skirmish waits in PrepareBattleState, before its battle starts.
        GameTest.skirmish()
        val seen = ArrayList<Any?>()
        repeat(2) {
            press(Input.Keys.TAB)
            seen.add(Headless.game { Global.mc.selectedModel })
        }
        // Both TABs selected a unit, and not the same one.
        assertTrue(seen.all { it != null } && seen[0] !== seen[1])
        // CAPS_LOCK opens the information window of the unit selected last.
        press(Input.Keys.CAPS_LOCK)
        Headless.waitFor(5) { Global.vc.windowStack.contains(Windows.playerInformationWindow) && !BaseWindow.windowBeingAdded }
        assertSame(seen[1], Headless.game { Windows.playerInformationWindow.unit })
        // Closing all windows leaves none open for the next test.
        Headless.game { Global.vc.closeAllWindows() }
    }

    /** In a battle, the key opens the window and the key again closes it. */
    private fun keyOpensAndCloses(key: Int, window: () -> BaseWindow, closed: () -> Boolean = { true }) {
        BattleTest.battle()
        press(key)
        // The first press must have opened the window; the second must close it and also meet the
        // extra check.
        Headless.waitFor(5) { Global.vc.windowStack.contains(window()) && !BaseWindow.windowBeingAdded }
        press(key)
        Headless.waitFor(5) { !Global.vc.windowStack.contains(window()) && closed() }
    }

    @Test
    fun escapeOpensTheInGameMenuAndClosesItAgain() = keyOpensAndCloses(Input.Keys.ESCAPE, { Windows.inGameMenuWindow }) { !Global.vc.uiFocus }

    @Test
    fun theMapKeyOpensTheRoomsMapAndClosesItAgain() = keyOpensAndCloses(Input.Keys.M, { Windows.moveMapWindow })

    @Test
    fun panKeysMoveTheCameraWithAUnitSelected() {
        BattleTest.battle()
        press(Input.Keys.TAB)
        // The TAB's selection may run commands; the camera is read only after they are done.
        Headless.waitFor(5) { !Global.cm.cmRunning }
        val before = Headless.game { Global.vc.stage.camera.position.cpy() }
        press(Input.Keys.W)
        val up = Headless.game { Global.vc.stage.camera.position.cpy() }
        // W moves the camera up only; X is then expected to bring y back to where it was, within
        // 0.01.
        assertTrue(up.y > before.y && up.x == before.x)
        press(Input.Keys.X)
        assertEquals(before.y, Headless.game { Global.vc.stage.camera.position.y }, 0.01f)
    }

    @Test
    fun aReboundKeyRotatesTheViewAndItsOldKeyNoLonger() {
        BattleTest.battle()
        val saved = Headless.game { InputManager.keyMapping.copy() }
        // R is bound to ROTATEL, and xxAxis is read before any key so a rotation shows as a
        // change.
        val before = Headless.game { InputManager.keyMapping.setInGameKey(Input.Keys.R, GameInput.ROTATEL); ViewController.xxAxis }
        try {
            // Q, the old key, must leave the view as it was once any rotation has finished.
            press(Input.Keys.Q)
            Headless.waitFor(5) { Global.vc.currentRoomView?.rotating != true }
            assertEquals(before, Headless.game { ViewController.xxAxis })
            press(Input.Keys.R)
            // R must now turn the view.
            Headless.waitFor(5) { ViewController.xxAxis != before && Global.vc.currentRoomView?.rotating != true }
            Headless.game { Global.vc.currentRoomView!!.rotateScreenInstantly(false) }
        } finally {
            // The saved mapping is put back even if a check fails.
            Headless.game { InputManager.keyMapping = saved }
        }
    }

    @Test
    fun zoomKeysAndTheWheelStepTheCameraZoomWithinItsLevels() {
        BattleTest.battle()
        fun zoom() = Headless.game { Global.vc.camera.zoom }
        // Two presses of C are expected to end on X1 whatever zoom the battle left, so the steps
        // after count from there.
        press(Input.Keys.C)
        press(Input.Keys.C)
        assertEquals(ZOOM_AMOUNT.X1.v, zoom(), 0f)
        press(Input.Keys.Z)
        // Z steps one level in, from X1 to X1d25; the levels are fixed values, so they compare
        // exactly.
        assertEquals(ZOOM_AMOUNT.X1d25.v, zoom(), 0f)
        // The wheel turned up zooms in as Z does.
        Headless.game { Global.ui_stage.scrolled(0f, -1f) }
        frame()
        assertEquals(ZOOM_AMOUNT.X1d5.v, zoom(), 0f)
        press(Input.Keys.C)
        press(Input.Keys.C)
        // Two C presses step back out from X1d5 to X1.
        assertEquals(ZOOM_AMOUNT.X1.v, zoom(), 0f)
    }

    /** The mouse moved over the floor, its left button pressed and released there on later frames. */
    private fun click(f: FloorModel) {
        val p = Headless.game { onScreen(f) }
        // The mouse moved on Global.vc.stage puts the cursor on the floor; the assert catches a
        // miss before any press is sent.
        Headless.game { Global.vc.stage.mouseMoved(p.x.toInt(), p.y.toInt()) }
        assertSame(f, Headless.game { Global.vc.floorOnCursor?.model })
        // The press and the release go to ui_stage in separate passes.
        Headless.game { Global.ui_stage.touchDown(p.x.toInt(), p.y.toInt(), 0, Input.Buttons.LEFT) }
        Headless.game { Global.ui_stage.touchUp(p.x.toInt(), p.y.toInt(), 0, Input.Buttons.LEFT) }
        frame()
    }

    @Test
    fun aClickOnTheUnitThenOnAReachableTileMovesIt() {
        BattleTest.battle()
        // The target is two tiles on along yy from the unit's floor.
        val target = Headless.game { room()[me().floor()!!.pos.xx, me().floor()!!.pos.yy + 2]!! }
        click(Headless.game { me().floor()!! })
        // A click on the unit selects it.
        assertSame(ChooseAbilityState, Headless.game { Global.gsm!!.currentState })
        click(target)
        settle()
        // The click on the target moved the unit there once the move settled.
        assertEquals(target.coord, Headless.game { me().floor()!!.coord })
    }

    @Test
    fun theMouseOverAUnitShowsItsTooltipAndOverAnEmptyTileNone() {
        BattleTest.battle()
        fun hover(f: FloorModel) {
            val p = Headless.game { onScreen(f) }
            Headless.game { Global.vc.stage.mouseMoved(p.x.toInt(), p.y.toInt()) }
            frame()
        }
        hover(Headless.game { BattleTest.enemies().members.first().floor()!! })
        // A tooltip that sits on a stage is showing; with no stage it is not.
        assertTrue(Headless.game { TooltipManager.screenTooltip.stage != null })
        // The tile two along must hold no unit, item or device, so no tooltip is due there; check
        // throws otherwise.
        hover(Headless.game { room()[me().floor()!!.pos.xx, me().floor()!!.pos.yy + 2]!!.also { check(it.content == null && it.itemModel == null && it.deviceOnFloor == null) } })
        assertTrue(Headless.game { TooltipManager.screenTooltip.stage == null })
    }

    @Test
    fun aMouseButtonBoundInItsWindowEndsTheTurnInBattle() {
        // The settings window writes the bindings when it closes: they are put back afterwards.
        val saved = Headless.game { InputManager.keyMapping.copy() }
        Headless.open { Windows.settingsWindow }
        Headless.game { Windows.settingsWindow.setTab(SettingsWindow.ETab.Keys) }
        try {
            // The button for the forward mouse button in the keys tab.
            val fmb = Headless.game { Headless.all(Windows.settingsWindow).filterIsInstance<MouseButtonMappingButton>().first { it.keyCode == MouseButtons.FMB.v } }
            // The mouse over the button names it in a tooltip, gone when it leaves.
            Headless.game { fmb.fire(InputEvent().apply { type = InputEvent.Type.enter; pointer = -1 }) }
            assertTrue(Headless.game { TooltipManager.tooltipOccur })
            Headless.game { fmb.fire(InputEvent().apply { type = InputEvent.Type.exit; pointer = -1 }) }
            assertFalse(Headless.game { TooltipManager.tooltipOccur })
            Headless.game { ConsoleTest.tap(fmb) }
            Headless.waitFor(5) { Global.vc.windowStack.contains(MouseGameInputSelectWindow) && !BaseWindow.windowBeingAdded }
            // Picking END in the selection window binds the forward mouse button to it.
            Headless.game { ConsoleTest.tap(MouseGameInputSelectWindow.buttons.first { it.gameInput == GameInput.END }) }
            assertEquals(GameInput.END, Headless.game { InputManager.keyMapping.inGameMapping[MouseButtons.FMB.v] })
            Headless.game { Global.vc.closeAllWindows() }
            BattleTest.battle()
            // The forward mouse button, pressed anywhere, must now end the turn.
            Headless.game { Global.ui_stage.touchDown(5, 5, 0, Input.Buttons.FORWARD) }
            Headless.waitFor(5) { Global.gsm?.currentState == AIState }
            Headless.game { Global.ui_stage.touchUp(5, 5, 0, Input.Buttons.FORWARD) }
            Headless.waitFor(60) { Global.mc.currentParty == Global.mc.playerParty && Global.gsm?.currentState == ChooseCharState && !Global.cm.cmRunning }
        } finally {
            // The saved bindings go back and are written, so the stored settings match them again.
            Headless.game { InputManager.keyMapping = saved; Settings.writeKeyBinding() }
        }
    }

    private fun <T> withPad(block: (Pad, ControllerListener) -> T): T {
        val pad = Pad()
        // The library's own list and its listener, which hands every event on to the game's.
        val lib = Headless.game { Controllers.getControllers().add(pad); Controllers.getListeners().single() }
        try {
            return block(pad, lib)
        } finally {
            // The pad is taken out, useController cleared and InputManager reset, so later tests
            // see no pad.
            Headless.game { Controllers.getControllers().removeValue(pad, true); ViewController.useController = false; InputManager.reset() }
        }
    }

    private fun button(lib: ControllerListener, pad: Pad, id: Int) {
        Headless.game { lib.buttonDown(pad, id) }
        Headless.game { lib.buttonUp(pad, id) }
        frame()
    }

    @Test
    fun aPadsDpadMovesTheCursorOverTheTilesAndItsButtonsSelectMoveAndEndTheTurn() = withPad { pad, lib ->
        BattleTest.battle()
        val m = pad.mapping
        // The cursor is put on the unit's floor so that A selects that unit.
        Headless.game { Global.vc.setFloorOnCursor(me().floor()!!.view as FloorView) }
        button(lib, pad, m.buttonA)
        assertSame(ChooseAbilityState, Headless.game { Global.gsm!!.currentState })
        val from = Headless.game { me().floor()!! }
        // The first way on the D-pad that leads to a free tile.
        val to = listOf(m.buttonDpadUp, m.buttonDpadDown, m.buttonDpadLeft, m.buttonDpadRight).firstNotNullOf { b ->
            Headless.game { Global.vc.setFloorOnCursor(from.view as FloorView) }
            button(lib, pad, b)
            Headless.game { Global.vc.floorOnCursor!!.model.takeIf { it.content == null } }
        }
        // One step: from (3, 4) to (3, 5) the distance is 0 + 1 = 1.
        assertEquals(1, Math.abs(to.pos.xx - from.pos.xx) + Math.abs(to.pos.yy - from.pos.yy))
        // A on the free tile moves the unit there.
        button(lib, pad, m.buttonA)
        settle()
        assertSame(to, Headless.game { me().floor() })
        // Using the pad switches the view to controller use.
        assertTrue(Headless.game { ViewController.useController })
        // Start ends the turn: the state leaves the player's choosing, then the enemy phase must
        // pass.
        button(lib, pad, m.buttonStart)
        Headless.waitFor(5) { Global.gsm?.currentState != ChooseCharState && Global.gsm?.currentState != ChooseAbilityState }
        Headless.waitFor(60) { Global.mc.currentParty == Global.mc.playerParty && Global.gsm?.currentState == ChooseCharState && !Global.cm.cmRunning }
    }

    @Test
    fun aPadButtonBoundInItsWindowEndsTheTurnInBattle() = withPad { pad, lib ->
        val saved = Headless.game { InputManager.controllerMapping.copy() }
        Headless.open { Windows.settingsWindow }
        Headless.game { Windows.settingsWindow.setTab(SettingsWindow.ETab.Controller) }
        try {
            // The Y button among the in-game bindings, not the menu ones.
            Headless.game { ConsoleTest.tap(Headless.all(Windows.settingsWindow).filterIsInstance<ControllerMappingButton>().first { it.buttonCode == ControllerButton.Y && !it.menuButton }) }
            Headless.waitFor(5) { Global.vc.windowStack.contains(Windows.controllerGameInputSelectWindow) && !BaseWindow.windowBeingAdded }
            Headless.game { ConsoleTest.tap(Windows.controllerGameInputSelectWindow.buttons.first { it.gameInput == GameInput.END }) }
            // Y's in-game binding is now END.
            assertEquals(GameInput.END, Headless.game { InputManager.controllerMapping.getInGameKey(ControllerButton.Y.ordinal) })
            Headless.game { Global.vc.closeAllWindows() }
            BattleTest.battle()
            // The pad's Y, button 3 in Pad's mapping, must now end the turn.
            Headless.game { lib.buttonDown(pad, pad.mapping.buttonY) }
            Headless.waitFor(5) { Global.gsm?.currentState == AIState }
            Headless.game { lib.buttonUp(pad, pad.mapping.buttonY) }
            Headless.waitFor(60) { Global.mc.currentParty == Global.mc.playerParty && Global.gsm?.currentState == ChooseCharState && !Global.cm.cmRunning }
        } finally {
            Headless.game { InputManager.controllerMapping = saved; Settings.writeControllerBinding() }
        }
    }

    @Test
    fun aPadOpensTheInGameMenuMovesThroughItsButtonsAndPressesResume() = withPad { pad, lib ->
        BattleTest.battle()
        val m = pad.mapping
        // B opens the in-game menu with the focus on resume; the D-pad moves the focus down to
        // settings and back up.
        button(lib, pad, m.buttonB)
        Headless.waitFor(5) { Global.vc.windowStack.contains(Windows.inGameMenuWindow) && !BaseWindow.windowBeingAdded }
        val w = Windows.inGameMenuWindow
        assertSame(w.resumeButton, Headless.game { Global.ui_stage.focusedActor })
        button(lib, pad, m.buttonDpadDown)
        assertSame(w.settingsButton, Headless.game { Global.ui_stage.focusedActor })
        button(lib, pad, m.buttonDpadUp)
        assertSame(w.resumeButton, Headless.game { Global.ui_stage.focusedActor })
        // A presses the focused resume button, which closes the menu.
        button(lib, pad, m.buttonA)
        Headless.waitFor(5) { !Global.vc.windowStack.contains(Windows.inGameMenuWindow) }
    }

    @Test
    fun underTheStickMappingOnePushOfTheStickStepsTheCursorOneTile() = withPad { pad, _ ->
        BattleTest.battle()
        press(Input.Keys.TAB)
        val saved = Headless.game { InputManager.controllerMapping.copy() }
        val from = Headless.game {
            // The default controller mapping is set before the stick is used; the saved one comes
            // back in finally.
            InputManager.setDefaultControllerMapping()
            Global.mc.selectedModel!!.floor()!!.also { Global.vc.setFloorOnCursor(it.view as FloorView) }
        }
        /** The stick pushed up and right by the amount, down and left when negative. */
        fun stick(v: Float): FloorModel? {
            // Left X gets v and left Y gets -v: v = 1 pushes up and right, v = -1 down and left.
            Headless.game { pad.axes[pad.mapping.axisLeftX] = v; pad.axes[pad.mapping.axisLeftY] = -v }
            frame()
            return Headless.game { Global.vc.floorOnCursor?.model }
        }
        try {
            val to = stick(1f)!!
            // A full push steps the cursor one tile, no more.
            assertEquals(1, Math.abs(to.pos.xx - from.pos.xx) + Math.abs(to.pos.yy - from.pos.yy))
            // Held, it stays; let go and pushed back, it steps back.
            assertSame(to, stick(1f))
            assertSame(to, stick(0f))
            assertSame(from, stick(-1f))
        } finally {
            // Axes are zeroed and the mapping put back.
            Headless.game { pad.axes.fill(0f); InputManager.controllerMapping = saved }
        }
    }

    @Test
    fun aShakeMovesTheCameraAndPutsItBackAndRumblesThePadInUse() = withPad { pad, lib ->
        BattleTest.battle()
        // A press on this pad before the shake, after which the rumble is expected on this pad.
        button(lib, pad, pad.mapping.buttonRightStick)
        val before = Headless.game { Global.vc.stage.camera.position.cpy() }
        Headless.game { Global.cm.runCommands(CScreenShake().apply { amount = 1 }) }
        // The shake moves the camera; a second later it must be back exactly where it was.
        Headless.waitFor(5) { Global.vc.stage.camera.position != before }
        Thread.sleep(1000)
        assertEquals(before, Headless.game { Global.vc.stage.camera.position.cpy() })
        // 200 is the duration the shake asked the pad to vibrate for.
        assertEquals(200, pad.vibrated)
    }

    @Test
    fun aTriggerPullZoomsOnceUntilItIsLetGo() = withPad { pad, lib ->
        BattleTest.battle()
        fun pull(v: Float): Float {
            // Axis 5 is moved through the library's listener, as a pull would arrive.
            Headless.game { lib.axisMoved(pad, 5, v) }
            frame()
            return Headless.game { Global.vc.camera.zoom }
        }
        val z0 = Headless.game { Global.vc.camera.zoom }
        // 0.5 zooms in; 0.9 held and 0.2 change nothing; 0.6 after the drop to 0.2 zooms in again.
        val z1 = pull(.5f)
        assertTrue(z1 < z0)
        assertEquals(z1, pull(.9f), 0f)
        assertEquals(z1, pull(.2f), 0f)
        assertTrue(pull(.6f) < z1)
        // Two C presses step the zoom back out.
        press(Input.Keys.C)
        press(Input.Keys.C)
    }

    @Test
    fun theSelectionWindowTakesThePadPressedAndClosesOnItsNextPress() = withPad { pad, lib ->
        Headless.open { Windows.skirmishWindow }
        val info = InputManager.InputMethodInfo()
        // The selection window writes into a fresh InputMethodInfo, with the skirmish window below
        // it.
        Headless.open { Windows.controllerSelectWindow.apply { isDisconnected = false; inputInfo = info } }
        // A on the pad puts this pad and the CONTROLLER type into info.
        button(lib, pad, pad.mapping.buttonA)
        assertSame(pad, info.controller)
        assertEquals(InputManager.ControlType.CONTROLLER, info.controlType)
        // B on the same pad closes the window and ends the selection.
        button(lib, pad, pad.mapping.buttonB)
        Headless.waitFor(5) { !Global.vc.windowStack.contains(Windows.controllerSelectWindow) && !InputManager.controllerSelecting }
        // The skirmish window is closed too.
        Headless.game { Windows.skirmishWindow.hideTable() }
    }

    @Test
    fun losingThePadOfTheInputMethodAsksForAnotherAndAKeyPicksTheKeyboard() = withPad { pad, lib ->
        BattleTest.battle()
        val info = InputManager.InputMethodInfo().apply { controller = pad; controlType = InputManager.ControlType.CONTROLLER }
        // The pad in use is marked gone and its disconnect sent, which asks for another input
        // method.
        Headless.game { InputManager.inputMethod = info; pad.connected = false; lib.disconnected(pad) }
        Headless.waitFor(5) { Global.vc.windowStack.contains(Windows.controllerSelectWindow) && !BaseWindow.windowBeingAdded }
        // K picks keyboard and mouse; a second K closes the window.
        press(Input.Keys.K)
        assertEquals(InputManager.ControlType.KB_M, info.controlType)
        press(Input.Keys.K)
        Headless.waitFor(5) { !Global.vc.windowStack.contains(Windows.controllerSelectWindow) }
    }
}
