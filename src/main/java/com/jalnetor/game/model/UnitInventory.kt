/*
 * Keeps a unit's equipment and appearance in one Slot per EInventorySlots value, plus an inactive
 * weapon pair and its ability slots. Items enter and leave the slots through equip and unEquip.
 * Both refuse cursed items and resolve two-handed conflicts through the coupled main-hand and
 * off-hand slots. unEquip hands removed items to the party inventory or the current room. After a
 * hand slot changes, update rebuilds the basic attack from the weapon pair. BODY_PARTS and
 * EInventorySlots translate between render parts and slots, and the skill-slot arrays feed the
 * ability lists shown on the HUD.
 */
package com.jalnetor.game.model

import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.ChangeFacing
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.EAbilitySlotType.ClassSkill
import com.jalnetor.game.abilities.EAbilitySlotType.Main
import com.jalnetor.game.abilities.EAbilitySlotType.Passive
import com.jalnetor.game.abilities.EAbilitySlotType.Reaction
import com.jalnetor.game.abilities.EAbilitySlotType.Support
import com.jalnetor.game.abilities.PushSkill
import com.jalnetor.game.abilities.SkillSlot
import com.jalnetor.game.abilities.SwapGears
import com.jalnetor.game.abilities.SwapGearsAP
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.UnitInventory.EInventorySlots.ACC
import com.jalnetor.game.model.UnitInventory.EInventorySlots.ACC2
import com.jalnetor.game.model.UnitInventory.EInventorySlots.GEAR_BODY
import com.jalnetor.game.model.UnitInventory.EInventorySlots.GEAR_MAIN_HAND
import com.jalnetor.game.model.UnitInventory.EInventorySlots.GEAR_OFF_HAND
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ItemModel.EItemType
import com.jalnetor.game.model.items.ItemModel.EWeaponType
import com.jalnetor.game.perks.CursedWeapon
import com.jalnetor.game.perks.passivePerk.HeavyDualWield
import com.jalnetor.game.perks.passivePerk.ShieldBearer
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView

/**
 * Each Slot and SkillSlot is given the owner value at construction, so later assignments to owner
 * do not reach them.
 */
class UnitInventory(var owner: UnitModel) {
    /**
     * v is a separate id from the ordinal and follows a different order. The values run from 0 to
     * 34 with 20 unused, so v cannot stand in for an index into values().
     */
    enum class BODY_PARTS(val v: Int) {
        HEAD(0),
        BODY(1),
        ARM_MAIN(2),
        ARM_OFF(3),
        LEGS(4),
        HAND_MAIN(15),
        HAND_OFF(16),
        HEAD_ACC(5),
        HEAD_ACC_BACK(18),
        WINGS_ACC(6),
        TAIL_ACC(7),
        CORPSE_BODY(22),
        OUTFIT_HEAD(8),
        OUTFIT_HEAD_FRONT(19),
        OUTFIT_HEAD_BACK(17),
        OUTFIT_BODY(23),
        OUTFIT_ARM_MAIN(24),
        OUTFIT_ARM_OFF(25),
        OUTFIT_LEGS(26),
        OUTFIT_HAND_MAIN(27),
        OUTFIT_HAND_OFF(28),
        OUTFIT_HEAD_ACC(29),
        OUTFIT_HEAD_ACC_BACK(30),
        OUTFIT_BODY_ACC(32),
        OUTFIT_BODY_ACC_BACK(33),
        GEAR_BODY(9),
        GEAR_BODY_COLLAR(21),
        GEAR_ARM_MAIN(10),
        GEAR_ARM_OFF(11),
        GEAR_MAIN_HAND(12),
        GEAR_OFF_HAND(13),
        GEAR_OFF_GUN(31),
        SHIELD(14),
        BOW(34);

