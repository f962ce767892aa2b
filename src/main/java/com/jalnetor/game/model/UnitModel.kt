package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.ObjectMap
import com.badlogic.gdx.utils.SnapshotArray
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.isNotNullOrEmpty
import com.jalnetor.game.command.CItem
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.traits.DeathsDoor
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.UnitStat
import com.jalnetor.game.view.ItemView
import com.jalnetor.game.view.UnitView
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedList

open class UnitModel(xx: Int, yy: Int, zz: Float, h: Float) : Model(xx, yy, zz, h) {

    enum class ERestrictType {
        CannotBePushed,//밀려날 수 없음
        CannotAvoid,//회피를 할 수 없음
        CannotBlock,//블록을 할 수 없음
        Confused,//혼란, 적태
        Charmed,//매료 상태. 적태
        Panicked,//공포. 적태
        CannotAct,
        Animation,
        ;

        fun getName(): String {
            return I18NManager.getBundle("ERestrictType.$name")
        }
    }

    private var party: Party? = null

    private var originalParty: Party? = null

    open var n = -1

    open var used = 0

    open var killWhenUsedAll = true

    private var obsToDestroy: UnitModel? = null

    override var onRoom = false

    var sex: ESex = ESex.Undefined
    var raceName: String? = null

    var basicAttackSkill: Ability? = null

    var subAttackSkill: Ability? = null

    var moveAbility: Ability? = null

    var attacker: UnitModel? = null

    //base attack skill by weapon type.
    var basicAttackAbilities: HashMap<String, Ability> = hashMapOf(
        "mainhand_melee_attack" to Ability("mainhand_melee_attack", 0, 2, null),
        "offhand_melee_attack" to Ability("offhand_melee_attack", 0, 2, null),
        "mainhand_shoot_gun" to Ability("mainhand_shoot_gun", 0, 2, null),
        "offhand_shoot_gun" to Ability("offhand_shoot_gun", 0, 2, null),
        "dualwield_shoot_gun" to Ability("dualwield_shoot_gun", 0, 2, null),
        "dualwield_melee_attack" to Ability("dualwield_melee_attack", 0, 2, null),
        "melee_and_gun_attack" to Ability("melee_and_gun_attack", 0, 2, null),
        "gun_and_melee_attack" to Ability("gun_and_melee_attack", 0, 2, null),
        "spear_attack" to Ability("spear_attack", 0, 2, null),
        "shoot_arrow" to Ability("shoot_arrow", 0, 2, null),
    )

    var deadAbility: Ability? = null

    private var equipType: EEquipType = EEquipType.None

    //---------------정보 데이터--------------------

    var charInfoName: String? = null

    var unitName: String? = null

    private var className: String? = null

    private var subClassName: String? = null

    var classHistory: LinkedHashMap<String, Int>? = null

    //deathInfo: killer,ability
    var deathInfo: String? = null

    val stats = UnitStat(this)

    var expWeight = 0f

    var iconType: PathComputer.EIconType? = null

    var weight = 1f

    var drawRipple: Boolean? = null

    //중첩 유닛.
    var parts: Array<UnitModel>? = null

    var inventory: UnitInventory? = null

    private var tempInventory: ArrayList<ItemModel>? = null

    var hideHeadGear: Boolean = false

    var hideArmor: Boolean = false

    var vuSnowName: String? = null

    var vuBackName: String? = null

    var unitCategories: ArrayList<EUnitCategory>? = null

    var guestQuest: QuestNode? = null

    var isGuest = false

    var deathAgonyName: String? = null

    var careless = false

    private var activatedPerk: Perk? = null

    //=====================액티브 특성 정보=======================
    var destinedToDie = false

    var sacrificial = false

    var waterMaskName: String? = null

    var temporal = false

    var noCount = false

    //=====================디바이스 정보==========================
    private var device: Model? = null

    var markedTarget: UnitModel? = null

    //==================죽음의 문==================
    var deathsDoor = false

    var deathsDoorPerk: DeathsDoor? = null

