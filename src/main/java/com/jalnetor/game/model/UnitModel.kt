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
import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Array as GdxArray
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.ParseResult
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.RegexUtil
import com.jalnetor.game.basics.doWhile
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.getSex
import com.jalnetor.game.basics.hasSex
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.basics.parseSkillInfo
import com.jalnetor.game.basics.pickOneLevelOf
import com.jalnetor.game.basics.plusOrNull
import com.jalnetor.game.command.CAddPerk
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CObjFall
import com.jalnetor.game.command.CRemove
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CShowMarked
import com.jalnetor.game.command.CWait
import com.jalnetor.game.command.Command
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.MercTraitAdder
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.EAnim.DEAD
import com.jalnetor.game.model.EAnim.IDLE
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Rooted
import com.jalnetor.game.perks.SkillShowPerk
import com.jalnetor.game.perks.TimeLimit
import com.jalnetor.game.perks.statusEffects.Poisoned
import com.jalnetor.game.perks.statusEffects.frozen.FrostBite
import com.jalnetor.game.perks.statusEffects.frozen.Frozen
import com.jalnetor.game.perks.traits.FreezingImmunity
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat
import com.jalnetor.game.stats.StatModifier
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import ktx.collections.set

/**
 * Base model for characters and for ObstacleModel and DeviceModel units; the primary constructor
 * passes grid x, y, a float z and a height to Model, and the no-argument constructor further down
 * uses -1, -1, -1 and 1 for units created before placement, as createUnit does.
 */
open class UnitModel(xx: Int, yy: Int, zz: Float, h: Float) : Model(xx, yy, zz, h) {

    /**
     * Restrictions a unit can carry at the same time; restrict and removeRestriction keep them in
     * a list, and some of them switch control to AI or pause animation while present.
     */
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

