/*
 * Collects an item's stat modifiers, keyed by equipment stat, and when the item is equipped routes
 * each one onto a stat of a unit. The target stat and any extra mastery or perk argument depend on
 * the slot, the item's type and what the unit holds in the other hand. A penalty mode applies only
 * INT, AGI and DEX, using the mastery reduction lookup where the normal mode uses amount or
 * accuracy lookups. removeMods detaches the same modifiers, so it undoes an earlier addMods.
 * getInfo and getInfoTable render the same map, either as color-marked text or as a table of
 * tooltip buttons, showing a pending upgrade or the difference against another owner's modifiers.
 */
package com.jalnetor.game.perks

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global.assets
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager.EPosition
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.EEquipStat
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ItemModel.EItemType
import com.jalnetor.game.model.items.ItemModel.EWeaponType
import com.jalnetor.game.perks.passivePerk.HeavyDualWield
import com.jalnetor.game.perks.passivePerk.ShieldBearer
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatModifier

/**
 * Acts as the modifier owner named "Equipment"; nothing in this class adds to or clears mods, it
 * only reads the map that callers fill.
 */
class EquipModOwner: StatModifier.ModOwner {
    override var name: String = "Equipment"

    /**
     * A LinkedHashMap keeps insertion order, so stats are applied, listed in text and laid out as
     * table rows in the order they were put in; each equipment stat holds at most one modifier.
     */
    var mods: LinkedHashMap<EEquipStat, StatModifier> = linkedMapOf()

