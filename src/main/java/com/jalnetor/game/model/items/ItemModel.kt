package com.jalnetor.game.model.items

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.CommandInfoBlock
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.TargetingInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.doAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.pick
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MathEval
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.EEquipType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel.EItemType
import com.jalnetor.game.model.items.ItemModel.EWeaponType
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.CustomPerk.EPerkCondition
import com.jalnetor.game.perks.CustomPerk.PerkInfo
import com.jalnetor.game.perks.EquipModOwner
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.SpellBlock
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatModifier
import kotlin.math.max

/**
 * Returns null for a null item and for every item type with no gear slot (anything outside the
 * listed types).
 */
fun ItemModel?.getEquipPosition(): UnitInventory.EInventorySlots? {
  return when(this?.itemType){
    EItemType.HELM -> UnitInventory.EInventorySlots.GEAR_HEAD
    EItemType.ARMOR -> UnitInventory.EInventorySlots.GEAR_BODY
    EItemType.ONE_HAND_MELEE -> UnitInventory.EInventorySlots.GEAR_MAIN_HAND
    EItemType.TWO_HAND_MELEE -> UnitInventory.EInventorySlots.GEAR_MAIN_HAND
    EItemType.SHIELD -> UnitInventory.EInventorySlots.GEAR_OFF_HAND
    // Bows take the off-hand slot. Every other two-handed ranged weapon takes the main hand.
    EItemType.TWO_HAND_RANGED -> if(this?.weaponType==EWeaponType.Bow) UnitInventory.EInventorySlots.GEAR_OFF_HAND else UnitInventory.EInventorySlots.GEAR_MAIN_HAND
    EItemType.ONE_HAND_RANGED -> UnitInventory.EInventorySlots.GEAR_MAIN_HAND
    EItemType.ACCESSORY -> UnitInventory.EInventorySlots.ACC
    else -> null
  }
}

@JvmName("getEquipPositionOf")
fun getEquipPosition(item: ItemModel?): UnitInventory.EInventorySlots? = item.getEquipPosition()

/**
 * An item on a floor, in a slot or in a shop. Gear is made by ItemTemplate.createItem: its equip
 * stats live in equipModOwner (penalties in penaltyModOwner), and its properties in equipPerks,
 * whose first CustomPerk collects the magic and rare rolls. Equipping applies the stats, perks and
 * the equip ability to the slot's owner; unequipping takes them off again.
 */
open class ItemModel : Model() {
  var itemType: EItemType = EItemType.DISPOSABLE
  var weaponType: EWeaponType = EWeaponType.None
  var weaponGrade: EWeaponGrade = EWeaponGrade.Normal
  /** Item level inside a tier, 1 to 8. */
  var level: Int = 1
  /** Tier of the item: each step above 1 counts as eight item levels. */
  var eliteLevel: Int = 1
  var basePrice: Int = 0
  var price: Int = 0
  var soulPrice: Int = 0
  var stackable = false
  var useOnPickup = false
  var instantUse = false
  var usableOnPrepareBattle = false
  var soulBound = false
  /** System items are left out of the encyclopedia and quest lists. */
  var system = false
  /** False while a WeaponBreak perk disables the item. */
  var available = true
  var noShadow = false
  var armorPiercing = false
  var isUpgradable = false
  var fortifier = 0
  var prefix: String? = null
  var suffix: String? = null
  var vuNames: Array<String>? = null

  var useAbility: Ability? = null
  var equipAbility: Ability? = null
  var useStatInfo: AbilityInfoStatChangeInfo? = null
  var throwStatInfo: AbilityInfoStatChangeInfo? = null
  var throwStatInfos: Array<AbilityInfoStatChangeInfo>? = null
  var throwCommandInfo: CommandInfoBlock? = null
  var splashInfo: TargetingInfo? = null

  var equipModOwner: EquipModOwner? = null
  var penaltyModOwner: EquipModOwner? = null
  var equipPerks: ArrayList<Perk>? = null
  /** The unit or party slot the item is equipped in; null while it lies in an inventory. */
  var slot: Slot? = null

