/*
 * Builds a quest node, headed by itself, that offers to hire the given unit for gold or to
 * decline.
 */
package com.jalnetor.game.quest

import com.jalnetor.game.Global
import com.jalnetor.game.model.UnitModel

class MercQuestNode(unit: UnitModel) : QuestNode() {
    var unitTemplateName: String? = null
    override var owner: UnitModel? = null
        set(value) {
            value?.let {
                unitTemplateName = it.unitClass?.name ?: it.unitRace?.name
            }
            field = value
        }

    init {
        setHead(true)
        setHead(this)
        // Must run before the hire result is built, because the owner setter fills
        // unitTemplateName, which is read with !! below and throws if no class or race name was
        // found.
        owner = unit

        val tempChoices = ArrayList<QuestNode>()
        val hireChoice = QuestNode()
        val hireInfo = QuestInfo()
        // The gold amount is the negated template basePrice, or -50 when no price is found; a
        // basePrice of 120 gives "Resource/Allies/Gold/-120".
        hireInfo.result = arrayOf("Resource/Allies/Gold/" + (-(Global.assets.getUnitTemplate(unitTemplateName!!)?.basePrice ?: 50)), "HireOwner")
        hireInfo.name = "choice_hire"
        hireChoice.questInfo = hireInfo
        hireChoice.parent = this
        hireChoice.setHead(this)
        val noneChoice = QuestNode()
        noneChoice.infoName = "choice_none"
        noneChoice.noResultMessage = true
        noneChoice.parent = this
        noneChoice.setHead(this)
        tempChoices.add(hireChoice)
        tempChoices.add(noneChoice)
        choices = tempChoices
    }
}
