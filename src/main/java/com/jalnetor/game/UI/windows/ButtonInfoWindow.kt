package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.HotKeyLabel
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

/**
 * What the HUD's buttons do and the key bound to each: first the skill buttons of the given unit
 * (its skills in HUD order, on SKILL1 onward), then the other HUD buttons.
 */
class ButtonInfoWindow : BaseWindow(true, true, EWindowSize.Normal) {
    val infoTable = Table()
    val infoPane: MyControllerScrollPane
    val acceptButton = TextButton(bundle("accept"), Global.assets.uiSkin, "text_middle")

    /** The inputs of the HUD buttons other than the skill buttons. */
    val hudInputs = arrayOf(GameInput.END, GameInput.UNDO, GameInput.INVENTORY, GameInput.CARD, GameInput.MAP,
        GameInput.NEXT_CHAR, GameInput.OPEN_PIE_MENU, GameInput.FUNCTION, GameInput.ROTATEL, GameInput.ROTATER,
        GameInput.ZOOMIN, GameInput.ZOOMOUT, GameInput.GIVE_UP, GameInput.MENU, GameInput.SHOW_KEYS, GameInput.INFO)

    init {
        setTintBackground(true)
        addNameTableCenter()
        nameLabel.setText(bundle("button_info_window"))
        infoPane = infoTable.createScrollPane("no-background")
        infoPane.setScrollingDisabled(true, false)
        primaryScrollPane = infoPane

        val borderTable = Table(Global.assets.uiSkin)
        borderTable.setBackground("outlined_button_dark_up_10")
        table.add(borderTable).expand().fill().pad(10f).row()
        borderTable.add(infoPane).grow()

        acceptButton.label.touchable = Touchable.disabled
        acceptButton.onTouchDown {
            hideTable()
            true
        }
        table.add(acceptButton).pad(5f).size(100f, 30f).row()
    }

    fun open(unit: UnitModel?): Boolean {
        this.unit = unit
        return open()
    }

    override fun update() {
        infoTable.clear()
        unit?.inventory?.getSkillsToShow()?.forEachIndexed { i, ability ->
            // SKILL1 to SKILL16 are consecutive constants, one for each HUD skill button.
            if (ability == null || i >= 16) return@forEachIndexed
            addRow(GameInput[GameInput.SKILL1.ordinal + i], Image(Global.assets.getIcon(ability.info.iconName ?: "default")),
                ability.getNameToShow(), I18NManager.getAbDesc(ability.name))
        }
        for (input in hudInputs) addRow(input, null, input.displayName, input.desc ?: "")
    }

    private fun addRow(input: GameInput, icon: Actor?, name: String, desc: String) {
        // The key label would send its input when touched, so it only shows here.
        val keyLabel = HotKeyLabel(input).apply { touchable = Touchable.disabled }
        infoTable.add(keyLabel).width(60f).pad(3f)
        if (icon != null) infoTable.add(icon).size(16f).pad(3f) else infoTable.add().size(16f).pad(3f)
        infoTable.add(Label(name, Global.assets.uiSkin, "little_large", "base_font_color")).width(130f).left().pad(3f)
        infoTable.add(Label(desc, Global.assets.uiSkin).apply { setWrap(true) }).width(330f).left().pad(3f).row()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(acceptButton)
        setFirstFocuseActor(acceptButton)
        setPrimaryScrollPane(infoPane)
    }
}