  val isMeleeWeapon: Boolean
    get() = itemType.isMeleeWeapon
  val isRangedWeapon: Boolean
    get() = itemType.isRangedWeapon
  val isTwoHanded: Boolean
    get() = itemType == EItemType.TWO_HAND_MELEE || itemType == EItemType.TWO_HAND_RANGED

  /** Chance from 0 to 1 that a core attaches: each property the item already has takes 20% off. */
  val attachOdds: Float
    get() = max(0f, 1f - 0.2f * ((equipPerks?.getOrNull(0) as? CustomPerk)?.perkItems?.size ?: 0))

  open val shortName: String
    get() = ""

  override val nameToShow: String
    get() {
      var str = I18NManager.getObjName(name)
      prefix?.let { str = I18NManager.getObjName(it) + " " + str }
      suffix?.let { str = str + " " + I18NManager.getObjName(it) }
      if (fortifier > 0) str += " +$fortifier"
      return str
    }

  enum class EItemType {
    ONE_HAND_MELEE, TWO_HAND_MELEE, ONE_HAND_RANGED, TWO_HAND_RANGED, SHIELD, HELM, ARMOR, ACCESSORY, CORE, DISPOSABLE,
    // Names only for the Equipping perk condition; no item carries them.
    GUN, BOW, TwoHandsWeapons, MeleeWeapons;

    /** Rank of the type when the party inventory is sorted. */
    val sortN: Int
      get() = ordinal
    val isMeleeWeapon: Boolean
      get() = this == ONE_HAND_MELEE || this == TWO_HAND_MELEE
    val isRangedWeapon: Boolean
      get() = this == ONE_HAND_RANGED || this == TWO_HAND_RANGED

    fun getName(): String = I18NManager.getBundle("EItemType.$name")
  }

  enum class EWeaponType {
    None, Empty, Sword, Axe, Club, Spear, Staff, Bow, Gun, Shield, ClothArmor, LightArmor, HeavyArmor;

    /** The mastery that governs this weapon type, the inverse of EStat.getMasteryWeaponType. */
    val masteryType: EStat?
      get() = EStat.values().firstOrNull { it.getMasteryWeaponType() == this }

    fun getName(): String = I18NManager.getBundle("EWeaponType.$name")
  }

  /** Ordered from the commonest; comparisons such as grade > Rare rely on this order. */
  enum class EWeaponGrade { Normal, Magic, Rare, Legendary, Relic }

  /**
   * Item data as read from the item json files (the field names are the json keys). equipStat and
   * penaltyStat map EEquipStat names to amounts, where "Dam" and "Var" give the damage range
   * Dam-Var to Dam+Var; perks names data perks the item carries.
   */
  class ItemTemplate {
    var name: String = ""
    var itemType: EItemType = EItemType.DISPOSABLE
    var weaponType: EWeaponType = EWeaponType.None
    var grade: EWeaponGrade = EWeaponGrade.Normal
    var itemLevel: Int = 1
    var basePrice: Int = 0
    var soulPrice: Int = 0
    var vuName: String = ""
    var vuNames: Array<String>? = null
    var tint: Color? = null
    var equipStat: HashMap<String, Int>? = null
    var penaltyStat: HashMap<String, Int>? = null
    var perks: Array<String>? = null
    var equipAbility: String? = null
    var equipAbilityLevel: Int = 1
    var useAbility: String? = null
    var useStatInfo: AbilityInfoStatChangeInfo? = null
    var throwStatInfo: AbilityInfoStatChangeInfo? = null
    var throwStatInfos: Array<AbilityInfoStatChangeInfo>? = null
    var throwCommandInfo: CommandInfoBlock? = null
    var splashInfo: TargetingInfo? = null
    var stackable = false
    var useOnPickup = false
    var instantUse = false
    var usableOnPrepareBattle = false
    var system = false
    var noShadow = false

