/*
 * A modifier attached to a Stat. It holds a base amount and max, a type (Add, Multiply or Set), a
 * stack count and two percentage scalers, and value and valueMax combine these into the effective
 * numbers. update sets the fields and derives order from the type. ModOwner supplies the display
 * name of whatever granted the modifier.
 */
package com.jalnetor.game.stats

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.percent
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.EquipModOwner
import com.jalnetor.game.perks.MasteryInfo
import com.jalnetor.game.perks.Perk

class StatModifier {
  interface ModOwner {
    var name: String
    /**
     * Checks run in a fixed order. A custom perk tied to an item shows the item's name. A perk
     * named with a prefix loses that prefix, so class_warrior looks up warrior and is labelled as
     * a class.
     */
    fun getNameToShow(): String {
      if (this is CustomPerk && this.ownerItem != null)
        return this.ownerItem!!.nameToShow

      if (this is Perk) {
        if (name.startsWith("class_"))
          return I18NManager.getBundle("class") + " " + I18NManager.getObjName(name.substring(6))

        if (name.startsWith("subclass_"))
          return I18NManager.getBundle("sub_class") + " " + I18NManager.getObjName(name.substring(9))

        if (name.startsWith("race_"))
          return I18NManager.getBundle("race") + " " + I18NManager.getObjName(name.substring(5))

        if (name.startsWith("category_"))
          return I18NManager.getBundle("category") + " " + I18NManager.getObjName(name.substring(9))

        return I18NManager.getPerkName(name)
      }

      if (this is Stat) return statType.getName()
      if (this is EquipModOwner) return I18NManager.getObjName(name)
      if (this is MasteryInfo) return weaponType.getName()

      return name
    }
  }

  var stat: Stat? = null
  var modType: EModType = EModType.Add
  var turnAfterAttached = 0
  var activated = false
  var order = 0

  var amount = 0
  var amountMax = 0

  /**
   * A percentage scaler where 100 leaves the value unchanged. clearMods resets it and its owner.
   */
  var modMod = 100
  var modModOwner: ModOwner? = null
  var modMod2 = 100
  var modMod2Owner: ModOwner? = null

  /**
   * Kryo's VersionFieldSerializer reads this field only from data written at the tagged version or
   * later. Older saves load it with its default.
   */
  @VersionFieldSerializer.Since(260224)
  var stackN = 0

  var modOwner: ModOwner? = null
  var conditions: Array<CustomPerk.PerkInfo.ConditionTuple>? = null

  var duration = -1
  @VersionFieldSerializer.Since(260224)
  var duringBattle = false

  constructor(owner: ModOwner?, amount: Int, amountMax: Int, type: EModType = EModType.Add, duration: Int = -1, duringBattle: Boolean = false) {
    update(owner, amount, amountMax, type, duration, duringBattle)
  }

  /**
   * A single amount is used for both amount and max.
   */
  constructor(owner: ModOwner?, amount: Int, type: EModType = EModType.Add, duration: Int = -1, duringBattle: Boolean = false) {
    update(owner, amount, amount, type, duration, duringBattle)
  }

  fun update(owner: ModOwner?, amount: Int, amountMax: Int, type: EModType = EModType.Add, duration: Int = -1, duringBattle: Boolean = false) {
    this.modOwner = owner
    this.amount = amount
    this.amountMax = amountMax
    this.modType = type
    // Add gets 0, Multiply 1 and Set 2.
    this.order = if (type == EModType.Add) 0 else if (type == EModType.Multiply) 1 else 2
    this.duration = duration
    this.duringBattle = duringBattle

    // A modifier that lasts for the battle ignores any given duration and keeps -1.
    if (duringBattle)
      this.duration = -1
  }

  fun add(amount: Int, amountMax: Int) {
    this.amount += amount
    this.amountMax += amountMax
  }

  fun mul(mul: Int) {
    amount = percent(amount, mul)
    amountMax = percent(amountMax, mul)
  }

  fun add(amount: Int) {
    add(amount, amount)
  }

  /**
   * For Add, amount 10 with stackN 1 and modMod 150 gives 10*2*1.5*1 = 30. For Multiply, only the
   * gap from 100 is scaled and modMod2 is ignored. So amount 120 with modMod 50 gives
   * 100-(100-120)*0.5 = 110. toInt truncates toward zero.
   */
  fun value(): Int = (if (modType == EModType.Add) amount * (stackN + 1) * (modMod * 0.01f) * (modMod2 * 0.01f)
  else if (modType == EModType.Multiply) (100 - (100 - amount * (stackN + 1)) * modMod * 0.01f)
  else amount * (stackN + 1) * (modMod * 0.01f) * (modMod2 * 0.01f)).toInt()

  fun valueMax(): Int = (if (modType == EModType.Add) amountMax * (stackN + 1) * (modMod * 0.01f) * (modMod2 * 0.01f)
  else if (modType == EModType.Multiply) (100 - (100 - amountMax * (stackN + 1)) * modMod * 0.01f)
  else amount * (stackN + 1) * (modMod * 0.01f) * (modMod2 * 0.01f)).toInt()

  fun getInfo(): String {
    val v = value()

    // Returns an empty string when no stat is attached. Add always shows a sign, with + added for
    // zero and positive values.
    return stat?.statType?.let {
      return when (modType) {
        EModType.Add -> return it.getShortName() + (if (v < 0) v.toString() else "+$v")
        EModType.Multiply -> it.getShortName() + "x" + v + "%"
        EModType.Set -> it.getShortName() + "=" + v
      }
    } ?: ""
  }

  fun checkCondition(owner: UnitModel?, caster: UnitModel?, target: UnitModel?, ability: Ability?): Boolean {
    // True when conditions is null or empty. A modOwner that is not a CustomPerk is passed as
    // null.
    return conditions?.all { it.checkCondition(modOwner as? CustomPerk, caster, target, null, null, ability) } ?: true
  }

  fun removeFromStat(log: Boolean = true) {
    // The scalers are reset after removal, so a reattached modifier starts at 100%.
    stat?.removeMod(this, log = log)
    clearMods()
  }

  fun clearMods() {
    modMod = 100
    modModOwner = null
    modMod2 = 100
    modMod2Owner = null
  }

  fun stack() {
    // Each stack adds one more copy of the amount, and the stat is recomputed right away.
    stackN++
    stat?.changed(false)
  }

  enum class EModType {
    Add,
    Multiply,
    Set
  }
}
