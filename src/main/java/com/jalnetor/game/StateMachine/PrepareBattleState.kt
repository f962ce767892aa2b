/*
 * Runs the pre-battle deployment phase, in which the player arranges party members on spawn tiles,
 * looks at enemy reach and opens gear, card and trap windows before the battle starts. init closes
 * the room's doors, runs one-time setup for a freshly entered room, saves, shows the phase banner,
 * marks spawn tiles, tags AI leaders with icons and configures HUD buttons. While the state is
 * active, cursor changes redraw overlays, key input handles selection, menus and camera, and
 * button releases place, swap or inspect units. exit undoes the overlays, icons, spawn highlights
 * and trap setters and hides the buttons that init showed.
 */
package com.jalnetor.game.StateMachine

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ViewUnits.LabeledIconActor
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.command.CBattleEmblemShow
import com.jalnetor.game.command.CCenterCamera
import com.jalnetor.game.command.CConfirmMessage
import com.jalnetor.game.command.CShowPhase
import com.jalnetor.game.command.CheckTips
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.managers.BattleManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.BarricadeSetter
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.model.devices.TrapSetter
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.UnitView

object PrepareBattleState : GameState() {
    override var stateName: String = "Prepare battle"

    /**
     * Banner commands are held as fields so showPhase can reuse them, and exit can remove the
     * emblem's deployUnitsImg.
     */
    var emblemShowCommand = CBattleEmblemShow()
    var showPhase = CShowPhase().apply { text = bundle("prepare_battle")}
    var checkTipsCommand = CheckTips()

    /**
     * Rebuilds the emblem and phase commands with their default text; checkTipsCommand is kept as
     * it is.
     */
    override fun reInit() {
        emblemShowCommand = CBattleEmblemShow()
        showPhase = CShowPhase().apply { text = bundle("prepare_battle")}
    }
    /**
     * With null, runs the full intro of emblem, banner and tips. With a party index, only the
     * banner runs, coloured by side. For example, index 1 gives red text built from
     * prepare_battle_n with "2", because the displayed number is index + 1.
     */
    fun showPhase(partyIndex : Int? = null){
        when(partyIndex){
            null ->{
                showPhase.color = Color.WHITE
                showPhase.text = bundle("prepare_battle")
                Global.cm.runCommands(emblemShowCommand, showPhase, checkTipsCommand)
            }
            else -> {
                showPhase.color = if(partyIndex == 0) Color.GREEN else Color.RED
                showPhase.text = bundle("prepare_battle_n", (partyIndex + 1).toString())
                Global.cm.runCommand(showPhase)
            }
        }
    }

    /**
     * Cleared on every init; no other code here writes it.
     */
    var retreatFloor : FloorModel? = null
    /**
     * Room captured by init. exit and the cursor handler use this copy, not Global.mc.currentRoom,
     * so they clean up the room this phase was set up for.
     */
    var room : Room? = null

