/*
 * Builds a button whose tooltip explains what a key unlocks and whose cells show one picture per
 * unlockable item. setUnlockInfo writes the soul cost or an unlocked note into text, then calls
 * addUnlock for the key or for each '/'-separated part. addUnlock appends a name and description,
 * then adds a class portrait, a party-leader portrait or a named tinted box. The one-argument
 * constructor then puts the soul cost table alone on a new row.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.stats.EStat
import ktx.collections.contains

import java.util.ArrayList

class UnlockInfoButton : Button {
    constructor() : super(Global.assets.uiSkin, "transparent")
    /**
     * Delegating to this() runs the property initializers first, so soulTable and text exist
     * before setUnlockInfo runs.
     */
    constructor(str:String) : this() {
        setUnlockInfo(str)

        row()
        add(soulTable).colspan(10).space(5f)
    }

    /**
     * Created on the first addUnlock and holds every added cell, so repeated classes and party
     * leaders are skipped.
     */
    var potraits : ArrayList<Table>? = null
    var soulTable = StatTable(EStat.Soul, 0)

    var text = ""

    fun setUnlockInfo(str : String) {
        // Without mpm the cost is 0 and every part counts as locked.
        val soul = Global.mpm?.getSoulToUnlock(str) ?:0
        if (soul > 0) {
            // Appends, so a second call adds to the earlier text instead of replacing it.
            text += "* " + bundle("soul_need") + ": [YELLOW]${soul}[]\n\n"
        }
        else
            text += bundle("unlocked") + "\n\n"

        if (str.contains('/')) {
            // For "a/b", a gets showName true and b gets false, so only the first party's portrait
            // is given its own name.
            for ((i, key) in str.split('/').withIndex()){
                addUnlock(key,Global.mpm?.isUnlocked(key) ?: false,i == 0)
            }
        }
        else {
            addUnlock(str,Global.mpm?.isUnlocked(str) ?: false)
        }
        if (soul > 0) {
            soulTable.setStat(EStat.Soul, soul)
            soulTable.isVisible = true
        }
        else
            soulTable.isVisible = false
        // The tooltip is attached once all parts are appended, with trailing blank lines trimmed.
        addTooltip(null, null, text.trim(), TooltipManager.EPosition.Down, 200f)

    }

    fun addUnlock (str : String, unlocked : Boolean, showName : Boolean = true) {
        // Appended before the duplicate checks, so a skipped duplicate still appears in the
        // tooltip.
        text += "# [GREEN]${I18NManager.getObjName(str)}[]\n  ${I18NManager.getObjDesc(str)}\n\n"

        if (str in Global.assets.unitClassMap) {
            val unitModel = Global.assets.getClassArcheoType(str)
            if (potraits?.any { it is PotraitTable && it.unitModel == unitModel } == true) return

            val potrait = PotraitTable()
            potrait.unitModel = unitModel
            if (unlocked) {
                potrait.silloutte = false
            }
            else {
                potrait.silloutte = true
            }
            if (potraits == null) {
                potraits = ArrayList()
            }
            add(potrait).size(20f, 60f)
            potraits?.add(potrait)
        }
        else if (str in Global.assets.partyInfoMap) {
            val partyInfo = Global.assets.getPartyInfo(str)
            val leader = Global.assets.getClassArcheoType(partyInfo?.leader)
            // Parties are matched by the leader's className, so two parties with the same leader
            // class produce one portrait.
            if (potraits?.any{it is PotraitTable && it.unitModel?.className == leader?.className } == true) return

            val potrait = PotraitTable()
            potrait.drawOutline = true

            potrait.unitModel = leader
            potrait.stripIfLong = false
            if (unlocked) {
                potrait.silloutte = false
            }
            else {
                potrait.silloutte = true
            }
            potrait.showUnitName = true
            if (showName) {
                potrait.nameLabel.setText(I18NManager.getObjName(str))
            }
            if (potraits == null) {
                potraits = ArrayList()
            }
            add(potrait).size(20f, 60f)
            potraits?.add(potrait)
        }
        else {
            // A key that is neither a class nor a party gets its wrapped, centred name in an
            // outlined 60 by 60 box, with no duplicate check and no locked look.
            val label = Label(I18NManager.getObjName(str), Global.assets.uiSkin)
            label.setWrap(true)
            label.setAlignment(Align.center)
            val table = TintedTable()
            table.drawOutline = true
            table.add(label).width(60f)
            if (potraits == null) {
                potraits = ArrayList()
            }
            add(table).size(60f, 60f).padLeft(10f).padRight(10f)
            potraits?.add(table)
        }

    }

}