    //=================스킬 관련 변수=====================

    var primaryPerk: Perk? = null

    var skillPoint = 0

    //=======맵 어포던스 관련====
    var hazardFloor: FloorModel? = null

    var slimeWalk = false

    //======부모, 자식 관계========
    var summoner: UnitModel? = null

    var noCorpse = false //사망 시 시체를 남기지 않음.

    var coolDeathEffect = false //사망 시 특수 효과 넣기.

    var deadAfterBattle = false

    var drops: Array<Dungeon.OddsPair>? = null

    /**
     * Transient, so it is not saved and is false after loading.
     */
    @Transient
    var activated = false

    private var gold: Int = 0 // 몬스터나 npc가 들고 있는 골드

    private var corpse: CorpseModel? = null

    //===========애크로포비아=======================
    @Transient
    private var containerPushed: LinkedList<Model>? = null

    var snowed = false

    //=============이동력 관련 변수======================
    private var moved = false

    //=============목표 지점에 대한 정보=========
    var currentTargetData: TargetData? = null

    @Transient
    @Suppress("unused")
    private val transientMarkerUnused: Unit = Unit

    var equipAbilities: com.badlogic.gdx.utils.Array<Ability>? = null

    /**
     * A set unitName is shown as is. Otherwise the localized name is looked up by class, then
     * race, then name.
     */
    override fun getNameToShow(): String =
        unitName ?: I18NManager.getObjName(
            getClassName() ?: raceName ?: name ?: ""
        ) ?: ""

    override fun getDescription(): String {
        // Unlike getNameToShow, a non-empty name takes priority over unitName here.
        val id = if (name.isNotNullOrEmpty()) name
        else unitName ?: getClassName() ?: raceName ?: ""
        return I18NManager.getObjDesc(id ?: "")
    }

    /**
     * 유닛이 죽을 때 공격자와 어빌리티 이름을 deathInfo에 남김.
     * @param attacker 공격자
     * @param skill 어빌리티
     */
    fun addDeathInfo(attacker: UnitModel?, skill: Ability?, statChangeInfo: StatChangeInfo? = null) {
        // Stored as "<infoName>,<abilityName>". An attacker without an info name is recorded as
        // "UnknownUnit" so parseDeathInfo always has a first field.
        deathInfo =
            (attacker?.getInfoName() ?: "UnknownUnit") + "," + skill?.name
    }

    /**
     * Gives "race class" as localized names, or the race alone when there is no class.
     */
    fun getClassRaceInfo() = if (getClassName() != null) {
        I18NManager.getObjName(raceName) + " " + I18NManager.getObjName(getClassName())
    } else {
        I18NManager.getObjName(raceName)
    }

    fun clearDeathInfo() {
        deathInfo = null
    }

    /**
     * Reads back the "killer,ability" string written by addDeathInfo. A killer of the form
     * "race/class" is split and shown as the two localized names joined by a space. With no
     * deathInfo at all, the generic unknown-death text is returned.
     */
    fun parseDeathInfo(): String = deathInfo?.run {
        val s = this.split(',').map { it.trim() }
        val first = s.getOrNull(0)
        val second = s.getOrNull(1)
        val name = if (first != null) {
            if (first.contains('/')) {
                val sp = first.split('/')
                I18NManager.getObjName(sp.getOrNull(0)) + " " +
                    I18NManager.getObjName(sp.getOrNull(1))
            } else I18NManager.getObjName(first)
        } else I18NManager.getObjName("UnknownUnit")
        var abilityName: String? = null
        // A missing or empty second field leaves abilityName null, so the message falls back to
        // "killed_by" without an ability.
        if (!second.isNullOrEmpty()) abilityName = I18NManager.getAbName(second)
        if (abilityName != null) bundle("killed_by_with", name, abilityName!!)
        else bundle("killed_by", name)
    } ?: bundle("unknown_death")