        /**
         * Several render parts collapse onto one slot. SHIELD, BOW, GEAR_OFF_GUN and GEAR_ARM_OFF
         * all map to GEAR_OFF_HAND, and OUTFIT_HEAD_FRONT maps to OUTFIT_HEAD. CORPSE_BODY and
         * GEAR_BODY_COLLAR fall to the else branch and yield ACC.
         */
        fun toInventorySlot(): EInventorySlots {
            return when (this) {
                HEAD -> EInventorySlots.HEAD
                OUTFIT_BODY -> EInventorySlots.OUTFIT_BODY
                OUTFIT_ARM_MAIN -> EInventorySlots.OUTFIT_ARM_MAIN
                OUTFIT_ARM_OFF -> EInventorySlots.OUTFIT_ARM_OFF
                OUTFIT_HAND_MAIN -> EInventorySlots.OUTFIT_HAND_MAIN
                OUTFIT_HAND_OFF -> EInventorySlots.OUTFIT_HAND_OFF
                OUTFIT_LEGS -> EInventorySlots.OUTFIT_LEGS
                HEAD_ACC -> EInventorySlots.HEAD_ACC
                WINGS_ACC -> EInventorySlots.WINGS_ACC
                TAIL_ACC -> EInventorySlots.TAIL_ACC
                OUTFIT_HEAD -> EInventorySlots.OUTFIT_HEAD
                OUTFIT_HEAD_FRONT -> EInventorySlots.OUTFIT_HEAD
                OUTFIT_HEAD_BACK -> EInventorySlots.OUTFIT_HEAD_BACK
                GEAR_BODY -> EInventorySlots.GEAR_BODY
                GEAR_MAIN_HAND -> EInventorySlots.GEAR_MAIN_HAND
                GEAR_OFF_HAND -> EInventorySlots.GEAR_OFF_HAND
                SHIELD -> EInventorySlots.GEAR_OFF_HAND
                BOW -> EInventorySlots.GEAR_OFF_HAND
                BODY -> EInventorySlots.BODY
                ARM_MAIN -> EInventorySlots.ARM_MAIN
                ARM_OFF -> EInventorySlots.ARM_OFF
                LEGS -> EInventorySlots.LEGS
                HAND_MAIN -> EInventorySlots.HAND_MAIN
                HAND_OFF -> EInventorySlots.HAND_OFF
                HEAD_ACC_BACK -> EInventorySlots.HEAD_ACC_BACK
                OUTFIT_HEAD_ACC -> EInventorySlots.OUTFIT_HEAD_ACC
                OUTFIT_HEAD_ACC_BACK -> EInventorySlots.OUTFIT_HEAD_ACC_BACK
                OUTFIT_BODY_ACC -> EInventorySlots.OUTFIT_BODY_ACC
                OUTFIT_BODY_ACC_BACK -> EInventorySlots.OUTFIT_BODY_ACC_BACK
                GEAR_ARM_MAIN -> EInventorySlots.GEAR_MAIN_HAND
                GEAR_ARM_OFF -> EInventorySlots.GEAR_OFF_HAND
                GEAR_OFF_GUN -> EInventorySlots.GEAR_OFF_HAND
                else -> EInventorySlots.ACC
            }
        }
    }

    /**
     * get and getSlot index the slots array by ordinal, and that array is built in values() order.
     * Inserting or reordering constants therefore shifts which Slot each constant reaches.
     */
    enum class EInventorySlots {
        HAIR,
        HEAD,
        BODY,
        ARM_MAIN,
        ARM_OFF,
        LEGS,
        HAND_MAIN,
        HAND_OFF,
        HEAD_ACC,
        HEAD_ACC_BACK,
        WINGS_ACC,
        TAIL_ACC,
        OUTFIT_BODY,
        OUTFIT_ARM_MAIN,
        OUTFIT_ARM_OFF,
        OUTFIT_LEGS,
        OUTFIT_HEAD,
        OUTFIT_HEAD_BACK,
        OUTFIT_HAND_MAIN,
        OUTFIT_HAND_OFF,
        OUTFIT_HEAD_ACC,
        OUTFIT_HEAD_ACC_BACK,
        OUTFIT_BODY_ACC,
        OUTFIT_BODY_ACC_BACK,
        GEAR_HEAD,
        GEAR_BODY,
        GEAR_MAIN_HAND,
        GEAR_OFF_HAND,
        ACC,
        ACC2,
        ACC3,
        SHOP;

        /**
         * True for the ten OUTFIT_ entries listed. OUTFIT_BODY_ACC and OUTFIT_BODY_ACC_BACK return
         * false.
         */
        val isOutfit: Boolean
            get() = when (this) {
                OUTFIT_BODY, OUTFIT_ARM_MAIN, OUTFIT_ARM_OFF, OUTFIT_LEGS, OUTFIT_HEAD,
                OUTFIT_HEAD_BACK, OUTFIT_HAND_MAIN, OUTFIT_HAND_OFF, OUTFIT_HEAD_ACC,
                OUTFIT_HEAD_ACC_BACK -> true
                else -> false
            }

        /**
         * The key is built from the constant name, so GEAR_BODY looks up
         * "EInventorySlots.GEAR_BODY". Because toString delegates here, string templates show the
         * localized text and not the constant name.
         */
        fun getName(): String {
            return I18NManager.getBundle("EInventorySlots.$name")
        }

        override fun toString(): String {
            return getName()
        }

        /**
         * Six slots count as equipment. ACC3, SHOP and all appearance slots do not.
         */
        fun isEquipment(): Boolean {
            return when (this) {
                GEAR_HEAD, GEAR_BODY, GEAR_MAIN_HAND, GEAR_OFF_HAND, ACC, ACC2 -> true
                else -> false
            }
        }

