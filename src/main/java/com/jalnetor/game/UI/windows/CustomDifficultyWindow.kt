package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.model.Environment

/**
 * Edits every difficulty element that the game modifiers don't cover, on the shared setting it is
 * given; the presets set them all to a difficulty's values. With incOnly an element can only be
 * made harder than it was when the setting was given.
 */
open class CustomDifficultyWindow(incOnly: Boolean) : GameModifierWindow() {
    val presetTable = Table()
    val presetButtons = listOf(Environment.EDifficulty.Casual, Environment.EDifficulty.Veteran, Environment.EDifficulty.Torment).map { difficulty ->
        TextButton(difficulty.getName(), Global.assets.uiSkin).apply {
            label.touchable = Touchable.disabled
            onTouchDown {
                applyPreset(difficulty)
                true
            }
        }
    }

    init {
        this.incOnly = incOnly
        val modifierNames = elts.map { it.name }.toSet()
        widgets.clear()
        Difficulty.elts?.forEach { (name, elt) ->
            if (name !in modifierNames && !elt.legacy && !elt.disabled)
                widgets.add(if (elt.isBoolean()) DifficultyCheckBox(name, this) else DifficultyElementSelectBox(name, this))
        }
        presetButtons.forEach { presetTable.add(it).height(24f).space(4f) }
        nameRightTable.add(presetTable).right()
        nameLabel.setText(bundle("custom_difficulty"))
        descLabel.setText(bundle("custom_difficulty_desc"))
    }

    @JvmName("assignIncOnly")
    fun setIncOnly(flag: Boolean) {
        incOnly = flag
    }

    @JvmName("assignDifficultySetting")
    fun setDifficultySetting(setting: Difficulty.DifficultySetting?) {
        difficultySetting = setting
    }

    /**
     * Every element shown here takes the preset's value for the setting's game mode.
     */
    fun applyPreset(difficulty: Environment.EDifficulty) {
        val setting = difficultySetting ?: return
        val gameMode = setting.gameMode ?: Global.gameMode
        widgets.forEach {
            val name = (it as? DifficultyCheckBox)?.eltName ?: (it as? DifficultyElementSelectBox)?.eltName ?: return@forEach
            setting[name] = Difficulty.getPresetAmount(gameMode, difficulty, 0, name)
        }
        setting.difficulty = difficulty
        updateUIElts()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        if (presetTable.isVisible) presetButtons.forEach { it.addFocusableActor() }
    }
}