    /**
     * Obstacles and devices are identified by name. Other units use charInfoName, else
     * "race/class" (raceName "orc" with class "warrior" gives "orc/warrior"), else the race alone.
     */
    fun getInfoName(): String? {
        return when (this) {
            is ObstacleModel, is DeviceModel -> name
            else -> charInfoName
                ?: if (getClassName() != null && raceName != null) "$raceName/${getClassName()}"
                else raceName
        }
    }

    /**
     * Uses are counted only when n > 0 and noDamage is off. The unit is removed from the current
     * room before killAfter runs. If it is not on a room or killWhenUsedAll is false, used keeps
     * growing past n.
     */
    open fun use() {
        if (n > 0 && !Global.noDamage) {
            used++
            if (used >= n) {
                if (onRoom && killWhenUsedAll) {
                    Global.mc.getCurrentRoom()?.remove(this) //유닛이 몇번 사용되다가 죽었을 경우.
                    if (!Global.noDamage) killAfter()
                }
            }
        }
        matchViewString()
    }

    // 남은 사용 횟수를 뷰에 표시한다. 다 쓰면 "X", 죽었거나 횟수 제한이 없으면 표시하지 않음.
    fun matchViewString() {
        // With n = 3 and used = 1, "2" is shown. Once n - used reaches 0 it shows "X", so n = 0
        // shows "X" right away. A negative n (unlimited) shows nothing.
        if (!isDead() && n >= 0) {
            if (n - used > 0) (view as? UnitView)?.setNString((n - used).toString())
            else (view as? UnitView)?.setNString("X")
        } else {
            (view as? UnitView)?.setNString(null)
        }
    }

    open fun recharge() {
        // Only limited units (n > 0) are reset; other values of n never count uses.
        if (n > 0) used = 0
    }

    var orderTarget: UnitModel? = null
    var orderDestFloor: FloorModel? = null

    private var quest: QuestNode? = null

    //======색 관련 정보======
    var color: Color = Color.WHITE //default

    //======추가 능력 배정 관련=======
    private val restrictedMagAbilities: LinkedList<EAbilityType> = LinkedList()

    private val restrictedPhyAbilities: LinkedList<EAbilityType> = LinkedList()

    private val restrictions: LinkedList<ERestrictType> = LinkedList()

    private var restrictedSchools: LinkedList<SchoolOfAbility>? = null

    //====상태 관련 변수=====
    var state = EUnitState.DONE
    var stateBefore = EUnitState.DONE

    var controlled: EControlled = EControlled.PLAYER
    var controlledBackup: EControlled = EControlled.PLAYER

    var aiType: EAIType = EAIType.MELEE

    var aiIntelligence: EAIIntelligence = EAIIntelligence.Beast
    /**
     * Taken from the difficulty at construction: 0 means no perception, 2 means Utilize, anything
     * else Normal. Units already built keep their value if the difficulty changes later.
     */
    var perception: EPerception =
        when (Difficulty.amount(Difficulty.EDifficultyElt.EnemyTrapUseLevel)) {
            0 -> EPerception.NoPerception
            2 -> EPerception.Utilize
            else -> EPerception.Normal
        }
    var strategy: EStrategy = EStrategy.Neutral
    /**
     * Same mapping as perception, kept so perception can be set back to it.
     */
    var defaultPerception = when (Difficulty.amount(Difficulty.EDifficultyElt.EnemyTrapUseLevel)) {
        0 -> EPerception.NoPerception
        2 -> EPerception.Utilize
        else -> EPerception.Normal
    }
    var defaultStrategy = EStrategy.Neutral
    var hatred = EHatred.NoHater
    var unitRole: EUnitRole = EUnitRole.NoRole

    /**
     * VersionFieldSerializer reads this field only from data written at this version or later.
     * Older saves keep the default given here.
     */
    @VersionFieldSerializer.Since(251228)
    var skillStrategy: ESkillStrategy = ESkillStrategy.UseAll

    @VersionFieldSerializer.Since(251228)
    var resourceStrategy: EResourceStrategy = EResourceStrategy.DontReserve

    //================그래픽 표현===============================
    private val animNames: ObjectMap<EAnim, String> = ObjectMap()