    /**
     * Makes an item of this template at the given tier. Each tier above 1 adds half of the
     * template's equip stats again.
     */
    fun createItem(eliteLevel: Int = 1): ItemModel {
      val item = ItemModel()
      item.name = name
      item.itemType = itemType
      item.weaponType = weaponType
      item.weaponGrade = grade
      item.level = itemLevel
      item.eliteLevel = eliteLevel
      item.vuName = vuName
      item.vuNames = vuNames
      tint?.let { item.color = Color(it) }
      item.stackable = stackable
      item.useOnPickup = useOnPickup
      item.instantUse = instantUse
      item.usableOnPrepareBattle = usableOnPrepareBattle
      item.system = system
      item.noShadow = noShadow
      item.useStatInfo = useStatInfo
      item.throwStatInfo = throwStatInfo
      item.throwStatInfos = throwStatInfos
      item.throwCommandInfo = throwCommandInfo
      item.splashInfo = splashInfo

      item.equipModOwner = toModOwner(equipStat, eliteLevel)
      item.penaltyModOwner = toModOwner(penaltyStat, 1)
      item.isUpgradable = item.getEquipPosition() != null && item.equipModOwner != null

      useAbility?.let { abName ->
        Global.assets.getAbilityInfo(abName)?.let {
          item.useAbility = Ability(it).apply {
            manaFree = true
            disposableItemAbility = item.itemType == EItemType.DISPOSABLE
          }
        }
      }
      equipAbility?.let { setEquipAbility(item, it, equipAbilityLevel) }
      // Perks come after the stats, since perks applied on creation change the equip stats.
      perks?.forEach { perkName ->
        Global.assets.perkInfoMap?.getOrNull(perkName)?.createPerk(eliteLevel, item)?.let { perk ->
          (item.equipPerks ?: ArrayList<Perk>().also { item.equipPerks = it }).add(perk)
        }
      }

      item.basePrice = basePrice
      item.soulPrice = soulPrice
      item.updatePrice()
      return item
    }

    private fun toModOwner(stats: HashMap<String, Int>?, eliteLevel: Int): EquipModOwner? {
      if (stats.isNullOrEmpty()) return null
      val owner = EquipModOwner()
      owner.name = name
      fun scaled(v: Int) = v + v * (eliteLevel - 1) / 2
      // Inserted in the order of EEquipStat, so every item lists its stats alike.
      for (stat in EEquipStat.values) {
        when (stat) {
          EEquipStat.MinDam -> stats[EEquipStat.Dam.name]?.let { dam ->
            val range = stats[EEquipStat.Var.name] ?: 0
            owner.mods[stat] = StatModifier(owner, scaled(dam - range), scaled(dam + range))
          }
          EEquipStat.MaxDam, EEquipStat.Dam, EEquipStat.Var -> {}
          else -> stats[stat.name]?.let { owner.mods[stat] = StatModifier(owner, scaled(it)) }
        }
      }
      return owner
    }

    fun setEquipAbility(item: ItemModel, abilityName: String, level: Int) {
      Global.assets.getAbilityInfo(abilityName)?.let { item.equipAbility = Ability(it, level) }
    }

    /**
     * A magic staff gets one elemental spell as its equip ability, with the matching name and tint.
     */
    fun addStaffMagicProperty(item: ItemModel) {
      pick(arrayOf<() -> Unit>(
        ItemTemplateAddStaffMagicProperty1(item, this),
        ItemTemplateAddStaffMagicProperty2(item, this),
        ItemTemplateAddStaffMagicProperty3(item, this),
        ItemTemplateAddStaffMagicProperty4(item, this),
        ItemTemplateAddStaffMagicProperty5(item, this),
        ItemTemplateAddStaffMagicProperty6(item, this)
      )).invoke()
    }
  }

  /** What is left of a decomposed item: its properties, to be attached to gear of the same type. */
  class CoreModel : ItemModel() {
    var originalWeaponType: EWeaponType = EWeaponType.None

    init {
      name = "core"
      vuName = "core"
      itemType = EItemType.CORE
    }
  }

  fun updatePrice() {
    price = basePrice
    price = if (MathEval.hasFormula(MathEval.EMathExpression.ItemPrice)) EconomyManager.getItemPrice(this)
    else basePrice * eliteLevel * (weaponGrade.ordinal + 1)
  }

  /** The amount of an equip stat; for damage it is the lower end of the range. */
  operator fun get(stat: EEquipStat): Int = equipModOwner?.mods?.get(stat)?.amount ?: 0

