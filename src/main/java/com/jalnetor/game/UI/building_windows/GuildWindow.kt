/*
 * Shows the guild building's quest board: a selectable list of quests taken from Global.mc.quests,
 * a scrolling description of the chosen quest with its reward and defeat-penalty slots, and a
 * proceed button that leads to the quest portal window. Opening the window clears the selection.
 * Clearing it runs setMapInfo, which ends by calling update, and update rebuilds the quest buttons
 * and re-enables or disables proceed. Clicking a quest button stores its Dungeon and calls
 * setMapInfo again, so every selection rebuilds both the description and the button list. The
 * dungeon field and the two presenter arrays are shared, reused state that each rebuild clears and
 * refills.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.UI.DungeonNodeView
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.RewardSlotPresenter
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.World.DungeonNode
import com.jalnetor.game.model.World.DungeonNode.EQuestType as QuestType
import com.jalnetor.game.model.World.DungeonNode.EQuestType.Exploration
import com.jalnetor.game.model.World.DungeonNode.EQuestType.Invasion
import com.jalnetor.game.model.buildings.GuildModel

class GuildWindow : BuildingWindow(true,true,BaseWindow.EWindowSize.Normal){
    /**
     * The selected quest. It stays null until a quest button is touched. While it is null, update
     * disables proceed, proceed() shows a message instead of moving on, and showInfo does nothing.
     */
    var dungeon: Dungeon? = null
    var dungeonQuestTable = Table(Global.assets.uiSkin)
    /**
     * Filled only by setDungeonQuests. addFocusableActors uses it for keyboard focus, and hunt
     * buttons search it to refocus themselves after a rebuild.
     */
    var dungeonQuestButtons = arrayListOf<QuestDungeonButton>()
    var biomeLabel = Label("", Global.assets.uiSkin)
    var descriptionTable = TintedTable()
    /**
     * Vertical scrolling only: horizontal scrolling is switched off in init, so wrapped labels
     * keep the pane's width.
     */
    var descriptionPane = descriptionTable.createScrollPane("no-background",true)
    var proceedHotkey:HotKeyActor? = null
    /**
     * Starts disabled, and only update enables it once a dungeon is selected. The label ignores
     * touches so that presses reach the button's own onTouchDown.
     */
    var proceedButton = TextButton(I18NManager.getBundle("proceed"), Global.assets.uiSkin, "text_large").apply{
        isDisabled = true
        label.touchable = Touchable.disabled
        proceedHotkey = setHotKey(GameInput.END, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)
    }
    var infoButton = TextButton(I18NManager.getBundle("info"), Global.assets.uiSkin, "text_middle").
        apply{
            label.touchable = Touchable.disabled
            setHotKey(GameInput.INFO,HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)
    }
    /**
     * Five reward slots and four defeat slots are created once and reused. setMapInfo clears and
     * refills them on every selection instead of making new presenters.
     */
    var rewardPresenters = Array(5){RewardSlotPresenter().apply { slot = Slot()  }}
    var defeatResultPresenters = Array(4){RewardSlotPresenter().apply { slot = Slot()  }}
    init {
        hotKeyInfoTableY = 20f

        nameLabel.setText(I18NManager.getBundle("guild"))
        descLabel.setText(I18NManager.getBundle("guild_desc"))
        addNameTableCenter()
        val pTable = Table()
        table.add(pTable).grow()
        val leftTable = TintedTable().apply {
            setBackground("outlined_button_dark_up_10")

            add(biomeLabel).row()
            add(dungeonQuestTable).pad(10f).grow().row()
        }
        val rightTable = Table()
        descriptionTable.background = Global.assets.concaveBackground
        // The quest list sits in a fixed 270x270 box on the left. The right column is 320 wide and
        // holds the description pane above the proceed button.
        pTable.add(leftTable).size(270f,270f).expand()
        pTable.add(rightTable).growY().width(320f).expandX()

        rightTable.add(descriptionPane).grow().height(225f).space(5f).row()
        descriptionPane.setScrollingDisabled(true,false)
        rightTable.add(proceedButton).height(40f).growX()


        infoButton.onTouchDown{
            showInfo()
            true
        }
        // If the guild reports an invasion and the selection is some other quest, the player must
        // confirm, and proceed is passed as the confirm callback. Otherwise proceed runs at once.
        // Returning true consumes the touch.
        proceedButton.onTouchDown{
            val bInvasion = (building as? GuildModel)?.findInvasion()
            if(bInvasion != null && dungeon != bInvasion) Windows.confirmWindow.setAndOpenWindow(
                bundle("invasion_warning_title"),
                bundle("invasion_warning_text"),
                ::proceed
            )
            else proceed()
            true
        }
        enrollHotKey(GameInput.MENU_INFO,infoButton)
        enrollHotKey(GameInput.MENU_PROCEED,proceedButton)
    }
    fun showInfo(){
        dungeon?.let{ Windows.dungeonInfoWindow.also { w ->
            w.dungeon = it
            w.open()
        } }
    }
    /**
     * Hides this window's table, then gives the portal window the town building named
     * "quest_portal", or null if there is none. It updates the portal window before opening it so
     * that it shows current data.
     */
    fun proceed(){
        dungeon?.let{
            hideTable()
            Windows.questPortalWindow.also{
                it.building = Global.mc.town.buildings?.find{it.name == "quest_portal"}
                it.update()
                it.open()// update and open window
            }

        }?:run{
            MessageManager.showBigMessage(I18NManager.getBundle("select_next_path_msg"))
        }
    }
    var explorationLabel = UnderlinedLabel(I18NManager.getBundle("exploration"), BaseWindow.EFontSize.Medium)
    var huntLabel = UnderlinedLabel(I18NManager.getBundle("hunt"), BaseWindow.EFontSize.Medium)
    /**
     * Rebuilds the quest list from scratch. Quest indices 0 to 2 fill the exploration row and 3 to
     * 5 the hunt row, and any missing index or non-Dungeon entry is skipped. For example, four
     * Dungeon quests give three exploration buttons and one hunt button.
     */
    fun setDungeonQuests(){
        dungeonQuestButtons.clear()
        dungeonQuestTable.clear()
        dungeonQuestTable.add(explorationLabel).height(19f).row()
        explorationLabel.text = bundle("exploration")
        val eTable = Table().also{
            dungeonQuestTable.add(it).pad(10f).padBottom(20f).row()
        }
        // Only a GuildModel building gets buttons. Any other building leaves just the exploration
        // heading and an empty row.
        if(building is GuildModel) {
            val bInvasion = (building as? GuildModel)?.findInvasion()
            val bAllyInvasion = Global.mc.town.findBuilding("town_entrance")
            // The normal two-row listing is used when there is no invasion or the invasion's
            // gameOverIfLose() is false. Otherwise the invasion replaces both rows.
            if (bInvasion == null || bInvasion.gameOverIfLose() == false) {
                (0 until 3).forEach {i->
                    (Global.mc.quests.getOrNull(i) as? Dungeon)?.let{dungeon->
                        val dungeonButton = QuestDungeonButton(dungeon)
                        dungeonQuestButtons.add(dungeonButton)
                        eTable.add(dungeonButton).size(75f, 90f).space(10f)

                        // enter and exit do nothing. Only touchDown matters: it records the
                        // selection and rebuilds the description.
                        dungeonButton.addListener(object : InputListener() {
                            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                            }

                            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                            }

                            override fun touchDown(
                                event: InputEvent?,
                                x: Float,
                                y: Float,
                                pointer: Int,
                                button: Int
                            ): Boolean {
                                dungeonButton.dungeon.let cmd@ { dungeon->
                                    Windows.guildWindow.dungeon = dungeon
                                    dungeon?.let{this@GuildWindow.setMapInfo(it.dungeonNode,dungeon)}
                                }
                                return true
                            }
                        })
                    }
                }
                dungeonQuestTable.add(huntLabel).height(19f).row()
                val hTable = Table().also{
                    dungeonQuestTable.add(it).pad(10f).row()
                }
                (3 until 6).forEach {i->
                    (Global.mc.quests.getOrNull(i) as? Dungeon)?.let dungeon@ { dungeon->
                        // with a town entrance, invasions are not listed as hunts
                        Global.mc.town.findBuilding("town_entrance")?.let{
                            // return@dungeon skips only this index, so an invasion in the hunt
                            // slots is hidden while the town has a town_entrance, and the other
                            // hunts are still listed.
                            if(dungeon.dungeonNode?.questType == Invasion) return@dungeon
                        }
                        val dungeonButton = QuestDungeonButton(dungeon)
                        dungeonQuestButtons.add(dungeonButton)
                        hTable.add(dungeonButton).size(75f, 90f).space(10f)
                        dungeonButton.addListener(object : InputListener() {
                            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                            }

                            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                            }

                            override fun touchDown(
                                event: InputEvent?,
                                x: Float,
                                y: Float,
                                pointer: Int,
                                button: Int
                            ): Boolean {
                                dungeonButton.dungeon.let cmd@ { dungeon->
                                    Windows.guildWindow.dungeon = dungeon
                                    dungeon?.let{
                                        this@GuildWindow.setMapInfo(it.dungeonNode,dungeon)
                                        // setMapInfo has already called update, which replaced
                                        // every button. The search by dungeon therefore finds the
                                        // new button for this quest, not the one that was touched.
                                        dungeonQuestButtons.find { b -> b.dungeon == dungeon }?.let { b -> setFocusedActor(b) }
                                    }
                                }
                                return true
                            }
                        })
                    }
                }
            }
            else {
                // With a town_entrance present, the heading is blanked and no invasion button is
                // added, which leaves the list empty.
                if(bAllyInvasion != null) explorationLabel.text = ""
                else {
                    explorationLabel.text = bundle("invasion")
                    val dungeonButton = QuestDungeonButton(bInvasion)
                    dungeonQuestButtons.add(dungeonButton)
                    eTable.add(dungeonButton).size(75f, 90f).space(10f)
                    dungeonButton.addListener(object : InputListener() {
                        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        }

                        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        }

                        override fun touchDown(
                            event: InputEvent?,
                            x: Float,
                            y: Float,
                            pointer: Int,
                            button: Int
                        ): Boolean {
                            dungeonButton.dungeon.let cmd@ { dungeon->
                                Windows.guildWindow.dungeon = dungeon
                                dungeon?.let{this@GuildWindow.setMapInfo(it.dungeonNode,dungeon)}
                            }
                            return true
                        }
                    })
                }
            }
        }
    }
    /**
     * Called after every selection through setMapInfo, so the buttons are rebuilt each time and
     * the proceed state always follows the dungeon field.
     */
    override fun update(){
        super.update()
        setDungeonQuests()
        if(dungeon != null) proceedButton.isDisabled = false
        else proceedButton.isDisabled = true
        addFocusableActors()
    }
    /**
     * Drops the selection and redraws an empty description. Through setMapInfo this also runs
     * update.
     */
    fun clearInfos(){
        dungeon = null
        setMapInfo(null,null)
    }
    /**
     * Rebuilds the description for node and dungeon. With a null node, only the presenters are
     * reset and update runs, which leaves the pane empty.
     */
    fun setMapInfo(node: DungeonNode?,dungeon: Dungeon?){
        descriptionTable.clearChildren()
        rewardPresenters.forEach { it.clearReward() }
        defeatResultPresenters.forEach { it.clearReward() }
        val town = Global.mc.town
        val observatory = town.buildings.find{it.name == "observatory"}
        // Reward slots are hidden unless the town has an observatory or the quest is an invasion.
        // Defeat slots are always visible.
        rewardPresenters.forEach { if(observatory == null && node?.questType != Invasion) it.hide = true else it.hide=false }
        defeatResultPresenters.forEach { it.hide = false }
        dungeon?.dungeonRewardQuest?.let{
            it.results?.let{
                var count = 0
                it.forEach {
                    // count moves on only when setQuestResult accepts a result, so rejected
                    // results leave no gaps. For example, with results a, b, c where b is refused,
                    // a goes to slot 0 and c to slot 1. Results beyond the five slots are dropped.
                    rewardPresenters.getOrNull(count)?.let{p->
                        if(p.setQuestResult(it)) count++
                    }
                }
            }
        }
        dungeon?.dungeonFailResult?.let{
            it.results?.let{
                var count = 0
                it.forEach {
                    // The same packing applies to defeat results, capped at four slots.
                    defeatResultPresenters.getOrNull(count)?.let{p->
                        if(p.setQuestResult(it)) count++
                    }
                }
            }
        }
        node?.let{
            Table().also { t1 ->
                if (town != null && observatory != null) {
                    t1.add(infoButton).width(40f).pad(2f)
                } else {
                    t1.add().width(40f).space(2f)
                }
                val h = if (Global.isTouchOnlyHUD()) 35f else 25f
                // Only exploration quests get the rate suffix, for example " (exploration_rate
                // text: 2/3)". It shows whatever getExplorationRate returns for the node's biome.
                val explorationRate = if(it.questType == Exploration) " (" + "${bundle("exploration_rate")}: ${Global.mc.world?.getExplorationRate(it.dungeonBiomeType)}/3)" else ""
                val biomeLabelText = "${it.questType.getName()}: ${it.dungeonBiomeType.getName()}${explorationRate}"
                val biomeLabel = UnderlinedLabel(biomeLabelText, BaseWindow.EFontSize.Medium).also {
                    it.label.style.font.data.markupEnabled = true
                }
                t1.add(biomeLabel).height(h).width(195f).space(5f).padTop(8f)
                t1.add().width(40f).pad(2f)
                descriptionTable.add(t1).growX().row()
            }
            // A taller block for the type description on a touch-only HUD. Special events skip
            // this block and show their own summary further down.
            var h = if(Global.isTouchOnlyHUD())  80f else 50f
            if(it.questType != QuestType.SpecialEvent) descriptionTable.add(
                Label(it.questType.getDesc(), Global.assets.uiSkin).apply{
                    wrap = true
                }).growX().height(h).spaceLeft(5f).spaceRight(5f).padLeft(10f).row()
            descriptionTable.add(
                Label(
                    "${I18NManager.getObjName("rain_snow")}: ${it.pourType.getName()}",
                    Global.assets.uiSkin)
            ).padLeft(10f).expandX().left().spaceLeft(5f).spaceRight(5f).row()
            // The difficulty falls back to 1, and the encounter count falls back to 0 when there
            // is no dungeon or order list.
            descriptionTable.add(
                "${I18NManager.getBundle("difficulty")}: ${dungeon?.dungeonDifficulty ?: 1}"
            ).expandX().left().padLeft(10f).spaceLeft(5f).spaceRight(5f).row()
            descriptionTable.add(
               "${I18NManager.getBundle("encounter_number")}: ${dungeon?.corruptionOrderList?.size ?: 0}"
            ).expandX().left().padLeft(10f).spaceLeft(5f).spaceRight(5f).row()
            if(it.questType == QuestType.SpecialEvent){
                // Nothing is added when the assets hold no quest info for the event name.
                Global.assets.getQuestInfo(it.specialEventName)?.let{ questInfo ->
                    val eTable = Table().also{
                        descriptionTable.add(it).grow().pad(5f).row()
                    }
                    val titleLabel = UnderlinedLabel(questInfo.title)
                    val descLabel = Label("${it.questType.getDesc()}: ${questInfo.summary}", Global.assets.uiSkin).apply { 
                        setWrap(true)
                        
                    }
                    eTable.add(titleLabel).row()
                    eTable.add(descLabel).grow().row()
                }


            }
            // Invasions show rewards and penalties side by side, but only the first two reward
            // slots and the first three defeat slots. Any results packed into later slots are
            // filled but never placed in the layout.
            if(it.questType == Invasion){
                
                val rTable = Table().also{
                    descriptionTable.add(it).growX().row()
                }

                Table().also{eTable->
                    rTable.add(eTable).padLeft(2f).padRight(2f).expandX()
                    eTable.add(
                        UnderlinedLabel(
                            I18NManager.getBundle("rewards")
                        )
                    ).height(18f).expandX().space(5f).row()
                    val rewardTable = Table()
                    eTable.add(rewardTable).row()
                    (0 until 2).forEach {
                        rewardTable.add(rewardPresenters[it]).size(40f,55f).space(5f)
                    }

                }
                Table().also{eTable->
                    rTable.add(eTable).padLeft(2f).padRight(2f).expandX().row()
                    eTable.add(
                        UnderlinedLabel(
                            I18NManager.getBundle("defeat_penalty")
                        )
                    ).height(18f).expandX().space(5f).row()

                    val resultTable = Table().also{
                        eTable.add(it).row()
                    }
                    (0 until 3).forEach {
                        resultTable.add(defeatResultPresenters[it]).size(40f,55f).space(5f)
                    }
                }
                // The empty growing cell takes the leftover height so the rows above stay at the
                // top of the pane.
                descriptionTable.add().grow()
            }else{
                descriptionTable.add(
                    UnderlinedLabel(
                        I18NManager.getBundle("rewards")
                    )
                ).height(18f).expandX().space(5f).row()

                Table().also{eTable->
                    descriptionTable.add(eTable).row()
                    // Non-invasion quests show all five reward slots in one row, even when
                    // setMapInfo has hidden them.
                    rewardPresenters.indices.forEach {
                        eTable.add(rewardPresenters[it]).size(40f,55f).space(5f)
                    }


                }
                descriptionTable.add().grow()
            }

        }
        // Rebuilds the quest buttons and updates proceed for the selection just shown.
        update()



    }
    override fun open():Boolean{
        // The selection is reset before the base open runs. clearInfos leads to update, so the
        // list is already current when the window appears. pack runs only if the base open
        // succeeds.
        clearInfos()
        if(super.open()) {
            pack()
            return true
        }else return false
    }
    /**
     * Focus order is quest buttons, then reward slots, then proceed. The first quest button gets
     * focus first, or null when the list is empty.
     */
    override fun addFocusableActors(){
        super.addFocusableActors()
        dungeonQuestButtons.forEach {
            addFocusableActor(it)
        }
        rewardPresenters.forEach {
            addFocusableActor(it)
        }
        addFocusableActor(proceedButton)
        setFirstFocuseActor(dungeonQuestButtons.getOrNull(0))
    }
    /**
     * The buttons are dropped along with the table, so focus setup cannot pick up stale buttons.
     */
    override fun clearWindow(){
        super.clearWindow()
        dungeonQuestButtons.clear()
        dungeonQuestTable.clear()
    }
    /**
     * A single quest tile: a type icon with an optional exploration rate, a node view and a short
     * difficulty line. Assigning dungeon redraws it through setInfo.
     */
    class QuestDungeonButton(dungeon:Dungeon?):Button(Global.assets.uiSkin,"middle"){
        var dungeon: Dungeon? = dungeon
            set(value) {
                field = value
                setInfo()
            }
        var eventIcon = Image()
        var nodeTypeLabel = Label("", Global.assets.uiSkin)
        var label = Label("", Global.assets.uiSkin)
        /**
         * Built with the initial dungeon's node. setInfo assigns the node again each time it runs.
         */
        val dungeonNodeView = DungeonNodeView(dungeon?.dungeonNode)
        init{
            add(Table().also{
                it.add(eventIcon).size(20f)
                it.add(nodeTypeLabel).row()
            }).row()

            add().height(10f).row()
            add(dungeonNodeView).size(20f).row()
            add(label).height(12f).row()

            setInfo()
        }

        /**
         * The icon is chosen by quest type, and a null node or any unlisted type falls back to the
         * hunt icon. Only exploration quests show the rate text. The difficulty defaults to 1 when
         * no dungeon is set.
         */
        fun setInfo(){
            dungeonNodeView.node = dungeon?.dungeonNode
            val node = dungeon?.dungeonNode
            node.let {
                val icon = Global.assets.getIcon(
                    when(it?.questType){
                        QuestType.Exploration->"quest_exploration"
                        QuestType.Boss,QuestType.FinalBoss->"quest_boss"
                        QuestType.Invasion->"quest_invasion"
                        QuestType.SpecialEvent->"quest_special"
                        else->{"quest_hunt"}
                    }
                )

                eventIcon.drawable = TextureRegionDrawable(icon)
                // The equality check rules out a null node, so dungeonBiomeType is read safely.
                // For other types the label is set to an empty string.
                var txt =  if(it?.questType == QuestType.Exploration) "${Global.mc.world?.getExplorationRate(it.dungeonBiomeType)}/3" else ""
                nodeTypeLabel.setText(txt)
            }
            label.setText(I18NManager.getBundle("difficulty_short") + ": " + ((dungeon?.dungeonDifficulty)?: 1))
        }
    }
}