        /**
         * Only GEAR_OFF_HAND looks at the item, and its checks run in order. A bow wins first,
         * then a SHIELD item type, then a gun. So an off-hand item with weaponType Gun and
         * itemType SHIELD renders as SHIELD. Both HAIR and GEAR_HEAD draw on OUTFIT_HEAD. ACC,
         * ACC2, ACC3 and SHOP return null.
         */
        fun toBodyParts(item: ItemModel): BODY_PARTS? {
            return when (this) {
                OUTFIT_BODY -> BODY_PARTS.OUTFIT_BODY
                OUTFIT_ARM_MAIN -> BODY_PARTS.OUTFIT_ARM_MAIN
                OUTFIT_ARM_OFF -> BODY_PARTS.OUTFIT_ARM_OFF
                OUTFIT_LEGS -> BODY_PARTS.OUTFIT_LEGS
                OUTFIT_HEAD -> BODY_PARTS.OUTFIT_HEAD
                OUTFIT_HEAD_BACK -> BODY_PARTS.OUTFIT_HEAD_BACK
                OUTFIT_HAND_MAIN -> BODY_PARTS.OUTFIT_HAND_MAIN
                OUTFIT_HAND_OFF -> BODY_PARTS.OUTFIT_HAND_OFF
                OUTFIT_HEAD_ACC -> BODY_PARTS.OUTFIT_HEAD_ACC
                OUTFIT_HEAD_ACC_BACK -> BODY_PARTS.OUTFIT_HEAD_ACC_BACK
                GEAR_HEAD -> BODY_PARTS.OUTFIT_HEAD
                GEAR_BODY -> BODY_PARTS.GEAR_BODY
                GEAR_MAIN_HAND -> BODY_PARTS.GEAR_MAIN_HAND
                GEAR_OFF_HAND -> {
                    when {
                        item.weaponType == EWeaponType.Bow -> BODY_PARTS.BOW
                        item.itemType == EItemType.SHIELD -> BODY_PARTS.SHIELD
                        item.weaponType == EWeaponType.Gun -> BODY_PARTS.GEAR_OFF_GUN
                        else -> BODY_PARTS.GEAR_OFF_HAND
                    }
                }
                HEAD -> BODY_PARTS.HEAD
                BODY -> BODY_PARTS.BODY
                ARM_MAIN -> BODY_PARTS.ARM_MAIN
                ARM_OFF -> BODY_PARTS.ARM_OFF
                HAND_MAIN -> BODY_PARTS.HAND_MAIN
                HAND_OFF -> BODY_PARTS.HAND_OFF
                LEGS -> BODY_PARTS.LEGS
                HEAD_ACC -> BODY_PARTS.HEAD_ACC
                WINGS_ACC -> BODY_PARTS.WINGS_ACC
                TAIL_ACC -> BODY_PARTS.TAIL_ACC
                HAIR -> BODY_PARTS.OUTFIT_HEAD
                HEAD_ACC_BACK -> BODY_PARTS.HEAD_ACC_BACK
                OUTFIT_BODY_ACC -> BODY_PARTS.OUTFIT_BODY_ACC
                OUTFIT_BODY_ACC_BACK -> BODY_PARTS.OUTFIT_BODY_ACC_BACK
                else -> null
            }
        }

        companion object {
            /**
             * Cached once, because Kotlin's values() allocates a fresh array on every call.
             */
            val values = EInventorySlots.values()
            /**
             * Builds a new array on every read. It holds the 24 appearance slots that precede
             * GEAR_HEAD, in declaration order.
             */
            val bodyParts: Array<EInventorySlots>
                get() = arrayOf(
                    EInventorySlots.HAIR, EInventorySlots.HEAD, EInventorySlots.BODY,
                    EInventorySlots.ARM_MAIN, EInventorySlots.ARM_OFF, EInventorySlots.LEGS,
                    EInventorySlots.HAND_MAIN, EInventorySlots.HAND_OFF,
                    EInventorySlots.HEAD_ACC, EInventorySlots.HEAD_ACC_BACK,
                    EInventorySlots.WINGS_ACC, EInventorySlots.TAIL_ACC,
                    EInventorySlots.OUTFIT_BODY, EInventorySlots.OUTFIT_ARM_MAIN,
                    EInventorySlots.OUTFIT_ARM_OFF, EInventorySlots.OUTFIT_LEGS,
                    EInventorySlots.OUTFIT_HEAD, EInventorySlots.OUTFIT_HEAD_BACK,
                    EInventorySlots.OUTFIT_HAND_MAIN, EInventorySlots.OUTFIT_HAND_OFF,
                    EInventorySlots.OUTFIT_HEAD_ACC, EInventorySlots.OUTFIT_HEAD_ACC_BACK,
                    EInventorySlots.OUTFIT_BODY_ACC, EInventorySlots.OUTFIT_BODY_ACC_BACK
                )
        }
    }

    /**
     * Uses the same head, upper and lower grouping as fixAppearance, so a slot added to one group
     * must be added to both. Slots outside the groups, such as BODY, WINGS_ACC, TAIL_ACC and all
     * gear slots, always report false. fixSkin is never consulted.
     */
    fun isAppearanceFixed(equipType: EInventorySlots): Boolean {
        when (equipType) {
            EInventorySlots.HAIR, EInventorySlots.OUTFIT_HEAD, EInventorySlots.OUTFIT_HEAD_BACK,
            EInventorySlots.OUTFIT_HEAD_ACC, EInventorySlots.OUTFIT_HEAD_ACC_BACK,
            EInventorySlots.HEAD_ACC, EInventorySlots.HEAD_ACC_BACK -> return fixHead
            EInventorySlots.OUTFIT_BODY, EInventorySlots.OUTFIT_ARM_MAIN,
            EInventorySlots.OUTFIT_ARM_OFF, EInventorySlots.OUTFIT_HAND_MAIN,
            EInventorySlots.OUTFIT_HAND_OFF, EInventorySlots.OUTFIT_BODY_ACC,
            EInventorySlots.OUTFIT_BODY_ACC_BACK -> return fixUpper
            EInventorySlots.OUTFIT_LEGS -> return fixLower
            else -> {}
        }
        return false
    }