  /** What the next fortify adds to the stat: a tenth of it, at least 1. */
  fun getUpgradeAmount(stat: EEquipStat): Int {
    if (!isUpgradable) return 0
    return equipModOwner?.mods?.get(stat)?.let { max(1, it.amount / 10) } ?: 0
  }

  fun fortify() {
    if (!isUpgradable) return
    val equipped = slot?.takeIf { it.owner is UnitModel && it.itemModel == this }
    equipped?.let { removeEquipMods() }
    equipModOwner?.mods?.forEach { (stat, mod) ->
      val up = getUpgradeAmount(stat)
      mod.amount += up
      mod.amountMax += up
    }
    fortifier++
    updatePrice()
    equipped?.let { addEquipMods(it) }
  }

  /** A unit's starting gear sells for nothing. */
  fun setDefaultWeapon() {
    basePrice = 0
    price = 0
    soulPrice = 0
  }

  fun isProficient(unit: UnitModel): Boolean = weaponType.masteryType?.let { unit.get(it) > 0 } ?: true

  /** Whether the unit's equip type lets it wear the item at all. */
  fun isNeededBy(unit: UnitModel): Boolean {
    val pos = getEquipPosition() ?: return false
    return when (unit.equipType) {
      EEquipType.All -> true
      EEquipType.NoArmor -> pos != UnitInventory.EInventorySlots.GEAR_HEAD && pos != UnitInventory.EInventorySlots.GEAR_BODY
      EEquipType.AccOnly -> pos == UnitInventory.EInventorySlots.ACC
      EEquipType.None -> false
    }
  }

  /**
   * One-handed weapons go into the off hand; two-handed ones other than spears and bows only with
   * a HeavyDualWield perk.
   */
  fun isEquippableOnOffHand(unit: UnitModel?): Boolean = when (itemType) {
    EItemType.ONE_HAND_MELEE, EItemType.ONE_HAND_RANGED -> true
    EItemType.TWO_HAND_MELEE -> weaponType != EWeaponType.Spear && unit?.hasPerk(ItemModelIsEquippableOnOffHand1) == true
    EItemType.TWO_HAND_RANGED -> weaponType == EWeaponType.Gun && unit?.hasPerk(ItemModelIsEquippableOnOffHand1) == true
    else -> false
  }

  fun getEquippedSlotToCompare(unit: UnitModel?): Slot? {
    val pos = getEquipPosition() ?: return null
    return unit?.inventory?.getSlot(pos)
  }

  fun getEquippedWeaponToCompare(unit: UnitModel?): ItemModel? = getEquippedSlotToCompare(unit)?.itemModel

  /**
   * Damage counts three times its mean, other stats twice, crit and accuracy once, each property
   * five; penalties count against it, and a weapon the unit is not proficient with counts half.
   */
  fun getItemScore(unit: UnitModel?): Int {
    var score = 0
    equipModOwner?.mods?.forEach { (stat, mod) ->
      score += when (stat) {
        EEquipStat.MinDam -> (mod.amount + mod.amountMax) * 3 / 2
        EEquipStat.Acc, EEquipStat.Crit, EEquipStat.CritMag -> mod.amount
        else -> mod.amount * 2
      }
    }
    penaltyModOwner?.mods?.values?.forEach { score -= Math.abs(it.amount) }
    equipPerks?.forEach { score += 5 * ((it as? CustomPerk)?.perkItems?.size ?: 1) }
    if (unit != null && !isProficient(unit)) score /= 2
    return score
  }

  fun isBetterThan(other: ItemModel?, unit: UnitModel?): Boolean = other == null || getItemScore(unit) > other.getItemScore(unit)

  open fun onEquip(slot: Slot) {
    this.slot = slot
    val owner = slot.owner
    if (owner is UnitModel) {
      addEquipMods(slot)
      equipAbility?.let {
        it.ownerItem = this
        owner.addEquipAbility(it)
      }
    }
    equipPerks?.forEach {
      if (it is CustomPerk) it.ownerItem = this
      owner?.addPerk(it, false)
    }
  }

  open fun onUnEquip(slot: Slot) {
    val owner = slot.owner
    if (owner is UnitModel) {
      removeEquipMods()
      equipAbility?.let { owner.removeEquipAbility(it) }
    }
    equipPerks?.forEach { owner?.removePerk(it, false) }
    if (this.slot == slot) this.slot = null
  }

