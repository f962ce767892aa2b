package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.Global
import com.jalnetor.game.model.items.ItemModel
import ktx.collections.set

open class UnitModel : Model() {

  var inventory: UnitInventory? = null

  var size: EUnitSize? = null


  var waterMaskName: String? = null
  var deathAgonyName: String? = null
  var drawRipple: Boolean? = null

  private var parts: Array<UnitModel>? = null


  /**
   * Template whose string maps are keyed by enum names. Assign methods fill only what the unit
   * still lacks, while change methods overwrite, except for slots the inventory marks as fixed.
   */
  open class UnitTemplate(private val name: String) {

    // PROPS
    private var appearance: HashMap<String, String>? = null
    private var deadAppearance: HashMap<String, String>? = null
    private var outfits: HashMap<String, String>? = null

    private  var femaleOutfits: HashMap<String, String>? = null
    private var femaleAppearance: HashMap<String, String>? = null
    private var femaleDeadAppearance: HashMap<String, String>? = null
    private  var femaleDeathAgonyName: String? = null

    private var anims: HashMap<String, String>? = null
    private var deathAgonyName: String? = null

    private var size: EUnitSize? = null

    private var waterMaskName: String? = null
    private var drawRipple: Boolean? = null

    /**
     * If base tint is set, it is used instead of the given tint for the outfit slots of the appearance
     */
    private var baseTint: Color? = null

    private var parentName: String? = null

    /**
     * Fills only outfit types the inventory does not already hold. A key matching no EOutfitType,
     * or an outfit the assets cannot find, is skipped.
     */
    open fun assignOutfits(unit: UnitModel, tint: Color?){
      if(unit.inventory != null) {
        if (unit.sex == ESex.Female) {
          // Female outfits run before generic ones so that, for the same type, the female entry is
          // placed first and the generic one then sees the slot taken.
          femaleOutfits?.forEach { (outfitType, outfitName) ->
            val outfitTypeEnum = Outfit.EOutfitType.values().firstOrNull { it.name == outfitType }
            val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
            if(outfitTypeEnum != null && outfit != null) {
              if(unit.inventory?.outfits?.get(outfitTypeEnum) == null) {
                outfit.setOutfit(unit, tint)
              }
            }
          }
        }

        outfits?.forEach { (outfitType, outfitName) ->
          val outfitTypeEnum = Outfit.EOutfitType.values().firstOrNull { it.name == outfitType }
          val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
          if(outfitTypeEnum != null && outfit != null) {
            if(unit.inventory?.outfits?.get(outfitTypeEnum) == null) {
              outfit.setOutfit(unit, tint)
            }
          }
        }
      }
    }

    /**
     * Unlike assignOutfits, this overwrites existing outfits. It skips head types (Wig, Hair,
     * BodyMarkings), skin and upper or lower clothes when the matching fix flag is set.
     */
    open fun changeOutfits(unit: UnitModel, tint: Color? = null){
      when(unit.inventory) {
        // Returning here also skips the female pass below, so a unit without inventory gets no
        // outfits at all.
        null -> return

        else -> {
          outfits?.forEach { (outfitType, outfitName) ->
            val outfitTypeEnum = Outfit.EOutfitType.values().firstOrNull { it.name == outfitType }
            when (outfitTypeEnum) {
              Outfit.EOutfitType.Wig -> {
                if (unit.inventory?.fixHead != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }
              }
              Outfit.EOutfitType.Hair -> {
                if (unit.inventory?.fixHead != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }
              }
              Outfit.EOutfitType.BodyMarkings -> {
                if (unit.inventory?.fixHead != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }
              }
              Outfit.EOutfitType.Skin -> {
                if (unit.inventory?.fixSkin != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }

              }
              Outfit.EOutfitType.UpperClothes -> {
                if (unit.inventory?.fixUpper != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }
              }
              Outfit.EOutfitType.LowerClothes -> {
                if (unit.inventory?.fixLower != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }
              }

              else -> {
                val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                outfit?.setOutfit(unit, tint)
              }
            }
          }
        }
      }

      // The female pass runs after the generic one and overwrites it, so for a female unit the
      // female entry wins. This is the reverse of the order in assignOutfits.
      if(unit.sex == ESex.Female) {
        femaleOutfits?.forEach { (outfitType, outfitName) ->
          val outfitTypeEnum = Outfit.EOutfitType.values().firstOrNull { it.name == outfitType }
          when(outfitTypeEnum) {
            Outfit.EOutfitType.Wig -> {
              if(unit.inventory?.fixHead != true) {
                val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                outfit?.setOutfit(unit, tint)
              }
            }
            Outfit.EOutfitType.Hair -> {
              if(unit.inventory?.fixHead != true) {
                val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                outfit?.setOutfit(unit, tint)
              }
            }
            Outfit.EOutfitType.BodyMarkings -> {
              if(unit.inventory?.fixHead != true) {
                val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                outfit?.setOutfit(unit, tint)
              }
            }
            Outfit.EOutfitType.UpperClothes -> {
              if(unit.inventory?.fixUpper != true) {
                val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                outfit?.setOutfit(unit, tint)
              }
            }
            Outfit.EOutfitType.LowerClothes -> {
              if(unit.inventory?.fixLower != true) {
                val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                outfit?.setOutfit(unit, tint)
              }

            }
            else -> {
              val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
              outfit?.setOutfit(unit, tint)
            }
          }

        }
      }
    }

