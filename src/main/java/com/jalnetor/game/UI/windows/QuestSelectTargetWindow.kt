/*
 * A small window where the player picks which party member gets a quest choice's result. Sixteen
 * CharPanels are built once and reused. Setting party clears the selection and refills the panels
 * from the members, skipping guests and summoned units, eight to a row. Clicking a panel records
 * the unit, checks the node's conditions again, logs the choice, and then either hands the node to
 * the quest presenter or applies its results, and finally hides the window.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.CharPanel
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.quest.QuestNode

class QuestSelectTargetWindow : BaseWindow(true,true, BaseWindow.EWindowSize.Small){
    /**
     * A non-null party resets selected and rebuilds the panels through update. Null is stored
     * without any refresh, so the old panels stay filled.
     */
    var party:Party? = null
        set(p) {
            if(p!=null) {
                field = p
                selected = null
                update()
            }
            field = p
        }
    var node: QuestNode? = null
    var infoStr:String? = null
    lateinit var  unitButtons : ArrayList<CharPanel>
    val buttonTable : Table
    var selected :UnitModel? = null
    init {
        val btns = ArrayList<CharPanel>()
        for(i in 0 until 16) {
            val p = CharPanel()
            p.addListener(object : ClickListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    val s = p.unit?.nameToShow
                    if(s!=null) {
                        com.jalnetor.game.managers.TooltipManager.setTooltip(
                            p,
                            null,
                            null,
                            s,
                            80.0f
                        )
                    }
                    super.enter(event, x, y, pointer, fromActor)
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    com.jalnetor.game.managers.TooltipManager.releaseTooltip()
                }

                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    // selected is written before the condition check, so it keeps the clicked unit
                    // even when the check fails and the window stays open.
                    selected = p.unit
                    if (node?.checkCondition(node?.conditions, true) == true) {
                        com.jalnetor.game.managers.LogManager.addLog(com.jalnetor.game.managers.LogManager.ELogType.LOG_EventChoice, node?.summary)
                        if (node != null && !node!!.noResultMessage)
                        {
                            Windows.questPresenter.questNode = node!!
                            // node is cleared only on this path. The direct-apply path below
                            // leaves it set.
                            node = null
                            hideTable()
                        }
                        else {
                            if (node != null) {
                                node?.giveResult(node?.results)
                            }
                            hideTable()
                        }
                    }
                    return true
                }
            })
            btns.add(p)
        }
        unitButtons = btns
        table.add(descLabel).width(320f).pad(10f)
            .padTop(15f)
            .padBottom(5f)
            .row()
        descLabel.setText(bundle("choose_result_target_message"))
        descLabel.setWrap(true)
        buttonTable = Table()
        table.add(buttonTable).pad(10f)
            .row()
    }
    fun setUnitButtons(){
        buttonTable.clearChildren()
        // Every panel is cleared first so that panels not filled again keep no old unit.
        // addFocusableActors registers only panels that have a unit.
        for(b in unitButtons){ b.unit = null }
        party?.members?.let{
            // x counts only placed members and breaks the row at each multiple of 8. Ten eligible
            // members give a row of 8 and a row of 2. Members past the sixteenth still count up x,
            // but getOrNull gives them no panel.
            var x = 0
            iterator@ for (m in it){
                if(m.isGuest) continue@iterator
                if(m.summonedType != ESummonType.NotSummon) continue@iterator
                val b = unitButtons.getOrNull(x)
                b?.let{
                    b.unit = m
                    buttonTable.add(b).size(35.0f).padBottom(20f).space(2.0f)
                }
                x+=1
                if (x%8 == 0){
                    buttonTable.row()
                }
            }
        }
    }
    override fun update() {
        Windows.playerInformationWindow.equipSlotsPresenter.update()
        // infoStr, when set, follows the prompt after a blank line.
        descLabel.setText(I18NManager.getBundle("select_a_member_message") + (if(infoStr != null) "\n\n" + infoStr else ""))
        setUnitButtons()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        for(c in unitButtons) {
            if(c.unit != null)
                Global.ui_stage.addFocusableActor(c)
        }
        setFirstFocuseActor(if(unitButtons.size > 0) unitButtons[0] else null)
    }

    override fun onWindowClosed() {
        // Closing refreshes the HUD when one exists.
        Global.hud?.update()
    }
}
