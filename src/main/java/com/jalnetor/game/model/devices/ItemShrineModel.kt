/*
 * A device unit that holds an optional item and hands its view work on to that item.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global.vc
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import ktx.collections.set

open class ItemShrineModel : UnitModel() {

    var itemModel: ItemModel? = null

    init {
        name = "item_shrine"
        animNames[EAnim.IDLE] = "shrine_base"
        animNames[EAnim.DEAD] = "empty"
        unitType = EUnitType.DEVICE
        modelHeight = Height(2f)
    }

    /**
     * Refreshes the shrine's own view first, then the item's, if one is set.
     */
    override fun matchView() {
        super.matchView()
        view.apply {
            itemModel?.matchView()
        }
    }

    /**
     * Without a super call, only the item's view is created here, and none when itemModel is null.
     */
    override fun createViews() {
        itemModel?.let {vc.createView(it)}
    }
}