    /**
     * Only ever sets a flag to true; no method in this class sets one back to false.
     */
    fun fixAppearance(equipType: EInventorySlots) {
        when (equipType) {
            EInventorySlots.HAIR, EInventorySlots.OUTFIT_HEAD, EInventorySlots.OUTFIT_HEAD_BACK,
            EInventorySlots.OUTFIT_HEAD_ACC, EInventorySlots.OUTFIT_HEAD_ACC_BACK,
            EInventorySlots.HEAD_ACC, EInventorySlots.HEAD_ACC_BACK -> {
                fixHead = true
            }
            EInventorySlots.OUTFIT_BODY, EInventorySlots.OUTFIT_ARM_MAIN,
            EInventorySlots.OUTFIT_ARM_OFF, EInventorySlots.OUTFIT_HAND_MAIN,
            EInventorySlots.OUTFIT_HAND_OFF, EInventorySlots.OUTFIT_BODY_ACC,
            EInventorySlots.OUTFIT_BODY_ACC_BACK -> {
                fixUpper = true
            }
            EInventorySlots.OUTFIT_LEGS -> {
                fixLower = true
            }
            else -> {}
        }
    }

    /**
     * fixSkin starts true while the three region flags start false. The region flags are the ones
     * isAppearanceFixed reads.
     */
    var fixSkin = true
    var fixHead = false
    var fixUpper = false
    var fixLower = false
    var itemMainHandBackup: ItemModel? = null
    var itemOffHandBackup: ItemModel? = null
    var newlyHired = false
    var outfits: HashMap<UnitModel.UnitTemplate.Outfit.EOutfitType, UnitModel.UnitTemplate.Outfit>? = null
    /**
     * One Slot per enum value in declaration order, so slots[x.ordinal] is the slot of x.
     */
    val slots: Array<Slot> = Array(EInventorySlots.values.size) { Slot(owner, EInventorySlots.values[it]) }
    /**
     * altMain and altOff hold the weapon pair not currently in hand. toggleAltWeapons exchanges
     * them with the two hand slots.
     */
    val altMain = Slot()
    val altOff = Slot()
    /**
     * Flips on each successful toggle and records which of the two pairs is in hand.
     */
    var useAlt = false

    /**
     * Marked transient, so a serializer that honours transient fields leaves it out of saved
     * state.
     */
    @Transient
    var swapped = false

    val deadSlots = HashMap<BODY_PARTS, String>()

    /**
     * Couples the two hand slots so that equip can inspect the opposite hand when resolving
     * two-handed items. No other slots are coupled here.
     */
    init {
        getSlot(GEAR_MAIN_HAND).coupleSlot = getSlot(GEAR_OFF_HAND)
        getSlot(GEAR_OFF_HAND).coupleSlot = getSlot(GEAR_MAIN_HAND)
    }

    /**
     * Refuses when either hand holds a cursed item and returns false, showing the message only if
     * asked. The alternate pair is not checked for curses. On success both pairs are exchanged
     * before perks get onGearSwapped, so perks see the new weapons. It then returns true.
     */
    fun toggleAltWeapons(showMessage: Boolean = false): Boolean {
        if (owner.get(GEAR_MAIN_HAND)?.hasPerk { it is CursedWeapon } == true ||
                owner.get(GEAR_OFF_HAND)?.hasPerk { it is CursedWeapon } == true) {
            if (showMessage) {
                MessageManager.showBigMessage(bundle("cannot_unequip_cursed_weapon_message"), time = 2f)
            }
            return false
        }
        useAlt = !useAlt
        getSlot(GEAR_MAIN_HAND).exchangeItem(altMain)
        getSlot(GEAR_OFF_HAND).exchangeItem(altOff)
        Global.gsm?.update()
        owner.perks?.let { perks ->
            val items = perks.begin()
            for (perk in items) perk?.onGearSwapped()
            perks.end()
        }
        return true
    }

    /**
     * The swapped flag makes this idempotent: a second call does nothing until
     * restoreSwappedWeapons runs. Logging is paused around the exchange and the view resync, then
     * resumed.
     */
    fun swapWeapons() {
        if (swapped) return
        LogManager.stopLogging()
        getSlot(GEAR_MAIN_HAND).exchangeItem(getSlot(GEAR_OFF_HAND))
        owner.matchView()
        LogManager.resumeLogging()
        swapped = true
    }

    /**
     * Mirrors swapWeapons. Exchanging the two hands again restores the original pair, and only
     * when swapped is set.
     */
    fun restoreSwappedWeapons() {
        if (!swapped) return
        LogManager.stopLogging()
        getSlot(GEAR_MAIN_HAND).exchangeItem(getSlot(GEAR_OFF_HAND))
        owner.matchView()
        LogManager.resumeLogging()
        swapped = false
    }

    /**
     * Three main, three support and three passive slots, plus one reaction and one class slot.
     * Each is tagged with owner and its slot type at creation.
     */
    var mainSkillSlots: Array<SkillSlot> = Array(3) { SkillSlot().also { it.unit = owner; it.slotType = Main } }
    var supportSkillSlots: Array<SkillSlot> = Array(3) { SkillSlot().also { it.unit = owner; it.slotType = Support } }
    var reactionSkillSlot: SkillSlot = SkillSlot().also { it.unit = owner; it.slotType = Reaction }
    var passiveSkillSlots: Array<SkillSlot> = Array(3) { SkillSlot().also { it.unit = owner; it.slotType = Passive } }
    var classSkillSlot: SkillSlot = SkillSlot().also { it.unit = owner; it.slotType = ClassSkill }

