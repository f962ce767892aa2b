/*
 * Builds and runs a radial skill menu on the UI stage. open picks which abilities to show from the
 * game state, the meta state and the selected unit, wraps each one in a button through
 * addSkillToPie, then centres the wheel, the info table and the hotkey row. Hover callbacks from
 * the wheel go through hoverSkill into highlightSkill, which fills the labels and marks one
 * button. Change callbacks go to setSkill, which uses the chosen ability or closes the menu.
 * skillIndex is the shared cursor that highlighting, cycling and the getSkill helpers all read and
 * write, and -1 means nothing is picked.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.ChangeFacing
import com.jalnetor.game.abilities.MoveRoom
import com.jalnetor.game.abilities.OpenAIStrategy
import com.jalnetor.game.abilities.OpenInventory
import com.jalnetor.game.abilities.OpenMap
import com.jalnetor.game.abilities.OpenSkillWheel
import com.jalnetor.game.abilities.OpenStats
import com.jalnetor.game.abilities.PushSkill
import com.jalnetor.game.abilities.SelectChar
import com.jalnetor.game.abilities.SwapGears
import com.jalnetor.game.abilities.SwapGearsAP
import com.jalnetor.game.abilities.UseCard
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.ViewUnitActor
import com.payne.games.piemenu.PieMenu
import kotlin.math.atan2
import kotlin.math.sqrt

class PieSkillMenu {
    var buttonDragMode: Boolean = false
    var posX: Float = 0.toFloat()
    var posY: Float = 0.toFloat()

    var radius = 100f
    var wheelColor = Color(0.15f, 0.15f, 0.35f, 0.65f)
    /**
     * Before drawing its children, the table draws a filled disk of radius 60 in wheelColor at its
     * own centre, so the name and description sit on a disk in the middle of the wheel. The disk
     * is skipped when shapeDrawer is null.
     */
    val skillTable: Table = object : Table() {
        override fun draw(batch: Batch, parentAlpha: Float) {
            ViewController.shapeDrawer?.filledCircle(x + width / 2, y + height / 2, 60f, wheelColor)
            super.draw(batch, parentAlpha)
        }
    }

    val skillNameLabel: Label = Label("", Global.assets.uiSkin, "info_outlined", Color.WHITE)
    val skillDescLabel: Label = Label("", Global.assets.uiSkin, "info_outlined", Color.WHITE)

    /**
     * Index into pieMenu.children of the highlighted button, or -1 for none. Cycling,
     * getSkillButton() and getSkill() read it by default.
     */
    var skillIndex = -1

    var quickSlotAbility = Ability("quickslot_item")
    /**
     * One MoveRoom for each of Dir[0] to Dir[3]. open reads this array by Dir.UL.v, Dir.DL.v and
     * the like, which relies on each v matching the position it was built at here.
     */
    var moveRoomSkills = arrayOf(MoveRoom(Dir[0]), MoveRoom(Dir[1]), MoveRoom(Dir[2]), MoveRoom(Dir[3]))
    /**
     * Fifteen reusable SelectChar slots. In the choose-character state, selectable members after
     * the fifteenth get null from getOrNull, and addSkillToPie ignores null.
     */
    var selectUnitSkills = Array(15, { SelectChar() })
    /**
     * Five labels are kept, but hotKeyTable shows only four, because just one of CANCEL and
     * CANCEL_OR_MENU is added in init. open updates all five.
     */
    var hotkeyLabels: Map<GameInput, HotKeyLabel> = mapOf(
            GameInput.ROTATEL to HotKeyLabel(GameInput.ROTATEL),
            GameInput.ROTATER to HotKeyLabel(GameInput.ROTATER),
            GameInput.SELECT to HotKeyLabel(GameInput.SELECT),
            GameInput.CANCEL to HotKeyLabel(GameInput.CANCEL),
            GameInput.CANCEL_OR_MENU to HotKeyLabel(GameInput.CANCEL_OR_MENU)
    )
    var hotKeyTable = Table()
    lateinit var dragCursor: ViewUnitActor

    val isOpened: Boolean
        get() = pieMenu.isVisible()

    lateinit var pieMenu: PieMenu
    lateinit var transparentColor: Color


    init {
        dragCursor = ViewUnitActor(Global.assets.viewUnitsMap["green_indicator"])

        val contentTable = Table()
        skillNameLabel.setAlignment(Align.center)
        skillDescLabel.setAlignment(Align.top)

        contentTable.setBackground(Global.assets.underlineBackGroundTitle)
        contentTable.add(skillNameLabel).grow()

        skillTable.add(contentTable).growX().space(2f).row()
        skillTable.add(skillDescLabel).grow().space(2f).row()


        val style = PieMenu.PieMenuStyle()
        style.sliceColor = wheelColor
        style.hoverColor = Color(0.35f, 0.15f, 0.15f, 0.65f)
        style.separatorWidth = 3f //Modifies the line width between buttons
        style.separatorColor = Color(0f, 0f, 0f, 0.6f) //Modifies the line color between buttons
        // The wheel is built with radius 100. open later sets preferredRadius to 135, but the
        // radius field stays 100 and still scales the drag mapping in getDragSkillButtonIndex.
        pieMenu = PieMenu(Global.assets.whiteRegion, style, radius)


        // The inner half of the radius is left empty, and slices start at a 90 degree offset. The
        // wheel starts hidden until open runs.
        pieMenu.setInnerRadiusPercent(0.5f)
        pieMenu.setStartDegreesOffset(90f)
        pieMenu.setVisible(false)

        // A fixed 120 by 60 size plus wrapping keeps long descriptions inside the central disk.
        skillTable.setSize(120f, 60f)
        skillDescLabel.setWrap(true)

        // A change on the wheel means a slice was chosen or cleared, and setSkill decides between
        // using it and closing.
        pieMenu.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                setSkill()

            }
        })
        // Hover changes carry the hovered child index. hoverSkill treats any index outside the
        // children as leaving the wheel.
        pieMenu.addListener(object : PieMenu.PieMenuCallbacks() {
            override fun onHoverChange(hoveredIndex: Int) {
                hoverSkill(hoveredIndex)

            }
        })



        hotKeyTable.add(hotkeyLabels[GameInput.ROTATEL]).width(40f)
        hotKeyTable.add(hotkeyLabels[GameInput.ROTATER]).width(40f)
        hotKeyTable.add(hotkeyLabels[GameInput.SELECT]).width(40f)
        // When a plain CANCEL input is assigned, its label is shown. Otherwise the combined
        // cancel-or-menu label takes the fourth slot.
        hotKeyTable.add(hotkeyLabels[if (Global.assets.isInputAssigned(GameInput.CANCEL)) GameInput.CANCEL else GameInput.CANCEL_OR_MENU]).width(40f)
        hotKeyTable.pack()
        // Fully transparent colour that open gives the analogue cursor to hide it while the wheel
        // is up; close sets it back to white.
        transparentColor = Color(0f, 0f, 0f, 0f)
    }

    fun setSkill() {
        val selectedLabel = Global.mc.selectedModel
        // A selectedIndex outside the children, or a child that is not a PieSkillButton, gives
        // null and so falls to the closing branch.
        val curSkill : Ability? = (if(pieMenu.selectedIndex in 0 until pieMenu.children.size) (pieMenu.getChild(pieMenu.selectedIndex) as? PieSkillButton)?.ability else null)
        if (curSkill != null &&
                curSkill.isAvailable(selectedLabel, false, false, false, false, false, true, false)) {
            curSkill.setPlayerSkill()
        } else {
            Global.hud?.pieMenu?.close()
            // When the menu opens on selection, closing it without a usable skill also clears the
            // selected unit and returns to ChooseCharState.
            if (Global.openPieMenuWhenSelected) {
                Global.mc.selectedModel = null
                Global.gsm?.currentState = ChooseCharState
            }

        }
    }

    fun hoverSkill(hoveredIndex : Int) {
        // Any index outside the children, such as a negative one, clears the whole selection
        // instead of highlighting.
        if(hoveredIndex in 0 until pieMenu.children.size){
            (pieMenu.getChild(hoveredIndex) as? PieSkillButton)?.let { highlightSkill(it) }
        }else{
            removeSelection()
        }
    }

    fun findSkillButton(func: (Ability?) -> Boolean): PieSkillButton? {
        // Returns the first child that is a PieSkillButton whose ability passes func, or null when
        // none does.
        return pieMenu.children.find { it is PieSkillButton && func(it.ability) } as PieSkillButton?
    }

    /**
     * Keeps skillIndex and the wheel's hover slice in step with the given button, fills the name
     * and description, and leaves at most one button highlighted. A null button hides the info
     * table but still clears every highlight.
     */
    fun highlightSkill(skillButton: PieSkillButton?) {
        if (skillButton == null) {
            skillTable.setVisible(false)
        } else {
            skillIndex = pieMenu.children.indexOf(skillButton)
            pieMenu.hoverIndex(skillIndex)

            val curSkill = skillButton.ability
            if (curSkill != null) {
                skillTable.setVisible(true)
                skillNameLabel.setText(curSkill.getNameToShow())
                // Room buttons describe the target room's type, plain character buttons describe
                // the unit, and every other button uses the desc that addSkillToPie worked out. A
                // missing room type or unit gives an empty description.
                if(curSkill is MoveRoom){
                    curSkill.room?.type?.let {
                        skillDescLabel.setText(it.nameToShow + "\n\n"+it.desc)
                    } ?: skillDescLabel.setText("")
                }else if (curSkill is SelectChar){
                    curSkill.unit?.let {
                        // With a raceName the text is the localised race and class joined by a
                        // space, and otherwise it is unitType as text.
                        val typeStr = if (it.raceName != null) I18NManager.getObjName(it.raceName?:"")+" "+
                                            I18NManager.getObjName(it.className?:"") else it.unitType.toString()
                        skillDescLabel.setText(it.nameToShow+"\n\n" + typeStr)
                    } ?: skillDescLabel.setText("")
                }
                else
                    skillDescLabel.setText(skillButton.desc)
                // The side info panel only follows the hover when the holdSkillWheel setting is
                // not true.
                if (Settings.setting?.holdSkillWheel != true) {
                    Global.hud?.showPieSkilInfo(curSkill)
                }
            } else {
                skillTable.setVisible(false)

            }
        }
        // Clearing every flag before setting the one passed in is what keeps at most one button
        // highlighted.
        for (child in pieMenu.getChildren()) {
            (child as? PieSkillButton)?.highlighted = false
        }
        skillButton?.highlighted = true
    }

    /**
     * Resets the wheel's hover and selection, the cursor index, the info table, the side panel and
     * every highlight flag together.
     */
    fun removeSelection() {
        Global.hud?.hidePieSkillInfo()
        pieMenu.resetHover()
        pieMenu.resetSelection()
        skillIndex = -1
        skillTable.setVisible(false)
        for (child in pieMenu.getChildren()) {
            (child as? PieSkillButton)?.highlighted = false
        }
    }

    /**
     * Null abilities are ignored. Character selection gets a PieCharButton with no availability
     * check, room moves get availability from isAvailable() and a viewUnitsMap entry by room type,
     * and all other abilities get availability and a description from getAvailableType. Every
     * button is 40 by 40.
     */
    fun addSkillToPie(ability: Ability?, selectedLabel: UnitModel?) {
        if (ability != null) {
            if(ability is SelectChar){
                val pieCharButton = PieCharButton(ability)
                pieCharButton.unit = ability.unit
                pieCharButton.setSize(40f, 40f)
                pieMenu.addActor(pieCharButton)
            }else if( ability is MoveRoom) {
                val pieCharButton = PieSkillButton(ability)
                val unavailable = !ability.isAvailable()
                pieCharButton.available = !unavailable
                // Unavailable room moves get no viewUnitsMap entry. Known rooms map their type to
                // an entry, and room types not listed map to null.
                if (!unavailable) {
                    if(ability.room?.known == true){
                        pieCharButton.vu = when (ability.room?.type) {
                            DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED -> Global.assets.viewUnitsMap["minimap_corrupted"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.END -> Global.assets.viewUnitsMap["minimap_end_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.TREASURE -> Global.assets.viewUnitsMap["minimap_treasure_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.BOSS -> Global.assets.viewUnitsMap["minimap_boss"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.FINAL -> Global.assets.viewUnitsMap["minimap_boss"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.EVENT -> Global.assets.viewUnitsMap["minimap_event_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.HIRE_EVENT -> Global.assets.viewUnitsMap["minimap_merc_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.HOSTILE_EVENT -> Global.assets.viewUnitsMap["minimap_hostile_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.HEALING_SHRINE -> Global.assets.viewUnitsMap["minimap_wing_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.MAGIC_SHOP -> Global.assets.viewUnitsMap["minimap_magi_shop_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.NEUTRAL_EVENT -> Global.assets.viewUnitsMap["minimap_neutral_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.SKILL_SHOP -> Global.assets.viewUnitsMap["minimap_ability_shop_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.SHOP -> Global.assets.viewUnitsMap["minimap_coin_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.CREEP -> Global.assets.viewUnitsMap["minimap_skull_small"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.START -> Global.assets.viewUnitsMap["minimap_start"]
                            DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS -> Global.assets.viewUnitsMap["minimap_boss"]
                            else -> null
                        }
                    }else{
                        pieCharButton.vu = Global.assets.viewUnitsMap["minimap_unknown"]
                    }
                }

                pieCharButton.setSize(40f, 40f)

                pieMenu.addActor(pieCharButton)
            }else {
                val pieSkillButton = PieSkillButton(ability)
                val type = ability.getAvailableType(selectedLabel)
                val available = type == Ability.ESkillAvailType.AVAILABLE
                pieSkillButton.available = available
                // Only a NO_WEAPON result clears weaponTypeAvailable. For example, an ability
                // unavailable for any other reason has available false but weaponTypeAvailable
                // true.
                pieSkillButton.weaponTypeAvailable = type != Ability.ESkillAvailType.NO_WEAPON
                // Unavailable skills show a red "unavailable" header in libGDX colour markup, then
                // the reason's desc on the next line.
                pieSkillButton.desc = if (available) I18NManager.getAbDesc(ability.name) else "[RED]" + bundle("unavailable_skill") + "[]\n" + type.desc

                pieSkillButton.setSize(40f, 40f)

                pieMenu.addActor(pieSkillButton)

            }
        }
    }

    fun open(selectedModel: UnitModel?, shortMenu : Boolean = false) {
        skillIndex = -1
        pieMenu.resetHover()
        // The wheel and the info table are added before close() so they are on the stage when it
        // resets them. hotKeyTable is added only after close(), because close removes it, and the
        // cursor is hidden after close() because close turns it white.
        Global.ui_stage.addActor(pieMenu)
        Global.ui_stage.addActor(skillTable)
        close()
        Global.vc.analogueMouseCursor.model?.color = transparentColor
        Global.ui_stage.addActor(hotKeyTable)
        if(buttonDragMode) {
            Global.ui_stage.addActor(dragCursor)
        }
        hotkeyLabels.forEach { (_, u) ->
            u.update()
        }
        // One SelectChar button goes to each selectable party member. index only advances for
        // selectable ones, so members selectable, not selectable, selectable take slots 0 and 1.
        if(Global.gsm?.currentState == ChooseCharState){
            var index = 0
            Global.mc.currentParty?.members?.forEach { unitModel : UnitModel ->
                if(unitModel.isSelectable()) {
                    val skill = selectUnitSkills.getOrNull(index)
                    skill?.unit=unitModel
                    addSkillToPie(skill, null)
                    index++
                }
            }
        }else if(!shortMenu && Global.mc.metaState == Environment.EMetaState.PrePareBattle) {

            addSkillToPie(OpenInventory, selectedModel)
            addSkillToPie(UseCard, selectedModel)
            if (selectedModel != null) {
                addSkillToPie(OpenSkillWheel, selectedModel)
            }
            addSkillToPie(OpenMap, selectedModel)
        }else if(!shortMenu && Global.mc.metaState == Environment.EMetaState.Inspection) {

            addSkillToPie(OpenSkillWheel, selectedModel)
            addSkillToPie(moveRoomSkills[Dir.UL.v], selectedModel)
            addSkillToPie(moveRoomSkills[Dir.DL.v], selectedModel)
            if(selectedModel != null) {
                addSkillToPie(OpenInventory, selectedModel)
                addSkillToPie(OpenMap, selectedModel)
            }
            addSkillToPie(moveRoomSkills[Dir.DR.v], selectedModel)
            addSkillToPie(moveRoomSkills[Dir.UR.v], selectedModel)
            addSkillToPie(quickSlotAbility, selectedModel)
        }else{
            // Units under AI control get inventory, or stats when the inventory can't be opened,
            // plus AI strategy. AI units that can't be controlled get only the inventory.
            if(selectedModel != null && selectedModel.controlled == EControlled.AI) {
                if(selectedModel.isAIControllable()){
                    if(selectedModel.isInventoryOpenable()) addSkillToPie(OpenInventory, selectedModel)
                    else addSkillToPie(OpenStats, selectedModel)
                    addSkillToPie(OpenAIStrategy, selectedModel)
                }else {
                    addSkillToPie(OpenInventory, selectedModel)
                }
            }else if(selectedModel != null){
                if (Global.openPieMenuWhenSelectAgain) {
                    addSkillToPie(OpenInventory, selectedModel)
                }
                if (Global.openPieMenuWhenSelected) {
                    addSkillToPie(selectedModel.moveAbility, selectedModel)
                }
                if(selectedModel.basicAttackSkill != null) {
                    addSkillToPie(selectedModel.basicAttackSkill, selectedModel)
                }

                if (selectedModel.hasPerk("QuickSwap")) {
                    addSkillToPie(SwapGears, selectedModel)
                } else {
                    addSkillToPie(SwapGearsAP, selectedModel)
                }

                addSkillToPie(ChangeFacing, selectedModel)


                addSkillToPie(PushSkill, selectedModel)
                addSkillToPie(quickSlotAbility, selectedModel)
                // The basic attack was already added above, so any skill slot holding the same
                // ability is skipped to avoid a second button. equipAbilities are added without
                // this check.
                for (ability in selectedModel.inventory?.mainSkillSlots ?: emptyArray()) {
                    ability.ability?.let { if(it != selectedModel.basicAttackSkill) addSkillToPie(it, selectedModel) }
                }
                // When supportSkillSlots or the inventory is null, the range is 0..-1 and the loop
                // does not run.
                for (i in 0..(selectedModel.inventory?.supportSkillSlots?.size ?: 0) - 1) {
                    selectedModel.inventory?.supportSkillSlots?.get(i)?.ability?.let {
                        if(it != selectedModel.basicAttackSkill) addSkillToPie(it, selectedModel)
                    }
                }
                selectedModel.equipAbilities?.forEach { ability ->
                    addSkillToPie(ability, selectedModel)
                }

            }

        }

        pieMenu.preferredRadius=135f
        val view = selectedModel?.view as UnitView?
        val wX = view?.x ?: 0f
        val wY = view?.y ?: 0f
        val wZ = view?.logicalZ ?: 0f


        Global.vc.stageToUICoordX(wX, wY + wZ)
        Global.vc.stageToUICoordY(wX, wY + wZ)

        // The wheel and the info table are both centred on the UI stage, and the drag helpers
        // measure their offsets from that same centre. The hotkey row sits centred 16 units below
        // the wheel's bottom edge.
        pieMenu.setPosition(Global.ui_stage.width/2f - pieMenu.width*0.5f, Global.ui_stage.height/2f - pieMenu.height*0.5f)
        skillTable.setPosition(Global.ui_stage.width/2f - skillTable.width*0.5f, Global.ui_stage.height/2f - skillTable.height*0.5f)
        hotKeyTable.setPosition(pieMenu.x + pieMenu.width/2f-hotKeyTable.width/2f,
                pieMenu.y - 16f)

        pieMenu.setVisible(true)
        TooltipManager.releaseTooltip()
        if(TutorialManager.isRunning) TutorialManager.onPieMenuOpened(this)


        // From skillIndex -1, a positive cycle lands on child 0 and highlights it, so controller
        // users start on the first slice.
        if(ViewController.useController)
        cycleSkill(selectedModel,true)

    }

    /**
     * Children are only cleared while the wheel is still visible. The selection reset and the
     * hotkey removal run on every call, even when nothing was open.
     */
    fun close() {
        Global.vc.analogueMouseCursor.model?.color = Color.WHITE
        if (pieMenu.isVisible()) {
            pieMenu.clearChildren()
            Global.hud?.hidePieSkillInfo()
        }
        pieMenu.setVisible(false)
        removeSelection()
        hotKeyTable.remove()
        if(TutorialManager.isRunning) TutorialManager.onPieMenuClosed()

    }

    /**
     * With no argument, this reads the current skillIndex. A child that is not a PieSkillButton
     * gives null.
     */
    fun getSkillButton(skillIndex: Int = this.skillIndex): PieSkillButton? {
        return pieMenu.children.getOrNull(skillIndex) as? PieSkillButton
    }
    fun getSkill(skillIndex: Int = this.skillIndex): Ability? {
        return getSkillButton(skillIndex)?.ability
    }

    /**
     * Maps a stick or pointer direction to a slice. For example, x=0, y=1 gives 90-90 = 0 degrees,
     * while x=1, y=0 gives -90, which wraps to 270.
     */
    fun getSkillButton(x: Float, y: Float): PieSkillButton? {
        // direction angle in degrees, shifted by 90 and wrapped into [0, 360)
        var angle = (atan2(y.toDouble(), x.toDouble()).toFloat() *  MathUtils.radiansToDegrees - 90)
        if (angle < 0)
            angle += 360
        return getSkillButton(pieMenu.findIndexFromAngle(angle))
    }
    /**
     * Treats (x, y) as an offset from the stage centre, moves the drag cursor there and hit-tests
     * the wheel at that point.
     */
    fun getDragSkillButton(x: Float, y: Float): PieSkillButton? {
        posX = Global.ui_stage.getWidth()/2f + x
        posY = Global.ui_stage.getHeight()/2f + y
        dragCursor.setPosition(posX, posY)
        return getSkillButton(pieMenu.findChildIndexAtStage(posX,posY))

    }
    fun getDragSkillButtonIndex(x: Float, y: Float): Int? {

        // cursor distance from the centre approaches radius + 50 as the input grows
        val dist = sqrt(x*x + y*y)
        // With radius 100, dist 10 gives 150 * (1 - 1/2) = 75 and dist 90 gives 150 * 0.9 = 135.
        // At dist 0 the cursor stays at the centre, so there is no division by zero. The result is
        // a raw child index and may not belong to a skill button.
        val modDist = (radius+50f)*(1-1/(dist/10f + 1))
        posX = Global.ui_stage.getWidth()/2f + (if (dist > 0f) (x * modDist)/dist else 0f)
        posY = Global.ui_stage.getHeight()/2f + (if (dist > 0f) (y * modDist)/dist else 0f)
        dragCursor.setPosition(posX, posY)
        return pieMenu.findChildIndexAtStage(posX,posY)

    }
    /**
     * Steps one child at a time with wraparound and tries at most one full lap. With availableOnly
     * it skips abilities that are not available, and if none qualify it stays on the last child
     * visited.
     */
    fun cycleAbilityIndex(selectedModel: UnitModel?, positive : Boolean, availableOnly : Boolean = false) {
        var curIndex = skillIndex
        val offset = if(positive) 1 else -1
        // A backward step from -1 starts at 0, so with 5 children it lands on (0-1+5)%5 = 4. A
        // forward step gives (-1+1+5)%5 = 0. With no children the loop is skipped, leaving -1
        // going forward or 0 going backward.
        if(curIndex < 0 && offset < 0) curIndex = 0
        val l = pieMenu.children.size
        for(i in 0 until l) {
            curIndex = (curIndex + offset + l) % l
            val button = pieMenu.children[curIndex] as? PieSkillButton
            val curSkill = button?.ability
            if(!availableOnly || curSkill?.isAvailable(selectedModel) == true) {
                skillIndex = curIndex
                return
            }
        }
        skillIndex = curIndex
    }

    /**
     * availableOnly stays false, so any child can be landed on. The highlight only happens when
     * that child is a PieSkillButton with an ability, which also makes skillB non-null there.
     */
    fun cycleSkill(selectedModel: UnitModel?, positiveDir : Boolean) {
        cycleAbilityIndex(selectedModel, positiveDir)
        val skillB = getSkillButton()

        val curSkill = getSkill()

        if(curSkill != null) {
            highlightSkill((skillB!!))
        }
    }
}
