/*
 * A ranking row button that shows a slot number, a one-line run summary and small portraits of the
 * party. Assigning elt rebuilds the inner table. A non-null entry lays out the summary label and
 * the member panels built by setPartyMembers, while null shows a localized empty message. The slot
 * number comes from index, which must be set before elt.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.ControllerSaveFileSelectionWindow
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.RankingElt

class RankingButton: Button(Global.assets.uiSkin, "outline"){
    var elt: RankingElt? = null
        get() = field
        set(value) {
            // The label reads index at assignment time, so later changes to index are not shown
            // until elt is set again.
            label.setText("$index")
            table.clear()
            field = value
            if(value != null) {
                val elt = value
                table.clear()
                table.add(smallFontLabel).width(240f).left()
                val dungeonLevel = "${elt.dungeonType?.getName() ?: ""} ${I18NManager.getBundle("lvl")} ${elt.currentDungeonDifficulty}"
                // Joined as "mode difficulty / elapsed time / dungeon lvl N", with the dungeon
                // name blank when dungeonType is null.
                smallFontLabel.setText("${elt.gameMode.getName()} ${elt.gameDifficulty.getName()} / ${elt.getElapsedTimeString()} / $dungeonLevel")
                setPartyMembers()
                table.add(charTable).expandX().left()
            } else {
                table.clear()
                table.add(smallFontLabel).width(240f).left()
                // The empty growing cell takes the space the portraits would fill, which keeps
                // rows aligned.
                table.add().growX().left()
                label.setText("$index")
                smallFontLabel.setText(I18NManager.getBundle("empty"))
            }
        }
    var table = Table()
    var index = -1
    val label = Label("", Label.LabelStyle(Global.assets.largeFont, Color.WHITE))
    val smallFontLabel = Label("", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE))
    var charTable = Table()
    init{
        label.setAlignment(Align.center)
        clearChildren()
        add(label).size(40f)
        add(table).growX()
        label.setAlignment(Align.center)
        // Disabled labels let clicks pass through to the button itself.
        label.touchable = Touchable.disabled
        smallFontLabel.touchable = Touchable.disabled
    }
    fun setPartyMembers(){
        charTable.clearChildren()
        val table = Table()
        charTable.add(table).padTop(2f).padBottom(2f).growX()
        val partyMemebers = elt?.members
        if (partyMemebers != null) {
            // At most the first eight members are considered, and summoned units among them are
            // skipped, so fewer than eight portraits can appear.
            val min = minOf(partyMemebers.size, 8)
            for(i in 0 until min){
                val unitModel = partyMemebers[i]
                if(unitModel.summonedType != ESummonType.Summon){
                    val charPanel = ControllerSaveFileSelectionWindow.CharPanel()
                    charPanel.unit = unitModel
                    charPanel.touchable = Touchable.disabled
                    table.add(charPanel).size(30f, 30f).pad(2f).padTop(2f).padBottom(8f)
                    index ++
                }
            }
        }

    }
}