    /**
     * Marks whatever sits in the main hand, off hand, body and ACC slots; empty slots are skipped.
     * ACC2 and ACC3 are not marked.
     */
    fun markAsDefaultWeapons() {
        this[GEAR_MAIN_HAND]?.setDefaultWeapon()
        this[GEAR_OFF_HAND]?.setDefaultWeapon()
        this[GEAR_BODY]?.setDefaultWeapon()
        this[EInventorySlots.ACC]?.setDefaultWeapon()
    }

    fun addRebirthSlots() {
        // Grows each array from 3 to 4 only while its size is at most 3, so repeat calls change
        // nothing. copyInto puts the existing three SkillSlot objects, with their abilities, at
        // indices 0 to 2. Only index 3 keeps a fresh empty slot.
        if (mainSkillSlots.size <= 3) mainSkillSlots = Array(4) { SkillSlot().also { it.unit = owner; it.slotType = Main } }.also { mainSkillSlots.copyInto(it) }
        if (supportSkillSlots.size <= 3) supportSkillSlots = Array(4) { SkillSlot().also { it.unit = owner; it.slotType = Support } }.also { supportSkillSlots.copyInto(it) }
        if (passiveSkillSlots.size <= 3) passiveSkillSlots = Array(4) { SkillSlot().also { it.unit = owner; it.slotType = Passive } }.also { passiveSkillSlots.copyInto(it) }
    }

    /**
     * Matches by name and returns the first hit. The search runs through main, support, reaction,
     * passive, class slot and finally the owner's deadAbility, and yields null if nothing matches.
     */
    fun findSkill(abName: String): Ability? {
        return mainSkillSlots.firstOrNull { it.ability?.name == abName }?.ability
            ?: supportSkillSlots.firstOrNull { it.ability?.name == abName }?.ability
            ?: reactionSkillSlot.ability?.takeIf { it.name == abName }
            ?: passiveSkillSlots.firstOrNull { it.ability?.name == abName }?.ability
            ?: classSkillSlot.ability?.takeIf { it.name == abName }
            ?: owner.deadAbility?.takeIf { it.name == abName }
    }

    /**
     * Collects main then support abilities, then the basic attack. Reaction, passive and class
     * abilities are never included. With ai true, abilities flagged aiForbidden are dropped, the
     * basic attack included. The list is new on each call and shuffled unless shuffle is false.
     */
    fun getActiveAbilities(shuffle: Boolean = true, includeBasicAttack: Boolean = true, ai: Boolean): MutableList<Ability> {
        val ab = mutableListOf<Ability>()
        mainSkillSlots.mapNotNull { it.ability }.let { list -> if (ai) list.filter { !it.aiForbidden } else list }.let { ab.addAll(it) }
        supportSkillSlots.mapNotNull { it.ability }.let { list -> if (ai) list.filter { !it.aiForbidden } else list }.let { ab.addAll(it) }
        if (includeBasicAttack) owner.basicAttackSkill?.takeIf { !ai || !it.aiForbidden }?.let { ab.add(it) }
        if (shuffle) ab.shuffle()
        return ab
    }

    /**
     * Every slotted ability in slot order with no filtering. The basic attack and deadAbility are
     * not part of it.
     */
    fun getSlotAbilities(): MutableList<Ability> {
        val ab = mutableListOf<Ability>()
        mainSkillSlots.mapNotNull { it.ability }.let { ab.addAll(it) }
        supportSkillSlots.mapNotNull { it.ability }.let { ab.addAll(it) }
        reactionSkillSlot.ability?.let { ab.add(it) }
        passiveSkillSlots.mapNotNull { it.ability }.let { ab.addAll(it) }
        classSkillSlot.ability?.let { ab.add(it) }
        return ab
    }

    /**
     * The compact layout applies on touch HUDs or when the ordered setting is not true, including
     * when Settings.setting is null. Otherwise positions are fixed. With 3-slot arrays: 0
     * ChangeFacing, 1 swap, 2-4 support, 5 null pad, 6 basic, 7 Push, 8-10 main, 11 null pad,
     * 12-15 equipment abilities. After addRebirthSlots the pads disappear, so indices 6, 7 and
     * 12-15 stay put and the list stays 16 long.
     */
    fun getSkillsToShow(): ArrayList<Ability?> {
        val list = ArrayList<Ability?>(16)
        val basic = owner.basicAttackSkill
        if (Global.isTouchOnlyHUD() || Settings.setting?.orderedSkillButtons != true) {
            basic?.let { list.add(it) }
            list.add(PushSkill)
            list.add(ChangeFacing)
            // The QuickSwap perk offers SwapGears in place of SwapGearsAP.
            if (owner.hasPerk("QuickSwap")) list.add(SwapGears) else list.add(SwapGearsAP)
            mainSkillSlots.forEach { it.ability?.let { a -> list.add(a) } }
            supportSkillSlots.forEach { it.ability?.let { a -> list.add(a) } }
            owner.equipAbilities?.forEach { if (it != null) list.add(it) }
        } else {
            list.add(ChangeFacing)
            if (owner.hasPerk("QuickSwap")) list.add(SwapGears) else list.add(SwapGearsAP)
            // Empty slots are added as null so each button keeps its index.
            supportSkillSlots.forEach { list.add(it.ability) }
            if (supportSkillSlots.size <= 3) list.add(null)
            list.add(basic)
            list.add(PushSkill)
            mainSkillSlots.forEach { list.add(it.ability) }
            if (mainSkillSlots.size <= 3) list.add(null)
            list.add(owner.equipAbilities?.getOrNull(0))
            list.add(owner.equipAbilities?.getOrNull(1))
            list.add(owner.equipAbilities?.getOrNull(2))
            list.add(owner.equipAbilities?.getOrNull(3))
        }
        return list
    }

