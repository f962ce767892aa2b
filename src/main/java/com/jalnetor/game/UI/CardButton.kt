/*
 * Draws one action card as a clickable bordered tile, 105 by 125, with the card's localized name
 * and description. Assigning card refills the texts, highlighted switches the border and title
 * colors, and act shows the used and selected badges each frame. Drawing is clipped to the tile's
 * bounds.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.managers.I18NManager

class CardButton(card: ActionCard?) : TintedTable() {
    val WIDTH = 105f
    val HEIGHT = 125f

    /**
     * Assigning null keeps the previous title and description text.
     */
    var card: ActionCard? = null
        set(value) {
            field = value
            if (value != null) {
                setCardDesc(value)
            }
        }

    var usedLabel = Label("[GREEN]" + I18NManager.getBundle("used") + "[]", Global.assets.uiSkin)
    var selectedLabel = Label("[GREEN]" + I18NManager.getBundle("selected") + "[]", Global.assets.uiSkin)
    val title: BaseWindow.UnderlinedLabel = BaseWindow.UnderlinedLabel("", BaseWindow.EFontSize.Medium)
    val description: Label = Label("", Global.assets.uiSkin)
    var bdryNonHighlight: Color = Color(0.5f, 0.5f, 0.5f, 1f)
    var bdryHighlight: Color? = Color.YELLOW
    var highlighted: Boolean = false
        set(highlight) {
            field = highlight
            if (highlight) {
                // Throws if bdryHighlight has been set to null.
                outlineColor = bdryHighlight!!
                title.label.color = Color.YELLOW
            } else {
                outlineColor = bdryNonHighlight
                title.label.color = Color.WHITE
            }
        }
    var selected: Boolean = false

    init {
        // Goes through the setter, so a non-null card fills the texts during construction.
        this.card = card

        // Title and description ignore touches, so hits on them fall through to the button itself.
        title.touchable = Touchable.disabled
        val label = title.label
        // The label is taken out and added back alone with a fixed width of 100, which lets the
        // ellipsis cut long names.
        title.clearChildren()
        title.add(label).width(WIDTH-5f)
        title.label.setEllipsis("..")

        description.touchable = Touchable.disabled

        setTouchable(Touchable.enabled)
        drawOutline = true
        bckColor = Color(0.13f, 0.13f, 0.23f, 1f)
        this.add(title).size(WIDTH-8f, 32f).growX().pad(2f).padTop(8f).row()
        this.add(description).pad(4f).padTop(0f).spaceBottom(8f).expand().growX().top().height(HEIGHT-40f)
        this.addActor(usedLabel)
        this.addActor(selectedLabel)
        // The badges float over the layout as free actors, used at (35, 5) and selected at (50,
        // 113).
        usedLabel.setPosition(WIDTH-70f, 5f)
        selectedLabel.setPosition(WIDTH-55f, HEIGHT-12f)
        usedLabel.isVisible = false
        selectedLabel.isVisible = false
        description.setWrap(true)
        description.setAlignment(Align.top)
    }

    fun setCardDesc(card: ActionCard) {
        title.text = I18NManager.getCardName(card.name)
        description.setText(I18NManager.getCardDesc(card.name))
    }

    override fun setTouchable(touchable: Touchable) {
        super.setTouchable(touchable)
    }

    override fun act(delta: Float) {
        super.act(delta)
        // With no card, usable defaults to true, so the used badge stays hidden.
        usedLabel.isVisible = !(card?.usable ?: true)
        selectedLabel.isVisible = selected
    }

    fun setInfo(table: CardInfoTable) {
        if (card == null)
            return
        table.setInfo(card!!)
    }

    // clip drawing to the button's bounds
    override fun draw(batch: Batch, parentAlpha: Float) {
        // The first flush draws anything already batched before the scissor is set, and the second
        // renders the children while the clip is still active. If clipBegin returns false, nothing
        // is drawn.
        batch.flush()
        if (clipBegin(x, y, this.width, this.height)) {
                super.draw(batch, parentAlpha)
                batch.flush()
            clipEnd()
        }
    }
}