    /**
     * Marks the first init for a room. It gates device, trap and hazard setup and is cleared at
     * the end of init, so a re-entry does not repeat them.
     */
    var initial = false
    /**
     * Suppresses the intro banner once; it is cleared when used.
     */
    @Transient
    var skipEffect = false

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        // Battle conditions are set before the null-room return, so they are applied even when
        // there is no current room.
        BattleManager.setBattleConditions(Global.mc.currentRoom)
        retreatFloor = null //current retreatFloor
        Global.mc.selectedModel = null
        // Clears the applied command stack, so nothing applied before this phase carries into
        // deployment.
        Global.cm.appliedCommandStack.clear()
        val r = Global.mc.currentRoom ?: return
        room = r
        // Doors are closed completely only when battleCondition explicitly forbids fleeing. A null
        // condition or allowFlee true leaves the door the party came through open, so the retreat
        // tap in onButtonUp can work.
        if(r.battleCondition?.allowFlee == false) r.closeDoors()
        else r.closeDoorsExceptFromDoor()
        // The player party is the default when no party is active yet.
        if(Global.mc.currentParty == null) Global.mc.setCurrentPartyToPlayerParty()
        // One-time room setup: mana devices, a possible rage device gated by isInRatio(0.3f), trap
        // repair and trap setters.
        if(initial) {
            RoomGenerator.setManaDevices(r, Randomizer.static.nextInt(1,2), true)
            if(Randomizer.static.isInRatio(0.3f)){ RoomGenerator.setRageDevices(r, 1, true)}
            r.repairTraps()
            r.setTrapSetters()
        }
        // Skirmish shows which party is deploying, with the same number-and-colour rule as
        // showPhase: index 0 is green and any other index is red.
        if(Global.gameMode == Environment.EGameMode.Skirmish){
            val n = Global.mc.env.currentPartyIndex
            Global.hud?.showState(bundle("prepare_battle_n", (n + 1).toString()), if(n == 0) Color.GREEN else Color.RED)
        } else Global.hud?.showState(bundle("prepare_battle"))
        // The metaState guard means saving and the intro banner happen only when the game enters
        // preparation, not when init runs again while metaState is already PrePareBattle.
        if(Global.mc.metaState != Environment.EMetaState.PrePareBattle){
            Global.mc.metaState = Environment.EMetaState.PrePareBattle
            // Tutorial and Skirmish runs are never saved here.
            if(Global.gameMode != Environment.EGameMode.Tutorial && Global.gameMode != Environment.EGameMode.Skirmish ){
                SaveManager.saveEnv(Global.mc)
                SaveManager.saveBattle(Global.mc, Global.saveIndex)
            }
            // skipEffect is reset here, before the hazard message check further down. As a result,
            // it suppresses that message only when metaState was already PrePareBattle.
            if(skipEffect) {
                skipEffect = false
                Global.cm.runCommand(checkTipsCommand)
            }
            else showPhase(if(Global.gameMode == Environment.EGameMode.Skirmish) 0 else null)
        }
        Windows.playerInformationWindow.unit = Global.mc.selectedModel
        // The primary-allied party deploys at the entry door and any other party at the opposite
        // side. For example, with fromDoorIndex 3 the other side is (3 + 2) % 4 = 1. A null ally
        // result counts as not allied.
        r.setStartPositions(if(Global.mc.env.isCurrentPartyPrimaryPartyAlly() == true) r.fromDoorIndex else (r.fromDoorIndex + 2)%4, Global.mc.currentParty)
        // Highlights the spawn tiles; exit and the cursor handler manage this flag afterwards.
        r.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = true }
        Global.hud?.battleStartButton?.isVisible = true
        Global.hud?.updateQuickSlots(Global.mc.currentParty)
        Global.hud?.clearSkills()
        // On a room's first init outside a tutorial, non-boss rooms get one environmental hazard
        // perk. It comes from the room's own envHazardName, or else is picked by the current
        // dungeon's info; boss and final-boss rooms get none.
        if(initial && !TutorialManager.isRunning) {
            if(r.type == ERoomType.BOSS || r.type == ERoomType.FINAL_BOSS){
            } else {
                val perk = if(r.envHazardName != null) PerkGenerator.createPerk(r.envHazardName!!) else Global.mc.currentDungeon?.info?.pickAnEnvHazard()
                if(perk != null) {
                    r.addPerk(perk)
                    // The hazard popup is skipped while an in-game tip sequence runs or when
                    // skipEffect is still set.
                    if(!skipEffect && !InGameTipManager.isRunning) Global.cm.runCommand(CConfirmMessage(bundle("environmental_hazard") + ": " + I18NManager.getPerkName(perk.name),
                            bundle("environmental_hazard") + " : " + bundle("environmental_hazard_desc") + "\n\n" + I18NManager.getPerkName(perk.name) + " : "+ I18NManager.getPerkDesc(perk.name)))
                }
            }
        }
        // Only living AI-controlled leaders get an icon; the label shows the party strategy name
        // when there is one. Boss rooms label the fallback "boss", normal rooms "leader", and
        // final-boss rooms get no icon. Hostile parties receive dungeon perks whatever their
        // leader's state.
        r.parties?.forEach {
            val uView = (it.leader?.view as? UnitView)
            val partyStrategy = it.aic.partyStrategy
            if(it.leader?.controlled == EControlled.AI && it.leader?.isDead == false) {
                if (r.type == ERoomType.BOSS) {
                    if (uView != null) {
                        val actor = LabeledIconActor(Global.assets.viewUnitsMap["boss_icon"]!!)
                        if (partyStrategy != null) actor.setText(bundle("party_strategy") + ":\n" + partyStrategy.getName())
                        else actor.setText(I18NManager.getBundle("boss"))
                        uView.setIcon(actor)
                    }
                } else if (r.type != ERoomType.FINAL_BOSS) {
                    if (uView != null) {
                        val actor = LabeledIconActor(Global.assets.viewUnitsMap["boss_icon"]!!)
                        if (partyStrategy != null) actor.setText(bundle("party_strategy") + ":\n" + partyStrategy.getName())
                        else actor.setText(I18NManager.getBundle("leader"))
                        uView.setIcon(actor)
                    }
                }
            }
            if(it.hostile) it.addDungeonPerks()
        }
        // The card button shows only outside Skirmish, when the current party's cardUsable is true
        // and the room has no defendingDoorIndex.
        if(Global.gameMode != Environment.EGameMode.Skirmish && Global.mc.currentParty?.cardUsable == true && (r.defendingDoorIndex == null)) Global.hud?.useCardButton?.isVisible = true
        else Global.hud?.useCardButton?.isVisible = false
        setHotKeyLabels()
        // Refreshes the view of the floor at the entry door index, when that index is within
        // doorFloors.
        r.doorFloors.getOrNull(r.fromDoorIndex)?.matchView()
        // Uses the theme's battle music if it has one; otherwise music stops.
        r.theme.battleMusicName?.let { SoundManager.setMusic(it, true, true) } ?: SoundManager.stopMusic()
        Global.vc.rePositionView()
        initial = false
        Global.hud?.inventoryButton?.isVisible = true
        // Touch controls are shown when the HUD type is Mobile or Tablet, or the device is not a
        // desktop.
        if (Settings.setting?.hudType?.equalsAmong(SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Tablet) == true || Settings.deviceType != DEVICE_TYPE.DESKTOP){
            Global.hud?.cancelButton?.isVisible = true
            Global.hud?.pieMenuButton?.isVisible = true
            Global.hud?.mobileRotateButton?.isVisible = true
            Global.hud?.flattenButton?.isVisible = true
            Global.hud?.nextCharButton?.isVisible = true
            Global.hud?.quickSlotButton?.isVisible = true
        } else {
            Global.hud?.cancelButton?.isVisible = false
            Global.hud?.pieMenuButton?.isVisible = false
            Global.hud?.mobileRotateButton?.isVisible = false
            Global.hud?.flattenButton?.isVisible = false
            Global.hud?.nextCharButton?.isVisible = false
        }
    }
    /**
     * Lists the inputs whose hotkey tips the button info panel shows in this phase.
     */
    override fun setHotKeyLabels(){
        Global.hud?.buttonInfos?.setHotKeyTips(GameInput.SELECT, GameInput.CANCEL, GameInput.CANCEL_OR_MENU,
                GameInput.ROTATEL, GameInput.ROTATER, GameInput.ZOOMOUT, GameInput.ZOOMIN)
    }
    /**
     * Runs each update: clears path arrows and unit messages, then makes the skill bar and quick
     * slots follow the selection. With no selection, they fall back to the current party with no
     * skills shown.
     */
    override fun update(){
        super.update()
        PathComputer.clearPathViews()
        ChooseAbilityState.clearUnitMessages()
        val selected = Global.mc.selectedModel
        if(selected != null) {
            Global.hud?.showSkills(selected)
            Global.hud?.updateQuickSlots(selected.party)
        } else{
            Global.hud?.updateQuickSlots(Global.mc.currentParty)
            Global.hud?.clearSkills()
        }

    }

    /**
     * Undoes what init and the cursor handler drew. Running commands are fast-forwarded rather
     * than left to finish, so none of them keeps acting after this state has been left.
     */
    override fun exit() {
        super.exit()
        Global.hud?.hideState()
        PathComputer.clearPathViews()
        ChooseAbilityState.clearUnitMessages()
        ChooseAbilityState.walkTargetData?.clearMarks()
        ChooseAbilityState.subAttackTargetData?.clearMarks()
        ChooseAbilityState.subAttackTargetData?.removeTargetInfos()
        ChooseAbilityState.attackTargetData?.clearMarks()
        ChooseAbilityState.attackTargetData?.removeTargetInfos()
        ChooseAbilityState.activateTargetData?.clearMarks()
        if(Global.cm.cmRunning) Global.cm.fastFoward()
        emblemShowCommand.deployUnitsImg.remove()
        Global.vc.resetBrightness()
        // Removes the spawn highlight from the room captured in init.
        room?.playerPositions?.forEach { (it.view as FloorView?)?.isSpawningPosition = false }
        Global.hud?.battleStartButton?.isVisible = false
        Global.hud?.useCardButton?.isVisible = false
        Global.hud?.pieMenu?.close()
        Global.hud?.clearSkills()
        room?.parties?.forEach {
            (it?.leader?.view as? UnitView)?.setIcon()
        }
        // For each trap setter, the content of the setter's floor is sent positionChanged(null,
        // floor); the setter is then removed from the room and its view refreshed, so setters
        // exist only during preparation.
        room?.trapSetters?.forEach {
            val setterFloor = it.value.floor()
            setterFloor?.content?.positionChanged(null, setterFloor)
            it.value.removeFromRoom(room)
            it.value.matchView()
        }
        Global.mc.selectedModel = null
        Global.hud?.inventoryButton?.isVisible = false
        Global.hud?.quickSlotButton?.isVisible = false
        Global.hud?.pieMenuButton?.isVisible = false
        Global.hud?.mobileRotateButton?.isVisible = false
        Global.hud?.flattenButton?.isVisible = false
        Global.hud?.nextCharButton?.isVisible = false
        Global.hud?.cancelButton?.isVisible = false
    }

    /**
     * Does nothing while ChooseCharState.saving is set. Otherwise it clears all target marks and
     * arrows, re-marks the spawn tiles, then redraws overlays for the tile under the cursor.
     */
    override fun onCursorOnTileChanged(before: Model?, after: Model?){
        if(!ChooseCharState.saving) {
            super.onCursorOnTileChanged(before, after)
            PathComputer.clearPathViews()
            ChooseAbilityState.clearUnitMessages()
            ChooseAbilityState.activateTargetData?.clearMarks()
            ChooseAbilityState.walkTargetData?.clearMarks()
            ChooseAbilityState.attackTargetData?.clearMarks()
            ChooseAbilityState.attackTargetData?.removeTargetInfos()
            ChooseAbilityState.subAttackTargetData?.clearMarks()
            ChooseAbilityState.subAttackTargetData?.removeTargetInfos()
            room?.playerPositions?.forEach {(it.view as? FloorView)?.isSpawningPosition = true}
            TooltipManager.releaseTooltip()
            // Tooltips appear only when no command is running and the tile is a floor that is not
            // a spawn tile, so spawn tiles stay free for placement icons.
            if(!Global.cm.cmRunning && after is FloorModel && room?.playerPositions?.contains(after) != true) {
                TooltipManager.setTooltip(after)
                after.content
            }
            if (Global.vc.floorOnCursor != null){
                val selected = Global.mc.selectedModel
                val curF = after?.floor()
                val onFModel = curF?.content as? UnitModel

                // show the reach of an enemy unit under the cursor
                if (onFModel != null && Global.mc.currentParty?.isEnemy(onFModel) == true){
                    if (ChooseAbilityState.computeWalkTargetData(onFModel, Environment.EMetaState.Battle)) ChooseAbilityState.walkTargetData?.markMoveArea()
                    if (ChooseAbilityState.computeBasicAttackTargetData(onFModel, Global.mc.metaState)) {
                        ChooseAbilityState.subAttackTargetData?.markBasicAttackArea()
                        ChooseAbilityState.attackTargetData?.markBasicAttackArea()
                    }
                }

                // A null unit gives null here, not false, so empty tiles skip this branch.
                // Non-allied characters get red attack arrows and an Info icon.
                if(onFModel?.isCurrentPartyAlly() == false){
                    if(onFModel.unitType == EUnitType.CHAR) {
                        ChooseAbilityState.drawAttackArrows(onFModel, curF, PathComputer.ArrowColor.RED, PathComputer.ShapeActor.EFlickerType.Third)
                        Global.vc.setActionIcon(onFModel, PathComputer.EIconType.Info)
                    } else if(onFModel.unitType == EUnitType.OBS_EXPLOSIVE) {
                        val activateData = ChooseAbilityState.activateTargetData!!
                        activateData.caster = Global.mc.playerParty?.members?.let { it.getOrNull(0) }
                        val list = arrayListOf(ModelNode(onFModel).apply { isTarget = true })
                        activateData.targetList = list
                        activateData.primaryTarget = onFModel
                        ChooseAbilityState.activateTargetData!!.markTarget()
                    }
                } else if (selected != null && selected == onFModel){
                    Global.vc.setActionIcon(selected, PathComputer.EIconType.Inven)
                    ChooseAbilityState.drawAttackHitArrows(selected, curF)
                }
                else if(selected == null && onFModel != null) {
                    ChooseAbilityState.drawAttackHitArrows(onFModel, curF)
                }
                else if(selected != null && curF != null && room?.playerPositions?.contains(curF) == true) {
                    if(onFModel != null){
                        ChooseAbilityState.drawAttackHitArrows(selected, curF)
                        Global.vc.setActionIcon(selected, PathComputer.EIconType.Exchange)
                        Global.vc.setActionIcon(onFModel, PathComputer.EIconType.Exchange)
                    } else {
                        Global.vc.setActionIcon(selected, PathComputer.EIconType.Tes)
                        Global.vc.setActionIcon(curF, PathComputer.EIconType.Set)
                        ChooseAbilityState.drawAttackHitArrows(selected, curF)
                    }
                }
            }
        }
    }

    /**
     * Re-runs the cursor handler with the same model as before and after, so overlays are redrawn
     * for the new camera position.
     */
    override fun  onCameraMoved() {
            ChooseAbilityState.clearUnitMessages()
            PathComputer.clearPathViews()
            val cur = Global.vc.floorOnCursor?.model
            if(cur != null) onCursorOnTileChanged(cur, cur)
    }

    /**
     * The result of the base handler is ignored. While the pie menu is open, the menu consumes
     * every input it maps and returns false for the rest.
     */
    override fun onInputReceived(input: GameInput) : Boolean {
        super.onInputReceived(input)
        val player = Global.mc.selectedModel
        val pieMenu = Global.hud?.pieMenu
        if(pieMenu != null && pieMenu.isOpened){
            val button = pieMenu.getSkillButton()
            val ability = pieMenu.getSkill()
            when (input) {
                GameInput.CANCEL_OR_MENU, GameInput.CANCEL, GameInput.CANCEL_N_UNDO -> pieMenu.close()
                // Rotation inputs and diagonal directions step through the pie menu's skills;
                // left-side and right-side inputs go in opposite directions.
                GameInput.ROTATEL, GameInput.DL, GameInput.DR -> Global.hud?.pieMenu?.cycleSkill(player, true)
                GameInput.ROTATER, GameInput.UR, GameInput.UL -> Global.hud?.pieMenu?.cycleSkill(player, false)
                GameInput.OPEN_PIE_MENU -> {
                    when {
                        // Confirming applies the highlighted ability only if the selected unit can
                        // use it; with nothing highlighted the menu closes.
                        ability != null -> {
                            if(ability.isAvailable(player)) ability.setPlayerSkill()
                        }
                        else -> pieMenu.close()
                    }
                }
                // NEXT and PREV are swallowed while the menu is open, so the selection cannot
                // change under it.
                GameInput.NEXT, GameInput.PREV -> null
                else -> return false
            }
            return true
        }
        if(Global.vc.floorOnCursor != null) Global.mc.currentRoom?.get(Global.mc.touchedPos)
        when(input) {
            GameInput.CANCEL_N_UNDO -> {
                Global.mc.selectedModel = null
                Global.hud?.clearSkills()
                if(Global.mc.currentParty != null) Global.hud?.setQuickSlots(Global.mc.currentParty)
                return true
            }
            // Cancel has layers. It first stops mouse panning. With no selection, CANCEL_OR_MENU
            // toggles the in-game menu unless UI has focus, and touch-only HUDs also drop the
            // cursor. With a selection, a touch-only HUD whose cursor sits on a floor other than
            // the selected unit's first only clears the cursor and keeps the selection; the next
            // cancel deselects.
            GameInput.CANCEL, GameInput.CANCEL_OR_MENU -> {
                if(Global.vc.mousePanning) Global.vc.toggleMousePan()
                else if(Global.mc.selectedModel == null) {
                    if(!Global.vc.uiFocus && input == GameInput.CANCEL_OR_MENU){
                        if(Windows.inGameMenuWindow.hasParent()) Windows.inGameMenuWindow.hideTable() else Windows.inGameMenuWindow.open()
                    }
                    if (Global.isTouchOnlyHUD()){
                        Global.vc.setFloorOnCursor(null, false)
                        onCursorOnTileChanged(null, null)
                    }
                }
                else {
                    val floor = if(Global.vc.floorOnCursor != null) Global.mc.currentRoom?.get(Global.mc.touchedPos) else null
                    if (Global.isTouchOnlyHUD() && floor != null){
                        if(floor != Global.mc.selectedModel?.floor()) {
                            Global.vc.setFloorOnCursor(null, false)
                            onCursorOnTileChanged(null, null)
                            return true
                        }
                    }
                    SoundManager.playSound("deselect_char.wav")
                    Global.mc.selectedModel = null
                    Global.hud?.clearSkills()
                    // update the quick button to currentparty
                    if(Global.mc.currentParty != null) Global.hud?.setQuickSlots(Global.mc.currentParty)
                }
                return true
            }
            // When a command is running, rotation falls through to the final false, so the input
            // counts as unhandled.
            GameInput.ROTATEL -> if(!Global.cm.cmRunning) {
                Global.vc.currentRoomView?.rotateScreen()
                return true
            }
            GameInput.ROTATER -> if(!Global.cm.cmRunning) {
                Global.vc.currentRoomView?.rotateScreen(false)
                return true
            }
            GameInput.INVENTORY -> {
                // Opens equipment for the selected unit, or for the party's active unit when
                // nothing is selected.
                Windows.playerInformationWindow.unit = Global.mc.selectedModel ?: Global.mc.currentParty?.activeUnit
                Windows.playerInformationWindow.windowType = PlayerInformationWindow.UIType.EEquip
                Windows.playerInformationWindow.open()
            }
            GameInput.PANR, GameInput.PANL, GameInput.PANU, GameInput.PAND -> {
                if(!Global.cm.cmRunning) {
                    Global.vc.panDigital(input)
                    return true
                }
            }
            GameInput.CARD -> {
                Windows.cardUseWindow.party = Global.mc.currentParty
                Windows.cardUseWindow.open()
            }
            // Cycles through the current party from the selected unit; PREV does the same in
            // reverse. The camera centres on the new member only when the centerAlly setting is on
            // and the unit has a view. A null member returns false.
            GameInput.NEXT, GameInput.NEXT_CHAR ->  {
                val party = Global.mc.currentParty ?: return false
                val member = party.cycleToNextCharacter(Global.mc.selectedModel)
                if(member != null){
                    val view = member.view
                    if (view != null) {
                        if(Settings.setting?.centerAlly == true) Global.cm.runCommands(CCenterCamera(member, 0.1f).apply {setMarker = false})
                    }
                    Global.mc.selectedModel = member
                    SoundManager.playSound("select_char.wav")
                    Global.hud?.updateQuickSlots(member.party)
                    Global.hud?.showSkills(member)
                    return true
                }
            }
            GameInput.PREV, GameInput.PREV_CHAR ->  {
                val party = Global.mc.currentParty ?: return false
                val member = party.cycleToNextCharacter(Global.mc.selectedModel, reverse = true)
                if(member != null){
                    val view = member.view
                    if (view != null) {
                        if(Settings.setting?.centerAlly == true) Global.cm.runCommands(CCenterCamera(member, 0.1f).apply {setMarker = false})
                    }
                    Global.mc.selectedModel = member
                    SoundManager.playSound("select_char.wav")
                    Global.hud?.updateQuickSlots(member.party)
                    Global.hud?.showSkills(member)
                    return true
                }
            }
            GameInput.TOGGLE_PAN -> Global.vc.toggleMousePan()
            GameInput.OPEN_PIE_MENU -> {
                ChooseAbilityState.walkTargetData?.clearMarks(); ChooseAbilityState.walkTargetData?.removeTargetInfos()
                ChooseAbilityState.attackTargetData?.clearMarks(); ChooseAbilityState.attackTargetData?.removeTargetInfos()
                ChooseAbilityState.subAttackTargetData?.clearMarks(); ChooseAbilityState.subAttackTargetData?.removeTargetInfos()
                ChooseAbilityState.enemyWalkTargetData?.clearMarks(); ChooseAbilityState.enemyWalkTargetData?.removeTargetInfos()
                ChooseAbilityState.enemyAttackTargetData?.clearMarks(); ChooseAbilityState.enemyAttackTargetData?.removeTargetInfos()
                pieMenu?.open(player)
                return true
            }
            // END presses the battle start button unless a command is running, and it always
            // counts as handled.
            GameInput.END ->{
                if(!Global.cm.cmRunning){
                    // END presses the battle start button unless a command is running, and
                    // it always counts as handled.
                    Global.hud?.battleStartButton?.let { it.pressButton(false) }
                }
                return true
            }
            GameInput.USE_CARD_ALT -> {
                // Unlike CARD, this opens the card window only when the card button is visible
                // and touchable.
                if(Global.hud?.useCardButton?.isVisible == true && Global.hud?.useCardButton?.isTouchable == true){
                    Windows.cardUseWindow.party = Global.mc.currentParty
                    Windows.cardUseWindow.open()
                    return true
                }
            }
            GameInput.INFO -> TooltipManager.shiftPerkInfo()
            // Switches the selected unit's alternate weapons and refreshes its view; nothing
            // happens with no selection.
            GameInput.SWAP_GEARS -> {
                val unit = player
                if (unit != null) {
                    unit.inventory?.toggleAltWeapons()
                    SoundManager.playSound("swoosh.wav")
                    unit.matchView()
                }
            }
            // Fn selects the unit on the matching party panel. A missing or unselectable unit
            // plays the negative sound.
            GameInput.F1, GameInput.F2, GameInput.F3, GameInput.F4, GameInput.F5, GameInput.F6, GameInput.F7, GameInput.F8 -> {
                ( PartyPanel.panels.getOrNull(input.toIndex())?.unit)?.let {
                    if (it.isSelectable()) {
                        Global.mc.selectedModel = it
                        SoundManager.playSound("select_char.wav")
                        Global.hud?.updateQuickSlots(it.party)
                        Global.hud?.showSkills(it)
                        return true
                    }
                }
                SoundManager.playSound("negative_blip.wav")
            }
            else -> return false
        }
        // Branches without their own return end here with false, including INVENTORY, CARD and
        // the panning toggle.
        return false
    }
    fun resetActions(){

    }

    /**
     * Handles release of SELECT, and of the pie button with a controller. SELECT is ignored when
     * the view controller already processed the click. An open pie menu takes priority: it applies
     * or closes exactly as the OPEN_PIE_MENU key does.
     */
    override fun onButtonUp(input: GameInput) : Boolean {
        val room = Global.mc.currentRoom ?: return false
        if (input == GameInput.SELECT && !Global.vc.clickProcessed){
            Global.vc.hideActionIcon()
            val pieMenu = Global.hud?.pieMenu
            val player = Global.mc.selectedModel
            if(pieMenu != null && pieMenu.isOpened){
                val ability = pieMenu.getSkill()
                if(ability != null) {
                    if(ability.isAvailable(player)) ability.setPlayerSkill()
                } else pieMenu.close()
                return true
            }
            if(Global.vc.floorOnCursor != null){
                val activeUnit = Global.mc.currentParty?.activeUnit
                val tempRoom = Global.mc.currentRoom
                val floor = tempRoom?.get(Global.mc.touchedPos.xx, Global.mc.touchedPos.yy)
                val floorUnit = floor?.content as? UnitModel
                val floorUnitIsAlly = floorUnit?.isCurrentPartyMember() ?: false
                val destU = floor?.content as? UnitModel
                val tempHazard = floor?.deviceOnFloor
                // Looks up a trap setter by the tapped floor's coordinate; a null floor is passed
                // to getOrNull as a null coordinate.
                val setter = room.trapSetters?.getOrNull(floor?.coord)
                //select char
                if(player == destU && destU != null ) {
                    if(Global.openPieMenuWhenSelectAgain) {
                        ChooseAbilityState.walkTargetData?.clearMarks(); ChooseAbilityState.walkTargetData?.removeTargetInfos()
                        ChooseAbilityState.attackTargetData?.clearMarks(); ChooseAbilityState.attackTargetData?.removeTargetInfos()
                        ChooseAbilityState.subAttackTargetData?.clearMarks(); ChooseAbilityState.subAttackTargetData?.removeTargetInfos()
                        ChooseAbilityState.enemyWalkTargetData?.clearMarks(); ChooseAbilityState.enemyWalkTargetData?.removeTargetInfos()
                        ChooseAbilityState.enemyAttackTargetData?.clearMarks(); ChooseAbilityState.enemyAttackTargetData?.removeTargetInfos()
                        pieMenu?.open(player)
                    } else {
                        Windows.playerInformationWindow.unit = player
                        Windows.playerInformationWindow.windowType = PlayerInformationWindow.UIType.EEquip
                        Windows.playerInformationWindow.open()
                    }
                    return true
                }
                // Tapping the entry door tile asks to retreat, outside Tutorial and Skirmish, when
                // a dungeon is loaded and the tile holds a DoorDevice. A corrupted door adds a
                // second warning. Only on confirm are the room's mana and rage devices removed
                // before the door moves the party.
                if(room.fromDoorFloor == floor && Global.gameMode != Environment.EGameMode.Tutorial && Global.gameMode != Environment.EGameMode.Skirmish){
                    val fDFloor = room.fromDoorFloor
                    if (Global.mc.currentDungeon != null) {
                        val door = fDFloor?.deviceOnFloor as? DoorDevice
                        if (door != null) {
                            val corruptedUntilNextTurn = door.isCorruptedUntilNextTurn()
                            Windows.confirmWindow.setAndOpenWindow(null, "" + bundle("msg_retreat") + (if (!corruptedUntilNextTurn) "" else "\n\n"
                                    + bundle("confirm_move_to_corrupted_room2")) , {
                                Global.mc.currentRoom?.removeManaAndRageDevices()
                                door.setRoom(fDFloor)
                            })
                        }
                    }
                }
                else if(setter != null){
                    if (Global.isTouchOnlyHUD()) onCursorOnTileChanged(ChooseAbilityState.floorBefore, null)
                    val trapUnit = floorUnit ?: tempHazard as UnitModel?
                    if(trapUnit != null && trapUnit !is BarricadeSetter && trapUnit !is TrapSetter) {
                        Windows.trapInfoWindow.trap = trapUnit
                        Windows.trapInfoWindow.floor = floor
                        Windows.trapInfoWindow.setter = setter
                        if(Windows.trapInfoWindow.trap != null) Windows.trapInfoWindow.open()
                    }
                    else if(setter is BarricadeSetter){
                        Windows.barricadeSetterWindow.barricadeSetter = setter
                        Windows.barricadeSetterWindow.floor = floor
                        Windows.barricadeSetterWindow.open()
                    }
                    else if(setter is TrapSetter){
                        Windows.trapSetterWindow.trapSetter = setter
                        Windows.trapSetterWindow.floor = floor
                        Windows.trapSetterWindow.open()
                    }
                }
                else if(floorUnit != null && floorUnitIsAlly == true && player == null) {
                    if (Global.isTouchOnlyHUD()) onCursorOnTileChanged(ChooseAbilityState.floorBefore, null)
                    Global.mc.selectedModel = floorUnit
                    SoundManager.playSound("select_char.wav")
                    // update the quick button to currentparty
                    Global.hud?.updateQuickSlots(floorUnit.party)
                    Global.hud?.showSkills(floorUnit)
                } else if (player != null && player != floorUnit && floor != null && (floorUnit == null || floorUnitIsAlly == true) && Global.mc.currentRoom?.playerPositions?.contains(floor) == true) {
                    if (Global.isTouchOnlyHUD()) onCursorOnTileChanged(ChooseAbilityState.floorBefore, null)
                    val oldFloor = player.floor()
                    if(floorUnit != null) floorUnit.removeFromRoom()
                    room.setUnit(player, floor)
                    SoundManager.playSound("select_char.wav")
                    player.matchView()
                    if( floorUnit != null && oldFloor != null) {
                        room.setUnit(floorUnit, oldFloor)
                        floorUnit.matchView()
                    }
                    Global.mc.selectedModel = null
                    Global.hud?.setQuickSlots(Global.mc.currentParty)
                    Global.hud?.clearSkills()
                    return true
                }
                else if(ChooseAbilityState.floorBefore != Global.vc.floorOnCursor?.model) gsm.onCursorOnTileChanged(ChooseAbilityState.floorBefore, Global.vc.floorOnCursor?.model)
                else if(floorUnit?.unitType == EUnitType.CHAR){
                    TooltipManager.releaseTooltip()
                    Windows.unitInfoWindow.unit = floorUnit
                    PathComputer.clearPathViews()
                    Windows.unitInfoWindow.open()
                }
                return true
            }
        }// end select
        // With a controller and hold-to-open enabled, releasing the pie or select button applies
        // the highlighted skill when the selected unit can use it, and closes the menu either way.
        if(ViewController.useController && Global.openPieOnlyWhilePressing && (input == GameInput.OPEN_PIE_MENU || input == GameInput.SELECT)) {
            // close pie menu and select action use
            val pieMenu = Global.hud?.pieMenu
            if(pieMenu != null && pieMenu.isOpened){
                val player = Global.mc.selectedModel
                val ability = Global.hud?.pieMenu?.getSkill()
                if(player != null && ability != null && ability.isAvailable(player)) ability.setPlayerSkill()
                Global.hud?.pieMenu?.close()
                return true
            }
        }
        return false
    } // end button up

    /**
     * After each cycle, the fast-forward modifier goes back to the setting's value, or 1 when no
     * setting is loaded.
     */
    override fun onCycleDone() {
        super.onCycleDone()
        ViewController.ffModifier = Settings.setting?.FFModifier?:1f
    }
}