    /**
     * This level fills first, then the parent chain fills only what is still null. A child's
     * values therefore override its ancestors'.
     */
    open fun assignAppearanceRecursively(unit: UnitModel, tint: Color? = null){

      // EAnim.valueOf throws IllegalArgumentException on an unknown key, whereas unknown inventory
      // slot keys are skipped silently.
      anims?.forEach {(animName, unitEnumName) ->
        if(unit.animNames[EAnim.valueOf(animName)] == null) {
          unit.animNames[EAnim.valueOf(animName)] = unitEnumName
        }
      }

      if(unit.waterMaskName == null){
        if (waterMaskName != null){
          unit.waterMaskName = waterMaskName
        }

      }

      if(unit.drawRipple == null){
        if (drawRipple != null){
          unit.drawRipple = drawRipple
        }

      }



      if(unit.inventory != null) {
        if(unit.sex == ESex.Female) {
          // Female appearance is set before the generic map, so it claims a shared slot first.
          femaleAppearance?.forEach { (key, uVName) ->
            val slot = UnitInventory.EInventorySlots.values().firstOrNull { it.name == key }
            if (slot != null) {
              if (unit.inventory!!.get(slot) == null) {
                val item = ItemModel()
                item.vuName = uVName
                // baseTint takes precedence over the given tint. Non-outfit slots get white
                // whenever either is set, and with neither the item keeps its default colour.
                if (baseTint != null){
                  if(slot.isOutfit()){
                    // Colours are copied so that changing an item's colour cannot alter the
                    // template's baseTint, the caller's tint or Color.WHITE.
                    item.color = Color(baseTint!!)
                  } else {
                    item.color = Color(Color.WHITE)
                  }
                } else if (tint != null) {
                  if(slot.isOutfit()){
                    item.color = Color(tint)
                  } else {
                    item.color = Color(Color.WHITE)
                  }
                }
                unit.inventory!!.set(slot, item)
              }
            }
          }

          // BODY_PARTS.valueOf throws on an unknown key. Existing dead slots are never replaced.
          femaleDeadAppearance?.forEach { (key, uVName) ->
            val slot = UnitInventory.BODY_PARTS.valueOf(key)

            if (unit.inventory!!.deadSlots.get(slot) == null) {
              unit.inventory!!.deadSlots.put(slot, uVName)
            }
          }
        }

        appearance?.forEach { (key, uVName) ->
          val slot = UnitInventory.EInventorySlots.values().firstOrNull { it.name == key }
          if (slot != null) {
            if (unit.inventory!!.get(slot) == null) {
              val item = ItemModel()
              item.vuName = uVName
              if (baseTint != null){
                if(slot.isOutfit()){
                  item.color = Color(baseTint!!)
                } else {
                  item.color = Color(Color.WHITE)
                }
              } else if (tint != null) {
                if(slot.isOutfit()){
                  item.color = Color(tint)
                } else {
                  item.color = Color(Color.WHITE)
                }
              }
              unit.inventory!!.set(slot, item)
            }
          }
        }

        deadAppearance?.forEach { (key, uVName) ->
          val slot = UnitInventory.BODY_PARTS.valueOf(key)

          if (unit.inventory!!.deadSlots.get(slot) == null) {
            unit.inventory!!.deadSlots.put(slot, uVName)
          }
        }


      }

      if(size != null) {
        if(unit.size == null) {
          unit.size = size
        }
      }

      // A female unit takes only femaleDeathAgonyName from this level. deathAgonyName here is not
      // used for her, though an ancestor may still supply one.
      if(unit.sex == ESex.Female) {
        if(femaleDeathAgonyName != null) {
          if(unit.deathAgonyName == null) {
            unit.deathAgonyName = femaleDeathAgonyName
          }
        }
      } else {
        if(deathAgonyName != null) {
          if(unit.deathAgonyName == null) {
            unit.deathAgonyName = deathAgonyName
          }
        }
      }



      this.assignOutfits(unit, tint)


      // The parent is called with the default null tint, so only the parent's own baseTint colours
      // the slots it fills.
      if (parentName != null) {
        val parent = Global.assets.getUnitTemplate(parentName!!)
        if(parent != null){
          parent.assignAppearanceRecursively(unit)
        }
      }


      // This runs after the parent chain so any ancestor's mask is preferred. The deepest ancestor
      // sets this default first when none is found.
      if(unit.waterMaskName == null){
        unit.waterMaskName = "default_unit_water_mask"
      }

    }