    /**
     * Rebuilds the list on each call, so the index must follow the layout chosen by the current
     * settings. A padded or empty position yields null.
     */
    fun indexToAbilitySlot(index: Int): Ability? {
        return getSkillsToShow().getOrNull(index)
    }

    /**
     * Returns the first slot with no ability. The reaction slot is returned only while empty.
     * ClassSkill and any other type give null, so the class slot is never filled from here.
     */
    fun getEmptyAbilitySlot(slotType: EAbilitySlotType): SkillSlot? {
        return when (slotType) {
            Main -> mainSkillSlots.firstOrNull { it.ability == null }
            Support -> supportSkillSlots.firstOrNull { it.ability == null }
            Reaction -> reactionSkillSlot.takeIf { it.ability == null }
            Passive -> passiveSkillSlots.firstOrNull { it.ability == null }
            else -> null
        }
    }

    /**
     * The class slot is checked first for any ability. After that only the array matching the
     * ability's declared slotType is searched, so an ability placed in a slot of another type is
     * not found.
     */
    fun findSlotEquipping(ability: Ability?): SkillSlot? {
        if (ability == null) return null
        if (classSkillSlot.ability == ability) return classSkillSlot
        return when(ability.info.slotType) {
            Main -> mainSkillSlots.firstOrNull { it.ability == ability }
            Support -> supportSkillSlots.firstOrNull { it.ability == ability }
            Reaction -> reactionSkillSlot.takeIf { it.ability == ability }
            Passive -> passiveSkillSlots.firstOrNull { it.ability == ability }
            else -> null
        }
    }

    /**
     * Only the five listed gear slots, in this order, and only those holding an item. GEAR_HEAD
     * and ACC3 are never returned.
     */
    fun getEquippingSlots(): List<Slot> {
        return listOf(
            GEAR_MAIN_HAND, GEAR_OFF_HAND, GEAR_BODY, ACC, ACC2
        ).map { slot -> getSlot(slot) }.filter { it.itemModel != null }
    }

    /**
     * Returns the slot that was cleared, or null when the ability was not slotted.
     */
    fun removeSkillFromSlot(skill: Ability): SkillSlot? {
        val slot = findSlotEquipping(skill)
        if (slot != null) {
            slot.ability = null
        }
        return slot
    }

    /**
     * Clears main, support, reaction and passive slots. The class skill slot keeps its ability.
     */
    fun unEquipSlots() {
        mainSkillSlots.forEach { it.ability = null }
        supportSkillSlots.forEach { it.ability = null }
        reactionSkillSlot.ability = null
        passiveSkillSlots.forEach { it.ability = null }
    }

    /**
     * Clears the slots, then fills them by descending skill level. Levels 3, 7 and 5 give keys 7,
     * 3 and 5, so order 7, 5, 3. sortedBy is stable, so ties keep owner.abilities order. Abilities
     * beyond a full array are left out, and class skills are ignored.
     */
    fun autoEquipAbilities() {
        unEquipSlots()
        var iMain = 0
        var iSup = 0
        var iReact = 0
        var iPassive = 0
        val ab = owner.abilities.sortedBy { 10 - it.info.skillLevel }
        for (a in ab) {
            when (a.info.slotType) {
                Main -> if (iMain < mainSkillSlots.size) mainSkillSlots[iMain++].ability = a
                Support -> if (iSup < supportSkillSlots.size) supportSkillSlots[iSup++].ability = a
                Reaction -> if (iReact < 1) {
                    reactionSkillSlot.ability = a
                    iReact++
                }
                Passive -> if (iPassive < passiveSkillSlots.size) passiveSkillSlots[iPassive++].ability = a
                else -> {}
            }
        }
    }

    /**
     * Returns false when the ability is already slotted or its type has no empty slot. Otherwise
     * it fills the first empty slot and returns true.
     */
    fun equipAbilityIfPossible(ability: Ability, showMessage: Boolean = false): Boolean {
        if (findSlotEquipping(ability) != null) return false
        getEmptyAbilitySlot(ability.info.slotType)?.let {
            it.ability = ability
            return true
        }
        return false
    }

    /**
     * Looks only in the regular slots, not in altMain or altOff, and returns the first slot whose
     * item equals the given one.
     */
    fun findSlotEquipping(item: ItemModel): Slot? {
        return slots.firstOrNull { slot -> slot.itemModel == item }
    }

    operator fun get(part: EInventorySlots): ItemModel? {
        return slots.getOrNull(part.ordinal)?.itemModel
    }

    /**
     * Never null, since slots has an entry for every enum value.
     */
    fun getSlot(part: EInventorySlots): Slot {
        return slots[part.ordinal]
    }

