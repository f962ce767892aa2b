/*
 * A text button for one quest choice. Assigning a node sets the button's text and a row of
 * stat-change tables. A press takes one of three paths. A "choice_none" node only hides the quest
 * presenter. A node that needs a target opens the target-selection window. Any other node is
 * logged once its conditions pass, then either handed to the presenter or applied at once. While
 * the presenter's lockInput is set, presses do nothing. Hovering with the mouse shows the result
 * text as a tooltip.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.EStat

class QuestChoiceButton : TextButton("", Global.assets.uiSkin,"text_middle") {
        /**
         * Holds one StatTable for each Resource result of the node, and is hidden when the node
         * has none.
         */
        var conditionTable:Table
        var node: QuestNode? = null
            set(n) {
                if (n != null) {
                    setText("      " + n.summary)
                    label.setWrap(true)
                    conditionTable.clearChildren()
                    var b = false
                    for(t in n.results){
                        if(t.command == QuestNode.EQuestCommand.Resource){
                            // Alignment keeps its sign, and so does an ally target other than
                            // FromAllyToEnemy. Every other target is negated. For example, amount
                            // 5 for a non-Alignment stat whose target is not an ally target shows
                            // as -5.
                            val amount = if(t.stat == EStat.Alignment || t.target != QuestNode.EQuestTarget.FromAllyToEnemy && t.target.isAllyTarget()) t.amount else -t.amount
                            // Each Resource result must carry a stat, because a null stat throws
                            // here.
                            val table = StatTable(t.stat!!,amount)
                            conditionTable.add(table).height(20.0f).padRight(3.0f)
                            b = true
                        }
                        else if(t.command == QuestNode.EQuestCommand.Hire){
                        }
                    }

                    // b becomes true only when at least one Resource result added a table.
                    if(b){
                        conditionTable.setVisible(true)
                    }
                    else{
                        conditionTable.setVisible(false)
                    }
                    field = n
                }
            }
        init{
            // The button is kept in qb because inside the anonymous listener below, this refers to
            // the listener.
            val qb = this
            conditionTable = Table(Global.assets.uiSkin)
            label.setTouchable(Touchable.disabled)
            label.setAlignment(Align.left)
            add(conditionTable)
            addListener(object : InputListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    if (!Windows.questPresenter.lockInput) {
                        if(node?.infoName == "choice_none"){
                            Windows.questPresenter.hideTable()
                        }
                        else if (node?.needSelected() == true) {
                            if (node?.checkCondition(node?.conditions, true, true) == true) {
                                val currentInfoStr = node?.getResultInfo(true)
                                Windows.questSelectTargetWindow.node = node
                                Windows.questSelectTargetWindow.party = Global.mc.playerParty
                                Windows.questSelectTargetWindow.infoStr = currentInfoStr
                                Windows.questSelectTargetWindow.open()
                            }
                        } else {
                            if (node?.checkCondition(node?.conditions, true) == true) {
                                com.jalnetor.game.managers.LogManager.addLog(com.jalnetor.game.managers.LogManager.ELogType.LOG_EventChoice, node?.summary)
                                // When noResultMessage is false, the presenter takes the node and
                                // shows its result. Otherwise the results are applied straight
                                // away with no message.
                                if (node != null && !node!!.noResultMessage) {
                                    Windows.questPresenter.questNode = node!!
                                } else {
                                    if (node != null) {
                                        node?.giveResult(node?.results)
                                    }
                                }
                            }
                        }
                    }
                    // True is returned even while input is locked, so the button still claims the
                    // touch and gets its touch-up.
                    return true
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                    var str:String? = node?.getResultInfo()
                    if(str == null) str = ""
                    // A pointer of -1 means a mouse-move enter in scene2d, so only hovering shows
                    // the tooltip. A null or empty result text shows nothing.
                    if(str != ""&&pointer == -1){
                        com.jalnetor.game.managers.TooltipManager.setTooltip(qb,null,null,
                            str.trimEnd(), 150f, com.jalnetor.game.managers.TooltipManager.EPosition.Right)
                    }
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    // The tooltip is released on every exit, even when enter set none.
                    com.jalnetor.game.managers.TooltipManager.releaseTooltip()
                }
            })
    }
}