    /**
     * Hands each modifier to a unit stat through addMod or plus; with a null slotType the MinDam,
     * Acc and Crit branches match no hand slot and apply nothing, while slot-independent stats
     * still apply.
     */
    fun addMods(unit: UnitModel, itemModel: ItemModel, slotType: EInventorySlots?, isPenalty: Boolean = false) {
        val weaponType = itemModel.weaponType
        val mastType = weaponType.masteryType
        val type = itemModel.itemType
        // Mastery is looked up only when the weapon type has a mastery type; when it is null no
        // branch below sets requiredLevel or tempInfo, so every call passes 100 and null.
        val mastery: MasteryInfo? = mastType?.let { assets.getMastery(it) }
        // Stays 100 unless a mastery lookup returns a non-null value; both this and tempInfo live
        // outside the loop, so a value set for one entry is still there for the next entry.
        var requiredLevel = 100
        var tempInfo: MasteryInfo? = null
        // Penalty mode skips damage, accuracy, crit, block, defense and HP entirely; only the
        // three attribute entries reach a stat.
        if (isPenalty) {
            // Under a penalty only the primary attributes are affected, scaled by the mastery reduction
            for ((key, value) in mods.entries) {
                when (key) {
                    EEquipStat.MinDam -> {}
                    EEquipStat.Crit -> {}
                    EEquipStat.BlockRate -> {}
                    EEquipStat.INT -> {
                        if (mastery != null) {
                            tempInfo = mastery
                            // The result replaces requiredLevel only when non-null; otherwise the
                            // value left by an earlier entry, or 100, is passed on.
                            mastType?.let { assets.getMasteryReduce(it, unit) }
                                ?.let { requiredLevel = it }
                        }
                        unit.getStat(EStat.INT)?.addMod(value, requiredLevel, tempInfo)
                    }
                    EEquipStat.AGI -> {
                        if (mastery != null) {
                            tempInfo = mastery
                            mastType?.let { assets.getMasteryReduce(it, unit) }
                                ?.let { requiredLevel = it }
                        }
                        unit.getStat(EStat.AGI)?.addMod(value, requiredLevel, tempInfo)
                    }
                    EEquipStat.DEX -> {
                        if (mastery != null) {
                            tempInfo = mastery
                            mastType?.let { assets.getMasteryReduce(it, unit) }
                                ?.let { requiredLevel = it }
                        }
                        unit.getStat(EStat.DEX)?.addMod(value, requiredLevel, tempInfo)
                    }
                    EEquipStat.CritMag -> {}
                    EEquipStat.DEF -> {}
                    EEquipStat.HP -> {}
                    else -> {}
                }
            }
        } else {
            for ((key, value) in mods.entries) {
                when (key) {
                    // Flat damage goes to a main-hand or off-hand damage stat, melee or ranged,
                    // chosen by slot and item type, with the level taken from getMasteryAmount.
                    EEquipStat.MinDam -> {
                        if (mastery != null) {
                            tempInfo = mastery
                            mastType?.let { assets.getMasteryAmount(it, unit) }
                                ?.let { requiredLevel = it }
                        }
                        when (slotType) {
                            EInventorySlots.GEAR_MAIN_HAND -> {
                                // Melee items in the main hand feed MAIN_HAND_DAM; any other item
                                // type there feeds MAIN_HAND_RANGED_DAM without extra arguments.
                                if (type.isMeleeWeapon) {
                                    // A two-handed melee weapon checks the off hand first for a
                                    // shield with ShieldBearer, then for a melee item with
                                    // HeavyDualWield, passing 75 and that perk; a unit with both
                                    // perks holding a shield takes the shield route, and an empty
                                    // off hand falls through to the two-handed mastery amount.
                                    if (type == EItemType.TWO_HAND_MELEE) {
                                        val inventory = unit.inventory
                                        val slotOff = inventory?.getSlot(EInventorySlots.GEAR_OFF_HAND)
                                        val shieldPerk = unit.findPerk { it is ShieldBearer }
                                        val dualPerk = unit.findPerk { it is HeavyDualWield }
                                        if (slotOff != null && slotOff.itemModel?.itemType == EItemType.SHIELD && shieldPerk != null) {
                                            unit.getStat(EStat.MAIN_HAND_DAM)?.addMod(value, requiredLevel, tempInfo, 75, shieldPerk)
                                        } else if (slotOff != null && slotOff.itemModel?.isMeleeWeapon == true && dualPerk != null) {
                                            unit.getStat(EStat.MAIN_HAND_DAM)?.addMod(value, requiredLevel, tempInfo, 75, dualPerk)
                                        } else {
                                            val masteryInfo = assets.getMastery(EStat.TWO_HANDED_MASTERY)
                                            unit.getStat(EStat.MAIN_HAND_DAM)?.addMod(value, requiredLevel, tempInfo, assets.getMasteryAmount(EStat.TWO_HANDED_MASTERY, unit), masteryInfo)
                                        }
                                    } else
                                        unit.getStat(EStat.MAIN_HAND_DAM)?.addMod(value, requiredLevel, tempInfo)
                                } else
                                    unit.getStat(EStat.MAIN_HAND_RANGED_DAM)?.addMod(value, requiredLevel, tempInfo)
                            }
                            // Here the main-hand entry is read as an item (get) rather than a
                            // slot, so its melee and weapon type can be checked directly.
                            EInventorySlots.GEAR_OFF_HAND -> {
                                val inventory = unit.inventory
                                val slotMain = inventory?.get(EInventorySlots.GEAR_MAIN_HAND)
                                if (type.isMeleeWeapon) {
                                    // Melee in both hands adds the dual-wield mastery amount and
                                    // info; a melee off-hand item with no melee main hand gets a
                                    // plain modifier.
                                    if (slotMain != null && slotMain.isMeleeWeapon) {
                                        val masteryInfo = assets.getMastery(EStat.DUAL_WIELD_MASTERY)
                                        unit.getStat(EStat.OFF_HAND_DAM)?.addMod(value, requiredLevel, tempInfo, assets.getMasteryAmount(EStat.DUAL_WIELD_MASTERY, unit), masteryInfo)

                                        val perkHeavy = unit.findPerk { it is HeavyDualWield }
                                        if (type == EItemType.TWO_HAND_MELEE && perkHeavy != null)                                            unit.getStat(EStat.OFF_HAND_DAM)?.addMod(value, requiredLevel, tempInfo, 75, perkHeavy)
                                    } else
                                        unit.getStat(EStat.OFF_HAND_DAM)?.addMod(value, requiredLevel, tempInfo)
                                } else if (type.isRangedWeapon) {
                                    // Only a gun paired with a gun in the main hand uses dual-gun
                                    // mastery; other ranged off-hand items get a plain modifier,
                                    // and an off-hand item that is neither melee nor ranged adds
                                    // no damage.
                                    if (weaponType == EWeaponType.Gun) {
                                        if (slotMain != null && slotMain.weaponType == EWeaponType.Gun) {
                                            val masteryInfo = assets.getMastery(EStat.DUAL_GUN_MASTERY)
                                            unit.getStat(EStat.OFF_HAND_RANGED_DAM)?.addMod(value, requiredLevel, tempInfo, assets.getMasteryAmount(EStat.DUAL_GUN_MASTERY, unit), masteryInfo)
                                        } else {
                                            unit.getStat(EStat.OFF_HAND_RANGED_DAM)?.addMod(value, requiredLevel, tempInfo)
                                        }
                                    } else
                                        unit.getStat(EStat.OFF_HAND_RANGED_DAM)?.addMod(value, requiredLevel, tempInfo)
                                }
                            }
                            else -> {}
                        }
                    }
                    // Accuracy follows the same slot split as damage, but its level and extra
                    // arguments come from getMasteryAcc instead of getMasteryAmount.
                    EEquipStat.Acc -> {
                        if (mastery != null) {
                            tempInfo = mastery
                            mastType?.let { assets.getMasteryAcc(it, unit) }
                                ?.let { requiredLevel = it }
                        }
                        when (slotType) {
                            EInventorySlots.GEAR_MAIN_HAND -> {
                                // Only two-handed melee gets the two-handed mastery accuracy;
                                // one-handed melee is plain, and every non-melee main-hand item
                                // goes to ranged accuracy.
                                if (type == EItemType.ONE_HAND_MELEE || type == EItemType.TWO_HAND_MELEE)
                                    if (type == EItemType.TWO_HAND_MELEE) {
                                        val masteryInfo = assets.getMastery(EStat.TWO_HANDED_MASTERY)
                                        unit.getStat(EStat.MAIN_HAND_ACC)?.addMod(value, requiredLevel, tempInfo, assets.getMasteryAcc(EStat.TWO_HANDED_MASTERY, unit), masteryInfo)
                                    } else
                                        unit.getStat(EStat.MAIN_HAND_ACC)?.addMod(value, requiredLevel, tempInfo)
                                else {
                                    val slotOff = unit.inventory?.get(EInventorySlots.GEAR_OFF_HAND)
                                    // Dual-gun accuracy needs this item to be a gun and the
                                    // off-hand item to be a gun typed one-hand melee or one-hand
                                    // ranged; for example, a gun main hand with an empty off hand
                                    // leaves slotOff null, so the plain modifier is used.
                                    if ((slotOff?.itemType == EItemType.ONE_HAND_MELEE || slotOff?.itemType == EItemType.ONE_HAND_RANGED) && slotOff?.weaponType == EWeaponType.Gun && weaponType == EWeaponType.Gun) {
                                        val masteryInfo = assets.getMastery(EStat.DUAL_GUN_MASTERY)
                                        unit.getStat(EStat.MAIN_HAND_RANGED_ACC)?.addMod(value, requiredLevel, tempInfo, assets.getMasteryAcc(EStat.DUAL_GUN_MASTERY, unit), masteryInfo)
                                    } else {
                                        unit.getStat(EStat.MAIN_HAND_RANGED_ACC)?.addMod(value, requiredLevel, tempInfo)
                                    }
                                }
                            }
                            EInventorySlots.GEAR_OFF_HAND -> {
                                if (type.isMeleeWeapon) {
                                    val inventory = unit.inventory
                                    val slotMain = inventory?.get(EInventorySlots.GEAR_MAIN_HAND)
                                    // Same pairing rule as off-hand damage: a melee main hand
                                    // switches to dual-wield accuracy.
                                    if (slotMain != null && slotMain.isMeleeWeapon) {
                                        val masteryInfo = assets.getMastery(EStat.DUAL_WIELD_MASTERY)
                                        unit.getStat(EStat.OFF_HAND_ACC)?.addMod(value, requiredLevel, tempInfo, assets.getMasteryAcc(EStat.DUAL_WIELD_MASTERY, unit), masteryInfo)
                                    } else
                                        unit.getStat(EStat.OFF_HAND_ACC)?.addMod(value, requiredLevel, tempInfo)
                                } else if (type.isRangedWeapon) {
                                    if (weaponType == EWeaponType.Gun) {
                                        val slotMain = unit.inventory?.get(EInventorySlots.GEAR_MAIN_HAND)
                                        if (slotMain?.weaponType == EWeaponType.Gun) {
                                            val masteryInfo = assets.getMastery(EStat.DUAL_GUN_MASTERY)
                                            unit.getStat(EStat.OFF_HAND_RANGED_ACC)?.addMod(value, requiredLevel, tempInfo, assets.getMasteryAcc(EStat.DUAL_GUN_MASTERY, unit), masteryInfo)
                                        } else
                                            unit.getStat(EStat.OFF_HAND_RANGED_ACC)?.addMod(value, requiredLevel, tempInfo)
                                    } else
                                        unit.getStat(EStat.OFF_HAND_RANGED_ACC)?.addMod(value, requiredLevel, tempInfo)
                                }
                            }
                            else -> {}
                        }
                    }
                    // Crit goes through plus rather than addMod, so no level or mastery info is
                    // passed; slots other than the two hands are ignored.
                    EEquipStat.Crit -> {
                        when (slotType) {
                            EInventorySlots.GEAR_MAIN_HAND -> {
                                unit.getStat(EStat.MAIN_HAND_CRIT)?.plus(value)
                            }
                            EInventorySlots.GEAR_OFF_HAND -> {
                                unit.getStat(EStat.OFF_HAND_CRIT)?.plus(value)
                            }
                            else -> {}
                        }
                    }
                    // Outside penalty mode INT always passes 100 and no mastery info, whatever the
                    // weapon's mastery.
                    EEquipStat.INT -> {
                        unit.getStat(EStat.INT)?.addMod(value, 100, null)
                    }
                    EEquipStat.AGI -> {
                    }
                    EEquipStat.DEX -> {
                    }
                    // Block, HP and defense ignore the slot and all use getMasteryAmount for their
                    // level when a mastery exists.
                    EEquipStat.BlockRate -> {
                        if (mastery != null) {
                            tempInfo = mastery
                            mastType?.let { assets.getMasteryAmount(it, unit) }
                                ?.let { requiredLevel = it }
                        }
                        unit.getStat(EStat.BLOCK)?.addMod(value, requiredLevel, tempInfo)
                    }
                    EEquipStat.HP -> {
                        if (mastery != null) {
                            tempInfo = mastery
                            mastType?.let { assets.getMasteryAmount(it, unit) }
                                ?.let { requiredLevel = it }
                        }
                        unit.getStat(EStat.MAXHP)?.addMod(value, requiredLevel, tempInfo)
                    }
                    EEquipStat.DEF -> {
                        if (mastery != null) {
                            tempInfo = mastery
                            mastType?.let { assets.getMasteryAmount(it, unit) }
                                ?.let { requiredLevel = it }
                        }
                        unit.getStat(EStat.DEF)?.addMod(value, requiredLevel, tempInfo)
                    }
                    EEquipStat.CritMag -> {
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Calls removeFromStat on every modifier but leaves the map intact, so the same owner can be
     * applied again later with addMods.
     */
    fun removeMods() {
        for ((_, value) in mods.entries) {
            value.removeFromStat()
        }
    }

    /**
     * Without other, each line shows the amount and any positive upgrade from ownerItem; with
     * other, each line shows a colored difference against other's modifier for the same key.
     */
    fun getInfo(other: EquipModOwner? = null, ownerItem: ItemModel? = null): String {
        var s = ""
        var upgradeAmount = 0
        if (other == null) {
            for ((key, value) in mods.entries) {
                val bundle = key.getName()
                // With no ownerItem the upgrade is 0, and a zero or negative upgrade prints only
                // the current amount; for example amount 10 and upgrade 3 give "name: 10 ->
                // [RED]13[]".
                upgradeAmount = if (ownerItem != null) ownerItem.getUpgradeAmount(key) else 0
                if (upgradeAmount > 0)
                    // Flat damage is labeled with the "damage" bundle text instead of the stat's
                    // own name, in every rendering path here.
                    s += if (key == EEquipStat.MinDam) {
                        I18NManager.getBundle("damage") + ": " + value.amount + " -> [RED]" + (value.amount + upgradeAmount) + "[]\n"
                    } else {
                        bundle + ": " + value.amount + " -> [RED]" + (value.amount + upgradeAmount) + "[]\n"
                    }
                else
                    s += if (key == EEquipStat.MinDam) {
                        I18NManager.getBundle("damage") + ": " + value.amount + "\n"
                    } else {
                        bundle + ": " + value.amount + "\n"
                    }
            }
        } else {
            s = ""
            for ((key, value) in mods.entries) {
                // Keys missing from other print with an empty diff, and keys present only in other
                // are not listed at all.
                val ownerValue = other.mods[key]
                val bundle = key.getName()
                var diff = ""
                upgradeAmount = 0
                if (ownerValue != null) {
                    // Worked numbers: 12 against 8 gives "[GREEN] +4[]", and 5 against 8 gives
                    // "[RED] -3[]" because the negative number carries its own sign; equal amounts
                    // print no diff.
                    upgradeAmount = (value.amount - ownerValue.amount)
                    if (key == EEquipStat.MinDam) {
                        value.amountMax
                        ownerValue.amountMax
                    }
                    when {
                        upgradeAmount > 0 -> diff = "[GREEN] +" + upgradeAmount + "[]"
                        upgradeAmount < 0 -> diff = "[RED] " + upgradeAmount + "[]"
                    }
                }
                s += if (key == EEquipStat.MinDam) {
                    I18NManager.getBundle("damage") + ": " + value.amount + " " + diff + "\n"
                } else {
                    bundle + ": " + value.amount + " " + diff + "\n"
                }
            }
        }
        return s
    }

    /**
     * Builds one transparent_bracket button per modifier with the same text rules as getInfo,
     * minus the trailing newline, and attaches a stat tooltip to each.
     */
    fun getInfoTable(pos: EPosition, ownerItem: ItemModel? = null, toCompare: EquipModOwner? = null): Table {
        val table = Table()
        var s = ""
        var upgradeAmount = 0

        // Comparison happens only when ownerItem is null; passing both ownerItem and toCompare
        // shows the upgrade view instead.
        if (toCompare != null && ownerItem == null) {
            for ((key, value) in mods.entries) {
                val ownerValue = toCompare.mods[key]
                val bundle = key.getName()
                upgradeAmount = 0
                if (ownerValue != null) {
                    upgradeAmount = (value.amount - ownerValue.amount)
                    when {
                        upgradeAmount > 0 -> s += "[GREEN] +" + upgradeAmount + "[]"
                        upgradeAmount < 0 -> s += "[RED] " + upgradeAmount + "[]"
                    }
                }
                val btnText = if (key == EEquipStat.MinDam) {
                    I18NManager.getBundle("damage") + ": " + value.amount + " " + s
                } else {
                    bundle + ": " + value.amount + " " + s
                }
                // Clearing s here keeps one row's difference from being appended to the next row's
                // text.
                s = ""
                val btn = TextButton(btnText, assets.uiSkin, "transparent_bracket")
                // With the label not touchable, pointer input lands on the button itself, which is
                // where the tooltip is attached.
                btn.label.touchable = Touchable.disabled
                btn.setTooltip(key, pos)

                // Each row holds one button that is expanded horizontally and left-aligned.
                table.add(btn).expandX().left().row()
            }
        } else {
            for ((key, value) in mods.entries) {
                val bundle = key.getName()
                // Same upgrade rule as getInfo: only a positive upgrade from ownerItem adds the
                // red "->" part.
                upgradeAmount = if (ownerItem != null) ownerItem.getUpgradeAmount(key) else 0
                val btnText = if (upgradeAmount > 0)
                    if (key == EEquipStat.MinDam) {
                        I18NManager.getBundle("damage") + ": " + value.amount + " -> [RED]" + (value.amount + upgradeAmount) + "[]"
                    } else {
                        bundle + ": " + value.amount + " -> [RED]" + (value.amount + upgradeAmount) + "[]"
                    }
                else
                    if (key == EEquipStat.MinDam) {
                        I18NManager.getBundle("damage") + ": " + value.amount
                    } else {
                        bundle + ": " + value.amount
                    }

                val btn = TextButton(btnText, assets.uiSkin, "transparent_bracket")
                btn.label.touchable = Touchable.disabled
                btn.setTooltip(key, pos)
                table.add(btn).expandX().left().row()
            }
        }

        return table
    }

    /**
     * Declared as a member extension, so it can be called only where an EquipModOwner is in scope.
     */
    fun Actor.setTooltip(stat: EEquipStat, pos: EPosition) {
        // Crit, BlockRate and CritMag use the equipment stat's own name and description, while
        // INT, AGI, DEX and DEF use the unit stat's texts; MinDam, HP, Acc and any other key get
        // no tooltip.
        when (stat) {
            EEquipStat.MinDam -> {
            }
            EEquipStat.Crit -> {
                val name = stat.getName()
                val desc = stat.desc
                // All tooltips here use the same fixed width argument of 180f and no second text.
                addTooltip(name, null, desc, 180f, pos)
            }
            EEquipStat.BlockRate -> {
                val name = stat.getName()
                val desc = stat.desc
                addTooltip(name, null, desc, 180f, pos)
            }
            EEquipStat.INT -> {
                val name = EStat.INT.getName()
                val desc = EStat.INT.getDesc()
                addTooltip(name, null, desc, 180f, pos)
            }
            EEquipStat.AGI -> {
                val name = EStat.AGI.getName()
                val desc = EStat.AGI.getDesc()
                addTooltip(name, null, desc, 180f, pos)
            }
            EEquipStat.DEX -> {
                val name = EStat.DEX.getName()
                val desc = EStat.DEX.getDesc()
                addTooltip(name, null, desc, 180f, pos)
            }
            EEquipStat.DEF -> {
                val name = EStat.DEF.getName()
                val desc = EStat.DEF.getDesc()
                addTooltip(name, null, desc, 180f, pos)
            }
            EEquipStat.CritMag -> {
                val name = stat.getName()
                val desc = stat.desc
                addTooltip(name, null, desc, 180f, pos)
            }
            EEquipStat.HP -> {
            }
            EEquipStat.Acc -> {
            }
            else -> {
            }
        }


    }
}