    /**
     * "Armor" returns the body slot only when occupied. "Shield" requires the off-hand weaponType,
     * not itemType, to be Shield. "MainWeapon" returns the off hand when it holds a bow and
     * otherwise the main hand, even an empty one. Any other string, or null, gives null.
     */
    fun getSlot(str: String?): Slot? {
        val offHand = getSlot(EInventorySlots.GEAR_OFF_HAND)
        val mainHand = getSlot(EInventorySlots.GEAR_MAIN_HAND)
        val armor = getSlot(EInventorySlots.GEAR_BODY)
        when(str) {
            "Armor" -> {
                if (armor.itemModel != null) return armor
            }
            "Shield" -> {
                if (offHand.itemModel?.weaponType == EWeaponType.Shield) return offHand
            }
            "MainWeapon" -> return if (offHand.itemModel?.weaponType == EWeaponType.Bow) offHand else mainHand
        }
        return null
    }

    /**
     * Writes straight into the slot without curse checks or update, so callers must call update
     * themselves to refresh the basic attack.
     */
    operator fun set(part: EInventorySlots, itemModel: ItemModel?) {
        slots[part.ordinal].itemModel = itemModel
    }

    fun slotChanged(){
        Global.gsm?.update()
    }

    /**
     * Only the two hand slots trigger a basic-attack rebuild; every type then asks the state
     * manager to update.
     */
    fun update(type: EInventorySlots) {
        get(type)
        when (type) {
            GEAR_MAIN_HAND -> setBasicWeaponAbility()
            GEAR_OFF_HAND -> setBasicWeaponAbility()
            else -> {}
        }
        slotChanged()
    }

    /**
     * Clears both attack skills, then picks by off-hand type first and main-hand type second;
     * subAttackSkill stays null. Any key missing from basicAttackAbilities leaves basicAttackSkill
     * null.
     */
    fun setBasicWeaponAbility() {
        owner.basicAttackSkill = null
        owner.subAttackSkill = null
        val mainWeapon = get(EInventorySlots.GEAR_MAIN_HAND)?.weaponType ?: EWeaponType.None
        val offWeapon = get(EInventorySlots.GEAR_OFF_HAND)?.weaponType ?: EWeaponType.None
        val attacks = owner.basicAttackAbilities
        when (offWeapon) {
            EWeaponType.Gun -> {
                // With a melee main hand, the off-hand gun shot is replaced by
                // mainhand_melee_attack when it is missing or unavailable. Two guns use
                // dualwield_shoot_gun instead.
                owner.basicAttackSkill = attacks["offhand_shoot_gun"]
                when (mainWeapon) {
                    EWeaponType.Sword, EWeaponType.Axe, EWeaponType.Club, EWeaponType.Staff ->
                        if (owner.basicAttackSkill == null || !owner.basicAttackSkill!!.isAvailable(owner))
                            owner.basicAttackSkill = attacks["mainhand_melee_attack"]
                    EWeaponType.Gun ->
                        owner.basicAttackSkill = attacks["dualwield_shoot_gun"]
                    else -> {}
                }
            }
            EWeaponType.Sword, EWeaponType.Axe, EWeaponType.Club, EWeaponType.Staff ->
                when (mainWeapon) {
                    EWeaponType.Sword, EWeaponType.Axe, EWeaponType.Club, EWeaponType.Staff ->
                        owner.basicAttackSkill = attacks["dualwield_melee_attack"]
                    else ->
                        owner.basicAttackSkill = attacks["offhand_melee_attack"]
                }
            // A bow decides alone, whatever the main hand holds.
            EWeaponType.Bow -> {
                owner.basicAttackSkill = attacks["shoot_arrow"]
            }
            else -> when (mainWeapon) {
                EWeaponType.Sword, EWeaponType.Axe, EWeaponType.Club, EWeaponType.Staff ->
                    owner.basicAttackSkill = attacks["mainhand_melee_attack"]
                EWeaponType.Gun ->
                    owner.basicAttackSkill = attacks["mainhand_shoot_gun"]
                EWeaponType.Spear ->
                    owner.basicAttackSkill = attacks["spear_attack"]
                else -> if (offWeapon == EWeaponType.None)
                    owner.basicAttackSkill = owner.abilities
                        .filter { it.canBeBasicAbility(owner) }
                        .sortedBy { it.manaCost * 1000 + -it.getDmg() }
                        .getOrNull(0) ?: return
            }
        }
    }

    /**
     * Since && binds tighter than ||, the hands are swapped in two cases. One is an empty main
     * hand with a melee weapon or gun in the off hand. The other is a gun in the main hand with a
     * melee weapon in the off hand, so Gun plus Sword becomes Sword in main and Gun in off.
     * mainHand and offHand are read before the exchange, so matchView refreshes both moved items.
     */
    fun correctWeirdEquipping(updateView: Boolean = false) {
        val mainHandSlot = getSlot(EInventorySlots.GEAR_MAIN_HAND)
        val offHandSlot = getSlot(EInventorySlots.GEAR_OFF_HAND)
        var mainHand = get(EInventorySlots.GEAR_MAIN_HAND)
        var offHand = get(EInventorySlots.GEAR_OFF_HAND)
        if (mainHand == null && offHand != null && (offHand!!.isMeleeWeapon || offHand.weaponType == EWeaponType.Gun) ||
            mainHand?.weaponType == EWeaponType.Gun && offHand != null && offHand!!.isMeleeWeapon)
            mainHandSlot.exchangeItem(offHandSlot).also {
                if (updateView) {
                    mainHand?.matchView()
                    offHand?.matchView()
                    (owner.view as? UnitView)?.updateViewUnits()
                }
            }
    }