  /** Penalties are scaled down by the unit's mastery of the item. */
  fun addEquipMods(slot: Slot) {
    val unit = slot.owner as? UnitModel ?: return
    equipModOwner?.addMods(unit, this, slot.slotType)
    penaltyModOwner?.addMods(unit, this, slot.slotType, true)
  }

  fun removeEquipMods() {
    equipModOwner?.removeMods()
    penaltyModOwner?.removeMods()
  }

  /** Taken out of the game: the item's own perks (time limits and the like) stop. */
  open fun onRemoved() {
    perks?.let { itemPerks ->
      itemPerks.begin().forEach { if (it != null) removePerk(it) }
      itemPerks.end()
    }
    slot = null
  }

  /** Takes the item off the room for good. */
  fun remove() {
    removeFromRoom()
    onRemoved()
    matchView()
  }

  /** Applies the item's use effect to the unit, or else to the floor. */
  open fun useItem(unit: UnitModel?, floor: FloorModel?): Boolean {
    val info = useStatInfo ?: return false
    val target: Model = unit ?: floor ?: return false
    Global.cm.runCommand(CStatChange(target, unit, info.getStatChangeInfo(level, false)))
    return true
  }

  /** The first equip perk holds the rolled properties; it is made when the first one is added. */
  fun propertyPerk(): CustomPerk {
    (equipPerks?.getOrNull(0) as? CustomPerk)?.let { return it }
    val perk = PerkInfo().apply {
      perkName = "ItemProperty"
      perkType = Perk.EPerkType.Equip
      infos = arrayOf()
    }.createPerk(1, this)
    (equipPerks ?: ArrayList<Perk>().also { equipPerks = it }).add(0, perk)
    return perk
  }

  private fun addProperty(applyType: PerkInfo.EApply, applyTime: EPerkCondition = EPerkCondition.OnAttached,
                          init: PerkInfo.PerkItem.() -> Unit) {
    propertyPerk().addPerkItem(PerkInfo.PerkItem().apply {
      this.applyType = applyType
      this.applyTime = applyTime
      init()
    })
  }

  private fun addEquipStat(stat: EEquipStat, amount: Int) {
    val owner = equipModOwner ?: EquipModOwner().also { it.name = name; equipModOwner = it }
    owner.mods[stat]?.add(amount) ?: run { owner.mods[stat] = StatModifier(owner, amount) }
  }

  fun addStat(stat: EStat, amount: Int) = addProperty(PerkInfo.EApply.Stat) {
    statToChange = stat
    add = amount
  }

  /** Raises the named skill by one level per four item levels. */
  fun addSkillUp(skillName: String, itemLevel: Int) = addProperty(PerkInfo.EApply.AddSkill) {
    applyArg = skillName
    level = (itemLevel - 1) / 4 + 1
  }

  /** Weapon hits deal 2 damage of the type per item level, plus 1. */
  fun addElementalDamageForItemLevel(dmgType: EDmgType, itemLevel: Int) {
    addProperty(PerkInfo.EApply.ElementalDamage, EPerkCondition.OnWeaponHit) {
      applyArg = "${dmgType.name}:${itemLevel * 2 + 1}"
      applyTarget = PerkInfo.ETarget.Target
    }
    prefix = dmgType.name.lowercase()
  }

  /** Heals the wielder by the given percent of the damage its weapon hits deal. */
  fun addLifeSteal(percent: Int) = addProperty(PerkInfo.EApply.Steal, EPerkCondition.OnWeaponHit) {
    statToChange = EStat.HP
    mul = percent
    applyTarget = PerkInfo.ETarget.Target
  }

  fun addManaStealWhenKill(amount: Int) = addProperty(PerkInfo.EApply.Steal, EPerkCondition.OnKillWithWeapon) {
    statToChange = EStat.Mana
    add = amount
    applyTarget = PerkInfo.ETarget.Target
  }

  /** Each weapon hit has the given percent chance to steal gold. */
  fun addStealGold(percent: Int) = addProperty(PerkInfo.EApply.Steal, EPerkCondition.OnWeaponHit) {
    statToChange = EStat.Gold
    mul = percent
    applyTarget = PerkInfo.ETarget.Target
  }

