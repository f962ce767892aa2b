/*
 * Builds an item detail panel. setInfo first rewrites the shared name, type and weapon-type
 * labels. It then clears the table and re-adds a spacer, the name, a row with the weapon type and
 * item type, the portrait, and a tinted scroll pane that holds the item's own info table. The
 * labels, portrait and scroll pane are created once and reused, so each call only swaps their
 * content. With a null item only an expanding empty cell remains.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel

class ItemInfoTable : Table(Global.assets.uiSkin) {
    val nameLabel: BaseWindow.UnderlinedLabel = BaseWindow.UnderlinedLabel("", BaseWindow.EFontSize.Medium).apply {
        label.style.font.data.markupEnabled = true
    }
    val typeLabel = Label("", Global.assets.uiSkin)
    val weaponTypeLabel = Label("", Global.assets.uiSkin)
    val contentTable = Table()
    val itemPotrait: ItemPotraitTable = ItemPotraitTable().apply {
        setBackground(Global.assets.getBackGround("outer_frame1_10patch"))
    }
    val contentPane = contentTable.createScrollPane("no-background")
    fun setInfo(item: ItemModel?, owner: UnitModel? = null, toCompare: ItemModel? = null, showUpgradeInfo: Boolean = false, prefWidth: Float? = null, prefHeight: Float = 140f, showEquipped: Boolean = false) {
        if (showEquipped)
            nameLabel.label.setText("${bundle("equipped")}: ${item?.nameToShow ?: ""}")
        else
            nameLabel.label.setText(item?.nameToShow ?: "")
        typeLabel.setText(item?.itemType?.getName() ?: "")
        // A core shows its originalWeaponType instead of weaponType, and any other item with no
        // weapon type gets an empty string.
        weaponTypeLabel.setText(if (item is ItemModel.CoreModel) item.originalWeaponType.getName() else item?.weaponType?.getName() ?: "")
        // clear() drops every child and cell, so the whole layout below is rebuilt on each call;
        // the labels keep the text set above.
        clear()
        if (item != null) {
            val infoTable = item.getInfoTable(showUpgradeInfo, prefWidth, owner, toCompare)
            val book = item is BookModel
            this.add().height(5f).row()

            val wrapperTable = Table()
            this.add(nameLabel).growX().height(20f).spaceTop(10f).row()


            wrapperTable.add(weaponTypeLabel).expandX().left().padLeft(4f)
            wrapperTable.add(typeLabel).expandX().right().padRight(4f).row()
            this.add(wrapperTable).growX().row()
            this.itemPotrait.itemModel = item
            this.add(itemPotrait).size(50f, 55f).space(6f).row()
            contentTable.clear()
            contentTable.add(infoTable).grow()
            // Resetting scrollY shows the new item's info from its top instead of keeping the
            // previous item's scroll offset.
            contentPane.scrollY = 0f
            this.add(TintedTable().also { it.add(contentPane).grow().pad(5f) }).growX().height(prefHeight).pad(10f).row()
        }
        // This trailing expanding cell takes up the leftover space, so the rows above stay packed
        // together, also when the item is null.
        add().expand()
        // Reset the scroll position when this table sits inside a scroll pane
        (parent as? MyControllerScrollPane)?.run {
            this.scrollPercentX = 0f
            this.scrollPercentY = 0f
            this.updateVisualScroll()
        }
    }

}
