/*
 * Shows a small centered window for editing one stat, made of its own StatPresenter and
 * StatController paired with a text field and a wrapped info label. A StatController opens it by
 * calling setAndOpen with itself, and the window copies that controller's stat, debug mode, party
 * and parent window into its own controller. Closing the window through hideTable drops those
 * references again, so each open depends on a fresh setAndOpen call.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.StatController
import com.jalnetor.game.UI.StatPresenter
import com.jalnetor.game.model.Party
import com.jalnetor.game.stats.Stat

class StatControllerWindow : BaseWindow(true, true, EWindowSize.Small, EWindowPosition.Center) {

    var parentController: StatController? = null
    var party: Party? = null
    var stat: Stat? = null
    var statPresenter = StatPresenter()
    var statController= StatController(true)
    var infoLabel = Label("", Global.assets.uiSkin)

    init{
        statPresenter.setLarge()
        // Removes the listeners the presenter already has, so inside this window it only displays
        // the stat and its controller does the input.
        statPresenter.clearListeners()
        statController.presenter = statPresenter
        setAboveWhenMobile = true

        val innerTable = Table()
        // The presenter takes a fixed 75-wide first column and the controller sits beside it on
        // the same row.
        innerTable.add(statPresenter).width(75f).left()
        innerTable.add(statController).left().row()

        val textFieldTable = Table()
        textFieldTable.add(statController.textField)

        table.add(innerTable).space(4f).padTop(25f).row()
        table.add(textFieldTable).space(10f).row()
        // The fixed 200 by 75 size gives the wrapped label a width to break lines against, and
        // colspan(2) lets it span both columns.
        table.add(infoLabel).colspan(2).size(200f, 75f).pad(10f).row()
        infoLabel.wrap = true

    }

    fun setAndOpen(parentController: StatController){
        this.parentController = parentController
        statPresenter.stat = parentController.stat
        statController.stat = parentController.stat
        statController.debugMode = parentController.debugMode
        statController.party = parentController.party
        statController.parentWindow = parentController.parentWindow

        val info = statController.stat?.statType?.getInfo()
        // Empties the text field so input typed during an earlier open is not carried over.
        statController.textField.text = ""
        infoLabel.setText(info)

        open()
    }

    override fun hideTable() {
        // The base hide runs first, then everything copied in setAndOpen is reset, and debug mode
        // returns to false.
        super.hideTable()
        parentController = null
        statController.stat = null
        statController.debugMode = false
        statController.party = null
        statController.parentWindow = null

        stat = null
        party = null
    }
}
