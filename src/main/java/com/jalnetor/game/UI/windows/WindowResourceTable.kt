/*
 * Shows a strip of four small presenters with a party's hire, soul, gold and alignment stats, each
 * sized 40 by 20. setParty binds the presenters to the party's stat entries, and update refreshes
 * their display.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.UI.SmallAlignmentPresenter
import com.jalnetor.game.UI.SmallStatPresenter
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.model.Party
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat

class WindowResourceTable : TintedTable() {
    var goldPresenterSmall: SmallStatPresenter = SmallStatPresenter()
    var soulPresenterSmall: SmallStatPresenter = SmallStatPresenter()
    var hirePresenterSmall: SmallStatPresenter = SmallStatPresenter()
    var alignmentPresenterSmall: SmallAlignmentPresenter = SmallAlignmentPresenter()

    init {
        add(hirePresenterSmall).size(40f, 20f)
        add(soulPresenterSmall).size(40f, 20f)
        add(goldPresenterSmall).size(40f, 20f)
        add(alignmentPresenterSmall).size(40f, 20f)

        setSize(200f, 14f)
    }

    fun setParty(party: Party) {
        // Each cast throws if the stat is missing or is not a Stat; the hire presenter also takes
        // MaxHire as its second stat.
        soulPresenterSmall?.stat = party.stats[EStat.Soul] as Stat
        goldPresenterSmall?.stat = party.stats[EStat.Gold] as Stat
        hirePresenterSmall?.stat = party.stats[EStat.Hire] as Stat
        hirePresenterSmall?.stat2 = party.stats[EStat.MaxHire] as Stat
        alignmentPresenterSmall?.stat = party.stats[EStat.Alignment] as Stat
    }

    fun update() {
        goldPresenterSmall.update()
        soulPresenterSmall.update()
        hirePresenterSmall.update()
        alignmentPresenterSmall.update()
    }

    fun isShowing(): Boolean {
        // True while the table is attached to a parent actor.
        return hasParent()
    }
}
