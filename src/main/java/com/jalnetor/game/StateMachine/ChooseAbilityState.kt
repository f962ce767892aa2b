/*
 * Drives the turn phase in which a player unit is selected and waiting for an order. On entry,
 * `init` configures the HUD and calls `update`, which builds walk and basic-attack target data for
 * the selected unit and, in battle, marks both areas. Each cursor move runs
 * `onCursorOnTileChanged`, which wipes the previous preview and redraws paths, attack targets,
 * activation targets, zone-of-control tiles, arrows and action icons for the tile under the
 * cursor. `onInputReceived` and `onButtonUp` turn keys and clicks into pie-menu choices, skill
 * shortcuts, selection changes, activations or `moveOrAttackSelected`, and most actions that run
 * hand control to `PlayerActingState`. Whenever the selection is gone or not in an allowed unit
 * state, the code clears it and falls back to `ChooseCharState`.
 */
package com.jalnetor.game.StateMachine

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.TargetComputer.getPath
import com.jalnetor.game.UI.MarkedDrawer
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.PushSkill
import com.jalnetor.game.abilities.SwapGears
import com.jalnetor.game.abilities.SwapGearsAP
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.command.CActivateDevice
import com.jalnetor.game.command.CCenterCamera
import com.jalnetor.game.command.CSetDir
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.QuickSwap
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.FloorView

/**
 * Singleton state, so every field below keeps its value between visits; `update` and `exit` reset
 * or clear the target data on each entry and exit.
 */
object ChooseAbilityState : GameState() {
    override var stateName: String = "Choose Ability"

    /**
     * Basic-attack range of the selected unit, rebuilt by `computeBasicAttackTargetData`; it stays
     * null when that unit has no basic attack usable under the rules of that method.
     */
    var attackTargetData: TargetData? = null
    /**
     * Movement range of the selected unit, built by `computeWalkTargetData`. In battle, nodes
     * farther than the MOVE stat stay in `rangeList` but are flagged as non-targets, so a path can
     * still be previewed to them.
     */
    var walkTargetData: TargetData? = null
    var subAttackTargetData: TargetData? = null
    var enemyAttackTargetData: TargetData? = null
    /**
     * Move range of a non-allied character under the cursor, filled by
     * `computeEnemyWalkTargetData` while hovering so the player can see how far that unit can go.
     */
    var enemyWalkTargetData : TargetData? = null
    /**
     * One shared instance for the "activate" ability. It is built once, when this object is first
     * used, so the ability info map must be loaded by then. Its caster, target list and primary
     * target are overwritten on every hover of an activatable unit, and `onButtonUp` consumes it
     * on a click.
     */
    val activateTargetData : TargetData = TargetData(Ability(Global.assets.abilityInfoMap["activate"]))
    /**
     * Units that `drawAttackHitArrows` gave a static perk message; `clearUnitMessages` removes the
     * message from each of them, so any unit given such a message must also be added here.
     */
    val modelsSetMessage = arrayListOf<UnitModel>()
    /**
     * Floors currently highlighted by `markZoc`. The list is created on first use and emptied, but
     * kept, by `unMarkZoc`.
     */
    var zocPerksToDisplay : ArrayList<FloorModel>? = null
    /**
     * Compared in `onButtonUp` with the floor under the cursor; when they differ, the click is
     * handled as a cursor move instead of an action.
     */
    var floorBefore: Model? = null

    /**
     * Highlights the zone-of-control tiles of a single perk of `model`. Perks are scanned from
     * last to first, and the first `CustomPerk` whose `tilePerks` list is non-empty is used. Each
     * tile perk attached to a `FloorModel` is recorded and flagged, and then the method returns,
     * so later-scanned perks are ignored. A null model does nothing.
     */
    fun markZoc(model: UnitModel?){
        // Team index 0 selects the ally highlight; any other index, or a null party, selects the
        // enemy highlight.
        val isPartyMember = model?.party?.teamIndex == 0
        // Reversed so the perk added last wins when several perks carry tiles.
        model?.perks?.reversed()?.forEach { perk ->
            if (perk is CustomPerk) {
                perk.tilePerks?.let { tilePerks ->
                    if (tilePerks.isNotEmpty()){
                        // Created lazily so units without tile perks never allocate the list.
                        if (zocPerksToDisplay == null)
                            zocPerksToDisplay = arrayListOf()
                        perk.tilePerks?.forEach {
                            // Tile perks not attached to a floor are skipped: they are neither
                            // recorded nor highlighted.
                            val flot = it.modelAttached as? FloorModel
                            flot?.let {
                                zocPerksToDisplay?.add(it)
                                if (isPartyMember)
                                    (it.view as? FloorView)?.highlightAllyZOC = true
                                else
                                    (it.view as? FloorView)?.highlightEnemyZOC = true
                            }
                        }
                        // Returns from `markZoc` itself, since `forEach` and `let` are inline. A
                        // perk with an empty `tilePerks` list does not reach this line, so the
                        // scan continues past it.
                        return
                    }
                }
            }
        }
    }

    /**
     * Both flags are reset whichever one `markZoc` set, so floors need no record of their side;
     * the list is emptied but kept for reuse.
     */
    fun unMarkZoc(){
        zocPerksToDisplay?.forEach { (it.view as? FloorView)?.highlightAllyZOC = false; (it.view as? FloorView)?.highlightEnemyZOC = false; }
        zocPerksToDisplay?.clear()
    }

    /**
     * Entry point each time the machine switches to this state. It must run before hover and input
     * handling, because `update` here creates the target data those handlers read.
     */
    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        // The room's area is set and shown here; `exit` clears it again.
        Global.mc.currentRoom?.setArea()
        Global.mc.currentRoom?.showArea()

        // The end-turn button image depends on whether any party member still has action points.
        if (Global.mc.playerParty?.hasAP() == true){
            Global.hud?.setEndturnImage(false)
        } else {
            Global.hud?.setEndturnImage(true)
        }

        // Undo is offered only in battle and only while the command manager's undo counter is
        // above zero.
        Global.hud?.undoButton?.isVisible = Global.mc.metaState == EMetaState.Battle && Global.cm.undoCounter > 0

        val selectedModel = Global.mc.selectedModel
        // A tooltip left over from the previous state is dropped when the cursor rests on a model.
        if (Global.vc.floorOnCursor?.model != null) {
            TooltipManager.releaseTooltip()
        }
        Global.hud?.setQuickSlots(selectedModel?.party)
        // Only ACTIVE or DONE units can stay selected. Otherwise the selection is cleared and
        // `ChooseCharState` is set. `init` does not return there, so the HUD setup below still
        // runs.
        if (selectedModel != null && selectedModel.state.equalsAmong(EUnitState.ACTIVE, EUnitState.DONE)) {
            // Rebuilds the walk and attack data and marks them; see `update`.
            update()
            if (Global.mc.metaState == EMetaState.Battle) {
                Global.hud?.endTurnButton?.isVisible = true
                Global.hud?.interactButton?.isVisible = false
            } else {
                // Outside battle, the interact button is shown only when the room has a primary
                // model. If it has none, the visibility is left as it was; `exit` hides the button
                // each time.
                Global.mc.currentRoom?.primaryModel?.let {
                    Global.hud?.interactButton?.isVisible = true
                }
            }
            // Opens the pie menu at once when that global option is on, and only in battle.
            if (Global.mc.metaState == EMetaState.Battle && Global.openPieMenuWhenSelected)
                Global.hud?.pieMenu?.open(selectedModel)
        } else {
            Global.mc.selectedModel = null
            gsm.currentState = ChooseCharState
        }
        // The return-to-town button reflects whether the dungeon counts as cleared in quest mode.
        if (Global.mc.currentDungeon?.checkAndSetQuestModeDungeonClear() == true){
            Global.hud?.returnToTownButton?.isVisible = true
        } else {
            Global.hud?.returnToTownButton?.isVisible = false
        }

