package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global

/**
 * Label styles shared by the HUD. Each read builds a new style from the loaded fonts, so a label
 * never keeps a font that a reload of the assets has disposed.
 */
object Styles {
    // Small outlined digits, as the level number under a unit's portrait.
    val commonUnitLevelLabelStyle: Label.LabelStyle
        get() = Label.LabelStyle(Global.assets.pixelOutlinedFont, Color.WHITE)

    // Outlined info text, for skill names and state messages.
    val armySequenceIndexStyle2: Label.LabelStyle
        get() = Label.LabelStyle(Global.assets.infoFont, Color.WHITE)
}
