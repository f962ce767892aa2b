/*
 * Turns keyboard keys, mouse buttons and gamepad buttons into GameInput actions through two layers
 * of bindings, a menu layer and an in-game layer, chosen by inGame and Global.vc.uiFocus. A press
 * goes through setKey, which resolves the code, sets the per-action pressed and just-pressed flags
 * and hands the action to setKeyDown. setKeyDown sends menu moves, select and cancel to the UI
 * stage and resets keyDown to NONE when it uses them. run must be called once per frame: it clears
 * the just-pressed flags and the keyDown and keyUp values. The object also draws the mouse cursor
 * in the active party's color, tracks that party's input method and holds the default bindings
 * built in init.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.controllers.ControllerListener
import com.badlogic.gdx.controllers.Controllers
import com.badlogic.gdx.graphics.Cursor
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.utils.IntMap
import com.badlogic.gdx.utils.OrderedMap
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.ControllerButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.Party
import com.jalnetor.game.screens.BaseMenuScreen
import com.jalnetor.game.view.FloorView
import ktx.collections.set

object InputManager {
    /**
     * Set by every press path. run uses it to decide whether keyDown and the just-pressed flags
     * need clearing, so frames with no press skip the loop over the array.
     */
    internal var buttonJustPressed: Boolean = false
    /**
     * Last released action. run resets it to NONE each frame, and setKeyUp resets it at once when
     * the UI uses a MENU_SELECT release.
     */
    private var keyUp: GameInput = GameInput.NONE

    /**
     * Last pressed action. setKeyDown puts it back to NONE when the UI uses the input, so
     * getKeyDown only returns inputs the menu dispatch did not handle.
     */
    private var keyDown: GameInput = GameInput.NONE

    /**
     * Indexed by GameInput ordinal. A flag is set on press and stays true until the next run call
     * that sees buttonJustPressed.
     */
    internal val isJustPressed = BooleanArray(GameInput.values().size)
    /**
     * Indexed by GameInput ordinal. A flag stays true from the press until a matching releaseKey
     * or resetPressed; run never clears it.
     */
    internal val isPressed = BooleanArray(GameInput.values().size)

    /**
     * Preferred controller. getCurrentController uses it only while it reports itself connected.
     */
    var currController: Controller? = null
    var controllerSelecting = false
    /**
     * Clears only the held flags; isJustPressed and keyDown are left for run to clear.
     */
    fun resetPressed() {
        for (i in isPressed.indices) {
            isPressed[i] = false
        }
    }

    /**
     * Holds the green cursor image at scale mul, and pmRed holds the red one. setMouseCursor
     * reloads both together.
     */
    var pm: Pixmap? = null
    var pmRed: Pixmap? = null
    var colorBefore: String? = null
    /**
     * Scale of the loaded cursor images. It is compared with the current setting to decide whether
     * the files must be read again.
     */
    var mul = 2
    /**
     * Kept so the cursor that was replaced can be disposed after the new one is active.
     */
    private var currentCursor: Cursor? = null
    /**
     * Does nothing while hideMouse is set. Otherwise it builds a Cursor from the green or red
     * image at the current scale and makes it the active cursor.
     */
    fun setMouseCursor() {
        if (!hideMouse) {
            // The scale comes from the window multiplier setting. A missing setting gives 2.
            val mulCand = Settings.setting?.window_multiplier ?: 2
            // Non-positive values fall back to 2 and others are clamped to 1..5. For example 0
            // gives 2, 3 stays 3 and 7 becomes 5.
            val newMul = if (mulCand > 0) mulCand.coerceIn(1, 5) else 2
            // With no input method, or one with index 0, the cursor is green. Any other index
            // gives red.
            var index = inputMethod?.index ?: 0
            val color = when (index) {
                0 -> "green"
                else -> "red"
            }

            try {
                // Files are read only on the first call, after a failed load has cleared pm, or
                // when the scale changes. Switching between green and red reuses the pixmaps
                // already loaded.
                if (pm == null || newMul != mul) {
                    colorBefore = color
                    pm?.dispose()
                    pmRed?.dispose()
                    pm = Pixmap(Gdx.files.internal("${Assets.DATA_PATH}arts/system/cursor_green_${newMul}x.png"))
                    pmRed = Pixmap(Gdx.files.internal("${Assets.DATA_PATH}arts/system/cursor_red_${newMul}x.png"))
                    mul = newMul
                }
                Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow)
                val newCursor = Gdx.graphics.newCursor(if (color == "green") pm else pmRed, 0, 0)
                Gdx.graphics.setCursor(newCursor)
                // The old cursor is disposed only after the new one is installed, so the cursor in
                // use is never the one being disposed.
                currentCursor?.dispose()
                currentCursor = newCursor
            } catch (e: Exception) {
                // Any failure clears pm so the next call tries loading again, and the system arrow
                // is shown instead.
                pm = null
                Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow)
            }
        }
    }

    var disableMouse = false

    /**
     * Sets the flag and hides the pointer. enableMouse undoes both, and reset calls it only when
     * the flag is set.
     */
    fun disableMouse() {
        disableMouse = true
        hideMouseCursor()
    }

    fun enableMouse() {
        disableMouse = false
        showMouseCursor()
    }

    /**
     * While true, setMouseCursor returns at once, so the pointer stays hidden until
     * showMouseCursor is called.
     */
    var hideMouse = false

    fun hideMouseCursor() {
        hideMouse = true
        Gdx.graphics.setSystemCursor(Cursor.SystemCursor.None)
    }

    /**
     * hideMouse is cleared before setMouseCursor runs, because that method does nothing while the
     * flag is set.
     */
    fun showMouseCursor() {
        val wasHidden = hideMouse
        hideMouse = false
        setMouseCursor()
        // Recenters the pointer only when it goes from hidden to shown outside controller mode.
        // For example, a 1920x1080 window puts it at (960, 540).
        if (wasHidden && !ViewController.useController) {
            Gdx.input.setCursorPosition(Gdx.graphics.width / 2, Gdx.graphics.height / 2)
        }
    }

    var lockInput = false
    /**
     * In scene2d, a root set to Touchable.disabled also removes all its children from hit
     * detection, so the whole UI stage stops taking touch and click events while the flag is set.
     */
    fun lockInput(flag: Boolean) {
        lockInput = flag
        Global.ui_stage.root.touchable = if (lockInput) Touchable.disabled else Touchable.enabled
    }

    var lDeadZone = 0.01f
    var lSensitivity = 2f
    var rDeadZone = 0.01f
    var rSensitivity = 2f

    enum class EControllerManager {
        InGame,
        MainMenu
    }

    /**
     * Decides which event sources InputMethodInfo.isCurrentInput accepts.
     */
    enum class ControlType {
        ANY, KB_M, CONTROLLER
    }

    /**
     * Returns currController while it is connected. Otherwise it returns the last controller
     * Controllers reports, or null when there is none.
     */
    fun getCurrentController() = currController?.let { if (it.isConnected) it else null }
        ?: Controllers.getControllers()?.lastOrNull()

    /**
     * inputMethod is cleared directly here, not through setIM, so FloorView.selector_cursor and
     * useController keep their previous values.
     */
    fun reset() {
        inputMethod = null
        if (disableMouse) {
            enableMouse()
        }
        controllerSelecting = false
    }

    /**
     * Only a party of type Player applies its own input method. Any other party, or a null party,
     * clears it through setIM(null).
     */
    fun setInputMethod(party: Party?) {
        if (party?.partyType == Party.EPartyType.Player) setIM(party?.inputMethod) else setIM(null)
    }

    /**
     * Index 0 picks the green selector cursor, any other index picks red, and null picks the
     * neutral one. useController is updated only for a non-null method; null leaves it unchanged.
     */
    fun setIM(inputMethod: InputManager.InputMethodInfo?) {
        this.inputMethod = inputMethod
        if (inputMethod != null) {
            FloorView.selector_cursor = if (inputMethod.index == 0) {
                Global.assets.viewUnitsMap["selector_cursor_green"]
            } else {
                Global.assets.viewUnitsMap["selector_cursor_red"]
            }
            // inputMethod is non-null here, so the ANY default never applies. Controller mode is
            // on exactly when controlType is CONTROLLER.
            ViewController.useController = (this.inputMethod?.controlType ?: InputManager.ControlType.ANY) == InputManager.ControlType.CONTROLLER
        } else {
            FloorView.selector_cursor = Global.assets.viewUnitsMap["selector_cursor"]
        }
        Global.vc.setCursors()
        if (inputMethod != null) {
            // The comparison is true only when a controller is present and disconnected. A null
            // controller gives null, so keyboard-only methods never open the window.
            if (inputMethod.controller?.isConnected == false) {
                Windows.controllerSelectWindow.isDisconnected = true
                Windows.controllerSelectWindow.inputInfo = inputMethod
                // The callback runs setIM again with the same info, so the connection check
                // repeats. If the controller is still disconnected, the window opens again.
                Windows.controllerSelectWindow.open { setIM(inputMethod) }
            }
        }
    }

    /**
     * These are built in init and only copied when applied, so edits to the active mapping never
     * change a default.
     */
    var defaultMapping: KeyMapping
    var defaultKeyaboardOnlyMapping: KeyMapping
    var defaultControllerMapping: ControllerMapping
    var defaultDpadControllerMapping: ControllerMapping

    /**
     * The copy lets setMenuKey and the other setters change keyMapping without touching
     * defaultMapping.
     */
    fun setDefaultKeyMapping() {
        keyMapping = defaultMapping.copy()
    }

    fun setDefaultKeyboardOnlyMapping() {
        keyMapping = defaultKeyaboardOnlyMapping.copy()
    }

    fun setDefaultControllerMapping() {
        controllerMapping = defaultControllerMapping.copy()
    }

    fun setDpadControllerMapping() {
        controllerMapping = defaultDpadControllerMapping.copy()
    }

    /**
     * findKey looks in the layer that fits the current context. The menu-layer fallback matters in
     * game without UI focus. For example, MENU_SELECT has no in-game binding, so it resolves
     * through the menu layer to button A.
     */
    fun getPadButton(gameInput: GameInput): ControllerButton? {
        return (controllerMapping.findKey(gameInput) ?: controllerMapping.findMenuKey(gameInput))
            ?.let { ControllerButton.fromIndexToControllerButton(it) }
    }

    fun getMenuControllerButton(gameInput: GameInput): ControllerButton? {
        return controllerMapping.findMenuKey(gameInput)?.let { ControllerButton.fromIndexToControllerButton(it) }
    }

    fun getInGameControllerButton(gameInput: GameInput): ControllerButton? {
        return controllerMapping.findInGameKey(gameInput)?.let { ControllerButton.fromIndexToControllerButton(it) }
    }

    /**
     * The menu layer is checked first. When fallBackToGameKey is true, a button missing there
     * resolves through the in-game layer. With the default mapping, BACK has no menu entry and so
     * returns MENU.
     */
    fun getMenuInput(button: ControllerButton, fallBackToGameKey: Boolean = true): GameInput? {
        return controllerMapping.getUIKey(button.ordinal, fallBackToGameKey)
    }

    fun getInGameInput(button: ControllerButton): GameInput? {
        return controllerMapping.getInGameKey(button.ordinal)
    }

    /**
     * In game without UI focus, only the in-game layer is used. Everywhere else the menu layer is
     * used, with fallback to the in-game layer.
     */
    fun getGameInput(button: ControllerButton): GameInput? {
        return if (inGame && !Global.vc.uiFocus) getInGameInput(button) else getMenuInput(button)
    }

    fun getKeyInput(keyCode: Int): GameInput? {
        return keyMapping.getKey(keyCode)
    }

    /**
     * Reads only the in-game layer, because setMouseKey and the defaults only ever write mouse
     * codes there.
     */
    fun getMouseInput(keyCode: Int): GameInput? {
        return keyMapping.getInGameKey(keyCode)
    }

    fun getMouseButton(gameInput: GameInput): MouseButtons? {
        return MouseButtons.numberToEnum(getMouseButtonCode(gameInput))
    }

    fun getKeyboardKeyCode(gameInput: GameInput): Int? {
        return keyMapping.findKeyCode(gameInput)
    }

    fun getMouseButtonCode(gameInput: GameInput): Int? {
        return keyMapping.findMouseButtonCode(gameInput)
    }

    fun getControllerButtonCode(gameInput: GameInput): Int? {
        return controllerMapping.findKey(gameInput)
    }

    /**
     * Keyboard codes and mouse codes share the in-game map and are told apart by the range in the
     * comment below. Because LinkedHashMap iterates in insertion order, the find helpers return
     * the earliest inserted code for an action.
     */
    class KeyMapping {
        var menuMapping: LinkedHashMap<Int, GameInput> = LinkedHashMap()
        var inGameMapping: LinkedHashMap<Int, GameInput> = LinkedHashMap()

        // Codes from 1000 upwards are mouse buttons, lower ones keyboard keys
        fun LinkedHashMap<Int, GameInput>.findKeyboardKeyCode(gameInput: GameInput): Int? {
            entries.forEach { if (it.value == gameInput && it.key < 1000) return it.key }
            return null
        }

        fun LinkedHashMap<Int, GameInput>.findMouseButtonCode(gameInput: GameInput): Int? {
            entries.forEach { if (it.value == gameInput && it.key >= 1000) return it.key }
            return null
        }

        /**
         * True only when none of the seven listed mouse buttons has an in-game binding. The menu
         * layer is not checked.
         */
        fun noMouseButtonAssigned(): Boolean {
            return inGameMapping[MouseButtons.LMB.v] == null &&
                    inGameMapping[MouseButtons.RMB.v] == null &&
                    inGameMapping[MouseButtons.MMB.v] == null &&
                    inGameMapping[MouseButtons.WHEEL_UP.v] == null &&
                    inGameMapping[MouseButtons.WHEEL_DOWN.v] == null &&
                    inGameMapping[MouseButtons.BMB.v] == null &&
                    inGameMapping[MouseButtons.FMB.v] == null
        }

        fun getUIKey(keyCode: Int): GameInput? {
            return menuMapping[keyCode]
        }

        fun getInGameKey(keyCode: Int): GameInput? {
            return inGameMapping[keyCode]
        }

        /**
         * In a menu context (not in game, or UI focused) the menu layer wins and the in-game layer
         * is the fallback. In game without focus only the in-game layer is used. With
         * defaultMapping, ENTER gives MENU_SELECT in a menu and CARD in game.
         */
        fun getKey(keyCode: Int): GameInput? {
            if (!inGame || Global.vc.uiFocus) {
                val uiInput = getUIKey(keyCode)
                if (uiInput != null) return uiInput
            }
            return getInGameKey(keyCode)
        }

        /**
         * Uses the same context rule as getKey but searches by action, returning only codes below
         * the mouse range.
         */
        fun findKeyCode(gameInput: GameInput): Int? {
            if (!inGame || Global.vc.uiFocus) {
                val uiInput = menuMapping.findKeyboardKeyCode(gameInput)
                if (uiInput != null) return uiInput
            }
            return inGameMapping.findKeyboardKeyCode(gameInput)
        }

        /**
         * Uses the same context rule as findKeyCode, but returns only codes in the mouse range.
         */
        fun findMouseButtonCode(gameInput: GameInput): Int? {
            if (!inGame || Global.vc.uiFocus) {
                val uiInput = menuMapping.findMouseButtonCode(gameInput)
                if (uiInput != null) return uiInput
            }
            return inGameMapping.findMouseButtonCode(gameInput)
        }

        /**
         * Returns only codes in the keyboard range, so an action bound only to a mouse button
         * yields null.
         */
        fun findMenuKey(gameInput: GameInput): Int? {
            return menuMapping.findKeyboardKeyCode(gameInput)
        }

        fun findInGameKey(gameInput: GameInput): Int? {
            return inGameMapping.findKeyboardKeyCode(gameInput)
        }

        /**
         * Entries are inserted again in iteration order, so the copy keeps the same search
         * priority as the source. The maps are new, so later edits do not cross over.
         */
        fun copy(): KeyMapping {
            val new = KeyMapping()
            menuMapping.entries.forEach { (k, v) ->
                new.menuMapping[k] = v
            }
            inGameMapping.entries.forEach { (k, v) ->
                new.inGameMapping[k] = v
            }
            return new
        }

        /**
         * The action's earlier keyboard key is removed first, so it keeps a single keyboard key in
         * the menu layer. If key already belonged to another action, the put replaces that entry
         * and the other action loses its binding.
         */
        fun setMenuKey(key: Int, input: GameInput) {
            val oldKey = menuMapping.findKeyboardKeyCode(input)
            if (oldKey != null) {
                menuMapping.remove(oldKey)
            }
            menuMapping[key] = input

        }

        fun removeMenuKey(input: GameInput) {
            val oldKey = menuMapping.findKeyboardKeyCode(input)
            if (oldKey != null) {
                menuMapping.remove(oldKey)
            }
        }

        /**
         * Only the action's earlier keyboard code is removed. A mouse binding for the same action
         * stays, so one action can hold one key and one mouse button.
         */
        fun setInGameKey(key: Int, input: GameInput) {
            val oldKey = inGameMapping.findKeyboardKeyCode(input)
            if (oldKey != null) {
                inGameMapping.remove(oldKey)
            }
            inGameMapping[key] = input
        }

        /**
         * The mirror of setInGameKey: only the action's earlier mouse-range code is removed, and
         * its keyboard key stays.
         */
        fun setMouseKey(key: Int, input: GameInput) {
            val oldKey = inGameMapping.findMouseButtonCode(input)
            if (oldKey != null) {
                inGameMapping.remove(oldKey)
            }
            inGameMapping[key] = input
        }

        /**
         * Replaces the action's earlier mouse-range code in the in-game layer and leaves its
         * keyboard key in place.
         */
        fun setInGameButton(key: Int, input: GameInput) {
            val oldKey = inGameMapping.findMouseButtonCode(input)
            if (oldKey != null) {
                inGameMapping.remove(oldKey)
            }
            inGameMapping[key] = input
        }

        /**
         * Removes only the keyboard binding of the action. A mouse binding for it remains.
         */
        fun removeInGameKey(input: GameInput) {
            val oldKey = inGameMapping.findKeyboardKeyCode(input)
            if (oldKey != null) {
                inGameMapping.remove(oldKey)
            }

        }

        /**
         * Removes whatever action is bound to this code, whether it is a keyboard key or a mouse
         * button.
         */
        fun removeInGameKey(keyCode: Int) {
            inGameMapping.remove(keyCode)
        }

        /**
         * Flattens a KeyMapping into arrays of name pairs. The no-arg constructor and mutable
         * fields let an instance be created empty and filled field by field.
         */
        class KeyMappingSerial() {
            var menuMapping: Array<KeyMappingPair>? = null
            var inGameMapping: Array<KeyMappingPair>? = null

            constructor(keyMapping: KeyMapping) : this() {
                // Menu entries are always written as keyboard key names through
                // Input.Keys.toString.
                menuMapping = keyMapping.menuMapping.map { KeyMappingPair(it.value.name, Input.Keys.toString(it.key)) }.toTypedArray()
                inGameMapping = keyMapping.inGameMapping.map {
                    // In-game codes in the mouse range are written as MouseButtons enum names. If
                    // the code has no enum, the key name is written as an empty string.
                    if (it.key >= 1000) {
                        val mouseKey = MouseButtons.numberToEnum(it.key)
                        KeyMappingPair(it.value.name, mouseKey?.name ?: "")
                    } else {
                        KeyMappingPair(it.value.name, Input.Keys.toString(it.key))
                    }
                }.toTypedArray()
            }

            /**
             * Entries whose action name matches no GameInput are skipped. Menu entries are read
             * back only as keyboard key names.
             */
            fun toKeyMapping(): KeyMapping {
                val new = KeyMapping()
                menuMapping?.forEach { entry ->
                    val key = Input.Keys.valueOf(entry.key)
                    val gameInput = GameInput.values().firstOrNull { it.name == entry.gameInput }
                    if (gameInput != null) {
                        new.menuMapping[key] = gameInput
                    }
                }
                inGameMapping?.forEach { entry ->
                    val key = MouseButtons.values().firstOrNull { it.name == entry.key }?.v ?: Input.Keys.valueOf(entry.key)
                    val gameInput = GameInput.values().firstOrNull { it.name == entry.gameInput }
                    if (gameInput != null) {
                        new.inGameMapping[key] = gameInput
                    }
                }
                return new
            }

            /**
             * gameInput holds a GameInput name and key holds a keyboard key or mouse button name.
             * Note the constructor's argument order.
             */
            class KeyMappingPair() {
                var gameInput: String = ""
                var key: String = ""

                constructor(gameInput: String, key: String) : this() {
                    this.key = key
                    this.gameInput = gameInput
                }
            }
        }
    }

    /**
     * index picks the green (0) or red cursor and selector in setMouseCursor and setIM.
     * controlType together with controller filters event sources.
     */
    class InputMethodInfo() {
        var controller: Controller? = null
        var index: Int = 0
        var controlType = ControlType.ANY

        /**
         * ANY accepts every source. KB_M accepts only events with no controller. CONTROLLER
         * accepts everything while no controller is bound; once one is bound it accepts only that
         * controller, so keyboard events (null) are then rejected.
         */
        fun isCurrentInput(controller: Controller?): Boolean {
            return when (controlType) {
                ControlType.ANY -> true
                ControlType.KB_M -> controller == null
                ControlType.CONTROLLER -> this.controller == null || controller == this.controller
            }
        }
    }

    /**
     * Resolves the code with the context-dependent getKey; codes with no binding are ignored. Both
     * flag arrays are set before setKeyDown runs, so they stay set even if setKeyDown uses the
     * input.
     */
    fun setKey(keyCode: Int) {
        val key = keyMapping.getKey(keyCode)

        if (key != null) {
            buttonJustPressed = true
            isJustPressed[key.ordinal] = true
            isPressed[key.ordinal] = true
            setKeyDown(key)
        }
    }

    /**
     * Both layers are looked up whatever the context, so a press resolved in one context is still
     * released if the context changed before the release. With defaultMapping, releasing ENTER
     * clears MENU_SELECT and then CARD, and keyUp ends as CARD.
     */
    fun releaseKey(keyCode: Int) {
        val key = keyMapping.getInGameKey(keyCode)
        val uiKey = keyMapping.getUIKey(keyCode)

        if (uiKey != null) {
            setKeyUp(uiKey)
            isPressed[uiKey.ordinal] = false
        }

        if (key != null) {
            setKeyUp(key)
            isPressed[key.ordinal] = false
        }
    }

    /**
     * Marks a press and runs the dispatch but leaves both flag arrays alone, so
     * isButtonJustPressed and isButtonDown stay false for it. holdKey is the version that sets
     * them.
     */
    fun setKey(input: GameInput) {
        buttonJustPressed = true
        setKeyDown(input)
    }

    fun holdKey(input: GameInput) {
        buttonJustPressed = true
        isJustPressed[input.ordinal] = true
        isPressed[input.ordinal] = true
        setKeyDown(input)
    }

    /**
     * Runs the release dispatch before clearing the held flag for this action.
     */
    fun releaseKey(input: GameInput) {
        setKeyUp(input)
        isPressed[input.ordinal] = false
    }

    /**
     * Only the eight menu directions are valid; any other input throws. setKeyDown passes only the
     * four cardinal ones.
     */
    fun moveWindowCursor(input: GameInput) {
        val key = when (input) {
            GameInput.MENU_U -> ViewController.StageKey.Up.v
            GameInput.MENU_D -> ViewController.StageKey.Down.v
            GameInput.MENU_L -> ViewController.StageKey.Left.v
            GameInput.MENU_R -> ViewController.StageKey.Right.v
            GameInput.MENU_UL -> ViewController.StageKey.UL.v
            GameInput.MENU_UR -> ViewController.StageKey.UR.v
            GameInput.MENU_DL -> ViewController.StageKey.DL.v
            GameInput.MENU_DR -> ViewController.StageKey.DR.v
            else -> {
                throw Exception("Window move input must be amoung udlr")
            }
        }
        if (Global.vc.windowStack.isNotEmpty()) {
            val window = Global.vc.windowStack.last()
            // When nothing has focus, the first press only focuses the top window's first actor
            // instead of moving, so the user sees where the focus starts.
            if (Global.ui_stage.focusedActor == null) {
                Global.ui_stage.focusedActor = window.firstFocuseActor
            } else {
                Global.ui_stage?.handleInput(key)
            }
        }
        // Hidden whether or not a window was open, so keyboard or pad navigation always takes over
        // from the analogue pointer.
        Global.vc.analogueMouseCursor.isVisible = false
    }

    /**
     * Used outside windows. When no actor has focus and the screen is a BaseMenuScreen, it
     * restores the last focused actor, or else the first focusable one. On other screens with
     * nothing focused, the only effect is hiding the analogue cursor.
     */
    fun moveMenuCursor(input: GameInput) {
        val key = when (input) {
            GameInput.MENU_U -> ViewController.StageKey.Up.v
            GameInput.MENU_D -> ViewController.StageKey.Down.v
            GameInput.MENU_L -> ViewController.StageKey.Left.v
            GameInput.MENU_R -> ViewController.StageKey.Right.v
            GameInput.MENU_UL -> ViewController.StageKey.UL.v
            GameInput.MENU_UR -> ViewController.StageKey.UR.v
            GameInput.MENU_DL -> ViewController.StageKey.DL.v
            GameInput.MENU_DR -> ViewController.StageKey.DR.v
            else -> {
                throw Exception("Window move input must be amoung udlr")
            }
        }
        if (Global.ui_stage.focusedActor == null) {
            val context = Global.game.screen
            if (context is BaseMenuScreen) {
                if (Global.ui_stage.focusedActor == null) {
                    Global.ui_stage.focusedActor = context.lastFocusedActor ?: context.firstFocusableActor
                } else {
                    Global.ui_stage?.handleInput(key)
                }
            }
        } else {
            Global.ui_stage?.handleInput(key)
        }
        Global.vc.analogueMouseCursor.isVisible = false
    }

    /**
     * Does nothing until Global.isVCInitilized() reports true.
     */
    fun hideControllerMouseCursor() {
        if (Global.isVCInitilized()) {
            Global.vc.analogueMouseCursor.isVisible = false
        }
    }

    /**
     * Scratch vector that setKeyDown fills in place through localToScreenCoordinates.
     */
    var tempCoord = Vector2(0f, 0f)

    fun getKeyDown(): GameInput = keyDown

    /**
     * Handles three contexts: UI focus (open windows), not in game (menu screens), and in game. An
     * input used in either menu context resets keyDown to NONE.
     */
    fun setKeyDown(value: GameInput) {
        keyDown = value
        if (Global.vc.uiFocus) {
            when (value) {
                GameInput.MENU_U, GameInput.MENU_D, GameInput.MENU_L, GameInput.MENU_R -> {
                    moveWindowCursor(value)
                    keyDown = GameInput.NONE
                }

                // With the analogue cursor hidden, select acts on the focused stage actor. When it
                // is shown, a touch at the cursor is tried instead, and MENU_SELECT is used up
                // only if touchDownAnalogue returns true. Otherwise it stays in keyDown.
                GameInput.MENU_SELECT -> {
                    if (!Global.vc.analogueMouseCursor.isVisible) {
                        Global.ui_stage?.handleInput(ViewController.StageKey.Action.v)
                        keyDown = GameInput.NONE
                    } else {
                        tempCoord.set(0f, 0f)
                        Global.vc.analogueMouseCursor.localToScreenCoordinates(tempCoord)
                        if (Global.vc.touchDownAnalogue()) {
                            // Only the window branch raises the analogue cursor to the front after
                            // a touch it handled.
                            Global.vc.analogueMouseCursor.toFront()
                            keyDown = GameInput.NONE
                        }
                    }
                }

                // If the focused actor holds keyboard focus (such as a text field being edited),
                // cancel only removes that focus. Otherwise the last window receives it. In both
                // cases the input is used up.
                GameInput.MENU_CANCEL -> {
                    if (Global.ui_stage?.focusedActor?.hasKeyboardFocus() == true) {
                        Global.ui_stage?.keyboardFocus = null
                    } else {
                        Global.vc.lastWindow?.onInputReceived(value)
                    }
                    keyDown = GameInput.NONE
                }

                else -> {}
            }
        } else if (!inGame) {
            // main menu
            when (value) {
                // Same handling as the window branch, except movement goes through moveMenuCursor,
                // which starts focus from the screen's remembered actor.
                GameInput.MENU_U, GameInput.MENU_D, GameInput.MENU_L, GameInput.MENU_R -> {
                    moveMenuCursor(value)
                    keyDown = GameInput.NONE
                }

                GameInput.MENU_SELECT -> {
                    if (!Global.vc.analogueMouseCursor.isVisible) {
                        Global.ui_stage?.handleInput(ViewController.StageKey.Action.v)
                        keyDown = GameInput.NONE
                    } else {
                        tempCoord.set(0f, 0f)
                        Global.vc.analogueMouseCursor.localToScreenCoordinates(tempCoord)
                        if (Global.vc.touchDownAnalogue()) {
                            keyDown = GameInput.NONE
                        }
                    }
                }

                GameInput.MENU_CANCEL -> {
                    if (Global.ui_stage?.focusedActor?.hasKeyboardFocus() == true) {
                        Global.ui_stage?.keyboardFocus = null
                    } else {
                        Global.vc.lastWindow?.onInputReceived(value)
                    }
                    keyDown = GameInput.NONE
                }

                else -> {}
            }
        } else if (value == GameInput.SELECT) {
            Global.vc.clickProcessed = false
        }
    }

    fun getKeyUp(): GameInput = keyUp

    /**
     * Only a MENU_SELECT release under UI focus is handled here. It sends the Action key-up to the
     * stage, which pairs with the Action press sent by setKeyDown.
     */
    fun setKeyUp(value: GameInput) {
        keyUp = value
        if (Global.vc.uiFocus) {
            when (value) {
                GameInput.MENU_SELECT -> {
                    Global.ui_stage?.keyUp(ViewController.StageKey.Action.v)
                    keyUp = GameInput.NONE
                }
                else -> {}
            }
        }
    }

    /**
     * Active party's input method, or null when none is set. Read by setMouseCursor for the cursor
     * color.
     */
    var inputMethod: InputMethodInfo? = null

    /**
     * Just-pressed flags and keyDown stay valid from the press until this call, so code reading
     * them must run between the two. setKeyDown(NONE) goes through the dispatch, but NONE matches
     * no case with an effect.
     */
    fun run(delta: Float) {
        if (buttonJustPressed) {
            buttonJustPressed = false
            setKeyDown(GameInput.NONE)
            for (i in isJustPressed.indices) {
                isJustPressed[i] = false
            }
        }
        setKeyUp(GameInput.NONE)
    }

    /**
     * Both queries index by ordinal into arrays sized to GameInput.values(), so every action has a
     * slot.
     */
    fun isButtonJustPressed(input: GameInput): Boolean {
        return isJustPressed[input.ordinal]
    }

    fun isButtonDown(input: GameInput): Boolean {
        return isPressed[input.ordinal]
    }

    /**
     * True exactly when lookups use only the in-game layer.
     */
    val inGameController: Boolean
        get() = inGame && !Global.vc.uiFocus

    /**
     * Together with uiFocus, this picks the binding layer in every lookup and the branch used in
     * setKeyDown.
     */
    var inGame: Boolean = false
    var elapsed = 0f

    /**
     * Keys are ControllerButton ordinals. findKey with identity false compares actions with
     * equals.
     */
    class ControllerMapping {
        var menuMapping = OrderedMap<Int, GameInput>()
        var inGameMapping = OrderedMap<Int, GameInput>()

        /**
         * A button missing from the menu layer falls back to the in-game layer unless
         * fallBackToGameKey is false.
         */
        fun getUIKey(keyCode: Int, fallBackToGameKey: Boolean = true): GameInput? {
            return menuMapping.getOrNull(keyCode) ?: if (fallBackToGameKey) inGameMapping.getOrNull(keyCode) else null
        }

        fun getInGameKey(keyCode: Int): GameInput? {
            return inGameMapping.getOrNull(keyCode)
        }

        /**
         * Same context rule as KeyMapping.getKey. In a menu context getUIKey already falls back to
         * the in-game layer, so a button bound in neither layer yields null.
         */
        fun getKey(keyCode: Int): GameInput? {
            if (!inGame || Global.vc.uiFocus) {
                val uiInput = getUIKey(keyCode)
                if (uiInput != null) return uiInput
            }
            return getInGameKey(keyCode)
        }

        /**
         * In a menu context the menu layer is searched first. In game without focus only the
         * in-game layer is searched.
         */
        fun findKey(gameInput: GameInput): Int? {
            if (!inGame || Global.vc.uiFocus) {
                val uiInput = menuMapping.findKey(gameInput, false)
                if (uiInput != null) return uiInput
            }
            return inGameMapping.findKey(gameInput, false)
        }

        fun findMenuKey(gameInput: GameInput): Int? {
            return menuMapping.findKey(gameInput, false)
        }

        fun findInGameKey(gameInput: GameInput): Int? {
            return inGameMapping.findKey(gameInput, false)
        }

        /**
         * Checks only the in-game layer, whatever the context.
         */
        fun isAssigned(gameInput: GameInput): Boolean {
            return findInGameKey(gameInput) != null
        }

        fun copy(): ControllerMapping {
            val new = ControllerMapping()
            menuMapping.forEach { new.menuMapping[it.key] = it.value }
            inGameMapping.forEach { new.inGameMapping[it.key] = it.value }
            return new
        }

        /**
         * All four diagonals must be bound. defaultDpadControllerMapping puts them on the D-pad;
         * defaultControllerMapping binds none of them.
         */
        fun hasButtonCursorMove(): Boolean {
            return isAssigned(GameInput.DL) &&
                    isAssigned(GameInput.DR) &&
                    isAssigned(GameInput.UL) &&
                    isAssigned(GameInput.UR)
        }

        /**
         * Any one of the three stick modes is enough. Both defaults bind one to LEFTANALOGUE.
         */
        fun hasStickCursorMove(): Boolean {
            return isAssigned(GameInput.MOVE_ANALOGUE) ||
                    isAssigned(GameInput.MOVE_DIGITAL) ||
                    isAssigned(GameInput.MOVE_MOUSE)
        }

        /**
         * Priority is MOVE_DIGITAL, then MOVE_ANALOGUE, then MOVE_MOUSE. It uses findKey, so the
         * menu layer is consulted first in a menu context. Both defaults return the LEFTANALOGUE
         * ordinal.
         */
        fun getStickCursorButton(): Int? {
            return findKey(GameInput.MOVE_DIGITAL) ?: findKey(GameInput.MOVE_ANALOGUE) ?: findKey(GameInput.MOVE_MOUSE)
        }

        fun hasCursorMoveBinding(): Boolean {
            return hasStickCursorMove() || hasButtonCursorMove()
        }

        /**
         * Checks run in order: cursor movement, END, SELECT, then CANCEL or CANCEL_OR_MENU. It
         * stops at the first one missing and shows a message only when asked. Both defaults pass;
         * the D-pad variant passes the cancel check through CANCEL_OR_MENU on B.
         */
        fun isProperBinding(showMessage: Boolean = false): Boolean {
            if (!hasCursorMoveBinding()) {
                if (showMessage) {
                    MessageManager.showBigMessage(bundle("no_cursor_binding_msg"))
                }
                return false
            }
            if (!isAssigned(GameInput.END)) {
                if (showMessage) {
                    MessageManager.showBigMessage(bundle("no_end_key_binding_msg"))
                }
                return false
            }
            if (!isAssigned(GameInput.SELECT)) {
                if (showMessage) {
                    MessageManager.showBigMessage(bundle("no_end_key_binding_msg"))
                }
                return false
            }
            if (!isAssigned(GameInput.CANCEL) && !isAssigned(GameInput.CANCEL_OR_MENU)) {
                if (showMessage) {
                    MessageManager.showBigMessage(bundle("no_end_key_binding_msg"))
                }
                return false
            }
            return true
        }

        /**
         * As in KeyMapping, the action's earlier button is removed first. A button already bound
         * to another action is overwritten, and that action loses its binding.
         */
        fun setMenuKey(key: Int, input: GameInput) {
            val oldKey = menuMapping.findKey(input, false)
            if (oldKey != null) {
                menuMapping.remove(oldKey)
            }
            menuMapping[key] = input
        }

        fun setInGameKey(key: Int, input: GameInput) {
            val oldKey = inGameMapping.findKey(input, false)
            if (oldKey != null) {
                inGameMapping.remove(oldKey)
            }
            inGameMapping[key] = input
        }

        /**
         * Removes whatever menu action sits on this button.
         */
        fun removeMenuKey(controllerButton: ControllerButton) {
            menuMapping.remove(controllerButton.ordinal)
        }

        fun removeMenuKey(input: GameInput) {
            val oldKey = menuMapping.findKey(input, false)
            if (oldKey != null) {
                menuMapping.remove(oldKey)
            }
        }

        /**
         * Removes whatever in-game action sits on this button.
         */
        fun removeInGameKey(controllerButton: ControllerButton) {
            inGameMapping.remove(controllerButton.ordinal)
        }

        fun removeInGameKey(input: GameInput) {
            val oldKey = inGameMapping.findKey(input, false)
            if (oldKey != null) {
                inGameMapping.remove(oldKey)
            }
        }

        /**
         * Stores each binding as a text pair. The reader matches the stored text against
         * ControllerButton names and skips entries whose button or action is unknown.
         */
        class ControllerMappingSerial() {
            var menuMapping: Array<KeyMappingPair>? = null
            var inGameMapping: Array<KeyMappingPair>? = null

            constructor(controllerMapping: ControllerMapping) : this() {
                menuMapping = controllerMapping.menuMapping.map { KeyMappingPair(it.value.name, ControllerButton.fromIndexToControllerButton(it.key).toString()) }.toTypedArray()
                inGameMapping = controllerMapping.inGameMapping.map { KeyMappingPair(it.value.name, ControllerButton.fromIndexToControllerButton(it.key).toString()) }.toTypedArray()
            }

            fun toControllerMapping(): ControllerMapping {
                val new = ControllerMapping()
                menuMapping?.forEach { entry ->
                    val key = ControllerButton.values().firstOrNull { it.name == entry.button }?.ordinal
                    val gameInput = GameInput.values().firstOrNull { it.name == entry.gameInput }
                    if (key != null && gameInput != null) {
                        new.menuMapping[key] = gameInput
                    }
                }
                inGameMapping?.forEach { entry ->
                    val key = ControllerButton.values().firstOrNull { it.name == entry.button }?.ordinal
                    val gameInput = GameInput.values().firstOrNull { it.name == entry.gameInput }
                    if (key != null && gameInput != null) {
                        new.inGameMapping[key] = gameInput
                    }
                }
                return new
            }

            /**
             * The constructor's key argument is stored in button.
             */
            class KeyMappingPair() {
                var gameInput: String = ""
                var button: String = ""

                constructor(gameInput: String, key: String) : this() {
                    button = key
                    this.gameInput = gameInput
                }
            }
        }
    }

    /**
     * Active mappings used by every lookup. They start empty, so lookups return null until a
     * setDefault call or another assignment replaces them.
     */
    var controllerMapping: ControllerMapping = ControllerMapping()
    var keyMapping: KeyMapping = KeyMapping()

    /**
     * Removes every listener registered with Controllers, including ones not added here.
     */
    fun clearListeners() {
        Controllers.clearListeners()
    }

    fun addGameListener() {
        // Clears every listener first so repeated calls never stack; the game listener feeds
        // gamepad input into the pressed arrays.
        clearListeners()
        Controllers.addListener(GameControllerListener())
    }

    /**
     * Keyed by keyboard code. init adds TAB mapped to PREV.
     */
    var funcKeyMapping = IntMap<GameInput>()

    /**
     * Builds the four defaults. The active mappings are not set here.
     */
    init {
        defaultMapping = KeyMapping().apply {
            menuMapping[Input.Keys.ENTER] = GameInput.MENU_SELECT
            menuMapping[Input.Keys.ESCAPE] = GameInput.MENU_CANCEL
            menuMapping[Input.Keys.UP] = GameInput.MENU_U
            menuMapping[Input.Keys.LEFT] = GameInput.MENU_L
            menuMapping[Input.Keys.DOWN] = GameInput.MENU_D
            menuMapping[Input.Keys.RIGHT] = GameInput.MENU_R
            menuMapping[Input.Keys.LEFT_BRACKET] = GameInput.MENU_PREV
            menuMapping[Input.Keys.RIGHT_BRACKET] = GameInput.MENU_NEXT

            menuMapping[Input.Keys.TAB] = GameInput.MENU_NEXT_CHAR
            menuMapping[Input.Keys.DEL] = GameInput.MENU_DELETE
            menuMapping[Input.Keys.SPACE] = GameInput.MENU_PROCEED
            menuMapping[Input.Keys.SHIFT_LEFT] = GameInput.MENU_INFO
            menuMapping[Input.Keys.GRAVE] = GameInput.MENU_UPGRADE

            // ESCAPE is in both layers. getKey gives MENU_CANCEL in a menu context and
            // CANCEL_OR_MENU in game.
            inGameMapping[Input.Keys.ESCAPE] = GameInput.CANCEL_OR_MENU
            inGameMapping[Input.Keys.GRAVE] = GameInput.UNDO
            inGameMapping[Input.Keys.TAB] = GameInput.NEXT_CHAR
            inGameMapping[Input.Keys.M] = GameInput.MAP
            inGameMapping[Input.Keys.CAPS_LOCK] = GameInput.INVENTORY
            inGameMapping[Input.Keys.ENTER] = GameInput.CARD
            inGameMapping[Input.Keys.CONTROL_LEFT] = GameInput.OPEN_PIE_MENU
            inGameMapping[Input.Keys.SHIFT_LEFT] = GameInput.INFO
            inGameMapping[Input.Keys.ALT_LEFT] = GameInput.FUNCTION
            inGameMapping[Input.Keys.SPACE] = GameInput.END
            inGameMapping[Input.Keys.F10] = GameInput.MENU
            inGameMapping[Input.Keys.Z] = GameInput.ZOOMIN
            inGameMapping[Input.Keys.C] = GameInput.ZOOMOUT
            inGameMapping[Input.Keys.Q] = GameInput.ROTATEL
            inGameMapping[Input.Keys.E] = GameInput.ROTATER
            inGameMapping[Input.Keys.W] = GameInput.PANU
            inGameMapping[Input.Keys.A] = GameInput.PANL
            inGameMapping[Input.Keys.X] = GameInput.PAND
            inGameMapping[Input.Keys.D] = GameInput.PANR
            inGameMapping[Input.Keys.S] = GameInput.SET_DEFAULT
            inGameMapping[Input.Keys.NUM_1] = GameInput.QUICK_SLOT1
            inGameMapping[Input.Keys.NUM_2] = GameInput.QUICK_SLOT2
            inGameMapping[Input.Keys.NUM_3] = GameInput.QUICK_SLOT3
            inGameMapping[Input.Keys.NUM_4] = GameInput.QUICK_SLOT4
            inGameMapping[Input.Keys.NUM_5] = GameInput.QUICK_SLOT5
            inGameMapping[Input.Keys.NUM_6] = GameInput.QUICK_SLOT6
            inGameMapping[Input.Keys.NUM_7] = GameInput.QUICK_SLOT7
            inGameMapping[Input.Keys.NUM_8] = GameInput.QUICK_SLOT8

            inGameMapping[Input.Keys.F1] = GameInput.F1
            inGameMapping[Input.Keys.F2] = GameInput.F2
            inGameMapping[Input.Keys.F3] = GameInput.F3
            inGameMapping[Input.Keys.F4] = GameInput.F4
            inGameMapping[Input.Keys.F5] = GameInput.F5
            inGameMapping[Input.Keys.F6] = GameInput.F6
            inGameMapping[Input.Keys.F7] = GameInput.F7
            inGameMapping[Input.Keys.F8] = GameInput.F8
            inGameMapping[Input.Keys.F9] = GameInput.SHOW_KEYS

            // Mouse buttons go only into the in-game layer. ZOOMIN and ZOOMOUT keep both a key (Z,
            // C) and a wheel direction.
            inGameMapping[MouseButtons.LMB.v] = GameInput.SELECT
            inGameMapping[MouseButtons.RMB.v] = GameInput.CANCEL
            inGameMapping[MouseButtons.MMB.v] = GameInput.TOGGLE_PAN
            inGameMapping[MouseButtons.WHEEL_UP.v] = GameInput.ZOOMIN
            inGameMapping[MouseButtons.WHEEL_DOWN.v] = GameInput.ZOOMOUT
        }

        // Differs from the default as follows. SPACE selects and ENTER proceeds in menus. In game,
        // the arrow keys drive the diagonals UR, UL, DL and DR. SPACE selects, ENTER ends the
        // turn, and Y and T give NEXT and PREV.
        defaultKeyaboardOnlyMapping = KeyMapping().apply {
            menuMapping[Input.Keys.UP] = GameInput.MENU_U
            menuMapping[Input.Keys.LEFT] = GameInput.MENU_L
            menuMapping[Input.Keys.DOWN] = GameInput.MENU_D
            menuMapping[Input.Keys.RIGHT] = GameInput.MENU_R
            menuMapping[Input.Keys.LEFT_BRACKET] = GameInput.MENU_PREV
            menuMapping[Input.Keys.RIGHT_BRACKET] = GameInput.MENU_NEXT
            menuMapping[Input.Keys.SPACE] = GameInput.MENU_SELECT
            menuMapping[Input.Keys.ESCAPE] = GameInput.MENU_CANCEL

            menuMapping[Input.Keys.DEL] = GameInput.MENU_DELETE
            menuMapping[Input.Keys.ENTER] = GameInput.MENU_PROCEED
            menuMapping[Input.Keys.SHIFT_LEFT] = GameInput.MENU_INFO
            menuMapping[Input.Keys.GRAVE] = GameInput.MENU_UPGRADE
            menuMapping[Input.Keys.TAB] = GameInput.MENU_NEXT_CHAR

            inGameMapping[Input.Keys.UP] = GameInput.UR
            inGameMapping[Input.Keys.LEFT] = GameInput.UL
            inGameMapping[Input.Keys.DOWN] = GameInput.DL
            inGameMapping[Input.Keys.RIGHT] = GameInput.DR
            inGameMapping[Input.Keys.SPACE] = GameInput.SELECT
            inGameMapping[Input.Keys.ESCAPE] = GameInput.CANCEL_OR_MENU
            inGameMapping[Input.Keys.DEL] = GameInput.UNDO
            inGameMapping[Input.Keys.ENTER] = GameInput.END
            inGameMapping[Input.Keys.TAB] = GameInput.NEXT_CHAR
            inGameMapping[Input.Keys.Y] = GameInput.NEXT
            inGameMapping[Input.Keys.T] = GameInput.PREV
            inGameMapping[Input.Keys.M] = GameInput.MAP
            inGameMapping[Input.Keys.F10] = GameInput.MENU
            inGameMapping[Input.Keys.Z] = GameInput.ZOOMIN
            inGameMapping[Input.Keys.C] = GameInput.ZOOMOUT
            inGameMapping[Input.Keys.Q] = GameInput.ROTATEL
            inGameMapping[Input.Keys.E] = GameInput.ROTATER
            inGameMapping[Input.Keys.W] = GameInput.PANU
            inGameMapping[Input.Keys.A] = GameInput.PANL
            inGameMapping[Input.Keys.X] = GameInput.PAND
            inGameMapping[Input.Keys.D] = GameInput.PANR
            inGameMapping[Input.Keys.S] = GameInput.SET_DEFAULT
            inGameMapping[Input.Keys.NUM_1] = GameInput.QUICK_SLOT1
            inGameMapping[Input.Keys.NUM_2] = GameInput.QUICK_SLOT2
            inGameMapping[Input.Keys.NUM_3] = GameInput.QUICK_SLOT3
            inGameMapping[Input.Keys.NUM_4] = GameInput.QUICK_SLOT4
            inGameMapping[Input.Keys.NUM_5] = GameInput.QUICK_SLOT5
            inGameMapping[Input.Keys.NUM_6] = GameInput.QUICK_SLOT6
            inGameMapping[Input.Keys.NUM_7] = GameInput.QUICK_SLOT7
            inGameMapping[Input.Keys.NUM_8] = GameInput.QUICK_SLOT8

            inGameMapping[Input.Keys.F1] = GameInput.F1
            inGameMapping[Input.Keys.F2] = GameInput.F2
            inGameMapping[Input.Keys.F3] = GameInput.F3
            inGameMapping[Input.Keys.F4] = GameInput.F4
            inGameMapping[Input.Keys.F5] = GameInput.F5
            inGameMapping[Input.Keys.F6] = GameInput.F6
            inGameMapping[Input.Keys.F7] = GameInput.F7
            inGameMapping[Input.Keys.F8] = GameInput.F8

            inGameMapping[Input.Keys.CONTROL_LEFT] = GameInput.CARD
            inGameMapping[Input.Keys.ALT_LEFT] = GameInput.FUNCTION
            inGameMapping[Input.Keys.F9] = GameInput.SHOW_KEYS
            inGameMapping[Input.Keys.SHIFT_LEFT] = GameInput.INFO

            inGameMapping[MouseButtons.LMB.v] = GameInput.SELECT
            inGameMapping[MouseButtons.RMB.v] = GameInput.CANCEL
            inGameMapping[MouseButtons.MMB.v] = GameInput.TOGGLE_PAN
            inGameMapping[MouseButtons.WHEEL_UP.v] = GameInput.ZOOMIN
            inGameMapping[MouseButtons.WHEEL_DOWN.v] = GameInput.ZOOMOUT
        }

        // The left stick moves with MOVE_DIGITAL. In game, the D-pad gives MAP, CARD, SWAP_GEARS
        // and NEXT_CHAR, and B cancels.
        defaultControllerMapping = ControllerMapping().apply {
            menuMapping[ControllerButton.A.ordinal] = GameInput.MENU_SELECT
            menuMapping[ControllerButton.Y.ordinal] = GameInput.MENU_INFO
            menuMapping[ControllerButton.X.ordinal] = GameInput.MENU_UPGRADE
            menuMapping[ControllerButton.B.ordinal] = GameInput.MENU_CANCEL
            menuMapping[ControllerButton.START.ordinal] = GameInput.MENU_PROCEED

            menuMapping[ControllerButton.DPAD_UP.ordinal] = GameInput.MENU_U
            menuMapping[ControllerButton.DPAD_DOWN.ordinal] = GameInput.MENU_D
            menuMapping[ControllerButton.DPAD_LEFT.ordinal] = GameInput.MENU_L
            menuMapping[ControllerButton.DPAD_RIGHT.ordinal] = GameInput.MENU_R

            menuMapping[ControllerButton.LEFTBUMPER.ordinal] = GameInput.MENU_PREV
            menuMapping[ControllerButton.RIGHTBUMPER.ordinal] = GameInput.MENU_NEXT
            menuMapping[ControllerButton.LEFTTRIGGER.ordinal] = GameInput.MENU_PREV_CHAR
            menuMapping[ControllerButton.RIGHTTRIGGER.ordinal] = GameInput.MENU_NEXT_CHAR

            inGameMapping[ControllerButton.A.ordinal] = GameInput.SELECT
            inGameMapping[ControllerButton.B.ordinal] = GameInput.CANCEL
            inGameMapping[ControllerButton.X.ordinal] = GameInput.UNDO
            inGameMapping[ControllerButton.Y.ordinal] = GameInput.OPEN_PIE_MENU
            inGameMapping[ControllerButton.START.ordinal] = GameInput.END
            inGameMapping[ControllerButton.BACK.ordinal] = GameInput.MENU
            inGameMapping[ControllerButton.DPAD_UP.ordinal] = GameInput.MAP
            inGameMapping[ControllerButton.DPAD_DOWN.ordinal] = GameInput.CARD
            inGameMapping[ControllerButton.DPAD_LEFT.ordinal] = GameInput.SWAP_GEARS
            inGameMapping[ControllerButton.DPAD_RIGHT.ordinal] = GameInput.NEXT_CHAR

            inGameMapping[ControllerButton.LEFTBUMPER.ordinal] = GameInput.ROTATEL
            inGameMapping[ControllerButton.RIGHTBUMPER.ordinal] = GameInput.ROTATER
            inGameMapping[ControllerButton.LEFTSTICK.ordinal] = GameInput.FUNCTION
            inGameMapping[ControllerButton.RIGHTSTICK.ordinal] = GameInput.INFO
            inGameMapping[ControllerButton.LEFTTRIGGER.ordinal] = GameInput.ZOOMOUT
            inGameMapping[ControllerButton.RIGHTTRIGGER.ordinal] = GameInput.ZOOMIN
            inGameMapping[ControllerButton.LEFTANALOGUE.ordinal] = GameInput.MOVE_DIGITAL
            inGameMapping[ControllerButton.RIGHTANALOGUE.ordinal] = GameInput.PAN
        }

        // Same menu layer as the controller default. In game, the D-pad drives the diagonals, B
        // becomes CANCEL_OR_MENU, BACK becomes NEXT_CHAR, and the left stick uses MOVE_MOUSE.
        defaultDpadControllerMapping = ControllerMapping().apply {
            menuMapping[ControllerButton.A.ordinal] = GameInput.MENU_SELECT
            menuMapping[ControllerButton.Y.ordinal] = GameInput.MENU_INFO
            menuMapping[ControllerButton.X.ordinal] = GameInput.MENU_UPGRADE
            menuMapping[ControllerButton.B.ordinal] = GameInput.MENU_CANCEL
            menuMapping[ControllerButton.START.ordinal] = GameInput.MENU_PROCEED

            menuMapping[ControllerButton.DPAD_UP.ordinal] = GameInput.MENU_U
            menuMapping[ControllerButton.DPAD_DOWN.ordinal] = GameInput.MENU_D
            menuMapping[ControllerButton.DPAD_LEFT.ordinal] = GameInput.MENU_L
            menuMapping[ControllerButton.DPAD_RIGHT.ordinal] = GameInput.MENU_R

            menuMapping[ControllerButton.LEFTBUMPER.ordinal] = GameInput.MENU_PREV
            menuMapping[ControllerButton.RIGHTBUMPER.ordinal] = GameInput.MENU_NEXT
            menuMapping[ControllerButton.LEFTTRIGGER.ordinal] = GameInput.MENU_PREV_CHAR
            menuMapping[ControllerButton.RIGHTTRIGGER.ordinal] = GameInput.MENU_NEXT_CHAR

            inGameMapping[ControllerButton.A.ordinal] = GameInput.SELECT
            inGameMapping[ControllerButton.B.ordinal] = GameInput.CANCEL_OR_MENU
            inGameMapping[ControllerButton.X.ordinal] = GameInput.UNDO
            inGameMapping[ControllerButton.Y.ordinal] = GameInput.OPEN_PIE_MENU
            inGameMapping[ControllerButton.START.ordinal] = GameInput.END
            inGameMapping[ControllerButton.BACK.ordinal] = GameInput.NEXT_CHAR
            inGameMapping[ControllerButton.DPAD_UP.ordinal] = GameInput.UR
            inGameMapping[ControllerButton.DPAD_DOWN.ordinal] = GameInput.DL
            inGameMapping[ControllerButton.DPAD_LEFT.ordinal] = GameInput.UL
            inGameMapping[ControllerButton.DPAD_RIGHT.ordinal] = GameInput.DR

            inGameMapping[ControllerButton.LEFTBUMPER.ordinal] = GameInput.ROTATEL
            inGameMapping[ControllerButton.RIGHTBUMPER.ordinal] = GameInput.ROTATER
            inGameMapping[ControllerButton.LEFTSTICK.ordinal] = GameInput.FUNCTION
            inGameMapping[ControllerButton.RIGHTSTICK.ordinal] = GameInput.INFO
            inGameMapping[ControllerButton.LEFTTRIGGER.ordinal] = GameInput.ZOOMOUT
            inGameMapping[ControllerButton.RIGHTTRIGGER.ordinal] = GameInput.ZOOMIN
            inGameMapping[ControllerButton.LEFTANALOGUE.ordinal] = GameInput.MOVE_MOUSE
            inGameMapping[ControllerButton.RIGHTANALOGUE.ordinal] = GameInput.PAN
        }

        funcKeyMapping[Input.Keys.TAB] = GameInput.PREV
    }
}