        /**
         * Looks up the localized label under the key ERestrictType. followed by the constant name,
         * for example ERestrictType.Charmed.
         */
        fun getName(): String {
            return I18NManager.getBundle("ERestrictType.$name")
        }
    }

    var party: Party? = null

    var originalParty: Party? = null

    /**
     * Use limit read by use and matchViewString: use only counts when n is above 0, while the
     * counter is shown for any n of 0 or more, so -1 hides the counter entirely.
     */
    open var n = -1

    /**
     * Number of counted uses so far; recharge sets it back to 0 for limited units.
     */
    open var used = 0

    /**
     * When set, reaching the use limit on a room removes the unit and queues its death.
     */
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
        "mainhand_melee_attack" to Ability("mainhand_melee_attack"),
        "offhand_melee_attack" to Ability("offhand_melee_attack"),
        "mainhand_shoot_gun" to Ability("mainhand_shoot_gun"),
        "offhand_shoot_gun" to Ability("offhand_shoot_gun"),
        "dualwield_shoot_gun" to Ability("dualwield_shoot_gun"),
        "dualwield_melee_attack" to Ability("dualwield_melee_attack"),
        "melee_and_gun_attack" to Ability("melee_and_gun_attack"),
        "gun_and_melee_attack" to Ability("gun_and_melee_attack"),
        "spear_attack" to Ability("spear_attack"),
        "shoot_arrow" to Ability("shoot_arrow"),
    )

    /**
     * Ability cast by onDead when runDeadAbility is passed; templates build it from their
     * deadAbility name and also add a SkillShowPerk for it.
     */
    var deadAbility: Ability? = null

    /**
     * Set by assignEquipType from the first template that defines one; assignEquipmentsRecursively
     * gives GEAR_BODY items only to units whose type is All.
     */
    var equipType: EEquipType = EEquipType.None

    //---------------정보 데이터--------------------

    var charInfoName: String? = null

    /**
     * Personal display name, preferred by nameToShow over class and race; filled from the char
     * info name or from a random generic name of the templates.
     */
    var unitName: String? = null

    var className: String? = null

    var subClassName: String? = null

    /**
     * Maps class name to the class level reached, in insertion order; addClassHistory writes the
     * current class, isUnitClassChangeable always allows a return to any class listed here, and a
     * rebirth keeps only the first key, at level 1.
     */
    var classHistory: LinkedHashMap<String, Int>? = null

    //deathInfo: killer,ability
    var deathInfo: String? = null

    /**
     * Owns all stat values and the current HP, AP and arrow counts; template code only touches
     * stats already present in stats.stats, so createUnit calls enableUnitStats before any
     * template is applied.
     */
    val stats = UnitStat(this)

    var expWeight = 0f

    /**
     * Icon type shown over the unit; setIEcon, setIconAndText, setActivationIcon and removeIcon
     * write it and then ask the UnitView to redraw.
     */
    var iconType: PathComputer.EIconType? = null

    /**
     * Defaults to 1 and is refreshed from the race's parent chain by updateWeight.
     */
    var weight = 1f

    /**
     * Null means not yet decided: the appearance walks set it only while it is still null, so the
     * first template in a walk that defines it wins.
     */
    var drawRipple: Boolean? = null

    //중첩 유닛.
    var parts: Array<UnitModel?>? = null

    /**
     * Null for units without gear; the appearance, weapon and skill-slot methods below test it and
     * skip their work when it is null.
     */
    var inventory: UnitInventory? = null

    /**
     * Items this unit picked up through enemyPickUp; throwItemAte drops them on the unit's floor
     * and clears the list, except for summons.
     */
    private var tempInventory: ArrayList<ItemModel>? = null

    var hideHeadGear: Boolean = false

    var hideArmor: Boolean = false

    var vuSnowName: String? = null

    var vuBackName: String? = null

    /**
     * Null until the first category is added; isInCategory treats null as an empty list and
     * addCategory creates the list on demand.
     */
    var unitCategories: ArrayList<EUnitCategory>? = null

    /**
     * setGuestQuest copies this into quest and makes the unit the quest's owner.
     */
    var guestQuest: QuestNode? = null

    var isGuest = false

    /**
     * Filled by the first template in the appearance walk that defines one, taking
     * femaleDeathAgonyName for female units.
     */
    var deathAgonyName: String? = null

    var careless = false

    /**
     * When set, onActivated gives this perk to the activator and kills this unit instead of
     * passing the activation to device.
     */
    private var activatedPerk: Perk? = null

    //=====================액티브 특성 정보=======================
    var destinedToDie = false

    var sacrificial = false

    /**
     * The appearance walks set it only while it is null and use default_unit_water_mask when no
     * template gives one.
     */
    var waterMaskName: String? = null

    /**
     * Temporal units may open their inventory but isEquipAndUnEquippable refuses them.
     */
    var temporal = false

    var noCount = false

    //=====================디바이스 정보==========================
    var device: Model? = null

    /**
     * Enemy chosen by findAndSetUnitToMark; cleared when control returns to the player and by
     * removeMarkers when the marked unit dies.
     */
    var markedTarget: UnitModel? = null

    //==================죽음의 문==================
    var deathsDoor = false
        set(value) {
            // Keeps the DeathsDoor perk in step with the flag: true adds the perk, false removes
            // it; prepareAndApplyDead sets the flag false before marking the death.
            field = value
            if (field){
                // The perk object is created once and reused, so turning the flag off and on again
                // re-adds the same instance.
                if (deathsDoorPerk == null)
                    deathsDoorPerk =  DeathsDoor()
                addPerk(deathsDoorPerk)
            }
            else {
                removePerk(deathsDoorPerk)
                // Leaving death's door resets the ENDURE counter that tryToEndure raises.
                getStat(EStat.ENDURE)?.set(0)
            }
        }

    var deathsDoorPerk: DeathsDoor? = null

    //=================스킬 관련 변수=====================

    var primaryPerk: Perk? = null

    /**
     * Gained one per level in onLevelUp; learnLevelUpAbility spends one per call that finds a
     * point, and learnLevelUpStat spends one only when decSkillPoint is true.
     */
    var skillPoint = 0

    //=======맵 어포던스 관련====
    var hazardFloor: FloorModel? = null

    /**
     * Copied from the race by changeRace and assignRaceAndClass.
     */
    var slimeWalk = false

    //======부모, 자식 관계========
    var summoner: UnitModel? = null

    /**
     * Also makes applyKill clear onRoom after the death; races set this through changeRace and
     * assignRaceAndClass.
     */
    var noCorpse = false //사망 시 시체를 남기지 않음.

    /**
     * assignRaceAndClass takes the first non-null value of char info, class and race, and false
     * when none defines it.
     */
    var coolDeathEffect = false //사망 시 특수 효과 넣기.

    var deadAfterBattle = false

    /**
     * Odds pairs: throwDrops rolls each pair on its own, getUnitDrop picks one pair at random, and
     * sanityCheck rejects item names that do not exist.
     */
    var drops: Array<Dungeon.OddsPair>? = null

    /**
     * Set by activate and activateAndAddToCM; the transient modifier keeps it out of field
     * serializers that skip transient fields, which is Kryo's default.
     */
    @Transient
    var activated = false

    /**
     * stealGold and getStealAmount take from this first and fall back to the party's gold only
     * when it is 0.
     */
    var gold: Int = 0 // 몬스터나 npc가 들고 있는 골드

    /**
     * revive takes this corpse off the room when the unit comes back.
     */
    var corpse: CorpseModel? = null

    //===========애크로포비아=======================
    @Transient
    var containerPushed: LinkedList<Model>? = null

    var snowed = false

    //=============이동력 관련 변수======================
    var moved = false

    //=============목표 지점에 대한 정보=========
    var currentTargetData: TargetData? = null

    @Transient
    @Suppress("unused")
    private val transientMarkerUnused: Unit = Unit

    /**
     * Abilities granted by equipment, created on demand by addEquipAbility; chargeSkills and
     * decreaseCoolingTimes treat them like learned abilities.
     */
    var equipAbilities: com.badlogic.gdx.utils.Array<Ability>? = null

    /**
     * Falls back from unitName to the localized name of the class, then the race, then the model
     * name.
     */
    override val nameToShow: String get() =
        unitName ?: I18NManager.getObjName(
            className ?: raceName ?: name ?: ""
        ) ?: ""

    override val description: String get() {
        // Unlike nameToShow, a non-empty name takes priority over unitName here.
        val id = if (name.isNotNullOrEmpty()) name
        else unitName ?: className ?: raceName ?: ""
        return I18NManager.getObjDesc(id ?: "")
    }

    /**
     * 유닛이 죽을 때 공격자와 어빌리티 이름을 deathInfo에 남김.
     * @param attacker 공격자
     * @param skill 어빌리티
     */
    fun addDeathInfo(attacker: UnitModel?, skill: Ability?, statChangeInfo: StatChangeInfo? = null) {
        // Stores the text killer,ability for parseDeathInfo; the killer part is getInfoName, for
        // example Human/Warrior, or UnknownUnit when there is no attacker or it has no info name.
        deathInfo =
            (attacker?.getInfoName() ?: "UnknownUnit") + "," + skill?.name
    }

    /**
     * Localized race and class names joined by a space, or only the race name when the unit has no
     * class.
     */
    val classRaceInfo get() = if (className != null) {
        I18NManager.getObjName(raceName) + " " + I18NManager.getObjName(className)
    } else {
        I18NManager.getObjName(raceName)
    }

    fun clearDeathInfo() {
        deathInfo = null
    }

    /**
     * Reverses addDeathInfo: splits at the comma, turns a race/class killer into two localized
     * names, and picks killed_by_with when an ability name is present, killed_by otherwise;
     * without deathInfo it returns unknown_death.
     */
    fun parseDeathInfo(): String = deathInfo?.run {
        val s = this.split(',').map { it.trim() }
        val first = s.getOrNull(0)
        val second = s.getOrNull(1)
        val name = if (first != null) {
            // The slash marks the race/class form that getInfoName produces.
            if (first.contains('/')) {
                val sp = first.split('/')
                I18NManager.getObjName(sp.getOrNull(0)) + " " +
                    I18NManager.getObjName(sp.getOrNull(1))
            } else I18NManager.getObjName(first)
        } else I18NManager.getObjName("UnknownUnit")
        var abilityName: String? = null
        if (!second.isNullOrEmpty()) abilityName = I18NManager.getAbName(second)
        if (abilityName != null) bundle("killed_by_with", name, abilityName!!)
        else bundle("killed_by", name)
    } ?: bundle("unknown_death")

    /**
     * Obstacles and devices report their model name; other units report charInfoName, else
     * race/class, else the race alone.
     */
    fun getInfoName(): String? {
        return when (this) {
            is ObstacleModel, is DeviceModel -> name
            else -> charInfoName
                ?: if (className != null && raceName != null) "$raceName/${className}"
                else raceName
        }
    }

    /**
     * Counts a use only for limited units (n above 0) and not while Global.noDamage is on. With n
     * = 3 the third call reaches the limit, and a unit that is on the room with killWhenUsedAll is
     * removed from the current room and queued to die. The counter view is refreshed in every
     * case.
     */
    open fun use() {
        if (n > 0 && !Global.noDamage) {
            used++
            if (used >= n) {
                if (onRoom && killWhenUsedAll) {
                    Global.mc.currentRoom?.remove(this) //유닛이 몇번 사용되다가 죽었을 경우.
                    // killAfter queues CDead behind the running commands instead of running it
                    // now.
                    if (!Global.noDamage) killAfter()
                }
            }
        }
        matchViewString()
    }

    // 남은 사용 횟수를 뷰에 표시한다. 다 쓰면 "X", 죽었거나 횟수 제한이 없으면 표시하지 않음.
    fun matchViewString() {
        // Example: n = 3 with used = 1 shows 2, and used = 3 shows X.
        if (!isDead && n >= 0) {
            if (n - used > 0) (view as? UnitView)?.nString = (n - used).toString()
            else (view as? UnitView)?.nString = "X"
        } else {
            (view as? UnitView)?.nString = null
        }
    }

    /**
     * Units without a use limit keep their used count as it is.
     */
    open fun recharge() {
        if (n > 0) used = 0
    }

    /**
     * While either an order target or a destination floor is set, findAndSetUnitToMark leaves the
     * marker unchanged.
     */
    var orderTarget: UnitModel? = null
    var orderDestFloor: FloorModel? = null

    /**
     * onActivated opens this quest in inspection mode, and having one makes the unit count as
     * activatable.
     */
    var quest: QuestNode? = null

    //======색 관련 정보======
    /** A fresh white: the unit's own colour, which leaves its items' colours as they are. */
    fun baseColor() = Color(Color.WHITE)

    /**
     * The setter pushes the new colour to the UnitView at once, so the view never shows a stale
     * tint.
     */
    override var color = baseColor()
        set(value) {

            field = value
            (view as? UnitView)?.updateViewUnits()
        }

    //======추가 능력 배정 관련=======
    private val restrictedMagAbilities: LinkedList<EAbilityType> = LinkedList()

    /**
     * Ability types blocked for physical use, stacking the same way as the magical list.
     */
    private val restrictedPhyAbilities: LinkedList<EAbilityType> = LinkedList()

    /**
     * Active restrictions, also stacking: each restrict appends one entry and each
     * removeRestriction removes one.
     */
    private val restrictions: LinkedList<ERestrictType> = LinkedList()

    /**
     * Blocked ability schools; created on the first restrictSchool call.
     */
    private var restrictedSchools: LinkedList<SchoolOfAbility>? = null

    //====상태 관련 변수=====
    var state = EUnitState.DONE
    /**
     * Saved by applyKill and createCorpse before the switch to DEAD so that undoDead can restore
     * it.
     */
    var stateBefore = EUnitState.DONE

    /**
     * Handing control back to the player drops any marker the AI had set.
     */
    var controlled: EControlled = EControlled.PLAYER
        set(value) {
            field = value
            if (field == EControlled.PLAYER) {
                markedTarget = null
            }
        }
    /**
     * Control mode saved while confusion, charm or panic forces AI control; it is restored when
     * the last of the three is lifted.
     */
    var controlledBackup: EControlled = EControlled.PLAYER

    var aiType: EAIType = EAIType.MELEE

    var aiIntelligence: EAIIntelligence = EAIIntelligence.Beast
    /**
     * The starting value follows the difficulty's enemy trap use level (0 gives NoPerception, 2
     * gives Utilize, any other value gives Normal); setAIVariables may overwrite it from the
     * templates.
     */
    var perception: EPerception =
        when (Difficulty.amount(Difficulty.EDifficultyElt.EnemyTrapUseLevel)) {
            0 -> EPerception.NoPerception
            2 -> EPerception.Utilize
            else -> EPerception.Normal
        }
    var strategy: EStrategy = EStrategy.Neutral
    /**
     * Same difficulty mapping as perception; setAIVariables writes both fields together.
     */
    var defaultPerception = when (Difficulty.amount(Difficulty.EDifficultyElt.EnemyTrapUseLevel)) {
        0 -> EPerception.NoPerception
        2 -> EPerception.Utilize
        else -> EPerception.Normal
    }
    var defaultStrategy = EStrategy.Neutral
    /**
     * Decides which enemy roles findAndSetUnitToMark looks for.
     */
    var hatred = EHatred.NoHater
    /**
     * Decides which stats upgradeStat offers for spare level-up points.
     */
    var unitRole: EUnitRole = EUnitRole.NoRole

    /**
     * The Since annotation marks this field as added in that serializer version, so data saved
     * before it loads with UseAll.
     */
    @VersionFieldSerializer.Since(251228)
    var skillStrategy: ESkillStrategy = ESkillStrategy.UseAll

    /**
     * Added in the same serializer version; older data loads with DontReserve.
     */
    @VersionFieldSerializer.Since(251228)
    var resourceStrategy: EResourceStrategy = EResourceStrategy.DontReserve

    //================그래픽 표현===============================
    val animNames: ObjectMap<EAnim, String> = ObjectMap()

    var iconVisible = true

    var currAnim = EAnim.IDLE

    var idleAnim = EAnim.IDLE

    /**
     * Only CHAR units count as allies or enemies, can be selected or open an inventory; the OBS_
     * and DEVICE types change how deaths, drops and activation behave.
     */
    var unitType: EUnitType = EUnitType.CHAR

    /**
     * createUnit overwrites this with the class's basePrice, or 50 when there is no class.
     */
    var price = 50

    var haveBlobShadow = true
    var castShadowFromLight = true
    var outlineable = true

    /**
     * Summons cannot open or control an inventory, do not drop eaten items, and killSummons kills
     * them together with their summoner.
     */
    var summonedType: ESummonType = ESummonType.NotSummon

    // A summoned unit flagged this way is killed together with its summoner
    var dieWhenSummonerIsDead = true

    //========유닛 무브, 사이즈===============
    var baseMoveType = EMoveType.None
	// Changing the move type replaces the ability used for moving
	var moveType = EMoveType.None
		set(value) {
			// Only a real change builds a new move ability, so assigning the same type keeps the
			// current ability and its cooldown; None leaves no move ability, and isMovable then
			// returns false.
			field = if (field == value) field else {
				moveAbility = when (value) {
					EMoveType.None -> null
					EMoveType.Walk -> Ability("walk_move")
					EMoveType.Fly -> Ability("fly_move")
					EMoveType.Teleport -> Ability("teleport")
				}
				value
			}
		}

    var movable = true

    // 스킬 관련
    var abilities = com.badlogic.gdx.utils.Array<Ability>()
    /**
     * Level constraints collected from templates; learnLevelUpAbility draws from it and removes
     * entries once learned, and removeLearnableAbilities iterates a begin() snapshot so it can
     * remove entries during the loop.
     */
    val learnableAbilities = SnapshotArray<UnitTemplate.AbilityConstraint>(UnitTemplate.AbilityConstraint::class.java)

    var size: EUnitSize = EUnitSize.Medium

    /**
     * Runs at construction, before any template code can call addPerk on the new unit.
     */
    init {
        enablePerks()
    }

    /**
     * Marks the current weapons, through the inventory, and every learned ability as defaults.
     */
    fun markDefaultWeaponsAndSkills() {
        inventory?.markAsDefaultWeapons()
        for (ability in abilities) {
            ability.defaultSkill = true
        }
    }

    /**
     * Looks for the room floor whose item is the main-hand backup, the weapon thrown earlier, and
     * runs a PICK_UP when that floor slot is owned neither by the inventory's owner nor by the
     * party; returns true only when the command was run.
     */
    fun returnThrownWeapon(): Boolean {
        val inventory = inventory
        if (inventory != null) {
            val itemMainHandBackup = inventory.itemMainHandBackup
            inventory.itemOffHandBackup
            if (itemMainHandBackup != null) {
                // 던진 무기가 놓여 있는 바닥의 아이템 슬롯을 찾는다.
                val slot = Global.mc.currentRoom?.floors
                    ?.firstOrNull { it.value.itemModel == itemMainHandBackup }
                    ?.value?.itemSlot
                if (slot != null && slot.owner != inventory.owner && slot.owner != party) {
                    Global.cm.runCommands(CItem(CItem.EItemCommand.PICK_UP, this, slot))
                    return true
                }
            }
        }
        return false
    }

    /**
     * MainWeapon and OffWeapon map to the main-hand and off-hand slots; any other amount type or
     * an empty slot gives null.
     */
    fun getWeaponType(amountType: AbilityInfoStatChangeInfo.EAmountType?): ItemModel.EWeaponType? {
        return if (amountType == AbilityInfoStatChangeInfo.EAmountType.MainWeapon) {
            inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.weaponType
        } else if (amountType == AbilityInfoStatChangeInfo.EAmountType.OffWeapon) {
            inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.weaponType
        } else null
    }

    fun getOutfit(type: UnitTemplate.Outfit.EOutfitType): UnitTemplate.Outfit? {
        return inventory?.outfits?.getOrNull(type)
    }

    /**
     * Copies the outfit entries, then mirrors each non-equipment slot: a filled source slot gets a
     * blank item here carrying the same vuName, and an empty source slot clears ours. Equipment
     * slots are left alone, and the method returns true in every case.
     */
    fun copyAppearance(unit: UnitModel): Boolean {
        unit.inventory?.outfits?.entries?.forEach {
            inventory?.outfits?.put(it.key, it.value)
        }
        unit.inventory?.slots?.forEach {
            val itemModel = it.itemModel
            val slotType = it.slotType
            if (slotType != null && !slotType.isEquipment()) {
                if (itemModel != null) {
                    val slot = inventory?.getSlot(it.slotType!!)
                    if (slot != null) {
                        // An empty target slot gets a fresh ItemModel that only carries the look.
                        if (slot.itemModel == null) slot.itemModel = ItemModel()
                        slot.itemModel?.vuName = itemModel.vuName
                        (itemModel.view as? ItemView)?.setVU()
                        slot.itemModel?.matchView()
                    }
                } else {
                    inventory?.getSlot(it.slotType!!)?.itemModel = null
                }
            }
        }
        return true
    }

    fun changeSex() {
        changeSex(sex.opposite())
    }

    /**
     * Strips the current look, sets the new sex, then re-applies class and race appearance so
     * sex-specific entries are chosen; asking for the current sex changes nothing.
     */
    fun changeSex(sex: ESex) {
        if (this.sex != sex) {
            removeAppearance()
            this.sex = sex
            unitClass?.assignAppearanceRecursively(this)
            unitRace?.assignAppearanceRecursively(this)
        }
    }

    /**
     * Each pass adds the EXP still missing up to MAXEXP; for example EXP 30 of MAXEXP 100 adds 70.
     */
    fun levelUp(amount: Int = 1) {
        for (i in 0 until amount)
            getStat(EStat.EXP)?.plus(get(EStat.MAXEXP) - get(EStat.EXP))
    }

    /**
     * Only the off-hand slot is checked for a bow.
     */
    fun isBowEquipping(): Boolean {
        return inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.weaponType == ItemModel.EWeaponType.Bow
    }

    /**
     * True when either hand holds a gun.
     */
    fun isGunEquipping(): Boolean {

        if (inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.weaponType == ItemModel.EWeaponType.Gun
            || inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.weaponType == ItemModel.EWeaponType.Gun)
            return true
        return false
    }

    /**
     * Builds the stat set; createUnit calls this before any template adds stat mods.
     */
    fun enableUnitStats() {
        stats.assignUnitStats()
    }

    fun addArrowsStat(){
        stats.addArrowsStat()
    }

    fun addLCK() = stats.addLCK()

    fun addSubClassLVLStat(){
        stats.addSubClassLVL()
    }

    fun limitDefStats(amount: Int) {
        stats.limitDefStats(amount)
    }

    fun removeDefStatLimits() {
        stats.removeDefStatLimits()
    }

    fun getStats(): LinkedHashMap<EStat, Stat> {
        return stats.stats
    }

    /**
     * Stats that a spare skill point may raise, chosen at random in learnLevelUpStat; a Sniper
     * gets only DEX and AGI, while a Generalist gets five stats.
     */
    val upgradeStat: Array<EStat> get() {
        return when (unitRole) {
            EUnitRole.Striker ->        arrayOf(EStat.STR, EStat.DEX, EStat.AGI)
            EUnitRole.Protector ->      arrayOf(EStat.STR, EStat.DEX, EStat.CON)
            EUnitRole.Assassin ->       arrayOf(EStat.STR, EStat.DEX, EStat.AGI)
            EUnitRole.Sniper ->         arrayOf(EStat.DEX, EStat.AGI)
            EUnitRole.Blaster ->        arrayOf(EStat.INT, EStat.CON)
            EUnitRole.Supporter ->      arrayOf(EStat.INT, EStat.CON)
            EUnitRole.NoRole ->         arrayOf(EStat.STR, EStat.DEX, EStat.CON)
            EUnitRole.Leader ->         arrayOf(EStat.STR, EStat.DEX, EStat.CON, EStat.INT)
            EUnitRole.Generalist ->     arrayOf(EStat.STR, EStat.DEX, EStat.CON, EStat.AGI, EStat.INT)
        }
    }

    /**
     * Takes the first weight along the race's parent chain, or 1 when none is found; a unit
     * without a race keeps its current weight.
     */
    fun updateWeight() {
        if (unitRace != null) {
            weight = unitRace!!.getWeightResursively()
        }
    }

    /**
     * CannotAct or a restricted school blocks every type. Otherwise the physical or magical block
     * list decides, PhyAndMag needs the type free in both lists, and Etc is never blocked.
     */
    fun isAbilityTypeAvailable(phymagType: EPhyMagType, abilityType: EAbilityType, school: SchoolOfAbility?): Boolean {
        if (isRestricted(ERestrictType.CannotAct)) {
            return false
        }
        if (isRestricted(school)) {
            return false
        }
        return when (phymagType) {
            EPhyMagType.Physical -> !restrictedPhyAbilities.contains(abilityType)
            EPhyMagType.Magical -> !restrictedMagAbilities.contains(abilityType)
            EPhyMagType.PhyAndMag -> !restrictedPhyAbilities.contains(abilityType) && !restrictedMagAbilities.contains(abilityType)
            EPhyMagType.Etc -> true
        }
    }

    /**
     * Adds the type to the physical or magical list, or to both for PhyAndMag; Etc changes
     * nothing.
     */
    fun restrictAbilityType(phymagType: EPhyMagType, abilityType: EAbilityType): Boolean {
        return when (phymagType) {
            EPhyMagType.Physical -> {
                restrictedPhyAbilities.add(abilityType) }
            EPhyMagType.Magical -> {
                restrictedMagAbilities.add(abilityType) }
            EPhyMagType.PhyAndMag -> {
                restrictedPhyAbilities.add(abilityType) && !restrictedMagAbilities.add(abilityType) }
            EPhyMagType.Etc -> true
        }
    }

    /**
     * Restricts each listed type in turn and always reports true.
     */
    fun restrictAbilityType(phymagType: EPhyMagType, vararg abilityTypes: EAbilityType): Boolean {
        for (atype in abilityTypes){
            restrictAbilityType(phymagType, atype)
        }
        return true
    }

    /**
     * Removes one occurrence from the matching list; for PhyAndMag the non-short-circuit or runs
     * both removals and reports true if either list held the type.
     */
    fun removeRestriction(phymagType: EPhyMagType, abilityType: EAbilityType): Boolean {
        return when (phymagType) {
            EPhyMagType.Physical -> {
                restrictedPhyAbilities.remove(abilityType) }
            EPhyMagType.Magical -> {
                restrictedMagAbilities.remove(abilityType) }
            EPhyMagType.PhyAndMag -> {
                restrictedPhyAbilities.remove(abilityType) or restrictedMagAbilities.remove(abilityType) }
            EPhyMagType.Etc -> true
        }
    }

    fun removeRestriction(phymagType: EPhyMagType, vararg abilityTypes: EAbilityType): Boolean {
        for (atype in abilityTypes){
            removeRestriction(phymagType, atype)
        }
        return true
    }

    /**
     * Empties the magical list, including stacked entries.
     */
    fun clearMagRestrictions(){
        restrictedMagAbilities.clear()
    }

    /**
     * Blocks every ability type for the chosen kind by adding each enum value once; Etc adds
     * nothing.
     */
    fun restrictPhyMagType(phymagType: EPhyMagType): Boolean {
        for (abilityType in EAbilityType.values()){
            when (phymagType) {
                EPhyMagType.Physical -> {
                    restrictedPhyAbilities.add(abilityType)
                }
                EPhyMagType.Magical -> {
                    restrictedMagAbilities.add(abilityType)
                }
                EPhyMagType.PhyAndMag -> {
                    restrictedPhyAbilities.add(abilityType)
                    restrictedMagAbilities.add(abilityType)
                }
                else -> {}
            }
        }
        return true
    }

    /**
     * Removes one occurrence of each type, so a type that was also restricted on its own stays
     * blocked.
     */
    fun removePhyMagRestriction(phymagType: EPhyMagType){
        for (abilityType in EAbilityType.values()){
            when (phymagType) {
                EPhyMagType.Physical -> {
                    restrictedPhyAbilities.remove(abilityType)
                }
                EPhyMagType.Magical -> {
                    restrictedMagAbilities.remove(abilityType)
                }
                EPhyMagType.PhyAndMag -> {
                    restrictedPhyAbilities.remove(abilityType)
                    restrictedMagAbilities.remove(abilityType)
                }
                else -> {}
            }
        }
    }

    fun restrictSchool(school: SchoolOfAbility) {
        if (restrictedSchools == null) {
            restrictedSchools = LinkedList()
        }
        restrictedSchools?.add(school)
    }

    fun removeRestriction(school: SchoolOfAbility) {
        restrictedSchools?.let {
            it.remove(school)
        }
    }

    /**
     * A null school is never restricted.
     */
    fun isRestricted(school: SchoolOfAbility?): Boolean {
        return school != null && restrictedSchools?.contains(school) == true
    }

    /**
     * Every type except Animation resets the command manager's undoCounter to 0. The first of
     * Confused, Charmed and Panicked saves the current control mode and hands control to AI, and
     * Animation pauses animation. The type is appended last.
     */
    fun restrict(type: ERestrictType) {
        when (type) {
            ERestrictType.CannotAct -> {
                Global.cm.undoCounter = 0
            }
            ERestrictType.Confused,
            ERestrictType.Charmed,
            ERestrictType.Panicked -> {
                Global.cm.undoCounter = 0
                // Runs before the append below, so only the first mind-control restriction saves
                // the backup; a later one would otherwise save AI as the mode to restore.
                if (!isRestricted(ERestrictType.Charmed)
                    && !isRestricted(ERestrictType.Confused)
                    && !isRestricted(ERestrictType.Panicked)) {
                    controlledBackup = controlled
                    controlled = EControlled.AI
                }
            }
            ERestrictType.Animation -> {
                pauseAnim = true
            }
            else -> {
                Global.cm.undoCounter = 0
            }
        }
        restrictions.add(type)
    }

    /**
     * Removes one entry first, then restores the saved control mode only when no Confused, Charmed
     * or Panicked entry is left. Animation resumes only when no Animation entry remains, so nested
     * pauses need matching removals.
     */
    fun removeRestriction(type: ERestrictType) {
        restrictions.remove(type)
        when (type) {
            ERestrictType.Confused,
            ERestrictType.Charmed,
            ERestrictType.Panicked -> {
                if (!isRestricted(ERestrictType.Charmed)
                    && !isRestricted(ERestrictType.Confused)
                    && !isRestricted(ERestrictType.Panicked)) {
                    controlled = controlledBackup
                }
            }
            ERestrictType.Animation -> {
                if (!restrictions.contains(ERestrictType.Animation)) {
                    pauseAnim = false
                }
            }
            else -> {}
        }
    }

    fun isRestricted(type: ERestrictType): Boolean {
        return restrictions.contains(type)
    }

    /**
     * True when any listed type is active; an empty argument list gives false.
     */
    fun isRestricted(vararg types: ERestrictType): Boolean {
        for (r in restrictions) {
            for (type in types) {
                if (type == r) {
                    return true
                }
            }
        }
        return false
    }

    fun isPanicked() = restrictions.contains(ERestrictType.Panicked)

    /**
     * Checks only living CHAR units that have an HP stat and are not already panicked. Panic
     * starts when the HP ratio is at or below FEAR percent; with FEAR 30, a unit at 25 of 100 HP
     * panics. A unit with the Dread perk is also stunned, and both perks are queued with runAfter
     * and added only if the unit is still alive then.
     */
    fun checkAndApplyPanicked() {
        if (unitType != EUnitType.CHAR || isDead || stats.getStat(EStat.HP) == null || isPanicked())
            return

        if (stats.hpRatio() <=  get(EStat.FEAR) * 0.01f) {
            val stunned =  hasPerk("Dread")
            Global.cm.runAfter(CAddPerk(this, null, "Panicked").also { it.addOnlyIfAlive = true })
            if (stunned)
                Global.cm.runAfter(CAddPerk(this, null, "Stunned").also { it.addOnlyIfAlive = true })
        }
    }

    /**
     * Selectable only for non-guest CHAR units of the current party in a non-ignored state, under
     * player control or with perception above None.
     */
    fun isSelectable(): Boolean {
        return unitType == EUnitType.CHAR && !ignoreState() && !isGuest
                && Global.mc.currentParty == party
                && (controlled == EControlled.PLAYER || perception.smarterThan(EPerception.None))
    }

    /**
     * Outside battle any active, non-summoned, non-guest character qualifies; in battle it also
     * needs player control and AP left. Charm, confusion, CannotAct and panic always forbid it.
     */
    fun isInventoryControllable(): Boolean {
        return (unitType == EUnitType.CHAR) && (Global.mc.metaState != Environment.EMetaState.Battle || controlled == EControlled.PLAYER && this[EStat.AP] > 0)
                &&
                state == EUnitState.ACTIVE && summonedType != ESummonType.Summon && !isGuest
                && !isRestricted(ERestrictType.Charmed, ERestrictType.Confused, ERestrictType.CannotAct, ERestrictType.Panicked)
    }

    /**
     * Opening only looks at the gear, so AP and control mode are not required, unlike
     * isInventoryControllable.
     */
    fun isInventoryOpenable(): Boolean {
        return (unitType == EUnitType.CHAR) && (!ignoreState() && summonedType != ESummonType.Summon && !isGuest)
                && Global.mc.currentParty == party
    }

    /**
     * Temporal units may look at their gear but cannot change it.
     */
    fun isEquipAndUnEquippable(): Boolean{
        return isInventoryControllable() && !temporal
    }

    fun ignoreState(): Boolean {
        return state.ignore()
    }

    fun isNotActive(): Boolean {
        return state == EUnitState.NOTACTIVE
    }

	/**
	 * AI-controlled members of the current party may take orders unless charm, confusion or panic
	 * holds them.
	 */
	fun isAIOrderable() = controlled == EControlled.AI && Global.mc.currentParty == party && !isRestricted(ERestrictType.Charmed, ERestrictType.Confused, ERestrictType.Panicked)

	/**
	 * Needs perception above None and no perk carrying aiControlTypes; a missing perk list counts
	 * as having no such perk.
	 */
	fun isAIControllable() = perception.smarterThan(EPerception.None) && perks?.all { it.aiControlTypes == null } ?: true

	/**
	 * Acts only for the player party: every member and enemy that marked this unit loses the mark.
	 * Always returns false.
	 */
	fun removeMarkers(): Boolean {
		if (party == Global.mc.playerParty) {
			party?.members?.forEach { if (it.markedTarget == this) it.markedTarget = null }
			getEnemies()?.forEach { if (it.markedTarget == this) it.markedTarget = null }
		}
		return false
	}

	/**
	 * Keeps a valid mark, or stops while an order is pending; otherwise clears the mark and,
	 * according to hatred, marks the enemy nearest by dist1 among the hated roles, then shows the
	 * marker and waits half a second. NoHater and other hatred values mark nothing and return
	 * false.
	 */
	fun findAndSetUnitToMark(): Boolean {
		if (orderTarget != null || orderDestFloor != null) return false
		// A mark that now counts as an ally, or that is in an ignored state, is dropped and chosen
		// again.
		if (markedTarget != null && !markedTarget!!.ignoreState() && !thinkAsAlly(markedTarget!!)) return false
		markedTarget = null
		val enemies = membersToAttack
		val type: UnitModel? =
			when (hatred) {
				EHatred.MeleeHater -> enemies?.filter { it.unitRole.equalsAmong(EUnitRole.Striker, EUnitRole.Assassin) }?.minElement { it.dist1(this).toDouble() }
				EHatred.RangedHater -> enemies?.filter { it.unitRole.equalsAmong(EUnitRole.Sniper) }?.minElement { it.dist1(this).toDouble() }
				EHatred.MagicianHater -> enemies?.filter { it.unitRole.equalsAmong(EUnitRole.Blaster, EUnitRole.Supporter) }?.minElement { it.dist1(this).toDouble() }
				else -> null
			}
		return if (type != null) {
			markedTarget = type
			Global.cm.runCommands(CShowMarked(this), CWait(0.5f))
			true
		} else false
	}

	/**
	 * Stores the icon type and lets the view redraw from it.
	 */
	fun setIEcon(type: PathComputer.EIconType?) {
		iconType = type
		(view as? UnitView)?.setIcon()
	}

	/**
	 * Shows a named icon on the view without changing iconType.
	 */
	fun setIcon(str: String, iconY: Float = 24f) {
		(view as? UnitView)?.setIcon(str)
	}

	fun setIconAndText(type: PathComputer.EIconType?, text: String) {
		iconType = type
		(view as? UnitView)?.setIcon()
	}

	/**
	 * activationIconType gives Talk for CHAR units and Operate for the others.
	 */
	fun setActivationIcon() {
		iconType = activationIconType
		(view as? UnitView)?.setIcon()
	}

	fun removeIcon() {
		iconType = null
		(view as? UnitView)?.removeIcon()
	}

	/**
	 * Stores in primaryPerk the perk with the highest importanceLevel above 0, or null when none
	 * qualifies; maxByOrNull keeps the first of equal perks.
	 */
	fun assignPrimaryPerk(): Perk? {
		return perks?.filter { it.importanceLevel > 0 }?.maxByOrNull { it.importanceLevel }.also { primaryPerk = it }
	}

	/**
	 * The attached device gets its views built together with the unit's.
	 */
	override fun createViews() {
		super.createViews()
		device?.createViews()
	}

	/**
	 * Clears animation names, optionally unfixes head, upper and lower, removes every outfit and
	 * empties the body-part slots.
	 */
	fun removeAppearance(removeFix: Boolean = true) {
		val inventory = inventory
		animNames.clear()
		inventory?.run {
			if (removeFix) {
				fixHead = false
				fixUpper = false
				fixLower = false
			}
			outfits?.let {
				// Copied to a list first because removeOutfit deletes its entry from this same
				// map.
				for (outfit in it.values.toList()) {
					outfit.removeOutfit(this@UnitModel)
				}
			}
			for (slot in UnitInventory.EInventorySlots.bodyParts) {
				set(slot, null)
			}
		}
	}

	/**
	 * Makes the guest quest the unit's active quest and the unit its owner.
	 */
	fun setGuestQuest() {
		quest = guestQuest
		guestQuest?.owner = this
	}

    /**
     * Removes each outfit type unless its fix flag protects it, and removeFixed ignores the flags;
     * UNDEFINED is never treated as fixed. Example: with fixHead set, HEAD, HEAD_ACC1 and
     * HEAD_ACC2 stay but TOP is removed.
     */
    fun removeOutfits(removeFixed: Boolean) {
        for(type in UnitTemplate.Outfit.EOutfitType.values()) {
            val fix = when(type) {
                UnitTemplate.Outfit.EOutfitType.SKIN -> inventory?.fixSkin ?: false
                UnitTemplate.Outfit.EOutfitType.HEAD_ACC1 -> inventory?.fixHead ?: false
                UnitTemplate.Outfit.EOutfitType.HEAD_ACC2 -> inventory?.fixHead ?: false
                UnitTemplate.Outfit.EOutfitType.HEAD -> inventory?.fixHead ?: false
                UnitTemplate.Outfit.EOutfitType.TOP -> inventory?.fixUpper ?: false
                UnitTemplate.Outfit.EOutfitType.BOTTOM -> inventory?.fixLower ?: false
                UnitTemplate.Outfit.EOutfitType.UNDEFINED -> false
            }
            if(removeFixed || !fix) {
                get(type)?.removeOutfit(this)
            }
        }
    }

    /**
     * Asks perks from the last to the first and takes the first non-null move type; without one
     * the base move type is restored. The moveType setter only reacts to a real change.
     */
    fun updateMoveType() {
        var used = false
        this.perks?.reversed()?.forEach { perk: Perk ->
            if (!used) {
                val moveType: EMoveType? = perk.updateMoveType()
                if (moveType != null) {
                    used = true
                    this.moveType = moveType
                }
            }
        }
        if (!used) {
            this.moveType = this.baseMoveType
        }
    }

    /**
     * Records or overwrites the current class with its CLASSLVL; a class already present keeps its
     * place in the insertion order.
     */
    fun addClassHistory() {
        if (classHistory == null) {
            classHistory = LinkedHashMap()
        }
        if(className != null) {
            classHistory?.put(className!!, get(EStat.CLASSLVL))
        }
    }

    /**
     * Only Human-category units qualify, and never for their main class; with no current subclass
     * any other name passes. Otherwise the current subclass must list the target in
     * changeableClasses, the target must exist and SUB_CLASSLVL must fall in the constraint's
     * range. showMessage explains each refusal.
     */
    fun isSubClassChangeable(nameToChange: String, showMessage: Boolean = false): Boolean {
        val subClass = this.subClass
        if(!isInCategory(EUnitCategory.Human)) {
            if(showMessage) {
                MessageManager.showBigMessage(I18NManager.getBundle("only_human_can_change_message"),2f)
            }
            return false
        }
        if(className == nameToChange) {
            if(showMessage) {
                MessageManager.showBigMessage(I18NManager.getBundle("class_and_subclass_should_be_different_message"), 2f)
            }
            return false
        }
        if (subClass == null) {
            return true
        }
        val constraint = subClass.changeableClasses?.firstOrNull { it.className == nameToChange }
        if (Global.assets.unitClassMap[nameToChange]!=null && constraint != null
            && constraint.isInLevel(get(EStat.SUB_CLASSLVL))) {
            return true
        }

        if(showMessage) {
            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_sub_class_level_message"),2f)
        }

        return false
    }

    /**
     * A class already in classHistory is always allowed and the subclass name never is. Otherwise
     * the current class's changeableClasses decide against CLASSLVL; a unit without a known class
     * uses the race's list against LVL, and the target must then name a race.
     */
    fun isUnitClassChangeable(nameToChange: String, showMessage: Boolean = false): Boolean {
        if(classHistory?.containsKey(nameToChange) == true) {
            return true
        }

        if(subClassName == nameToChange) {
            if(showMessage) {
                MessageManager.showBigMessage(I18NManager.getBundle("class_and_subclass_should_be_different_message"), 2f)
            }
            return false
        }

        val unitClass = Global.assets.unitClassMap[className ?: ""]
        if (unitClass != null) {
            val constraint = unitClass.changeableClasses?.firstOrNull { it.className == nameToChange }

            if(Global.assets.unitClassMap[nameToChange] != null && constraint != null && constraint.isInLevel(get(EStat.CLASSLVL))) {
                return true
            }

            if (showMessage) {
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_class_level_message"),2f)
            }
            return false
        } else {
            val unitRace = Global.assets.unitRaceMap[raceName ?: ""]

            val constraint = unitRace!!.changeableClasses?.firstOrNull { it.className == nameToChange }

            return Global.assets.unitRaceMap[nameToChange] != null && constraint != null && constraint.isInLevel(get(EStat.LVL))
        }
    }

    /**
     * Changes class in rebirth mode, then adds the rebirth slots to the inventory.
     */
    fun rebirthClass(classNameToChange: String) {
        val unitClass = Global.assets.unitClassMap[classNameToChange]
        unitClass!!.changeClass(this, true)

        inventory?.addRebirthSlots()
    }

    fun changeClass(classNameToChange: String) {
        val unitClass = Global.assets.unitClassMap[classNameToChange]
        unitClass!!.changeClass(this)
    }

    fun changeRace(classNameToChange: String) {
        val unitRace = Global.assets.unitRaceMap[classNameToChange]
        unitRace!!.changeRace(this)
    }

    /**
     * Class names are tried before race names; a name found in neither map gives false.
     */
    fun changeClassOrRace(nameToChange: String) : Boolean {
        var result = false
        val unitClass = Global.assets.unitClassMap.getOrNull(nameToChange)
        if (unitClass != null) {
            result = unitClass.changeClass(this)
        } else {
            val unitRace = Global.assets.unitRaceMap.getOrNull(nameToChange)
            if (unitRace != null) {
                result = unitRace.changeRace(this)
            }
        }
        return result
    }

    /**
     * Needs a class and the Humanoid category; the race's list is consulted only when the class
     * has no list.
     */
    fun isRebirthable(): Boolean {
        val changeableClasses = unitClass?.changeableClasses ?: unitRace?.changeableClasses

        // Only a class with no further class to change to can be reborn
        return changeableClasses.isNullOrEmpty() && unitClass != null && isInCategory(EUnitCategory.Humanoid)
    }

    /**
     * Only CLASSLVL is tested: a level of 5 or more allows rebirth to any class name.
     */
    fun isRebirthableTo(classNameToChange: String, showMessage: Boolean = false): Boolean {
        val level = 5

        if(get(EStat.CLASSLVL) >= level) {
            return true
        }

        if(showMessage) {
            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_class_level_message"),2f)
        }

        return false
    }

    fun canHaveSubClass(): Boolean {
        return isInCategory(EUnitCategory.Human)
    }

    fun changeSubClass(classNameToChange: String) {
        val unitClass = Global.assets.unitClassMap[classNameToChange]
        unitClass!!.changeSubClass(this)
    }

    /**
     * Drops the subclass's learnables and stat perk before clearing the name, because the subClass
     * getter finds them through that name; SUB_CLASSLVL then goes back to 0.
     */
    open fun removeSubClass() {
        subClass?.removeLearnableAbilities(this)
        subClass?.removeSubClassStatMods(this)
        subClassName = null
        getStat(EStat.SUB_CLASSLVL)?.set(0)
    }

    /**
     * Collects items for throwItemAte; null items are ignored.
     */
    fun enemyPickUp(itemModel: ItemModel?) {
        if (itemModel != null) {
            if (tempInventory == null)
                tempInventory = ArrayList()

            tempInventory?.add(itemModel)
        }
    }

    /**
     * Clears the inventory slot that equips the ability, then removes the ability from the list by
     * identity.
     */
    fun removeAbility(ability: Ability) {
        val slot = inventory?.findSlotEquipping(ability)
        if(slot != null) {
            slot.ability = null
        }
        abilities.removeValue(ability, true)
    }

    /**
     * 0 when the unit has no party or no record for this statistic.
     */
    fun getAchStat(ach: Achievements.ACHSTAT): Int {
        return party?.statMap?.getOrNull(this)?.get(ach) ?: 0
    }

    /**
     * The unit itself is an ally and non-CHAR units never are. A charmed unit counts the charmer's
     * team as allies, or only the charmer when no team is found; a confused unit has no allies;
     * otherwise the team indices decide.
     */
    fun thinkAsAlly(other: UnitModel?): Boolean {
        if (party == null)
            return false

        if (other == null)
            return false

        if (other == this)
            return true

        if (other.unitType != EUnitType.CHAR)
            return false

        // A charmed unit sides with the team of whoever charmed it
        if (isRestricted(UnitModel.ERestrictType.Charmed)) {
            val parentCaster = findPerk(ThinkAsAllyCasterFilter)?.caster as? UnitModel
            val team = (findPerk(ThinkAsAllyCasterTeamIndexFilter)?.caster as? UnitModel)?.party?.teamIndex
            if (team != null) {
                return other.party?.teamIndex == team
            } else {
                return other == parentCaster
            }
        }

        if (isRestricted(UnitModel.ERestrictType.Confused))
            return false

        return other.party?.teamIndex == this.party!!.teamIndex
    }

    /**
     * Mirrors thinkAsAlly, but the party check comes after charm and confusion, so a confused unit
     * even without a party sees every other CHAR as an enemy; team -1 is never an enemy.
     */
    fun thinkAsEnemy(other: UnitModel?): Boolean {
        if (other == null)
            return false

        if (other == this)
            return false

        if (other.unitType != EUnitType.CHAR)
            return false

        // A charmed unit sides with the team of whoever charmed it
        if (isRestricted(UnitModel.ERestrictType.Charmed)) {
            val parentCaster = findPerk(ThinkAsEnemyCasterFilter)?.caster as? UnitModel
            val team = (findPerk(ThinkAsEnemyCasterTeamIndexFilter)?.caster as? UnitModel)?.party?.teamIndex
            if (team != null) {
                return other.party?.teamIndex != team
            } else {
                return other != parentCaster
            }
        }

        if (isRestricted(UnitModel.ERestrictType.Confused))
            return true

        if (party == null)
            return false
        return !(other.party?.teamIndex == this.party!!.teamIndex || other.party?.teamIndex == -1)
    }

    /**
     * SkirmishEnemy parties count as player members too.
     */
    fun isPlayerMember(): Boolean = party?.partyType == Party.EPartyType.Player || party?.partyType == Party.EPartyType.SkirmishEnemy

    fun isMainPlayerPartyAlly(): Boolean = Global.mc.playerParty?.isAlly(this) ?: false

    fun isCurrentPartyMember(): Boolean = (Global.mc.currentParty != null && party == Global.mc.currentParty)

    /**
     * Also true for a former member of the current party that now has no party at all.
     */
    fun isOrWasCurrentPartyMember(): Boolean = party == Global.mc.currentParty || (Global.mc.currentParty?.wasMember(this)==true && party == null)

    fun isOrWasPlayerPartyMember(): Boolean = party == Global.mc.playerParty || (Global.mc.playerParty?.wasMember(this)==true && party == null)

    fun isCurrentPartyAlly(): Boolean {
        return Global.mc.currentParty?.isAlly(this) ?: false
    }

    fun isCurrentPartyEnemy(): Boolean {
        return Global.mc.currentParty?.isEnemy(this) ?: false
    }

    /**
     * Plain same-team test; unlike thinkAsAlly it ignores charm and confusion.
     */
    fun isAlly(other: Model?): Boolean {
        if (other !is UnitModel)
            return false

        if (party == null)
            return false

        if (other == this)
            return true

        if (other.unitType != EUnitType.CHAR)
            return false

        return other.party?.teamIndex == this.party!!.teamIndex
    }

    /**
     * Scrap corpses never count. The unit's own corpse counts, and other CHAR corpses count when
     * the party sees the unit as an ally or as a former member.
     */
    fun isAllyCorpse(corpse: CorpseModel?): Boolean {
        val unit = corpse?.unit
        if (corpse?.isScrap == true) return false
        if (party == null) return false
        if (unit == null) {
            return false
        } else if (unit == this) {
            return true
        }
        return if (unit.unitType != EUnitType.CHAR) {
            false
        } else party!!.isAlly(unit) || party!!.wasMember(unit)
    }

    /**
     * Different teams, with team -1 treated as neutral; the unit itself, non-CHAR units, units
     * without a party and targets without a party are never enemies.
     */
    fun isEnemy(other: Model?): Boolean {
        if (other !is UnitModel) {
            return false
        }
        val ally = party
        val enemy = other
        val isEnemies = if (enemy == this) {
            false
        } else if (enemy.unitType != EUnitType.CHAR) {
            false
        } else if (ally == null) {
            false
        } else {
            val enemyParty = enemy.party ?: return false
            ally.teamIndex != enemyParty.teamIndex && enemyParty.teamIndex != -1
        }
        return isEnemies
    }

    val allies: List<UnitModel>? get() {
        return party?.allies
    }

    fun getEnemies(): List<UnitModel>? {
        return party?.getEnemies()
    }

    // A charmed unit fights for its charmer's party; a confused one may attack anyone but itself.
    val membersToAttack: List<UnitModel>?
        get() {
            if (party == null) {
                return null
            }
            if (isRestricted(ERestrictType.Charmed)) {
                // When the charmer cannot be found, the code falls through to the unit's own
                // enemies.
                val casterParty = (findPerk(MembersToAttackCharmedFilter)?.caster as? UnitModel)?.party
                if (casterParty != null) {
                    return casterParty.getEnemies()
                }
            } else if (isRestricted(ERestrictType.Confused)) {
                // A confused unit sees every unit except itself, its own allies included.
                return Global.mc.getUnits()?.filter { it != this }
            }
            return getEnemies()
        }

    // A charmed unit protects its charmer's party; a confused one protects nobody.
    val membersToProtect: List<UnitModel>?
        get() {
            if (party == null) {
                return null
            }
            if (isRestricted(ERestrictType.Charmed)) {
                // When the charmer cannot be found, the code falls through to the unit's own
                // allies.
                val casterParty = (findPerk(MembersToProtectCharmedFilter)?.caster as? UnitModel)?.party
                if (casterParty != null) {
                    return casterParty.allies
                }
            } else if (isRestricted(ERestrictType.Confused)) {
                return null
            }
            return allies
        }

    fun canAct(): Boolean {
        return get(EStat.AP) > 0 && !isRestricted(ERestrictType.CannotAct)
    }

    /**
     * Linear search by name; the first match wins and a null name gives null.
     */
    fun findSkill(name: String?): Ability? {
        if (name == null) return null
        for (skill in abilities) {
            if (skill.name == name) {
                return skill
            }
        }
        return null
    }

    /**
     * Creates the list on first use.
     */
    fun addEquipAbility(ability: Ability) {
        if (equipAbilities == null) {
            equipAbilities = GdxArray()
        }
        equipAbilities!!.add(ability)
    }

    fun removeEquipAbility(ability: Ability) {
        equipAbilities?.removeValue(ability, true)
    }

    /**
     * Charges learned abilities, the equip abilities of the alternate off-hand and main-hand
     * items, the other equipment abilities and the class skill; amountRatio is passed through
     * unchanged and defaults to -1.
     */
    fun chargeSkills(amountRatio: Int = -1) {
        for (skill in abilities) {
            skill.chargeSkill(this, amountRatio)
        }

        if (this.inventory != null) {
            val alt = this.inventory!!.altOff
            val altItem = alt?.itemModel

            if (altItem?.equipAbility != null) {
                altItem.equipAbility!!.chargeSkill(this, amountRatio)
            }
        }
        if (this.inventory != null) {
            val alt = this.inventory!!.altMain
            val altItem = alt?.itemModel

            if (altItem?.equipAbility != null) {
                altItem.equipAbility!!.chargeSkill(this, amountRatio)
            }
        }
        if (equipAbilities != null) {
            for (ability in equipAbilities!!) {
                ability.chargeSkill(this, amountRatio)
            }
        }
        if (this.inventory != null) {
            val classSkillSlot = this.inventory!!.classSkillSlot
            classSkillSlot?.ability?.chargeSkill(this, amountRatio)
        }
    }

    /**
     * Etc-school skills and skills with schoolLevel 0 or less always pass. Otherwise the matching
     * school level stat must reach schoolLevel, so schoolLevel 3 in HolyMagic needs HOLY_MAG_LVL
     * of at least 3. Schools not listed below are checked against ELT_MAG_LVL.
     */
    fun satisfiesSchoolRequirement(info: SkillInfo): Boolean {
        val schoolLevel = info.schoolLevel
        val schoolOfEAbility = info.school
        val needLevel: Boolean
        val statOfCharLevel: EStat
        if (schoolOfEAbility == SchoolOfAbility.Etc || schoolLevel <= 0) {
            return true
        }
        statOfCharLevel = when (schoolOfEAbility) {
            SchoolOfAbility.ElementalMagic -> EStat.ELT_MAG_LVL
            SchoolOfAbility.NatureMagic -> EStat.NATURE_MAG_LVL
            SchoolOfAbility.HolyMagic -> EStat.HOLY_MAG_LVL
            SchoolOfAbility.DarkMagic -> EStat.DARK_MAG_LVL
            SchoolOfAbility.MeleeCombat -> EStat.MELEE_COMBAT_LVL
            SchoolOfAbility.RangedCombat -> EStat.RANGED_COMBAT_LVL
            SchoolOfAbility.ShadowArts -> EStat.SHADOW_ARTS_LVL
            SchoolOfAbility.Survival -> EStat.SURVIVAL_LVL
            SchoolOfAbility.Engineering -> EStat.ENGINEERING_LVL
            SchoolOfAbility.Warding -> EStat.WARDING_LVL
            else -> EStat.ELT_MAG_LVL
        }

        needLevel = get(statOfCharLevel) >= schoolLevel
        return needLevel
    }

    /**
     * Unknown skills are learnable, and a known one only when upgrading is allowed and possible;
     * the search goes through the inventory's skills.
     */
    fun isLearnable(name: String, upgradeIfExist: Boolean = false): Boolean {
        val learnedSkill = inventory?.findSkill(name)
        return if (learnedSkill == null) {
            true
        } else upgradeIfExist && learnedSkill.isUpgradable()
    }

    /**
     * Removes the first ability with that name from its slot and from the list, and logs it.
     */
    fun removeSkill(name: String) {
        val skill = abilities.firstOrNull { it.name == name }
        if (skill != null) {
            inventory?.removeSkillFromSlot(skill)
            abilities.removeValue(skill, true)
            LogManager.addLog(LogManager.ELogType.LOG_SkillRemoved, this, skill)
        }
    }

    /**
     * Resets the skill's base level to 0 and drops it from slot and list only if it then reports
     * isObsolete; returns true whenever the level was reset.
     */
    fun removeSkill(skill: Ability): Boolean {
        val found = abilities.firstOrNull { it == skill }
        if (found != null && skill.baseLevel > 0) {
            found.baseLevel = 0
            if (found.isObsolete) {
                inventory?.removeSkillFromSlot(found)
                abilities.removeValue(found, true)
                LogManager.addLog(LogManager.ELogType.LOG_SkillRemoved, this, found)
            }
            return true
        }
        return false
    }

    /**
     * Resolves the name through assets and learns the skill at level 1; an unknown name shows
     * skill_not_exist_message instead.
     */
    fun learnSkill(
        name: String,
        equipIfPossible: Boolean = true,
        showInfo: Boolean = true,
        upgradeIfExist: Boolean = false
    ) {
        val ability = Global.assets.getAbilityInfo(name)
        if (ability != null) {
            learnSkill(ability, 1, equipIfPossible, showInfo, upgradeIfExist)
        } else {
            MessageManager.showBigMessage(
                I18NManager.getBundle("skill_not_exist_message", name)
            )
        }
    }

    /**
     * Learns the given instance. An already learned skill not tied to an item is handled in place:
     * setMax raises its base level to the new one, upgradeIfExist upgrades it once, and otherwise
     * it reports already learned and returns true.
     */
    fun learnSkill(
        ability: Ability,
        equipIfPossible: Boolean = false,
        showInfo: Boolean = true,
        upgradeIfExist: Boolean = false,
        setMax: Boolean = false
    ): Boolean {
        val learnedSkill = findSkill(ability.info.name)
        val model = learnedSkill?.ownerItem
        // A skill owned by an item is not treated as learned, so a new copy is added below.
        if (learnedSkill != null && model == null) {
            if (setMax) {
                if (ability.baseLevel > learnedSkill.baseLevel) {
                    learnedSkill.baseLevel = ability.baseLevel
                    if (equipIfPossible && inventory?.equipAbilityIfPossible(learnedSkill, showInfo) == false) {
                        if (showInfo) {
                            MessageManager.showBigMessage(
                                I18NManager.getBundle("equip_before_use_skill_message"),
                                3f
                            )
                        }
                    }
                    return true
                }
                return false
            } else if (upgradeIfExist) {
                if (learnedSkill.isUpgradable()) {
                    learnedSkill.upgrade(unit = this)
                    if (showInfo) {
                        MessageManager.showBigMessage(
                            I18NManager.getBundle("skill_upgraded_message"),
                            1.5f,
                            MessageManager.EMessagePosition.Middle,
                            MessageManager.EMessageType.Positive
                        )
                    }
                    return true
                } else {
                    if (showInfo) {
                        MessageManager.showBigMessage(
                            I18NManager.getBundle("not_upgradable_message"),
                            1.5f
                        )
                    }
                    return false
                }
            } else {
                if (showInfo) {
                    MessageManager.showBigMessage(
                        I18NManager.getBundle("already_learned_message"),
                        1.5f
                    )
                }
                return true
            }
        }

        var slot: Slot? = null
        // The slot holding the owning item is emptied during the add and refilled with the same
        // item at the end.
        if (model != null) {
            slot = inventory?.findSlotEquipping(model)
            slot?.itemModel = null
        }

        // Perks see the ability before it joins the list and is charged.
        perks?.forEach { perk -> perk.onSkillAdded(ability) }
        abilities.add(ability)
        ability.chargeSkill(this)

        // Skills marked needToDisplay also get a SkillShowPerk, added without a log entry.
        if (ability.info.needToDisplay) addPerk(SkillShowPerk(ability), false)
        LogManager.addLog(LogManager.ELogType.LOG_LearnSkill, this, ability)

        if (showInfo) {
            MessageManager.showBigMessage(
                I18NManager.getBundle("learned_skill_message", ability.getNameToShow()),
                1.5f,
                MessageManager.EMessagePosition.Middle,
                MessageManager.EMessageType.Positive
            )
        }

        // A failed equip only shows a hint; the skill stays learned and true is returned.
        if (equipIfPossible && inventory?.equipAbilityIfPossible(ability, showInfo) == false) {
            if (showInfo) {
                MessageManager.showBigMessage(
                    I18NManager.getBundle("equip_before_use_skill_message"),
                    3f
                )
            }
        }

        slot?.itemModel = model
        return true
    }

    /**
     * For a known, non-item skill, level 1 or setMax false means upgrading up to level times when
     * upgradeIfExist is set, and refusing otherwise. Any other case sets the base level when it is
     * higher. Example: known at 2 and asked for 4 with setMax, the base level becomes 4; asked for
     * 2, it reports already learned and returns false. An unknown skill is created at the given
     * level.
     */
    fun learnSkill(
        info: SkillInfo,
        level: Int = 1,
        equipIfPossible: Boolean = false,
        showInfo: Boolean = true,
        upgradeIfExist: Boolean = false,
        setMax: Boolean = true
    ): Boolean {
        val learnedSkill = findSkill(info.name)
        val model = learnedSkill?.ownerItem
        if (learnedSkill != null && model == null) {
            if (level == 1 || !setMax) {
                if (upgradeIfExist) {
                    var isNeedUpdate = false
                    // Stops at the first step that cannot upgrade; any upgrade done counts as
                    // success.
                    for (i in 0 until level) {
                        if (learnedSkill.isUpgradable()) {
                            learnedSkill.upgrade(unit = this)
                            isNeedUpdate = true
                        } else {
                            break
                        }
                    }
                    if (isNeedUpdate) {
                        if (showInfo) {
                            MessageManager.showBigMessage(
                                I18NManager.getBundle("skill_upgraded_message"),
                                1.5f,
                                MessageManager.EMessagePosition.Middle,
                                MessageManager.EMessageType.Positive
                            )
                        }
                        return true
                    } else {
                        if (showInfo) {
                            MessageManager.showBigMessage(
                                I18NManager.getBundle("not_upgradable_message"),
                                1.5f
                            )
                        }
                        return false
                    }
                } else {
                    if (showInfo) {
                        MessageManager.showBigMessage(
                            I18NManager.getBundle("already_learned_message"),
                            1.5f
                        )
                    }
                    return false
                }
            } else if (learnedSkill.baseLevel >= level) {
                if (showInfo) {
                    MessageManager.showBigMessage(
                        I18NManager.getBundle("already_learned_message"),
                        1.5f
                    )
                }
                return false
            }

            LogManager.addLog(LogManager.ELogType.LOG_UpgradeSkill, this, learnedSkill)
            learnedSkill.baseLevel = level
            if (showInfo) {
                MessageManager.showBigMessage(
                    I18NManager.getBundle("skill_upgraded_message"),
                    1.5f,
                    MessageManager.EMessagePosition.Middle,
                    MessageManager.EMessageType.Positive
                )
            }
        } else {
            var slot: Slot? = null
            if (model != null) {
                slot = inventory?.findSlotEquipping(model)
                slot?.itemModel = null
            }
            val newSkill = Ability(info, level)
            perks?.forEach { perk -> perk.onSkillAdded(newSkill) }
            abilities.add(newSkill)
            newSkill.chargeSkill(this)

            if (newSkill.info.needToDisplay) addPerk(SkillShowPerk(newSkill), false)
            LogManager.addLog(LogManager.ELogType.LOG_LearnSkill, this, newSkill)

            if (showInfo) {
                MessageManager.showBigMessage(
                    I18NManager.getBundle("learned_skill_message", newSkill.getNameToShow()),
                    1.5f,
                    MessageManager.EMessagePosition.Middle,
                    MessageManager.EMessageType.Positive
                )
            }
            if (equipIfPossible && inventory?.equipAbilityIfPossible(newSkill, showInfo) == false) {
                if (showInfo) {
                    MessageManager.showBigMessage(
                        I18NManager.getBundle("equip_before_use_skill_message"),
                        3f
                    )
                }
            }
            slot?.itemModel = model
        }
        return true
    }

    constructor() : this(-1, -1, -1.0f, 1.0f)

    /**
     * Parses the constraint into info and level; on success the constraint is removed from
     * learnableAbilities by identity so it is not picked again.
     */
    fun learnSkill(abConstraint: UnitTemplate.AbilityConstraint, equipIfPossible:Boolean = false, showInfo:Boolean = false, upgradeIfExist:Boolean = false): Boolean {
        val (abilityInfo, quality, ability, level) = abConstraint.parseInfo();
        if(abilityInfo != null && learnSkill(abilityInfo, level, equipIfPossible, showInfo, upgradeIfExist, abConstraint.setMax)) {
            learnableAbilities.removeValue(abConstraint, true);
            return true;
        }
        return false;
    };

    /**
     * Like the overload above, but the caller supplies the info and only the level comes from the
     * constraint.
     */
    fun learnSkill(abInfo: SkillInfo, abConstraint: UnitTemplate.AbilityConstraint, equipIfPossible:Boolean = false, showInfo:Boolean = false, upgradeIfExist:Boolean = false): Boolean {
        val (abilityInfo, quality, ability, level) = abConstraint.parseInfo();
        if(learnSkill(abInfo, level, equipIfPossible, showInfo, upgradeIfExist, abConstraint.setMax)) {
            learnableAbilities.removeValue(abConstraint, true);
            return true;
        }
        return false;
    }

    /**
     * Puts a new ability in the class skill slot instead of the abilities list and tells the
     * perks; always returns true.
     */
    fun setClassSkill(info: SkillInfo, level: Int = 1): Boolean {
        val newAbility = Ability(info, level);
        inventory?.classSkillSlot?.ability = newAbility
        perks?.forEach { it.onSkillAdded(newAbility) }
        return true;
    }

    /**
     * Moves the class skill out of its slot into the normal abilities with setMax, so it stays
     * after a class change; changeClass and levelUpAndPromote call this when the master or
     * promotion level is reached.
     */
    fun fixClassSkill() {
        val ability = inventory?.classSkillSlot?.ability
        if(ability != null) {
            inventory?.classSkillSlot?.ability = null
            learnSkill(ability, true, false, setMax = true);
        }
    }

    /**
     * The resource strategy filters first, then the skill strategy. DontUseSkill yields null, and so
     * does a missing inventory.
     */
    fun getActiveAbilities(shuffle: Boolean= true, includeBasicAttack: Boolean = true, ai: Boolean = false): List<Ability>? {
        var abilityList: List<Ability>? = inventory?.getActiveAbilities(shuffle, includeBasicAttack, ai)
        when(resourceStrategy) {
            EResourceStrategy.ReserveRage -> abilityList = abilityList?.filterNot { it.info.delayed }
            // ReserveRageAndMana also drops every ability with a mana cost above 0.
            EResourceStrategy.ReserveRageAndMana -> abilityList = abilityList?.filter { !it.info.delayed && it.info.manaCost <= 0 }
            else -> {
            }
        }
        when(skillStrategy) {
            ESkillStrategy.AttackOnly -> abilityList = abilityList?.filter { !it.info.abilityType.equalsAmong(EAbilityType.Buff, EAbilityType.Nerf, EAbilityType.Healing, EAbilityType.Summon, EAbilityType.Displace) }
            ESkillStrategy.MeleeOnly -> abilityList = abilityList?.filter { it.info.abilityType == EAbilityType.Melee }
            // Displacement skills reaching farther than one tile count as ranged.
            ESkillStrategy.RangedOnly -> abilityList = abilityList?.filter { it.info.abilityType == EAbilityType.Ranged || (it.info.abilityType == EAbilityType.Displace && it.maxRange() > 1) }
            ESkillStrategy.SupportOnly -> abilityList = abilityList?.filter { it.info.abilityType.equalsAmong(EAbilityType.Buff, EAbilityType.Nerf, EAbilityType.Healing, EAbilityType.Summon, EAbilityType.Displace) }
            ESkillStrategy.DontUseSkill ->  abilityList = null
            else -> {

            }
        }
        return abilityList;
    }

    fun getSlotAbilities(): List<Ability>? {
        return inventory?.getSlotAbilities();
    }

    /**
     * False when there is no move ability.
     */
    fun isMovable():Boolean {
        return moveAbility?.isAvailable(this) ?: false
    }

    /**
     * Before moving, isMovable is enough; once the unit has moved it also needs more than 1 AP
     * left.
     */
    fun isAIMovable(): Boolean {
        if (isMovable()) {
            if(!moved) return true
            else if(get(EStat.AP) > 1) return true
        }
        return false
    }

    /**
     * Template for a named character with a fixed class, race and description; createUnit prefers
     * its name, sex and controlled mode over class and race values.
     */
    class CharInfo(): UnitTemplate() {
        var className: String? = null
        var raceName: String? = null
        var charDescription: String? = null
        var level: Int = 0
        var levelVarients:HashMap<Int, UnitTemplate>? = null
    }

    /**
     * Looked up by name on every call; null without a name.
     */
    val charInfo: CharInfo?
        get() {
            return charInfoName?.let { Global.assets.charInfoMap[it] }
        }

    /**
     * These getters read the name fields on every call, so code that renames className, as
     * changeClass does, sees the new class at once.
     */
    val unitClass:UnitClass?
        get() {
            return className?.let { Global.assets.unitClassMap[it] }
        }

    val subClass:UnitClass?
        get() {
            return subClassName?.let { Global.assets.unitClassMap[it] }
        }

    val unitRace:Race?
        get() {
            return raceName?.let { Global.assets.unitRaceMap[it] }
        }

    /**
     * A null list gives false.
     */
    fun isInCategory(c: EUnitCategory?): Boolean = unitCategories?.contains(c)  == true

    val categories:java.util.ArrayList<com.jalnetor.game.model.EUnitCategory>?
        get() {
            return unitCategories
        }

    /**
     * Duplicates are ignored; a new category runs onCategoryAdded, which adds its stat perk,
     * skills, traits and learnables.
     */
    fun addCategory(c: EUnitCategory) {
        val categories = unitCategories ?: java.util.ArrayList<com.jalnetor.game.model.EUnitCategory>().apply { unitCategories = this }
        if (!categories.contains(c)) {
            categories.add(c)
            val category = Global.assets.unitCategoryMap[c]
            category?.onCategoryAdded(this)
        }
    }

    fun removeCategory(c: EUnitCategory) {
        if (unitCategories != null && unitCategories!!.contains(c)) {
            unitCategories!!.remove(c)
            val category = Global.assets.unitCategoryMap[c]
            category?.onCategoryRemoved(this)
        }
    }

    /**
     * Builds a string such as [Human][Humanoid] from localized names; empty when there is no list.
     */
    fun getCategoryString(): String {
        if (unitCategories == null) {
            return ""
        }
        var s = ""
        for (category in unitCategories!!) {
            s += "[" + I18NManager.getObjName(category.name) + "]"
        }
        return s
    }

    /**
     * Also registers the unit with the command manager as changed.
     */
    fun activateAndAddToCM() {
        activated = true
        Global.cm.modelsChanged.add(this)
    }

    open fun activate() {
        activated = true
    }

    /**
     * Explosive obstacles and devices are always activatable. Other units only in inspection mode,
     * and then only with a device or with a quest that is not an already visited hostile_filler;
     * an unvisited hostile_filler still counts.
     */
    override fun canBeActivated(): Boolean {
        val q = quest ?: party?.quest
        return !(
                (unitType != EUnitType.OBS_EXPLOSIVE &&
                        unitType != EUnitType.DEVICE)
                        && (Global.mc.metaState != Environment.EMetaState.Inspection
                        || (!(q != null && (q.questInfo?.name != "hostile_filler" || !q.visited))
                        && device == null))
                )
    }

    override val activationIconType: PathComputer.EIconType
        get() = if (unitType == EUnitType.CHAR) PathComputer.EIconType.Talk else PathComputer.EIconType.Operate

    /**
     * Needs the model's floor at dist1 exactly 1, and at most one height step between that floor's
     * top and this unit's bottom; steps 3 and 4 pass, 3 and 5 do not.
     */
    fun nearEnoughFloorToActivate(m: Model?): Boolean {
        val floor = m?.floor()
        return !(floor == null || dist1(floor) != 1 || abs(floor.topHeight.hStep - bottomHeight.hStep) > 1)
    }

    /**
     * Needs AP, and only unit content qualifies.
     */
    fun canActivate(content: Model?): Boolean {
        if(content != null && get(EStat.AP) > 0) {
            val model = content as? UnitModel;
            if(model != null) {
                return model.hasQuestOrOperatableDevice() && nearEnoughFloorToActivate(content);
            }
        }
        return false;
    }

    /**
     * A quest of its own or of its party, a device, the DEVICE type or an obstacle with an
     * activation skill each make the unit operable.
     */
    fun hasQuestOrOperatableDevice(): Boolean {
        val q = quest ?: party?.quest
        if((q != null || device != null || unitType == EUnitType.DEVICE
                        || (this is ObstacleModel && activationSkill != null))) {
            return true;
        }
        return false;
    }

    /**
     * Indexed value from UnitStat.
     */
    operator fun get(stat: EStat?): Int {
        return stats[stat];
    }

    /**
     * Value in context of an owner, target and ability; 0 when the unit lacks the stat.
     */
    fun get(stat:EStat,owner: Model?,target: Model?, ability: Ability?=null): Int {
        return stats.getStat(stat)?.value(owner, target, ability)?:0;
    }

    fun getStat(stat:EStat): Stat? {
        return stats.getStat(stat)
    }

    /**
     * Sets the value and recomputes it at once; a missing stat is ignored.
     */
    operator fun set(stat: EStat, value: Int) {
        stats.getStat(stat)?.let {
            it.set(value);
            it.computeStat();
        }
    }

    operator fun get(outfitType: UnitTemplate.Outfit.EOutfitType): UnitTemplate.Outfit? {
        return getOutfit(outfitType);
    }

    /**
     * MAXHP is recomputed before HP is filled from it, so the order matters; AP and arrow maxima
     * follow.
     */
    fun setStats() {
        stats.getStat(EStat.MAXHP)?.computeStat();
        stats.getStat(EStat.HP)?.set(get(EStat.MAXHP));
        stats.getStat(EStat.MAXAP)?.computeStat();
        stats.getStat(EStat.MaxArrows)?.computeStat();
    }

    operator fun get(slotPos: UnitInventory.EInventorySlots): com.jalnetor.game.model.items.ItemModel? {
        return inventory?.get(slotPos)
    }

    val isWieldingMeleeMainWeapon: Boolean
        get() = this[UnitInventory.EInventorySlots.GEAR_MAIN_HAND]?.isMeleeWeapon ?: false

    val isWieldingMeleeOffWeapon: Boolean
        get() = this[UnitInventory.EInventorySlots.GEAR_OFF_HAND]?.isMeleeWeapon ?: false

    val isWieldingRangedMainWeapon: Boolean
        get() = this[UnitInventory.EInventorySlots.GEAR_MAIN_HAND]?.isRangedWeapon ?: false

    val isWieldingRangedOffWeapon: Boolean
        get() = this[UnitInventory.EInventorySlots.GEAR_OFF_HAND]?.isRangedWeapon ?: false

    // endregion
    /**
     * Returns the direction of the given coord relative to where the
     * Unit is facing. Example: Forward.
     */
    fun getRelativeDirection(coord: Coord): EUnitRelativeDirection {
        val priDir = coord.minus(this.coord).toModelDir()
        // Direction values run 0 to 3 and adding 4 keeps the remainder non-negative; facing 1 with
        // the target at 0 gives (1 - 0 + 4) % 4 = 1, Right.
        val offset = (modelDir.v - priDir.v + 4) % 4
        return when (offset) {
            0 -> EUnitRelativeDirection.Forward
            1 -> EUnitRelativeDirection.Right
            2 -> EUnitRelativeDirection.Backward
            3 -> EUnitRelativeDirection.Left
            else -> throw Exception("Relative direction is Wrong!!!")
        }
    }

    /**
     * Preview only: corrupted rooms allow nothing. Otherwise maxAmount is capped by the victim's
     * own gold, or by its party's gold when it has none, and is 0 with neither; no victim returns
     * maxAmount. Example: max 50 against 20 gold gives 20.
     */
    fun getStealAmount(toSteal: UnitModel?, maxAmount: Int): Int {
        if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED) {
            return 0
        }
        var stolenGold = maxAmount
        if (toSteal != null) {
            if (toSteal.gold > 0) {
                stolenGold = min(stolenGold, toSteal.gold)
            } else {
                if (toSteal.party != null) {
                    stolenGold = min(stolenGold, toSteal.party!!.gold)
                } else {
                    stolenGold = 0
                }
            }
        }
        return stolenGold
    }

    /**
     * Same rule as getStealAmount, but the gold is taken from the victim or its party and added to
     * this unit's party; a null maxAmount steals nothing.
     */
    fun stealGold(toSteal: UnitModel, maxAmount: Int?): Int {
        var stolenGold = 0
        if (maxAmount != null) {
            if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED) {
                return 0
            }
            if (toSteal.gold > 0) {
                stolenGold = min(maxAmount, toSteal.gold)
                toSteal.gold -= stolenGold
            } else {
                if (toSteal.party != null) {
                    stolenGold = min(maxAmount, toSteal.party!!.gold)
                    toSteal.party!!.gold -= stolenGold
                }
            }
            party?.let { it.gold += stolenGold }
        }
        return stolenGold
    }

    /**
     * Takes the item out of the named slot and returns it; null when the slot is missing or empty.
     */
    fun stealItem(toSteal: String?): ItemModel? {
        var item: ItemModel? = null
        if (toSteal != null) {
            val itemSlot = inventory?.getSlot(toSteal)
            if (itemSlot != null) {
                item = itemSlot.itemModel
                itemSlot.itemModel = null
            }
        }
        return item
    }

    fun getBreakableSlot(toBreak: String?): Slot? {
        if (toBreak != null) {
            val itemSlot = inventory?.getSlot(toBreak)
            if (itemSlot != null && itemSlot.itemModel != null) {
                return itemSlot
            }
        }
        return null
    }

    /**
     * Empties the slot and takes the item off the room.
     */
    fun breakItem(toBreak: String?): Boolean {
        val itemSlot = getBreakableSlot(toBreak)
        if (itemSlot != null) {
            val item = itemSlot.itemModel
            if (item != null) {
                itemSlot.itemModel = null
                item.onRoom = false
                item.matchView()
            }
        }
        return false
    }

    override fun showMessage(str: String, delay: Float, color: Color) {
        (view as? UnitView)?.showMessage(str, delay, color)
    }

    fun setStaticMessage(str: String?, color: Color = Color.WHITE) {
        (view as? UnitView)?.setStaticMessage(str, color)
    }

    fun removeStaticMessage() {
        (view as? UnitView)?.removeStaticMessage()
    }

    // HP and AP methods
    // ++++++++++++++++++++++++++++++++Health - HP++++++++++++++++++++++++++++++++
    fun setHP(amount: Int) {
        // Amounts of 0 or less are ignored, so this never kills.
        if (amount > 0) {
            stats.currHP = amount
        }
    }

    /**
     * Unlike setHP, this clamps at 1, so 0 leaves the unit at 1 HP.
     */
    fun setHPAbsolute(amount: Int) {
        stats.currHP = max(1, amount)
    }

    /**
     * Truncates: MAXHP 45 at 0.5 gives 22, and a result of 0 is ignored by setHP.
     */
    fun setHPRatio(ratio: Float) {
        setHP((get(EStat.MAXHP) * ratio).toInt())
    }

    fun hpRatio(): Double {
        return stats.hpRatio()
    }

    fun hpPercent(): Int {
        return stats.hpPercent()
    }

    /**
     * Shows and logs the requested amount, then caps HP at MAXHP.
     */
    fun heal(amount: Int) {
        if (amount > 0) {
            val predicate = I18NManager.getBundle("heal") + ": " + amount
            val color = Color.GREEN

            showMessage(predicate, color = color)
            LogManager.addLog(LogManager.ELogType.LOG_Healed, this, amount)

            stats.currHP = min(get(EStat.MAXHP), stats.currHP + amount)
        }
    }

    /**
     * Full heal with no message or log.
     */
    open fun heal() {
        stats.currHP = get(EStat.MAXHP)
    }

    /**
     * For example 25 percent of MAXHP 80 heals 20.
     */
    fun healPercent(percent: Int) {
        healRatio(percent.toFloat() * 0.01f)
    }

    fun healRatio(ratio: Float) {
        heal((get(EStat.MAXHP) * ratio).toInt())
    }

    /**
     * Heals the larger of a flat amount and a MAXHP share: 10 against 0.2 of 80 heals 16.
     */
    fun heal(amount: Int, ratio: Float) {
        heal(max(amount, (get(EStat.MAXHP) * ratio).toInt()))
    }

    /**
     * Characters take no damage while Global.noDamage is on; this method only lowers HP and does
     * not check for death.
     */
    open fun damage(amount: Int) {
        if (unitType == EUnitType.CHAR && Global.noDamage) return
        LogManager.addLog(LogManager.ELogType.LOG_Damaged, this, amount)
        stats.currHP -= amount
    }

    /**
     * Integer math: 7 percent of 90 is 6.
     */
    fun damagePercent(percent: Int) {
        damage(stats.get(EStat.MAXHP) * percent / 100)
    }

    fun decreaseAP(amount: Int = 1) {
        stats.currAP -= amount
    }

    fun increaseAP(amount: Int = 1) {
        stats.currAP += amount
    }

    /**
     * Defaults to a full refill.
     */
    fun setAP(amount: Int = get(EStat.MAXAP)) {
        stats.currAP = amount
    }

    fun getAP(): Int {
        return stats.currAP
    }

    open fun getHP(): Int {
        return stats.currHP
    }

    //+++++++++++++++++++++++++++++Shoot - Arrow+++++++++++++++++++++++++++++++++++
    fun getArrows(): Int {
        return stats.currArrows
    }

    fun setArrows(amount: Int) {
        stats.currArrows = amount
    }

    fun decreaseArrow(amount: Int = 1) {
        stats.currArrows -= amount
    }

    fun addArrow(amount: Int) {
        stats.currArrows += amount
    }

    //+++++++++++++++++++++++++++++Status : Dead +++++++++++++++++++++++++++++++++++

    fun replace(toReplace: UnitModel): Boolean {
        // Swaps this unit for another on the same floor: party membership, room placement, full AP
        // for the replacement and selection. A dead replacement fails, and state becomes NOTACTIVE
        // even when the unit has no floor and false is returned.
        if (toReplace.isDead)
            return false

        val floor = floor()
        val party = this.party
        state = EUnitState.NOTACTIVE

        if (floor != null) {
            if (party != null) {
                party.exchangeMember(this, toReplace)
            }

            removeFromRoom()
            onRoom = false
            Global.cm.modelsAnimRunning.remove(this)
            matchView()
            Global.mc.currentRoom?.setUnit(toReplace, floor)
            toReplace.setAP(toReplace.get(EStat.MAXAP))

            if (InputManager.inGame)
                toReplace.matchView()
            if (Global.mc.selectedModel == this)
                Global.mc.selectedModel = toReplace

            return true
        }

        return false
    }

    /**
     * Reverses a transformation: the summoner takes this unit's party place and becomes ACTIVE,
     * and goes back on the room only when this unit died or was its floor's content. setRelativeHP
     * carries the HP ratio and AP over; 30 of 60 HP onto a summoner with MAXHP 100 gives 50.
     */
    fun restoreOriginal(setRelativeHP: Boolean = false) {
        val summoner = summoner
        val party = party

        if (summoner == null) return
        if (party != null) {
            party.exchangeMember(this, summoner)
        }

        summoner.state = EUnitState.ACTIVE

        val floor = floor()
        // Must be read before removeFromRoom changes the floor's content.
        val wasCenter = (floor?.content == this)
        removeFromRoom()
        onRoom = false
        Global.cm.modelsAnimRunning.remove(this)
        matchView()
        if (floor != null && (isDead || wasCenter)) {
            // The first empty floor around the old spot, or null when none is found.
            var newFloor = Global.mc.currentRoom?.getEmptyFloorsFrom(floor.xx, floor.yy)?.getOrNull(0)
            Global.mc.currentRoom?.setUnit(summoner, newFloor)
            if (setRelativeHP) {
                summoner.setHPAbsolute(get(EStat.HP) * summoner.get(EStat.MAXHP) / get(EStat.MAXHP))
                summoner.setAP(get(EStat.AP).coerceIn(0, summoner.get(EStat.MAXAP)))
            }

            summoner.matchView()
        }
        if (Global.mc.selectedModel == this)
            Global.mc.selectedModel = summoner
    }

    /**
     * True as soon as destinedToDie is set, before the death command has run.
     */
    val isDead: Boolean
        get() = (state == EUnitState.DEAD || destinedToDie)

    fun markToDeath() {
        destinedToDie = true
    }

    /**
     * Only the perk named ReIncarnation is asked.
     */
    fun isRevivableOnTheNextTurn(): Boolean {
        perks?.forEach {
            if (it.name == "ReIncarnation" && it.isRevivableOnTheNextTurn()) {
                return true
            }
        }
        return false
    }

    /**
     * Sets HP to 0, marks the death and runs CDead now, passing on whether to run the dead ability
     * and leave a corpse.
     */
    fun kill(runDeadAbility: Boolean = true, setCorpse: Boolean = true, log: Boolean = true) {
        stats.currHP = 0
        markToDeath()
        Global.cm.runCommands(CDead(this, null, runDeadAbility, setCorpse).apply { this.log = log })
    }

    /**
     * Queues CDead after the running commands, always with the dead ability and a corpse.
     */
    fun killAfter() {
        stats.currHP = 0
        markToDeath()
        Global.cm.runAfter(CDead(this, null, true, true))
    }

    fun getWeaponUse(info: StatChangeInfo): ItemModel? {
        return when (info.amountType) {
            AbilityInfoStatChangeInfo.EAmountType.MainWeapon -> {
                inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
            }
            AbilityInfoStatChangeInfo.EAmountType.OffWeapon -> {
                inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
            }
            else -> {
                null
            }
        }

    }

    /**
     * The isDead guard makes a repeated lethal hit do nothing. The first one leaves death's door,
     * counts a kill on a character's ability, marks the death, lets tall destructible obstacles
     * fall and queues CDead. Then each perk of the killer's weapon gets onKillWithWeapon when the
     * victim is a character.
     */
    fun prepareAndApplyDead(info: StatChangeInfo?, model: Model?, targetData: TargetData? = Global.cm.currentTargetData, ability: Ability? = Global.cm.currentTargetData?.ability) {
        if (!isDead) {
            var ability = ability
            // Falls back to the ability of the target data.
            if (ability == null)
                ability = targetData?.ability
            deathsDoor = false

            if (unitType == EUnitType.CHAR && ability != null) {
                ability.killed += 1
            }
            markToDeath()
            // Unholy units killed by holy damage leave no corpse
            val restorable = !(this.isInCategory(EUnitCategory.Unholy) && info?.dmgType == EDmgType.Holy)
            // Only OBS_DEST units more than 2 height steps tall fall, and only when a source model
            // gives the direction.
            if (unitType == EUnitType.OBS_DEST && modelHeight.hStep > 2 && model != null) {
                Global.cm.addDerivedCommand(CObjFall(this, model, model.dirTo(this)))
            }
            Global.cm.runAfter(CDead(this, model, true, restorable, info, targetData))
            val killer = model?.unit()
            if (killer != null && info != null) {
                killer.getWeaponUse(info)?.equipPerks?.forEach { perk ->
                    val targets = targetData?.targetList?.filter { it.isTarget && it.model.content != null }?.map { it.model }
                    val target = CustomPerk.PerkInfo.ETarget.Target
                    if (unitType == EUnitType.CHAR) {
                        perk.onKillWithWeapon(killer, this, info, targets)
                    }
                }
            }
        }
    }

    /**
     * Kills each summon of this unit flagged to die with it, iterating the begin() snapshot so
     * kill may change the member list.
     */
    fun killSummons() {
        party?.members?.let { members ->
            for (member in members.begin()) {
                if (member != null && member.summonedType == ESummonType.Summon && member.dieWhenSummonerIsDead && member.summoner == this)
                    member.kill()
            }
            members.end()
        }
    }

    /**
     * Uses one endurance charge: while ENDURE is below MAX_ENDURE it rises by 1 and true is
     * returned. With MAX_ENDURE 2 the first two calls succeed and the third fails; missing stats
     * give false.
     */
    fun tryToEndure(): Boolean {
        val maxEndure = getStat(EStat.MAX_ENDURE)
        val endure = getStat(EStat.ENDURE)

        when {
            maxEndure == null || endure == null -> return false
            maxEndure.value() > endure.value() -> {
                endure.addBaseStat(1)
                return true
            }
            else -> return false
        }
    }

    fun applyKill(
        room: Room?,
        runDeadAbility: Boolean,
        killer: Model?,
        setCorpse: Boolean
    ): CorpseModel? {
        //시체 위치를 정한다. 움직일수 있는 객체(시체, 혹은 NPC)의 위치는 따로 정한다.=> getFloorToGetCorpse
        var floor: FloorModel? = null
        // Carries out a death in this order: the corpse floor is chosen while the unit is still on
        // the room, the state becomes DEAD, own perks and living allies are told, summons die and
        // onDead runs. The unit then leaves the room and loses its temporary perks and markers,
        // and the corpse is built last. Returns the corpse, or null when none is left.
        if (room != null) floor = room.getFloorToGetCorpse(xx, yy, this)
        stats.currHP = 0 //죽기 전에 Hp를 0으로 한다.
        stateBefore = state
        state = EUnitState.DEAD
        currAnim = EAnim.DEAD //Dead Animation
        // Death's-door endurance does not carry over to a revival.
        getStat(EStat.ENDURE)?.set(0)
        perks?.let{
            it.begin().forEach {p->
                p?.onDead()
            }
            it.end()
        }
        party?.let{ party->
            party.members?.let{ partyMembers->
                partyMembers.begin().forEach{ member->
                    if (member != null) {
                        // Only other allies in a non-ignored state get onAllyDead.
                        if(member!=this && !member.ignoreState()){
                            member.perks?.let { perks->
                                perks.begin().forEach { perk->
                                    perk?.onAllyDead()
                                }
                                perks.end()
                            }
                        }
                    }
                }
                partyMembers.end()
            }
        }
        //자신이 소환한 유닛들은 모두 파괴한다.
        killSummons()
        //onDead()는 개별 유닛들의 DeadAbility, 즉 죽을 때의 모션과 그 기능을 말한다.
        onDead(runDeadAbility, killer)

        room?.remove(this)
        //사망자들의 버프/디버프 구별 없이 폐기
        removeTemporalAndStatusEffectPerks()
        removeMarkers() // 유닛의 마커를 지우는 작업이다.

        val is_machine = isInCategory(EUnitCategory.Machinary)
        var corpseModel: CorpseModel? = null
        var can_remove = false
        //사망하면 시체를 남기지 않는 경우.
        if ((unitType != EUnitType.CHAR && !is_machine)
            || noCorpse || floor == null) {
            // Non-character units other than machines, noCorpse units and deaths without a corpse
            // floor leave nothing.
            corpseModel = null
        } else {
            corpseModel = CorpseModel(this)
            // Units with an UndeadRevive perk keep their corpse without a time limit.
            val is_undead = perks?.firstOrNull { it.name == "UndeadRevive" } != null
            // Machine, undead and player-member corpses stay without limit, except that player
            // corpses are timed like the rest when both CorpseTimeLimit and AllyCorpseVanish are
            // on.
            if(is_machine
                || (isPlayerMember() && (!Difficulty.has(Difficulty.EDifficultyElt.CorpseTimeLimit)
                || !Difficulty.has(Difficulty.EDifficultyElt.AllyCorpseVanish)) )|| is_undead) {
                //Ai아군은 바로 폐기하지 않도록 개선한다.
                //PC아군 혹은 머신들은 시체 폐기가 되지 않도록 개선.
            } else {
                //시체 유통기한을 난이도에 따라 부여한다.
                val amount_ = Difficulty.amount(Difficulty.EDifficultyElt.CorpseTimeLimit)
                // A time limit of 0 removes the corpse at once; a positive limit attaches a hidden
                // TimeLimit perk to the corpse item.
                if(amount_== 0) can_remove = true
                else {
                    val timelimit = TimeLimit(amount_)
                    timelimit.showEffect = false
                    timelimit.targetType = Perk.ETargetType.EItemTarget
                    corpseModel.addPerk(timelimit)
                }
            }
            val currRoom = Global.mc.currentRoom
            if (currRoom != null) {
                currRoom.setItem(corpseModel, floor)
            }
            Global.cm.modelsChanged.add(corpseModel)
            Global.cm.modelsChanged.add(this)
        }
        if (noCorpse) {
            onRoom = false
        }
        // setCorpse false or a zero time limit removes the new corpse through CRemove right away.
        if ((!setCorpse || can_remove) && corpseModel != null) {
            Global.cm.runCommand(CRemove(corpseModel!!))
        }
        // In inspection mode the dead unit leaves its party at once.
        if(Global.mc.metaState== Environment.EMetaState.Inspection) party?.removeMember(this)

        // Each death adds 20 rage to the dead unit's party.
        party?.let{ p->
            p.rage += 20
        }
        if (unitType == EUnitType.CHAR && killer != null) {
            (killer as? UnitModel)?.party
        }
        if(Global.mc.selectedModel == this) Global.mc.selectedModel = null
        return corpseModel
    }

    /**
     * Removes the unit without a death: it leaves the room, its perks get onDead, it leaves the
     * party and the view updates.
     */
    fun removeUnit(room: Room? = Global.mc.currentRoom){
        room?.remove(this)
        onRoom = false
        perks?.forEach {p ->
            p.onDead()
        }
        party?.removeMember(this)
        matchView()
    }

    /**
     * Turns the unit into a corpse without room, party or perk callbacks; the caller places the
     * returned CorpseModel.
     */
    fun createCorpse(): CorpseModel {
        stats.currHP = 0
        stateBefore = state
        state = EUnitState.DEAD
        removeTemporalAndStatusEffectPerks()
        currAnim = EAnim.DEAD
        return CorpseModel(this)
    }

    // 죽은 유닛을 IDLE 상태로 되돌리고 방에서 빼낸다.
    fun mummify() {
        // The state becomes DONE, not the saved stateBefore.
        if (isDead) {
            currAnim = EAnim.IDLE
            state = EUnitState.DONE
            destinedToDie = false
            (view as? UnitView)?.updateViewUnits()
            (view as? UnitView)?.setAnim(EAnim.IDLE)
            onRoom = false
        }
    }

    open fun revive(room: Room?, removeXP: Boolean = true) {
        //I_AM_DEAD인 경우에만 revive 가 작동된다.
        if (isDead) {
            // Characters lose their current EXP unless removeXP is false. The party leaves the
            // Defeated state and the old corpse is taken off the room. The unit goes to the first
            // empty floor next to its old spot, but is not placed on a Town, and its perks get
            // onRevive only when such a floor exists.
            if (unitType == EUnitType.CHAR && removeXP) {
                // remove XP
                set(EStat.EXP, 0)
            }
            //애니메이션은 IDLE로 한다.
            currAnim = EAnim.IDLE
            state = EUnitState.DONE

            //파티가 전멸한 상태였다면 다시 되살아난다.
            if (party?.partyState == Party.EPartyState.Defeated) party?.partyState = Party.EPartyState.Normal

            clearDeathInfo()
            destinedToDie = false
            corpse?.let{ corpse->
                corpse.removeFromRoom()
                corpse.matchView()
            }
            (view as? UnitView)?.updateViewUnits()
            // 부활장소를 선정
            var src: FloorModel? = null
            if (room != null) {
                val emptyFloorsFrom = room.getEmptyFloorsFrom(xx, yy, 1, false, true)
                src = emptyFloorsFrom.getOrNull(0)
                if (src != null) {
                    if (room !is Town) {
                        room.setUnit(this, src)
                    }
                    perks?.let { perks ->
                        perks.begin().forEach {p ->
                            p?.onRevive()
                        }
                        perks.end()
                    }
                }
            }
            // Logs the new floor, or the old coordinate when no floor was found.
            LogManager.addLog(LogManager.ELogType.LOG_Revive, this, src?.coord ?: coord)
        }
    }

    /**
     * Cooldowns tick every turn; units in a non-ignored state with MAXAP above 0 also refill AP
     * and arrows.
     */
    override fun onTurnInit() {
        super.onTurnInit()
        decreaseCoolingTimes()
        if (!ignoreState() && get(EStat.MAXAP) > 0) {
            setAP(get(EStat.MAXAP))
            setArrows(get(EStat.MaxArrows))
        }
    }

    /**
     * Units that take part become ACTIVE, refill AP and arrows and pick their basic weapon ability
     * again.
     */
    override fun onPhaseInit() {
        super.onPhaseInit()
        if (!ignoreState() && get(EStat.MAXAP) > 0) {
            state = EUnitState.ACTIVE // activate a unit
            setAP(get(EStat.MAXAP)) // init AP at the start of each phase.
            setArrows(get(EStat.MaxArrows))
            inventory?.setBasicWeaponAbility()
        }
    }

    /**
     * Advances each perk not marked for removal, both on the unit and on the items in its
     * inventory slots.
     */
    fun increasePerkPhases() {
        perks?.let { perks->
            perks.begin().forEach {perk ->
                if (perk?.toRemove == false) perk.increasePhase()
            }
            perks.end()
        }
        inventory?.let{ inventory->
            inventory.slots?.let{slots->
                slots.forEach{slot->
                    slot?.itemModel?.let{itemModel->
                        itemModel.perks?.forEach{perk->
                            if (perk.toRemove == false) perk.increasePhase()
                        }
                    }
                }
            }
        }
    }

    override fun onPhaseEnd() {
        super.onPhaseEnd()
    }

    /**
     * Ticks learned, equipment, basic attack, move and class skill abilities.
     */
    fun decreaseCoolingTimes() {
        for (ability in abilities) {
            ability.decreaseCoolingTime()
        }
        equipAbilities?.let{
            for(ab in it) ab.decreaseCoolingTime()
        }
        for(e in basicAttackAbilities) e.value.decreaseCoolingTime()
        moveAbility?.decreaseCoolingTime()
        inventory?.let{ inventory->
            inventory.classSkillSlot?.let{ classSkillSlot->
                classSkillSlot.ability?.decreaseCoolingTime()
            }
        }
    }

    fun onLevelUp() {
        //레벨업 메시지
        //현재 화면에 보이는 유닛에 대해서만 레벨업 표시를 한다.
            (view as? UnitView)?.let{unitView->
                if (unitView.isShown()) {
                    // A visible view always shows the image; the sound plays when showedLevelUp is
                    // false, otherwise a big message shows and the flag is reset.
                    unitView.showLevelUpImage()
                    if ((view as? UnitView)?.showedLevelUp == false) SoundManager.playSound("level_up.wav")
                    else {
                        MessageManager.showBigMessage(I18NManager.getBundle("level_up_message", nameToShow),
                            2.0f, MessageManager.EMessagePosition.Middle, MessageManager.EMessageType.Positive)
                        (view as? UnitView)?.showedLevelUp = false
                    }
                }
            }
        // One skill point per level, spent by learnLevelUpAbility or learnLevelUpStat.
        ++skillPoint

        addClassHistory()

        // Class growth and then race growth add to base stats before HP refills to the new MAXHP.
        unitClass?.addStatGrowths(this)
        unitRace?.addStatGrowths(this)
        stats.currHP = get(EStat.MAXHP) // 레벨업 시 체력을 모두 회복한다.
        if(!TutorialManager.isRunning) InGameTipManager.onLevelUp(this)
    }

    /**
     * Perks hear the battle result first, then the cooldowns are cleared.
     */
    fun onBattleEnd(win: Boolean) {
        perks?.let{ perks->
            perks.begin().forEach {perk ->
                perk?.onBattleEnd(win)
            }
            perks.end()
        }
        removeCoolingTimes() // 그리고, Coolingtime 등 전투와 관련한 정보를 지운다.
    }

    /**
     * Resets the cooldowns of learned and basic attack abilities.
     */
    fun removeCoolingTimes() {
        abilities?.let {abilities ->
            abilities.forEach {ability ->
                ability.removeCoolingState()
            }
        }
        basicAttackAbilities.forEach {entry ->
                entry.value.removeCoolingState()
        }
    }

    /**
     * If the unit has a skill point, raises one random upgradeable stat by one.
     * The skill point is used up only when decSkillPoint is true.
     */
    fun learnLevelUpStat(decSkillPoint : Boolean=true) {
        val lvl = get(EStat.LVL)
        if (skillPoint> 0) {
            if (decSkillPoint) --skillPoint
            // upgradeStat depends on unitRole, so a Sniper raises DEX or AGI.
            val stat_to_raise: EStat=upgradeStat.getRandom()
            getStat(stat_to_raise)?.let { eStat ->
                eStat.addBaseStat(1)
                eStat.computeStat()
            }
        }
    }

    /**
     * Basic entries are matched against LVL and class entries against CLASSLVL, each list tried in
     * shuffled order; a successful learn also removes the entry from learnableAbilities, and
     * upgradeIfExist is passed as true so known skills can rise.
     */
    fun learnLevelUpAbility() {
        //기본 스킬, 클래스 스킬 순으로 배울 수 있는 스킬을 찾고, 없으면 스텟을 올린다. 그 후 skillPoint를 1 줄인다.
        if (skillPoint > 0) {
            //가장 기본적인 ability 부터 잡는다.
            val lvl = get(EStat.LVL)
            // Randomizer.static shuffles, so the choice follows the shared random sequence.
            val listBasic = learnableAbilities.filter { !it.needClassLevel }.filter { it.isInLevel(lvl) }.shuffled(Randomizer.static)
            var learned = false
            for (ac in listBasic) {
                if (learnSkill(ac, false, false, true)) {
                    learned = true
                    break
                }
            }
            //기본 스킬을 못 배웠다면 클래스 스킬을 시도한다.
            if (!learned) {
                val classLvl = get(EStat.CLASSLVL)
                val listClass = learnableAbilities.filter { it.needClassLevel }.filter { it.isInLevel(classLvl) }.shuffled(Randomizer.static)
                for (ac in listClass) {
                    if (learnSkill(ac, false, false, true)) {
                        learned = true
                        break
                    }
                }
            }
            //어떤 스킬도 배움이 없다면 스텟을 업그레이드 수행한다.
            if (!learned) learnLevelUpStat(false)
            --skillPoint
        }
    }


    /**
     * Queues removal only for a unit still on the room and in a non-ignored state.
     */
    fun leaveRoom(room: Room?) {
            if (onRoom && !ignoreState()) {
                Global.cm.runAfter(CRemove(this))
            }
    }

    /**
     * Use the move ability to reach a door floor and leave the room.
     * If no door can be reached, show an effect and run a remove command.
     */
    fun findExitAndLeaveRoom(room: Room?) {
        if (!isDead) {
            if (onRoom && room == Global.mc.currentRoom) {
                if (!ignoreState()) {
                    moveAbility?.let {moveAbility->
                        val rangeList: List<ModelNode> = TargetComputer.computeInspectionRange(this, moveAbility)
                        // Only the first three door floors are tried; the first one inside the
                        // move range gets a move whose after-command is CRemove, and the method
                        // returns.
                        for(i in 0..2){
                            room?.doorFloors?.getOrNull(i)?.let { df->
                                if (rangeList.any{ it.model.coord == df.coord }) {
                                    val td = TargetData(moveAbility)
                                    td.caster = this
                                    td.rangeList = rangeList
                                    td.primaryTarget = df
                                    val afterCommands = ArrayList<Command>()
                                    afterCommands.add(CRemove(this))
                                    td.afterCommands = afterCommands
                                    Global.cm.runTargetData(td)
                                    return
                                }
                            }
                        }
                    }
                }
                // Reached when none of the first three doors is in range, when the unit is in an
                // ignored state or when it has no move ability.
                Global.cm.runCommands(
                    CShowEffect("dark_hit", this, null, Vector3(0f, 0f, 15f), 0f).apply {
                        setLight(80f, "P")
                        soundName = "dark_magic.wav"
                    },
                    CRemove(this)
                )
            } else {
                // A unit not on the current room is taken off without any effect.
                removeFromRoom()
                onRoom = false
                matchView()
            }
        }
    }

    /**
     * Reverses the state part of applyKill: IDLE animation, the saved state, and the unit put back
     * on its own coordinates.
     */
    fun undoDead(room: Room?) {
        currAnim = EAnim.IDLE
        state = stateBefore
        room?.setUnit(this, xx, yy, true)
    }

    fun setObstacle(){
        animNames[EAnim.IDLE] = "obstacle"
    }

    /**
     * In inspection mode the quest window opens for the unit's quest, else the party's. Then an
     * activatedPerk is given to the activator and this unit dies through CDead without its dead
     * ability; without one, the attached device handles the activation.
     */
    override fun onActivated(activator: UnitModel?) {
        if (Global.mc.metaState == Environment.EMetaState.Inspection) {
            if (quest != null) {
                Windows.questPresenter.questNode = quest!!
                Windows.questPresenter.open()
            } else if (party?.quest != null) {
                Windows.questPresenter.questNode = party?.quest
                Windows.questPresenter.open()
            }
        }
        if (activatedPerk != null) {
            markToDeath()
            Global.cm.run {
                Global.cm.runCommands(CAddPerk(activator, null, activatedPerk!!), CDead(this@UnitModel, activator, false, true))
            }
        } else {
            device?.onActivated(activator)
        }
    }

    /**
     * Only non-player units that are neither explosive nor devices drop; each pair rolls its odds,
     * so 0.25 drops a quarter of the time, and drops are queued on this unit's floor.
     */
    open fun throwDrops(currentDungeon: Dungeon) {
        if (party != Global.mc.playerParty && unitType != EUnitType.OBS_EXPLOSIVE && unitType != EUnitType.DEVICE) {
            drops?.forEach {
                if (Randomizer.static.isInRatio(it.odds)) {
                    Global.cm.afterCommandQueue.add(CItem(it.content, floor()!!.itemSlot, this).apply { isDropped = true })
                }
            }
        }
    }

    /**
     * Summons keep nothing to drop; for others each eaten item is queued onto the unit's floor and
     * the list is cleared.
     */
    fun throwItemAte() {
        if (summonedType != ESummonType.Summon) {
            tempInventory?.forEach {
                Global.cm.afterCommandQueue.add(CItem(CItem.EItemCommand.SET, this, it, floor()!!.itemSlot).apply { isDropped = true })
            }
            tempInventory?.clear()
        }
    }

    /**
     * Picks a random pair, takes one content from it and creates that item; null when any step
     * yields nothing.
     */
    fun getUnitDrop(): ItemModel? {
        return drops
            ?.getRandom()
            ?.pickOne()?.let {
                Global.assets.getItemTemplate(it)?.createItem()
            }
    }

    /**
     * Sorts the equipped slots with the comparator and drops the first one or two onto nearby
     * empty floors, matching the i-th slot to the i-th floor.
     */
    open fun dropMostExpensiveWeapons() {
        inventory?.run {
            val mostExpensiveWeapons = getEquippingSlots().sortedWith(DropMostExpensiveWeaponsComparator())
            // Half the time two weapons are tried, otherwise one.
            val numberOfTryingToDrop = if (Randomizer.static.isInRatio(0.5f)) 2 else 1
            val floors = Global.mc.currentRoom?.getEmptyFloorsFrom(xx, yy, numberOfTryingToDrop)

            for (i in 0 until numberOfTryingToDrop) {
                mostExpensiveWeapons.getOrNull(i)?.let {
                    Global.cm.runAfter(CItem(CItem.EItemCommand.SET, this@UnitModel, it, floors?.getOrNull(i)?.itemSlot).apply { isDropped = true })
                }
            }
        }
    }

    /**
     * Clears destinedToDie now that the death is real, empties a character's AP and drops eaten
     * items; with runDeadAbility the dead ability is queued as target data against a floor in its
     * range.
     */
    open fun onDead(runDeadAbility: Boolean, model: Model?) {
        destinedToDie = false
        if (unitType == EUnitType.CHAR) {
            stats.currAP = 0
        }
        throwItemAte()
        if (runDeadAbility) {
            deadAbility?.let { deadAbility ->
                val caster: Model = this
                val rangeList = TargetComputer.computeRange(caster, deadAbility)
                // A single floor in range is used directly, several pick one at random, and none
                // skips the dead ability.
                val targetFloor = if (rangeList.size == 1) {
                    rangeList[0].model.floor()
                } else if (rangeList.size > 1) {
                    rangeList.getRandom()!!.model.floor()
                } else null
                targetFloor?.let {
                    Global.cm.addTargetData(TargetData(deadAbility).also { targetData ->
                        targetData.caster = caster
                        targetData.rangeList = rangeList
                        targetData.primaryTarget = TargetComputer.getTargetCollied(targetData.caster!!, deadAbility, targetFloor, false, targetData)
                        val caster = targetData.caster as UnitModel
                        targetData.targetList = TargetComputer.computeSplash(caster, targetFloor, null, deadAbility)
                    })
                }
            }
        }
    }


    /**
     * Lets each perk react after the unit used an ability.
     */
    open fun onAbilityDone(targetData: TargetData) {
        perks?.let {
            for (i in 0 until it.size) {
                // the perk list may shrink while perks react
                if (it.size > i) {
                    it[i].onAbilityDone(targetData)
                }
            }
        }
    }

    /**
     * The first non-null answer from the perks in list order wins.
     */
    open fun getActivatedStatChangeInfo(info: StatChangeInfo?): StatChangeInfo? {
        perks?.let {
            for (i in 0 until it.size) {
                val statChangeInfo = it[i].getActivatedStatChangeInfo(info)
                if (statChangeInfo != null) {
                    return statChangeInfo
                }
            }
        }
        return null
    }

    /**
     * The first non-null region from the perks in list order wins.
     */
    open fun getActivatedRegion(info: StatChangeInfo?, showTrajectory: Boolean = false, activator: UnitModel?): List<ModelNode>? {
        perks?.let {
            for (i in 0 until it.size) {
                val statChange = it[i].getActivatedRegion(info)
                if (statChange != null) {
                    return statChange
                }
            }
        }
        return null
    }

    /**
     * Accepts only perks aimed at units and refuses indestructible obstacles; on success it
     * refreshes the party panel's perk info for player units and the trait table.
     */
    override fun addPerk(perk: Perk?, log: Boolean): Boolean {
        return if (perk?.targetType !== Perk.ETargetType.EUnitTarget || unitType == EUnitType.OBS_INDEST) {
            false
        } else {
            val add = super.addPerk(perk, log)
            if (add) {
                if (party == Global.mc.playerParty) {
                    PartyPanel.getPanel(this)?.let {
                        it.perkInfo?.update()
                    }
                }
                (view as? UnitView)?.ui?.updateTraitTable()
            }
            add
        }
    }

    /**
     * Chance-based add for status effects: a negative accuracy means 100, a perk sharing an AI
     * control type with an existing perk is resisted, and each status type then applies its own
     * roll and interactions.
     */
    override fun addPerk(perk: Perk?, baseAccuracy: Int): Boolean {
        if (perk == null) {
            return false
        }
        var canAdd: Boolean
        var mChance = baseAccuracy
        if (mChance < 0) {
            mChance = 100
        }
        // Only one perk per AI control type is allowed at a time.
        perk.aiControlTypes?.forEach { controlType ->

            perks?.let {
                if (it.any { other ->
                        other?.aiControlTypes?.contains(controlType) == true
                    }) {
                    showMessage(I18NManager.getBundle("resisted"))
                    return false
                }
            }
        }

        when (perk.statusEffectType) {
            // Freezing immunity blocks outright. A landed Frozen removes FrostBite; a landed
            // FrostBite on a unit without Frozen turns an existing FrostBite into Frozen, and is
            // refused when the unit is already Frozen.
            Perk.EStatusEffectType.Frozen -> {
                perks?.let {
                    if (it.firstOrNull { it is FreezingImmunity } != null) {
                        return false
                    }
                }

                canAdd = Randomizer.static.isInPercent(mChance, Perk.EStatusEffectType.Frozen.getName())
                if (!canAdd) {
                    showMessage(I18NManager.getBundle("resisted"))
                } else if (perk is Frozen) {
                    perks?.firstOrNull { other -> other is FrostBite }?.let(::removePerk)
                } else if (perk is FrostBite) {
                    if (perks?.firstOrNull { other -> other is Frozen } == null) {
                        perks?.firstOrNull { other -> other is FrostBite }?.let { frostBite ->
                            removePerk(frostBite)
                            // A second FrostBite becomes a Frozen with duration 2 instead of
                            // stacking.
                            return addPerk(Frozen().also { it.duration = 2 })
                        }
                    } else {
                        canAdd = false
                    }
                }
            }

            Perk.EStatusEffectType.Poisoned -> {
                // An existing Poisoned whose value is below the new one's is removed whatever the
                // roll gives.
                canAdd = Randomizer.static.isInPercent(mChance, bundle("poison"))
                (perks?.firstOrNull { it is Poisoned } as? Poisoned)?.let {
                    if (it.getValue() < ((perk as? Poisoned)?.getValue() ?: 0)) {
                        removePerk(it)
                    }
                }
            }
            Perk.EStatusEffectType.Nerf -> {
                // DEBUFF_RESIST scales the chance: accuracy 80 against resist 25 gives 80 * 0.75 =
                // 60.
                mChance = (mChance * ((100 - get(EStat.DEBUFF_RESIST)) * 0.01f)).toInt()
                canAdd = Randomizer.static.isInPercent(mChance, EAbilityType.Nerf.getName())
                if (!canAdd) {
                    showMessage(I18NManager.getBundle("resisted"))
                }
            }
            Perk.EStatusEffectType.Entangled -> {
                mChance = (mChance * ((100 - get(EStat.DEBUFF_RESIST)) * 0.01f)).toInt()
                canAdd = Randomizer.static.isInPercent(mChance, Perk.EStatusEffectType.Entangled.getName())
                if (!canAdd) {
                    showMessage(I18NManager.getBundle("resisted"))
                }
            }
            else -> {
                // Other types just roll the accuracy.
                canAdd = Randomizer.static.isInPercent(mChance, bundle("status_effect"))
            }
        }
        return if (canAdd) {
            addPerk(perk).also {
                if (it) {
                    (view as? UnitView)?.ui?.updateTraitTable()
                }
            }
        } else {
            false
        }
    }

    /**
     * The trait table is refreshed after every removal.
     */
    override fun removePerk(perk: Perk?, log: Boolean) {
        super.removePerk(perk, log)
        (view as? UnitView)?.ui?.updateTraitTable()
    }

    /**
     * Detaches each DifficultyTrait perk while iterating the begin() snapshot, so detaching during
     * the loop is allowed.
     */
    fun removeDifficultyPerk() {
        this.perks?.begin()?.forEach {
            if ((it as? Perk)?.perkType == Perk.EPerkType.DifficultyTrait) {
                it.dettach()
            }
        }
        perks?.end()
    }

    /**
     * Same as removeDifficultyPerk, for DungeonTrait perks.
     */
    fun removeDungeonPerk() {
        perks?.begin()?.forEach {
            if ((it as? Perk)?.perkType == Perk.EPerkType.DungeonTrait) {
                it.dettach()
            }
        }
        perks?.end()
    }

    fun feelDanger(floor: Model?) = (floor as? FloorModel)?.thinkDanger(this) == true

    // Cost of stepping onto the given floor for a walking unit
    fun floorWeight(model: Model?): Float {
        val floor = model as? FloorModel
        val floorUnitContent = model?.content
        // One plus a penalty, only for walking units on floors. Empty dangerous floors add 0.5
        // (0.3 aggressive), hostile units 5, obstacles 2 per HP, hostiles on dangerous floors 20
        // (10 aggressive) and allies 0.5. Water adds 0.25 and any perk on the floor 0.5; an empty
        // safe water floor costs 1.25.
        return 1f + if (model is FloorModel && moveType == EMoveType.Walk) {
            if (floorUnitContent == null) {
                if (feelDanger(floor)) {
                    if (strategy == EStrategy.Aggressive) {
                        0.3f
                    } else {
                        0.5f
                    }
                } else {
                    0f
                }
            } else {
                if (floorUnitContent !is UnitModel) 0f else {
                    if (!isAlly(floorUnitContent)) {
                        if (feelDanger(floor)) {
                            if (strategy == EStrategy.Aggressive) {
                                10f
                            } else {
                                20f
                            }
                        } else {
                            if (floorUnitContent is ObstacleModel) {
                                2f * floorUnitContent.hp
                            } else {
                                5f
                            }
                        }
                    } else {
                        0.5f
                    }
                }
            }.let {
                var weight = it
                if (model.waterTerrain is WaterTerrain) {
                    weight += 0.25f
                }
                if (model?.perks?.size ?: 0 > 0) {
                    weight += 0.5f
                }
                weight
            }
        } else 0f
    }

    /**
     * Sets NOTACTIVE and, when on a room, frees the floor and reports the position change, but
     * only if this unit is that floor's content.
     */
    fun setNotActive(){
        state = EUnitState.NOTACTIVE

		if(onRoom) {
            onRoom = false

            floor()?.let{
                if (it.content == this) {
                    it.content = null
                    positionChanged(it, null, Global.mc.currentRoom)
                }
            }
        }
    }


	/**
	 * No push by default.
	 */
	open val pushInfo: StatChangeInfo?
		get() = null


    open fun showRange() {

    }



	/**
	 * Obstacle data; createObstacle turns it into an ObstacleModel with its parts, perks and
	 * categories.
	 */
	open class ObsTemplate {
        lateinit var name: String
        var type = EUnitType.OBS_INDEST
        var modelHeight = 1f
        var categories : Array<EUnitCategory>? = null
            private set
        var vuName: String? = null
		var deadAbility : String? = null
        var vuNames: HashMap<String, String>? = null
            private set
		var price : Int?= null
        var vuSnowName: String? = null
        open var waterMaskName: String? = null
        /**
         * Up to 8 entries, each either a visual name or slash-separated tokens read by
         * createNearBottomDecoration.
         */
        var partNames : Array<String>? = null

        var drawRipple = false
        var traits: Array<String>? = null
            private set
        var n: Int? = null
        var hp: Int? = null
		var roll: Boolean? = null
        var upgradeInfo: Array<UpgradeObsInfo>? = null
        var leftR: Float? = null
            private set
        var rightR: Float? = null
            private set
        var frontR: Float? = null
            private set
        var backR: Float? = null
            private set
        var activationSkillName: String? = null
        var fallDamage: Int? = null
		var fallDamagePercent: Int? = null
		var colliedDamage: Int? = null
		var colliedDamagePercent: Int? = null
        var rooted = false
        var castType = ObstacleModel.ECastType.Facing
		var timeLimit: Int? = null
        var trapType: ObstacleModel.ETrapType? = null
        var limitNForRoom =  99999
        var artificial = false

        /**
         * Builds 8 sub-units, one per partNames entry. A plain name gives an indestructible
         * ObstacleModel child with that visual. A slash entry is split into tokens: a ModelDir
         * name sets direction, a number sets height and any other token sets the visual, so
         * EAST/2/pillar faces EAST with height 2 and visual pillar.
         */
        fun createNearBottomDecoration(parent: UnitModel): Array<UnitModel?>? {

            val partNames = partNames

            if (partNames != null) {
                // Always 8 entries; missing names stay null.
                val result = arrayOfNulls<UnitModel>(8)
                for (i in 0 until 8) {
                    val partName = partNames.getOrNull(i)

                    var unit: UnitModel? = null
                    if(partName != null){
                        if(partName.contains('/')){
                            var modelDir: ModelDir = ModelDir.EAST
                            var modelHeight = this@ObsTemplate.modelHeight
                            var vu: String = "empty"
                            var decoration : Boolean = false

                            partName.split('/').map{
                                it.trim()
                            }.forEach {
                                val enumDir = ModelDir.values().firstOrNull { m -> m.name == it }
                                val float = it.toFloatOrNull()

                                // DECO makes the part a DeviceModel decoration; it also reaches
                                // the visual branch below, and a later visual token replaces it.
                                if(it == "DECO")
                                    decoration = true

                                when{
                                    enumDir != null -> {
                                        modelDir = enumDir
                                    }
                                    float != null -> {
                                        modelHeight = float
                                    }
                                    else ->{
                                        vu = it
                                    }
                                }
                            }

                            if(decoration){
                                // The decoration gets only direction, height and its bottom
                                // visuals, without a parent link.
                                unit =  DeviceModel()
                                (unit as DeviceModel).unitType = EUnitType.OBS_INDEST
                                unit!!.modelDir = modelDir
                                unit!!.modelHeight = Height(modelHeight)
                                (unit as DeviceModel).bottomVUName = vu
                                (unit as DeviceModel).bottomNames[IDLE] = vu
                                (unit as DeviceModel).bottomNames[DEAD] = vu


                            }
                            else {
                                // Obstacle parts keep this obstacle as parent and use the empty
                                // water mask.
                                unit = ObstacleModel().apply {
                                    this.parent = parent

                                    this.waterMaskName = "empty"
                                }




                                unit!!.unitType = EUnitType.OBS_INDEST



                                unit!!.modelDir = modelDir
                                unit!!.modelHeight = Height(modelHeight)
                                unit!!.vuName = vu
                                unit!!.animNames[IDLE] = vu
                                unit!!.animNames[DEAD] = vu
                                unit!!.haveBlobShadow = false
                            }
                        }
                else {
                    unit = ObstacleModel().apply {
                        this.parent = parent

                    }

                    unit.unitType = EUnitType.OBS_INDEST



                    unit.vuName = partName
                    unit.animNames[IDLE] = partName
                    unit.animNames[DEAD] = partName

                    unit.waterMaskName = "empty"
                    unit.haveBlobShadow = false
                    unit.modelHeight = Height(modelHeight)
                }
                    }
                    result[i] = unit
                }

                return result
            } else {
                return null
            }
        }


        /**
         * Logging is paused while the obstacle is assembled, so trait and category adds leave no
         * entries. A single vuName sets IDLE and an empty DEAD look; otherwise vuNames fills each
         * named animation that is not yet set.
         */
        fun createObstacle(level: Int = 1): UnitModel? {
            return ObstacleModel().apply {
                LogManager.stopLogging()

                this@ObsTemplate.leftR?.let { leftR = it }

                 this@ObsTemplate.activationSkillName?.let{skillName ->
                     activationSkill = Ability(skillName)
                }

                this@ObsTemplate.rightR?.let { rightR = it }
                this@ObsTemplate.frontR?.let { frontR = it }
                this@ObsTemplate.backR?.let { backR = it }

                name = this@ObsTemplate.name
                val vuName = this@ObsTemplate.vuName
                if (vuName != null) {
                    animNames[IDLE] = vuName
                    animNames[DEAD] = "empty"
                } else {
                    this@ObsTemplate.vuNames?.let {
                        for(i in it){
                            // Keys must be exact EAnim names, since valueOf throws otherwise.
                            val animType = EAnim.valueOf(i.key)
                            if(animNames[animType] == null)
                                animNames[animType] = i.value
                        }
                    }
                }
                this@ObsTemplate.price?.let{
                    price = it
                }
                this@ObsTemplate.vuSnowName?.let{vuSnowName = it}
                // Obstacles without their own mask use obstacle_water_mask.
                waterMaskName = this@ObsTemplate.waterMaskName ?: "obstacle_water_mask"
                unitType = this@ObsTemplate.type
                modelHeight = Height(this@ObsTemplate.modelHeight)
                drawRipple = this@ObsTemplate.drawRipple

                this@ObsTemplate.deadAbility?.let{
                    // The dead ability is cast without its cast motion and without mana.
                    deadAbility = Ability(it, 1).apply{
						skipCastMotion = true
						manaFree = true
					}
                }

                // Each part receives the new obstacle as parent.
                parts = createNearBottomDecoration(this)


                if(this@ObsTemplate.rooted)
                    addPerk(Rooted(), false)

                this@ObsTemplate.timeLimit?.let {
                    addPerk(TimeLimit(it), false)
                }

                this@ObsTemplate.categories?.let{ it.forEach { addCategory(it) } }

                this@ObsTemplate.traits?.let {
                    for (traitStr in it) {
                        var trait = traitStr
                        var perkLevel: Int = 1
                        if (traitStr.contains('/')) {
                            val strs = traitStr.split('/')
                            trait = strs[0]
                            // A trait entry such as name/3 gives level 3, a non-numeric level
                            // falls back to 1, and plain names use the level argument.
                            perkLevel = strs[1].toIntOrNull() ?: 1
                        } else {
                            perkLevel = level
                        }

                        PerkGenerator.createPerk(trait, perkLevel)?.let {
                            this.addPerk(it, false)
                        }
                    }
                }

                this.castType = this@ObsTemplate.castType

                this@ObsTemplate.n?.let { n = it }
                // hp sets both current and maximum HP.
                this@ObsTemplate.hp?.let{
                    this.hp = it
                    maxHP = this@ObsTemplate.hp!!
                }
                this@ObsTemplate.roll?.let{roll = it}
                this@ObsTemplate.fallDamage?.let{fallDamage = it}
                this@ObsTemplate.fallDamage?.let{fallDamage = it}
	            this@ObsTemplate.fallDamagePercent?.let{fallDamagePercent = it}
	            this@ObsTemplate.colliedDamage?.let{colliedDamage = it}
	            this@ObsTemplate.colliedDamagePercent?.let{colliedDamagePercent = it}

                LogManager.resumeLogging()
            }
        }

        /**
         * Name with soul and gold costs for one upgrade option.
         */
        class UpgradeObsInfo{
            var name = ""
            var soulCost = 0
            var goldCost = 0
        }
    }

    /**
     * Race template adding base level, skins and possible outfits per sex.
     */
    class Race : UnitTemplate() {
        public var baseLevel = 1
        public var skins: Array<UnitTemplate.Outfit>? = null
        public var femaleSkins: Array<UnitTemplate.Outfit>? = null
        public var possibleOutfits: UnitTemplate.Outfits? = null
        public var possibleFemaleOutfits: UnitTemplate.Outfits? = null

        /**
         * Same race returns false. Otherwise it applies equip type and hide armor, swaps the race
         * stat perk, rebuilds appearance with class before race, replaces categories and traits,
         * adds skills from the class's race variant and the race, refreshes learnables, and sets
         * size and weight.
         */
        public fun changeRace(unit: UnitModel): Boolean {
            val currentRace = unit.unitRace
            val currentClassInfo = unit.unitClass

            if (currentRace == this) return false

            unit.raceName = name

            assignEquipType(unit)
            assignHideArmor(unit)
            currentClassInfo?.assignHideArmor(unit)

            currentRace?.removeRaceStatMods(unit)
            setRaceStatMods(unit)
            unit.slimeWalk = slimeWalk
            unit.noCorpse = noCorpse ?: false

            var size: EUnitSize? = null
            var template: UnitTemplate? = this
            unit.removeAppearance()

            currentClassInfo?.assignAppearanceRecursively(unit)

            assignAppearanceRecursively(unit)
            (unit.view as? UnitView)?.updateAnims()

            currentRace?.removeCategories(unit)
            currentRace?.removeTraits(unit)
            currentClassInfo?.getRaceVariant(this.name)?.assignSkillsAndTraitsRec(unit)
            assignSkillsAndTraitsRec(unit)
            currentRace?.removeLearnableAbilities(unit)
            unit.unitClass?.getRaceVariant(this.name)?.removeLearnableAbilities(unit)
            assignLearnableAbilities(unit)

            // the size comes from the nearest template in the parent chain that defines one
            while (template?.size == null && template?.parentName != null) {
                template = Global.assets.getUnitTemplate(template!!.parentName!!)
            }
            if (size ?: template?.size != null) {
                unit.size = template!!.size!!
            }

            if (unit.size == null) unit.size = EUnitSize.Medium

            unit.updateWeight()

            return true
        }

        /**
         * Detaches the race_<name> perk built by setRaceStatMods.
         */
        public fun removeRaceStatMods(unit: UnitModel) {
            val modName = "race_$name"
            var m = unit.perks?.firstOrNull { p -> p.name == modName }

            if (m != null) m.dettach()
        }

        /**
         * Sets model size, then for each stat takes the first base value on the parent chain,
         * enrolls it as an additive mod in one race_<name> perk and attaches it to the stat. The
         * perk is added and AI variables and move type follow; Human with STR 5 and a parent with
         * STR 3 gives +5.
         */
        public fun setRaceStatMods(unit: UnitModel) {
            setUnitSize(unit)

            val modName = "race_$name"
            val m = Perk()
            m.name = modName
            m.perkType = Perk.EPerkType.Class

            for (p in unit.stats.stats) {
                var template: UnitTemplate? = this
                while (template != null) {
                    val num = template!!.baseStats?.get(p.value.statType.name)

                    if (num != null) {
                        // When enrolling yields no mod, the walk goes on to the parent.
                        m.enrollMod(p.key.toString(), num, StatModifier.EModType.Add)
                        val mod = m.getMod(p.key.toString())
                        if (mod != null) {
                            p.value.addMod(mod, true)
                            break
                        }
                    }

                    if (template!!.parentName != null) {
                        template = Global.assets.getUnitTemplate(template!!.parentName!!)
                    } else {
                        template = null
                    }
                }
            }

            unit.addPerk(m, false)
            setAIVariables(unit)
            setMoveType(unit)
        }
    }

    /**
     * Category template; adding or removing it applies or reverts stats, skills, traits and
     * learnables, and for obstacles also collision and fall damage.
     */
    class UnitCategory : UnitTemplate() {
        public var colliedDamage: Int? = null
        public var colliedDamagePercent: Int? = null
        public var fallDamage: Int? = null
        public var fallDamagePercent: Int? = null

        public fun onCategoryAdded(unit: UnitModel) {
            setCategoryStatMods(unit)
            assignSkillsAndTraitsRec(unit)
            assignLearnableAbilities(unit)

            if (unit is ObstacleModel) {
                if (this.colliedDamage != null) {
                    unit.colliedDamage = colliedDamage!!
                }
                if (this.colliedDamagePercent != null) {
                    unit.colliedDamagePercent = colliedDamagePercent!!
                }
                if (this.fallDamage != null) {
                    unit.fallDamage = fallDamage!!
                }
                if (this.fallDamagePercent != null) {
                    unit.fallDamagePercent = fallDamagePercent!!
                }
            }
        }

        /**
         * Reverses the stat perk, learnables and traits.
         */
        public fun onCategoryRemoved(unit: UnitModel) {
            removeCategoryStatMods(unit)
            removeLearnableAbilities(unit)
            removeTraits(unit)
        }

        public fun removeCategoryStatMods(unit: UnitModel) {
            val modName = "category_$name"
            var m = unit.perks?.firstOrNull { p -> p.name == modName }

            if (m != null) m.dettach()
        }

        /**
         * Like setRaceStatMods, but stops at the first template that defines the stat even when no
         * mod results, and leaves size, AI and movement alone.
         */
        public fun setCategoryStatMods(unit: UnitModel) {
            val modName = "category_$name"
            val m = Perk()
            m.name = modName
            m.perkType = Perk.EPerkType.Class

            for (p in unit.stats.stats) {
                var template: UnitTemplate? = this
                while (template != null) {
                    val num = template!!.baseStats?.get(p.value.statType.name)

                    if (num != null) {
                        m.enrollMod(p.key.toString(), num, StatModifier.EModType.Add)
                        val mod = m.getMod(p.key.toString())
                        if (mod != null) {
                            p.value.addMod(mod, true)
                        }
                        break
                    }

                    if (template!!.parentName != null) {
                        template = Global.assets.getUnitTemplate(template!!.parentName!!)
                    } else {
                        template = null
                    }
                }
            }

            unit.addPerk(m, false)
        }
    }

    /**
     * Class template with race variants, promotion data and class change logic.
     */
    class UnitClass : UnitTemplate() {
        public enum class EClassType {
            NormalClass,
            EnemyClass,
            EtcClass
        }

        /**
         * Race used by parseUnitString when a class comes without a race.
         */
        public var raceName: String? = null
        /**
         * Per-race overrides of this class keyed by race name; getRaceVariant walks race parents
         * to find one.
         */
        public var raceVariants: HashMap<String, UnitTemplate>? = null
        /**
         * Added in that serializer version; older data keeps false.
         */
        @VersionFieldSerializer.Since(251231)
        public var unlocked = false

        public var baseLevel:Int = 1
        /**
         * changeClass moves the old class skill into the abilities once CLASSLVL reaches this.
         */
        public var masterLevel:Int = 4

        /**
         * Previous class in the promotion chain, followed by getClassHistory.
         */
        public var classBefore: String? = null
        public var classType = EClassType.NormalClass
        public override var possibleSex: Array<ESex> = arrayOf(ESex.Male, ESex.Female, ESex.Undefined)

        // looks up a variant for the race, falling back along the race's parent chain
        public fun getRaceVariant(raceName: String?): UnitTemplate? {
            var raceName  = raceName
            do {
                Global.assets.unitRaceMap.getOrNull(raceName)

                // A race whose parent has a variant gets that variant on the second pass.
                val uc = this.raceVariants?.getOrNull(raceName)
                if (uc != null) {
                    return uc
                }
                val race = raceName?.let { Global.assets.unitRaceMap.getOrNull(it) }
                raceName = race?.parentName
            } while (raceName != null)

            return null
        }

        public val isMaleOnlyClass:Boolean
        get() {
            return possibleSex.contains(ESex.Male) && !possibleSex.contains(ESex.Female)
        }

        public val isFemaleOnlyClass:Boolean
        get() {
            return !possibleSex.contains(ESex.Male) && possibleSex.contains(ESex.Female)
        }

        /**
         * Same class returns false. The old class's data is removed while className still names
         * it, then className switches and the new perk, level, history, skills and learnables are
         * added. Rebirth keeps only the first history class at level 1, starts CLASSLVL at 1,
         * keeps knowledge mods and drops the subclass; otherwise CLASSLVL resumes from history.
         */
        public open fun changeClass(unit: UnitModel, rebirth:Boolean = false): Boolean {
            if (unit.unitClass == this) return false

            if (rebirth) {
                LogManager.addLog(LogManager.ELogType.LOG_Rebirth, unit, this)
                // first() on the keys is the earliest class recorded.
                val firstClassName = unit.classHistory?.keys?.first()
                unit.classHistory?.clear()
                if (firstClassName != null) {
                    unit.classHistory?.put(firstClassName, 1)
                }
            }
            else {
                LogManager.addLog(LogManager.ELogType.LOG_ClassChange, unit, this)
            }

            // Logging pauses so the removals below leave only the change entry above; it resumes
            // before the new stat perk is added.
            LogManager.stopLogging()
            assignHideArmor(unit)
            unit.removeOutfits(false)
            val template: UnitTemplate = this
            template.changeAppearanceRecursively(unit)

            //if level >= masterLevel of the current class, then fix the class skill
            unit.unitClass?.removeLearnableAbilities(unit)
            // Reaching the old class's masterLevel keeps its class skill as a learned ability;
            // without an old class the threshold is -1, so the skill is kept.
            if (unit.get(EStat.CLASSLVL) >= (unit.unitClass?.masterLevel?:-1)) {
                unit.fixClassSkill()
            }

            (unit.view as? UnitView)?.updateViewUnits()

            if (rebirth) {
                unit.unitClass?.removeClassStatModsForRebirth(unit)
            }
            else {
                unit.unitClass?.removeClassStatMods(unit)
            }
            unit.unitClass?.removeClassTraits(unit)

            unit.className = name
            // Runs with className already changed, so it clears any leftover perk of the new class
            // before a fresh one is set.
            unit.unitClass?.removeClassStatMods(unit)
            LogManager.resumeLogging()
            setClassStatMods(unit)

            val level = if (!rebirth) {
                unit.classHistory?.getOrNull(name)?:1
            }
            else {
                1
            }
            // The level recorded in history for a known class, else 1.
            unit.getStat(EStat.CLASSLVL)?.set(level)
            unit.addClassHistory()
            unit.stats.currHP = unit.get(EStat.MAXHP)
            val currentVariant = unit.unitClass?.getRaceVariant(unit.raceName)

            template.assignSkillsAndTraitsRec(unit)
            currentVariant?.assignSkillsAndTraitsRec(unit)
            template.assignLearnableAbilities(unit)
            currentVariant?.assignLearnableAbilities(unit)

            unit.updateWeight()

            if (rebirth) unit.removeSubClass()

            // Marks MAXEXP changed after the switch.
            unit.getStat(EStat.MAXEXP)?.changed()

            return true
        }

        /**
         * Replaces any previous subclass, sets SUB_CLASSLVL to 1, refills HP and adds skills and
         * learnables without the dead ability or class skill; the race variant used is the main
         * class's, not this subclass's.
         */
        public open fun changeSubClass(unit: UnitModel) {
            if (unit.subClass == this) return
            LogManager.addLog(LogManager.ELogType.LOG_SubClassChange, unit, this)
            unit.removeSubClass()
            unit.subClassName = name
            setSubClassStatMods(unit)
            unit.getStat(EStat.SUB_CLASSLVL)?.set(1)
            unit.stats.currHP = unit.get(EStat.MAXHP)
            val currentVariant = unit.unitClass?.getRaceVariant(unit.raceName)

            assignSkillsAndTraitsRec(unit, true)
            currentVariant?.assignSkillsAndTraitsRec(unit, true)
            assignLearnableAbilities(unit)
            currentVariant?.assignLearnableAbilities(unit)

            unit.getStat(EStat.MAXEXP)?.changed()
        }

        /**
         * Race variant first, then the class chain, both with baseTint instead of the passed tint;
         * assignment only fills empty slots, so the variant's entries win.
         */
        override fun assignAppearanceRecursively(unit: UnitModel, tint: Color?) {
            var race = unit.raceName
            var uc = getRaceVariant(race)
            uc?.assignAppearanceRecursively(unit, baseTint)
            super.assignAppearanceRecursively(unit, baseTint)
        }

        /**
         * Variant first, then the class; changes overwrite, so the class's own entries end up on
         * top where both define a slot.
         */
        override fun changeAppearanceRecursively(unit: UnitModel, tint: Color?) {
            if (unit.raceName != null) {
                var race = unit.raceName!!
                var uc = getRaceVariant(race)
                uc?.changeAppearanceRecursively(unit, baseTint)
            }
            super.changeAppearanceRecursively(unit, baseTint)
        }

        //todo caching somehow
        fun getClassHistory(): GdxArray<ClassConstraint> {
            val classT = GdxArray<ClassConstraint>()
            var curTemplate: UnitClass? = this
            do {
                val classC = ClassConstraint()
                classC.className = curTemplate!!.name
                var minLevel = 1
                classC.minLevel = minLevel
                classT.add(classC)
                //get up prev class
                curTemplate = Global.assets.unitClassMap.getOrNull(curTemplate.classBefore)
                if (curTemplate != null && curTemplate.changeableClasses != null) {
                    val curernt = curTemplate.changeableClasses!!.firstOrNull {
                        it.className == classC.className
                    }
                    if (curernt != null)
                        minLevel = curernt!!.minLevel
                }
                classC.minLevel = minLevel
            } while (curTemplate != null)
            classT.reverse()
            return classT
        }

        /**
         * Detaches perks tagged with this class's name.
         */
        fun removeClassTraits(unit: UnitModel) {
            val perks = unit.perks
            if (perks != null) {
                // iterate over a snapshot, since detaching modifies the perk list
                perks.begin().forEach {
                    if (it?.className == name)
                        it!!.dettach()
                }
                perks.end()
            }
        }

        /**
         * Keeps the knowledge mods of the class_<name> perk and removes the rest.
         */
        fun removeClassStatModsForRebirth(unit: UnitModel) {
            val perkName = "class_$name"
            val perk = unit.perks?.firstOrNull { it.name == perkName }
            if (perk != null) {
                perk.removeNonKnowledgeMods()
            }
        }

        fun removeClassStatMods(unit: UnitModel) {
            val perkName = "class_$name"
            val perk = unit.perks?.firstOrNull { it.name == perkName }
            if (perk != null) {
                perk.dettach()
            }
        }

        /**
         * For each stat the race variant's base value wins, otherwise the first along the class's
         * parent chain; all values go into one class_<name> perk, then AI variables are set from
         * the class chain.
         */
        fun setClassStatMods(unit: UnitModel) {
            val classPerk = Perk()
            classPerk.name = "class_$name"
            classPerk.perkType = Perk.EPerkType.Class
            val raceVariant = unit.raceName?.let { getRaceVariant(it) }
            for (entry in unit.stats.stats.entries) {
                // the race variant's base stat wins over the class chain
                if (raceVariant != null) {
                    val value = raceVariant.baseStats?.get(entry.value.statType.name)
                    if (value != null) {
                        classPerk.enrollMod(entry.key.toString(), value, StatModifier.EModType.Add)
                        val statMod = classPerk.getMod(entry.key.toString())
                        if (statMod != null) {
                            entry.value.addMod(statMod, true)
                            continue
                        }
                    }
                }
                // otherwise take the first base stat found up the template parents
                var template: UnitTemplate? = this
                while (template != null) {
                    val value = template.baseStats?.get(entry.value.statType.name)
                    if (value != null) {
                        classPerk.enrollMod(entry.key.toString(), value, StatModifier.EModType.Add)
                        val statMod = classPerk.getMod(entry.key.toString())
                        if (statMod != null) {
                            entry.value.addMod(statMod, true)
                            break
                        }
                    }
                    template = template.parentName?.let { Global.assets.getUnitTemplate(it) }
                }
            }
            unit.addPerk(classPerk, false)
            setAIVariables(unit)
        }

        fun removeSubClassStatMods(unit: UnitModel) {
            val perkName = "subclass_$name"
            val perk = unit.perks?.firstOrNull { it.name == perkName }
            if (perk != null) {
                perk.dettach()
            }
        }

        fun setSubClassStatMods(unit: UnitModel) {
            // Same lookup as setClassStatMods, but into a subclass_<name> perk and without AI
            // variables.
            val perkName = "subclass_$name"
            val classPerk = Perk()
            classPerk.name = perkName
            classPerk.perkType = Perk.EPerkType.Class
            val raceVariant = unit.raceName?.let { getRaceVariant(it) }
            // only knowledge stats are affected by a subclass
            for (stat in unit.stats.stats.filter { it.key.isKnowledge() }) {
                if (raceVariant != null) {
                    val baseValue = raceVariant.baseStats?.get(stat.value.statType.name)
                    if (baseValue != null) {
                        classPerk.enrollMod(stat.key.toString(), baseValue, StatModifier.EModType.Add)
                        val statMod = classPerk.getMod(stat.key.toString())
                        if (statMod != null) {
                            stat.value.addMod(statMod, true)
                            continue
                        }
                    }
                }
                var templ: UnitTemplate? = this
                while (templ != null) {
                    val baseValue = templ.baseStats?.get(stat.value.statType.name)
                    if (baseValue != null) {
                        classPerk.enrollMod(stat.key.toString(), baseValue, StatModifier.EModType.Add)
                        val statMod = classPerk.getMod(stat.key.toString())
                        if (statMod != null) {
                            stat.value.addMod(statMod, true)
                            break
                        }
                    }
                    templ = templ.parentName?.let { Global.assets.getUnitTemplate(it) }
                }
            }
            unit.addPerk(classPerk, false)
        }

        fun modifyStatModForRebirth(unit: UnitModel) {
        }
    }


    /**
     * Data shared by races, classes, categories and char infos; a null field means the value comes
     * from the parent chain, which lookups walk by parentName.
     */
    open class UnitTemplate {
        val name = "NAN"

        /**
         * Shows the localized name.
         */
        override fun toString(): String {
            return I18NManager.getObjName(name)
        }

        var parentName: String? = null

        /**
         * Resolved through assets on every access.
         */
        val parent: UnitTemplate?
            get() = Global.assets.getUnitTemplate(parentName)

        var genericNames: Array<String>? = null
        /**
         * createUnit copies this into the unit's price.
         */
        var basePrice: Int = 50
    /**
     * If base tint is set, it is used instead of the given tint for the outfit slots of the appearance
     */
        var baseTint: Color? = null

        /**
         * Read by setAIVariables together with the other AI fields; null means inherited.
         */
        var strategy: EStrategy? = null
        var hatred: EHatred? = null
        var unitRole: EUnitRole? = null
        /**
         * Entries may carry /level, difficulty tokens or an #Among list, resolved in
         * assignSkillsAndTraitsRec.
         */
        var abilities: Array<String>? = null
            private set
        /**
         * Only Male unless a template says otherwise; UnitClass allows all three.
         */
        open var possibleSex: Array<ESex> = arrayOf(ESex.Male)
        var sex: ESex? = null
        /**
         * Starting party items, either name or name/count.
         */
        var baseItems: Array<String>? = null
        /**
         * Stat name to base value; races, classes and categories turn these into additive perk
         * mods, while assignStats uses them as base values.
         */
        var baseStats: HashMap<String, Int>? = null
            private set
        /**
         * Party starting resources read by setParty.
         */
        var baseResources: HashMap<String, Int>? = null
        /**
         * Per-level base stat gains applied by addStatGrowths.
         */
        var statGrowth: HashMap<String, Int>? = null
            private set
        /**
         * Added on top of base stats by assignStats and summed over the whole parent chain, unlike
         * baseStats, which stop at the first value.
         */
        var statMods: HashMap<String, Int>? = null
            private set
        var categories: Array<EUnitCategory>? = null
            private set
        var cards: Array<String>? = null
        var traits: Array<String>? = null
        var companions: Array<String>? = null
        var slimeWalk: Boolean = false
        /**
         * getAConstraintToPromote prefers this class name when listed.
         */
        var defaultPromote: String? = null
        var deadAbility: String? = null
            private set
        var equipType: EEquipType? = null
            private set
        var controlled: EControlled? = null
        var abilitiesToLearn: Array<AbilityConstraint>? = null
        /**
         * Classes this one may turn into, each with a level range.
         */
        var changeableClasses: ArrayList<ClassConstraint>? = null
        private var restrictedUnitRoles: Array<String>? = null

        private var restrictedClasses: Array<String>? = null
        var classesBefore: ArrayList<ClassConstraint>? = null
        var perception: EPerception? = null
        var moveType: EMoveType? = null
        var ai: EAIType? = null
        var aiIntelligence: EAIIntelligence? = null
        var drops: Array<Dungeon.OddsPair>? = null
        var equipments: Array<EquipmentLevelConstraint>? = null
        var outfits: HashMap<String, String>? = null
            private set
        var anims: HashMap<String, String>? = null
            private set
        var deathAgonyName: String? = null
        var noCorpse: Boolean? = null
        var coolDeathEffect: Boolean? = null

        var careless: Boolean? = null

        /**
         * Either name or name/level.
         */
        var classSkill: String? = null
            private set

        var femaleOutfits: HashMap<String, String>? = null
            private set
        var femaleDeathAgonyName: String? = null
        var femaleAppearance: HashMap<String, String>? = null
            private set
        var femaleDeadAppearance: HashMap<String, String>? = null
            private set
        var sacrificial: Boolean? = null
        var drawRipple: Boolean? = null
        var size: EUnitSize? = null
        var leftR: Float? = null
            private set
        var rightR: Float? = null
            private set
        var frontR: Float? = null
            private set
        var backR: Float? = null
            private set
        var weight: Float? = null
        /**
         * The first non-null value on the chain becomes modelHeight.
         */
        var height: Float? = null
            private set
    // PROPS
        var appearance: HashMap<String, String>? = null
            private set
        var deadAppearance: HashMap<String, String>? = null
            private set
        var hideArmor: Boolean? = null
        var waterMaskName: String? = null

        class ClassConstraint: LevelConstraint() {
            lateinit var className: String
        }

        /**
         * Either one slot-to-item map or several to pick from at random; content wins when set.
         */
        class EquipmentLevelConstraint: LevelConstraint() {
            var content: HashMap<String, String>? = null
            var contents: Array<HashMap<String, String>>? = null
            fun get(): HashMap<String, String> {
                if (content == null) {
                    return contents!!.getRandom()
                } else {
                    return content!!
                }
            }
        }

		/**
		 * Null without changeable classes; defaultPromote picks its named entry, null if that is
		 * not listed, and otherwise one entry is chosen at random.
		 */
		fun getAConstraintToPromote():ClassConstraint? {
			val changeableClassesLocal = changeableClasses
			val defaultPromoteLocal = defaultPromote
			return if(changeableClassesLocal == null){ null }
			else if(defaultPromoteLocal != null){
				changeableClassesLocal.firstOrNull{ it.className == defaultPromoteLocal }
			} else {
				changeableClassesLocal.getRandom()
			}
		}

		/**
		 * Walks the parent chain by name, this template included.
		 */
		fun isA(name:String):Boolean{
			var template:UnitTemplate? = this
			while(template != null){
				if(template.name == name){
					return true
				}
				template = template.parent
			}
			return false
		}

		fun getRestrictedClasses(): Array<String>? {
			return restrictedClasses
		}

		fun setRestrictedClasses(restrictedClasses: Array<String>?) {
			this.restrictedClasses = restrictedClasses
		}

		fun getRestrictedUnitRoles(): Array<String>? {
			return restrictedUnitRoles
		}

		fun setRestrictedUnitRoles(restrictedUnitRoles: Array<String>?) {
			this.restrictedUnitRoles = restrictedUnitRoles
		}

		/**
		 * A class is barred by its name or by its unitRole's name.
		 */
		fun isRestricted(unitClass:UnitClass?):Boolean{
			unitClass?.let{cls ->
				restrictedClasses?.let{
					if(it.contains(cls.name)){
						return true
					}
				}
				restrictedUnitRoles?.let{list ->
					if(list.contains(cls.unitRole?.name)){
						return true
					}
				}
			}
			return false
		}

		/**
		 * 1 when no template on the chain sets a weight.
		 */
		fun getWeightResursively():Float{
			var template:UnitTemplate? = this
			while(template != null){
				template.weight?.let{return it }
				template = Global.assets.getUnitTemplate(template.parentName)
			}
			return 1f
		}

		/**
		 * Seeds a new party with companions at the given level, resources, items and cards;
		 * MaxMana defaults to 3 and ManaCharge to 1 when baseResources lacks them, and an item
		 * entry name/3 adds three copies.
		 */
		fun setParty(party:Party, level:Int = 1){
			companions?.let{
				for(c in it){
					Companion.createUnit(c,level)?.let{
						party.addMember(it)
					}
				}
			}
			var manacharge = false
			var maxmana = false
			baseResources?.let{
				for(e in it){
					when(e.key){
						"Gold" -> { party.setInitialGold(e.value) }
						"Soul" -> { party.setInitialSoul(e.value) }
						"Food" -> { party.food = e.value }
						"ManaCharge" -> {party.manaCharge = e.value; manacharge = true}
						"MaxManaLimit" -> {party.get(EStat.MaxMana)?.statLimitMax = e.value}
						"MaxHireLimit" -> {party.get(EStat.MaxHire)?.statLimitMax = e.value}
						"MaxMana" -> { party.maxMana = e.value; maxmana = true }
						"MaxRage" -> {party.get(EStat.MaxRage)?.setBase(e.value)}
						"MaxHire" -> {party.get(EStat.MaxHire)?.setBase(e.value)}
						"Portal" -> {party.get(EStat.Portal)?.setBase(e.value)}
					}
				}
			}
			if(!maxmana) party.maxMana = 3
			if(!manacharge){
				party.manaCharge = 1
			}
			baseItems?.let{items ->
				for(str in items){
					// An entry of the form "name/count" adds the item count times
					var name:String? = str
					var multiplier = 1
					var tempModel:String? = null
					if(str.contains('/')){
						val separated = str.split('/')
						name = separated.getOrNull( 0)
						tempModel = separated.getOrNull( 1)
						tempModel?.let{
							multiplier = it.toInt()
						}
					}
					name?.let{name ->
						for(i in 0 until multiplier){
							Global.assets.getItemTemplate(name)?.let{ it.createItem()?.let { item -> party.inventory.set(item) } }
						}
					}
				}
			}
			cards?.let{
				for(str in it){
					party.addCard(str)
				}
			}
		}

		/**
		 * Takes the first equipType on the chain; parents are looked up in the race map.
		 */
		fun assignEquipType(unit:UnitModel){
			var template:UnitTemplate? = this
			var found = false
			do{
				val type = template?.equipType
				if(type != null){
					unit.equipType = type
					found = true
				}
				template = if(template?.parentName != null){
					Global.assets.unitRaceMap.get(template.parentName)
				} else {
					null
				}
			} while(!found && template != null)
		}

		fun assignHideArmor(unit:UnitModel){
			hideArmor?.let {
				unit.hideArmor = it
			}
		}

		/**
		 * Acts only when the unit has no name: walks up to the first template with generic names
		 * and picks one at random.
		 */
		fun assignGenericName(unit:UnitModel){
			var tempTemplate:UnitTemplate? = this
			do{
				if(unit.unitName == null || unit.unitName == ""){
					val names = tempTemplate?.genericNames
					tempTemplate = if(tempTemplate?.parentName != null){
						Global.assets.getUnitTemplate(tempTemplate.parentName)
					} else {
						null
					}
					names?:continue
					unit.unitName = names.getRandom()
				}
				tempTemplate = null
			} while (tempTemplate != null)

		}

		/**
		 * Height and each of leftR, rightR, frontR and backR come from the first template on the
		 * chain that defines them; values absent everywhere leave the unit's own.
		 */
		fun setUnitSize(unit:UnitModel){
			var template:UnitTemplate? = this
			while(template != null){
				val height = template.height
				if(height != null){
					unit.modelHeight = Height(height)
					break
				} else {
					if(template?.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
			template = this
			while(template != null){
				val leftR = template.leftR
				if(leftR != null){
					unit.leftR = leftR
					break
				} else {
					if(template?.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
			template = this
			while(template != null){
				val rightR = template.rightR
				if(rightR != null){
					unit.rightR = rightR
					break
				} else {
					if(template?.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
			template = this
			while(template != null){
				val frontR = template.frontR
				if(frontR != null){
					unit.frontR = frontR
					break
				} else {
					if(template?.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
			template = this
			while(template != null){
				val backR = template.backR
				if(backR != null){
					unit.backR = backR
					break
				} else {
					if(template?.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
		}

		/**
		 * Sets both moveType and baseMoveType, so updateMoveType falls back to this value.
		 */
		fun setMoveType(unit:UnitModel){
			var template:UnitTemplate? = this
			while(template != null){
				val mt = template.moveType
				if(mt != null) {
					unit.moveType = mt
					unit.baseMoveType = mt
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
		}

		/**
		 * Each AI field comes from the first template that defines it. Perception is then adjusted
		 * by difficulty (level 0 caps it at NoPerception, 2 raises it to Utilize) and written to
		 * both perception fields; strategy also sets defaultStrategy.
		 */
		fun setAIVariables(unit:UnitModel){
			var p:EPerception?
			var template:UnitTemplate? = this
			while(template != null){
				p = template.perception
				// The elvis with continue skips templates without perception and moves to the
				// parent.
				p?:if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
					continue
				} else {
					template = null
					continue
				}
				// The difficulty setting limits or raises how enemies perceive traps
				p = when(Difficulty.amount(Difficulty.EDifficultyElt.EnemyTrapUseLevel)){
					0 -> p.atMost(EPerception.NoPerception)
					1 -> p
					2 -> EPerception.Utilize
					else -> p
				}
				unit.defaultPerception = p
				unit.perception = p
				break
			}

			var st:EStrategy?
			template = this
			while(template != null){
				st = template.strategy
				if(st != null){
					unit.defaultStrategy = st
					unit.strategy = st
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
			var aiT:EAIType?
			template = this
			while(template != null){
				aiT = template.ai
				if(aiT != null){
					unit.aiType = aiT
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
			var careless:Boolean?
			template = this
			while(template != null){
				careless = template.careless
				if(careless != null){
					unit.careless = careless
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
			var sarcA:Boolean?
			template = this
			while(template != null){
				sarcA = template.sacrificial
				if(sarcA != null){
					unit.sacrificial = sarcA
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
			var role:EUnitRole?
			template = this
			while(template != null){
				role = template.unitRole
				if(role != null){
					unit.unitRole = role
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
			var hatred:EHatred?
			template = this
			while(template != null){
				hatred = template.hatred
				if(hatred != null){
					unit.hatred = hatred
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
		}

		/**
		 * Base stats take the first value on the chain; statMods are then summed over every
		 * template. Base STR 4 with statMods +1 here and +2 on the parent gives 7.
		 */
		fun assignStats(unit:UnitModel){
			setUnitSize(unit)
			for(stat in unit.stats.stats){
				var template:UnitTemplate? = this
				while(template != null){
					val base = template.baseStats?.get(stat.value.statType.name)
					if(base != null){
						stat.value.setBase(base, true)
						break
					} else {
						if(template.parentName != null){
							template = Global.assets.getUnitTemplate(template.parentName)
						} else {
							template = null
						}
					}
				}
			}
			for(stat in unit.stats.stats){
				var template:UnitTemplate? = this
				while(template != null){
					val mod = template.statMods?.get(stat.value.statType.name)
					if(mod != null){
						stat.value.addBaseStat(mod, true)
					}
					if(template.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
			setAIVariables(unit)
			setMoveType(unit)
		}

		/**
		 * Uses the first statGrowth found from this template upward and adds each amount to the
		 * base stat; unknown stat names are skipped.
		 */
		fun addStatGrowths(unit:UnitModel){
			var current:UnitTemplate? = this
			var statGrowthTemp = statGrowth
			while(statGrowthTemp == null && current != null){
				statGrowthTemp = current.statGrowth
				current = current.parent
			}
			statGrowthTemp?.let{
				for(e in it){
					val key = e.key
					val amount = e.value
					val stat = EStat.values().firstOrNull{it.name == key}
					if(stat != null){
						unit.getStat(stat)?.addBaseStat(amount)
					}
				}
			}
		}

    /**
     * Fills only outfit types the unit lacks; female units get femaleOutfits first, so those take
     * their types before the common list.
     */
    open fun assignOutfits(unit: UnitModel, tint: Color?){
      if(unit.inventory != null) {
        if (unit.sex == ESex.Female) {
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
     * Unlike assignOutfits, this overwrites existing outfits. It skips head types (HEAD_ACC1, HEAD,
     * HEAD_ACC2), skin and upper or lower clothes when the matching fix flag is set.
     */
    open fun changeOutfits(unit: UnitModel, tint: Color? = null){
      when(unit.inventory) {
        null -> return

        else -> {
          outfits?.forEach { (outfitType, outfitName) ->
            val outfitTypeEnum = Outfit.EOutfitType.values().firstOrNull { it.name == outfitType }
            when (outfitTypeEnum) {
              Outfit.EOutfitType.HEAD_ACC1 -> {
                if (unit.inventory?.fixHead != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }
              }
              Outfit.EOutfitType.HEAD -> {
                if (unit.inventory?.fixHead != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }
              }
              Outfit.EOutfitType.HEAD_ACC2 -> {
                if (unit.inventory?.fixHead != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }
              }
              Outfit.EOutfitType.SKIN -> {
                if (unit.inventory?.fixSkin != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }

              }
              Outfit.EOutfitType.TOP -> {
                if (unit.inventory?.fixUpper != true) {
                  val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                  outfit?.setOutfit(unit, tint)
                }
              }
              Outfit.EOutfitType.BOTTOM -> {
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

      // Female entries come after the common ones and overwrite them.
      if(unit.sex == ESex.Female) {
        femaleOutfits?.forEach { (outfitType, outfitName) ->
          val outfitTypeEnum = Outfit.EOutfitType.values().firstOrNull { it.name == outfitType }
          when(outfitTypeEnum) {
            Outfit.EOutfitType.HEAD_ACC1 -> {
              if(unit.inventory?.fixHead != true) {
                val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                outfit?.setOutfit(unit, tint)
              }
            }
            Outfit.EOutfitType.HEAD -> {
              if(unit.inventory?.fixHead != true) {
                val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                outfit?.setOutfit(unit, tint)
              }
            }
            Outfit.EOutfitType.HEAD_ACC2 -> {
              if(unit.inventory?.fixHead != true) {
                val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                outfit?.setOutfit(unit, tint)
              }
            }
            Outfit.EOutfitType.TOP -> {
              if(unit.inventory?.fixUpper != true) {
                val outfit = Global.assets.getOutfit(outfitTypeEnum, outfitName)
                outfit?.setOutfit(unit, tint)
              }
            }
            Outfit.EOutfitType.BOTTOM -> {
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
     * Fill-only pass up the parent chain: each value is set only where the unit has none, so this
     * template beats its parents, and female looks go first. baseTint overrides the tint for
     * outfit slots, and non-outfit slots get white when either is set.
     */
    open fun assignAppearanceRecursively(unit: UnitModel, tint: Color? = null){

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
          femaleAppearance?.forEach { (key, uVName) ->
            val slot = UnitInventory.EInventorySlots.values().firstOrNull { it.name == key }
            if (slot != null) {
              if (unit.inventory!!.get(slot) == null) {
                val item = ItemModel()
                item.vuName = uVName
                if (baseTint != null){
                  if(slot.isOutfit){
                    item.color = Color(baseTint!!)
                  } else {
                    item.color = Color(Color.WHITE)
                  }
                } else if (tint != null) {
                  if(slot.isOutfit){
                    item.color = Color(tint)
                  } else {
                    item.color = Color(Color.WHITE)
                  }
                }
                unit.inventory!!.set(slot, item)
              }
            }
          }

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
                if(slot.isOutfit){
                  item.color = Color(baseTint!!)
                } else {
                  item.color = Color(Color.WHITE)
                }
              } else if (tint != null) {
                if(slot.isOutfit){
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
          unit.size = size!!
        }
      }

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


      if (parentName != null) {
        val parent = Global.assets.getUnitTemplate(parentName!!)
        if(parent != null){
          // The parent gets no tint; only its own baseTint applies there.
          parent.assignAppearanceRecursively(unit)
        }
      }


      if(unit.waterMaskName == null){
        // Reached after the whole chain, so the default applies only when no template gave a mask.
        unit.waterMaskName = "default_unit_water_mask"
      }

    }

    /**
     * Overwriting pass on this template alone: unfixed appearance slots get new items and female
     * looks replace them, while dead looks, size, mask and ripple still only fill, then outfits
     * change.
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
            if (unit.inventory?.isAppearanceFixed(slot) != true) {
              val item = ItemModel()
              item.vuName = uVName
              if (baseTint != null){
                if(slot.isOutfit){
                  item.color = Color(baseTint!!)
                } else {
                  item.color = Color(Color.WHITE)
                }
              } else if (tint != null) {
                if(slot.isOutfit){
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
          femaleAppearance?.forEach { (key, uVName) ->
            val slot = UnitInventory.EInventorySlots.values().firstOrNull { it.name == key }
            if (slot != null) {
              val item = ItemModel()
              item.vuName = uVName
              if (baseTint != null){
                if(slot.isOutfit){
                  item.color = Color(baseTint!!)
                } else {
                  item.color = Color(Color.WHITE)
                }
              } else if (tint != null) {
                if(slot.isOutfit){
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
          unit.size = size!!
        }
      }

      changeOutfits(unit, tint)

      if(unit.waterMaskName == null){
        unit.waterMaskName = "default_unit_water_mask"
      }

    }

        /**
         * Picks one equipment set for the level from this template, or from the nearest parent
         * when nothing here is assigned; filled slots are skipped. From tier 2 each item is
         * swapped for the matching gear of the computed item level.
         */
        fun assignEquipmentsRecursively(unit: UnitModel, level: Int): Boolean {
            var assigned = false
            // Wraps into 1 to 8: an economy item level of 10 becomes 2.
            val itemLevel = (EconomyManager.getItemLevel(level) - 1) % 8 + 1
            // Twelve levels per tier: level 25 gives (25 - 1) / 12 + 1 = 3.
            val tier = (level - 1) / 12 + 1
            val upgradedTier = tier >= 2

            val equipment = equipments?.pickOneLevelOf(level)?.get()
            equipment?.forEach { entry ->
                if (entry.key == "GEAR_MAIN_HAND_ALT") {
                    val value = entry.value
                    unit.inventory?.let { inventory->
                        if (inventory.altMain.itemModel != null) {
                            return@forEach
                        }
                        var equipType = Global.assets.getItemTemplate(value)
                        if (upgradedTier) {
                            equipType = Global.assets.getCorrespondingGearForItemLevel(equipType, itemLevel)
                        }
                        inventory.altMain.itemModel = equipType?.createItem(tier)
                        assigned = true
                    }
                } else if (entry.key == "GEAR_OFF_HAND_ALT") {
                    val value = entry.value
                    unit.inventory?.let { inventory->
                        if (inventory.altOff.itemModel != null) {
                            return@forEach
                        }
                        var equipType = Global.assets.getItemTemplate(value)
                        if (upgradedTier) {
                            equipType = Global.assets.getCorrespondingGearForItemLevel(equipType, itemLevel)
                        }
                        inventory.altOff.itemModel = equipType?.createItem(tier)
                        assigned = true
                    }
                } else {
                    val equipType = UnitInventory.EInventorySlots.values().firstOrNull{ it.name == entry.key  }
                    if(equipType!=null) {
                        // Body gear is only given to units that can equip everything
                        if((equipType == UnitInventory.EInventorySlots.ACC && unit.equipType != EEquipType.None)
                            || equipType != UnitInventory.EInventorySlots.GEAR_BODY
                            || unit.equipType == EEquipType.All) {
                            val value = entry.value
                            unit.inventory?.let { inventory ->
                                if (inventory[equipType] != null) {
                                    return@forEach
                                }
                                var itemTemplate = Global.assets.getItemTemplate(value)
                                if (upgradedTier) {
                                    itemTemplate = Global.assets.getCorrespondingGearForItemLevel(itemTemplate, itemLevel)
                                }
                                inventory[equipType] = itemTemplate?.createItem(tier)
                                assigned = true
                            }
                        }
                    }
                }
            }
            // Parents are asked only when nothing was assigned here.
            if(!assigned) {
                parentName?.let { pName -> assigned = Global.assets.getUnitTemplate(pName)?.assignEquipmentsRecursively(unit, level) ?: assigned }
            }
            return assigned
        }

        /**
         * classSkill may be name or name/level; an unknown name assigns nothing.
         */
        fun assignClassSkill(unit: UnitModel) {
            classSkill?.let { cSkill ->
                var abilityInfo = Global.assets.abilityInfoMap[cSkill]
                var abilityLevel = 1
                if ((abilityInfo == null) && cSkill.contains('/')) {
                    val split = cSkill.split('/')
                    abilityInfo = Global.assets.abilityInfoMap[split[0]]
                    if (abilityInfo != null) {
                        abilityLevel = split[1].toIntOrNull() ?: 1
                    }
                }
                if (abilityInfo != null) {
                    unit.setClassSkill(abilityInfo, abilityLevel)
                }
            }
        }

        /**
         * In the token loop, a token D<n> applies when the difficulty's enemy skill level is at
         * least n and yields the name from its fourth character, so D2xName gives Name at level 2
         * or more. Any other token is taken whole, and no match gives an empty name. Outside an
         * initialized game the level counts as 1.
         */
        fun getNameForEnemySkillLevel(initialString: String): String {
            var ability = initialString
            val currentDifficulty = if (Global.isMCInitialized()) Difficulty.amount(Difficulty.EDifficultyElt.EnemySkillLevel) else 1
            var contentHasTrigger = false
            if (ability.startsWith("")) {
                contentHasTrigger = true
                ability = ability.substring(1)
            }
            if (contentHasTrigger) {
                val split = ability.split(' ')
                var hadMatch = false
                for (str in split) {
                    if (str.startsWith('D')) {
                        val difficulty = str[1].digitToIntOrNull()
                        if (difficulty != null && (currentDifficulty >= difficulty)) {
                            ability = str.substring(3)
                            hadMatch = true
                            break
                        }
                    } else {
                        ability = str
                        hadMatch = true
                        break
                    }
                }
                if (!hadMatch) {
                    return ""
                }
            }

            return ability
        }

        /**
         * Handles this template and then its parents. It sets the dead ability, learns abilities
         * at their level with equipping, and sets the class skill (dead ability and class skill
         * are skipped for subclasses), then adds categories and traits.
         */
        fun assignSkillsAndTraitsRec(unit: UnitModel, isSubClass : Boolean = false) {
            if(deadAbility !=null && (!isSubClass)) {
                unit.deadAbility = Ability(deadAbility!!)
                unit.addPerk(SkillShowPerk(unit.deadAbility!!), false)
            }
            abilities?.forEach { unprocessedAbilityName ->
                var saveableAbilityName = unprocessedAbilityName
                // Picks one of the names after the #Among marker at random.
                if(saveableAbilityName.startsWith("#Among")) {
                    saveableAbilityName = saveableAbilityName.trimStart().trimEnd()
                    val split = saveableAbilityName.split(RegexUtil.spaces)
                    saveableAbilityName = split[Randomizer.static.nextInt(1, split.size)]
                }
                val abilityName = getNameForEnemySkillLevel(saveableAbilityName)
                var abilityInfo = Global.assets.abilityInfoMap[abilityName]
                var abilityLevel = 1
                if ((abilityInfo == null) && abilityName.contains('/')) {
                    val split = abilityName.split('/')
                    abilityInfo = Global.assets.abilityInfoMap[split[0]]
                    if (abilityInfo != null) {
                        abilityLevel = split[1].toIntOrNull() ?: 1
                    }
                }
                if (abilityInfo != null) {
                    // setMax stays true, so an already known skill rises to this level when it is
                    // lower, and a known level-1 entry is refused.
                    unit.learnSkill(abilityInfo, abilityLevel, true, false)
                }
            }
            if(!isSubClass) {
                assignClassSkill(unit)
            }
            categories?.let { unitCategories->
                if(unit.unitCategories==null) {
                    unit.unitCategories = ArrayList()
                }
                unitCategories.forEach {
                    unit.addCategory(it)
                }
            }
            traits?.forEach {
                var traitName = getNameForEnemySkillLevel(it)
                var traitLevel = 1
                if(traitName.contains('/')) {
                    val split = traitName.split('/')
                    traitName = split[0]
                    traitLevel = split[1].toIntOrNull() ?: 1
                }
                PerkGenerator.createPerk(traitName, traitLevel)?.let { perk ->
                    perk.perkType = Perk.EPerkType.Trait
                    unit.addPerk(perk, false)
                }
            }

            // Parents run last, with the same subclass flag.
            parentName?.let { name -> Global.assets.getUnitTemplate(name)?.assignSkillsAndTraitsRec(unit, isSubClass) }
        }

        /**
         * Stamps this template's name into its learnable constraints so removeLearnableAbilities
         * can find them.
         */
        fun assignClassNameForLearnables() {
            abilitiesToLearn?.forEach {
                it.className = name
            }
        }

        /**
         * Removes by className while iterating a begin() snapshot, which allows removal during the
         * loop.
         */
        fun removeLearnableAbilities(unit: UnitModel) {
            val items = unit.learnableAbilities.begin()
            for (constraint in items) {
                if (constraint != null && constraint.className == name) {
                    unit.learnableAbilities.removeValue(constraint, true)
                }
            }
            unit.learnableAbilities.end()
        }

        /**
         * Detaches the first perk matching each trait name.
         */
        fun removeTraits(unit: UnitModel) {
            unit.perks?.let { perks->
                traits?.forEach {
                    val traitName = getNameForEnemySkillLevel(it)
                    perks.find { it.name == traitName }?.dettach()
                }
            }
        }

        fun removeCategories(unit: UnitModel) {
            categories?.forEach {
                unit.removeCategory(it)
            }
        }

        /**
         * Adds constraints whose difficultyLevel is negative or met by the enemy skill level; a
         * single-content entry is skipped when that content is already learnable unless multiple
         * is set. Parents follow, so their duplicates are skipped.
         */
        fun assignLearnableAbilities(unit: UnitModel) {
            if (abilitiesToLearn != null && abilitiesToLearn!!.size > 0) {
                val learnableAbilities = unit.learnableAbilities
                abilitiesToLearn?.forEach { constraint ->
                    val mustSpawn =
                        constraint.difficultyLevel < 0 || Difficulty.amount(Difficulty.EDifficultyElt.EnemySkillLevel) >= constraint.difficultyLevel
                    if (mustSpawn) {
                        if (constraint.contents != null) {
                            learnableAbilities.add(constraint)
                        } else {
                            // Multi-content entries are always added.
                            if (constraint.multiple || (learnableAbilities.find { it.content == constraint.content } == null)) {
                                learnableAbilities.add(constraint)
                            }
                        }
                    }
                }
            }
            if (parentName != null) {
                val assets = Global.assets
                val unitTemplate = assets.getUnitTemplate(parentName!!)
                unitTemplate?.assignLearnableAbilities(unit)
            }
        }

        /**
         * Throws for equipment or drop item names that do not exist; the equipment value empty is
         * allowed.
         */
        @Throws(Exception::class)
        open fun sanityCheck(assets: Assets = Global.assets) {
            equipments?.forEach { equipmentConstraint ->
                equipmentConstraint.content?.values?.forEach { value ->
                    Global.assets.getItemTemplate(value)
                        ?: if (value != "empty") throw Exception("EquipName ${value} not exist in ${name}") else null
                }
                equipmentConstraint.contents?.forEach { slots ->
                    slots.values.forEach { value ->
                        Global.assets.getItemTemplate(value)
                            ?: if (value != "empty") throw Exception("EquipName ${value} not exist in ${name}") else null
                    }
                }
            }
            drops?.forEach {
                Global.assets.getItemTemplate(it.content)
                    ?: throw Exception("Drop ${it.content} not exist")
            }
        }


        /**
         * One learnable skill entry with a level range, a difficulty gate, a class tag and either
         * one content or several.
         */
        class AbilityConstraint : LevelConstraint() {
            var className: String? = null
            var multiple = false
            /**
             * -1 means no difficulty gate.
             */
            var difficultyLevel = -1

            var amount: Int? = null
            var setMax = false

            var content: String? = null
            var contents: Array<String>? = null
            var price = 0
            /**
             * Decides whether learnLevelUpAbility checks this entry against CLASSLVL or LVL.
             */
            var needClassLevel = true

            /**
             * The content, else contents joined by slashes, else an empty string.
             */
            override fun toString(): String {
                return content?:contents?.joinToString(separator ="/")?:""
            }

            fun parseInfo(): ParseResult {
                return content.parseSkillInfo()
            }

            fun parseInfo(index : Int): ParseResult {
                return contents?.getOrNull(index).parseSkillInfo()
            }

            /**
             * Field-by-field copy; the contents array is copied, not shared.
             */
            override fun copy(): AbilityConstraint {
                val target = AbilityConstraint()
                target.weight = weight
                target.minLevel = minLevel
                target.maxLevel = maxLevel
                target.content = content
                target.contents = contents?.copyOf()
                target.needClassLevel = needClassLevel
                target.setMax = setMax
                target.amount = amount
                target.className = className
                target.multiple = multiple
                target.difficultyLevel = difficultyLevel
                target.price = price
                return target
            }
        }

		companion object {
			/**
			 * Each slash-separated token fills the first empty slot it matches, in the order char
			 * info, race, class, sex and level. Missing race and class come from the char info,
			 * and a class alone gets its own race or Human.
			 */
			fun parseUnitString(str: String?, level: Int?): UnitInfoParsed? {
				if (str == null)
					return null

				val parsed = UnitInfoParsed()

				// A level passed in is set first, so a number in the string is then ignored.
				parsed.level = level

				if (str.contains('/')) {
					str.trim().split('/').forEach {
						parseUnitStringSubMethod(it.trim(), parsed)
					}
				}
				else {
					parseUnitStringSubMethod(str.trim(), parsed)
				}

				if (parsed.charInfo != null) {
					// Missing race and class are taken from the char info
					if (parsed.race == null)
						if (parsed.charInfo?.raceName != null)
							parsed.race = Global.assets.unitRaceMap.getOrNull(parsed.charInfo?.raceName)
					if (parsed.unitClass == null)
						if (parsed.charInfo?.className != null)
							parsed.unitClass = Global.assets.unitClassMap.getOrNull(parsed.charInfo?.className)
				}
				else {
					// A class without a race gets the class race, Human by default
					if (parsed.unitClass != null && parsed.race == null) {
						parsed.race = Global.assets.unitRaceMap.getOrNull(
								parsed.unitClass?.raceName ?: "Human")
					}
				}

				return parsed
			}

			/**
			 * A token that matches nothing and is not a number is ignored.
			 */
			fun parseUnitStringSubMethod(it: String, parsed: UnitInfoParsed) {
				if (parsed.charInfo == null) {
					(Global.assets.charInfoMap.get(it))?.let {
						parsed.charInfo = it
						return
					}
				}

				if (parsed.race == null) {
					(Global.assets.unitRaceMap.get(it))?.let {
						parsed.race = it
						return
					}
				}

				if (parsed.unitClass == null) {
					(Global.assets.unitClassMap.get(it))?.let {
						parsed.unitClass = it
						return
					}
				}

				if (parsed.sex == null) {
					(ESex.values().find { sex ->
						sex.name == it
					})?.let {
						parsed.sex = it
						return
					}
				}

				if (parsed.level == null) {
					it.toIntOrNull()?.let {
						parsed.level = it
					}
				}
			}

			/**
			 * String entry point: #MERC_FOR_LEVEL# builds a random mercenary; otherwise the string
			 * is parsed, and one naming no char info, race or class gives null.
			 */
			fun createUnit(str: String?,
						   level: Int? = null,
						   skillAssign:Boolean = true,
						   autoPromote:Boolean = false) : UnitModel? {

				if (str == null)
					return null

				// Random mercenary fitting the current dungeon and level
				if (str == "#MERC_FOR_LEVEL#") {
					// 30 percent of mercenaries get a random race, the rest the player party's
					// default race or Human.
					var race = if (Randomizer.static.isInRatio(0.3f))
							Global.assets.possibleRaces.getRandom()
						else
							Global.mc.playerParty?.defaultRaceName ?: "Human"

					Global.assets.unitRaceMap.getOrNull(race)?.let { realRace ->

						val sex = realRace.possibleSex.getRandom()

						val unitClasses = Global.assets.getDungeonMercNamesForLevel(race, sex,
								Global.mc.currentDungeon?.info, level ?: 1, 1)
						// NoviceWarrior is used when the dungeon offers no class; the result gets
						// mercenary traits.
						val unitClass = unitClasses?.getOrNull(0) ?: "NoviceWarrior"

						return createUnit(race + "/" + sex.name + "/" + unitClass,
								level,
								skillAssign,
								autoPromote)?.apply {
							MercTraitAdder.addMercTraits(this)
						}
					}
				}

				return parseUnitString(str, level)?.let {
					if (it.hasNotEnoughtInfo())
						return null

					createUnit(it.charInfo, it.race, it.unitClass, it.level ?: 1, it.sex,
							skillAssign, autoPromote)
				}
			}

			/**
			 * Stats and inventory are created before race and class are applied, HP is filled from
			 * MAXHP, levels are gained with promotions, then weapons and skills are equipped and
			 * HP refilled. Logging is paused throughout.
			 */
			fun createUnit(charInfo: CharInfo? = null, race: Race? = null, unitClass: UnitClass? = null, level: Int = 1,
						   sex:ESex?,
						   skillAssign:Boolean = true, autoPromote:Boolean = false): UnitModel {
				LogManager.stopLogging()
				val model = UnitModel()


				charInfo?.let {
					model.charInfoName = it.name
				}

				// Sex comes from the char info, else the argument, else getSex for the race and
				// class.
				model.sex = charInfo?.sex ?: sex ?: getSex(race, unitClass)

				model.enableUnitStats()
				model.inventory = UnitInventory(model)

				if (charInfo?.name != null && charInfo?.name != "") {
					model.unitName = charInfo?.name ?: ""
				}
				else {
					unitClass?.assignGenericName(model)
					race?.assignGenericName(model)
				}


				model.let {
					// A class with earlier classes starts as the first class of its history, so
					// levelUpAndPromote can promote it step by step.
					assignRaceAndClass(charInfo, race, (unitClass?.getClassHistory()).let {
						if (it != null && it.size > 1) {
							(Global.assets.unitClassMap.get(it[0].className))
						}
						else {
							unitClass
						}
					}, it)
				}
				unitClass?.drops?.let { model.drops = it }

				model.price = unitClass?.basePrice ?: 50

				model.setStats()

				//level up
				val levelToUp = level

				val history = unitClass?.getClassHistory()

				// Promotion runs when the class has predecessors or autoPromote is on.
				if (history != null && history.size > 1 || autoPromote) {
					levelUpAndPromote(model, levelToUp, history, skillAssign, autoPromote)
				}
				else {
					levelUp(model, levelToUp, skillAssign)
				}


				// Weapons come after levelling, and the basic weapon ability and auto-equipped
				// abilities follow them.
				assignWeapons(charInfo, model, level)




				model.inventory?.setBasicWeaponAbility()
				model.inventory?.autoEquipAbilities()

				model.stats.currHP = model.get(EStat.MAXHP)

				LogManager.resumeLogging()

				return model
			}


			/**
			 * Light build for display: size, inventory, names, appearance, class skill and
			 * weapons, without stats or levels; the char info's class and race override the
			 * arguments, with Human as the default race.
			 */
			fun createUnitForPortrait(charInfo: CharInfo? = null, race: Race? = null, unitClass: UnitClass? = null,
						   sex:ESex?): UnitModel {

				LogManager.stopLogging()
				val model = UnitModel()


				model.sex =
						if (charInfo != null && charInfo.sex != null) {
							charInfo.sex!!
						}
						else {
							sex ?: unitClass?.possibleSex?.let { it.getRandom() } ?: race?.possibleSex?.let { it.getRandom() } ?: ESex.Undefined
						}


				val uc = (if (charInfo != null && charInfo.className != null)
						(Global.assets.getUnitTemplate(charInfo.className ?: ""))
				else
						unitClass) as UnitClass?
				val unitRace = if (charInfo != null)
						Global.assets.getUnitTemplate(charInfo.raceName ?: "Human")
					else
						race


				unitRace?.setUnitSize(model)

				model.inventory = UnitInventory(model)

				model.raceName = unitRace?.name
				model.className = uc?.name

				// Weapons use the class's base level.
				val level = uc?.baseLevel ?: 1


				charInfo?.assignAppearanceRecursively(model)
				uc?.assignAppearanceRecursively(model)
				unitRace?.assignAppearanceRecursively(model)

				uc?.assignClassSkill(model)



				assignWeapons(charInfo, model, level)

				LogManager.resumeLogging()

				return model
			}

			fun assignWeapons(charInfo: CharInfo?, unit:UnitModel, level:Int) {
				// The race variant is held in a mutable reference passed to the second step.
				val raceVariant = kotlin.jvm.internal.Ref.ObjectRef<UnitTemplate?>()
				raceVariant.element = unit.unitClass?.getRaceVariant(unit.unitRace?.name ?: "")

				// Weapons come from the char info, the race variant of the class, the class or the race;
				// the first that assigns any equipment ends the walk
				doWhile(AssignWeapons1(charInfo, unit, level),
						AssignWeapons2(raceVariant, unit, level),
						AssignWeapons3(unit, level),
						AssignWeapons4(unit, level))

			}


            /**
             * Does not perform as constructor. Just use by calling.
             */
            fun assignRaceAndClass(charInfo: CharInfo?, race: Race?, unitClass: UnitClass?, unit: UnitModel) {
                // Sets names, equip type and hide armor (char info last, so its value wins). It
                // adds the race stat perk, swaps the class perk and traits, and applies char info
                // base stats. Appearance, skills and learnables come from char info, variant,
                // class and race. Then size, class level and control mode are set.
                unit.raceName = race?.name
                unit.className = unitClass?.name
                race?.assignEquipType(unit)
                race?.assignHideArmor(unit)
                unitClass?.assignHideArmor(unit)
                charInfo?.assignHideArmor(unit)
                val raceVarient = unitClass?.getRaceVariant(race?.name ?: "")
                unit.slimeWalk = race?.slimeWalk ?: false
                unit.noCorpse = race?.noCorpse ?: false

                // The first non-null of char info, class and race, else false.
                unit.coolDeathEffect = charInfo?.coolDeathEffect ?: unitClass?.coolDeathEffect
                ?: race?.coolDeathEffect
                        ?: false
                race?.setRaceStatMods(unit)
                unit.unitClass?.removeClassStatMods(unit)
                unit.unitClass?.removeClassTraits(unit)
                unitClass?.setClassStatMods(unit)
                charInfo?.assignStats(unit)
                charInfo?.assignAppearanceRecursively(unit)
                unitClass?.assignAppearanceRecursively(unit)
                race?.assignAppearanceRecursively(unit)
                charInfo?.assignSkillsAndTraitsRec(unit)
                raceVarient?.assignSkillsAndTraitsRec(unit)
                unitClass?.assignSkillsAndTraitsRec(unit)
                race?.assignSkillsAndTraitsRec(unit)
                charInfo?.assignLearnableAbilities(unit)
                race?.assignLearnableAbilities(unit)
                unitClass?.assignLearnableAbilities(unit)
                unit.raceName?.let {
                    unit.unitClass?.getRaceVariant(unit.raceName!!)?.assignLearnableAbilities(unit)
                }
                // Walk up the race's parent templates until one defines a size
                var sizeassigner: UnitTemplate? = race
                while (sizeassigner?.size == null && sizeassigner?.parentName != null) {
                    sizeassigner = Global.assets.getUnitTemplate(sizeassigner.parentName!!)
                }
                unit.size = sizeassigner?.size ?: unit.size
                unit.size ?: run { unit.size = EUnitSize.Medium }
                unitClass?.run {
                    // A unit with a class starts at CLASSLVL 1 with that class in its history.
                    unit.set(EStat.CLASSLVL, 1)
                    unit.addClassHistory()
                }
                (charInfo?.controlled ?: unitClass?.controlled ?: race?.controlled)?.let {
                    unit.controlled = it
                }
                unit.updateWeight()
            }

            /**
             * Adds a full MAXEXP of EXP per pass until LVL reaches the target; each level above
             * the class's baseLevel tries a skill and lower levels raise a stat, so going from 1
             * to 5 with baseLevel 3 raises stats at 2 and 3 and learns at 4 and 5.
             */
            fun levelUp(unit: UnitModel, level: Int, skillAssign: Boolean = true) {
                var baseLevel = 1
                unit.className?.let {
                    baseLevel = Global.assets.unitClassMap[it].baseLevel
                }
                while (unit[EStat.LVL]<level) {
                    unit.getStat(EStat.EXP)?.addBaseStat(unit[EStat.MAXEXP])
                    if (skillAssign) {
                        if (unit[EStat.LVL] > baseLevel)
                            unit.learnLevelUpAbility()
                        else unit.learnLevelUpStat()
                    }
                }
            }

            /**
             * Like levelUp, but after each level it checks the next history class. When CLASSLVL,
             * or LVL without a class, reaches its minLevel, the class skill is fixed and the unit
             * changes class. The next target is the following history entry or, with autoPromote,
             * a promotion of the new class. At the end the unit switches to the last history class
             * if the walk stopped early.
             */
            fun levelUpAndPromote(unit: UnitModel, levelToUp: Int, history: GdxArray<ClassConstraint>?, skillAssign: Boolean = true, changeHigherClassIfPossible: Boolean = false) {
                var fck = history?.getOrNull(1)
                if(fck==null && changeHigherClassIfPossible){
                    val unitClass = unit.unitClass
                    val race = unit.unitRace

                    val promotionClass = unitClass?.getAConstraintToPromote() ?: race?.getAConstraintToPromote()
                    fck=promotionClass
                }

                var baseLevel = 1

                var changeClassIfEnoughLevel = fck ?: null
                var i = 1

                while (unit[EStat.LVL] < levelToUp) {

                    unit.getStat(EStat.EXP)?.addBaseStat(unit[EStat.MAXEXP])
                    if (skillAssign) {
                        if (unit[EStat.LVL] > baseLevel) {
                            unit.learnLevelUpAbility()
                        } else unit.learnLevelUpStat()
                    }

                    val levelStat = if (unit.unitClass != null) EStat.CLASSLVL else EStat.LVL
                    val currentLevel = unit.get(levelStat)
                    // With history [A 1, B 5], the unit becomes B at level 5 and the next target,
                    // index 2, is absent.
                    if (changeClassIfEnoughLevel != null && changeClassIfEnoughLevel.minLevel <= currentLevel) {
                        unit.fixClassSkill()

                        if (unit.changeClassOrRace(changeClassIfEnoughLevel.className)) {
                            i++
                            changeClassIfEnoughLevel = history?.getOrNull(i)

                            if(changeClassIfEnoughLevel == null && changeHigherClassIfPossible){
                                val unitClass = unit.unitClass
                                val race = unit.unitRace

                                val promotionClass = unitClass?.getAConstraintToPromote() ?: race?.getAConstraintToPromote()
                                changeClassIfEnoughLevel=promotionClass
                            }

                            baseLevel = (Global.assets.getUnitTemplate(changeClassIfEnoughLevel?.className) as? UnitClass)?.baseLevel ?: 1
                        } else {
                            // A failed change stops further promotion.
                            changeClassIfEnoughLevel = null
                        }
                    }
                }
                // Catches a unit that did not reach the final class of its history during
                // levelling.
                history?.run{get(size - 1)?.className }?.let{
                    if (unit.className != it && (history?.size ?: 0) - 1 >= i) {
                        unit.changeClass(it)
                    }
                }
            }

            /**
             * Result of parseUnitString; each field stays null until a token fills it.
             */
            data class UnitInfoParsed(
                    var charInfo: CharInfo? = null,
                    var race: Race? = null,
                    var unitClass: UnitClass? = null,
                    var level: Int? = null,
                    var sex: ESex? = null) {
                fun isValid(): Boolean{
                    if(hasNotEnoughtInfo()) return false
                    return isClassChangeable()
                }

                fun hasNotEnoughtInfo() = charInfo == null && unitClass ==null && race==null
                /**
                 * The requested sex must fit the race and class, and the race must not restrict
                 * the class.
                 */
                fun isClassChangeable():Boolean {
                    sex?.let {
                        if (!hasSex(race, unitClass, it)) {
                            return false
                        }
                    }

                    if (race != null && unitClass != null && race!!.isRestricted(unitClass!!)) {
                        return false
                    }
                    return true
                }
            }

		}

        /**
         * Named set of body-part visuals for one outfit type; setOutfit writes them into the
         * unit's slots and removeOutfit clears them.
         */
        open class Outfit() {
            var name = ""
            var type = EOutfitType.UNDEFINED
            var headType = EHeadGearType.NONE
            var inCompatibleTypes: Array<EHeadGearType>? = null
            var parts: HashMap<String, String>? = null

            /**
             * Refused when the current HEAD outfit's head gear type is listed as incompatible; no
             * head outfit counts as NONE.
             */
            fun isWearable(unit: UnitModel): Boolean {
                val headType = unit[EOutfitType.HEAD]?.headType ?: EHeadGearType.NONE
                inCompatibleTypes?.let {
                    if (it.contains(headType)) return false
                }
                return true
            }

            /**
             * Removes the outfit of the same type first, then maps each part name to an inventory
             * slot and sets its visual, creating a blank item when needed; tint applies only to
             * outfit slots. A null visual keeps the item and only refreshes it, and UNDEFINED
             * outfits are applied without being recorded.
             */
            fun setOutfit(unit: UnitModel, tint: Color? = null) {
                LogManager.stopLogging()
                unit.inventory?.apply {
                    if (outfits == null) outfits = HashMap()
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
                        val pos = bodyPart?.toInventorySlot() ?: return@forEach
                        val slot = unit.inventory?.getSlot(pos) ?: return@forEach
                        if(vuName != null) { // set vu.
                            if (slot.itemModel == null)
                                slot.itemModel = ItemModel()
                            slot.itemModel?.vuName = vuName
                            (slot.itemModel?.view as? ItemView)?.setVU()
                            if(tint != null && pos.isOutfit)
                                slot.itemModel?.color = Color(tint)
                            slot.itemModel?.matchView()
                        }else{
                            if(tint != null && pos.isOutfit)
                                slot.itemModel?.color = Color(tint)
                            (slot.itemModel?.view as? ItemView)?.setVU()
                            slot.itemModel?.matchView()
                        }
                    }
                }
                LogManager.resumeLogging()
            }
            /**
             * Clears slots of parts that carry a visual and refreshes the others; the map entry is
             * dropped only while it still points at this outfit, so a replacement already stored
             * there stays.
             */
            fun removeOutfit(unit: UnitModel) {
                LogManager.stopLogging()
                parts?.forEach {
                    val bodyPart = UnitInventory.BODY_PARTS.values().find { v -> v.name == it.key }
                    val vuName = it.value
                    val pos = bodyPart?.toInventorySlot() ?: return@forEach
                    val slot = unit.inventory?.getSlot(pos) ?: return@forEach

                    if(vuName != null) {
                        slot.itemModel = null
                    } else{
                        (slot.itemModel?.view as? ItemView)?.setVU()
                        slot.itemModel?.matchView()
                    }
                }
                if(unit.inventory?.outfits?.getOrNull(type) == this) // make sure its still this.
                    unit.inventory?.outfits?.remove(type)
                LogManager.resumeLogging()
            }
            /**
             * fix sets the inventory flag that shields this type from removeOutfits and
             * changeOutfits; the three head types share fixHead.
             */
            enum class EOutfitType{ SKIN, HEAD_ACC1,HEAD_ACC2, HEAD, TOP, BOTTOM, UNDEFINED;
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

        /**
         * Lists of outfit names per type for one race and sex.
         */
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
             * Combines each type's array with the other's through plusOrNull.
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