    /**
     * The target is slotPos's slot if given, otherwise the slot the item in slotToEquip is
     * compared against. The item checked is itemModel or, failing that, slotToEquip's item.
     * Success swaps slot and slotToEquip, so the displaced item ends up in slotToEquip. It returns
     * true only after that exchange.
     */
    fun equip(slotToEquip: Slot, itemModel: ItemModel? = null, slotPos: EInventorySlots? = null,
              showMessage: Boolean = false): Boolean {
        val slot = if (slotPos != null) getSlot(slotPos) else slotToEquip.itemModel?.getEquippedSlotToCompare(owner)
        val item = itemModel ?: slotToEquip.itemModel
        if (slotToEquip.itemModel != null || item != null) {
            // A cursed incoming item may move only when it sits in no typed slot or in the SHOP
            // slot.
            if (item?.hasPerk { it is CursedWeapon } == true && item.slot?.slotType != null
                && item.slot!!.slotType != EInventorySlots.SHOP) {
                if (showMessage) {
                    MessageManager.showBigMessage(bundle("cannot_unequip_cursed_weapon_message"), time = 2f)
                }
                return false
            }
            if (slot != null) {
                // A cursed item already in the target slot cannot be displaced.
                if (slot.itemModel?.hasPerk { it is CursedWeapon } == true && slot.slotType != null
                    && slot.slotType != EInventorySlots.SHOP) {
                    if (showMessage) {
                        MessageManager.showBigMessage(bundle("cannot_unequip_cursed_weapon_message"), time = 2f)
                    }
                    return false
                }
                val coupleSlot = slot.coupleSlot
                if (coupleSlot != null) {
                    val coupleItem = coupleSlot.itemModel
                    // ShieldBearer allows two pairings. One is a two-handed melee weapon or gun
                    // going into the main hand beside a shield. The other is a shield going beside
                    // a two-handed melee weapon.
                    val shieldCombo = owner.hasPerk { it is ShieldBearer } && coupleItem != null
                        && (item != null && (item.isMeleeWeapon || item.weaponType == EWeaponType.Gun)
                        && item.isTwoHanded && slot.slotType == EInventorySlots.GEAR_MAIN_HAND && coupleItem.itemType == EItemType.SHIELD
                        || item != null && item.itemType == EItemType.SHIELD && coupleItem.isMeleeWeapon && coupleItem.isTwoHanded)
                    // HeavyDualWield allows a two-hander when both items are guns or melee weapons
                    // other than spears.
                    val heavyCombo = owner.hasPerk { it is HeavyDualWield } && coupleItem != null && item != null
                        && (item.isTwoHanded || coupleItem.isTwoHanded) && (item.isMeleeWeapon && item.weaponType != EWeaponType.Spear || item.weaponType == EWeaponType.Gun)
                        && (coupleItem.isMeleeWeapon && coupleItem.weaponType != EWeaponType.Spear || coupleItem.weaponType == EWeaponType.Gun)
                    // Without an allowing combo, either item being two-handed forces the opposite
                    // hand empty first. For example, equipping a dagger beside a two-handed sword
                    // unequips the sword. A cursed coupled item aborts the whole equip instead.
                    if (coupleItem != null && (item?.isTwoHanded == true || coupleItem.isTwoHanded) && !(shieldCombo || heavyCombo)) {
                        if (coupleItem.hasPerk { it is CursedWeapon }) {
                            if (showMessage) {
                                MessageManager.showBigMessage(bundle("cannot_unequip_cursed_weapon_message"), time = 2f)
                            }
                            return false
                        }
                        unEquip(coupleSlot)
                    }
                }
                // jump value before the exchange, to warn when the new gear lowers it
                val before = if (showMessage) owner.get(EStat.JUMP) else null
                slot.exchangeItem(slotToEquip)
                if (showMessage) {
                    if (before != null) {
                        val after = owner.get(EStat.JUMP)
                        // Warns only on a strict drop, and only when both readings are non-null.
                        if (after != null && after < before)
                            MessageManager.showBigMessage(bundle("jump_stat_dec_warning_message"), time = 2f,
                                type = MessageManager.EMessageType.Negative)
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * slotPos takes precedence over slot. A cursed item shows the message regardless of any flag
     * and returns null. When the party inventory's set yields a slot, that slot is returned.
     * Otherwise the slot goes to the current room and the result is null, as it is for an empty
     * slot.
     */
    fun unEquip(slot: Slot? = null, slotPos: EInventorySlots? = null): Slot? {
        val s = if (slotPos != null) getSlot(slotPos) else slot
        if (s?.itemModel != null) {
            if (s.itemModel?.hasPerk { it is CursedWeapon } == true
                && s.slotType?.equalsAmong(null, EInventorySlots.SHOP) != true) {
                MessageManager.showBigMessage(bundle("cannot_unequip_cursed_weapon_message"), time = 2f)
                return null
            }
            owner.party?.inventory?.set(s)?.let { return it }
            Global.mc.currentRoom?.setItem(owner, s)
        }
        return null
    }
}
