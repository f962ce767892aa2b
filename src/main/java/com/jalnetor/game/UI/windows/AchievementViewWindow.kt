/*
 * Lists every achievement as a button row in a vertically scrolling pane, with a count of earned
 * ones above it and an accept button below that closes the window. The init block builds the fixed
 * frame once; update() empties and rebuilds the rows and achievementButtons each time it runs.
 * addFocusableActors registers the accept button and whatever row buttons the last update() left
 * in achievementButtons, so rows built later are not focusable until it runs again.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.provider_apis.Achievements

/**
 * Every achievement in a list: its icon (the "_un" one while not earned), name, description and
 * progress, and what it unlocks as a tooltip. update() reads the earned states from Global.ac.
 */
class AchievementViewWindow : BaseWindow(true, true, EWindowSize.Normal) {
    val countLabel = Label("", Global.assets.uiSkin, "little_large", "base_font_color")
    val achievementTable = Table()
    val achievementPane: MyControllerScrollPane
    val acceptButton = TextButton(bundle("accept"), Global.assets.uiSkin, "text_middle")
    /**
     * Holds the current rows only, in the order of Achievements.ACHIEVEMENT.entries; update()
     * refills it.
     */
    val achievementButtons = ArrayList<Button>()

    init {
        setTintBackground(true)
        addNameTableCenter()
        nameLabel.setText(bundle("achievements"))
        achievementPane = achievementTable.createScrollPane("no-background")
        // Only vertical scrolling stays on, so the list scrolls up and down but never sideways.
        achievementPane.setScrollingDisabled(true, false)
        primaryScrollPane = achievementPane

        table.add(countLabel).pad(5f).row()
        val borderTable = Table(Global.assets.uiSkin)
        borderTable.setBackground("outlined_button_dark_up_10")
        table.add(borderTable).expand().fill().pad(10f).padTop(0f).row()
        borderTable.add(achievementPane).grow()
        table.add(Label(bundle("per_unit_ach_desc"), Global.assets.uiSkin)).padBottom(5f).row()

        // Touches on the text land on the button itself rather than on its label.
        acceptButton.label.touchable = Touchable.disabled
        acceptButton.onTouchDown {
            hideTable()
            true
        }
        table.add(acceptButton).pad(5f).size(100f, 30f).row()
    }

    override fun update() {
        // Both are cleared first, so a repeated update() neither doubles the rows nor keeps stale
        // buttons for focus.
        achievementTable.clear()
        achievementButtons.clear()
        var achievedCount = 0
        for (ach in Achievements.ACHIEVEMENT.entries) {
            // When Global.ac is null, the comparison with true is false, so every achievement
            // counts as not earned.
            val achieved = Global.ac?.isAchieved(ach) == true
            if (achieved) achievedCount++
            val button = Button(Global.assets.uiSkin, "simple")
            val icon = Global.assets.getAchievementIcon(if (achieved) ach.iconName else ach.iconName + "_un")
            // An empty cell of the same size keeps the text columns lined up when no icon is
            // found.
            if (icon != null) button.add(Image(icon)).size(32f).pad(4f) else button.add().size(32f).pad(4f)

            val textTable = Table()
            textTable.add(Label(ach.getName(), Global.assets.uiSkin, "little_large", "base_font_color")).growX().left().row()
            textTable.add(Label(ach.desc, Global.assets.uiSkin).apply { setWrap(true) }).width(400f).left().row()
            ach.progress?.let { textTable.add(Label(it, Global.assets.uiSkin)).left().row() }
            // The text and state labels take no touches, so hovering or pressing anywhere on the
            // row reaches the button and its tooltip.
            textTable.touchable = Touchable.disabled
            button.add(textTable).growX().pad(4f)

            val stateLabel = if (achieved) Label(bundle("achieved"), Global.assets.uiSkin).apply { color = Color.GREEN }
                else Label(bundle("not_achieved"), Global.assets.uiSkin).apply { color = Color.LIGHT_GRAY }
            stateLabel.setAlignment(Align.right)
            stateLabel.touchable = Touchable.disabled
            button.add(stateLabel).width(70f).pad(4f)

            ach.unlockInfo?.let { button.addTooltip(bundle("unlock_title"), it, TooltipManager.EPosition.Upper, 200f) }
            achievementButtons.add(button)
            achievementTable.add(button).growX().pad(3f).padLeft(8f).padRight(8f).row()
        }
        // With 3 earned out of 10 entries, this shows the achievements title followed by ": 3/10".
        countLabel.setText("${bundle("achievements")}: $achievedCount/${Achievements.ACHIEVEMENT.entries.size}")
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(acceptButton)
        achievementButtons.forEach { addFocusableActor(it) }
        // Focus starts on the first achievement row, or on the accept button when the list is
        // empty.
        setFirstFocuseActor(achievementButtons.getOrNull(0) ?: acceptButton)
        setPrimaryScrollPane(achievementPane)
    }
}
