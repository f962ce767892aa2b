/*
 * Shows the end-of-dungeon result: a victory or defeat banner fades in, then the window lists the
 * dungeon's reward or penalty consequences and one portrait per party member with XP outcomes.
 * updateWindow builds both rows from Global.mc's current dungeon and party and from
 * RewardGenerator's per-member XP and MVP, so playerWin and those generator values must be set
 * before it runs. open plays the banner animation first and opens the window only when that
 * animation finishes. Closing the window removes both banners from the stage.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.ImgLabelActor
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.RewardSlotPresenter
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Slot
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.actors.then
import ktx.async.KtxAsync

class DungeonRewardsWindow:BaseWindow(true,true,EWindowSize.Half) {
    val buttonTable = Table()
    val resultTable = Table()
    val resultItemTable = Table(Global.assets.uiSkin)
    val resultResourceTable = Table(Global.assets.uiSkin)
    val xpTable = Table(Global.assets.uiSkin)
    /**
     * Built once and reused on every update, so at most five consequences appear; past index 4
     * getOrNull returns null and further consequences are skipped.
     */
    val rewardSlotPresenters: Array<RewardSlotPresenter> = Array(5) {
        RewardSlotPresenter().apply { slot = Slot() }
    }
    var victoryTable = ImgLabelActor(I18NManager.getBundle("quest_success"),"victory_smaller",true)
    var defeatTable = ImgLabelActor(I18NManager.getBundle("quest_failure"),"defeat_smaller",true)
    var goldTable = StatTable(EStat.Gold,0)
    var manaTable = StatTable(EStat.Mana,0)
    var soulTable = StatTable(EStat.Soul,0)
    var expTable  = StatTable(EStat.EXP,0)
    var corruptionIncreased = false
    /**
     * Chooses both the consequence list that updateWindow shows and the banner that open animates;
     * defaults to a win.
     */
    var playerWin = true
    var titleEmptyTable = Table(Global.assets.uiSkin)
    var rewardLabel = Label(I18NManager.getBundle("item_rewards"),Global.assets.uiSkin,"title", Color.WHITE)
    var xpLabel = Label(I18NManager.getBundle("members"),Global.assets.uiSkin,"title", Color.WHITE)
    init {
        setClickToClose(true)
        // Fixed-height blank row spanning two columns at the top of the window.
        table.add(titleEmptyTable).height(110f).colspan(2).row()
        table.add(rewardLabel).row()
        table.add(resultItemTable).expandX().size(300f, 60f).pad(5f).top().row()
        table.add(xpLabel).padTop(5f).row()
        table.add(xpTable).expand().top().row()
    }

    /**
     * Both tables are cleared first so repeated calls don't stack actors. A missing dungeon or a
     * null consequence list leaves the reward row empty.
     */
    fun updateWindow() {
        resultItemTable.clearChildren()
        val currentDungeon = Global.mc.currentDungeon
        rewardSlotPresenters.forEach { it.clearReward() }
        if(playerWin) {
            rewardLabel.setText(bundle("rewards"))
            // Slots are filled in order; a consequence that can't be shown doesn't take a slot
            var slotIndex = 0
            currentDungeon?.dungeonRewardQuest?.consequences?.forEach { tuple ->
                val reward = rewardSlotPresenters.getOrNull(slotIndex)
                if(reward?.setQuestResult(tuple) == true) {
                    resultItemTable.add(reward).size(45f).pad(5f).padRight(10f)
                    slotIndex++
                }
            }
        }else {
            rewardLabel.setText(bundle("defeat_penalty"))
            // Same slot rule as the win branch, applied to the failure consequences.
            var slotIndex = 0
            currentDungeon?.dungeonFailResult?.consequences?.forEach { tuple ->
                val penalty = rewardSlotPresenters.getOrNull(slotIndex)
                if(penalty?.setQuestResult(tuple) == true) {
                    resultItemTable.add(penalty).size(45f).pad(5f).padRight(10f)
                    slotIndex++
                }
            }
        }
        xpTable.clearChildren()
        val party = Global.mc.playerParty
        party?.apply {

            // Six or more members switches to small portraits 24 high that wrap every six; with 8
            // members, index 5 closes the first row and the last two start a second one. Small
            // mode also hides level-up markers.
            val small = members.size >= 6
            members.forEachIndexed { index,model ->
                val xpGain = RewardGenerator.memberXpReward[index]
                val wrapperTable = Table(Global.assets.uiSkin)
                val xpTable = PotraitTable().apply {
                    drawOutline = true
                    drawStand = true
                    unitModel = model
                    this.small = small
                }
                // Predicts a level-up from this gain: EXP 80 plus gain 25 against MAXEXP 100 gives
                // 105 >= 100, so the skill-up icon shows unless small.
                if(model.get(EStat.EXP) + xpGain >= model.get(EStat.MAXEXP)) {
                    xpTable.showSkillUpIcon = !small
                    (model.view as UnitView)?.run { showedLevelUp = !small }
                }
                // The [YELLOW]...[] text uses libGDX color markup.
                if(model == RewardGenerator.mvp) {
                    xpTable.topInfoLabel.setText("[YELLOW]MVP[]")
                    xpTable.showTopInfoLabel = true
                }
                wrapperTable.add(xpTable).size(40f, if (small) 24f else 75f).padLeft(5f).padRight(5f).row()
                // Qualified because the local xpTable shadows this window's field.
                this@DungeonRewardsWindow.xpTable.add(wrapperTable)
                if(small && (index + 1) % 6 == 0) {
                    this@DungeonRewardsWindow.xpTable.row()
                }

            }
            // A trailing expanding empty cell soaks up the leftover space so the portraits stay
            // packed at the top.
            this@DungeonRewardsWindow.xpTable.row()
            this@DungeonRewardsWindow.xpTable.add (Table()).expand()
        }
    }

    /**
     * The banner goes straight onto the UI stage, centered and transparent. It fades in, pauses,
     * slides up to 65 above the vertical center, and only then calls super.open. This returns true
     * at once, before the window is actually open.
     */
    override fun open():Boolean {
        val panelActor = if(playerWin) victoryTable else defeatTable
        Global.ui_stage.addActor(panelActor)
        panelActor.setPosition(
            ViewController.centerUIX() - panelActor.width / 2,
            ViewController.centerUIY() - panelActor.height / 2
        )
        panelActor.color.a = 0f
        if(playerWin) SoundManager.playSound("battle_win.wav")
        // Scales all three durations: setting 1 gives 1.25, setting 3 gives 0.25 (fade 0.125 s,
        // pause 0.125 s, move 0.175 s), and anything else, including a null setting, gives 1.
        val speedFactor = when(Settings.setting?.turnMessageSpeed) {
            1    -> { 1.25f }
            3    -> { 0.25f }
            else -> { 1f }
        }
        val toPos = ViewController.UI_HEIGHT / 2 + 65f
        val toX = ViewController.centerUIX() - panelActor.width / 2
        panelActor.addAction(Actions.fadeIn(speedFactor * 0.5f).then(Actions.delay(speedFactor * 0.5f)).then(Actions.moveTo(toX ,toPos,speedFactor * 0.7f)).then(ExtActions.execute{
            super.open()
            // Bring the banner back above the freshly opened window
            KtxAsync.launch(handler) {
                delay(150L)
                panelActor.toFront()
            }
        }))
        return true
    }
    override fun onWindowClosed() {
        super.onWindowClosed()
        // Both banners are removed whichever one was shown; removing an actor that has no parent
        // does nothing.
        victoryTable.remove()
        defeatTable.remove()
    }
    override fun addFocusableActors() {
        super.addFocusableActors()
        // The close button takes the initial focus; with click-to-close on, clicking the window
        // closes it too.
        firstFocuseActor = closeButton
    }

}
