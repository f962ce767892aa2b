/*
 * Builds and runs the screen shown after a battle. open() picks one of three layouts. A final-boss
 * room or AbyssalGate mode gets a row of selectable reward buttons. Any other battle gets gold,
 * mana and soul tables plus up to four item slots. All of them also get an experience row with one
 * portrait per party member, and a victory or defeat banner animates before the base window
 * actually opens. Everything displayed is read from RewardGenerator's shared state, so that state
 * must be filled before open() runs. onWindowClosed grants the generic rewards, heals the party,
 * then routes to the win state, leader-death dialogs or corruption handling.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.GameWinState
import com.jalnetor.game.UI.ImgLabelActor
import com.jalnetor.game.UI.ItemPotraitTable
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.RewardSlotPresenter
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.command.CSetRoom
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.actors.then
import ktx.async.KtxAsync
import java.io.FileNotFoundException

class BattleRewardsWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Half) {
    val buttonTable = Table()
    val resultTable = Table()
    val resultItemTable = Table(Global.assets.uiSkin)
    val resultResourceTable = Table(Global.assets.uiSkin)
    val xpTable = Table(Global.assets.uiSkin)
    /**
     * Five presenters are created once and reused on every open; the plain-battle path fills at
     * most four of them, because maxItem is 4, or 3 when a gold tile is shown.
     */
    val rewardSlotPresenters = Array<RewardSlotPresenter>(5, init = { RewardSlotPresenter() })
    var victoryTable = ImgLabelActor(I18NManager.getBundle("victory"), "victory_smaller", true)
    var defeatTable = ImgLabelActor(I18NManager.getBundle("defeat"), "defeat_smaller", true)
    var buttons = ArrayList<Group>()
    var potraits = ArrayList<PotraitTable>()
    /**
     * This button is removed at the start of every open() and only re-added by setButtons or
     * setFinalRewards when at least one reward choice carries an item.
     */
    var inventoryButton = TextButton(bundle("compare_reward"), Global.assets.uiSkin).apply {
        label.setTouchable(Touchable.disabled)
        label.setWrap(true)
        onTouchDown {
            Windows.itemCompareWindow.setUnit(Global.mc.playerParty?.activeUnit)
            // mapNotNull drops choices without an item slot or model, so stat and experience
            // rewards never reach the comparison window.
            Windows.itemCompareWindow.rewardSelector.itemRewards = RewardGenerator.abyssalRewardChoices?.mapNotNull { it.itemSlot?.itemModel }
            Windows.itemCompareWindow.open()
            true
        }
        addTooltip(bundle("compare_reward"), null, bundle("compare_reward_desc"), 180f, TooltipManager.EPosition.Upper)
    }

    var goldTable = StatTable(EStat.Gold, 0)
    var manaTable = StatTable(EStat.Mana, 0)
    var soulTable = StatTable(EStat.Soul, 0)
    var expTable = StatTable(EStat.EXP, 0)
    var titleEmptyTable = Table(Global.assets.uiSkin)
    var rewardLabel = Label(I18NManager.getBundle("item_rewards"), Global.assets.uiSkin, "title", Color.WHITE)
    var xpLabel = Label(I18NManager.getBundle("experience"), Global.assets.uiSkin, "title", Color.WHITE)
    var corruptionIncreased = false
    var playerWin = true
    /**
     * The layout is fixed here once: a 110-high spacer, the reward title, the item row, the
     * experience title and the experience table; open() only refills their children.
     */
    init {
        this.setTintBackground(true)
        this.setClickToClose(true)
        table.add(titleEmptyTable).height(110f).colspan(2).row()
        table.add(rewardLabel).row()
        table.add(resultItemTable).expandX().size(300f,60f).pad(5f).top().row()
        table.add(xpLabel).padTop(5f).row()
        table.add(xpTable).expand().top().row()
    }

    override fun open(): Boolean {

        // Removing first means the compare button shows only when the chosen branch explicitly
        // adds it back.
        inventoryButton.remove()
        resultTable.clearChildren()
        // On a final-boss win the window cannot auto-close, and hotkey or click closing is
        // disabled, so it closes only when a RewardButton hides it. On a final-boss loss
        // auto-close is allowed.
        if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS){
            if (this.playerWin) this.setAutoClose(false)
            else this.setAutoClose(true)
            this.setHotKeyToClose(false)
            this.setClickToClose(false)
            rewardLabel.setText(I18NManager.getBundle("choose_rewards"))
            setFinalRewards()
        } else if (Global.gameMode == Environment.EGameMode.AbyssalGate){
            this.setAutoClose(false)
            this.setHotKeyToClose(false)
            this.setClickToClose(false)
            rewardLabel.setText(I18NManager.getBundle("choose_rewards"))
            setButtons()
        }else {
            this.setAutoClose(true)
            this.setHotKeyToClose(true)
            this.setClickToClose(true)
            rewardLabel.setText(I18NManager.getBundle("item_rewards"))
            // Each resource table is added only for a positive amount, so zero rewards leave no
            // empty cell.
            if (RewardGenerator.goldReward > 0) {
                goldTable.setDigit(RewardGenerator.goldReward)
                resultTable.add(goldTable).pad(15f)
            }
            if (RewardGenerator.manaReward > 0) {
                manaTable.setDigit(RewardGenerator.manaReward)
                resultTable.add(manaTable).pad(15f)
            }
            if (RewardGenerator.soulReward > 0) {
                soulTable.setDigit(RewardGenerator.soulReward)
                resultTable.add(soulTable).pad(15f)
            }

            resultItemTable.clearChildren()
            if (this.playerWin == true) {
                rewardLabel.setText(bundle("item_rewards"))
                // There are four tiles in total, and the gold tile takes one of them. For example,
                // goldReward = 50 gives the gold tile plus presenters 0 to 2.
                var maxItem = 4
                if (RewardGenerator.goldReward > 0) {
                    var label = Label(
                        "${I18NManager.getBundle("gold")}" +
                                "\n ${RewardGenerator.goldReward}", Global.assets.uiSkin, "default",
                        Color(255f / 255f, 240f / 255f, 138f / 255f, 1f)
                    )
                    var button = Button(Global.assets.uiSkin, "outline")
                    button.setBackground(Global.assets.slotUpBackGround)
                    button.add(label)
                    resultItemTable.add(button).size(45f).pad(5f).padRight(15f)
                    maxItem = 3
                }
                for (i in 0 until maxItem) {
                    // getOrNull lets the reward list be shorter than the slot count. The
                    // presenter's slot is then set to null, yet the presenter is still added,
                    // which keeps the row width constant.
                    val rewardItemSlotPresenter = rewardSlotPresenters.getOrNull(i)
                    val rewardItemSlot = RewardGenerator.rewardItems.getOrNull(i)
                    rewardItemSlotPresenter?.slot = rewardItemSlot
                    rewardItemSlot?.itemModel?.matchView()
                    resultItemTable.add(rewardItemSlotPresenter).size(45f).pad(5f).padRight(15f)
                }
            } else {
                rewardLabel.setText(bundle("defeat_penalty"))
            }
        }
        xpLabel.setText(I18NManager.getBundle("experience"))
        xpTable.clearChildren()
        potraits.clear()
        var levelUp = false
        Global.mc.playerParty?.let{ party ->
            val party8 = party.members.size>=6
            for (i in 0 until party.members.size) {
                val model = party.members[i]
                // Experience rewards are indexed by party position, so memberXpReward needs at
                // least as many entries as there are members, or this indexing fails.
                val xp = RewardGenerator.memberXpReward[i]
                val xTable = Table(Global.assets.uiSkin)
                val potrait = PotraitTable()
                potraits.add(potrait)
                potrait.drawOutline = true
                potrait.drawStand = true
                potrait.unitModel = model
                potrait.small = party8
                // A level-up is predicted here from current EXP plus this reward reaching MAXEXP;
                // for example 90 + 15 ≥ 100 marks it. The experience itself is only granted by
                // giveReward when the window closes. The cast requires the member's view to be a
                // UnitView.
                if (model.get(EStat.EXP)+xp>=model.get(EStat.MAXEXP)) {
                    potrait.showSkillUpIcon = !party8
                    (model.view as UnitView).showedLevelUp = true
                    levelUp = true
                }
                // Both branches below add the same text; the MVP is marked only through the
                // portrait's top label.
                if (model == RewardGenerator.mvp) {
                    potrait.topInfoLabel.setText("[YELLOW]MVP[]")
                    potrait.showTopInfoLabel = true
                }
                xTable.add(potrait).size(40f, if(party8)24f else 75f).padLeft(5f).padRight(5f).row()
                if (model==RewardGenerator.mvp)
                    xTable.add("${xp}${I18NManager.getBundle("xp")}").pad(3f)
                else
                    xTable.add("${xp}${I18NManager.getBundle("xp")}").pad(3f)
                xpTable.add(xTable)
                // With seven members, i = 5 triggers the break, so the seventh portrait starts a
                // second row.
                if (party8 && (i + 1) % 6 == 0)
                    xpTable.row()
            }
            xpTable.row()
            // The expanding empty cell takes up the leftover space so the portrait rows stay at
            // the top.
            xpTable.add(Table()).expand()
        }

        var victory: ImgLabelActor
        if (playerWin == true) {
            victory = victoryTable
        } else {
            victory = defeatTable
        }
        Global.ui_stage.addActor(victory)
        victory.setPosition(
            ViewController.centerUIX() - victory.width / 2,
            ViewController.centerUIY() - victory.height / 2
        )
        // The banner starts fully transparent and is revealed by the fade-in action below.
        victory.color.a = 0f
        if (playerWin==true) {
            SoundManager.playSound("battle_win.wav")
        }
        // turnMessageSpeed 1 slows every step by 1.25×, 3 runs them at a quarter, and any other
        // value leaves them as is. At speed 3 the fade is 0.125 s, the pause 0.125 s and the move
        // 0.175 s.
        var mult = when(Settings.setting?.turnMessageSpeed) {
            1-> 1f/0.8f
            3-> 1f/4f
            else -> 1f
        }
        val action = Actions.fadeIn(0.5f*mult)
        victory.addAction(action.then(Actions.delay(0.5f*mult)).then(
            Actions.moveTo(
                ViewController.centerUIX() - victory.width / 2,
                ViewController.UI_HEIGHT / 2 + 65f,
                0.7f*mult
            )
        ).then(ExtActions.execute {
            // The base window opens only after the banner has faded in and moved up, while this
            // method has already returned true.
            super.open()
            KtxAsync.launch(handler) {
                // After 150 ms the banner is raised above the window. If another window has become
                // lastWindow by then, the banner is removed instead of lingering on the stage.
                delay(150)
                victory.toFront()
                if (Global.vc.lastWindow == this@BattleRewardsWindow){
                    if (levelUp) SoundManager.playSound("level_up.wav")
                } else {
                    victory.remove()
                }
            }}))
        // This runs before the delayed super.open(). It colours the portrait whose model equals
        // unit yellow and all others white.
        updateOutlines()
        return true
    }


    fun updateOutlines(){
        for (potrait in potraits){
            if (potrait.unitModel == unit){
                potrait.outlineColor = Color.YELLOW
            } else {
                potrait.outlineColor = Color.WHITE
            }
        }
    }

    /**
     * Both banners are raised so the added one stays above the window once it has faded in.
     */
    override fun afterFadeIn() {
        super.afterFadeIn()
        victoryTable.toFront()
        defeatTable.toFront()
    }

    /**
     * Clearing the banner actions first stops a still-running sequence, so its delayed
     * super.open() cannot fire after the window has closed.
     */
    @Throws(FileNotFoundException::class)
    override fun onWindowClosed() {
        super.onWindowClosed()
        victoryTable.clearActions()
        victoryTable.remove()
        defeatTable.clearActions()
        defeatTable.remove()
        // Rewards are granted on every close, including defeats, and healing runs after them.
        RewardGenerator.giveReward(Global.mc.playerParty)
        Global.mc.playerParty?.healAfterBattle()
        val currentRoom = Global.mc.currentRoom
        // A final-boss win switches to the win state. Quest mode does nothing further here, and
        // corruptionIncreased is reset only in the remaining branch.
        if (currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS && this.playerWin){
                Global.gsm?.currentState = GameWinState
        } else if (Global.gameMode==Environment.EGameMode.Quest){

        } else {
            var leader = Global.mc.playerParty?.leader
            // The follow-up steps run after any win, or after a loss in a room without a retreat
            // floor.
            if (currentRoom?.retreatDoorFloor==null || this.playerWin==true) {
                if (currentRoom != null && !currentRoom.scouted)
                    Global.mc.scout(currentRoom)
                // A dead leader takes priority over the corruption message. The dialog offers
                // GameSessionManager.retry when the environment allows it, otherwise only an
                // acknowledgement.
                if (Global.mc.playerParty?.leader?.isDead == true) {
                    if (Global.mc.env.canRetry()){
                        Windows.confirmWindow.setAndOpenWindow(
                            I18NManager.getBundle("leader_death"),
                            I18NManager.getBundle("leader_death_retry_desc"),
                            { GameSessionManager.retry() }, {},
                            bundle("retry"), bundle("do_not_retry"), false
                        )
                    } else {
                        Windows.confirmWindow.setAndOpenWindow(
                            I18NManager.getBundle("leader_death"),
                            I18NManager.getBundle("leader_death_desc"),
                            {  },
                            null, false)
                    }
                } else if(corruptionIncreased){
                    MessageManager.showBigMessage(
                            I18NManager.getBundle("after_battle_corruption_increased_after_battle_msg"),
                            2.5f,
                            type = MessageManager.EMessageType.Negative
                    )
                }
                // The teleport needs three things: corruption rose, the current room is corrupted
                // and the dungeon has a corruption room. It then marks that room and moves the
                // party there, arriving by teleport from the south.
                if (corruptionIncreased && currentRoom?.corrupted==true) {
                    val room = Global.mc.currentDungeon?.corruptionRoom
                    if (room!=null){
                        room.setCorruption()
                        MessageManager.showBigMessage(I18NManager.getBundle("teleported_to_corruption_message"),2.4f,msgPosition = MessageManager.EMessagePosition.Top)
                        Global.cm.runCommands(CSetRoom(room).apply {
                            arriveType = Room.EArriveType.ETeleport
                            fromDir = ModelDir.SOUTH
                        })
                    }
                }
            }
            corruptionIncreased=false
        }
    }

    /**
     * This rebuilds the choice row from the current abyssalRewardChoices. The buttons list also
     * drives focus order in addFocusableActors.
     */
    fun setButtons(){
        buttonTable.clear()
        buttons.clear()
        resultItemTable.clearChildren()
        for (reward in RewardGenerator.abyssalRewardChoices.orEmpty()){
            var button = RewardButton(reward)
            button.unit = unit
            buttonTable.add(button).size(70f).space(5f)
            buttons.add(button)
        }
        if (RewardGenerator.abyssalRewardChoices?.mapNotNull { it.itemSlot?.itemModel }?.isNotEmpty() == true){
            buttonTable.add(inventoryButton).size(70f).space(5f)
        }
        resultItemTable.add(buttonTable).grow()
    }

    /**
     * Same construction as setButtons; it is kept separate and used for the final-boss path.
     */
    fun setFinalRewards(){
        buttonTable.clear()
        buttons.clear()
        resultItemTable.clearChildren()
        for (reward in RewardGenerator.abyssalRewardChoices.orEmpty()){
            var button = RewardButton(reward)
            button.unit = unit
            buttonTable.add(button).size(70f).space(5f)
            buttons.add(button)
        }
        if (RewardGenerator.abyssalRewardChoices?.mapNotNull { it.itemSlot?.itemModel }?.isNotEmpty() == true){
            buttonTable.add(inventoryButton).size(70f).space(5f)
        }
        resultItemTable.add(buttonTable).grow()
    }


    /**
     * The first reward button receives initial focus. The compare button is always registered,
     * even when it is not in the layout.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        firstFocuseActor = null
        for (button in buttons){
            addFocusableActor(button)
            if (firstFocuseActor == null) firstFocuseActor = button
        }
        addFocusableActor(inventoryButton)

    }
    /**
     * Each button shows either an item portrait or a stat table for its reward. Touching it gives
     * the reward to the player party and hides the rewards window through the Windows singleton.
     */
    class RewardButton(var reward: Reward) : Button(Global.assets.uiSkin, "large"){
        var label = Label("", Global.assets.uiSkin)
        var unit: UnitModel? = null
        var itemPotrait = ItemPotraitTable()
        var statLabel = StatTable()
        init {
            // The children ignore touch, so presses and hover always land on the button itself.
            label.setTouchable(Touchable.disabled)
            itemPotrait.setTouchable(Touchable.disabled)
            statLabel.setTouchable(Touchable.disabled)
            var item = reward.itemSlot?.itemModel
            var stat = reward.stat
            var amount = reward.amount
            var amountPercent = reward.amountPercent
            if (item!=null) {
                item.matchView()
                itemPotrait.itemModel = item
                add(itemPotrait).grow()
                // Hovering shows the item tooltip against the unit assigned after construction,
                // and leaving releases it.
                this.addListener( object : InputListener() {
                    override fun exit(
                        event: InputEvent?,
                        x: Float,
                        y: Float,
                        pointer: Int,
                        toActor: Actor?
                    ) {
                        TooltipManager.releaseTooltip()
                    }

                    override fun enter(
                        event: InputEvent?,
                        x: Float,
                        y: Float,
                        pointer: Int,
                        fromActor: Actor?
                    ) {
                        TooltipManager.setItemTooltip(this@RewardButton,itemPotrait.itemModel,unit)
                    }
                })
            } else if (stat!=null){
                if (stat==EStat.EXP){
                    // The stat display uses the flat amount when it is positive, otherwise the
                    // percentage; the experience tooltip always quotes the flat amount.
                    statLabel.setStat(stat,if (amount>0) amount else amountPercent)
                    add(statLabel).grow()
                    addTooltip(bundle("xp_reward_title",amount.toString()), null, bundle("xp_reward_desc",amount.toString()), 180f, TooltipManager.EPosition.Upper)
                }else if (stat==EStat.HP && reward.amountPercent>0){
                    statLabel.setStat(stat,if (amount>0) amount else amountPercent)
                    add(statLabel).grow()
                    addTooltip(bundle("heal_reward_title",amountPercent.toString()), null, bundle("heal_reward_desc",amountPercent.toString()), 180f, TooltipManager.EPosition.Upper)
                } else {
                    statLabel.setStat(stat,if (amount>0) amount else amountPercent)
                    add(statLabel).grow()
                    this.addTooltip(stat.getName(), null, stat.getDesc(), 180f, TooltipManager.EPosition.Upper)
                }
            }
            // An item reward first opens the tooltip window for confirmation, and its callback
            // grants the reward and hides both windows. A stat reward is granted and the window
            // hidden immediately.
            onTouchDown {
                var item = reward.itemSlot?.itemModel
                if (item!=null){
                    Windows.tooltipWindow.open(item, bundle("select_item")) {
                        reward.giveResultTo(Global.mc.playerParty)
                        Windows.tooltipWindow.hideTable()
                        Windows.battleRewardsWindow.hideTable()
                    }
                } else {
                    reward.giveResultTo(Global.mc.playerParty)
                    Windows.battleRewardsWindow.hideTable()
                }
                true
            }
        }

        /**
         * This lets the tooltip be recomputed for a different unit; it has no effect on stat
         * rewards, which have no item model.
         */
        fun updateTooltip(unit: UnitModel?) {
            if (itemPotrait.itemModel != null) {
                TooltipManager.setItemTooltip(this, itemPotrait.itemModel, unit)
            }
        }
    }

}
