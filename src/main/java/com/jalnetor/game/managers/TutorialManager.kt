/*
 * A singleton runs a scripted tutorial as an ordered list of entries with a cursor into that list,
 * one on-screen text box and a reusable pool of markers. Entries run coroutines that use the
 * suspend helpers to poll shared flags every 100 ms until the player continues or presses an
 * awaited input. Game hooks such as input, abilities, windows, tiles and state changes are routed
 * to the current entry, and lockInput gates many of them. Every move of the cursor (start,
 * setNext, skip, reDo) calls clearEntry before applyEntry, so the old entry's job, windows and
 * markers are torn down first.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.UI.HeadUpDisplay
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.UI.updateHotKey
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.tutorials.TutorialBattle1
import com.jalnetor.game.tutorials.TutorialBattleDesperationSkill
import com.jalnetor.game.tutorials.TutorialBattleEnd
import com.jalnetor.game.tutorials.TutorialBattleEndTurn
import com.jalnetor.game.tutorials.TutorialBattleMagic
import com.jalnetor.game.tutorials.TutorialBattleTrap
import com.jalnetor.game.tutorials.TutorialEntry
import com.jalnetor.game.tutorials.TutorialInput
import com.jalnetor.game.tutorials.TutorialIntro
import com.jalnetor.game.tutorials.TutorialInventory
import com.jalnetor.game.tutorials.TutorialMap
import com.jalnetor.game.tutorials.TutorialMarker
import com.jalnetor.game.tutorials.TutorialMove
import com.jalnetor.game.tutorials.TutorialPhase
import com.jalnetor.game.tutorials.TutorialPickupItem
import com.jalnetor.game.tutorials.TutorialPortalToTown
import com.jalnetor.game.tutorials.TutorialPrepareBattle
import com.jalnetor.game.tutorials.TutorialSelectCompanion
import com.jalnetor.game.tutorials.TutorialStats
import com.jalnetor.game.tutorials.TutorialTown
import com.jalnetor.game.tutorials.TutorialUseItem

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

object TutorialManager {
    /**
     * The order of this list is the tutorial order. skip and reDo move between entries whose
     * headEntry flag is set, so those entries mark where a section starts.
     */
    var entries = Array<TutorialEntry>(arrayOf(
            TutorialIntro(),
            TutorialInput(),
            TutorialPhase(),
            TutorialMove(),
            TutorialPickupItem(),
            TutorialUseItem(),
            TutorialSelectCompanion(),
            TutorialInventory(),
            TutorialStats(),
            TutorialMap(),
            TutorialPrepareBattle(),
            TutorialBattle1(),
            TutorialBattleTrap(),
            TutorialBattleMagic(),
            TutorialBattleEndTurn(),
            TutorialBattleDesperationSkill(),
            TutorialBattleEnd(),
            TutorialPortalToTown(),
            TutorialTown(),
    ))
    /**
     * This is the only text box the manager drives. reInit replaces it, and every text and title
     * call goes through it.
     */
    var tutorialTextBox = TutorialTextBox()
    /**
     * This is a pool of markers. setMarker claims the one at markerIndex, so an entry can show
     * only as many markers at once as the pool holds.
     */
    var tutorialMarkers = ArrayList<TutorialMarker>()
    /**
     * When this index is outside entries, currentEntry is null and every forwarded hook falls back
     * to its default.
     */
    var entryIndex = 0
    var markerIndex = 0
    /**
     * The setter keeps the redo button disabled state in step with this flag. onInputReceived also
     * checks the flag before a controller redo.
     */
    var redoable = true
        set(value) {
            field = value
            tutorialTextBox.resetButton.isDisabled = !value
        }
    /**
     * waitUntilContinue and waitUntilInput poll this flag. It is cleared by continueEntry or by a
     * matching input in onInputReceived.
     */
    var waiting = false
    /**
     * While this is true, onSetAbility, onApplyAbility and onUndo return false, and inputs that
     * are not move or UI inputs are refused with a sound.
     */
    var lockInput = false
    /**
     * This is true only while an entry is applied. Marker updates depend on it, and skipTo stops
     * its loop when it turns false.
     */
    var isRunning = false
    /**
     * end() checks this flag, so a second end() does not clear or hide buttons again.
     */
    var isStarted = false
    var inputWaiting: kotlin.Array<GameInput>? = null

    val currentEntry get() = entries.getOrNull(entryIndex)


    /**
     * The pool built when the object is created holds 24 markers. reInit builds a pool of 8.
     */
    init {
        for (i in 0 until 24) {
            tutorialMarkers.add(TutorialMarker())
        }
    }

    /**
     * This builds fresh entry objects, a new text box and a new marker pool. entryIndex,
     * markerIndex and the flags are left as they are, so init() or start() is what rewinds to the
     * first entry.
     */
    fun reInit() {
        entries = com.badlogic.gdx.utils.Array<TutorialEntry>(arrayOf(
                TutorialIntro(),
                TutorialInput(),
                TutorialPhase(),
                TutorialMove(),
                TutorialPickupItem(),
                TutorialUseItem(),
                TutorialSelectCompanion(),
                TutorialInventory(),
                TutorialStats(),
                TutorialMap(),
                TutorialPrepareBattle(),
                TutorialBattle1(),
                TutorialBattleTrap(),
                TutorialBattleMagic(),
                TutorialBattleEndTurn(),
                TutorialBattleDesperationSkill(),
                TutorialBattleEnd(),
                TutorialPortalToTown(),
                TutorialTown(),
        ))
        tutorialTextBox = TutorialTextBox()
        val tutorialMarkers_ = ArrayList<TutorialMarker>()
        for (i in 0 until 8) {
            tutorialMarkers_.add(TutorialMarker())
        }
        tutorialMarkers = tutorialMarkers_
    }

    /**
     * This shows the continue button and locks input, then polls every 100 ms until continueEntry
     * clears waiting, so it can answer up to 100 ms late.
     */
    suspend fun waitUntilContinue() {
        waiting = true
        lockInput = true
        tutorialTextBox.continueButton.isVisible = true
        while (waiting) delay(100)
    }

    /**
     * This returns at once if the predicate is already true. Otherwise it checks again every 100
     * ms.
     */
    suspend fun waitUntil(func: () -> Boolean) {
        while (!func()) delay(100)
    }

    /**
     * This measures from the call until the input is released, rounded up to whole 100 ms polls. A
     * button held 1.25 s after the call gives about 1.3. A button that is not down gives about 0.
     */
    suspend fun timeButtonPress(input: GameInput): Float {
        val time1 = System.currentTimeMillis()
        while (InputManager.isButtonDown(input)) {
            delay(100)
        }
        val time2 = System.currentTimeMillis()
        return (time2 - time1) / 1000f
    }

    /**
     * Unlike waitUntilContinue, this neither locks input nor shows a button. It only sets
     * inputWaiting for onInputReceived to match.
     */
    suspend fun waitUntilInput(inputs: kotlin.Array<GameInput>) {
        waiting = true
        inputWaiting = inputs
        while (waiting) delay(100)
    }

    /**
     * This removes the box from the stage, rewinds to the first entry and clears the completed
     * flag on each entry.
     */
    fun init() {
        tutorialTextBox.remove()
        isRunning = true
        entryIndex = 0
        for (entry in entries) {
            entry.isCompleted = false
        }
    }

    /**
     * init() rewinds first, so clearEntry and applyEntry both act on the first entry. The map is
     * revealed after the entry is applied.
     */
    fun start() {
        tutorialTextBox.isVisible = true
        init()
        clearEntry()
        tutorialTextBox.showSkipAndRedo()
        applyEntry(true)
        revealMap()
        isStarted = true
    }

    fun end() {
        isRunning = false
        if (isStarted) {
            tutorialTextBox.hideSkipandRedo()
            clearEntry()
            isStarted = false
        }
    }

    /**
     * This does nothing while Global.cm.cmRunning is set. Otherwise it walks back to the nearest
     * head entry at or before the cursor, or to index 0. For example, from index 5 with a head at
     * 3 it stops at 3, then restarts that section from the beginning.
     */
    fun reDo() {
        if (Global.cm.cmRunning) return
        clearEntry()
        while (currentEntry?.headEntry != true && entryIndex != 0) {
            entryIndex--
            if (entryIndex <= -1) return
        }
        currentEntry?.onBeginFromThis()
        revealMap()
        applyEntry(true)
    }

    /**
     * This moves forward at least one step to the next head entry. With 19 entries and the cursor
     * at 17, it checks index 18 and then stops looping. If no head entry is found, the tutorial
     * ends. applyNext is passed on as run to the entry's init.
     */
    fun skip(applyNext: Boolean = true) {
        if (Global.cm.cmRunning) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                Gdx.app.debug("DEBUG", "Skip: Tutorial CM running" + Global.cm.currCommand)
            }
            return
        }
        clearEntry()
        do {
            entryIndex++
            if (currentEntry?.headEntry == true){
                currentEntry?.onBeginFromThis()
                revealMap()
                applyEntry(startFromThis = true, run = applyNext)
                return
            }
        }while (entryIndex + 1 < entries.size)
        tutorialOver()
    }

    /**
     * skip only moves forward, so a target at or before the cursor first rebuilds the dungeon and
     * restarts from entry 0. The coroutine then calls skip(false) every 20 ms, and calls skipped
     * while Global.cm.cmRunning is set simply repeat. It stops when the target is current or the
     * tutorial has stopped, so only head entries can be landed on.
     */
    fun skipTo(entry: TutorialEntry?) {
        if (entry == null) return
        lockInput = true
        if (entryIndex >= entries.indexOf(entry)) {
            end()
            TutorialEntry.createAndSetDungeon()
            start()
        }
        KtxAsync.launch(handler) {
            do {
                if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                    Gdx.app.debug("DEBUG", "Skipping: ${currentEntry?.name}")
                }
                skip(false)
                delay(20)
            }while (!(currentEntry == entry || !isRunning))
            currentEntry?.applyEntry(startFromThis = true)
            lockInput = false
        }
    }

    fun setNext() {
        // The old entry is cleared before the index moves so its job, onEnd and markers are not
        // left behind.
        clearEntry()
        entryIndex += 1
        // This advances exactly one entry, with no head-entry search. Past the last entry,
        // applyEntry finds no entry and returns false.
        applyEntry(false)
    }

    /**
     * The index wraps with modulo. With 19 entries, entryIndex 18 and index 2, it gives (18 + 2) %
     * 19 = 1.
     */
    fun getNextEntry(index: Int): TutorialEntry? {
        val finalIndex = (entryIndex + index) % entries.size
        return entries.getOrNull(finalIndex)
    }


    /**
     * This releases waitUntilContinue. It is reached from the continue button or from END or
     * MENU_PROCEED while that button is visible.
     */
    fun continueEntry() {
        lockInput = false
        waiting = false
        tutorialTextBox.continueButton.setVisible(false)
    }

    /**
     * This ends the tutorial and hides the box. The confirm window's callback sets a new
     * MenuScreen as the game screen.
     */
    fun tutorialOver() {
        end()
        tutorialTextBox.setVisible(false)
        Windows.confirmWindow.setAndOpenWindow(null, I18NManager.getBundle("tut_is_over_message"),{ Global.game.setScreen(MenuScreen()) }, I18NManager.getBundle("accept"), false)
    }

    /**
     * clearEntry leaves isRunning false. It only turns true again when there is a current entry to
     * init, and the Boolean return reports whether one existed.
     */
    fun applyEntry(startFromThis: Boolean, run: Boolean = true):Boolean {
        clearEntry()
        return if (currentEntry != null){
            isRunning = true
            currentEntry?.init(startFromThis, run)
            true
        }else {
            false
        }
    }

    /**
     * isRunning is dropped first so marker updates stop. The entry's job is cancelled before its
     * onEnd runs. All windows are closed, the markers go back to the pool and any pending input
     * wait is dropped.
     */
    fun clearEntry() {
        isRunning = false
        lockInput = false
        currentEntry?.job?.cancel()
        currentEntry?.onEnd()
        Global.vc.closeAllWindows()
        tutorialTextBox.clearEntry()
        tutorialTextBox.nextEntryButton.setVisible(false)
        clearMarkers()
        inputWaiting = null
    }

    /**
     * This and the next two hooks pass pie menu and skill display events to the current entry, and
     * do nothing when there is none.
     */
    fun onPieMenuOpened(pieMenu: PieSkillMenu) {
        currentEntry?.onPieMenuOpened(pieMenu)
    }

    fun onPieMenuClosed() {
        currentEntry?.onPieMenuClosed()
    }

    fun onShowSkills(unit: UnitModel?, hud: HeadUpDisplay) {
        currentEntry?.onShowSkills(unit, hud)
    }

    /**
     * Only while an entry runs, each marker in the pool, used or not, is given the new window to
     * update against.
     */
    fun onWindowAdded(window: BaseWindow) {
        if (isRunning) {
            tutorialMarkers.forEach {
                it.updateMarker(window)
            }
        }
    }

    /**
     * Only while an entry runs, each marker in the pool is asked to update itself.
     */
    fun onViewChanged() {
        if (isRunning) {
            tutorialMarkers.forEach {
                it.updateMarker()
            }
        }
    }

    /**
     * A null model is ignored. The text box is brought back to the front so it stays above the new
     * marker.
     */
    fun setMarker(model: Model?, dy: Float = 0f, type: TutorialMarker.EMarkerType = TutorialMarker.EMarkerType.Arrow, text: String? = null, input: GameInput? = null) {
        if (model == null) return
        tutorialMarkers.getOrNull(markerIndex)?.run {
            setMarker(model, dy, type, text, input)
            tutorialTextBox.toFront()
            markerIndex ++
        }
    }

    /**
     * This returns the marker so the caller can adjust it further. It returns null when the actor
     * is null or no pool marker is at markerIndex, and in that case markerIndex does not move.
     */
    fun setMarker(actorOnUI: Actor?, markerPosition: EMarkerPosition = EMarkerPosition.Up, dx: Float = 0f, dy: Float = 0f, type: TutorialMarker.EMarkerType = TutorialMarker.EMarkerType.Arrow, text: String? = null, input: GameInput? = null): TutorialMarker? {
        return tutorialMarkers.getOrNull(markerIndex)?.run {
            if (actorOnUI != null) {
                setMarker(actorOnUI, markerPosition, dx, dy, type, text, input)
                markerIndex ++
                tutorialTextBox.toFront()
                this
            }else null
        }
    }

    /**
     * Each marker in the pool is reset, not only the used ones, then claiming starts again from
     * index 0.
     */
    fun clearMarkers() {
        tutorialMarkers.forEach { removeMarker(it) }
        markerIndex = 0
    }

    /**
     * Beyond taking the marker off the stage, this clears its targets and offsets, so a reused
     * marker starts with no target and zero offset.
     */
    fun removeMarker(marker: TutorialMarker?) {
        marker?.run {
            remove()
            modelToPoint = null
            toMark = null
            pointDx = 0f; pointDy = 0f
        }
    }


    /**
     * Removing and re-adding the box puts it back on the stage after init() took it off. This also
     * resizes it, repositions it and brings it to the front.
     */
    fun setTitle(title: String) {
        tutorialTextBox.remove()
        tutorialTextBox.addToUIStage()
        tutorialTextBox.titleLabel.setText(title)
        TooltipManager.releaseTooltip()
    }

    /**
     * The text gets a leading space and a trailing newline. For example "Hi" is stored as " Hi\n".
     */
    fun setText(text: String) {
        tutorialTextBox.remove()
        tutorialTextBox.addToUIStage()
        tutorialTextBox.textLabel.setText(" $text\n")
        TooltipManager.releaseTooltip()
    }

    /**
     * Text is appended after a blank line. setText("A") followed by addText("B") gives " A\n\n
     * B\n".
     */
    fun addText(text: String) {
        tutorialTextBox.remove()
        tutorialTextBox.addToUIStage()
        tutorialTextBox.textLabel.setText(tutorialTextBox.textLabel.text.toString() + "\n $text\n")
        TooltipManager.releaseTooltip()
    }

    /**
     * This returns false while input is locked or when there is no entry. Otherwise it returns
     * whatever the entry decides.
     */
    fun onSetAbility(caster: Model?, ability: Ability?): Boolean {
        if (lockInput) return false
        return currentEntry?.onSetAbility(caster, ability) ?: false
    }

    fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?): Boolean {
        if (lockInput) return false
        return currentEntry?.onApplyAbility(caster, targetFloor, ability) ?: false
    }

    /**
     * Unlike the other hooks, this defaults to true when no entry is current.
     */
    fun onUndo(): Boolean {
        if (lockInput) return false
        return currentEntry?.onUndo() ?: true
    }


    /**
     * This returns once the input has been held without a break for longer than time milliseconds,
     * checked every 100 ms. A release resets the timer. With time 1000 it returns about 1.1 s into
     * a hold. If the input is never held long enough, it keeps polling until its coroutine is
     * cancelled.
     */
    suspend fun waitUntilLongPress(input: GameInput, time: Long) {
        var time1: Long = 0
        var isPressed = false
        if (!isPressed && InputManager.isButtonDown(input)) {
            time1 = System.currentTimeMillis()
            isPressed = true
        }
        delay(100)
        do {
            while (isPressed && InputManager.isButtonDown(input)) {
                // getting new timestamps and checking against previous
                if (System.currentTimeMillis() - time1 > time) return
                delay(100)
            }
            isPressed = false
            if (!isPressed && InputManager.isButtonDown(input)) {
                time1 = System.currentTimeMillis()
                isPressed = true
            }
            delay(100)
        }while(true)
    }

    /**
     * An awaited input is checked first. It plays a sound and releases waitUntilInput. The button
     * shortcuts follow, then the lock, then cancel and menu inputs, which return true. Any other
     * input returns the entry's answer.
     */
    fun onInputReceived(input: GameInput):Boolean {
        var inputMatched = false
        inputWaiting?.let {
            if (input.equalsAmong(*it)) {
                inputWaiting = null
                SoundManager.playSound("turn_init.wav")
                waiting = false
                inputMatched = true
            }
        }

        // an awaited input bypasses the button and controller shortcuts
        if (!inputMatched) {
            // Both buttons share the END hotkey, so the visible continue button takes the input
            // before the next-entry button.
            if (tutorialTextBox.continueButton.isVisible && (input == GameInput.END || input == GameInput.MENU_PROCEED)) {
                SoundManager.playSound("button_click2.wav")
                continueEntry()
                return false
            }
            if (tutorialTextBox.nextEntryButton.isVisible && (input == GameInput.END || input == GameInput.MENU_PROCEED)) {
                SoundManager.playSound("button_click2.wav")
                setNext()
                return false
            }
            // On a controller, MENU_NEXT_CHAR and MENU_PREV_CHAR stand in for the skip and redo
            // buttons, which update() hides.
            if (ViewController.useController && input == GameInput.MENU_NEXT_CHAR) {
                SoundManager.playSound("button_click2.wav")
                skip()
                return false
            }
            if (redoable && ViewController.useController && input == GameInput.MENU_PREV_CHAR) {
                SoundManager.playSound("button_click2.wav")
                reDo()
                return false
            }
        }
        // While input is locked, only move or UI inputs pass. The negative sound is not played
        // with a touch-only HUD.
        if (lockInput && !input.isMoveOrUIInput()) {
            if (!Global.isTouchOnlyHUD()) {
                SoundManager.playSound("negative_blip.wav")
            }
            return false
        }
        if (input == GameInput.CANCEL ||  input == GameInput.CANCEL_OR_MENU || input == GameInput.MENU) {
            return true
        }
        return currentEntry?.onInputReceived(input) == true
    }

    fun onTileChanged(before: Model?, after: Model?) {
        currentEntry?.onTileChanged(before, after)
    }

    fun onActingDone() {
        currentEntry?.onActingDone()
    }

    /**
     * A window with ignoreLock set is always allowed. Otherwise the entry decides, and the answer
     * is false when there is no entry.
     */
    fun onWindowOpen(window: BaseWindow): Boolean {
        if (window.ignoreLock) return true
        return currentEntry?.onWindowOpen(window) ?: false
    }
    fun onWindowClosed(window: BaseWindow): Boolean {
        if (window.ignoreLock) return true
        return currentEntry?.onWindowClosed(window) ?: false
    }

    fun onCardSelected(card: CardGenerator.ActionCard): Boolean {
        return currentEntry?.onCardSelected(card) ?: false
    }

    fun onStateChanged(state: GameState?): Boolean {
        return currentEntry?.onStateChanged(state) ?: false
    }


    /**
     * Each room of the current dungeon is marked visited and known before the minimap and the
     * move-map window are rebuilt. start, reDo and skip call this so that jumping into a section
     * shows the whole map.
     */
    fun revealMap() {
        Global.mc.currentDungeon?.rooms?.let { for (entry in it) {
            entry.value.visited = true
            entry.value.known = true
        }}
        Global.hud?.minimap?.setMap()
        Windows.moveMapWindow.setMap()
    }

    enum class EEvent {
        ESetAbility,
        EApplyAbility,
        EInputReceive,
        ETileChange,
        EActingDone,
        EWindowOpen,
        EWindowClose,
        EcardSelect,
        None
    }


    /**
     * The setMarker overload for UI actors passes this value on to the marker, with Up as the
     * default.
     */
    enum class EMarkerPosition {
        Down,
        Left,
        Right,
        Up
    }

    /**
     * This panel stacks a title, wrapped body text, a continue and next row, an underline, and a
     * redo and skip row. The buttons call back into the manager. The panel is only on the stage
     * after addToUIStage.
     */
    class TutorialTextBox: TintedTable() {
        /**
         * This remembered side is applied again each time the box is added to the stage.
         */
        var pos = TooltipManager.EPosition.Right
        /**
         * The labels and text table are set to Touchable.disabled so they do not receive touch
         * events.
         */
        var titleLabel = Label("", Global.assets.uiSkin, "info_outlined", Color.WHITE).apply {
            setAlignment(Align.center)
            touchable = Touchable.disabled
        }
        var textLabel = Label("", Global.assets.uiSkin, "info_outlined", "base_font_color")
        var textTable = Table(Global.assets.uiSkin).apply {
            touchable = Touchable.disabled
        }
        /**
         * The continue and next buttons both use the END hotkey. onInputReceived decides which one
         * acts by checking visibility in order.
         */
        var continueButton = TextButton(I18NManager.getBundle("continue_button"), Global.assets.uiSkin, "transparent").apply {
            label.touchable = Touchable.disabled
            setHotKey(GameInput.END, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)
        }
        var nextEntryButton = TextButton(I18NManager.getBundle("next_button"), Global.assets.uiSkin, "transparent").apply {
            label.touchable = Touchable.disabled
            setHotKey(GameInput.END, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)
        }
        var skipButton = TextButton(I18NManager.getBundle("skip_button"), Global.assets.uiSkin, "transparent").apply {
            label.touchable = Touchable.disabled
        }
        var resetButton = TextButton(I18NManager.getBundle("redo_button"), Global.assets.uiSkin, "transparent").apply {
            label.touchable = Touchable.disabled
        }
        val titleTable = Table().apply {
            background = Global.assets.underlineBackGroundTitle
        }
        var buttonTable2 = Table()
        init {
            drawOutline = true
            bckColor = Color(0.1f, 0.1f, 0.2f, 0.6f)
            textTable.add(titleTable).growX().height(26f).space(5f).padTop(5f).row()
            titleTable.add(titleLabel).spaceTop(5f).growX().bottom().row()
            // The text column is 190 wide on mobile and 145 otherwise, and the label wraps inside
            // it, top-left aligned.
            textTable.add(textLabel).expandY()
                    .fillY().width(if (Global.isMobile()) 190f else 145f).pad(2f).grow()
            textLabel.setWrap(true)
            textLabel.setAlignment(Align.topLeft)
            defaults().growX()
            buttonTable2.defaults().uniform().height(25f).space(8f).grow()
            add(textTable).colspan(2).grow().row()
            val buttons = Table()
            val underline = Table().apply {
                background = Global.assets.underlineBackGround
            }
            add(buttons).row()
            add(underline).height(5f).growX().row()
            add(buttonTable2).row()
            buttons.defaults().uniform().height(if (Global.isMobile()) 36f else 18f).space(8f).grow()
            buttons.add(continueButton)
            buttons.add(nextEntryButton).row()
            buttonTable2.defaults().uniform().height(if (!Global.isMobile()) 18f else 36f).space(6f)
                .spaceTop(0f).spaceBottom(0f).grow()
            buttonTable2.add(resetButton)
            buttonTable2.add(skipButton).row()

            resetButton.onTouchDown {
                reDo()
                return@onTouchDown true
            }
            skipButton.onTouchDown {
                skip()
                return@onTouchDown true
            }
            continueButton.onTouchDown {
                continueEntry()
                return@onTouchDown true
            }
            nextEntryButton.onTouchDown {
                setNext()
                return@onTouchDown true
            }
        }

        /**
         * The size is set before setScreenPosition because that method reads width and height. On
         * desktop with a 640-wide stage and the Right side, x is 640 - 5 - 170 = 465.
         */
        fun addToUIStage() {
            Global.ui_stage.addActor(this)
            if (Global.isMobile()) {
                setSize(200f, 280f)
            }else {
                setSize(170f, 250f)
            }
            setScreenPosition(pos)
            toFront()
            update()
        }

        fun setScreenPosition(pos: TooltipManager.EPosition) {
            // The margin is 5 on desktop or when the stage is narrower than 720. Otherwise it is
            // 40. Any side other than Left or Right leaves the box where it is.
            val spacing = if (Settings.deviceType == DEVICE_TYPE.DESKTOP || Global.ui_stage.width / 2 < 360f) 5f else 40f
            when (pos) {
                TooltipManager.EPosition.Left -> setPosition(spacing, Global.ui_stage.height /2 - height / 2f)
                TooltipManager.EPosition.Right -> setPosition(Global.ui_stage.width -  spacing - width, Global.ui_stage.height /2 - height / 2f)
                else -> {}
            }
        }

        fun setLeft() {
            pos = TooltipManager.EPosition.Left
            setScreenPosition(pos)
        }
        fun setRight() {
            pos = TooltipManager.EPosition.Right
            setScreenPosition(pos)
        }
        fun updateHotKeys() {
            continueButton.updateHotKey()
            nextEntryButton.updateHotKey()
            skipButton.updateHotKey()
            resetButton.updateHotKey()
        }

        /**
         * The redo and skip row is hidden while a controller is used, since controller inputs
         * cover those actions.
         */
        fun update() {
            updateHotKeys()
            tutorialTextBox.buttonTable2.isVisible = !ViewController.useController
        }

        /**
         * Only the title, text and continue button are reset here. The manager hides the
         * next-entry button itself.
         */
        fun clearEntry() {
            titleLabel.setText("")
            textLabel.setText("")
            continueButton.setVisible(false)
        }

        fun hideSkipandRedo() {
            skipButton.setVisible(false)
            resetButton.setVisible(false)
        }
        fun showSkipAndRedo() {
            skipButton.setVisible(true)
            resetButton.setVisible(true)
        }
    }
}