    /**
     * This works on this template only and does not walk parentName. Dead slots and size are still
     * filled only when empty.
     */
    open fun changeAppearanceRecursively(unit: UnitModel, tint: Color? = null) {


      if(unit.waterMaskName == null){
        if (waterMaskName != null){
          unit.waterMaskName = waterMaskName
        }

      }

      if(unit.drawRipple == null){
        if (drawRipple != null){
          unit.drawRipple = drawRipple
        }

      }


      if (unit.inventory != null) {

        appearance?.forEach { (key, uVName) ->
          val slot = UnitInventory.EInventorySlots.values().firstOrNull { it.name == key }
          if (slot != null) {
            // Generic appearance replaces existing items unless the slot's appearance is fixed.
            if (unit.inventory?.isAppearanceFixed(slot) != true) {
              val item = ItemModel()
              item.vuName = uVName
              if (baseTint != null){
                if(slot.isOutfit()){
                  item.color = Color(baseTint!!)
                } else {
                  item.color = Color(Color.WHITE)
                }
              } else if (tint != null) {
                if(slot.isOutfit()){
                  item.color = Color(tint)
                } else {
                  item.color = Color(Color.WHITE)
                }
              }

              unit.inventory!!.set(slot, item)
            }
          }
        }

        if(unit.sex == ESex.Female) {
          // Female appearance replaces items even in slots whose appearance is fixed, and runs
          // after the generic map, so it wins.
          femaleAppearance?.forEach { (key, uVName) ->
            val slot = UnitInventory.EInventorySlots.values().firstOrNull { it.name == key }
            if (slot != null) {
              val item = ItemModel()
              item.vuName = uVName
              if (baseTint != null){
                if(slot.isOutfit()){
                  item.color = Color(baseTint!!)
                } else {
                  item.color = Color(Color.WHITE)
                }
              } else if (tint != null) {
                if(slot.isOutfit()){
                  item.color = Color(tint)
                } else {
                  item.color = Color(Color.WHITE)
                }
              }

              unit.inventory!!.set(slot, item)
            }
          }
        }

        deadAppearance?.forEach { (key, uVName) ->
          val slot = UnitInventory.BODY_PARTS.valueOf(key)

          if (unit.inventory!!.deadSlots.get(slot) == null) {
            unit.inventory!!.deadSlots.put(slot, uVName)
          }
        }

      }

      if(size != null) {
        if(unit.size == null) {
          unit.size = size
        }
      }

      // Outfits are applied after the appearance items, so outfit slots set by both end with the
      // outfit's values.
      changeOutfits(unit, tint)

      if(unit.waterMaskName == null){
        unit.waterMaskName = "default_unit_water_mask"
      }

    }

  }
}