  fun addReflectMagic() = addProperty(PerkInfo.EApply.Perk) { applyArg = "ReflectMagic" }

  fun addSpellBlock() {
    (equipPerks ?: ArrayList<Perk>().also { equipPerks = it }).add(SpellBlock())
  }

  private fun commonProperties(itemLevel: Int): MutableList<Pair<Int, () -> Unit>> {
    val statUp = (itemLevel - 1) * 3 / 2 + 2
    val list = mutableListOf<Pair<Int, () -> Unit>>(
      1 to { addStat(EStat.STR, statUp); suffix = "strength" },
      1 to { addStat(EStat.DEX, statUp); suffix = "dexterity" },
      1 to { addStat(EStat.AGI, statUp); suffix = "agility" },
      1 to { addStat(EStat.CON, statUp); suffix = "constitution" }
    )
    if (isMeleeWeapon || isRangedWeapon) {
      list += 3 to { addEquipStat(EEquipStat.MinDam, itemLevel + 1); prefix = "sharp" }
      list += 2 to { addEquipStat(EEquipStat.Acc, itemLevel * 2 + 3); prefix = "accurate" }
      list += 2 to { addEquipStat(EEquipStat.Crit, itemLevel + 2); prefix = "deadly" }
      list += 1 to { addLifeSteal(5 + itemLevel); suffix = "vampire" }
      list += 1 to { addManaStealWhenKill((itemLevel - 1) / 4 + 1); suffix = "siphon" }
      list += 1 to { addStealGold(10 + itemLevel * 2); suffix = "greed" }
    } else if (itemType == EItemType.ARMOR || itemType == EItemType.HELM || itemType == EItemType.SHIELD) {
      list += 3 to { addEquipStat(EEquipStat.DEF, (itemLevel + 1) / 2 + 1); prefix = "sturdy" }
      list += 2 to { addEquipStat(EEquipStat.HP, itemLevel * 3 + 2); prefix = "vital" }
      if (itemType == EItemType.SHIELD) {
        list += 2 to { addEquipStat(EEquipStat.BlockRate, itemLevel + 2); prefix = "guarding" }
        list += 1 to { addReflectMagic(); suffix = "reflection" }
        list += 1 to { addSpellBlock(); suffix = "warding" }
      }
    }
    return list
  }

  /** Makes the item magic with one rolled property; a magic staff gets an elemental spell. */
  fun addMagicProperty(itemLevel: Int) {
    weaponGrade = EWeaponGrade.Magic
    val template = if (weaponType == EWeaponType.Staff) Global.assets.getItemTemplate(name) else null
    if (template != null) {
      template.addStaffMagicProperty(this)
    } else {
      val pool = commonProperties(itemLevel)
      pool += 1 to ItemModelAddMagicProperty38(itemLevel, this)
      pool += 2 to ItemModelAddMagicProperty39(itemLevel, this)
      pool += 2 to ItemModelAddMagicProperty40(itemLevel, this)
      if (isMeleeWeapon || isRangedWeapon) pool += 3 to ItemModelAddMagicProperty41(itemLevel, this)
      doAmong(*pool.toTypedArray())
    }
    updatePrice()
  }

  /** A rare item has a magic property and a second, rare one. */
  fun addRareProperty(itemLevel: Int) {
    addMagicProperty(itemLevel)
    weaponGrade = EWeaponGrade.Rare
    val pool = commonProperties(itemLevel)
    pool += 2 to ItemModelAddRareProperty21(itemLevel, this)
    pool += 2 to ItemModelAddRareProperty22(itemLevel, this)
    if (isMeleeWeapon || isRangedWeapon) pool += 3 to ItemModelAddRareProperty23(itemLevel, this)
    doAmong(*pool.toTypedArray())
    updatePrice()
  }

  fun isAttacheable(core: CoreModel?): Boolean = core != null && isUpgradable && core.originalWeaponType == weaponType