        // On desktop, the hover handler is replayed for the tile under the cursor, with no
        // previous tile, so the previews appear without the mouse moving.
        Global.vc.floorOnCursor?.model?.let {
            if (Settings.deviceType == DEVICE_TYPE.DESKTOP)
                onCursorOnTileChanged(null, it)
        }
        setHotKeyLabels()
        // In-game tips are skipped while a tutorial runs, so the two don't compete for the screen.
        if (!TutorialManager.isRunning)
            InGameTipManager.runTips()

        Global.hud?.inventoryButton?.isVisible = true

        // A desktop with a non-touch HUD type hides the touch-only buttons; every other setup
        // shows them. The quick-slot button is switched on only in the touch branch and left
        // untouched on desktop.
        if (Settings.setting?.hudType?.equalsAmong(SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Tablet) != true &&
                Settings.deviceType == DEVICE_TYPE.DESKTOP) {
            Global.hud?.cancelButton?.isVisible = false
            Global.hud?.pieMenuButton?.isVisible = false
            Global.hud?.mobileRotateButton?.isVisible = false
            Global.hud?.flattenButton?.isVisible = false
            Global.hud?.nextCharButton?.isVisible = false
        } else {
            Global.hud?.cancelButton?.isVisible = true
            Global.hud?.pieMenuButton?.isVisible = true
            Global.hud?.mobileRotateButton?.isVisible = true
            Global.hud?.flattenButton?.isVisible = true
            Global.hud?.nextCharButton?.isVisible = true
            Global.hud?.quickSlotButton?.isVisible = true
        }
    }

    /**
     * Lists the inputs whose hotkey hints the HUD shows while this state is active.
     */
    override fun setHotKeyLabels() {
        Global.hud?.buttonInfos?.setHotKeyTips(
                GameInput.SELECT,
                GameInput.CANCEL,
                GameInput.CANCEL_OR_MENU,
                GameInput.OPEN_PIE_MENU,
                GameInput.ROTATEL,
                GameInput.ROTATER,
                GameInput.ZOOMOUT,
                GameInput.ZOOMIN
        )
    }

    /**
     * Recomputes everything for the current selection. It first wipes the messages, paths and
     * marks from all four target data objects, then rebuilds the walk and attack data for an
     * ACTIVE or DONE unit. Any other unit state deselects and goes to `ChooseCharState`, as does
     * having no selection at all.
     */
    override fun update() {
        clearUnitMessages()
        PathComputer.clearPathViews()
        walkTargetData?.clearMarks()
        attackTargetData?.clearMarks()
        // The covered flag is reset together with the marks so a stale cover state is not shown on
        // the next hover.
        attackTargetData?.primaryTargetCovered = false
        enemyWalkTargetData?.clearMarks()
        enemyAttackTargetData?.clearMarks()
        enemyAttackTargetData?.primaryTargetCovered = false

        // The room area is shown again because the clearing above may have hidden it.
        Global.mc.currentRoom?.showArea()

        val selectedModel = Global.mc.selectedModel
        selectedModel?.let {
            // All four data objects are nulled before being rebuilt. A unit without a floor, or
            // one whose compute methods return false, leaves them null, and the later `?.` calls
            // then do nothing.
            walkTargetData = null
            attackTargetData = null
            enemyWalkTargetData = null
            enemyAttackTargetData = null
            when (selectedModel.state) {
                EUnitState.ACTIVE, EUnitState.DONE -> {
                    Global.hud?.showSkills(selectedModel)
                    Global.hud?.updateQuickSlots(selectedModel.party)
                    // A unit not standing on a floor gets no ranges at all.
                    if (selectedModel.floor() != null){

                        computeWalkTargetData(selectedModel, Global.mc.metaState)
                        computeBasicAttackTargetData(selectedModel, Global.mc.metaState)
                        // Outside battle the data is still computed, for path previews and clicks,
                        // but no range is marked.
                        if (Global.mc.metaState == EMetaState.Battle) {
                            walkTargetData?.markMoveArea()
                            attackTargetData?.markBasicAttackArea()
                        }
                    }

                }
                else -> {
                    Global.mc.selectedModel = null
                    Global.hud?.pieMenu?.close()
                    gsm.currentState = ChooseCharState
                    // Leaves `update` so the null-selection check below does not switch the state
                    // a second time.
                    return
                }
            }
        }
        if(selectedModel == null) {
            gsm.currentState = ChooseCharState
        }
    }

    /**
     * Applies an ability to the selected unit itself, with no targeting step: the caster doubles
     * as the primary target. The data is stored in `ChooseTargetState` and the ability in
     * `PlayerActingState` before the state switches, then the command manager runs it. Nothing
     * happens when no unit is selected.
     */
    fun setInstantUseAbilityAndApply(ability : Ability){
        if (Global.mc.selectedModel != null){
            val targetData = TargetData(ability)
            targetData.caster = Global.mc.selectedModel!!
            targetData.primaryTarget = targetData.caster
            ChooseTargetState.targetData = targetData
            PlayerActingState.mainAbility = ability
            gsm.currentState = PlayerActingState
            // Runs the object stored in `ChooseTargetState`, which is the one built just above.
            Global.cm.runTargetData(ChooseTargetState.targetData!!)
        }
    }


    /**
     * Undoes everything `init`, `update` and hovering put on screen: marks and target infos of all
     * four target data objects, path views, unit messages, zone marks, HUD buttons, pie menu,
     * skill bar and minimap flicker. Only the marks are cleared on `activateTargetData`, since it
     * is never given target infos here.
     */
    override fun exit() {
        MarkedDrawer.clear()
        Global.mc.currentRoom?.clearArea()
        clearUnitMessages()
        PathComputer.clearPathViews()
        walkTargetData?.clearMarks()
        walkTargetData?.removeTargetInfos()
        attackTargetData?.clearMarks()
        attackTargetData?.removeTargetInfos()
        enemyWalkTargetData?.clearMarks()
        enemyWalkTargetData?.removeTargetInfos()
        enemyAttackTargetData?.clearMarks()
        enemyAttackTargetData?.removeTargetInfos()
        activateTargetData.clearMarks()
        Global.hud?.endTurnButton?.isVisible = false
        Global.hud?.undoButton?.isVisible = false
        Global.hud?.interactButton?.isVisible = false
        Global.hud?.returnToTownButton?.isVisible = false
        Global.hud?.inventoryButton?.isVisible = false
        Global.hud?.quickSlotButton?.isVisible = false
        Global.hud?.cancelButton?.isVisible = false
        Global.hud?.pieMenuButton?.isVisible = false
        Global.hud?.mobileRotateButton?.isVisible = false
        Global.hud?.flattenButton?.isVisible = false
        Global.hud?.nextCharButton?.isVisible = false
        // Quick slots are refreshed for the party that is still selected while leaving.
        Global.hud?.updateQuickSlots(Global.mc.selectedModel?.party)
        Global.hud?.pieMenu?.close()
        Global.hud?.clearSkills()
        Global.hud?.minimap?.releaseFlicker()
        clearUnitMessages()
    }

    /**
     * After a camera move, paths and floating messages are dropped. Then the hover is replayed
     * with the same model as both the previous and the new tile, so the previews are rebuilt for
     * the new view.
     */
    override fun onCameraMoved() {

        clearUnitMessages()
        PathComputer.clearPathViews()
        Global.vc.floorOnCursor?.model?.let {
            onCursorOnTileChanged(it,it)
        }
    }

    /**
     * Rebuilds the whole preview for the tile under the cursor. It clears the old marks, redraws
     * the move and attack areas in battle, draws a move path to an empty tile, then picks an
     * action icon and preview based on what the hovered floor holds, and finally updates the
     * minimap for doors. Nothing is done while the pie menu is open, and only messages are cleared
     * while the UI has focus.
     */
    override fun onCursorOnTileChanged(before: Model?, after: Model?) {
        if (Global.hud?.pieMenu?.isOpened == true)
            return
        super.onCursorOnTileChanged(before, after)
        clearUnitMessages()
        // Debug-only trace of the tile change, skipped unless the log level is at least DEBUG.
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "(Choose Ability) before:$before after:$after")

        val selectedModel = Global.mc.selectedModel
        // When the UI has focus, the board preview is left as it is.
        if (!Global.vc.uiFocus) {
            // The same deselect fallback as in `update`, so a hover never previews for an invalid
            // unit.
            if (selectedModel == null || !selectedModel.state.equalsAmong(EUnitState.ACTIVE, EUnitState.DONE)) {
                Global.mc.selectedModel = null
                gsm.currentState = ChooseCharState
                return
            }
            // Every mark, info panel, tooltip and path from the previous hover is removed before
            // anything is drawn again, so the previews never pile up.
            walkTargetData?.clearMarks()
            walkTargetData?.removeTargetInfos()
            attackTargetData?.clearMarks()
            attackTargetData?.removeTargetInfos()
            attackTargetData?.primaryTargetCovered = false
            enemyAttackTargetData?.clearMarks()
            enemyAttackTargetData?.primaryTargetCovered = false
            enemyWalkTargetData?.clearMarks()
            enemyWalkTargetData?.removeTargetInfos()
            activateTargetData.clearMarks()
            TooltipManager.releaseTooltip()
            PathComputer.clearPathViews()
            clearUnitMessages()
            unMarkZoc()
            // The zone of control shown is that of the unit on the hovered tile, or none when the
            // tile is empty.
            markZoc(after?.unit())
            // Labelled so the attack preview can leave this block with `return@floorCheck` and
            // still reach the minimap code after it. A plain `return` inside the block leaves the
            // whole method instead.
            selectedModel.let floorCheck@{ selected ->
                if (Global.hud?.pieMenu?.isOpened == true)
                    return
                when (Global.mc.metaState) {
                    EMetaState.Battle -> {
                        walkTargetData?.markMoveArea()   //Highlight possible walk range
                    }
                    else -> {

                    }
                }
                after?.let {
                    // A move path is previewed only for a player-controlled unit and only onto a
                    // tile with no content.
                    if (selected.controlled == EControlled.PLAYER && after.content == null) {
                        walkTargetData?.let { targetData ->
                            val pathEnd = targetData.rangeList?.find {
                                it.model.coord == after.coord && it.isTarget
                            }
                            if (pathEnd != null){
                                PathComputer.createMovePath(targetData.rangeList!!, after)
                                drawAttackHitArrows(selected, after, true)
                            } else {
                                // A node in range but not flagged as a target, such as one beyond
                                // MOVE in battle, still gets a path but no arrows.
                                val pathEndNoAction = targetData.rangeList?.find {
                                    it.model.coord == after.coord && !it.isTarget
                                }
                                if (pathEndNoAction != null){
                                    PathComputer.createMovePath(targetData.rangeList!!, after)
                                }
                            }
                        }
                    }
                }
                when (Global.mc.metaState) {
                    EMetaState.Battle -> {
                        // The attack area is marked again after the walk marks, because both were
                        // cleared above.
                        attackTargetData?.markBasicAttackArea()
                    }
                    else -> {
                    }
                }

                when (after) {
                    is FloorModel -> {
                        val item = after.content
                        val unit = (item as? UnitModel)
                        // True in inspection mode when the hovered unit is a character. A
                        // non-allied character then gets the Immune icon instead of an enemy move
                        // preview or an attack.
                        val inspectAllyMode = Global.mc.metaState == EMetaState.Inspection && unit?.unitType == EUnitType.CHAR
                        // The tooltip is set for every hovered floor; the branches below may
                        // release it again.
                        TooltipManager.setTooltip(after)
                        MarkedDrawer.clear()
                        // The action previews below are built only for a player-controlled
                        // selection.
                        if (selected.controlled == EControlled.PLAYER) {
                            if (unit != null) {
                                // Hovering the selected unit itself shows either the pie-menu or
                                // the inventory icon, depending on the option, and arrows from its
                                // current tile without a move.
                                if (unit == selected) {
                                    if (Global.openPieMenuWhenSelectAgain)
                                        Global.vc.setActionIcon(after.content!!, PathComputer.EIconType.PieMenu)
                                    else
                                        Global.vc.setActionIcon(after.content!!, PathComputer.EIconType.Inven)
                                    drawAttackHitArrows(selected, after, false)
                                }
                                val activeSkill = selected.basicAttackSkill
                                // Marked targets are drawn for every unit outside the current
                                // party and for AI-controlled party members; player-controlled
                                // party members get none.
                                if (unit.isCurrentPartyMember()) {
                                    if (unit.controlled == EControlled.AI)
                                        MarkedDrawer.setAndDrawMarkedTargetOf(unit)
                                } else {
                                    MarkedDrawer.setAndDrawMarkedTargetOf(unit)
                                }
                                when (unit.isCurrentPartyMember()) {
                                    true -> {
                                        // The selected unit's own tile only gets its icon set
                                        // again when the pie-menu option is on. Any other party
                                        // member shows Select if it can be selected and Immune if
                                        // it cannot.
                                        when (after.content?.coord) {
                                            selected.coord -> {
                                                if (Global.openPieMenuWhenSelectAgain) {
                                                    Global.vc.setActionIcon(after.content!!, PathComputer.EIconType.PieMenu)
                                                }
                                            }
                                            else -> {
                                                if ((after.content as? UnitModel)?.isSelectable() == true) {
                                                    Global.vc.setActionIcon(after.content!!, PathComputer.EIconType.Select)
                                                } else
                                                    Global.vc.setActionIcon(after.content!!, PathComputer.EIconType.Immune)
                                            }
                                        }
                                    }
                                    false -> {
                                        when {
                                            //Check if activable structure
                                            !selected.isEnemy(unit) && selected.canActivate(unit) -> {
                                                if (unit.canBeActivated()) {
                                                    activateTargetData.apply {
                                                        caster = selected
                                                        targetList = arrayListOf(ModelNode(unit).apply {
                                                            isTarget = true
                                                        })
                                                        primaryTarget = unit
                                                        markTarget()
                                                    }
                                                    Global.vc.setActionIcon(unit)
                                                }
                                            }
                                            //Check if activable structure or quest - inspection
                                            Global.mc.metaState == EMetaState.Inspection && unit.hasQuestOrOperatableDevice() && unit.unitType != EUnitType.OBS_EXPLOSIVE -> {
                                                // Of the four neighbouring empty floors, the one
                                                // picked has the smallest walk distance, is a
                                                // reachable target node, and is near enough to
                                                // activate from. For example, reachable neighbours
                                                // at distances 3 and 5 give the floor at 3. The
                                                // start value of 1000 means a node at distance 1000
                                                // or more is never chosen. With no candidate, the
                                                // Immune icon is shown.
                                                if (unit.canBeActivated()) {
                                                    var nearestFloor: ModelNode? = null
                                                    var closestDistance = 1000
                                                    for (i in 0..3) {
                                                        val dir = ModelDir.get(i)
                                                        val nearFloor = unit.nearFloor(dir)
                                                        if (nearFloor != null && nearFloor.isEmpty()) {
                                                            val walkModelNode = walkTargetData?.rangeList?.firstOrNull {
                                                                it.model.coord == nearFloor.coord
                                                            }
                                                            if (walkModelNode?.isTarget == true) {
                                                                if (closestDistance > walkModelNode.distance && unit.nearEnoughFloorToActivate(nearFloor)) {
                                                                    closestDistance = walkModelNode.distance
                                                                    nearestFloor = walkModelNode
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (nearestFloor != null) {
                                                        walkTargetData?.primaryTarget = nearestFloor.model
                                                        // The nodes from `getPath` are reversed and turned
                                                        // into world points built from `xx`, `yy` and the
                                                        // floor's top height, which the arrow is drawn
                                                        // through.
                                                        val path = walkTargetData?.rangeList?.getPath(nearestFloor.model)?.reversed()?.map { Vector3(it.model.xx.toFloat(), it.model.yy.toFloat(), it.model.topHeight.h.toFloat()) }
                                                        if (path != null) {
                                                            PathComputer.createArrow(path, true)
                                                            Global.vc.setActionIcon(unit)
                                                        } else
                                                            Global.vc.setActionIcon(unit, PathComputer.EIconType.Immune)
                                                    } else {
                                                        Global.vc.setActionIcon(unit, PathComputer.EIconType.Immune)
                                                    }
                                                }
                                            }
                                            // Units that are not allies of the current party.
                                            !unit.isCurrentPartyAlly() -> {
                                                if (!inspectAllyMode) {
                                                    // Hovering a non-allied character hides the player's
                                                    // own walk and attack marks and shows that unit's
                                                    // move range instead.
                                                    if (unit.unitType == EUnitType.CHAR) {
                                                        walkTargetData?.clearMarks()
                                                        attackTargetData?.clearMarks()
                                                        if (computeEnemyWalkTargetData(unit, Global.mc.metaState))
                                                            enemyWalkTargetData?.markMoveArea()   //Highlight possible walk range
                                                    }
                                                    // The attack preview needs the hovered floor to be a
                                                    // target node in the attack range. It also needs the
                                                    // collision check to stop on that same floor. If an
                                                    // obstacle is hit first, the coordinates differ and
                                                    // the code falls through to the icon logic.
                                                    if (activeSkill != null) {
                                                        val floorByUnit = after.content?.floor()
                                                        if (floorByUnit != null) {
                                                            attackTargetData?.rangeList?.find { it.model == floorByUnit }?.let {
                                                                if (it.isTarget) {
                                                                    val model = TargetComputer.getTargetCollied(selected, activeSkill, floorByUnit, true, attackTargetData)
                                                                    val modelFloor = model?.floor()
                                                                    if (modelFloor?.coord == floorByUnit.coord && modelFloor != null) {
                                                                        if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Found in areaList")
                                                                        attackTargetData?.primaryTarget = modelFloor
                                                                        // The splash is computed from the confirmed floor,
                                                                        // so area effects are previewed around the real
                                                                        // impact point.
                                                                        attackTargetData?.targetList = TargetComputer.computeSplash(selected, modelFloor, null, activeSkill)
                                                                        attackTargetData?.markTarget(true)
                                                                        TooltipManager.releaseTooltip()
                                                                        // Leaves only the labelled block: the rest of the
                                                                        // icon logic is skipped, but the minimap update
                                                                        // still runs.
                                                                        return@floorCheck
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // An explosive obstacle that cannot be attacked here
                                                    // is prepared as an activation target; no action
                                                    // icon is set for it in this branch.
                                                    if (unit.unitType == EUnitType.OBS_EXPLOSIVE) {
                                                        activateTargetData.apply {
                                                            caster = selected
                                                            targetList = arrayListOf(ModelNode(unit).apply {
                                                                isTarget = true
                                                            })
                                                            primaryTarget = unit
                                                            markTarget()
                                                        }
                                                    } else
                                                        Global.vc.setActionIcon(after.content!!, PathComputer.EIconType.Immune)
                                                } else
                                                    Global.vc.setActionIcon(after.content!!, PathComputer.EIconType.Immune)
                                            }
                                            else -> {
                                                Global.vc.setActionIcon(after.content!!, PathComputer.EIconType.Immune)
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Hovering an empty floor inside the walk list, when the move
                                // ability is available, shows a Pickup icon and the floor's
                                // tooltip if the node is reachable and holds a non-corpse item. In
                                // every other case the node, whether reachable or not, becomes the
                                // walk primary target and is marked.
                                walkTargetData?.let {
                                    val walkModelNode = walkTargetData?.rangeList?.firstOrNull {
                                        it.model.coord == after.coord
                                    }
                                    if (walkModelNode != null && it.ability != null && it.ability!!.isAvailable(selected, (Global.mc.metaState == EMetaState.Inspection))) {
                                        if (walkTargetData != null && walkModelNode.model.content == null) {
                                            val item = (walkModelNode.model as? FloorModel)?.itemModel
                                            if (walkModelNode.isTarget && item != null && item !is CorpseModel) {
                                                Global.vc.setActionIcon(walkModelNode.model, PathComputer.EIconType.Pickup)
                                                TooltipManager.setTooltip(walkModelNode.model.floor()!!)
                                            } else {
                                                walkTargetData?.primaryTarget = walkModelNode.model
                                                walkTargetData?.markTarget()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


            }
            // The minimap flicker is reset on every hover. A door on the hovered floor highlights
            // the room it leads to.
            Global.hud?.minimap?.releaseFlicker()
            if (after is FloorModel && after.deviceOnFloor is DoorDevice) {
                (after.deviceOnFloor as? DoorDevice)?.let { door ->
                    val toRoom = door.getRoomToMove()
                    toRoom?.coord?.let {
                        Global.hud?.minimap?.highlightRoom(it)
                    }
                }
            }
        }

    }

    /**
     * Draws arrows, in the given colour, from a possible standing floor to each enemy the selected
     * unit's ranged basic attack could hit from there. It returns true if at least one arrow was
     * added. Party members are checked with `isAvailable`, which ignores the meta state during
     * battle preparation, and others with `isAIAvailableNextTurn`.
     */
    fun drawAttackArrows(selected: UnitModel, floorPos: Model, arrowColor: PathComputer.ArrowColor = PathComputer.ArrowColor.GREEN,
                         flickerType: PathComputer.ShapeActor.EFlickerType, afterMove: Boolean = false) : Boolean {
        if (Settings.setting?.showAttackPass == true) {
            val floorModel = floorPos.floor()
            if (floorModel != null) {
                val ability = selected.basicAttackSkill
                val available = if (selected.isCurrentPartyMember())
                    ability?.isAvailable(selected, ignoreMetaState = Global.mc.metaState == EMetaState.PrePareBattle) ?: false
                else
                    ability?.isAIAvailableNextTurn(selected) ?: false

                // When `afterMove` is true, the unit needs more than 1 AP: 2 AP passes, 1 AP does
                // not. Otherwise the AP stat is not checked here.
                if (ability != null && ability.info.abilityType == EAbilityType.Ranged && available && (afterMove == false || (afterMove == true && selected.get(EStat.AP) > 1))) {
                    // The range is computed from the candidate floor, not from where the unit
                    // stands now.
                    val floorPreds = TargetComputer.computeRange(selected, floorModel, ability)
                    if (floorPreds != null) {
                        selected.getEnemies()?.let { enemies ->
                            var markedLine = false
                            enemies.forEach {
                                it.floor()?.let { target ->
                                    floorPreds.find { it.model.coord == target.coord }?.let {
                                        // An arrow is drawn only if the collision check from the
                                        // candidate floor ends on the enemy's own floor.
                                        val targetModel = TargetComputer.getTargetCollied(floorModel, ability, target, false, null, selected)
                                        val targetFloorModel = targetModel?.floor()
                                        if (targetFloorModel?.coord == target.coord) {
                                            PathComputer.addPathDrawer(arrowColor, flickerType = flickerType)
                                            markedLine = true
                                        }
                                    }
                                }
                            }
                            // Returns false when enemies exist but none can be hit. A null enemy
                            // list falls through to the final false.
                            return markedLine
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Adds a red arrow for each enemy whose ranged basic attack, if usable next turn, has the
     * given floor in range with nothing blocking the line, that is, for each enemy that could
     * shoot that tile. Nothing is drawn unless the attack-pass setting is on.
     */
    fun drawHitArrows(selected: UnitModel, floorPos: Model, flickerType: PathComputer.ShapeActor.EFlickerType) {
        if (Settings.setting?.showAttackPass == true) {
            val floorModel = floorPos.floor()
            if (floorModel != null) {
                selected.getEnemies()?.forEach {
                    val ability = it.basicAttackSkill
                    if (ability != null && ability.info.abilityType == EAbilityType.Ranged && ability.isAIAvailableNextTurn(it)) {
                        val floorPreds = TargetComputer.computeRange(it, ability)
                        if (floorPreds.find { it.model.coord == floorModel.coord } != null) {
                            val targetModel = TargetComputer.getTargetCollied(it, ability, floorModel, false, null)
                            val targetFloorModel = targetModel?.floor()
                            if (targetFloorModel?.coord == floorModel.coord) {
                                PathComputer.addPathDrawer(PathComputer.ArrowColor.RED,
                                        flickerType = flickerType)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the static message from each unit recorded in `modelsSetMessage` and forgets them
     * all.
     */
    fun clearUnitMessages(){
        modelsSetMessage.forEach { it.removeStaticMessage() }
        modelsSetMessage.clear()
    }

    /**
     * Combined preview for a tile: green arrows to the targets the selected unit could hit from
     * there, red arrows from enemies that could hit the tile, and perk names floating over the
     * units whose perks cover it. The flicker type tells the two arrow sets apart.
     */
    fun drawAttackHitArrows(selected: UnitModel, floorPos: Model, afterMove: Boolean = false) {
        val displayed = arrayListOf<PathComputer.ShapeActor>()
        var attackShown = false
        var hitShown = false

        if (Settings.setting?.showAttackPass == true) {
            val floorModel = floorPos.floor()
            if (floorModel != null) {
                // Plain `let` on a nullable skill: a null ability skips the green arrows through
                // the checks inside, but the red arrows and messages below still run.
                selected.basicAttackSkill.let { ability ->
                    val available = if (selected.isCurrentPartyMember())
                        ability?.isAvailable(selected, ignoreMetaState = Global.mc.metaState == EMetaState.PrePareBattle) ?: false
                    else
                        ability?.isAIAvailableNextTurn(selected) ?: false
                    // Same AP rule as in `drawAttackArrows`: after a move, more than 1 AP is
                    // required.
                    if (ability != null && ability.info.abilityType == EAbilityType.Ranged && available && (afterMove == false || (afterMove == true && selected.get(EStat.AP) > 1))) {
                        val floorPreds = TargetComputer.computeRange(selected, floorModel, ability)
                        if (floorPreds != null) {
                            floorPreds.forEach { floorRange ->
                                if (floorRange.isTarget) {
                                    floorRange.model.unit()?.let { unit ->
                                        floorRange.model.floor()?.let { modelFloor ->
                                            if (selected.isEnemy(unit) || unit.unitType == EUnitType.OBS_EXPLOSIVE) {
                                                val targetModel = TargetComputer.getTargetCollied(floorModel, ability, modelFloor, false, null, selected)
                                                val targetFloorModel = targetModel?.floor()
                                                if (targetFloorModel?.coord == modelFloor.coord) {
                                                    // Green arrows start with the First flicker type;
                                                    // only the actors actually created are kept for the
                                                    // adjustment below.
                                                    val actor = PathComputer.addPathDrawer(PathComputer.ArrowColor.GREEN,
                                                            flickerType = PathComputer.ShapeActor.EFlickerType.First)
                                                    if (actor != null) {
                                                        displayed.add(actor)
                                                        attackShown = true
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                selected.getEnemies()?.forEach {
                    val ability = it.basicAttackSkill
                    //Draw red lines - targets of the enemy attacks on mouse position
                    if (ability != null && ability.info.abilityType == EAbilityType.Ranged && ability.isAIAvailableNextTurn(it)) {
                        val floorPreds = TargetComputer.computeRange(it, ability)
                        if (floorPreds.find { it.model.coord == floorModel.coord } != null) {
                            val targetModel = TargetComputer.getTargetCollied(it, ability, floorModel, false, null)
                            val targetFloorModel = targetModel?.floor()
                            if (targetFloorModel?.coord == floorModel.coord) {
                                // Red arrows use Second when green arrows exist and Third
                                // otherwise.
                                PathComputer.addPathDrawer(PathComputer.ArrowColor.RED,
                                        flickerType = if (attackShown) PathComputer.ShapeActor.EFlickerType.Second else PathComputer.ShapeActor.EFlickerType.Third)?.let {
                                    hitShown = true
                                }
                            }
                        }
                    }
                }

                // Without any red arrow, the green arrows switch to Third. That gives three cases:
                // both sets shown means green First and red Second; green alone means Third; red
                // alone means Third.
                if (!hitShown) {
                    displayed.forEach {
                        it.flickerType = PathComputer.ShapeActor.EFlickerType.Third
                    }
                }
                // Old perk messages are removed before new ones are set, so only this tile's
                // messages remain.
                clearUnitMessages()
                //Display effect messages
                floorModel.perks?.forEach { perk ->
                    ((perk.ownerPerk?.modelAttached) as? UnitModel)?.let { unit ->
                        if (unit != selected) {
                            modelsSetMessage.add(unit)
                            val color = if (selected.isAlly(unit)) Color(0.3f, 1f, 0.3f, 1f) else Color(1f, 0.3f, 0.3f, 1f)
                            // A missing perk name gives an empty message rather than skipping the
                            // unit.
                            unit.setStaticMessage(perk.ownerPerk?.getNameToShow() ?: "", color)
                        }
                    }
                }
            }
        }

    }

    /**
     * Inspection-only interaction with the current room. A primary quest opens the quest window,
     * except that a visited "hostile_filler" quest returns false. Without a quest, the room's
     * primary model is activated by the selected unit. It returns true only when a window opened
     * or a model was activated.
     */
    fun interact(): Boolean{
        if (Global.mc.metaState == EMetaState.Inspection){
            val currentRoom = Global.mc.currentRoom
            currentRoom?.primaryQuest.let {
                if (it != null){
                    if (it.questInfo?.name == "hostile_filler" && it.visited)
                        return false
                    Windows.questPresenter.questNode = it
                    Windows.questPresenter.open()
                    return true
                } else {
                    Global.mc.selectedModel?.let { selectedModel ->
                        if (currentRoom?.primaryModel != null){
                            currentRoom.primaryModel?.onActivated(selectedModel)
                            return true
                        }
                    }

                }
            }
        }
        return false
    }

    /**
     * Handles key-style inputs. While the pie menu is open, only cancel, confirm and rotate inputs
     * are consumed. Otherwise each input maps to a shortcut. Inputs that do not return early reach
     * the final check, which reports them as not consumed and deselects the unit if it is no
     * longer in a valid state.
     */
    override fun onInputReceived(input: GameInput): Boolean {
        val selectedModel = Global.mc.selectedModel
        val pieMenu = Global.hud?.pieMenu
        if (pieMenu != null && pieMenu.isOpened) {
            pieMenu.getSkillButton()
            val basicAbility = pieMenu.getSkill()
            when (input) {
                // Closing the pie menu rebuilds the walk and attack data without marking them
                // again, and brings back the end-turn button in battle.
                GameInput.CANCEL_N_UNDO, GameInput.CANCEL, GameInput.CANCEL_OR_MENU -> {
                    pieMenu.close()
                    selectedModel?.let {
                        computeWalkTargetData(it, Global.mc.metaState)
                        computeBasicAttackTargetData(it, Global.mc.metaState)
                    }
                    if (Global.mc.metaState == EMetaState.Battle)
                        Global.hud?.endTurnButton?.isVisible = true

                    return true
                }
                GameInput.OPEN_PIE_MENU -> {
                    // Confirms the highlighted pie skill only if it is available, which may show a
                    // message; with no skill highlighted, the menu closes.
                    if (basicAbility != null) {
                        if (basicAbility.isAvailable(selectedModel, showMessage = true))
                            basicAbility.setPlayerSkill()

                    } else
                        pieMenu.close()
                    return true
                }
                // Up-left and up-right cycle the pie menu like rotate-left, and the down diagonals
                // like rotate-right.
                GameInput.ROTATEL, GameInput.UL, GameInput.UR -> {
                    Global.hud?.pieMenu?.cycleSkill(selectedModel, true)
                    return true
                }
                GameInput.ROTATER, GameInput.DL, GameInput.DR -> {
                    Global.hud?.pieMenu?.cycleSkill(selectedModel, false)
                    return true
                }
                else -> {
                }
            }
        } else {

            //Get model on cursor
            val floorModel = if (Global.vc.floorOnCursor != null) Global.mc.currentRoom?.get(Global.mc.touchedPos) else null

            when (input) {
                GameInput.OPEN_PIE_MENU -> {
                    // The hover is cleared first so that no previews stay visible under the menu.
                    Global.vc.setFloorOnCursor(null, false)
                    onCursorOnTileChanged(null, null)
                    pieMenu?.open(selectedModel)
                    return true
                }
                GameInput.CANCEL_N_UNDO, GameInput.UNDO -> {
                    Global.cm.undoAbility()
                    return true
                }
                // Cancel stops mouse panning first. In inspection, the menu key toggles the
                // in-game menu when the UI has no focus. On a touch-only HUD with another tile
                // under the cursor, only the hover is cleared, so a first cancel drops the preview
                // and a second deselects the unit.
                GameInput.CANCEL, GameInput.CANCEL_OR_MENU -> {
                    if (Global.vc.mousePanning) {
                        Global.vc.toggleMousePan()
                    } else if (Global.mc.metaState == EMetaState.Inspection && input == GameInput.CANCEL_OR_MENU && !Global.vc.uiFocus) {
                        if (Windows.inGameMenuWindow.hasParent())
                            Windows.inGameMenuWindow.hideTable()
                        else
                            Windows.inGameMenuWindow.open()
                    } else {
                        if (Global.isTouchOnlyHUD() && floorModel != null && floorModel != Global.mc.selectedModel?.floor()) {
                            Global.vc.setFloorOnCursor(null, false)
                            onCursorOnTileChanged(null, null)
                            return true
                        }
                        Global.mc.selectedModel = null
                        SoundManager.playSound("deselect_char.wav")
                        gsm.currentState = ChooseCharState
                    }
                    return true
                }
                GameInput.INVENTORY -> {
                    Windows.playerInformationWindow.unit = selectedModel
                    Windows.playerInformationWindow.windowType = PlayerInformationWindow.UIType.EEquip
                    Windows.playerInformationWindow.open()
                    return true
                }
                // Toggling pan does not return, so it falls through to the final check and reports
                // false.
                GameInput.TOGGLE_PAN -> {
                    Global.vc.toggleMousePan()
                }
                // Rotation is refused while commands are running; the input then falls through to
                // the final check.
                GameInput.ROTATER -> {
                    if (!Global.cm.cmRunning) {
                        Global.vc.currentRoomView?.rotateScreen(false)
                        return true
                    }
                }
                GameInput.ROTATEL -> {
                    if (!Global.cm.cmRunning) {
                        Global.vc.currentRoomView?.rotateScreen()
                        return true
                    }
                }
                GameInput.PAND, GameInput.PANU, GameInput.PANL, GameInput.PANR -> {
                    if (!Global.cm.cmRunning) {
                        Global.vc.panDigital(input)
                        return true
                    }
                }
                // The primary target panel gets the first chance to cycle perk info; if it
                // accepts, the input falls through and reports false.
                GameInput.INFO -> {
                    if (Global.hud?.primaryTargetInfo?.shiftPerkInfo() != true) {
                        TooltipManager.shiftPerkInfo()
                        return true
                    }
                }
                GameInput.NEXT_CHAR -> {
                    // Only units that can still act are offered, except in inspection mode. When
                    // the cycle returns the current unit, nothing changes and the input falls
                    // through.
                    Global.mc.currentParty?.cycleToNextCharacter(selectedModel, onlyActable = Global.mc.metaState != EMetaState.Inspection)?.let {
                        if (it != Global.mc.selectedModel) {
                            Global.hud?.pieMenu?.close()
                            Global.mc.selectedModel = it
                            if (it.view is ActorView && Settings.setting?.centerAlly == true)
                                Global.cm.runCommands(CCenterCamera(it, 0.1f).apply { setMarker = false })
                            SoundManager.playSound("select_char.wav")
                            Global.gsm?.currentState = ChooseAbilityState
                            return true
                        }
                    }
                }
                GameInput.PREV_CHAR -> {
                    // Same as the next-character case, but cycling backwards.
                    Global.mc.currentParty?.cycleToNextCharacter(selectedModel, true, Global.mc.metaState != EMetaState.Inspection)?.let {
                        if (it != Global.mc.selectedModel) {
                            Global.hud?.pieMenu?.close()
                            Global.mc.selectedModel = it
                            if (it.view is ActorView && Settings.setting?.centerAlly == true)
                                Global.cm.runCommands(CCenterCamera(it, 0.1f).apply { setMarker = false })
                            SoundManager.playSound("select_char.wav")
                            Global.gsm?.currentState = ChooseAbilityState
                            return true
                        }
                    }
                }
                GameInput.F1, GameInput.F2, GameInput.F3, GameInput.F4, GameInput.F5, GameInput.F6, GameInput.F7, GameInput.F8 -> {
                    // F1 to F8 pick the party panel at that index. A missing or unselectable unit
                    // plays a refusal sound and falls through.
                    val unit = PartyPanel.panels.getOrNull(input.toIndex())?.unit
                    if (unit != null && unit.isSelectable()) {
                        Global.hud?.pieMenu?.close()
                        Global.mc.selectedModel = unit
                        if (unit.view is ActorView && Settings.setting?.centerAlly == true)
                            Global.cm.runCommands(CCenterCamera(unit, 0.1f).apply { setMarker = false })
                        SoundManager.playSound("select_char.wav")
                        Global.gsm?.currentState = ChooseAbilityState
                        return true
                    }
                    SoundManager.playSound("negative_blip.wav")
                }
                // In battle the end-turn button is pressed and the input falls through, reporting
                // false. Outside battle, a failed `interact` presses the return-to-town button
                // instead.
                GameInput.END -> {
                    if (Global.mc.metaState == EMetaState.Battle)
                        Global.hud?.endTurnButton?.pressButton()
                    else {
                        if (!interact())
                            Global.hud?.returnToTownButton?.pressButton()
                        return true
                    }
                }
                GameInput.SKILL1, GameInput.SKILL2, GameInput.SKILL3, GameInput.SKILL4, GameInput.SKILL5, GameInput.SKILL6, GameInput.SKILL7, GameInput.SKILL8,
                GameInput.SKILL9, GameInput.SKILL10, GameInput.SKILL11, GameInput.SKILL12, GameInput.SKILL13, GameInput.SKILL14, GameInput.SKILL15, GameInput.SKILL16 -> {
                    selectedModel?.let {
                        var abilitySlot: Ability? = null
                        // An ACTIVE unit uses its inventory's ability slot for the key. A
                        // non-active unit that is AI-controllable uses the HUD's strategy skills.
                        // The key is consumed even when the slot is empty or the skill is refused.
                        if (it.state == EUnitState.ACTIVE)
                            abilitySlot = it.inventory?.indexToAbilitySlot(input.toIndex())
                        else if (it.isAIControllable())
                            abilitySlot = Global.hud?.strategySkills?.getOrNull(input.toIndex())
                        abilitySlot?.let { ability ->
                            if (ability.isAvailable(selectedModel, showMessage = true) || ability.isOverUseAvailable(selectedModel))
                                ability.setPlayerSkill()
                        }
                    }
                    return true
                }

                GameInput.PUSH -> {
                    // Push is offered only to units that are not AI-controlled.
                    if (selectedModel != null && selectedModel.controlled != EControlled.AI) {
                        val ability = PushSkill
                        if (ability.isAvailable(selectedModel, showMessage = true) || ability.isOverUseAvailable(selectedModel))
                            ability.setPlayerSkill()
                    }
                    return true
                }

                GameInput.SWAP_GEARS -> {
                    if (selectedModel?.controlled != EControlled.AI) {
                        swapGears()
                    }
                    return true
                }

                GameInput.QUICK_SLOT1, GameInput.QUICK_SLOT2, GameInput.QUICK_SLOT3, GameInput.QUICK_SLOT4, GameInput.QUICK_SLOT5, GameInput.QUICK_SLOT6, GameInput.QUICK_SLOT7, GameInput.QUICK_SLOT8 -> {
                    if (selectedModel?.controlled != EControlled.AI) {
                        // A quick slot acts only when its HUD table is visible and clickable.
                        // Throwable items are thrown at a nearby target; otherwise usable items
                        // are used. A hidden or unclickable slot shows the "not available"
                        // message.
                        val table = Global.hud?.quickSlots?.get(input.toIndex())
                        if (table?.isVisible == true && table.isClickable) {
                            val slot = table.slot
                            if (selectedModel != null) {
                                if (slot?.isThrowable() == true)
                                    slot.throwNearItem(selectedModel)
                                else if (slot?.isUsable(selectedModel) == true)
                                    slot.use(selectedModel)
                            }
                        } else
                            MessageManager.showBigMessage(I18NManager.getBundle("not_available_message"))
                    }
                    return true
                }
                else -> {
                }
            }
        }

        // Any input that did not return above ends here. With a still-valid selection it is simply
        // not consumed; otherwise the unit is deselected and the state falls back.
        if (selectedModel != null && selectedModel.state.equalsAmong(EUnitState.ACTIVE, EUnitState.DONE))
            return false
        Global.mc.selectedModel = null
        gsm.currentState = ChooseCharState
        return false
    }

    /**
     * Handles a button release. A SELECT release not already processed by the UI can confirm the
     * pie skill, open the selected unit's pie menu or equipment, switch to another party member,
     * or act on the clicked tile. In controller mode with a press-and-hold pie menu, releasing
     * confirms the highlighted skill instead.
     */
    override fun onButtonUp(input: GameInput): Boolean {
        val pieMenu = Global.hud?.pieMenu
        val selectedModel = Global.mc.selectedModel
        if (selectedModel != null && input == GameInput.SELECT && !Global.vc.clickProcessed) {
            val floorModel = if (Global.vc.floorOnCursor != null) Global.mc.currentRoom?.get(Global.mc.touchedPos) else null

            pieMenu?.let { menu ->
                if (menu.isOpened) {
                    val basicAbility = menu.getSkill()
                    if (basicAbility != null) {
                        if (basicAbility.isAvailable(selectedModel, showMessage = true))
                            basicAbility.setPlayerSkill()
                    } else
                        menu.close()
                    return true
                }
            }

            floorModel?.let {
                val targetUnit = it.content as? UnitModel
                // Clicking the selected unit again opens the pie menu or the equipment window,
                // depending on the global option.
                if (targetUnit != null && selectedModel == targetUnit) {
                    if (Global.openPieMenuWhenSelectAgain) {
                        pieMenu?.open(selectedModel)
                    } else {
                        Windows.playerInformationWindow.unit = selectedModel
                        Windows.playerInformationWindow.windowType = PlayerInformationWindow.UIType.EEquip
                        Windows.playerInformationWindow.open()
                    }
                } else if (targetUnit != null && targetUnit.party == Global.mc.currentParty && targetUnit.isSelectable()) {
                    // On a touch-only HUD, the preview of the previous tile is cleared before the
                    // selection changes.
                    if (Global.isTouchOnlyHUD())
                        onCursorOnTileChanged(floorBefore, null)
                    pieMenu?.close()
                    Global.mc.selectedModel = targetUnit
                    SoundManager.playSound("select_char.wav")
                    gsm.currentState = ChooseAbilityState
                } else {
                    // A click on a tile other than the last previewed one is only routed as a
                    // hover change. On touch, the first tap therefore previews and a tap on the
                    // same tile then acts.
                    if (floorBefore != Global.vc.floorOnCursor?.model) {
                        gsm.onCursorOnTileChanged(floorBefore, Global.vc.floorOnCursor?.model)
                    } else if (selectedModel.controlled != EControlled.AI) {
                        if (!selectedModel.isEnemy(targetUnit) && selectedModel.canActivate(targetUnit)) {
                            if (targetUnit != null && targetUnit.canBeActivated()) {
                                // The activation runs only after confirmation. The device command
                                // is queued on the after-command queue before the activate data
                                // runs, and then control passes to `PlayerActingState`.
                                activateTargetData.confirmAction {
                                    Global.cm.afterCommandQueue.add(CActivateDevice(selectedModel, targetUnit))
                                    Global.cm.runTargetData(activateTargetData)
                                    gsm.currentState = PlayerActingState
                                }
                            }
                            pieMenu?.close()
                        } else {
                            pieMenu?.close()
                            // Inspection walk-to-activate, matching the hover preview. Here the
                            // start distance has no practical upper bound, so any reachable
                            // neighbour qualifies.
                            if (Global.mc.metaState == EMetaState.Inspection && targetUnit?.hasQuestOrOperatableDevice() == true && targetUnit.unitType != EUnitType.OBS_EXPLOSIVE) {
                                if (targetUnit.canBeActivated()) {
                                    var nearestFloor: ModelNode? = null
                                    var closestDistance = Int.MAX_VALUE
                                    for (i in 0..3) {
                                        val dir = ModelDir.get(i)
                                        val nearFloor = targetUnit.nearFloor(dir)
                                        if (nearFloor != null && nearFloor.isEmpty()) {
                                            val walkModelNode = walkTargetData?.rangeList?.firstOrNull {
                                                it.model.coord == nearFloor.coord
                                            }
                                            if (walkModelNode?.isTarget == true) {
                                                if (closestDistance > walkModelNode.distance && targetUnit.nearEnoughFloorToActivate(walkModelNode.model)) {
                                                    closestDistance = walkModelNode.distance
                                                    nearestFloor = walkModelNode
                                                }
                                            }
                                        }
                                    }
                                    if (nearestFloor != null) {
                                        walkTargetData?.primaryTarget = nearestFloor.model
                                        // A running tutorial can veto the walk; while in-game tips
                                        // run, the click is dropped.
                                        if (TutorialManager.isRunning) {
                                            if (!TutorialManager.onApplyAbility(walkTargetData?.caster, walkTargetData?.primaryTarget?.floor(), walkTargetData?.ability))
                                                return false
                                        } else if (InGameTipManager.isRunning)
                                            return false
                                        // The caster is queued to face the target, a character
                                        // target to face back, and then the activation, all before
                                        // the walk to the chosen floor runs.
                                        Global.cm.afterCommandQueue.add(CSetDir(selectedModel, targetUnit))
                                        if (targetUnit.unitType == EUnitType.CHAR)
                                            Global.cm.afterCommandQueue.add(CSetDir(targetUnit, selectedModel))
                                        Global.cm.afterCommandQueue.add(CActivateDevice(selectedModel, targetUnit))
                                        Global.cm.runTargetData(walkTargetData!!)
                                        pieMenu?.close()
                                        gsm.currentState = PlayerActingState
                                    }
                                }
                            } else
                                moveOrAttackSelected(Global.mc.touchedPos)
                        }
                    }
                }
            }

            // Every SELECT release with a selection that the UI did not process counts as
            // consumed, even when no action followed.
            return true
        } else if(ViewController.useController && Global.openPieOnlyWhilePressing && (input == GameInput.OPEN_PIE_MENU || input == GameInput.SELECT)) {
            Global.hud?.pieMenu?.let { menu ->
                if (menu.isOpened) {
                    val selectedModelPrim = Global.mc.selectedModel
                    val basicAttackAbility = Global.hud?.pieMenu?.getSkill()
                    if (selectedModelPrim != null && basicAttackAbility != null &&
                            (basicAttackAbility.isAvailable(selectedModelPrim, showMessage = true) ||
                                    basicAttackAbility.isOverUseAvailable(selectedModelPrim)))
                        basicAttackAbility.setPlayerSkill()
                    Global.hud?.pieMenu?.close()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds the selected unit's walk data and returns true when the move ability is available. In
     * inspection and battle preparation, both availability flags relax the check. The range always
     * comes from `computeInspectionRange`. Only in battle are nodes beyond the MOVE stat flagged
     * as non-targets: with MOVE 4, a node at distance 5 stays listed but is not a target. A false
     * result leaves `walkTargetData` unchanged.
     */
    fun computeWalkTargetData(selectedModel: UnitModel, metaState : EMetaState) : Boolean{
        selectedModel.moveAbility?.let { ability ->
            val available = ability.isAvailable(selectedModel,
                    Global.mc.metaState.equalsAmong(EMetaState.Inspection, EMetaState.PrePareBattle),
                    ignoreMetaState = Global.mc.metaState.equalsAmong(EMetaState.Inspection, EMetaState.PrePareBattle))
            if (available) {

                walkTargetData = TargetData(selectedModel.moveAbility!!)
                walkTargetData?.let { targeting ->
                    targeting.caster = selectedModel
                    targeting.rangeList = TargetComputer.computeInspectionRange(selectedModel, targeting.ability)
                    if(metaState == EMetaState.Battle){
                        val maxMove = selectedModel.get(EStat.MOVE)
                        targeting.rangeList?.forEach {
                            if(it.distance > maxMove){
                                it.isTarget = false
                            }
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds the hovered enemy's move data from its basic move range and returns true when its
     * move ability is available; a false result leaves the previous value in place.
     */
    fun computeEnemyWalkTargetData(enemy: UnitModel, metaState: EMetaState): Boolean {
        enemy.moveAbility?.let { ability ->
            val available = ability.isAvailable(enemy)
            if (available) {

                enemyWalkTargetData = TargetData(enemy.moveAbility!!)
                enemyWalkTargetData?.let { targeting ->
                    targeting.caster = enemy
                    targeting.rangeList = TargetComputer.computeBasicMoveRange(enemy, targeting.ability)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds basic-attack data for `unit`. A current-party ally needs its skill available now,
     * with the meta state ignored during battle preparation. Any other unit needs the skill to be
     * AI-usable next turn. For example, an enemy whose skill passes that check enters the first
     * `if`, is not rejected, and gets its range computed.
     */
    fun computeBasicAttackTargetData(unit: UnitModel, metaState: EMetaState) : Boolean{
        unit.let {
            val currentPartyAlly = it.isCurrentPartyAlly()
            val ability = it.basicAttackSkill
            if (!currentPartyAlly || ability == null || !ability.isAvailable(it, ignoreMetaState = metaState == EMetaState.PrePareBattle)) {
                if (currentPartyAlly)
                    return false
                if (it.basicAttackSkill?.isAIAvailableNextTurn(it) != true)
                    return false
            }
            it.basicAttackSkill?.let { skill ->
                attackTargetData = TargetData(skill)
                attackTargetData?.let { targeting ->
                    targeting.caster = it
                    targeting.rangeList = TargetComputer.computeRange(it, targeting.ability)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Swaps to the alternate weapons. It requires a floor, `SwapGears` availability and at least
     * one alternate hand item. During battle preparation the swap happens at once, with no
     * command. In battle without the QuickSwap perk, the AP-costing variant runs only with at
     * least 1 AP, and otherwise the method returns false. All remaining cases run the free
     * variant; every command path switches to `PlayerActingState`.
     */
    fun swapGears(): Boolean {
        val selectedModel = Global.mc.selectedModel as UnitModel
        val floor = selectedModel.floor()
        if (floor != null && SwapGears.isAvailable(selectedModel)) {
            if (selectedModel.inventory?.altMain?.itemModel == null && selectedModel.inventory?.altOff?.itemModel == null) {
                MessageManager.showBigMessage(bundle("no_alt_weapon_assigned_message"))
                return false
            }
            if (Global.gsm?.currentState == PrepareBattleState) {
                selectedModel.inventory?.toggleAltWeapons()
                SoundManager.playSound("swoosh.wav")
                selectedModel.matchView()
                return true
            }
            if (Global.mc.metaState == EMetaState.Battle) {
                val quickSwap = selectedModel.perks?.firstOrNull {
                    it is QuickSwap
                }
                if (quickSwap == null) {
                    return if (selectedModel.getAP() >= 1) {
                        Global.cm.runAbility(SwapGearsAP, selectedModel, floor, false, false, false)
                        gsm.currentState = PlayerActingState
                        true
                    } else
                        false
                }
            }
            Global.cm.runAbility(SwapGears, selectedModel, floor)
            gsm.currentState = PlayerActingState
            return true
        }
        return false
    }

    /**
     * Acts on a clicked tile: an attack is tried first, then a move. In inspection, clicking a
     * character does nothing. A tutorial veto or running tips stop the whole action, the move
     * included.
     */
    fun moveOrAttackSelected(pos: ModelPosition) {
        val selectedModel = Global.mc.selectedModel as UnitModel
        val model = Global.mc.currentRoom?.get(pos)
        val targetUnit = model?.content as? UnitModel
        val basicAttackSkill = selectedModel.basicAttackSkill
        val targetData = attackTargetData
        if (model == null)
            return

        // first check if the target can be attacked, otherwise try to move
        if (targetUnit != null) {
            if (Global.mc.metaState == EMetaState.Inspection && targetUnit.unitType == EUnitType.CHAR)
                return
            // The attack needs an AI-usable basic skill, a target node at the clicked coordinate,
            // a caster that is not an ally of the target, and a collision check that ends on the
            // clicked tile. An obstacle in the way falls through to the move.
            if (basicAttackSkill != null && basicAttackSkill.isAIAvailable(selectedModel)) {
                val floorItem = targetData?.rangeList?.firstOrNull { it.model.coord == pos.coord }
                if (floorItem?.isTarget == true) {
                    if (TutorialManager.isRunning) {
                        if (!TutorialManager.onSetAbility(targetData?.caster, targetData?.ability))
                            return
                    } else if (InGameTipManager.isRunning)
                        return
                    val caster = targetData!!.caster!!
                    if (!(caster as UnitModel).isAlly(targetUnit)) {
                        val targetModel = TargetComputer.getTargetCollied(targetData.caster!!, targetData.ability, model, false, targetData)
                        val modelFloor = targetModel?.floor()
                        if (modelFloor?.coord == model.coord) {
                            targetData.confirmAction(ChooseAbilityMoveOrAttackAttack(targetData, model))
                            return
                        }
                    }
                }
            }
        }

        val walkModelNode = walkTargetData?.rangeList?.firstOrNull {
            it.model.coord == pos.coord
        }
        // The move needs a reachable target node, an available move ability and an empty tile; the
        // chosen node becomes the primary target before confirmation.
        if (walkModelNode != null && walkModelNode.isTarget) {
            walkTargetData?.let {
                val ability = it.ability
                if (ability != null && ability.isAvailable(selectedModel, (Global.mc.metaState == EMetaState.Inspection)) &&
                        walkTargetData != null && walkModelNode.model.content == null) {
                    if (TutorialManager.isRunning) {
                        if (!TutorialManager.onSetAbility(walkTargetData?.caster, walkTargetData?.ability))
                            return
                    } else if (InGameTipManager.isRunning)
                        return
                    walkTargetData?.primaryTarget = walkModelNode.model
                    walkTargetData?.confirmAction(ChooseAbilityMoveOrAttackWalk)
                }
            }
        }
    }

    /**
     * Closing any window also closes the pie menu.
     */
    override fun onWindowClosed(window: BaseWindow) {
        super.onWindowClosed(window)
        Global.hud?.pieMenu?.close()
    }

    /**
     * Stricter than `init` and `update`: after a command cycle only an ACTIVE unit stays selected,
     * so a DONE unit is deselected and the state falls back to `ChooseCharState`.
     */
    override fun onCycleDone() {
        super.onCycleDone()
        val selectedModel = Global.mc.selectedModel
        if (selectedModel != null && selectedModel.state == EUnitState.ACTIVE)
            return
        Global.mc.selectedModel = null
        gsm.currentState = ChooseCharState
    }

    fun clearInfos() {

    }
}
