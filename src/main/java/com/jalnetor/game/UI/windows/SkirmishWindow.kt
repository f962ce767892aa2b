/*
 * Builds the skirmish setup window, where the player picks a premade or generated room, its biome
 * and name, an optional event, each side's controls, the party stats and a class tier, then starts
 * the match. Widget listeners write shared fields (genType, biomeType, classTier, the four stats)
 * and then call update or updateRoom. updateRoom rebuilds player1, swaps the top-right panel
 * between event text and control setup, and regenerates the dungeon shown in the minimap. open
 * prepares input infos and the Skirmish game mode before the base open runs. The start button
 * either builds player2 and starts the session or hands off to a party composition or save
 * selection window.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.controllers.Controllers
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ControllerSelectBox
import com.jalnetor.game.UI.RoomMiniMap
import com.jalnetor.game.UI.StatController
import com.jalnetor.game.UI.StatPresenter
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.InputManager.ControlType
import com.jalnetor.game.managers.InputManager.InputMethodInfo
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.World
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat
import com.jalnetor.game.view.Dir
import kotlinx.coroutines.launch
import ktx.async.KtxAsync
import ktx.collections.addAll

class SkirmishWindow : BaseWindow(false, true, BaseWindow.EWindowSize.Normal) {
    /**
     * Ways to build the party; the party type select box lists these names in declaration order,
     * so its selectedIndex maps straight to an ordinal.
     */
    enum class PartySelectType {
        Quick, Create, FromSave;

        /**
         * Looks up the display name in the bundle under the key "PartySelectType." followed by the
         * constant name.
         */
        fun getName(): String {
            return bundle("PartySelectType.$this")
        }

        /**
         * Same bundle key as getName with "_desc" appended, shown as the hover tooltip on the
         * party type select box.
         */
        fun getDesc(): String {
            return bundle("PartySelectType.${this}_desc")
        }

        companion object {
            /**
             * Caches the values() array once, so get does not build a new array on each call.
             */
            val values = values()
            /**
             * An index outside 0..2 throws ArrayIndexOutOfBoundsException.
             */
            fun get(index: Int) = values[index]
        }
    }

    /**
     * playEvent is read before the session starts, so the event flag reflects the room type and
     * checkbox state at this moment. The Retry and Continue difficulty elements are both reset to
     * 0 for every new skirmish.
     */
    fun startSkirmish() {
        val isEvent = playEvent()
        Difficulty.set(Difficulty.EDifficultyElt.Retry, 0)
        Difficulty.set(Difficulty.EDifficultyElt.Continue, 0)
        GameSessionManager.startSkirmishMode(player1, player2, null, null, dungeon, inputInfos, isEvent)
    }

    /**
     * Button that shows which input method drives one team and opens the controller selection
     * window for it.
     */
    class ControllerSelectButton : TextButton("", Global.assets.uiSkin) {
        init {
            // The label ignores touches, so a touch on the text still reaches the button's own
            // onTouchDown.
            label.touchable = Touchable.disabled
            // Clears the selection window's disconnected flag and passes it this button's
            // inputInfo before opening it; the lambda returns true to consume the touch.
            onTouchDown { Windows.controllerSelectWindow.isDisconnected = false; Windows.controllerSelectWindow.inputInfo = inputInfo; Windows.controllerSelectWindow.open(); true }
        }

        /**
         * Setting this always refreshes the button text through update.
         */
        var inputInfo: InputMethodInfo? = null
            set(value) {
                field = value
                update()
            }

        /**
         * KB_M shows the keyboard-and-mouse text; any other case, a null inputInfo included, shows
         * the controller's name.
         */
        fun update() {
            when {
                inputInfo?.controlType == ControlType.KB_M -> setText(bundle("keyboard_and_mouse"))
                else -> setText(inputInfo?.controller?.name)
            }
        }
    }

    /**
     * Class tiers for the generated parties; the class tier select box lists them in declaration
     * order, so selectedIndex maps to an ordinal.
     */
    enum class EClassTier {
        Low,
        Middle,
        High;

        fun getName(): String {
            return bundle("EClassTier.$this")
        }

        companion object {
            /**
             * Cached once, like PartySelectType.values; get throws for an index outside 0..2.
             */
            val values = values()
            fun get(index: Int) = values[index]
        }
    }

    //UI
    var controlTypeLabel = UnderlinedLabel(bundle("skirmish_control_type"), EFontSize.Medium)
    /**
     * The label text uses libGDX color markup, where "[]" closes the color tag.
     */
    var team1Label = Label("[GREEN]1: " + bundle("green_team") + "[]", Global.assets.uiSkin)
    var team2Label = Label("[#FF1212]2: " + bundle("red_team") + "[]", Global.assets.uiSkin)
    var typeLabel = UnderlinedLabel(bundle("pvp"), EFontSize.Large)

    /**
     * Opens the difficulty window with a callback that re-runs this window's update once a
     * difficulty is chosen, so the button text and room refresh.
     */
    var difficultyButton = TextButton("", Global.assets.uiSkin).apply {
        this.label.touchable = Touchable.disabled
        this.onTouchDown { Windows.difficultySelectionWindow.open { this@SkirmishWindow.update() }; true }
    }

    val eventTitle = UnderlinedLabel(bundle("event"), EFontSize.Medium)
    /**
     * Wrapped text that updateRoom fills from the quest info when an event is being played.
     */
    val eventText = Label("", Global.assets.uiSkin).apply {
        this.setWrap(true)
    }
    /**
     * The empty growY cell under the text pushes the event text to the top of the panel.
     */
    var eventInfoTable = Table().apply {
        this.add(eventText).padLeft(10f).grow().row()
        this.add().growY()
    }

    /**
     * Which room source is active; shiftType, the two room type buttons and setRoomGenType all
     * read or write it.
     */
    var genType = ERoomGenType.PreMade
    var premadeRoomButton = RoomTypeButton(ERoomGenType.PreMade, this).apply {
        // Touches land on the button's label, which sets the type and runs a full update,
        // rebuilding the room generation controls.
        label.onTouchDown { genType = ERoomGenType.PreMade; update(); true }
    }
    var generatedRoomButton = RoomTypeButton(ERoomGenType.ProcGenned, this).apply {
        label.onTouchDown { genType = ERoomGenType.ProcGenned; update(); true }
    }
    var biomeType = World.EDungeonBiomeType.Random
    var biomeLabel = Label(bundle("biome"), Global.assets.uiSkin)
    var biomeSelectBox = ControllerSelectBox<String>(Global.assets.uiSkin).apply {
        // The items come from getSkirmishValues in order, and the change listener indexes the same
        // list with selectedIndex, so both must keep the same order.
        setItems(*World.EDungeonBiomeType.getSkirmishValues().map { it.getName() }.toTypedArray())
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                biomeType = World.EDungeonBiomeType.getSkirmishValues()[selectedIndex]
                updateRoom()
            }
        })
    }
    /**
     * Its disabled state is reset on every updateRoom, depending on whether the selected room has
     * a skirmish quest.
     */
    var playEventCheckBox = ControllerCheckBox(bundle("play_event")).apply {
        // The box's checked state is toggled here by hand, then the room is rebuilt because
        // playEvent depends on it.
        this.onTouchDown { boxChecked = !boxChecked; updateRoom(); true }
        this.addListener(object : InputListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                // The tooltip is set on hover and cleared on exit, so it only shows while the
                // pointer is over the box.
                this@apply.currentTooltip = TooltipManager.EPosition.Upper to bundle("play_event_desc")
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                this@apply.currentTooltip = null
            }
        })
    }
    var symmRoomCheckBox = ControllerCheckBox(bundle("sym_room")).apply {
        // Symmetric rooms are on by default; the value reaches the dungeon generator through
        // symRoom.
        this.boxChecked = true
        this.onTouchDown { boxChecked = !boxChecked; updateRoom(); true }
        this.addListener(object : InputListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                this@apply.currentTooltip = TooltipManager.EPosition.Upper to bundle("sym_room_desc")
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                this@apply.currentTooltip = null
            }
        })
    }
    var aiOpponentCheckBox = ControllerCheckBox(bundle("ai_opponent")).apply {
        // An AI opponent takes no input: the controller buttons lock and the input infos go; the
        // room is not rebuilt.
        this.onTouchDown(listener = AiOpponentToggle(this, this@SkirmishWindow))
        this.addTooltip(bundle("ai_opponent_desc"), width = 180f, tooltipPos = TooltipManager.EPosition.Upper)
    }

    var roomNameLabel = Label(bundle("room_name"), Global.assets.uiSkin)
    var roomNameSelectBox = ControllerSelectBox<String>(Global.assets.uiSkin).apply {
        // An ordered libGDX Array with starting capacity 16 holds the skirmish room names from the
        // assets.
        setItems(com.badlogic.gdx.utils.Array<String>(true, 16, String::class.java).apply { addAll(Global.assets.skirmishRoomNames) })
        style.fontColor = Global.assets.uiSkin.getColor("base_font_color")
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // A different room name means a different room and maybe a different quest, so the
                // whole room state is rebuilt.
                updateRoom()
            }
        })
    }

    var partySelectType = PartySelectType.Quick
    var partyCompositionLabel = UnderlinedLabel(bundle("party_composition"), EFontSize.Medium)
    var compositionMethodLabel = Label(bundle("composition_method"), Global.assets.uiSkin).apply {
        this.addTooltip(bundle("composition_method_desc"), width = 180f, tooltipPos = TooltipManager.EPosition.Upper)
    }
    /**
     * A change only records partySelectType and does not rebuild the room, because the method only
     * matters when the start button is pressed.
     */
    var partyTypeSelectBox = ControllerSelectBox<String>(Global.assets.uiSkin).apply {
        setItems(*PartySelectType.values().map { it.getName() }.toTypedArray())
        style.fontColor = Global.assets.uiSkin.getColor("base_font_color")
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                partySelectType = PartySelectType.get(selectedIndex)
            }
        })
        this.addListener(object : InputListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                // The hover tooltip describes whichever party type is selected at the moment the
                // pointer enters.
                currentTooltip = TooltipManager.EPosition.Upper to PartySelectType.get(selectedIndex).getDesc()
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                currentTooltip = null
            }
        })
    }
    /**
     * Nullable; setParty1 and setParty2 fall back to the mid-tier party name when it is null.
     */
    var classTier: EClassTier? = EClassTier.Middle
    var classTierLabel = Label(bundle("class_tier"), Global.assets.uiSkin).apply {
        this.addTooltip(bundle("class_tier_desc"), width = 180f, tooltipPos = TooltipManager.EPosition.Upper)
    }
    var classTierSelectBox = ControllerSelectBox<String>(Global.assets.uiSkin).apply {
        setItems(*EClassTier.values().map { it.getName() }.toTypedArray())
        style.fontColor = Global.assets.uiSkin.getColor("base_font_color")
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // A new tier changes the party name used by setParty1, so updateRoom rebuilds
                // player1 and the dungeon.
                classTier = EClassTier.get(selectedIndex)
                updateRoom()
            }
        })
    }
    /**
     * Re-rolls the procedurally generated room by calling updateRoom again; it is only placed in
     * the layout for ProcGenned rooms.
     */
    val generateRoomButton = TextButton(bundle("generate_room"), Global.assets.uiSkin).apply {
        val img = Image(Global.assets.getIcon("button_re_roll")).apply {
            this.touchable = Touchable.disabled
        }
        this.label.touchable = Touchable.disabled
        this.add(img).expandX()
        this.onTouchDown { updateRoom(); true }
    }
    /**
     * Preview of the first dungeon room, with the opposite team's start marked and drawn in the UR
     * direction.
     */
    var roomMiniMap = RoomMiniMap().apply {
        this.showOppositeStart = true
        this.mapDir = Dir.UR
    }

    /**
     * Starting gold for both parties, base 100; read through the gold getter whenever a party is
     * built.
     */
    var goldStat = Stat(EStat.Gold).apply { this.setBase(100) }
    var goldPresenter = StatPresenter().apply {
        this.stat = goldStat
    }
    var goldController = StatController().apply {
        this.debugMode = true
        this.stat = goldStat
        this.presenter = goldPresenter
    }
    var goldTable = Table().apply {
        this.add(goldPresenter).width(40f)
        this.add(goldController)
    }
    /**
     * Hire limit, base 4; it feeds the party size and the hirePoint of both parties.
     */
    var maxHireStat = Stat(EStat.MaxHire).apply { this.setBase(4) }
    var maxHirePresenter = StatPresenter().apply {
        this.stat = maxHireStat
    }
    /**
     * Unlike the other stat controllers, this one rebuilds the room on change, so player1 and the
     * dungeon pick up the new hire limit.
     */
    var maxHireController: StatController = object : StatController() {
        override fun onChanged() {
            updateRoom()
        }
    }.apply {
        this.debugMode = true
        this.stat = maxHireStat
        this.presenter = maxHirePresenter
    }
    var maxHireTable = Table().apply {
        this.add(maxHirePresenter).width(40f)
        this.add(maxHireController)
    }
    /**
     * Max mana, base 3, copied into each party's maxMana.
     */
    var maxManaStat = Stat(EStat.MaxMana).apply { this.setBase(3) }
    var maxManaPresenter = StatPresenter().apply {
        this.stat = maxManaStat
    }
    var maxManaController = StatController().apply {
        this.debugMode = true
        this.stat = maxManaStat
        this.presenter = maxManaPresenter
    }
    var maxManaTable = Table().apply {
        this.add(maxManaPresenter).width(40f)
        this.add(maxManaController)
    }
    /**
     * Mana charge, base 1, copied into each party's manaCharge.
     */
    var manaChargeStat = Stat(EStat.ManaCharge).apply { this.setBase(1) }
    var manaChargePresenter = StatPresenter().apply {
        this.stat = manaChargeStat
    }
    var manaChargeController = StatController().apply {
        this.debugMode = true
        this.stat = manaChargeStat
        this.presenter = manaChargePresenter
    }
    var manaChargeTable = Table().apply {
        this.add(manaChargePresenter).width(40f)
        this.add(manaChargeController)
    }

    /**
     * One button per team: index 0 is team 1, index 1 is team 2, matching the indices of
     * inputInfos.
     */
    var controllerSelectButtons = arrayOf(ControllerSelectButton(), ControllerSelectButton())

    var startButton = TextButton(bundle("proceed"), Global.assets.uiSkin, "text_large").apply {
        this.label.touchable = Touchable.disabled
        // Quick builds player2 and starts the session inside a coroutine on the handler
        // dispatcher. Create and FromSave open another window for party index 0 instead of
        // starting; the lambda always returns true.
        this.onTouchDown { when(partySelectType) {
            PartySelectType.Quick -> { KtxAsync.launch(handler) { setParty2(); startSkirmish() } }
            PartySelectType.Create -> { Windows.skirmishPartyCompositionWindow.partyIndex = 0; Windows.skirmishPartyCompositionWindow.open() }
            PartySelectType.FromSave -> { Windows.skirmishSaveFileSelectionWindow.setPartyIndex(0); Windows.skirmishSaveFileSelectionWindow.open() }
        }; true }
    }

    /**
     * Holds the two room type buttons, plus prevLabel and nextLabel added as free actors that
     * validate positions by hand.
     */
    var buttonInnerTable = Table()

    /**
     * Rebuilt on each setRoomGenType with the controls for the active room type.
     */
    var roomGenTable = Table()

    var controlTable = Table()

    /**
     * Holds either controlTable or eventInfoTable, chosen on each updateRoom.
     */
    var topRightTable = Table()

    //Input Infos
    var inputInfos: Array<InputMethodInfo>? = null

    /**
     * A null questInfo leaves the previous event text in place.
     */
    fun setEventInfo(questInfo: QuestNode.QuestInfo?) {
        if (questInfo != null) {
            eventText.setText(questInfo.title + ": " + questInfo.summary)
        }
    }

    /**
     * Events only play for premade rooms, and only when the box is both enabled (the room has a
     * quest) and ticked.
     */
    fun playEvent() = genType == ERoomGenType.PreMade && !playEventCheckBox.isDisabled() && playEventCheckBox.boxChecked

    /**
     * Fills inputInfos with two entries: controllers when controller mode is on and at least one
     * is connected, otherwise keyboard and mouse for both.
     */
    fun createInputInfos() {
        if (ViewController.useController) {
            val connectedControllers = Controllers.getControllers()
            if (connectedControllers != null && connectedControllers.size > 0) {
                var controller1 = InputManager.getCurrentController()
                val controller2: Controller? = connectedControllers.getOrNull(0)
                val controller3: Controller? = connectedControllers.getOrNull(1)
                if (controller1 == null) controller1 = controller2
                // With no current controller and connected [A, B], slot 0 gets A and slot 1 gets
                // B. With the current controller B and [A, B], slot 1 falls back to A. With only
                // [A], both slots share A.
                val secondController = if (controller3 == null) controller1 else if (controller3 != controller1) controller3 else controller2
                // Slot 0 gets controller1, which is the current controller or else the first
                // connected one. Slot 1 gets another connected controller when there is one.
                inputInfos = Array(2) {
                    InputMethodInfo().apply {
                        this.index = it
                        this.controlType = ControlType.CONTROLLER
                        this.controller = if (it == 0) controller1 else secondController
                    }
                }
                return
            }
        }
        // Keyboard-and-mouse fallback: both entries get KB_M and no controller.
        inputInfos = Array(2) {
            InputMethodInfo().apply {
                this.index = it
                this.controlType = ControlType.KB_M
            }
        }
    }

    fun shiftType(right: Boolean = true) {
        // Ignored while the player information window has locked UI shifting or input.
        if (!Windows.playerInformationWindow.lockUIShift && !Windows.playerInformationWindow.lockInput) {
            SoundManager.playSound("button_click2.wav")
            // Cycles through the two room generation types
            val index = (genType.ordinal + (if (right) 1 else -1) + 2) % 2
            genType = ERoomGenType.values()[index]
            update()
        }
    }

    /**
     * Highlights the chosen type's button, rebuilds roomGenTable for that type, then regenerates
     * the room.
     */
    fun setRoomGenType(type: ERoomGenType) {
        // Both buttons are unpressed first, so exactly one stays highlighted.
        premadeRoomButton.unPress()
        generatedRoomButton.unPress()
        when (type) {
            ERoomGenType.PreMade -> premadeRoomButton.press()
            ERoomGenType.ProcGenned -> generatedRoomButton.press()
        }
        roomGenTable.clear()
        when (type) {
            ERoomGenType.PreMade -> {
                // Premade rooms offer the biome, a room name and the event checkbox, two columns
                // per row.
                roomGenTable.add(biomeLabel).space(2f).left(); roomGenTable.add(biomeSelectBox).fillX().space(2f).row()
                roomGenTable.add(roomNameLabel).space(2f).left(); roomGenTable.add(roomNameSelectBox).fillX().space(2f).row()
                roomGenTable.add(playEventCheckBox).colspan(2).space(2f).row()
            }
            ERoomGenType.ProcGenned -> {
                // Generated rooms put the biome pair in a nested table spanning both columns, then
                // the symmetry box and the re-roll button.
                roomGenTable.add(Table().apply {
                    add(biomeLabel).space(2f).left(); add(biomeSelectBox).space(2f)
                }).colspan(2).row()
                roomGenTable.add(symmRoomCheckBox).colspan(2).left().row()
                roomGenTable.add(generateRoomButton).space(2f)
            }
        }
        // The old preview and dungeon are cleared before updateRoom builds new ones.
        roomMiniMap.room = null
        dungeon = null
        updateRoom()
    }

    fun symRoom() = symmRoomCheckBox.boxChecked

    /**
     * Rebuilds everything that depends on the room choice: event availability, the top-right
     * panel, player1, and a new dungeon with its minimap preview.
     */
    fun updateRoom() {
        // Generated rooms pass a null room name to the lookup and the generator.
        val roomName = if (genType == ERoomGenType.PreMade) roomNameSelectBox.selected else null
        val questName = Global.assets.roomDataMap.getOrNull(roomName)?.skirmishQuestName
        val questInfo: QuestNode.QuestInfo? = Global.assets.getQuestInfo(questName)
        // This must run before playEvent is called below, because playEvent reads the disabled
        // state set here.
        playEventCheckBox.setDisabled(questInfo == null)
        topRightTable.clearChildren()
        // player1 is rebuilt before dungeon creation because the generator takes it as an
        // argument.
        setParty1()
        if (playEvent()) {
            typeLabel.text = bundle("event")
            setEventInfo(questInfo)
            topRightTable.add(eventInfoTable).grow()
        } else {
            typeLabel.text = bundle("pvp")
            topRightTable.add(controlTable).grow()
        }
        // Each call generates a new dungeon, which is how the re-roll button gets a fresh room.
        dungeon = DungeonFloorGenerator.createSkirmishDungeon(roomName, player1, biomeType, playEvent(), symRoom())
        // The minimap shows the room at (0, 0), or nothing when the dungeon is null.
        roomMiniMap.room = dungeon?.get(0, 0)
    }

    /**
     * These getters read the live stat values, so a party built later sees the latest controller
     * changes.
     */
    val gold: Int get() = goldStat.value()
    val hire: Int get() = maxHireStat.value()
    val mana: Int get() = maxManaStat.value()
    val manaCharge: Int get() = manaChargeStat.value()

    /**
     * player1 is rebuilt on every updateRoom; player2 is only built when the Quick start runs, and
     * update clears both.
     */
    var player1: Party? = null
    var player2: Party? = null
    var dungeon: Dungeon? = null

    /**
     * Builds team 1's party from the tier's party template and the current stat values. The tier
     * comes from Windows.skirmishWindow.classTier.
     */
    fun setParty1() {
        val name = when (Windows.skirmishWindow.classTier) {
            EClassTier.High -> "SkirmishPartyHigh"
            EClassTier.Middle -> "SkirmishPartyMid"
            EClassTier.Low -> "SkirmishPartyLow"
            else -> "SkirmishPartyMid"
        }
        val hire = this.hire
        val gold = this.gold
        val mana = this.mana
        val manaCharge = this.manaCharge
        // The `!!` throws NullPointerException if the assets have no entry under the chosen name.
        // The size argument is hire minus 0.1, so a hire of 4 gives 3.9f.
        player1 = Global.assets.partyInfoMap[name]!!.createParty(1, hire - 0.1f, Party.EPartyType.Player)
        player1?.hirePoint = hire
        player1?.gold = gold
        player1?.maxMana = mana
        player1?.manaCharge = manaCharge
    }

    /**
     * Builds team 2 from the same template name and the same stat values as setParty1, so both
     * sides start with equal settings.
     */
    fun setParty2() {
        val name = when (Windows.skirmishWindow.classTier) {
            EClassTier.High -> "SkirmishPartyHigh"
            EClassTier.Middle -> "SkirmishPartyMid"
            EClassTier.Low -> "SkirmishPartyLow"
            else -> "SkirmishPartyMid"
        }
        val hire = this.hire
        val gold = this.gold
        val mana = this.mana
        val manaCharge = this.manaCharge
        player2 = Global.assets.partyInfoMap[name]!!.createParty(1, hire - 0.1f, Party.EPartyType.Player)
        player2?.hirePoint = hire
        player2?.gold = gold
        player2?.maxMana = mana
        player2?.manaCharge = manaCharge
    }

    override fun onInputReceived(input: GameInput) {
        super.onInputReceived(input)
        // Next and previous switch the room type; both info inputs press the minimap's rotate
        // button.
        when (input) {
            GameInput.MENU_NEXT -> shiftType(true)
            GameInput.MENU_PREV -> shiftType(false)
            GameInput.INFO,
            GameInput.MENU_INFO -> roomMiniMap.rotateButton.pressButton(true)
            else -> {}
        }
    }

    /**
     * Full refresh: clears both parties, relabels the difficulty button, rebuilds the room
     * controls and room through setRoomGenType, then the controller buttons.
     */
    override fun update() {
        player1 = null
        player2 = null
        difficultyButton.setText(bundle("difficulty") + ": " + Windows.difficultySelectionWindow.difficulty.getName())
        setRoomGenType(genType)
        updateControl()
    }

    /**
     * Null or empty inputInfos only changes the two button texts, leaving the buttons' inputInfo
     * as it was. Otherwise each button gets the entry at its own index, or null when the array is
     * shorter.
     */
    fun updateControl() {
        if (inputInfos.isNullOrEmpty()) {
            controllerSelectButtons.getOrNull(0)?.setText(bundle("any_controller"))
            controllerSelectButtons.getOrNull(1)?.setText(bundle("ai_controller"))
        } else {
            var idx = 0
            controllerSelectButtons.forEach {
                // Assigning inputInfo goes through its setter, which also refreshes the button
                // text.
                it.inputInfo = inputInfos?.getOrNull(idx)
                idx++
            }
        }
    }

    /**
     * Runs after the base validate and places prevLabel 6 units left of buttonInnerTable and
     * nextLabel 6 units past its current width, both 12 units up.
     */
    override fun validate() {
        super.validate()
        prevLabel.setPosition(-6f, 12f)
        nextLabel.setPosition(buttonInnerTable.width + 6f, 12f)
    }

    override fun open(): Boolean {
        // Input infos and game mode are set before the difficulty window refreshes and before the
        // base open runs, so both see the Skirmish mode. A ticked AI opponent box keeps them off.
        if (aiOpponentCheckBox.boxChecked) inputInfos = null else createInputInfos()
        GameSessionManager.setGameScreenAndInitMC()
        Global.mc.env.gameMode = Environment.EGameMode.Skirmish
        Windows.difficultySelectionWindow.gameMode = Environment.EGameMode.Skirmish
        Windows.difficultySelectionWindow.updateDifficulty()
        Windows.difficultySelectionWindow.update()
        return super.open()
    }

    override fun addFocusableActors() {
        addFocusableActor(biomeSelectBox)
        // Controls that live in roomGenTable are only focusable when the active room type has put
        // them in the window's table.
        if (roomNameSelectBox.isVisible && roomNameSelectBox.isDescendantOf(table)) addFocusableActor(roomNameSelectBox)
        if (generateRoomButton.isVisible && generateRoomButton.isDescendantOf(table)) addFocusableActor(generateRoomButton)
        if (aiOpponentCheckBox.isVisible && aiOpponentCheckBox.isDescendantOf(table)) addFocusableActor(aiOpponentCheckBox)
        if (playEventCheckBox.isVisible && playEventCheckBox.isDescendantOf(table)) addFocusableActor(playEventCheckBox)

        if (symmRoomCheckBox.isVisible && symmRoomCheckBox.isDescendantOf(table)) addFocusableActor(symmRoomCheckBox)
        controllerSelectButtons.forEach {
            if (it.isDescendantOf(table)) addFocusableActor(it)
        }
        // Each stat controller adds its own focusable parts.
        goldController.addFocusableActors()
        maxHireController.addFocusableActors()
        maxManaController.addFocusableActors()
        manaChargeController.addFocusableActors()
        addFocusableActor(classTierSelectBox)
        addFocusableActor(partyTypeSelectBox)
        addFocusableActor(startButton)
        addFocusableActor(difficultyButton)
        // The start button takes focus first.
        setFirstFocuseActor(startButton)
    }

    /**
     * Drops the generated dungeon along with the base cleanup.
     */
    override fun clearWindow() {
        super.clearWindow()
        dungeon = null
    }

    init {
        //Split Table
        val leftHalf = Table(Global.assets.uiSkin)
        val rightHalf = Table(Global.assets.uiSkin)
        // A 10-unit spacer row spans both columns above the two halves, which are 280 and 300
        // units wide.
        table.add(Table(Global.assets.uiSkin)).expandX().colspan(2).height(10f).row()
        table.add(leftHalf).grow().width(280f).space(10f)
        table.add(rightHalf).grow().width(300f).space(10f).row()
        table.add()

        //Content
        rightHalf.background = Global.assets.fancyFrameBackGround
        leftHalf.background = Global.assets.fancyFrameBackGround

        // Control panel: the header row spans both columns, then the team labels (the AI box sits
        // next to team 2), then one controller button per team.
        controlTable.add(Table().apply { this.add(controlTypeLabel).spaceBottom(10f).expandX().left() }).growX().colspan(2).row()
        controlTable.add(team1Label).padLeft(12f).left()
        controlTable.add(
            Table().apply {
                this.add(team2Label).left();
                this.add(aiOpponentCheckBox).padLeft(5f)
            }).padLeft(12f).left().row()
        controllerSelectButtons.forEach {
            controlTable.add(it).size(120f, 24f)
        }
        val playerStatTable = Table().apply {
            this.add(goldTable).pad(2f)
            this.add(maxHireTable).pad(2f)
            this.add(maxManaTable).pad(2f)
            this.add(manaChargeTable).pad(2f)
        }
        val geneTable = Table().apply {
            this.add(classTierLabel).space(2f).expandX().left(); this.add(classTierSelectBox).fillX().space(2f).row()
            this.add(compositionMethodLabel).space(2f).expandX().left(); this.add(partyTypeSelectBox).fillX().space(2f)
        }

        // Left half, top to bottom: minimap, the difficulty and room type bar, the room generation
        // controls, and a filler cell that takes the leftover height.
        leftHalf.add(roomMiniMap).height(140f).growX().pad(5f).row()
        leftHalf.add(Table(Global.assets.uiSkin).apply {
            this.background = Global.assets.underlineBackGround
            this.add(difficultyButton).expandX().left()
            this.add(buttonInnerTable)
        }).height(45f).pad(5f).growX().row()
        leftHalf.add(roomGenTable).pad(5f).padTop(5f).growX().height(80f).row()
        leftHalf.add(Table(Global.assets.uiSkin)).grow().row()

        buttonInnerTable.add(premadeRoomButton).size(45f).pad(3f).padTop(0f)
        buttonInnerTable.add(generatedRoomButton).size(45f).pad(3f).padTop(0f)

        // The labels are added as plain actors, not cells, so the table layout ignores them and
        // validate sets their positions.
        buttonInnerTable.addActor(prevLabel)
        buttonInnerTable.addActor(nextLabel)

        rightHalf.add(typeLabel).expandX().padBottom(5f).row()

        // The top-right slot starts with the control panel; updateRoom swaps it for the event
        // panel when an event plays.
        rightHalf.add(topRightTable).height(80f).colspan(2).growX().row()
        topRightTable.add(controlTable).colspan(2).grow().row()
        rightHalf.add(partyCompositionLabel).colspan(2).spaceTop(10f).expandX().left().row()
        rightHalf.add(playerStatTable).colspan(2).expandX().row()
        rightHalf.add(geneTable).colspan(2).pad(10f).row()
        rightHalf.add(startButton).colspan(2).pad(10f).height(30f).growX().row()
        rightHalf.add(Label(bundle("skirmish_not_saved_message"), Global.assets.uiSkin))

        // The proceed input triggers the start button and the info input triggers the minimap
        // rotate button.
        enrollHotKey(GameInput.MENU_PROCEED, startButton)
        enrollHotKey(GameInput.MENU_INFO, roomMiniMap.rotateButton)
    }

    /**
     * Square toggle-style button for one room type: a 45x45 image sits under a wrapped, centered
     * label.
     */
    class RoomTypeButton(var type: ERoomGenType, var parentWindow: BaseWindow) : Table() {
        var downImg = TextureRegionDrawable(Global.assets.getIcon("class_back_not_selected"))
        var upImg = TextureRegionDrawable(Global.assets.getIcon("class_back_selected"))
        var label = Label("", Global.assets.uiSkin)
        var image = Image().apply {
            this.drawable = upImg
        }

        init {
            // The image is a free actor sized by hand, so it lies under the table cell that holds
            // the label.
            this.addActor(image)
            image.setSize(45f, 45f)
            // The label cell is pushed to the bottom with a 4-unit bottom padding.
            this.add(label).width(40f).height(25f).bottom().expand().padBottom(4f)
            label.setWrap(true); label.setAlignment(Align.center)
            val text = when (type) {
                ERoomGenType.PreMade -> bundle("premade_room")
                ERoomGenType.ProcGenned -> bundle("generated_room")
            }
            label.setText(text)
        }

        /**
         * Selected look: yellow text and upImg, which loads the "class_back_selected" icon.
         */
        fun press() {
            label.color = Color.YELLOW
            image.drawable = upImg
        }

        /**
         * Unselected look: white text and downImg, which loads the "class_back_not_selected" icon.
         */
        fun unPress() {
            label.color = Color.WHITE
            image.drawable = downImg
        }
    }

    /**
     * shiftType's modulo 2 and the exhaustive when branches in setRoomGenType and RoomTypeButton
     * depend on these being the only two values.
     */
    enum class ERoomGenType {
        PreMade,
        ProcGenned,
    }
}