  /**
   * Rolls attachOdds; on success the core's properties join this item's. The core is used up
   * either way by the caller.
   */
  fun attach(core: CoreModel?): Boolean {
    if (core == null || !isAttacheable(core)) return false
    if (!Randomizer.static.isInPercent((attachOdds * 100).toInt(), "attach_core")) return false
    val items = (core.equipPerks?.getOrNull(0) as? CustomPerk)?.perkItems ?: return false
    val perk = propertyPerk()
    items.forEach { perk.addPerkItem(it) }
    return true
  }

  /** Turns the item's properties into a core; null when it has none. */
  fun decompose(): CoreModel? {
    val items = (equipPerks?.getOrNull(0) as? CustomPerk)?.perkItems
    if (items.isNullOrEmpty()) return null
    val core = CoreModel()
    core.originalWeaponType = weaponType
    core.level = level
    core.eliteLevel = eliteLevel
    core.color = Color(color)
    core.basePrice = basePrice / 2
    core.updatePrice()
    val perk = core.propertyPerk()
    items.forEach { perk.addPerkItem(it) }
    return core
  }

  fun removeRandomPerkItem(): PerkInfo.PerkItem? {
    val perk = equipPerks?.getOrNull(0) as? CustomPerk ?: return null
    if (perk.perkItems.isEmpty()) return null
    return perk.removePerkItem(pick(perk.perkItems.toTypedArray()))
  }

  override fun getTooltipString(): String = getTooltipStringWithDiff(null)

  /**
   * Stats are compared with the given item's, or with their fortified values when showUpgrade is
   * set.
   */
  open fun getTooltipStringWithDiff(item: ItemModel?, showUpgrade: Boolean = false): String {
    var str = ""
    equipModOwner?.let { str += it.getInfo(item?.equipModOwner, if (showUpgrade) this else null) }
    penaltyModOwner?.let { str += "[RED]" + "penalty".bundle() + "[]\n" + it.getInfo() }
    equipPerks?.forEach { str += it.getPerkDescription(null, false, showUpgrade) }
    equipAbility?.let { str += "equip_ability".bundle() + ": " + it.getNameToShow() + "\n" }
    useAbility?.let { str += "use_ability".bundle() + ": " + it.getNameToShow() + "\n" }
    if (soulBound) str += "[YELLOW]" + "soul_bound".bundle() + "[]\n"
    return str + "\n" + description
  }

  /**
   * Stats, penalties, properties, the equip and use abilities (each a button that opens its skill
   * info) and the description.
   */
  open fun getInfoTable(showUpgrade: Boolean, prefWidth: Float?, owner: UnitModel?, toCompare: ItemModel?): Table {
    val table = Table()
    val pos = TooltipManager.EPosition.Left
    fun addLabel(text: String) {
      val label = Label(text, Global.assets.uiSkin)
      label.touchable = Touchable.disabled
      label.setWrap(true)
      label.setAlignment(Align.topLeft)
      table.add(label).width(prefWidth ?: 200f).pad(2f).left().row()
    }
    if (owner != null && !isProficient(owner)) addLabel("[RED]" + "not_proficient".bundle() + "[]")
    equipModOwner?.let { table.add(it.getInfoTable(pos, if (showUpgrade) this else null, toCompare?.equipModOwner)).growX().left().row() }
    penaltyModOwner?.let {
      addLabel("[RED]" + "penalty".bundle() + "[]")
      table.add(it.getInfoTable(pos)).growX().left().row()
    }
    equipPerks?.forEach { table.add(it.getPerkDescriptionTable(pos, false, showUpgrade, prefWidth)).growX().left().row() }
    equipAbility?.let {
      val button = TextButton("equip_ability".bundle() + ": " + it.getNameToShow(), Global.assets.uiSkin, "transparent_bracket")
      button.label.touchable = Touchable.disabled
      button.addListener(ItemModelGetInfoTableOnTouchDown1(button, this))
      table.add(button).left().row()
    }
    useAbility?.let {
      val button = TextButton("use_ability".bundle() + ": " + it.getNameToShow(), Global.assets.uiSkin, "transparent_bracket")
      button.label.touchable = Touchable.disabled
      button.addListener(ItemModelGetInfoTableOnTouchDown2(button, this))
      table.add(button).left().row()
    }
    if (soulBound) addLabel("[YELLOW]" + "soul_bound".bundle() + "[]")
    addLabel(description)
    return table
  }
}
