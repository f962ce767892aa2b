package com.jalnetor.game.model

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.plusOrNull
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.view.ItemView

// A unit that can equip items; holds its inventory, body parts and colour.
open class UnitModel() : Model() {
    var inventory: UnitInventory? = null
        internal set
    var parts: Array<UnitModel>? = null
        internal set
    var sex = ESex.Undefined

    private var raceName: String? = null

    private var color: Color? = null

    open class UnitTemplate() {
        var sex: ESex? = null
        @Suppress("UNUSED")
        val name: String? = null
        var outfits: HashMap<String, String>? = null

        open class Outfit() {
            var name = ""
            var type = EOutfitType.UNDEFINED
            var headType = EHeadGearType.NONE
            var inCompatibleTypes: Array<EHeadGearType>? = null
            var parts: HashMap<String, String>? = null

            fun isWearable(unit: UnitModel): Boolean {
                // With nothing in the HEAD slot, the head type counts as NONE.
                val headType = unit[EOutfitType.HEAD]?.headType ?: EHeadGearType.NONE
                // A null incompatibility list means the outfit fits any head gear.
                inCompatibleTypes?.let {
                    if (it.contains(headType)) return false
                }
                return true
            }

            fun setOutfit(unit: UnitModel, tint: Color? = null) {
                LogManager.stopLogging()
                unit.inventory?.apply {
                    if (outfits == null) outfits = HashMap()
                    // UNDEFINED outfits are never recorded in the outfits map, but their parts are
                    // still applied below.
                    if( type!= EOutfitType.UNDEFINED) {
                        // replace whatever outfit currently occupies this type
                        outfits?.get(type)?.removeOutfit(unit)
                        outfits?.put(type, this@Outfit)
                    }
                    
                    if(Gdx.app.logLevel >= Application.LOG_DEBUG)
                        Gdx.app.debug("DEBUG", "******Setting Outfit $name ****")
                    
                    parts?.forEach {
                        val bodyPart = UnitInventory.BODY_PARTS.values().firstOrNull { v -> v.name == it.key }
                        val vuName = it.value
                        // Keys that name no BODY_PARTS entry, or parts without an inventory slot,
                        // are skipped.
                        val pos = bodyPart?.toInventorySlot() ?: return@forEach
                        val slot = unit.inventory?.getSlot(pos) ?: return@forEach
                        // A named part gets an item created if the slot is empty; an unnamed part
                        // only retints and refreshes whatever item is already there.
                        if(vuName != null) { // set vu.
                            if (slot.itemModel == null)
                                slot.itemModel = ItemModel()
                            slot.itemModel?.setVuName(vuName)
                            (slot.itemModel?.view as? ItemView)?.setVU()
                            // Tint only outfit slots, each with its own Color copy, so items never
                            // share one mutable tint.
                            if(tint != null && pos.isOutfit())
                                slot.itemModel?.color = Color(tint)
                            slot.itemModel?.matchView()
                        }else{
                            if(tint != null && pos.isOutfit())
                                slot.itemModel?.color = Color(tint)
                            (slot.itemModel?.view as? ItemView)?.setVU()
                            slot.itemModel?.matchView()
                        }
                    }
                }
                LogManager.resumeLogging()
            }
            fun removeOutfit(unit: UnitModel) {
                LogManager.stopLogging()
                parts?.forEach {
                    val bodyPart = UnitInventory.BODY_PARTS.values().find { v -> v.name == it.key }
                    val vuName = it.value
                    val pos = bodyPart?.toInventorySlot() ?: return@forEach
                    val slot = unit.inventory?.getSlot(pos) ?: return@forEach

                    // Parts that named an item are emptied; unnamed parts keep their item and only
                    // refresh its view.
                    if(vuName != null) {
                        slot.itemModel = null
                    } else{
                        (slot.itemModel?.view as? ItemView)?.setVU()
                        slot.itemModel?.matchView()
                    }
                }
                // Drop the map entry only if it still points to this outfit, so a replacement
                // registered for the same type is kept.
                if(unit.inventory?.outfits?.getOrNull(type) == this) // make sure its still this.
                    unit.inventory?.outfits?.remove(type)
                LogManager.resumeLogging()
            }
            enum class EOutfitType{ SKIN, HEAD_ACC1,HEAD_ACC2, HEAD, TOP, BOTTOM, UNDEFINED;
                /**
                 * HEAD, HEAD_ACC1 and HEAD_ACC2 all set the same fixHead flag.
                 */
                fun fix(unit: UnitModel) {
                    when (this) {
                        SKIN -> unit.inventory?.fixSkin = true
                        HEAD_ACC1 -> unit.inventory?.fixHead = true
                        HEAD_ACC2 -> unit.inventory?.fixHead = true
                        HEAD -> unit.inventory?.fixHead = true
                        TOP -> unit.inventory?.fixUpper = true
                        BOTTOM -> unit.inventory?.fixLower = true
                        UNDEFINED -> {}
                    }
                }
            }
            enum class EHeadGearType{ NONE, HELM, HOOD, CIRCLET, HAIR, HAT }
        }
        open class Outfits(){
            var sex : String? = null
            var raceName = ""
            var base : Array<String>? = null
            var acc1 : Array<String>? = null
            var acc2 : Array<String>? = null
            var head : Array<String>? = null
            var top : Array<String>? = null
            var bottom : Array<String>? = null
            /**
             * Only the six item lists are merged; sex and raceName keep this object's values.
             */
            fun merge(other: Outfits){
                this.base = base.plusOrNull(other.base)
                this.acc1 = acc1.plusOrNull(other.acc1)
                this.acc2 = acc2.plusOrNull(other.acc2)
                this.head = head.plusOrNull(other.head)
                this.top = top.plusOrNull(other.top)
                this.bottom = bottom.plusOrNull(other.bottom)
            }
        }
    }
}
