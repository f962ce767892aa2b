/*
 * Builds a credits window with a wrapped, scrollable label that shows the credits text inside a
 * dark outlined panel, and an accept button below that hides the window. All layout is assembled
 * once in init. The scroll pane is registered as the primary scroll pane, and the focus order puts
 * the accept button before the scroll pane.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager

class CreditsWindow : BaseWindow(autoClose = true, hotKeyToClose = true,
        windowSize = EWindowSize.Normal) {
    var infoLabel = Label("", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE))
    var contentsTable = TintedTable()
    var acceptButton = TextButton(bundle("accept"), Global.assets.uiSkin, "text_middle")
    val updatePane: MyControllerScrollPane

    init {

        // Touches on the label pass through to the button underneath it, so the button gets the
        // touch-down.
        acceptButton.label.touchable = Touchable.disabled
        updatePane = createScrollPane(contentsTable, "no-background")
        this.primaryScrollPane = this.updatePane
        @Suppress("LeakingThis")
        setTintBackground(true)

        // An empty padded row adds space above the title.
        table.add().pad(15f).row()
        nameLabel.setText(I18NManager.getBundle("menu_credits"))

        val tintedTable = Table(Global.assets.uiSkin).apply {
            setBackground("outlined_button_dark_up_10")
        }
        table.add(tintedTable)
                .colspan(2).expand().fill().pad(10f).top().row()
        tintedTable.add(updatePane).grow()

        contentsTable.add(infoLabel).pad(10f).width(500f).growY()
        infoLabel.apply {
            setWrap(true)
            setAlignment(Align.topLeft)
            setText(Global.assets.credits)
            touchable = Touchable.disabled
        }

        // This local table shadows the window's table property, which is why the next line writes
        // this.table explicitly.
        val table = Table()
        table.add(acceptButton).pad(5f).size(100f, 30f)
        this.table.add(table).expandX().fillX().row()

        // Returning true marks the touch as handled.
        class AcceptClickAction : () -> Boolean {
            override operator fun invoke(): Boolean {
                hideTable()
                return true
            }
        }

        acceptButton.onTouchDown(listener = AcceptClickAction())
    }

    /**
     * The accept button gets first focus, so controller input lands on it when the window opens.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(acceptButton)
        addFocusableActor(updatePane)
        setFirstFocuseActor(acceptButton)
    }
}
