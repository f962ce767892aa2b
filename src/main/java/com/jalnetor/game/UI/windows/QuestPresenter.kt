/*
 * Shows one quest node in a left-side window and lets the player pick how it continues. Assigning
 * questNode drives everything: it marks and logs the node, swaps in the first child whose
 * condition holds, and then rebuilds the title row, the scrolling text, the reward button, the
 * choice or close buttons and the resource rows. After that it applies the node's results. The
 * widgets are built once in init and reused for every node, so the lateinit fields must exist
 * before the first assignment. While the window is open, onInputReceived still forwards rotate and
 * pan input to the room view.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.isNotNullOrEmpty
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.LogManager.ELogType
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.World.DungeonNode.EQuestType
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.quest.QuestNode.EQuestBehaviour
import com.jalnetor.game.stats.EStat

class QuestPresenter : BaseWindow(false, false, BaseWindow.EWindowSize.Half, BaseWindow.EWindowPosition.Left) {

    var questName: String? = null
    /**
     * Reused for every node and cleared before each rebuild; it holds one StatTable row per
     * Resource result of the current node.
     */
    var resultTable = Table(Global.assets.uiSkin)
    /**
     * iconL and iconR are moved into a fresh title row on each rebuild, and setIcon gives them new
     * drawables once the node is stored.
     */
    var iconL = Image()
    var iconR = Image()

    var titleLabel = UnderlinedLabel("", EFontSize.Large)
    /**
     * Content of textPane, created in init; it is cleared on each rebuild and then holds that
     * rebuild's scrollTable.
     */
    lateinit var textTable: TintedTable
    lateinit var textPane: MyControllerScrollPane
    lateinit var textOuterTable: Table
    lateinit var textLabel: Label
    lateinit var choiceLabel: Label

    /**
     * Buttons for the current node, rebuilt by the questNode setter and read by addFocusableActors
     * to register focus.
     */
    lateinit var choices: ArrayList<QuestChoiceButton>
    lateinit var choiceTable: Table
    lateinit var infoButton: ItemButton

    /**
     * Picks both icons from the current node's quest type. The two sides differ only for
     * TownPositive (quest_wing_l and quest_wing_r), and a null node or any unlisted type falls
     * back to quest_special.
     */
    fun setIcon() {
        var leftIconName = when (questNode?.questInfo?.type) {
            EQuestType.Creep -> "quest_hunt"
            EQuestType.Boss -> "quest_boss"
            EQuestType.Invasion -> "quest_invasion"
            EQuestType.TownNegative -> "quest_invasion"
            EQuestType.TownPositive -> "quest_wing_l"
            EQuestType.Exploration -> "quest_exploration"
            EQuestType.FinalBoss -> "quest_boss"
            else -> "quest_special"
        }
        var leftIcon = Global.assets.getIcon(leftIconName)

        var rightIconName = when (questNode?.questInfo?.type) {
            EQuestType.Creep -> "quest_hunt"
            EQuestType.Boss -> "quest_boss"
            EQuestType.Invasion -> "quest_invasion"
            EQuestType.TownNegative -> "quest_invasion"
            EQuestType.TownPositive -> "quest_wing_r"
            EQuestType.Exploration -> "quest_exploration"
            EQuestType.FinalBoss -> "quest_boss"
            else -> "quest_special"
        }
        var rightIcon = Global.assets.getIcon(rightIconName)

        iconL.drawable = TextureRegionDrawable(leftIcon)
        iconR.drawable = TextureRegionDrawable(rightIcon)
    }

    var questNode: QuestNode? = null
        set(value) {
            // A null assignment is ignored, so the window keeps showing the previous node.
            if (value == null) return

            // Set before the child redirect, so a node is marked visited even when one of its
            // children is shown in its place.
            value.visited = true
            var hasResource = false

            // Only head nodes other than special_event are logged. Town types log the plain title;
            // other types log titleOrSummary, or the no-name entry when that text is empty or
            // starts with "???".
            if (value.isHead && value.questInfo?.name != "special_event") {
                if (value.questInfo?.type.equalsAmong(EQuestType.TownPositive, EQuestType.TownNegative)) {
                    LogManager.addLog(ELogType.LOG_TownEvent, value.title);
                } else {
                    var title = value.titleOrSummary
                    if (title.startsWith("???") || title == "") {
                        LogManager.addLog(ELogType.LOG_EventEncounter_NoName);
                    } else {
                        LogManager.addLog(ELogType.LOG_EventEncounter, title);
                    }

                }
            }
            if (value.parentQuestCoord != null) {
                Global.hud?.minimap?.releaseEvent()
            }

            Global.hud?.minimap?.releaseFlicker()
            // Cleared before the child check, so a redirect starts its recursive rebuild from
            // empty tables.
            table.clearChildren()
            textTable.clearChildren()
            // A new inner table is built for each node and is the only child of textTable, so the
            // text pane scrolls exactly this content.
            var scrollTable =
                Table()
            textTable
                .add(scrollTable)
                .expand()
                .growX()
                .top()

            // The first child whose condition holds replaces this node
            for (c in value.children.orEmpty()) {
                if (c.checkCondition(c.conditions)) {
                    // Recursive assignment runs this setter again for the child, which can
                    // redirect further. The return stops this call from going on to store and
                    // build the parent.
                    questNode = c
                    return
                }
            }
            value.assignModelToInfo()
            value.initCondition()

            var title = value.title
            var text = value.text

            // The title row is built only when there is a title; otherwise the text frame is the
            // first row of the window.
            if (title.isNotNullOrEmpty()) {
                titleLabel.text = title

                val nameTable = Table()
                nameTable
                    .add(iconL)
                    .size(20f)
                nameTable
                    .add(titleLabel)
                    .padTop(4f)
                    .padLeft(5f)
                    .padRight(5f)
                nameTable
                    .add(iconR)
                    .size(20f)

                table
                    .add(nameTable)
                    .expandX()
                    .height(20f)
                    .padTop(15f)
                    .row()
            }

            table
                .add(textOuterTable)
                .width(300f)
                .expandY()
                .fill()
                .top()
                .pad(8f)
                .padTop(15f)
                .row()
            scrollTable
                .add(textLabel)
                .width(265f)
                .expandX()
                .top()
                .pad(10f)
                .padLeft(20f)
                .padRight(20f)
                .row()

            // Only an ItemModel counts as a reward; other primary models show no info button.
            var reward: Model? =
                if (value.primaryModel != null && value.primaryModel is ItemModel) value.primaryModel!! else null
            reward?.let {
                // System items are never offered. Before the model is handed to the button, its
                // onRoom flag is cleared and matchView is called.
                if ((it as ItemModel).system.not()) {
                    it.onRoom = false
                    it.matchView()
                    infoButton.itemModel = it
                    scrollTable
                        .add(infoButton)
                        .growX()
                        .height(30f)
                        .padLeft(15f)
                        .padBottom(5f)
                        .padRight(15f)
                        .row()
                    infoButton.setText(I18NManager.getBundle("reward_info") + " : " + (it.nameToShow
                        ?: ""))
                    enrollHotKey(GameInput.MENU_INFO, infoButton)
                }
            }

            // Both the list and the table are emptied, so no button from the previous node stays
            // focusable or visible.
            choices.clear()
            choiceTable.clearChildren()
            // A node with next always gets a single "next" button, and closing by hotkey or auto
            // close is turned off so the player has to continue.
            if (value.next != null) {
                val next = value.next!!
                var choice = QuestChoiceButton()
                choice.node = next
                choices.add(choice)
                choiceTable
                    .add(choice)
                    .width(300f)
                    .pad(5f)
                    .row()
                choice.setText("      " + I18NManager.getBundle("next"))
                setHotKeyToClose(false)
                setAutoClose(false)
                table.add(choiceTable).pad(5f).row()
            } else {
                // Null entries are skipped; each remaining choice has its condition initialised
                // before it gets a button.
                for (choice in value.choices.orEmpty()) {
                    var newC = QuestChoiceButton();
                    choice?.let {
                        it.initCondition()
                        newC.node = it
                        choices.add(newC)
                        choiceTable
                            .add(newC)
                            .width(300f)
                            .space(4f)
                            .row()
                    }
                }
                // When there are no usable choices, the node is terminal: the close button is
                // shown, bound to the select key, and auto close is allowed.
                if (choices.isNotEmpty()) {
                    setHotKeyToClose(false)
                    setAutoClose(false)
                    table.add(choiceTable).pad(8f).row()
                } else {
                    setHotKeyToClose(true)
                    setAutoClose(true)
                    table.add(closeButton).width(60f).pad(15f)
                    enrollHotKey(GameInput.MENU_SELECT, closeButton)
                }
            }
            if (value.choiceInfo != "") {
                choiceLabel.setText(value.choiceInfo)
                choiceLabel.setWrap(true)
                scrollTable
                    .add(choiceLabel)
                    .growX()
                    .padTop(15f)
                    .padLeft(15f)
                    .padBottom(5f)
                    .padRight(15f)
                    .row()
            }


            resultTable.clearChildren()

            // Only Resource commands are listed here, and a missing stat is shown as EStat.None.
            value.results?.let {
                for (result in it) {
                    if (result.command == QuestNode.EQuestCommand.Resource) {
                        hasResource = true
                        resultTable
                            .add(StatTable(result.stat ?: EStat.None, result.amount))
                            .padRight(3f)
                            .row()
                    }
                }
            }

            if (hasResource) {
                scrollTable
                    .add(resultTable)
                    .expand()
                    .fillX()
                    .top()
            }

            // Results are applied each time a node is shown through this setter. The consequence
            // text is read only after this, as the next line shows.
            value.giveResult(value?.results)
            var consequenceString = value.consequenceString
            // With text "A" and an empty consequence, the joined string is "A\n\n", and trimEnd
            // reduces it to "A".
            textLabel.setText((text + '\n' + '\n' + consequenceString).trimEnd())
            textLabel.setWrap(true)
            // Stored only once the node is fully built, and before setIcon, which reads questNode
            // to choose the icons.
            field = value
            setIcon()
            // Runs after every widget is placed, because the focus checks depend on whether the
            // close and info buttons currently have a parent.
            addFocusableActors()

            // For once-only behaviours, the primary party's quest is removed right after the node
            // is displayed.
            if (value.questBehaviour == EQuestBehaviour.ChoiceOnce ||
                value.questBehaviour == EQuestBehaviour.ForceOnce
            ) {
                value?.primaryParty?.quest?.removeQuest()
            }
        }

    /**
     * Selects the node's owner. Failing that it uses the primary party's leader, then the party's
     * first member; if none exists, the selection is left unchanged.
     */
    fun setOwner() {
        questNode?.apply {
            var owner = questNode?.owner
            if (owner == null) {
                owner = questNode?.primaryParty?.leader
            }
            if (owner == null && questNode?.primaryParty?.members?.size ?: 0 > 0) {
                owner = questNode?.primaryParty!!.members.get(0)
            }
            if (owner != null) {
                Global.mc.selectedModel = owner
            }

        }
    }

    /**
     * Once the base close has run, the unlock display window is opened outside town, and only when
     * it reports an unlock.
     */
    override fun onWindowClosed() {
        Global.hud?.minimap?.releaseFlicker()
        super.onWindowClosed()

        if (Global.mc.metaState != EMetaState.Town) {
            Windows.unlockDisplayWindow.openIf(Windows.unlockDisplayWindow.hasUnlock())
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // The close button is only parented on terminal nodes, so it takes focus only in that
        // case.
        if (closeButton.hasParent()) {
            addFocusableActor(closeButton)
            setFirstFocuseActor(closeButton)
        }

        choices.forEach {
            if (it is QuestChoiceButton) {
                addFocusableActor(it)
                setFirstFocuseActor(it)
                // A choice named choice_none turns closing by hotkey and auto close back on, even
                // though the setter disabled them when it built the choices.
                if (it.node?.questInfo?.name == "choice_none") {
                    setHotKeyToClose(true)
                    setAutoClose(true)
                }
            }
        }
        // The info button sits inside scrollTable, which is inside textTable, so this holds only
        // when the current node showed a reward.
        if (infoButton.isDescendantOf(textTable)) {
            addFocusableActor(infoButton)
        }
    }

    /**
     * Carries the reward model so the hover tooltip can describe it.
     */
    class ItemButton : TextButton("", Global.assets.uiSkin, "text_middle") {
        var itemModel: Model? = null
    }


    init {

        // The tinted content table is captured into textTable while the pane is created.
        // Horizontal scrolling is disabled and vertical scrolling is left on.
        textPane = createScrollPane(TintedTable().also { textTable = it }, "no-background").also {
            it.setScrollingDisabled(true, false)
        }
        setPrimaryScrollPane(textPane)

        textOuterTable = Table(Global.assets.uiSkin).apply {
            background = Global.assets.innerFrameBackground
            add(textPane).grow()
        }

        textLabel = Label("", Global.assets.uiSkin)

        choiceLabel = Label("", Global.assets.uiSkin)

        choices = ArrayList()

        choiceTable = Table();

        infoButton = ItemButton().apply {
            // The label ignores touches so that presses reach the button itself.
            this.label.touchable = Touchable.disabled
            this.onTouchDown {
                // The reward is read from questNode when the touch happens, not from itemModel.
                // Touches are ignored while input is locked, and returning true consumes the
                // event.
                if (!lockInput) {
                    val primaryModel = questNode?.primaryModel
                    if (primaryModel is ItemModel) {
                        Windows.itemCompareWindow.rewardSelector.item = primaryModel
                        Windows.itemCompareWindow.setUnit(Global.mc.playerParty?.activeUnit)
                        Windows.itemCompareWindow.open()
                    }
                }
                true
            }
            // Shows the item tooltip to the right while the pointer is over the button, and
            // releases it when the pointer leaves.
            addListener(object : InputListener() {
                override fun enter(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    fromActor: Actor?
                ) {
                    TooltipManager.setTooltip(
                        this@apply,
                        this@apply.itemModel,
                        TooltipManager.EPosition.Right
                    )

                }

                override fun exit(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    toActor: Actor?
                ) {
                    TooltipManager.releaseTooltip()

                }
            })
        }

        // Cancel is bound to the close button from the start; later rebuilds only add the info and
        // select bindings.
        enrollHotKey(GameInput.MENU_CANCEL, closeButton)
        enrollHotKey(GameInput.MENU_INFO, infoButton)

        showResources = true
    }

    /**
     * Camera rotation and panning keep working while the window is open, but only when cm is not
     * running.
     */
    override fun onInputReceived(input: GameInput) {
        super.onInputReceived(input)
        Global.mc.selectedModel
        when (input) {
            GameInput.ROTATEL -> {
                if (Global.cm.cmRunning.not()) Global.vc.currentRoomView?.rotateScreen(
                    instant = Settings.setting?.instantRotation ?: false
                )
            }
            GameInput.ROTATER -> {
                // Passing false as the first argument rotates the opposite way from ROTATEL, which
                // relies on the default.
                if (Global.cm.cmRunning.not()) Global.vc.currentRoomView?.rotateScreen(
                    false, Settings.setting?.instantRotation ?: false
                )
            }
            GameInput.PAND, GameInput.PANU, GameInput.PANL, GameInput.PANR -> {
                if (Global.cm.cmRunning.not()) Global.vc.panDigital(input)
            }
            else -> {
            }
        }
    }
}
