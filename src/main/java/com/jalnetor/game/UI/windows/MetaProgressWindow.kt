package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.UnlockInfoButton
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown

/**
 * The meta progression: the souls gathered over all runs, the score of the next unlock, and each
 * entry of MetaProgressManager's unlock list with its state. Unlocks are made by
 * MetaProgressManager.progress as souls come in, so the window only shows them.
 */
class MetaProgressWindow : BaseWindow(true, true, EWindowSize.Normal) {
    /**
     * True when the window is opened at the end of a run (a cleared facility): it then also shows
     * the souls that run earned. The menu opens the plain progress view with false.
     */
    var clearFacility = false
    val soulLabel = Label("", Global.assets.uiSkin, "little_large", "base_font_color")
    val unlockTable = Table()
    val unlockPane: MyControllerScrollPane
    val acceptButton = TextButton(bundle("accept"), Global.assets.uiSkin, "text_middle")
    val unlockButtons = ArrayList<UnlockInfoButton>()

    init {
        setTintBackground(true)
        addNameTableCenter()
        nameLabel.setText(bundle("unlock"))
        unlockPane = unlockTable.createScrollPane("no-background")
        unlockPane.setScrollingDisabled(true, false)
        primaryScrollPane = unlockPane

        soulLabel.setAlignment(Align.center)
        table.add(soulLabel).pad(5f).row()
        val borderTable = Table(Global.assets.uiSkin)
        borderTable.setBackground("outlined_button_dark_up_10")
        table.add(borderTable).expand().fill().pad(10f).padTop(0f).row()
        borderTable.add(unlockPane).grow()
        table.add(Label(bundle("progression_desc"), Global.assets.uiSkin)).padBottom(5f).row()

        acceptButton.label.touchable = Touchable.disabled
        acceptButton.onTouchDown {
            hideTable()
            true
        }
        table.add(acceptButton).pad(5f).size(100f, 30f).row()
    }

    /**
     * Rebuilds the soul line and the list from Global.mpm. Basic unlocks, given at the start, are
     * left out, as in the Crawlpedia's unlock tab.
     */
    override fun update() {
        val mpm = Global.mpm
        var text = if (mpm?.isUnlockedAll == true) bundle("no_unlock")
            else bundle("next_unlock_progression", "${mpm?.totalSoulScore ?: 0}/${mpm?.unlockScore ?: 0}")
        if (clearFacility) {
            text = "${bundle("soul_earned")}: ${Global.mc.playerParty?.soulCollectedDuringRun ?: 0}\n" + text
        }
        soulLabel.setText(text)

        unlockTable.clear()
        unlockButtons.clear()
        if (mpm == null) return
        var idx = 0
        for (entry in mpm.unlockList) {
            if (mpm.isBasicUnlock(entry)) continue
            val button = UnlockInfoButton(entry)
            unlockButtons.add(button)
            val soul = mpm.getSoulToUnlock(entry)
            val stateLabel = if (mpm.isItemUnlocked(entry) || soul <= 0)
                Label(bundle("unlocked"), Global.assets.uiSkin).apply { color = Color.GREEN }
            else
                Label("${bundle("soul_need")}: $soul", Global.assets.uiSkin).apply { color = Color.LIGHT_GRAY }
            stateLabel.touchable = Touchable.disabled
            val cell = Table()
            cell.add(button).size(100f, 90f).row()
            cell.add(stateLabel).height(14f)
            unlockTable.add(cell).space(20f).spaceTop(10f).spaceBottom(10f)
            // Four entries a row.
            if (++idx % 4 == 0) unlockTable.row()
        }
        unlockTable.row()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(acceptButton)
        unlockButtons.forEach { addFocusableActor(it) }
        setFirstFocuseActor(unlockButtons.getOrNull(0) ?: acceptButton)
        setPrimaryScrollPane(unlockPane)
    }
}
