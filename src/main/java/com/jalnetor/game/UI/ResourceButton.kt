/*
 * A text button that carries a cost shown by a StatTable, checks whether a party can pay it, and
 * deducts it. Because decResource subtracts without checking, hasResource is the gate to call
 * first.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.model.Party
import com.jalnetor.game.stats.EStat

class ResourceButton: TextButton {
    var statTable:StatTable
    constructor(text: String):super(text, Global.assets.uiSkin) {
        // The button starts with a zero Soul cost until setStat replaces it.
        statTable = StatTable(EStat.Soul, 0)
        statTable.touchable = Touchable.disabled
        label.touchable = Touchable.disabled
        add(statTable).spaceLeft(4f)
    }
    constructor(text: String, statType: EStat, amount: Int):this(text){
        setStat(statType, amount)
    }
    fun setStat(statType: EStat, amount: Int){
        statTable.setStat(statType, amount)
    }
    fun hasResource(party: Party?):Boolean{
        party?:return false
        // Only Soul and Gold are payable; any other stat type, or a null party, counts as
        // unaffordable.
        when(statTable.statType){
            EStat.Soul -> return party.soul >= statTable.amount
            EStat.Gold -> return party.gold >= statTable.amount
            else -> {
                return false
            }
        }
    }
    fun decResource(party: Party?){
        party?:return
        when(statTable.statType){
            EStat.Soul -> party.addSoul(-statTable.amount)
            EStat.Gold -> party.addGold(-statTable.amount)
            else -> {}
        }
    }
}