    var iconVisible = true

    private var currAnim = EAnim.IDLE

    private var idleAnim = EAnim.IDLE

    var unitType: EUnitType = EUnitType.CHAR

    var price = 50

    var haveBlobShadow = true
    var castShadowFromLight = true
    var outlineable = true

    private var summonedType: ESummonType = ESummonType.NotSummon

    var dieWhenSummonerIsDead = true

    //========유닛 무브, 사이즈===============
    var baseMoveType = EMoveType.None
    private var moveType = EMoveType.None

    var movable = true

    var abilities = com.badlogic.gdx.utils.Array<Ability>()
    private val learnableAbilities = SnapshotArray<UnitTemplate.AbilityConstraint>()

    var size: EUnitSize = EUnitSize.Medium

    init {
        enablePerks()
    }

    /**
     * Marks only the abilities present now, so abilities added later are not default skills.
     */
    fun markDefaultWeaponsAndSkills() {
        inventory?.markAsDefaultWeapons()
        for (ability in abilities) {
            ability.setDefaultSkill(true)
        }
    }

    fun returnThrownWeapon(): Boolean {
        val inventory = inventory
        if (inventory != null) {
            val itemMainHandBackup = inventory.getItemMainHandBackup()
            inventory.getItemOffHandBackup()
            // Only the main-hand backup decides whether a thrown weapon is searched for.
            if (itemMainHandBackup != null) {
                // 던진 무기가 놓여 있는 바닥의 아이템 슬롯을 찾는다.
                val slot = Global.mc.getCurrentRoom()?.getFloors()
                    ?.firstOrNull { it.value.getItemModel() == itemMainHandBackup }
                    ?.value?.getItemSlot()
                // Picks the weapon up only when the floor slot belongs neither to this unit's
                // inventory owner nor to its party. True means the pick-up command was issued.
                if (slot != null && slot.getOwner() != inventory.getOwner() && slot.getOwner() != party) {
                    Global.cm.runCommands(CItem(CItem.EItemCommand.PICK_UP, this, slot))
                    return true
                }
            }
        }
        return false
    }

    fun getWeaponType(amountType: AbilityInfoStatChangeInfo.EAmountType?): ItemModel.EWeaponType? {
        // Only the main and off weapon amount types map to a slot. Every other type, or an empty
        // slot, gives null.
        return if (amountType == AbilityInfoStatChangeInfo.EAmountType.MainWeapon) {
            inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.getWeaponType()
        } else if (amountType == AbilityInfoStatChangeInfo.EAmountType.OffWeapon) {
            inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.getWeaponType()
        } else null
    }

    fun getOutfit(type: UnitTemplate.Outfit.EOutfitType): UnitTemplate.Outfit? {
        return inventory?.getOutfits()?.getOrNull(type)
    }

    /**
     * Copies outfits, then mirrors only the non-equipment slots. Where the source has an item,
     * this slot gets an ItemModel (created if empty) with just the source's vuName. Where the
     * source slot is empty, this slot is cleared. Equipment slots stay as they are.
     */
    fun copyAppearance(unit: UnitModel): Boolean {
        unit.inventory?.getOutfits()?.entries?.forEach {
            inventory?.getOutfits()?.put(it.key, it.value)
        }
        unit.inventory?.getSlots()?.forEach {
            val itemModel = it.getItemModel()
            val slotType = it.slotType
            if (slotType != null && !slotType.isEquipment()) {
                if (itemModel != null) {
                    val slot = inventory?.getSlot(it.slotType!!)
                    if (slot != null) {
                        if (slot.getItemModel() == null) slot.setItemModel(ItemModel())
                        slot.getItemModel()?.vuName = itemModel.vuName
                        (itemModel.view as? ItemView)?.setVU()
                        slot.getItemModel()?.matchView()
                    }
                } else {
                    inventory?.getSlot(it.slotType!!)?.setItemModel(null)
                }
            }
        }
        return true
    }

    fun changeSex() {
        changeSex(sex.opposite())
    }
}
