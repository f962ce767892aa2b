/*
 * A callable that moves a table to the floor view, raises it by the model height converted through
 * toZ, and shows it.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.managers.ViewController

class ShowMessageAction(private val table: Table, private val floorView: FloorView) : () -> Unit {
    override fun invoke() {
        table.setPosition(floorView.x,
            floorView.y + ViewController.toZ(floorView.model.modelHeight))
        table.isVisible = true
    }
}
