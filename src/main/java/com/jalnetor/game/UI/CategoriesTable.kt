/*
 * Lays out a unit's sex icon followed by one icon per category in a single row, each 12 by 12.
 * setCategory stores the unit that the tooltip lambda reads and fills the presenters that
 * addFocusableActors checks, so it should run before both.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.UnitModel

class CategoriesTable: Table() {
    companion object{
        const val size = 12f
    }
    var unit: UnitModel?=null
    var sexPresenter = SexTable()
    var categoryPresenters = Array(5){CategoryPresenter()}
    init {
        sexPresenter.touchable = Touchable.enabled
        // The text is built on each request from the current unit: one bulleted name and
        // description per category, separated by blank lines, or empty when no unit or categories
        // are set.
        addTooltip("category".bundle(),null,{unit?.categories?.map { "* ${it.getName()}: ${it.getDesc()}" }?.joinToString("\n\n").orEmpty()})
    }
    fun setCategory(unit: UnitModel, grow: Boolean = true){
        this.unit=unit
        clearChildren()
        sexPresenter.sex = unit.sex
        add(sexPresenter).size(size)
        // With five presenters, getOrNull skips any category past the fifth.
        unit.categories?.forEachIndexed { index, category ->
            categoryPresenters.getOrNull(index)?.let {
                it.setIcon(category)
                add(it).size(size).padLeft(2f)
            }
        }
        // Passing grow as false omits the trailing growing cell, so the row keeps only its own
        // width.
        if(grow)
        add().growX()
    }

    fun addFocusableActors(window: BaseWindow) {
        window.addFocusableActor(this.sexPresenter)
        categoryPresenters.forEach {
            if(it.category != null)
                window.addFocusableActor(it)
        }
    }

}
