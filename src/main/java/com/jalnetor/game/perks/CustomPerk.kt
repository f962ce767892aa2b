/*
 * Turns a data-defined perk into live game behaviour. PerkInfo holds parsed perk items, and
 * createPerk copies them, resolved for one level, into a CustomPerk. initPerkItem then prepares
 * modifiers, abilities, sub-perks and stat change templates, each stored under the item's index as
 * a string. Every lifecycle and combat hook of the perk leads into apply, which walks the items in
 * order, keeps those whose apply time, use limit, conditions and changed-stat filter match, and
 * carries out the item's EApply action. ZoC perks place sub-perks on nearby floors through
 * setTilePerks, and group-targeted items push member perks onto allies, summons or enemies through
 * PerkItem.addMemberPerk. perkItems must be assigned before any member reads it, and the
 * index-keyed maps must stay in step with it.
 */
package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.UI.MarkedDrawer
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.TargetingInfo
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.diffStr
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getAutoInc
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.invPercent
import com.jalnetor.game.basics.minus
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.basics.percent
import com.jalnetor.game.basics.pick
import com.jalnetor.game.basics.plus
import com.jalnetor.game.command.CChangeClass
import com.jalnetor.game.command.CCreateUnit
import com.jalnetor.game.command.CInvalidateMove
import com.jalnetor.game.command.CLineEffect
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CPush
import com.jalnetor.game.command.CResurrect
import com.jalnetor.game.command.CSetDir
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.SnowTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.EEquipStat
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk.PerkInfo.EApply
import com.jalnetor.game.perks.CustomPerk.PerkInfo.EApplyLimitType
import com.jalnetor.game.perks.CustomPerk.PerkInfo.ETarget
import com.jalnetor.game.perks.CustomPerk.PerkInfo.PerkItem
import com.jalnetor.game.perks.CustomPerk.PerkInfo.ZoCType
import com.jalnetor.game.perks.statusEffects.phyNerfs.ArmorCrushed
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatChangeComputer
import com.jalnetor.game.stats.StatModifier
import com.jalnetor.game.stats.StatModifier.EModType
import com.jalnetor.game.view.ItemView
import java.util.EnumSet

/**
 * A perk whose behaviour comes entirely from its perkItems list. The item's position in that list,
 * turned into a string, is the shared key for mods, abilities, perks and statChangeInfos.
 * Inserting or removing an item without keeping those keys aligned makes an item pick up another
 * item's prepared data.
 */
class CustomPerk : Perk() {
    /**
     * Limits when setTilePerks places tile perks, based on the owner's basic attack type. Always
     * places them regardless of weapon. The value also picks which description key getZocInfo and
     * getPerkInfoDescription use for BasicSkill perks.
     */
    enum class EZocCondition {
        Always,
        MeleeBasicAttack,
        RangedBasicAttack
    }

    /**
     * While true, apply returns before looking at any item, so the perk stays attached but does
     * nothing. Only EnablePerk and DisablePerk items on another perk change it. Kryo's
     * VersionFieldSerializer reads this field only from data written at or after the given
     * version, so older data keeps the default false.
     */
    @VersionFieldSerializer.Since(260210)
    private var disabled = false
    /**
     * Ability instances keyed by item index, filled by initPerkItem for Ability and EnrollSkill
     * items. Each is built with manaFree and skipCastMotion set. The map stays null until the
     * first such item is initialised.
     */
    var abilities: LinkedHashMap<String, Ability>? = null
    /**
     * Records the restriction and AI override names applied by Restrict and ChangeAI items.
     * onDettached walks this list to undo each one and then clears it, so any name applied to the
     * unit must land here or it is never reverted.
     */
    var etcNames: ArrayList<String>? = null
    /**
     * Stat change templates keyed by item index, built by initElementalDamage and initAbsDamage.
     * apply always copies a template before altering it, so the stored template keeps its original
     * amounts across applications.
     */
    var statChangeInfos: LinkedHashMap<String, StatChangeInfo>? = null
    /**
     * The item this perk came from. It lets Stat and EquipStat items fold their values into the
     * item's equipment modifiers, and it is the model behind the OwnerItem target. RemoveItem
     * removes it from its slot, and abilities created by AddSkill and AddLearnableSkill record it
     * as their owner item.
     */
    var ownerItem: ItemModel? = null
    /**
     * One flag per EPerkCondition, indexed by ordinal. createPerk sets OnAttached, and nothing in
     * this class clears a flag.
     */
    var conditionsFlag = Array<Boolean>(EPerkCondition.values().size){false}
    /**
     * Sub-perks currently placed on floors by setTilePerks. The list is reused between calls and
     * grown or shrunk to match the number of chosen floors, so existing tile perk instances
     * survive a recompute.
     */
    var tilePerks: ArrayList<Perk>? = null
    /**
     * When set, setTilePerks creates tile perks with PerkGenerator under this name at the perk's
     * level; subPerkInfo is used only when this is null.
     */
    var tilePerkName: String? = null
    var subPerkInfo: PerkInfo? = null
    /**
     * Selects how setTilePerks picks floors. None disables tile placement, and only Near, Far,
     * NearRectangular, BasicSkill, BasicSkillBdry and Skill produce floors.
     */
    var zocType: PerkInfo.ZoCType = PerkInfo.ZoCType.None
    var zocCondition: EZocCondition = EZocCondition.Always
    /**
     * Range passed to the room floor queries for Near, Far and NearRectangular, and shown as the
     * number in the ZoC description text for the other non-skill types.
     */
    var zocRange = 1
    /**
     * The TargetData that last triggered an Ability item while this perk sat on a floor. apply
     * skips the floor ability while the current target data is the same object, and turnInitAction
     * clears it each turn.
     */
    var targetDataBackup: TargetData? = null
    /**
     * Index of the EnrollSkill item, written by initPerkItem only when that item's ability info
     * exists. getEnrolledAbility reads abilities under this index, so with no EnrollSkill item it
     * stays 0 and returns whatever ability item 0 prepared.
     */
    var enrollAbilityIndex = 0
    /**
     * Colour given to the attached model in onAttached; onDettached resets the model to opaque
     * white whenever this is set.
     */
    var tint: Color? = null
    /**
     * Items whose apply time is OnAttached and whose target is a group (see isAllMemberPerk).
     * createPerk gives each one its own memberPerks map. apply skips them for OnAttached, so they
     * reach units only through activateMemberPerks and the ally and enemy hooks.
     */
    var allMemberInfos: ArrayList<PerkInfo.PerkItem>? = null
    /**
     * Maps a parameter name to an item index and the field of that item it controls; setParam and
     * getParam resolve names through it.
     */
    var params: HashMap<String, PerkInfo.PerkItem.IntModTypePair>? = null
    /**
     * Shared use counter for ZoC sub-perks. A tile perk whose apply succeeds on a limited item
     * calls incCurrN on its owner perk, and isLimitApplicable compares applyN with this
     * owner-level count. Turn and Battle resets clear it together with the item counters.
     */
    var currN = 0

    /**
     * Called by apply on the owner perk when one of its tile perks applies a limited item.
     */
    fun incCurrN() {
        currN++
    }

    /**
     * True only for a perk of type ZoC that has an owner perk, as the tile perks placed by
     * setTilePerks do when their own type is ZoC. apply, isLimitApplicable and the limit resets
     * use it to count applications on the owner instead of on the item.
     */
    val isZocPerk: Boolean
        get() = perkType == EPerkType.ZoC && ownerPerk != null

    /**
     * Must be assigned before any method here runs; createPerk does this. Reading it before
     * assignment throws UninitializedPropertyAccessException. Every index-keyed map in this class
     * mirrors the order of this list.
     */
    lateinit var perkItems: ArrayList<PerkInfo.PerkItem>

    // A named parameter points at one value of one perk item
    fun setParam(name: String, num: Int) {
        // Unknown names and indices outside perkItems are ignored. Only the raw field on the item
        // changes. apply reads add, mul, set, applyN, duration and level straight from the item,
        // so it sees the new number at once. Modifiers enrolled earlier by initPerkItem keep the
        // old value until reInitPerkItems rebuilds them.
        params?.getOrNull(name)?.let{
            val index = it.index
            val modType = it.modType
            perkItems.getOrNull(index)?.let{
                when (modType) {
                    PerkInfo.PerkItem.PerkItemModType.Add -> it.add = num
                    PerkInfo.PerkItem.PerkItemModType.Mul -> it.mul = num
                    PerkInfo.PerkItem.PerkItemModType.Set -> it.set = num
                    PerkInfo.PerkItem.PerkItemModType.ApplyN -> it.applyN = num
                    PerkInfo.PerkItem.PerkItemModType.Duration -> it.duration = num
                    PerkInfo.PerkItem.PerkItemModType.Level -> it.level = num
                    else -> {}
                }
            }
        }
    }

    /**
     * Returns the field named by the parameter, or a default when that field is null: Mul gives
     * 100, Duration gives -1, Level gives 1, and the others give 0. For example, a name mapped to
     * item 2 with mod type Mul, where item 2 has mul null, returns 100.
     */
    fun getParam(name: String): Int {
        params?.getOrNull(name)?.let{
            val index = it.index
            val modType = it.modType
            perkItems.getOrNull(index)?.let{
                return when (modType) {
                    PerkInfo.PerkItem.PerkItemModType.Add -> it.add ?: 0
                    PerkInfo.PerkItem.PerkItemModType.Mul -> it.mul ?: 100
                    PerkInfo.PerkItem.PerkItemModType.Set -> it.set ?: 0
                    PerkInfo.PerkItem.PerkItemModType.ApplyN -> it.applyN ?: 0
                    PerkInfo.PerkItem.PerkItemModType.Duration -> it.duration ?: -1
                    PerkInfo.PerkItem.PerkItemModType.Level -> it.level ?: 1
                }
            }
        }
        // Reached when the name is unknown or the index has no item.
        return 0
    }

    /**
     * Rebuilds every index-keyed structure from the current perkItems. dettach runs first, while
     * the old mods and sub-perks are still in place, and only then are the maps emptied and each
     * item initialised again in index order.
     */
    fun reInitPerkItems() {
        dettach()
        mods.clear()
        abilities?.clear()
        perks?.clear()
        statChangeInfos?.clear()
        perkItems.forEachIndexed{ index, perkItem -> initPerkItem(index, perkItem, ownerItem) }
    }

    // Copies each entry after the given index to the key one lower
    fun pullTheIndex(index: Int) {
        // Runs before the removed item leaves perkItems, so the size still counts it. With four
        // items and index 1 removed, keys 2 and 3 are copied to 1 and 2. Entries are copied, not
        // moved, so the highest key keeps its previous value. A missing source key leaves the
        // lower key unchanged.
        for(i in (index + 1)..<perkItems.size) {
            mods.getOrNull(i.toString())?.let { mods[(i - 1).toString()] = it }
            abilities?.getOrNull(i.toString())?.let { abilities?.set((i - 1).toString(), it) }
            perks?.getOrNull(i.toString())?.let { perks?.set((i - 1).toString(), it) }
            statChangeInfos?.getOrNull(i.toString())?.let { statChangeInfos?.set((i - 1).toString(), it) }
        }
    }

    /**
     * Pushes the item's member perk onto every unit of the targeted group of the owner unit.
     * Allies includes the owner and AlliesExcludeOwner skips it. Summons takes allies whose
     * summoner is the owner, and every other target falls through to the owner's enemies. Nothing
     * happens when the perk is not attached to a UnitModel.
     */
    fun activateMemberPerks(perkItem: PerkInfo.PerkItem) {
        var model = modelAttached as? UnitModel
        if(perkItem.applyTarget.equalsAmong(PerkInfo.ETarget.Allies, PerkInfo.ETarget.AlliesExcludeOwner)) {
            val includeSelf = perkItem.applyTarget == PerkInfo.ETarget.Allies
            model?.let{
                it.allies?.forEach {
                    if (it == model) {
                        if (includeSelf) perkItem.addMemberPerk(it, this)
                    } else {
                        perkItem.addMemberPerk(it, this)
                    }
                }
            }
        }
        else if(perkItem.applyTarget.equalsAmong(PerkInfo.ETarget.Summons)) {
            // Only allies that the owner itself summoned qualify; a summon of another ally does
            // not.
            model?.let{
                it.allies?.forEach {
                    if (it.summoner == model) {
                        perkItem.addMemberPerk(it, this)
                    }
                }
            }
        }
        else {
            // Reached for Enemies; any other group target the item could carry would also land
            // here.
            model?.let{
                it.getEnemies()?.forEach {
                    perkItem.addMemberPerk(it, this)
                }
            }
        }
    }
    /**
     * Calls dettach on every member perk but keeps the map entries. A later addMemberPerk finds
     * the stored perk and re-adds it to the same member instead of creating a new one.
     */
    fun deactivateMemberPerks(perkItem: PerkInfo.PerkItem) {
        val model = modelAttached as? UnitModel
        perkItem.memberPerks?.forEach{(_, p) ->
            p.dettach()
        }

    }

    /**
     * Drops member perks held by units outside the owner's party. The keys are copied to a list
     * first, so removing entries while iterating does not disturb the map being walked.
     * onBattleEnd calls this for every member item.
     */
    fun removeEnemyMemberPerks(perkItem: PerkInfo.PerkItem) {
        val model = modelAttached as? UnitModel ?: return
        perkItem.memberPerks
            ?.keys
            ?.toList()
            ?.forEach{ u ->
                if(u.party != model.party) {
                    perkItem.memberPerks?.get(u)?.dettach()
                    perkItem.memberPerks?.remove(u)
                }
            }
    }

    /**
     * Recomputes the floors that carry this perk's tile perks. Every tile perk is first taken off
     * its floor, so any early return below leaves none placed. Work happens only when the attached
     * model is on the room and the game is running, or the mode is Skirmish.
     */
    fun setTilePerks(room: Room? = Global.mc.currentRoom) {
        removeTilePerksFromFloor()
        modelAttached?.let { attachedModel ->
            if (attachedModel.onRoom && (InputManager.inGame ||
                        Global.gameMode == Environment.EGameMode.Skirmish)) {
                // Created here because tilePerks has no value unless a previous call built it.
                if (tilePerks == null) {
                    tilePerks = ArrayList()
                }
                tilePerks?.let {

                    // Stays null for ZoC types with no floor rule, so nothing is placed again
                    // after the removal above.
                    var tileFloors: List<FloorModel>? = null
                    val castAsUnit = attachedModel as? UnitModel
                    val basicAttackSkill = castAsUnit?.basicAttackSkill

                    // A non-unit model, or a unit without a basic attack skill, fails both the
                    // melee and the ranged condition and gets no tile perks.
                    when(zocCondition) {
                        EZocCondition.MeleeBasicAttack -> {
                            if (basicAttackSkill?.info?.abilityType != EAbilityType.Melee) {
                                return
                            }
                        }
                        EZocCondition.RangedBasicAttack -> {
                            if (basicAttackSkill?.info?.abilityType != EAbilityType.Ranged) {
                                return
                            }
                        }
                        else -> {}
                    }

                    when(zocType) {
                        // Only walkable floors are kept for every distance-based type. Near and
                        // NearRectangular differ only in the third argument passed to
                        // getFloorsNear.
                        ZoCType.Near -> tileFloors = room?.getFloorsNear(attachedModel,
                            zocRange, false, false)?.filter { floor -> floor.isWalkable() }
                        ZoCType.Far -> tileFloors = room?.getFloorsFar(attachedModel,
                            zocRange, false)?.filter { floor -> floor.isWalkable() }
                        ZoCType.NearRectangular -> tileFloors = room?.getFloorsNear(attachedModel,
                            zocRange, true, false)?.filter { floor -> floor.isWalkable() }
                        // Uses the floors the basic attack skill can target right now. isAvailable
                        // must pass with the given flags, and distance 0, the owner's own floor,
                        // is excluded. If the skill is unavailable, tileFloors stays null and no
                        // floors get a perk.
                        ZoCType.BasicSkill -> {
                            castAsUnit?.let { unit ->
                                basicAttackSkill?.let { basicAttackSkill ->
                                    if (basicAttackSkill.isAvailable(unit, true,
                                            true, true, true, true,
                                            false, false, true)) {
                                        TargetComputer.computeRange(
                                            attachedModel, basicAttackSkill, room
                                        )
                                            .filter { it.isTarget && it.distance > 0 }.map {
                                                it.model as FloorModel }.let {
                                                tileFloors = it
                                            }
                                    }
                                }
                            }
                        }
                        // Like BasicSkill but keeps only the outer ring. With a maximum range of
                        // 3, only targetable floors at distance exactly 3 receive a tile perk.
                        ZoCType.BasicSkillBdry -> {
                            castAsUnit?.let { unit ->
                                basicAttackSkill?.let { basicAttackSkill ->
                                    if (basicAttackSkill.isAvailable(unit, true,
                                            true, true, true, true,
                                            false, false, true)) {
                                        TargetComputer.computeRange(
                                            attachedModel, basicAttackSkill, room
                                        )
                                            .filter { it.isTarget &&
                                                    it.distance > 0 &&
                                                    it.distance == basicAttackSkill.maxRange()
                                            }.map {
                                                it.model as FloorModel }.let {
                                                tileFloors = it
                                            }
                                    }
                                }
                            }
                        }
                        // Uses the enrolled ability from getEnrolledAbility, which may come from
                        // the owner perk, and calls computeRange without the room argument.
                        ZoCType.Skill -> {
                            castAsUnit?.let { unit ->
                                getEnrolledAbility()?.let { enrolledAbility ->
                                    if (enrolledAbility.isAvailable(unit, true,
                                            true, true,
                                            true, true,
                                            false, false, true)) {
                                        TargetComputer.computeRange(
                                            attachedModel, enrolledAbility
                                        )
                                            .filter { it.isTarget && it.distance > 0
                                            }.map {
                                                it.model as FloorModel }.let {
                                                tileFloors = it
                                            }
                                    }
                                }
                            }
                        }
                        else -> {}
                    }

                    tileFloors?.let { tileFloors ->
                        // Keep one tile perk per target floor
                        val toAdd = tileFloors.size - it.size
                        if(toAdd > 0) {
                            for (i in 0 until toAdd) {
                                // tilePerkName wins when set; otherwise a perk is built from
                                // subPerkInfo with no owner item.
                                val subPerk = tilePerkName.let { name ->
                                    if (name != null) PerkGenerator.createPerk(name, level) else subPerkInfo?.createPerk(level, null)
                                }
                                subPerk?.let { subPerk -> it.add(subPerk) }
                            }
                        }
                        else if(toAdd < 0) {
                            for(i in 0 until -toAdd) {
                                // Removes from the end, so the perks on the first floors are the
                                // ones kept.
                                it.removeAt(it.size - 1)
                            }
                        }

                        // Floors and tile perks are paired by position. ownerPerk and caster are
                        // set again on every call, so reused perks always point at this perk and
                        // the current model.
                        tileFloors.forEachIndexed { idx, floor ->
                            it.getOrNull(idx)?.let { perk ->
                                perk.ownerPerk = this
                                perk.caster = modelAttached
                                floor.addPerk(perk, false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Detaches each tile perk from the floor it sits on but keeps the list, so the next
     * setTilePerks can reuse the same instances.
     */
    fun removeTilePerksFromFloor() {
        tilePerks?.forEach { tilePerk ->
            tilePerk.modelAttached?.removePerk(tilePerk, false)
        }
    }

    /**
     * Only forgets the perks. Call removeTilePerksFromFloor first if they are still placed, or
     * they stay on their floors with no list to reach them.
     */
    fun clearTilePerks() {
        tilePerks?.clear()
    }

    /**
     * Reads the flag set by setConditionFlag; the array has one slot per EPerkCondition, so every
     * condition has a valid slot.
     */
    fun hasCondition(condition: EPerkCondition): Boolean {
        return conditionsFlag[condition.ordinal]
    }

    fun setConditionFlag(condition: EPerkCondition) {
        conditionsFlag[condition.ordinal] = true
    }

    init {
        tilePerkName?.let {
            tilePerks = ArrayList()
        }
        subPerkInfo?.let {
            tilePerks = ArrayList()
        }
    }

    /**
     * Builds the ZoC text shown for a placed perk and returns an empty string when zocType is
     * None. The bundle key and number depend on the type: distance types pass zocRange, and the
     * skill-based types pass -1 with their own key. simpleInfo gives a one-line heading with the
     * sub-perk name instead.
     */
    fun getZocInfo(showUpgrade: Boolean = false, simpleInfo: Boolean = false): String {
        if(zocType != ZoCType.None) {
            var zocInfo = ""
            val bundleName: String
            // Types not listed, such as Far and BasicSkillBdry, use the plain key with zocRange.
            val tokenNumber: Int = when(zocType) {
                ZoCType.Near -> {
                    bundleName = "zoc_perk"
                    zocRange
                }
                ZoCType.NearRectangular -> {
                    bundleName = "zoc_perk"
                    zocRange
                }
                ZoCType.BasicSkill -> {
                    bundleName = when(zocCondition) {
                        EZocCondition.Always -> "zoc_perk_basic"
                        EZocCondition.MeleeBasicAttack -> "zoc_perk_basic_melee"
                        EZocCondition.RangedBasicAttack -> "zoc_perk_basic_ranged"
                    }
                    -1
                }
                ZoCType.Skill -> {
                    bundleName = "zoc_perk_skill"
                    -1
                }
                else -> {
                    bundleName = "zoc_perk"
                    zocRange
                }
            }

            // The short form appends the melee or ranged note only when zocCondition is not
            // Always.
            if(simpleInfo) {
                val zocAdjunct = when (zocCondition) {
                    EZocCondition.Always -> ""
                    EZocCondition.MeleeBasicAttack -> "(" + I18NManager.getBundle("melee_basic_zoc") + ")"
                    EZocCondition.RangedBasicAttack -> "(" + I18NManager.getBundle("ranged_basic_zoc") + ")"
                }
                // The square-bracket tokens are libGDX font colour markup: a colour name opens a
                // colour and an empty pair closes it.
                zocInfo += "# [YELLOW]" + I18NManager.getBundle("zoc_perk_name")+ "[]$zocAdjunct : "

                // An absent sub-perk name is looked up as an empty perk name.
                zocInfo += I18NManager.getPerkName(subPerkInfo?.perkName ?: "") + "\n => "
                zocInfo += (subPerkInfo?.getPerkInfoDescription(level, showUpgrade,
                    simpleInfo) ?: null)
                zocInfo += "\n\n"
            }
            else {
                // The number for the bundle comes from the when above; for BasicSkill and Skill it
                // is -1.
                zocInfo += "# " + I18NManager.getBundle(bundleName, tokenNumber.toString()) + "\n\n"
                zocInfo += "# "+ I18NManager.getBundle("tile_perk") + ": [YELLOW]" + I18NManager.getPerkName(subPerkInfo?.perkName ?: "") + "[]\n"
                zocInfo += (subPerkInfo?.getPerkInfoDescription(level, showUpgrade, simpleInfo) ?: null)
                zocInfo += "\n\n"
            }

            return zocInfo
        }
        else {
            return ""
        }
    }

    /**
     * Puts the ZoC text first, then one line per perk item. Items whose getInfo returns null add
     * nothing. When otherPerk is also a CustomPerk, each item is described against the other
     * perk's first item with the same stat.
     */
    override fun getPerkDescription(otherPerk: Perk?, simpleInfo: Boolean, showUpgrade: Boolean): String {
        var perkInfo = ""

        if(zocType != ZoCType.None) {
            perkInfo += getZocInfo(simpleInfo = simpleInfo)
        }

        // For example, a main-hand stat at +5 and the matching off-hand stat at +5 both see the
        // pair. getInfo then returns null for the non-main stat and a both-hand name for the main
        // one, so the pair shows as one line.
        perkItems.forEach { perkItem ->
            // True when a matching item with the same values exists for the other hand
            val hasOffHandPair = perkItem.statToChange.getOtherHandStat()?.let { offHandStat ->
                perkItems.firstOrNull {
                    it.statToChange == offHandStat &&
                            it.set == perkItem.set &&
                            it.add == perkItem.add &&
                            it.mul == perkItem.mul
                } != null
            } ?: false
            // The reference item is used only when otherPerk is a CustomPerk. It is matched by the
            // same stat.
            perkItem.getInfo((otherPerk as? CustomPerk)?.perkItems?.
                firstOrNull { it.statToChange == perkItem.statToChange },
                0, hasOffHandPair, null, null,
                showUpgrade, simpleInfo, this, null)?.let {
                // Each item's text ends with its own newline, so the result ends with one too.
                perkInfo += "$it\n"
            }
        }

        return perkInfo
    }

    /**
     * Builds one row per describable item: a TextButton holding a wrapping, left-aligned label,
     * with a tooltip taken from setTooltip. prefWidth, when given, fixes the row width; otherwise
     * rows grow to the table's width. Level 0 is passed to getInfo here, unlike the Steal tooltip,
     * which uses the perk's level.
     */
    override fun getPerkDescriptionTable(pos: TooltipManager.EPosition, simpleInfo: Boolean, showUpgrade: Boolean,
                                         prefWidth: Float?): Table {
        var perkInfoTable = Table()

        perkItems.forEach { perkItem ->
            val hasOffHandPair = perkItem.statToChange.getOtherHandStat()?.let { offHandStat ->
                perkItems.firstOrNull {
                    it.statToChange == offHandStat &&
                            it.set == perkItem.set &&
                            it.add == perkItem.add &&
                            it.mul == perkItem.mul
                } != null
            } ?: false
            // The same both-hand pairing as getPerkDescription decides which of two paired items
            // returns text.
            perkItem.getInfo(null, 0, hasOffHandPair, null, null,
                showUpgrade, simpleInfo, this, null)?.let {
                // The style name is looked up in the shared UI skin.
                val buttonTable = TextButton(it, Global.assets.uiSkin, "transparent_bracket")
                buttonTable.label.setAlignment(Align.left)
                // With the label untouchable, presses fall through to the button, where the
                // tooltip and touch listeners are attached.
                buttonTable.label.touchable = Touchable.disabled

                buttonTable.label.wrap = true
                // The button's own layout already holds the label; clearing it lets the label be
                // added back with explicit cell sizing.
                buttonTable.clearChildren()
                if (prefWidth != null) {
                    // The label gets 20 units less than the row so it fits inside the button's own
                    // width.
                    buttonTable.add(buttonTable.label).width(prefWidth - 20F).left().row()
                } else {
                    buttonTable.add(buttonTable.label).growX().left().row()
                }

                if (prefWidth != null) {
                    perkInfoTable.add(buttonTable).width(prefWidth).left().row()
                } else {
                    perkInfoTable.add(buttonTable).growX().left().row()
                }

                // Uses the extension defined just below, which is reachable because it is a member
                // of this class.
                buttonTable.setTooltip(perkItem, pos)
            }
        }

        return perkInfoTable
    }

    // Adds a tooltip to the actor that describes what the perk item applies
    fun Actor.setTooltip(perkItem: PerkInfo.PerkItem, pos: TooltipManager.EPosition) {
        // Each apply type gets its own tooltip. Ability, AddSkill and Perk need applyArg to look
        // up a name and show nothing without it. Ability and AddSkill also attach a touch-down
        // listener built from the same argument.
        val applyArg = perkItem.applyArg
        val stat = perkItem.statToChange
        when (perkItem.applyType) {
            PerkInfo.EApply.Ability -> {
                if (applyArg != null) {
                    val abName = I18NManager.getAbName(applyArg)
                    val abDesc = I18NManager.getAbDesc(applyArg)
                    addTooltip(abName, null, abDesc, 180f, pos)
                    onTouchDown(listener = CustomPerkSetTooltipAction1(applyArg))
                }
            }
            PerkInfo.EApply.AddSkill -> {
                if (applyArg != null) {
                    val abName = I18NManager.getAbName(applyArg)
                    val abDesc = I18NManager.getAbDesc(applyArg)
                    addTooltip(abName, null, abDesc, 180f, pos)
                    onTouchDown(listener = CustomPerkSetTooltipAction2(applyArg))
                }
            }
            PerkInfo.EApply.Perk -> {
                if (applyArg != null) {
                    val perkName = I18NManager.getPerkName(applyArg)
                    val perkDesc = I18NManager.getPerkDesc(applyArg)
                    addTooltip(perkName, null, perkDesc, 180f, pos)
                }
            }
            PerkInfo.EApply.Stat -> {
                if (stat != null)
                    addTooltip(stat.getName(), null, stat.getDesc(), 180f, pos)
            }
            // HP uses the life steal title; any other stat uses the resource steal title with the
            // stat name. The body is this item's own description at the perk's level.
            PerkInfo.EApply.Steal -> {
                val name = if (perkItem.statToChange == EStat.HP) I18NManager.getBundle("life_steal") else I18NManager.getBundle("resource_steal", stat!!.getName())
                addTooltip(name, null, perkItem.getInfo(null, level, false, null, null, ownerPerk = this@CustomPerk)
                        ?: "", 180f, pos)
            }
            PerkInfo.EApply.ArmorCrush -> {
                addTooltip(I18NManager.getBundle("armor_crush_title"), null, I18NManager.getBundle("armor_crush_desc"), 180f, pos)
            }
            // Only the NoPenalty argument has a tooltip; other equip stat arguments show none.
            PerkInfo.EApply.EquipStat -> {
                when(applyArg) {
                    "NoPenalty" -> addTooltip(I18NManager.getBundle("no_penalty"), null, I18NManager.getBundle("no_penalty_desc"), 180f, pos)
                }
            }
            else -> {}
        }
    }

    /**
     * Returns false for a null target. FirstTarget and LastTarget match only when the target
     * shares a coordinate with the first or last entry of unitTargets; every other target type
     * passes. With no unitTargets the left side is null, so the check passes only if the target's
     * coord is itself null.
     */
    fun checkTarget(target: Model?, unitTargets: List<Model>? = null, targetType: PerkInfo.ETarget): Boolean {
        if (target == null)
            return false

        return when (targetType) {
            PerkInfo.ETarget.FirstTarget -> unitTargets?.firstOrNull()?.coord == target.coord
            PerkInfo.ETarget.LastTarget -> unitTargets?.lastOrNull()?.coord == target.coord
            else -> true
        }
    }
    /**
     * Names matched against the tokens of an item's changedStatType. apply uses them to gate an
     * item on the kind of stat change being processed, and getInfo uses them to word the trigger.
     * Always has no branch in apply, so it leaves the result as it was.
     */
    enum class EChangedStatType{
        Attack,
        Damaging,
        PhysicalAttack,
        MagicalAttack,
        WeaponAttack,
        PhysicalMeleeAttack,
        PhysicalRangedAttack,
        RangedAttack,
        Healing,
        NonDarkHealing,
        NonPhysicalHealing,
        Always,
        Summon,
        Buff, Debuff,
        Guardable

    }

    /**
     * Runs every perk item whose apply time matches [perkCondition] and whose conditions hold.
     */
    fun apply(perkCondition: EPerkCondition, info: StatChangeInfo? = null,
              caster: Model? = null, target: Model? = null, unitTargets: List<Model>? = null,
              targetData: TargetData? = null,
              ability: Ability? = null,
              forInform: Boolean = false,
              floor: FloorModel? = null,
              floorFrom: FloorModel? = null,
              stackPerk: Perk? = null)
    {
        // An unattached perk does nothing; the local copy lets the lambdas below use a non-null
        // model.
        val modelAttachedFinal = this.modelAttached ?: return
        // Disabled perks skip every item, including OnDettached and OnDead items.
        if(disabled) return

        // Holds whether the previous item whose time matched passed its checks, so an
        // IfPrecedingApplied item runs only after one that did. Items skipped by their limit or
        // time leave it unchanged. An item that passes its checks but whose action fails still
        // counts as applied here.
        var lastApplied = false
        perkItems.forEachIndexed { index, item ->
            if(perkCondition == EPerkCondition.OnAbilityDone && item.applyType == EApply.Ability && item.applyArg == "#Basic"){
                deactivateMod(index.toString())
            }

            // Items that have reached applyN uses in their limit period are skipped entirely and
            // leave lastApplied untouched.
            if(item.isLimitApplicable(this) == false) return@forEachIndexed
            // Group items fire through activateMemberPerks, so running them here for OnAttached
            // would apply them a second time.
            if(item.isAllMemberPerk && perkCondition == EPerkCondition.OnAttached) return@forEachIndexed
            // An item matches on its exact time, or when it is DuringUnitIsOnFloor and a unit
            // arrives or the perk attaches. For a stackable perk, OnStacked re-runs OnAttached
            // items. IfPrecedingApplied items match whenever the preceding matched item applied.
            if(item.applyTime == perkCondition
                || (item.applyTime == EPerkCondition.DuringUnitIsOnFloor && perkCondition.equalsAmong(EPerkCondition.OnUnitArrived, EPerkCondition.OnAttached))
                || (stackable && perkCondition == EPerkCondition.OnStacked && item.applyTime == EPerkCondition.OnAttached)
                || (item.applyTime == EPerkCondition.IfPrecedingApplied && lastApplied)){
                // Null when the perk sits on a floor or a non-unit model; many actions below then
                // need applyCaster or do nothing.
                val unitAttachedFinal = modelAttachedFinal as? UnitModel
                // For a tile perk the owning unit is the model of the owner perk. This caster is
                // used to filter AlliesExcludeOwner and as the owner for group condition checks.
                val applyCaster = unitAttachedFinal ?: (ownerPerk?.modelAttached as? UnitModel)
                // Resolved through ETarget.getTarget. Group targets resolve to the target passed
                // in, so actions using applyTarget can hit that model as well as the group list
                // below.
                val applyTarget: Model? = item.applyTarget.getTarget(this, caster, target, unitTargets)
                // Only Mark reads this model. OwnerBack names the floor behind the owner, based on
                // its facing.
                val applyCasterModel: Model? = when(item.applyArg){
                    "Target" -> target
                    "Caster" -> caster
                    "PerkCaster" -> this.caster
                    "Owner" -> modelAttached
                    "OwnerItem" -> ownerItem
                    "OwnerBack" -> modelAttached?.let { owner -> owner.floor()?.nearFloor(owner.modelDir.opposite()) }
                    else -> null
                }
                // Group list for the item target; null for single-target items. It is a var
                // because group conditions narrow it below.
                var applyTargetModels: List<UnitModel>? = when(item.applyTarget){
                    ETarget.Allies -> modelAttachedFinal.unit()?.allies
                    ETarget.AlliesExcludeOwner -> modelAttachedFinal.unit()?.allies?.filter { it != applyCaster }
                    ETarget.Enemies -> modelAttachedFinal.unit()?.getEnemies()
                    // getRandom receives the item's add as the count; an item with add 3 picks
                    // three enemies, and no add picks one.
                    ETarget.EnemiesRandom -> {
                        modelAttachedFinal.unit()?.getEnemies()?.let {
                            it.getRandom(item.add ?: 1)
                        }
                    }
                    // Allies that the attached unit summoned, the same rule activateMemberPerks
                    // uses.
                    ETarget.Summons -> modelAttachedFinal.unit()?.let { summoner ->
                        val allies = summoner.allies
                        allies?.filter { it.summoner == summoner }
                    }
                    else -> null
                }
                // IfPrecedingApplied items skip both the condition checks and the changed-stat
                // filter; their own pass or fail is already decided by lastApplied.
                var applied = true
                if(item.applyTime != EPerkCondition.IfPrecedingApplied) {
                    // OnAttached items skip their condition list but still go through the
                    // changed-stat filter below.
                    if(item.applyTime != EPerkCondition.OnAttached) {
                        // all stops at the first failing condition, so group filters listed after
                        // it do not run. No conditions means the item passes.
                        applied = item.conditions?.all {
                            // A condition aimed at a group never fails the item; it removes the
                            // units that fail it from applyTargetModels. This can leave an empty
                            // list, which then makes group actions do nothing.
                            if(it.conditionTarget.equalsAmong(ETarget.Allies, ETarget.Enemies, ETarget.AlliesExcludeOwner, ETarget.Summons)) {
                                applyTargetModels = applyTargetModels?.filter { unit ->
                                    it.checkConditionAgainst(this, applyCaster, unit, null, info, ability)
                                }
                                true
                            }else {
                                it.checkCondition(this, caster, target, info, targetData, ability)
                            }
                        } ?: true
                    }
                    // Only runs when conditions passed. A recognised type can turn applied back to
                    // true or to false.
                    if(applied) {
                        // each listed type overwrites the result; unknown names keep it
                        item.changedStatType?.split(*charArrayOf())?.forEach {
                            // A token with the MagicalAttack: prefix names a damage type as well
                            // and is handled in the else branch.
                            if (!it.startsWith("MagicalAttack:")) {
                                when (EChangedStatType.values().firstOrNull { type -> type.name == it }) {
                                    EChangedStatType.Attack -> applied = info?.isAttack() == true
                                    EChangedStatType.Damaging -> applied = info?.isDamaging(target) == true
                                    EChangedStatType.PhysicalAttack -> applied = info?.isPhysicalAttack() == true
                                    // With no stat change info, the ability in targetData decides
                                    // by its physical or magical type.
                                    EChangedStatType.MagicalAttack -> applied = if(info != null) info.isMagicalAttack() else targetData?.ability?.info?.phyMagType == EPhyMagType.Magical
                                    EChangedStatType.WeaponAttack -> applied = info?.isWeaponAttack() == true
                                    EChangedStatType.PhysicalMeleeAttack -> applied = info?.isPhysicalMeleeAttack() == true
                                    EChangedStatType.PhysicalRangedAttack -> applied = info?.isPhysicalRangedAttack() == true
                                    EChangedStatType.RangedAttack -> applied = info?.isRangedAttack() == true
                                    EChangedStatType.NonDarkHealing -> applied = info?.isNonDarkHealing() == true
                                    EChangedStatType.NonPhysicalHealing -> applied = info?.isNonPhysicalHealing() == true
                                    EChangedStatType.Healing -> applied = info?.statChangeType == EStatChangeType.Healing
                                    EChangedStatType.Guardable -> applied = info?.guardable == true
                                    EChangedStatType.Summon -> applied = info?.statChangeType == EStatChangeType.Summon
                                    EChangedStatType.Buff -> applied = info?.statChangeType == EStatChangeType.Buff
                                    EChangedStatType.Debuff -> applied = info?.statChangeType == EStatChangeType.Debuff
                                    else -> {}
                                }
                            } else {
                                // Fails at once when there is no magical attack.
                                applied = if (info?.isMagicalAttack() == true) {
                                    // The prefix MagicalAttack: is 14 characters long, so
                                    // MagicalAttack:Holy leaves Holy, compared with the EDmgType
                                    // names. An unknown name gives null, and the comparison is
                                    // then with null.
                                    val dmgTypeName = it.substring(14)
                                    val dmgType = EDmgType.values().firstOrNull { type -> type.name == dmgTypeName }
                                    info.dmgType == dmgType
                                } else false
                            }
                        }
                    }
                }

                // When forInform is set, most actions below are skipped. EquipStat and
                // ModifyStatChange still rewrite info, and Stat items with temporal times still
                // activate their modifiers. Computed figures therefore include those effects even
                // when nothing else happens.
                val show = !forInform
                if(applied) {
                    // The values are read once per item so every branch sees the same numbers,
                    // including ones changed through setParam.
                    val usedMul = item.mul
                    val usedAdd = item.add
                    val usedSet = item.set
                    val usedTurnsToLast = item.duration
                    val usedLevel = item.level
                    // Only Summon reads this value, as the number of units to create.
                    val usedApplyN = item.applyN ?: 1

                    // Each branch returns whether its action worked. Most return applied
                    // unchanged, while Activate, Revive, InvalidateMove, Ability and Heal can
                    // report false. That result decides the message, the use count and the visual
                    // effect below.
                    val succeeded: Boolean = when(item.applyType){
                        // With an ability, the modifier is registered under the skill name joined
                        // to the argument, for example a skill A and ManaCost give AManaCost.
                        // onSkillRemoved turns off that same key. Without an ability, ManaCost and
                        // CoolingTime edit the current targetData directly, add before set.
                        EApply.SkillStat ->{
                            if(show) {
                                val skillName = ability?.name
                                when(item.applyArg){
                                    "ManaCost" -> {
                                        if(ability != null) {
                                            if (usedAdd != null)
                                                enrollAndActivateMod("${skillName}ManaCost", usedAdd,
                                                    stat = ability.manaCostStat)
                                        }else {
                                            if(targetData != null) {
                                                if(usedAdd != null)
                                                    targetData.manaCost += usedAdd
                                                else if(usedSet != null)
                                                    targetData.manaCost = usedSet
                                            }
                                        }
                                    }
                                    "MaxCharge" -> {
                                        if(ability != null) {
                                            // Max charge is raised only for abilities that already
                                            // use charges.
                                            if (ability.maxCharge > 0)
                                                if (usedAdd != null)
                                                    enrollAndActivateMod("${skillName}MaxCharge", usedAdd,
                                                        stat = ability.maxChargeStat)
                                        }
                                    }
                                    "CoolingTime" -> {
                                        if(ability != null) {
                                            if (usedAdd != null)
                                                enrollAndActivateMod("${skillName}CoolingTime", usedAdd, stat = ability.coolingTimeStat)
                                        }else {
                                            if(targetData != null) {
                                                if(usedAdd != null)
                                                    targetData.coolingTime += usedAdd
                                                else if(usedSet != null)
                                                    targetData.coolingTime = usedSet
                                            }
                                        }
                                    }
                                    "Level" -> {
                                        if(ability != null) {
                                            if (usedAdd != null)
                                                enrollAndActivateMod("${skillName}Level", usedAdd, stat = ability.levelStat)
                                        }
                                    }
                                }
                            }
                            // SkillStat reports applied even when no ability or target data was
                            // available.
                            applied
                        }
                        // Each token of applyArg is checked against four enums, and one token may
                        // match more than one. Every match is applied to the target unit and its
                        // name recorded in etcNames, so onDettached can lift it.
                        EApply.Restrict -> {
                            if(show) {
                                val unit = applyTarget?.unit()
                                item.applyArg?.split(*charArrayOf())?.forEach {
                                    val restrictType = UnitModel.ERestrictType.values().firstOrNull { at ->
                                        at.name == it
                                    }
                                    if(restrictType != null && unit != null) {
                                        unit.restrict(restrictType)
                                        if(etcNames == null) etcNames = arrayListOf()
                                        etcNames?.add(restrictType.name)
                                    }
                                    val phyMagType = EPhyMagType.values().firstOrNull { at ->
                                        at.name == it
                                    }
                                    if(phyMagType != null && unit != null) {
                                        unit.restrictPhyMagType(phyMagType)
                                        if(etcNames == null) etcNames = arrayListOf()
                                        etcNames?.add(phyMagType.name)
                                    }
                                    val abilityType = EAbilityType.values().firstOrNull { at ->
                                        at.name == it
                                    }
                                    if(abilityType != null && unit != null) {
                                        // An ability-type restriction applies to physical, magical
                                        // and mixed abilities alike, matching the three removals
                                        // in onDettached.
                                        unit.restrictAbilityType(EPhyMagType.Physical, abilityType)
                                        unit.restrictAbilityType(EPhyMagType.Magical, abilityType)
                                        unit.restrictAbilityType(EPhyMagType.PhyAndMag, abilityType)
                                        if(etcNames == null) etcNames = arrayListOf()
                                        etcNames?.add(abilityType.name)
                                    }
                                    val school = SchoolOfAbility.values().firstOrNull { at -> at.name == it }
                                    if(school != null && unit != null) {
                                        unit.restrictSchool(school)
                                        if(etcNames == null) etcNames = arrayListOf()
                                        etcNames?.add(school.name)
                                    }
                                }
                            }
                            applied
                        }
                        // For example, an ability pushing 2 with this item's add at 1 adds
                        // nothing. An ability pushing 1 with add 1 still queues this push, because
                        // only a larger existing push suppresses it. The push goes from the
                        // owner's position toward the target.
                        EApply.Push -> {
                            if(show) {
                                if(unitAttachedFinal != null && target != null) {
                                    val push = Global.cm.currentTargetData?.ability?.getPushInfo()
                                    if(!(push != null && push.amount > (usedAdd ?: 1)))
                                    Global.cm.addDerivedCommand(CPush(target, unitAttachedFinal,
                                        unitAttachedFinal.pos.directionTo(target.pos), false, usedAdd ?: 1))
                                }
                            }
                            applied
                        }
                        // The amount comes from applyArg as an integer, falling back to add. Gold,
                        // Mana and Rage go to the target unit's party, and other stats are ignored
                        // but still show the message.
                        EApply.Resource -> {
                            if(show) {
                                val unit = applyTarget?.unit()
                                val party = unit?.party
                                val arg = item.applyArg?.toIntOrNull() ?: usedAdd
                                if (party != null && arg != null) {
                                    when(item.statToChange){
                                        EStat.Gold -> party.addGold(arg)
                                        EStat.Mana -> {
                                            // Outside OnHit, mana can exceed the party maximum;
                                            // during OnHit the normal capped addition is used.
                                            if(item.applyTime != EPerkCondition.OnHit) party.addManaIgnoreMax(arg)
                                            else party.addMana(arg)
                                        }
                                        EStat.Rage -> party.addRage(arg)
                                        else -> {}
                                    }
                                    applyTarget?.showMessage(item.statToChange.getShortName() + "+${arg}")
                                }
                            }
                            applied
                        }
                        // Returns false when already active, so nothing is counted or shown.
                        // lastApplied still records the item as applied.
                        EApply.Activate -> {
                            if(show) {
                                if(isActivated) false
                                else {
                                    activate()
                                    applied
                                }
                            } else applied
                        }
                        // Clears the countdown text that DeActivateAfter may have put on the
                        // owner's corpse view.
                        EApply.DeActivate -> {
                            if(show && isActivated) {
                                val unit = (modelAttachedFinal as? UnitModel)
                                deactivate()
                                (unit?.corpse?.view as? ItemView)?.timeLimitString = null
                            }
                            applied
                        }
                        // For example, with add 3 and one turn since activation, the corpse view
                        // shows 2; once turnAfterActivated reaches 3 the perk deactivates and the
                        // text is cleared.
                        EApply.DeActivateAfter -> {
                            if(show && usedAdd != null && isActivated) {
                                val unit = (modelAttachedFinal as? UnitModel)
                                (unit?.corpse?.view as? ItemView)?.timeLimitString = (usedAdd - turnAfterActivated).toString()

                                if (turnAfterActivated >= usedAdd) {
                                    deactivate()
                                    (unit?.corpse?.view as? ItemView)?.timeLimitString = null
                                }
                            }
                            applied
                        }
                        // Only a dead target unit can be revived. It comes back in the current
                        // room, is set to DONE so it does not act again this turn, heals by mul
                        // percent (0 when unset) and refreshes its view.
                        EApply.Revive -> {
                            if(show) {
                                val targetUnit = applyTarget?.unit()
                                if (targetUnit == null || targetUnit.state != EUnitState.DEAD) false
                                else {
                                    targetUnit.revive(Global.mc.currentRoom, false)
                                    targetUnit.state = EUnitState.DONE
                                    targetUnit.healPercent(usedMul ?: 0)
                                    targetUnit.matchView()
                                    applied
                                }
                            } else applied
                        }
                        // Plays the two beam effects in parallel, then runs the resurrection for
                        // the target unit. The effects are drawn on the unit's corpse when it has
                        // one.
                        EApply.Resurrect -> {
                            if(show && target != null) {
                                val effectTarget: Model = (target as? UnitModel)?.corpse ?: target
                                Global.cm.runCommands(
                                    CParallel(
                                        CShowEffect("laser_head_thick", effectTarget, null, Vector3(0f, 0f, 0f), 0f)
                                            .also { it.setLight(80f, "") },
                                        CLineEffect("laser_thick", effectTarget, effectTarget, Vector3(0f, 0f, 0f))
                                            .also {
                                                it.durationRatio = 1f
                                                it.dZ = 500f
                                                it.vertical = true
                                                it.setLight(160f, "")
                                            },
                                    ),
                                    CResurrect(null, null).also { it.unit = target as? UnitModel }
                                )
                            }
                            applied
                        }
                        // The restriction check looks at the owner unit, or the owner perk's unit
                        // when this perk is on a floor. A missing target or a unit that cannot act
                        // sets applied to false. lastApplied then records a failure and blocks
                        // following IfPrecedingApplied items.
                        EApply.InvalidateMove -> {
                            val unit = (if(modelAttachedFinal is FloorModel) ownerPerk?.modelAttached?.unit() else modelAttachedFinal.unit())
                            if(show) {
                                if (target == null || unit?.isRestricted(UnitModel.ERestrictType.CannotAct) ?: false) {
                                    applied = false
                                    false
                                } else {
                                    // addFirst puts the invalidation ahead of derived commands
                                    // already queued, so it takes effect before them.
                                    Global.cm.derivedCommandQueue.addFirst(CInvalidateMove(target))
                                    applied
                                }
                            } else applied
                        }
                        // Only Target and Owner targets turn anything. The random case draws one
                        // of three indices for ModelDir.get; the other cases need both an owner
                        // unit and a target.
                        EApply.Facing -> {
                            if(show) {
                                var dir: ModelDir? = null
                                var apply: Model? = null
                                when(item.applyTarget){
                                    ETarget.Target -> {
                                        apply = target
                                        // Opposite turns the target to the direction from owner to
                                        // target, away from the owner. Without an argument it
                                        // turns to face the owner.
                                        dir = if(item.applyArg == "Opposite") {
                                            if(unitAttachedFinal != null && target != null) unitAttachedFinal.dirTo(target) else null
                                        } else if(item.applyArg == "Random") ModelDir.get(Randomizer.static.nextInt(3))
                                        else if(unitAttachedFinal != null && target != null) target.dirTo(unitAttachedFinal) else null
                                    }
                                    ETarget.Owner -> {
                                        apply = unitAttachedFinal
                                        // Opposite turns the owner to the direction from target to
                                        // owner, away from the target. Without an argument it
                                        // faces the target.
                                        dir = if(item.applyArg == "Opposite") {
                                            if(unitAttachedFinal != null && target != null) target.dirTo(unitAttachedFinal) else null
                                        } else if(item.applyArg == "Random") ModelDir.get(Randomizer.static.nextInt(3))
                                        else if(unitAttachedFinal != null && target != null) unitAttachedFinal.dirTo(target) else null
                                    }
                                    else -> {}
                                }
                                if(apply != null && dir != null) Global.cm.runCommand(CSetDir(apply, dir))
                            }
                            applied
                        }
                        // applyArg is tried as a strategy, then a perception, then a control mode,
                        // and the first match wins. A recorded Strategy, Perception or Controlled
                        // entry makes onDettached restore the unit's default or backup value.
                        EApply.ChangeAI -> {
                            if(show){
                                // The list is created even when no value matches.
                                if(etcNames == null) etcNames = arrayListOf()
                                if (applyTarget != null) {
                                    val strategy = EStrategy.values().firstOrNull {
                                        it.name == item.applyArg
                                    }
                                    if (strategy != null) {
                                        (applyTarget as? UnitModel)?.strategy = strategy
                                        etcNames?.add("Strategy")
                                    } else {
                                        val perception = EPerception.values().firstOrNull {
                                            it.name == item.applyArg
                                        }
                                        if (perception != null) {
                                            (applyTarget as? UnitModel)?.perception = perception
                                            etcNames?.add("Perception")
                                        } else {
                                            val controlled = EControlled.values().firstOrNull {
                                                it.name == item.applyArg
                                            }
                                            if(controlled != null) {
                                                (applyTarget as? UnitModel)?.controlled = controlled
                                                etcNames?.add("Controlled")
                                            }
                                        }
                                    }
                                }
                            }
                            applied
                        }
                        // The marking unit is applyCasterModel, so applyArg must name a unit
                        // source such as Target, Caster, PerkCaster or Owner. A unit applyTarget
                        // is marked alone; otherwise every unit in the group list is marked.
                        EApply.Mark -> {
                            if(show && applyCasterModel is UnitModel) {
                                if (applyTarget is UnitModel) {
                                    applyTarget.markedTarget = applyCasterModel
                                    MarkedDrawer.setAndDrawMarkersOf(applyCasterModel)
                                } else applyTargetModels?.forEach { unit ->
                                    unit.markedTarget = applyCasterModel
                                    MarkedDrawer.setAndDrawMarkersOf(applyCasterModel)
                                }
                            }
                            applied
                        }
                        // Finds the first perk on the target with the given name. Only a
                        // CustomPerk is affected, and nothing happens when the name is not found.
                        EApply.EnablePerk -> {
                            if(show) {
                                val perk = applyTarget?.findPerk { it.name == item.applyArg } as? CustomPerk
                                if (perk != null)
                                    perk.disabled = false
                            }
                            applied
                        }
                        // The disabled perk stays attached, and its apply returns early until an
                        // EnablePerk item turns it back on.
                        EApply.DisablePerk -> {
                            if(show) {
                                val perk = applyTarget?.findPerk { it.name == item.applyArg } as? CustomPerk
                                if (perk != null)
                                    perk.disabled = true
                            }
                            applied
                        }
                        // Passes the current stat change info, caster and target data along to the
                        // kill routine.
                        EApply.Kill -> {
                            if(show) {
                                val targetUnit = applyTarget?.unit()
                                if (targetUnit != null)
                                    targetUnit.prepareAndApplyDead(info, caster, targetData)
                            }
                            applied
                        }
                        // Both the current and idle animation are set, so the unit keeps the pose.
                        // Units whose state is ignored are left as they are. onDettached restores
                        // IDLE for OnAttached items aimed at the owner.
                        EApply.Anim -> {
                            if(show) {
                                val unit = applyTarget?.unit()
                                val anim = EAnim.values().firstOrNull { it.name == item.applyArg }
                                if(unit != null && anim != null && !unit.ignoreState()) {
                                    unit.currAnim = anim
                                    unit.idleAnim = anim
                                    unit.matchView()
                                }
                            }
                            applied
                        }
                        // Rewrites the stat change in place even when forInform is set, so
                        // computed figures include it.
                        EApply.EquipStat ->{
                            info?.let {
                                when(item.applyArg){
                                    "Crit" -> {
                                        // Multiplies first, then adds, with integer division: crit
                                        // 20 with mul 150 and add 5 becomes 20 * 150 / 100 = 30,
                                        // then 35.
                                        if(usedMul != null) it.crit = it.crit * usedMul / 100
                                        if(usedAdd != null) it.crit += usedAdd
                                    }
                                    "" -> {
                                        if(usedMul != null) {it.amount = it.amount * usedMul / 100; it.amountMax = it.amountMax * usedMul / 100}
                                        if(usedAdd != null) {it.amount += usedAdd; it.amountMax += usedAdd}
                                    }
                                    "" -> {
                                        if(usedMul != null) it.accuracy = it.accuracy * usedMul / 100
                                        if(usedAdd != null) it.accuracy += usedAdd
                                    }
                                }
                            }
                            applied
                        }
                        // On OnStacked, the existing modifier for this index grows instead of a
                        // new one being made. The stacking perk's add for the same index is used
                        // when present, otherwise this item's add, and only without either is mul
                        // applied.
                        EApply.Stat -> {
                            if(perkCondition == EPerkCondition.OnStacked){
                                if(show) {
                                    if(unitAttachedFinal != null) {
                                        val customPerk = stackPerk as? CustomPerk
                                        val stackedAdd = customPerk?.perkItems?.getOrNull(index)?.add ?: usedAdd
                                        if (stackedAdd != null) {
                                            mods.get(index.toString())?.let {
                                                // The modifier is reactivated after growing so the
                                                // attached unit's stat reflects the new amount.
                                                it.add(stackedAdd, stackedAdd)
                                                activateMod(unitAttachedFinal, index.toString(), item.statToChange)
                                            }
                                        } else if (usedMul != null) {
                                            mods.get(index.toString())?.let {
                                                it.mul(usedMul)
                                                activateMod(unitAttachedFinal, index.toString(), item.statToChange)
                                            }
                                        }
                                    }
                                }
                            }else {
                                // AP is changed directly on the unit instead of through a
                                // modifier, so it is not reverted later. Add wins over mul, and
                                // mul wins over set.
                                if(item.statToChange == EStat.AP){
                                    if(show) {
                                        if(unitAttachedFinal != null) {
                                            // The mul case truncates: 7 AP with mul 50 becomes 3.
                                            if(usedAdd != null) unitAttachedFinal.increaseAP(usedAdd)
                                            else if(usedMul != null) unitAttachedFinal.setAP((unitAttachedFinal.getAP() * usedMul * 0.01f).toInt())
                                            else if(usedSet != null) unitAttachedFinal.setAP(usedSet)
                                        }
                                    }
                                }else if(item.statToChange == EStat.Arrows){
                                    // Arrows are only ever added, and only when add is set.
                                    if(show) {
                                        if(unitAttachedFinal != null && usedAdd != null) unitAttachedFinal.addArrow(usedAdd)
                                    }
                                }else if(item.statToChange.isPartyStat()){
                                    // Party stats are changed through a modifier on the party's
                                    // stat object. onAddedToParty and onRemovedFromParty handle
                                    // the same modifiers when membership changes.
                                    if(show) {
                                        unitAttachedFinal?.party?.get(item.statToChange)?.let { stat ->
                                            activateMod(stat, index.toString())
                                        }
                                    }
                                } else {
                                    // When forInform is set, only temporal times activate here, so
                                    // computed figures include the bonus; afterAct and afterHit
                                    // turn these off again.
                                    if(show || item.applyTime.equalsAmong(EPerkCondition.OnWeaponUse, EPerkCondition.OnAct,
                                            EPerkCondition.BeforeAct, EPerkCondition.BeforeHit, EPerkCondition.BeforeComputeHit)) {
                                        unitAttachedFinal?.let {
                                            mods.get(index.toString())?.let { mod ->
                                                if(!mod.activated){
                                                    // The first activation logs only when forInform is
                                                    // not set.
                                                    activateMod(it, index.toString(), item.statToChange, log = !forInform)
                                                }else {
                                                    // A repeat trigger while active restarts the
                                                    // modifier's age; stackable items also stack another
                                                    // copy.
                                                    if(item.stackable) {
                                                        mod.turnAfterAttached = 0
                                                        stackMod(index.toString())

                                                    } else {
                                                        mod.turnAfterAttached = 0
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            applied
                        }
                        // Grants the skill if the unit's level meets the item level (default 1)
                        // and the ability is known to the assets. A new ability starts at level 0
                        // and is equipped if possible.
                        EApply.AddLearnableSkill -> {
                            if(show) {
                                val abilityName = item.applyArg
                                val targetUnit = unitAttachedFinal
                                if(targetUnit != null) {
                                    // An item level of 3 against a level 2 unit skips the grant
                                    // and registers the skill as learnable from level 3.
                                    val lvl = usedLevel ?: 1
                                    if (targetUnit.get(EStat.LVL) >= lvl) {
                                        if (abilityName != null && Global.assets.abilityInfoMap.containsKey(abilityName)) {
                                            val sameSkill = targetUnit.abilities.firstOrNull() {
                                                it.name == abilityName
                                            }
                                            // An ability the unit already has is not added again;
                                            // its level stat gets this index's modifier.
                                            if(sameSkill == null) {
                                                val newAbility = Ability(abilityName, 0)
                                                newAbility.ownerItem = ownerItem
                                                targetUnit.abilities.add(newAbility)
                                                targetUnit.inventory?.equipAbilityIfPossible(newAbility)
                                            }else activateMod(sameSkill.levelStat, index.toString())
                                        }
                                    } else {
                                        targetUnit.learnableAbilities?.let {
                                            // The constraint carries the skill name and the
                                            // required level; it is added only if the unit has a
                                            // learnable list.
                                            val ala = UnitModel.UnitTemplate.AbilityConstraint()
                                            ala.content = abilityName
                                            ala.minLevel = lvl
                                            it.add(ala)
                                        }
                                    }
                                }
                            }
                            applied
                        }
                        // Adds the named skill to the owner unit, or first picks one when applyArg
                        // is #ForSchool. Either way, the Add modifier that initPerkItem enrolled
                        // for this index raises the ability's level stat.
                        EApply.AddSkill -> {
                            if(show) {
                                var abilityName = item.applyArg
                                val skillsForSchool = Global.assets.skillsMapForSchool
                                val targetUnit = unitAttachedFinal
                                if(targetUnit != null && abilityName != null) {
                                    if(abilityName == "#ForSchool") {
                                        val list = arrayListOf<ArrayList<SkillInfo>>()
                                        SchoolOfAbility.values().forEach {
                                            // A school stat of 2 collects tiers 1 and 2 of that
                                            // school; values above 3 are capped at tier 3, and 0
                                            // collects nothing.
                                            val level = minOf(3, targetUnit.get(it.stat))
                                            for(i in 1..level) {
                                                skillsForSchool.getOrNull(it.ordinal)?.getOrNull(i)?.let { skillsWith ->
                                                    if(skillsWith.isNotEmpty())
                                                        list.add(skillsWith)
                                                }
                                            }
                                        }

                                        // draws again until the skill suits the unit's weapon
                                        if(list.isNotEmpty()) for (i in 0..23) {
                                            // A random tier, then a random skill within it. After
                                            // 24 draws without a weapon match, the last skill
                                            // drawn is kept.
                                            val random = list.getRandom().getRandom()
                                            abilityName = random.name
                                            // Writes the chosen name back into applyArg, so later
                                            // applications and onDettached see a concrete skill
                                            // and the random choice happens only once per item.
                                            abilityName?.let { name ->
                                                item.applyArg = name
                                            }
                                            if(random.checkWeaponType(targetUnit)) break
                                        }
                                    }
                                    val skillName = abilityName
                                    if (skillName != null && Global.assets.abilityInfoMap.containsKey(skillName)) {
                                        val unit = targetUnit
                                        // Reuses an ability the unit already has; otherwise
                                        // creates it at level 0 with this perk's owner item.
                                        val newAbility = unit.abilities.firstOrNull { it.name == skillName } ?: run {
                                            Ability(skillName, 0).also {
                                                it.ownerItem = ownerItem
                                                unit.abilities.add(it)
                                            }
                                        }
                                        activateMod(newAbility.levelStat, index.toString())
                                        unit.inventory?.equipAbilityIfPossible(newAbility)
                                    }
                                }
                            }
                            applied
                        }
                        // Casts a skill on the item's targets. The owner must be alive, unless the
                        // time is OnDead, and stat changes marked derived never trigger it. mul is
                        // the chance in percent, and no mul means it always casts.
                        EApply.Ability ->{
                            if(show) {
                                if(unitAttachedFinal != null) {
                                    if((!unitAttachedFinal.isDead || item.applyTime == EPerkCondition.OnDead)
                                        && (info == null || !info.derived)) {
                                        val applyArg = item.applyArg
                                        // #Basic casts the owner's basic attack skill, #Enrolled
                                        // casts the enrolled ability, and anything else uses the
                                        // ability prepared for this index.
                                        val abilityToInvoke =
                                            if (applyArg == "#Basic") {
                                                val basicAbility = unitAttachedFinal.basicAttackSkill
                                                if (basicAbility == null) null else {
                                                    // When the basic skill is not in the unit's ability
                                                    // list, this index's modifier is combined with its
                                                    // level stat.
                                                    if(!unitAttachedFinal.abilities.contains(basicAbility)) {
                                                        getMod(index.toString())?.let {
                                                            basicAbility.levelStat + it
                                                        }
                                                    }
                                                    basicAbility
                                                }
                                            } else if (applyArg == "#Enrolled") getEnrolledAbility()
                                            else abilities?.getOrNull(index.toString())
                                        if (abilityToInvoke != null && (usedMul == null || Randomizer.static.isInPercent(usedMul))) {
                                            // Devices are removed from both the single target and
                                            // the group. ignoreDead is set for OnDead items, and
                                            // the derived flag comes from the apply time's
                                            // possibleCounter.
                                            applyAbility(abilityToInvoke,
                                                item,
                                                unitAttachedFinal,
                                                if(applyTarget is DeviceModel) null else applyTarget,
                                                applyTargetModels?.filter { it !is DeviceModel },
                                                item.applyTime == EPerkCondition.OnDead, item.applyTime.possibleCounter())
                                        } else false
                                    } else false
                                } else if(modelAttachedFinal is FloorModel) {
                                    // A floor-attached perk casts for the unit of its owner perk,
                                    // and only when the target is not standing on that unit's
                                    // coordinate.
                                    val ownerUnit = ownerPerk?.modelAttached as? UnitModel
                                    modelAttachedFinal.content
                                    if(ownerUnit != null && ownerUnit.coord != target?.coord && (info == null || !info.derived)) {
                                        val abilityToInvoke =
                                            if (item.applyArg == "#Basic") ownerUnit.basicAttackSkill
                                            else if (item.applyArg == "#Enrolled") getEnrolledAbility()
                                            else abilities?.getOrNull(index.toString())
                                        if (abilityToInvoke != null && (usedMul == null || Randomizer.static.isInPercent(usedMul))) {
                                            // Compared with the stored target data below, so one
                                            // ability use cannot trigger the same floor perk
                                            // repeatedly.
                                            val currentTargetData = Global.cm.currentTargetData
                                            val backup = targetDataBackup
                                            // a floor triggers once per target data
                                            if(backup == null || currentTargetData != backup) {
                                                // Stored before casting, so an application reached
                                                // during this cast with the same target data is
                                                // skipped.
                                                targetDataBackup = currentTargetData
                                                val abilityTarget = if(applyTarget is DeviceModel) null else applyTarget
                                                val targets = applyTargetModels?.filter { it !is DeviceModel }
                                                val targetUnit = abilityTarget as? UnitModel
                                                // Casts only when the target is the owner unit, is
                                                // not a unit, or is alive.
                                                if(abilityTarget == ownerUnit || targetUnit == null || !targetUnit.isDead) {
                                                    applyAbility(abilityToInvoke, item, ownerUnit, abilityTarget, targets,
                                                        derived = item.applyTime.possibleCounter())
                                                } else false
                                            } else false
                                        } else false
                                    } else false
                                } else false
                            } else false
                        }
                        // Adds an ArmorCrushed perk to a single target that passes checkTarget.
                        // The amount comes from applyArg as an integer, falling back to add, and
                        // the owner unit is recorded as its caster.
                        EApply.ArmorCrush -> {
                            if(show) {
                                when(item.applyTarget){
                                    ETarget.Target, ETarget.FirstTarget, ETarget.LastTarget -> {
                                        if(checkTarget(target, unitTargets, item.applyTarget)) {
                                            val arg = ((item.applyArg?.toIntOrNull())) ?: item.add
                                            if(target != null && arg != null) {
                                                val perk = ArmorCrushed(arg)
                                                perk.caster = unitAttachedFinal
                                                target.addPerk(perk)
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                            }
                            applied
                        }
                        // Never steals from a target on the owner's own coordinate. EnemyParty
                        // skips the first and last target checks.
                        EApply.Steal -> {
                            if(show) {
                                when(item.applyTarget){
                                    ETarget.Target, ETarget.FirstTarget, ETarget.LastTarget -> {
                                        if (checkTarget(target, unitTargets, item.applyTarget) && modelAttachedFinal.coord != target?.coord)
                                            steal(item.statToChange, target, info, item, usedAdd, usedMul)
                                    }
                                    ETarget.EnemyParty -> {
                                        if (modelAttachedFinal.coord != target?.coord)
                                            steal(item.statToChange, target, info, item, usedAdd, usedMul)
                                    }
                                    else -> {}
                                }
                            }
                            applied
                        }
                        // Detaches this perk while apply is still walking its items, so later
                        // items in the same loop still run.
                        EApply.RemoveThis -> {
                            if(show){
                                dettach()
                            }
                            applied
                        }
                        // Creates applyN units (default 1) on the owner's floor, each summoned by
                        // the owner at the item level, default 1. add is passed as the duration,
                        // or -1 without it. A dead summoner or a missing floor creates nothing.
                        EApply.Summon -> {
                            if(show){
                                val floor = modelAttachedFinal.floor()
                                val level = usedLevel ?: 1
                                val turns = usedAdd ?: -1
                                val summoner = modelAttachedFinal.unit()
                                if(summoner?.isDead != true && floor != null) {
                                    repeat(usedApplyN) {
                                        val command = CCreateUnit(item.applyArg, floor, summoner, info)
                                        command.level = level
                                        command.summon = true
                                        // Each summon is flagged to be removed after battle, and
                                        // to stay when the summoner dies.
                                        command.deadAfterBattle = true
                                        command.onlyOne = false
                                        command.substitute = false
                                        command.duration = turns
                                        command.dieWhenSummonerIsDead = false
                                        Global.cm.runCommand(command)
                                    }
                                }
                            }
                            applied
                        }
                        // mul heals by percent and wins over add as a flat amount. Any dead unit
                        // reached, single or in the group, makes the item report false, even if
                        // others were healed.
                        EApply.Heal -> {
                            if(show) {
                                var healed = applied
                                if(applyTarget != null) {
                                    val unit = applyTarget.unit()
                                    if(unit != null) {
                                        if(unit.isDead) healed = false
                                        else {
                                            if(usedMul != null) unit.healPercent(usedMul)
                                            else if(usedAdd != null) unit.heal(usedAdd)
                                        }
                                    }
                                }
                                // Group units are healed as well as the single target, so a model
                                // in both can be healed twice.
                                applyTargetModels?.forEach { unit ->
                                    if(!unit.isDead) {
                                        if(usedMul != null) unit.healPercent(usedMul)
                                        else if(usedAdd != null) unit.heal(usedAdd)
                                    } else healed = false
                                }
                                healed
                            } else applied
                        }
                        // Adds the sub-perk named by applyArg, or a prepared one, to the target,
                        // with the owner unit, or the owner perk's model, as caster.
                        EApply.Perk -> {
                            if(show) {
                                val perk = when(item.applyTarget) {
                                    // A prepared perk is reused for single targets only under
                                    // DuringUnitIsOnFloor, because onUnitLeave detaches that same
                                    // instance. Other single-target times get a new perk each
                                    // time.
                                    ETarget.Target, ETarget.FirstTarget, ETarget.LastTarget -> if(item.applyTime == EPerkCondition.DuringUnitIsOnFloor) perks?.getOrNull(index.toString()) else null
                                    // Owner and OwnerItem targets always reuse the perk prepared
                                    // for this index.
                                    ETarget.Owner, ETarget.OwnerItem -> perks?.getOrNull(index.toString())
                                    else -> null
                                }
                                val caster = (modelAttached as? UnitModel) ?: ownerPerk?.modelAttached
                                // Without a single target each group unit receives its own newly
                                // made perk.
                                if (applyTarget != null) {
                                    item.addPerk(applyTarget, perk, caster)
                                } else {
                                    applyTargetModels?.forEach { unit->
                                        item.addPerk(unit, null, caster)
                                    }
                                }
                            }
                            applied
                        }
                        // Only acts when the target is a floor whose water terrain is deep water;
                        // puddles keep their movement modifier.
                        EApply.RemoveWaterPenalty -> {
                            if(show) {
                                (target as? FloorModel)?.let { floor ->
                                    if(floor.waterTerrain is WaterTerrain){
                                        (floor.waterTerrain as? WaterTerrain)?.removeMoveMod()
                                    }
                                }
                            }
                            applied
                        }
                        // Adds a second damage hit of the template's element, queued as a derived
                        // command. Stat changes already marked derived never trigger it, and the
                        // template itself is marked derived, so the extra hit cannot trigger
                        // another.
                        EApply.ElementalDamage -> {
                            if(show && (info == null || !info.derived)) {
                                when(item.applyTarget){
                                    ETarget.Target, ETarget.TargetTile, ETarget.FirstTarget, ETarget.LastTarget -> {
                                        if(checkTarget(target, unitTargets, item.applyTarget)) {
                                            // Copied so the stored template keeps its percentage
                                            // for the next trigger.
                                            val statChange = statChangeInfos?.get(index.toString())?.copy()
                                            if(target != null && statChange != null && (info == null || !info.derived)
                                                && checkTarget(target, unitTargets, item.applyTarget)) {
                                                // A percentage template becomes a flat amount of the
                                                // triggering change: 40 damage at 25 percent deals
                                                // 40 * 25 * 0.01 = 10. Crit is cleared and the item
                                                // duration applied.
                                                if(statChange.amountPercent > 0) {
                                                    statChange.amount = ((info?.amount ?: 0) * statChange.amountPercent * 0.01f).toInt()
                                                    statChange.amountPercent = 0
                                                    statChange.crit = 0
                                                    statChange.critPercent = 0
                                                    statChange.duration = usedTurnsToLast ?: 0
                                                }
                                                Global.cm.addDerivedCommand(CStatChange(target, modelAttachedFinal, statChange))
                                            }
                                        }
                                    }
                                    // The owner-targeted form hurts the attached unit itself and
                                    // skips the duration setting used above.
                                    ETarget.Owner -> {
                                        if(unitAttachedFinal == null || !unitAttachedFinal.isDead) {
                                            if(checkTarget(unitAttachedFinal, unitTargets, item.applyTarget)) {
                                                val statChange = statChangeInfos?.get(index.toString())?.copy()
                                                if(unitAttachedFinal != null && statChange != null && (info == null || !info.derived)
                                                    && checkTarget(unitAttachedFinal, unitTargets, item.applyTarget)) {
                                                    if(statChange.amountPercent > 0) {
                                                        statChange.amount = ((info?.amount ?: 0) * statChange.amountPercent * 0.01f).toInt()
                                                        statChange.amountPercent = 0
                                                        statChange.crit = 0
                                                        statChange.critPercent = 0
                                                    }
                                                    Global.cm.addDerivedCommand(CStatChange(unitAttachedFinal, modelAttachedFinal, statChange))
                                                }
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                            }
                            applied
                        }
                        // Deals the template's absolute damage as a derived command, under the
                        // same derived rules as ElementalDamage.
                        EApply.AbsDamage -> {
                            if(show && (info == null || !info.derived)) {
                                when(item.applyTarget){
                                    ETarget.Target, ETarget.FirstTarget, ETarget.LastTarget -> {
                                        if(checkTarget(target, unitTargets, item.applyTarget)) {
                                            val statChange = statChangeInfos?.get(index.toString())?.copy()
                                            if(target != null && statChange != null && (info == null || !info.derived)
                                                && checkTarget(target, unitTargets, item.applyTarget)) {
                                                // Damage to a target on the owner's own coordinate
                                                // has no attacker.
                                                val attacker = if(target.coord == modelAttachedFinal.coord) null else modelAttachedFinal
                                                Global.cm.addDerivedCommand(CStatChange(target, attacker, statChange))
                                            }
                                        }
                                    }
                                    ETarget.Owner -> {
                                        if(unitAttachedFinal == null || !unitAttachedFinal.isDead) {
                                            if(checkTarget(unitAttachedFinal, unitTargets, item.applyTarget)) {
                                                val statChange = statChangeInfos?.get(index.toString())?.copy()
                                                if(unitAttachedFinal != null && statChange != null && (info == null || !info.derived)
                                                    && checkTarget(unitAttachedFinal, unitTargets, item.applyTarget)) {
                                                    Global.cm.addDerivedCommand(CStatChange(unitAttachedFinal, modelAttachedFinal, statChange))
                                                }
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                            }
                            applied
                        }
                        // Overrides the result of the current stat change with the named result;
                        // unknown names change nothing.
                        EApply.StatResult -> {
                            if(show) {
                                val result = item.applyArg?.let { arg ->
                                    CStatChange.EResult.values().firstOrNull { it.name == arg }
                                }
                                if(result != null && info != null) info.result = result
                            }
                            applied
                        }
                        // Edits the stat change being processed in place, according to applyArg.
                        // Only Reflect checks forInform, so all other edits also shape computed
                        // figures.
                        EApply.ModifyStatChange -> {
                            if(info != null) {
                                when(item.applyArg) {
                                    "Accuracy" -> {
                                        // Add wins over mul: accuracy 80 with mul 125 becomes 80 *
                                        // 125 * 0.01 = 100.
                                        if(usedAdd != null) info.accuracy += usedAdd
                                        else if(usedMul != null) info.accuracy = (info.accuracy * usedMul * 0.01f).toInt()
                                    }
                                    "Duration", "SummonDuration", "PerkDuration" -> {
                                        // Only positive durations change: 3 with add 2 becomes 5,
                                        // and 3 with mul 150 becomes 4.
                                        if(info.duration > 0) {
                                            if(usedAdd != null) info.duration += usedAdd
                                            else if(usedMul != null) info.duration = (info.duration * usedMul * 0.01f).toInt()
                                        }
                                    }
                                    "Reflect" -> {
                                        // Sends the change back to applyTarget instead of letting
                                        // it land. The original is cancelled, and the copy is
                                        // marked derived, so it cannot be reflected again.
                                        if(show && applyTarget != null && !info.derived) {
                                            val reflected = info.copy()
                                            info.invalidated = true
                                            info.result = CStatChange.EResult.CANCELED
                                            reflected.derived = true
                                            // 30 damage with mul 50 reflects 15; without mul the
                                            // whole amount returns.
                                            reflected.amount = (info.amount * (usedMul ?: 100) * 0.01f).toInt()
                                            reflected.amountMax = (info.amountMax * (usedMul ?: 100) * 0.01f).toInt()
                                            reflected.amountType = AbilityInfoStatChangeInfo.EAmountType.Absolute
                                            reflected.accuracy = 300
                                            reflected.guardable = false
                                            Global.cm.addDerivedCommand(CStatChange(applyTarget, modelAttachedFinal, reflected))
                                        }
                                    }
                                    "SummonHigherTier" -> {
                                        if(info.statChangeType == EStatChangeType.Summon) {
                                            // Only the listed summon names are replaced; any other
                                            // name is left as it is.
                                            when(info.arg) {
                                                "Skeleton/Mage" -> info.arg = "Skeleton/Wizard"
                                                "Zombie" -> info.arg = "Ghoul"
                                                "Skeleton/NoviceArcher" -> info.arg = "Skeleton/Archer"
                                                "Skeleton/NoviceWarrior" -> info.arg = "Skeleton/Knight"
                                                "Skeleton/Footman" -> info.arg = "Skeleton/Guard"
                                                "Devil/Wizard" -> info.arg = "Devil/EliteWizard"
                                                "Skeleton/Bowman" -> info.arg = "Skeleton/Marksman"
                                                "Devil/Warrior" -> info.arg = "Devil/Warmonger"
                                                else -> {}
                                            }
                                        }
                                    }
                                    "HealingAmount", "Amount", "Damage" -> {
                                        if(usedAdd != null) {
                                            info.amount += usedAdd
                                            info.amountMax += usedAdd
                                        } else if(usedMul != null) {
                                            // Add wins over mul, and mul over set. For example, 25
                                            // with mul 120 becomes 30, and min and max change
                                            // together.
                                            info.amount = (info.amount * usedMul * 0.01f).toInt()
                                            info.amountMax = (info.amountMax * usedMul * 0.01f).toInt()
                                        } else if(usedSet != null) {
                                            info.amount = usedSet
                                            info.amountMax = usedSet
                                        }
                                    }
                                    "LevelToCaster" -> {
                                        // Adds the caster's level, or 1 when the caster is not a
                                        // unit, plus the item level: caster level 5 and item level
                                        // 2 give +7.
                                        info.amount += caster?.unit()?.get(EStat.LVL) ?: 1
                                        if(usedLevel != null) {
                                            info.amount += usedLevel
                                        }
                                    }
                                    "Dodge" -> {
                                        if(usedAdd != null) {
                                            // add is scaled by the facing modifier from
                                            // StatChangeComputer; if that returns 1.5, add 20
                                            // gives +30.
                                            info.dodge += ((item.add ?: 0) * StatChangeComputer.getDodgeFacingMod(target as? UnitModel, caster, info)).toInt()
                                        } else if(usedSet != null) {
                                            info.dodge = usedSet
                                        }
                                    }
                                    "Level" -> {
                                        if(usedLevel != null) {
                                            info.amount += usedLevel
                                        }
                                    }
                                    "ArmorPiercing" -> {
                                        info.armorPiercing = true
                                    }
                                    "ToHealing" -> {
                                        // Turns the change into a Dark healing with accuracy 100.
                                        info.dmgType = EDmgType.Dark
                                        info.statChangeType = EStatChangeType.Healing
                                        info.accuracy = 100
                                    }
                                    "GiveBack" -> {
                                        // Like Reflect, but the original change still lands, and
                                        // the copy goes to applyTarget scaled by mul.
                                        if(applyTarget != null && !info.derived) {
                                            val givenBack = info.copy()
                                            givenBack.derived = true
                                            givenBack.amount = (info.amount * (usedMul ?: 100) * 0.01f).toInt()
                                            givenBack.amountMax = (info.amountMax * (usedMul ?: 100) * 0.01f).toInt()
                                            givenBack.amountType = AbilityInfoStatChangeInfo.EAmountType.Absolute
                                            givenBack.accuracy = 300
                                            givenBack.guardable = false
                                            // When forInform is set, the copy is added to the
                                            // target data as a node instead of running.
                                            if(forInform) {
                                                val node = ModelNode(applyTarget)
                                                targetData?.markTargetSubMethod(modelAttachedFinal, node, givenBack, 0, false, null, true)
                                                targetData?.targetInfoList?.add(node)
                                            } else {
                                                Global.cm.addDerivedCommand(CStatChange(applyTarget, modelAttachedFinal, givenBack))
                                            }
                                        }
                                    }
                                    "SetGuardable" -> {
                                        info.guardable = true
                                    }
                                    "ToHolyAttack" -> {
                                        info.dmgType = EDmgType.Holy
                                        info.statChangeType = EStatChangeType.Damaging
                                        info.accuracy = 100
                                    }
                                    "Cancel" -> {
                                        // Cancels the change outright, using the same two fields
                                        // as Reflect.
                                        info.invalidated = true
                                        info.result = CStatChange.EResult.CANCELED
                                    }
                                    else -> {}
                                }
                            }
                            applied
                        }
                        // Runs the class change command on a unit target with applyArg as the new
                        // class.
                        EApply.ChangeClass -> {
                            if(show && target is UnitModel) {
                                Global.cm.runCommand(CChangeClass(target, item.applyArg))
                            }
                            applied
                        }
                        EApply.ChangeRace -> {
                            if(show && target is UnitModel) {
                                Global.cm.runCommand(CChangeClass(target, item.applyArg))
                            }
                            applied
                        }
                        // Takes the owner item out of its slot; nothing happens without an owner
                        // item or slot.
                        EApply.RemoveItem -> {
                            if(show) {
                                ownerItem?.slot?.removeItem()
                            }
                            applied
                        }
                        else -> applied
                    }
                    // lastApplied keeps the result of the checks, including InvalidateMove's
                    // change; applied becomes whether the action worked.
                    lastApplied = applied
                    applied = succeeded
                } else lastApplied = applied

                // Follow-up work runs only for a real application whose action worked.
                if(show && applied) {
                    // A tile perk shows its owner perk's name above the owner's model.
                    if(item.showNameOnApplied) {
                        val r = ownerPerk ?: this
                        val ownerModel = ownerPerk?.modelAttached ?: modelAttached
                        ownerModel?.showMessage(r.getNameToShow() + "!", 1f, Color.YELLOW)
                    }
                    if(item.applyLimitType != EApplyLimitType.None) {
                        // Tile perks count on the owner perk, so all tiles share one limit; other
                        // perks count on the item.
                        if (isZocPerk) (ownerPerk as? CustomPerk)?.incCurrN()
                        else item.currN = item.currN + 1
                        // With applyN 2, the second successful application brings currN to 2 and
                        // detaches the perk.
                        if(item.removePerkAfterLimit && (item.applyN ?: 0) <= item.currN) dettach()
                    }
                    // The effect plays on the owner for Owner items, otherwise on the target.
                    val targetModel = if(item.applyTarget == ETarget.Owner) modelAttachedFinal else target
                    val effectInfo = item.effectInfo
                    if(targetModel != null && effectInfo != null && InputManager.inGame) {
                        val command = createEffect(targetModel, effectInfo, false)
                        if(command != null) {
                            // Queued and run immediately, so the effect plays during the same
                            // step.
                            Global.cm.derivedCommandQueue.add(command)
                            Global.cm.runDerivedCommand()
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves value from the target to the owner. Gold is a chance-based theft, Mana, Rage and Soul
     * move between parties, and HP heals the owner by part of the damage dealt. Nothing happens
     * when the owner is a unit whose state is ignored.
     */
    fun steal(statToChange: EStat, target: Model?, info: StatChangeInfo?, perkItem: PerkItem, add: Int?, mul: Int?){
        if(this.modelAttached is UnitModel && (this.modelAttached as UnitModel).ignoreState())
            return
        when (statToChange) {
            EStat.Gold -> {
                val model = modelAttached
                val ownerModel = if (model is UnitModel) model else null
                val targetModel = target
                if (targetModel is UnitModel) {
                    // mul is the chance in percent and add the amount passed to stealGold; a gold
                    // message appears only when something was taken.
                    if (Randomizer.static.isInPercent(mul)) {
                        val amount = ownerModel?.stealGold(targetModel, add) ?: 0
                        if (amount > 0)
                            ownerModel?.showMessage("G" + amount, color = Color.GOLD)
                    }
                }
            }
            EStat.Mana, EStat.Rage, EStat.Soul -> {
                // The amount comes from applyArg as an integer, falling back to add.
                val number = perkItem.applyArg?.toIntOrNull() ?: perkItem.add
                // Without a unit target, the party of the owner's first enemy is used.
                val partyT = (target as? UnitModel)?.party ?: (modelAttached as? UnitModel)?.getEnemies()?.getOrNull(0)?.party

                val partyO = (modelAttached as? UnitModel)?.party
                if (partyT != null && partyO != null && number != null) {
                    when(statToChange) {
                        EStat.Mana -> {
                            // The value returned by addMana is treated as the change actually
                            // made. If the call returns -3, the owner's party gains 3, and a 0
                            // moves nothing.
                            val diff = partyT.addMana(-number)
                            if(diff != 0) {
                                (modelAttached as? Model)?.showMessage("Mana Steal${-diff}")
                                partyO.addMana(-diff)
                            }
                        }
                        EStat.Rage -> {
                            val diff = partyT.addRage(-number)
                            if(diff != 0) {
                                (modelAttached as? Model)?.showMessage("Rage Steal${-diff}")
                                partyO.addRage(-diff)
                            }
                        }
                        EStat.Soul -> {
                            val diff = partyT.addSoul(-number)
                            if(diff != 0) {
                                (modelAttached as? Model)?.showMessage("Soul Steal${-diff}")
                                partyO.addSoul(-diff)
                            }
                        }
                        else -> {}
                    }
                }
            }
            EStat.HP -> {
                // HP steal uses applyArg as a percent, falling back to mul.
                val number = perkItem.applyArg?.toIntOrNull() ?: mul
                if(info != null) {
                    val unitModel = (target)?.unit()
                    // Heals only when the target unit has unit type CHAR; the heal is the given
                    // percent of the change amount.
                    if (modelAttached is UnitModel && unitModel?.unitType == EUnitType.CHAR) {
                        (modelAttached as UnitModel).showMessage(
                            bundle("life_steal"),
                            color = Color.GREEN
                        )
                        (modelAttached as UnitModel).heal(
                            percent(
                                info.amount,
                                number
                            )
                        )
                        // With the Summoner argument, applyArg is not an integer, so mul sets the
                        // percent, and the owner's summoner is healed by the same amount.
                        if (perkItem.applyArg == "Summoner")
                            (modelAttached as UnitModel).summoner?.heal(percent(info.amount, number))
                    }
                }
            }
            else -> {

            }
        }
    }

    override fun deactivate() {
        super.deactivate()
        // Runs OnDeActivated items after the base deactivation.
        apply(EPerkCondition.OnDeActivated, null, null, null)
    }

    override fun onAddedToParty(party: Party, activateMemberPerks: Boolean) {
        super.onAddedToParty(party, activateMemberPerks)
        // Each party-stat modifier is bound to the new party's stat object.
        perkItems.forEachIndexed { i, it ->
            if(it.statToChange.isPartyStat())
                (modelAttached as? UnitModel)?.party?.get(it.statToChange)?.let { stat ->
                    activateMod(stat, i.toString())
                }
        }
        // Member perks are pushed only when the caller asks for it.
        if(activateMemberPerks)
            allMemberInfos?.forEach {
                activateMemberPerks(it)
            }
    }

    override fun onRemovedFromParty(party: Party) {
        super.onRemovedFromParty(party)
        // Party-stat modifiers are removed only when the unit's party still has that stat.
        perkItems.forEachIndexed { i, it ->
            if (it.statToChange.isPartyStat() && (modelAttached as? UnitModel)?.party?.get(it.statToChange) != null)
                getMod(i.toString())?.removeFromStat()
        }
        allMemberInfos?.forEach {
            deactivateMemberPerks(it)
        }
    }

    /**
     * Sets up everything that depends on the new model, then applies the OnAttached items, and
     * calls the base class last.
     */
    override fun onAttached(model: Model) {
        // ZoC perks place tile perks as soon as they land on a model in the room.
        if(model.onRoom && zocType != ZoCType.None)
            setTilePerks()
        else if(perkType == EPerkType.ZoC)
            if(model is FloorModel) {
            }
        // Member perks are not handed out while a quest is in town during the game.
        if(!(InputManager.inGame && Global.gameMode == Environment.EGameMode.Quest && Global.mc.metaState == Environment.EMetaState.Town)) {
            allMemberInfos?.forEach {
                activateMemberPerks(it)
            }
        }
        // Turn-limited items start with no uses, on the owner perk too for tile perks.
        perkItems.forEach {stat->
            if(stat.applyLimitType == EApplyLimitType.Turn) {
                if (isZocPerk)
                    (ownerPerk as? CustomPerk)?.currN = 0
                stat.currN = 0
            }
            // Each existing basic attack ability and regular ability goes through apply as if just
            // added.
            if(stat.applyTime == EPerkCondition.OnSkillAdded) {
                (model as? UnitModel)?.basicAttackAbilities?.forEach {
                    apply(EPerkCondition.OnSkillAdded, null, null, null, null, null, it.value)
                }
                (model as? UnitModel)?.abilities?.forEach {
                    apply(EPerkCondition.OnSkillAdded, null, null, null, null, null, it)
                }
            }
            if(stat.applyType == EApply.Stat && stat.applyArg == "#RandomKnowledge" && (model as? UnitModel) != null )
            {
                // Ties go to the magic pool first, then the ranged pool: melee 2, ranged 4 and
                // magic 4 give the magic pool. Melee only decides when it is strictly highest.
                val melee = model.get(EStat.MELEE_COMBAT_LVL)
                val range = model.get(EStat.RANGED_COMBAT_LVL)
                val magics = maxOf(model.get(EStat.ELT_MAG_LVL), model.get(EStat.DARK_MAG_LVL), model.get(EStat.NATURE_MAG_LVL) )
                // Pick a random knowledge stat from a pool that depends on the strongest combat discipline
                val picked = when(maxOf(melee,range,magics)){
                    magics -> pick(arrayOf(EStat.MELEE_COMBAT_LVL, EStat.RANGED_COMBAT_LVL, EStat.ELT_MAG_LVL, EStat.DARK_MAG_LVL, EStat.NATURE_MAG_LVL, EStat.HOLY_MAG_LVL, EStat.ENGINEERING_LVL))
                    range -> pick(arrayOf(EStat.MELEE_COMBAT_LVL, EStat.RANGED_COMBAT_LVL, EStat.ELT_MAG_LVL, EStat.DARK_MAG_LVL, EStat.NATURE_MAG_LVL, EStat.HOLY_MAG_LVL, EStat.SURVIVAL_LVL, EStat.SHADOW_ARTS_LVL, EStat.ENGINEERING_LVL))
                    else -> pick(arrayOf(EStat.MELEE_COMBAT_LVL, EStat.RANGED_COMBAT_LVL, EStat.ELT_MAG_LVL, EStat.DARK_MAG_LVL, EStat.NATURE_MAG_LVL, EStat.HOLY_MAG_LVL, EStat.SURVIVAL_LVL, EStat.SHADOW_ARTS_LVL, EStat.WARDING_LVL))
                }
                // The drawn stat replaces this item's statToChange for later applications.
                if (picked != null)
                    stat.statToChange = picked
            }
        }
        // The attached model is passed as caster, so Caster targets and conditions point at the
        // owner. Floor-targeted perks get the floor's content as target.
        apply(EPerkCondition.OnAttached, null, model,
            if(targetType == ETargetType.EFloorTarget) model.content else null )
        // A copy of the tint is given, so the model's colour does not share the perk's Color
        // object.
        tint?.let {
            model.color = Color(it)
        }
        super.onAttached(model)
    }

    /**
     * Runs the OnStacked path of apply with the stacking perk, so Stat items grow their existing
     * modifiers.
     */
    override fun onStacked(stackPerk: Perk) {
        super.onStacked(stackPerk)
        apply(EPerkCondition.OnStacked, null, null, null, stackPerk = stackPerk)
    }

    /**
     * Reverses what the items did to the model, removes tile and member perks, and finally runs
     * OnDettached items.
     */
    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
        val unitModel = modelAttached as? UnitModel
            // The model receiving the white colour is the one passed in, not modelAttached.
            if (tint != null)
                attached?.color = Color(1f, 1f, 1f, 1f)
            if (zocType != ZoCType.None) {
                removeTilePerksFromFloor()
            } else if (perkType == EPerkType.ZoC) {
            }

            perkItems.forEach {
                when (it.applyType) {
                    // Only a granted ability that reports itself obsolete is removed from the
                    // unit.
                    EApply.AddSkill -> {
                        val ability = it.applyArg
                        val ab = unitModel?.abilities?.find { it.name == ability }
                        if (ab != null)
                            if (ab.isObsolete)
                                unitModel!!.removeAbility(ab)
                    }
                    // Only OnAttached animations aimed at the owner are reset; the view is
                    // refreshed even for ignored states.
                    EApply.Anim -> {
                        if (it.applyTime == EPerkCondition.OnAttached && it.applyTarget == ETarget.Owner) {
                            if (modelAttached is UnitModel) {
                                (modelAttached as UnitModel).let { unitModel ->
                                    if (!unitModel.ignoreState()) {
                                        unitModel.currAnim = EAnim.IDLE
                                        unitModel.idleAnim = EAnim.IDLE
                                    }
                                    unitModel.matchView()
                                }
                            }
                        }
                    }
                    // Owner and Caster marks are cleared; other mark targets are left set.
                    EApply.Mark -> {
                        when (it.applyTarget) {
                            ETarget.Owner -> unitModel?.markedTarget = null
                            ETarget.Caster -> (caster as? UnitModel)?.markedTarget =
                                null
                            else -> {}
                        }
                    }
                    EApply.DisablePerk -> {
                        if (it.applyTime == EPerkCondition.OnAttached && it.applyTarget == ETarget.Owner)
                            unitModel?.findPerk { perk -> perk is CustomPerk && perk.disabled && perk.perkItems.contains(it) }?.let {
                                (it as? CustomPerk)?.let { perk ->
                                    perk.disabled = false
                                }
                            }
                    }
                    else -> {}
                }
            }
            // Undo the restrictions and overrides recorded by name in etcNames
            unitModel?.let { it ->
                etcNames?.forEach {
                    // Each recorded name is checked against every enum and undone wherever it
                    // matches, mirroring how the Restrict branch applied it.
                    UnitModel.ERestrictType.values().find { rest ->
                        rest.name == it
                    }?.let {
                        unitModel.removeRestriction(it)
                    }
                    EPhyMagType.values().find { rest ->
                        rest.name == it
                    }?.let {
                        unitModel.removePhyMagRestriction(it)
                    }
                    EAbilityType.values().find { abilityType ->
                        abilityType.name == it
                    }?.let {
                        unitModel.removeRestriction(EPhyMagType.Physical, it)
                        unitModel.removeRestriction(EPhyMagType.Magical, it)
                        unitModel.removeRestriction(EPhyMagType.PhyAndMag, it)
                    }
                    SchoolOfAbility.values().find { school ->
                        school.name == it
                    }?.let {
                       unitModel.removeRestriction(it)
                    }
                    // AI overrides return to the unit's stored defaults or backup.
                    if(it == "Strategy")
                        unitModel.strategy = unitModel.defaultStrategy
                    if(it == "Perception")
                        unitModel.perception = unitModel.defaultPerception
                    if(it == "Controlled")
                        unitModel.controlled = unitModel.controlledBackup
                }
            }
            // Cleared so a later attach starts with no recorded changes.
            etcNames?.clear()
            allMemberInfos?.forEach {
                deactivateMemberPerks(it)
            }
            // OnDettached items get the perk's caster, the model the perk is attached to as
            // target, and the current target data.
            apply(EPerkCondition.OnDettached, null, caster, modelAttached, null, Global.cm.currentTargetData)
    }

    /**
     * True only for an activated perk that has both a Revive item and an Activate item.
     */
    override fun isRevivableOnTheNextTurn(): Boolean {
        val revivePerk = perkItems.firstOrNull{item -> item.applyType==PerkInfo.EApply.Revive}
        val activatePerk = perkItems.firstOrNull{item -> item.applyType==PerkInfo.EApply.Activate}
        return revivePerk!=null && activatePerk!=null && isActivated

    }

    override fun onAct(target: Model, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onAct(target, info, forInform, targetData)
        // Without target data from the caller, the current target data is used, as in the hooks
        // below.
        apply(EPerkCondition.OnAct,info, modelAttached, target, unitTargets = null, targetData=targetData?:Global.cm.currentTargetData, forInform = forInform)
    }

    override fun onHit(caster: Model?, target: Model?, floor:FloorModel, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        // The caster passed in is the attacker and the target is the one hit.
        apply(EPerkCondition.OnHit,info,caster, target, targetData=targetData?:Global.cm.currentTargetData, forInform = forInform)
    }

    override fun onNotHit(target: Model?, info: StatChangeInfo?, forInform: Boolean) {
        apply(EPerkCondition.OnNotHit,info, modelAttached, target, targetData=Global.cm.currentTargetData, forInform = forInform)
    }

    override fun  beforeAct(target: Model?, floor:FloorModel?, info: StatChangeInfo, forInform: Boolean) {
        apply(EPerkCondition.BeforeAct,info, modelAttached, target, targetData=Global.cm.currentTargetData, forInform = forInform)
    }

    /**
     * Before the hit is computed, the attached model is the target, so Owner targets and
     * conditions concern the one being hit.
     */
    override fun beforeComputeHit(caster: Model?, floor:FloorModel?, info: StatChangeInfo, forInform: Boolean) {
        apply(EPerkCondition.BeforeComputeHit,info, caster, modelAttached, targetData=Global.cm.currentTargetData, forInform = forInform)
    }



    /**
     * Runs BeforeHit items with the attached model as target.
     */
    override fun beforeHit(caster: Model?, floor:FloorModel, info: StatChangeInfo, forInform: Boolean) {
        if(modelAttached is UnitModel){
            val unitModel = modelAttached as UnitModel
        }
        apply(EPerkCondition.BeforeHit,info, caster, modelAttached, targetData=Global.cm.currentTargetData, forInform = forInform)
    }

    /**
     * Runs BeforeContentHit items after the base hook, with the attached model as target.
     */
    override fun beforeContentHit(caster: Model?, info: StatChangeInfo, forInform: Boolean) {
        super.beforeContentHit(caster, info, forInform)
        apply(EPerkCondition.BeforeContentHit,info, caster, modelAttached, targetData=Global.cm.currentTargetData, forInform = forInform)
    }

    /**
     * The attacker becomes the caster and the attached model the target for OnGuard items.
     */
    override fun onGuard(attacker: Model?, info: StatChangeInfo?) {
        apply(EPerkCondition.OnGuard,info, attacker, modelAttached)
    }

    override fun onDodge(attacker: Model?, info: StatChangeInfo?) {
        apply(EPerkCondition.OnDodge,info, attacker, modelAttached)
    }



    /**
     * Runs AfterAct items, then undoes the short-lived effects of the act.
     */
    override fun afterAct(target: Model?, info: StatChangeInfo, forInform: Boolean) {
        apply(EPerkCondition.AfterAct,info, modelAttached, target, targetData=Global.cm.currentTargetData, forInform = forInform)



        // Stat modifiers and prepared sub-perks of OnWeaponUse, OnAct and BeforeAct items are
        // reversed, so their bonus lasts for one act only.
        perkItems.withIndex().forEach{(i, perkItem) ->
            if(perkItem.applyTime == EPerkCondition.OnWeaponUse
                || perkItem.applyTime == EPerkCondition.OnAct
                || perkItem.applyTime == EPerkCondition.BeforeAct){
                val index = i.toString()
                if(perkItem.applyType == PerkInfo.EApply.Stat)
                    deactivateMod(index, log = !forInform)
                else if(perkItem.applyType == PerkInfo.EApply.Perk){
                    perks?.getOrNull(index)?.dettach()

                }
            }
        }

    }


    /**
     * Reverses the Stat modifiers and sub-perks of BeforeHit and BeforeComputeHit items once the
     * hit is over. No items run for this event.
     */
    override fun afterHit(caster: Model?, info: StatChangeInfo, forInform: Boolean) {
        perkItems.withIndex().forEach{(i, perkItem) ->
            if(perkItem.applyTime == EPerkCondition.BeforeHit
                || perkItem.applyTime == EPerkCondition.BeforeComputeHit){
                val index = i.toString()
                if(perkItem.applyType == PerkInfo.EApply.Stat)
                    deactivateMod(index, log = !forInform)
                else if(perkItem.applyType == PerkInfo.EApply.Perk){
                    perks?.getOrNull(index)?.dettach()

                }
            }
        }
    }

    /**
     * Weapon events pass the attacker, target and full target list, so FirstTarget and LastTarget
     * can be checked.
     */
    override fun onWeaponHit(attacker: UnitModel, target: Model, info: StatChangeInfo, unitTargets: List<Model>?) {
        super.onWeaponHit(attacker, target, info, unitTargets)
        apply(EPerkCondition.OnWeaponHit,info, attacker, target,unitTargets = unitTargets)
    }

    override fun onWeaponUse(attacker: UnitModel, target: Model, info: StatChangeInfo, unitTargets: List<Model>?) {
        super.onWeaponUse(attacker, target, info, unitTargets)
        apply(EPerkCondition.OnWeaponUse,info, attacker, target,unitTargets = unitTargets)
    }

    override fun onKillWithWeapon(attacker: UnitModel, target: Model, info: StatChangeInfo, unitTargets: List<Model>?) {
        super.onKillWithWeapon(attacker, target, info, unitTargets)
        apply(EPerkCondition.OnKillWithWeapon,info, attacker, target,unitTargets = unitTargets)
    }

    /**
     * apply also turns off the basic-skill modifiers of Ability items for this condition.
     */
    override fun onAbilityDone(targetData: TargetData) {
        super.onAbilityDone(targetData)
        apply(EPerkCondition.OnAbilityDone,null, modelAttached,null, unitTargets = null, targetData = targetData)
    }

    /**
     * Tile and member perks are removed before the base death handling, and OnDead items run last.
     */
    override fun onDead() {
        if(zocType!= PerkInfo.ZoCType.None)
            removeTilePerksFromFloor()
        allMemberInfos?.forEach {perkItem-> deactivateMemberPerks(perkItem)  }
        super.onDead()
        apply(EPerkCondition.OnDead,null, caster, modelAttached, unitTargets = null, targetData = Global.cm.currentTargetData)
    }

    override fun onAllyDead() {
        apply(EPerkCondition.OnAllyDead,null, caster, modelAttached, unitTargets = null, targetData = Global.cm.currentTargetData)
    }

    override fun onRollFailed() {
        apply(EPerkCondition.OnRollFailed,null, modelAttached, null, null)
    }

    /**
     * Member perks are handed out again before OnRevived items run.
     */
    override fun onRevive() {
        super.onRevive()
        allMemberInfos?.forEach {perkItem-> activateMemberPerks(perkItem)  }
        apply(EPerkCondition.OnRevived,null, caster, modelAttached, unitTargets = null, targetData = Global.cm.currentTargetData)
    }

    /**
     * Tile perks follow the model, or are removed when it leaves the room.
     */
    override fun onPositionChanged(beforeFloor: FloorModel?, afterFloor: FloorModel?, room: Room?) {
        if(zocType!= PerkInfo.ZoCType.None) {
            if(modelAttached?.onRoom == true)
                setTilePerks(room)
            else
                removeTilePerksFromFloor()
        }
        // OnPositionChanged stat modifiers are turned off before the items run again, so the bonus
        // reflects only the new floor.
        perkItems.withIndex().forEach{(i, perkItem) ->
            if(perkItem.applyTime == EPerkCondition.OnPositionChanged && perkItem.applyType == PerkInfo.EApply.Stat)
                deactivateMod(i.toString())
        }
        super.onPositionChanged(beforeFloor, afterFloor, room)
        // The new floor is the target for OnPositionChanged items.
        apply(EPerkCondition.OnPositionChanged,null, null, afterFloor)
    }

    /**
     * A gear change can alter the basic attack, so the ZoC floors are recomputed.
     */
    override fun onGearSwapped() {
        super.onGearSwapped()
        if(modelAttached?.onRoom == true && zocType!= PerkInfo.ZoCType.None)
            setTilePerks()
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom:FloorModel?, undo: Boolean) {
        super.onUnitArrived(unit, floor, floorFrom, undo)
        // Arrivals count only in battle and not when a move is undone.
        if(!undo && Global.mc.metaState==Environment.EMetaState.Battle)
            apply(EPerkCondition.OnUnitArrived, null, null, unit, null, floor= floor, floorFrom = floorFrom)
    }


    /**
     * Detaches the prepared DuringUnitIsOnFloor perks when a unit leaves, so they last only while
     * it stays.
     */
    override fun onUnitLeave(unit: Model, floor: FloorModel, undo: Boolean) {
        super.onUnitLeave(unit, floor, undo)
        perkItems.withIndex().forEach{(i, perkItem) ->
            if(perkItem.applyTime == EPerkCondition.DuringUnitIsOnFloor && perkItem.applyType == PerkInfo.EApply.Perk){
                val index = i.toString()
                perks?.getOrNull(index)?.dettach()
            }
        }
    }

    /**
     * The new skill is passed as the ability, which SkillStat items use for the modifier key.
     */
    override fun onSkillAdded(skill: Ability) {
        apply(EPerkCondition.OnSkillAdded,null,null,null,unitTargets = null, targetData=null,ability = skill)
    }

    override fun onSkillRemoved(skill: Ability) {
        super.onSkillRemoved(skill)
        perkItems.forEach{perkItem ->
            if(perkItem.applyTime == EPerkCondition.OnSkillAdded && perkItem.applyType == PerkInfo.EApply.SkillStat)
            {
                // The key matches the one SkillStat built from the skill name and applyArg.
                deactivateMod(skill.name + perkItem.applyArg)
            }
        }
    }


    /**
     * Casts the ability for a unit caster on each target's floor, or on the single target's floor
     * when no list is given. Returns true when at least one cast started. ignoreDead is passed
     * only on the single-target path.
     */
    fun applyAbility(ability: Ability, info: PerkInfo.PerkItem, caster: Model?, target: Model?, targets:List<Model>? = null, ignoreDead : Boolean=false,derived:Boolean): Boolean {

        // A Party caster is excluded explicitly, and casts then run with no caster.
        var cast = if(caster !is Party && caster is UnitModel)
            caster else null

        var ok = false
        if(targets!=null){
            targets.forEach{
                val floor = it.floor()
                if(floor!=null){

                    if(Global.cm.runAbilityIfRunnable(ability, cast, floor, derived = derived, immediate = true))
                        ok = true
                }
            }

            // Runs the target data once after all list casts, even when none started.
            Global.cm.runTargetData()
        }else{
            if((target!=null)) {

                val floor = target.floor()
                if(floor!=null && Global.cm.runAbilityIfRunnable(ability, cast, floor, derived = derived,ignoreDead = ignoreDead, immediate = true)){
                    ok = true
                }
            }
        }
        return ok
    }


    /**
     * Member perks are handed out and Battle-limited counters reset at the start of each battle.
     */
    override fun onBattleInit() {
        allMemberInfos?.forEach {perkItem-> activateMemberPerks(perkItem)  }
        perkItems.forEach{
            if(it.applyLimitType == PerkInfo.EApplyLimitType.Battle) {
                if(isZocPerk)
                    (this.ownerPerk as? CustomPerk)?.currN = 0
                it.currN = 0
            }
        }
    }

    override fun onBattleEnd(win: Boolean) {
        super.onBattleEnd(win)
        apply(EPerkCondition.OnBattleEnd,null,null,null,null)

        // Member perks held by units outside the owner's party are removed after the battle.
        allMemberInfos?.forEach {perkItem-> removeEnemyMemberPerks(perkItem)  }

    }

    /**
     * Gives a newly joined ally the member perks it qualifies for, using the same rules as
     * activateMemberPerks.
     */
    override fun onAllyAdded(member: UnitModel, activateMemberPerks:Boolean) {
        if(activateMemberPerks)
            allMemberInfos?.forEach{
                if(it.applyTarget == PerkInfo.ETarget.Allies)
                    it.addMemberPerk(member, this)
                else if(it.applyTarget == PerkInfo.ETarget.AlliesExcludeOwner && modelAttached!=member)
                    it.addMemberPerk(member, this)
                else if(it.applyTarget == PerkInfo.ETarget.Summons && modelAttached == member.summoner)
                    it.addMemberPerk(member, this)
            }
    }

    /**
     * New enemies receive only Enemies member perks.
     */
    override fun onEnemyAdded(member: UnitModel) {

        allMemberInfos?.forEach{
            if(it.applyTarget == PerkInfo.ETarget.Enemies)
                it.addMemberPerk(member, this)
        }

    }

    /**
     * removeMemberPerk keeps the map entry, so the same perk instance returns if the unit is added
     * again.
     */
    override fun onAllyRemoved(member: UnitModel) {

        allMemberInfos?.forEach{
            if(it.applyTarget.equalsAmong( PerkInfo.ETarget.Allies,PerkInfo.ETarget.AlliesExcludeOwner,PerkInfo.ETarget.Summons))
                it.removeMemberPerk(member)
        }
    }


    override fun onEnemyRemoved(member: UnitModel) {

        allMemberInfos?.forEach{
            if(it.applyTarget == PerkInfo.ETarget.Enemies)
                it.removeMemberPerk(member)
        }

    }

    /**
     * Detaches and forgets every member perk, then builds them again from the current allies and
     * enemies.
     */
    fun resetAllMemberPerks(){
        allMemberInfos?.forEach {perkItem-> perkItem.memberPerks?.forEach{it.value.dettach()}
            perkItem.memberPerks?.clear()
        }
        allMemberInfos?.forEach {perkItem-> activateMemberPerks(perkItem)  }
    }


    override fun onBattleConditionSet() {
        super.onBattleConditionSet()
        resetAllMemberPerks()
    }

    /**
     * In battle, OnBattleStart items run on the first turn, then OnTurnInit items. A perk on a
     * floor passes the floor's content as target.
     */
    override fun turnInitAction() {
        super.turnInitAction()

        val owner = ownerPerk
        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            if (Global.mc.env.turnAfterBattle == 1) {
                val arg = modelAttached.let { if (it is FloorModel) it.content else null }
                apply(EPerkCondition.OnBattleStart, null, modelAttached, arg)
            }
            val arg = modelAttached.let { if (it is FloorModel) it.content else null }
            apply(EPerkCondition.OnTurnInit, null, modelAttached, arg)
        }
        // Turn counters are reset after OnTurnInit items run, so uses during OnTurnInit do not
        // count against this turn's limit.
        for (perkItem in perkItems) {
            if (perkItem.applyLimitType == PerkInfo.EApplyLimitType.Turn) {
                if (isZocPerk)
                    (owner as? CustomPerk)?.currN = 0
                perkItem.currN = 0
            }
        }
        // The floor ability may trigger again in the new turn.
        targetDataBackup = null
    }

    /**
     * OnTurnEnd items run only in battle, with the floor's content as target when the perk is on a
     * floor.
     */
    override fun turnEndAction() {
        super.turnEndAction()

        ownerPerk
        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            val arg = modelAttached.let { if (it is FloorModel) it.content else null }
            apply(EPerkCondition.OnTurnEnd, null, modelAttached, arg)
        }
    }

    /**
     * OnPhaseEnd items run in any meta state, unlike the turn hooks.
     */
    override fun phaseEndAction() {
        super.phaseEndAction()
        val arg = modelAttached.let { if (it is FloorModel) it.content else null }
        apply(EPerkCondition.OnPhaseEnd, null, modelAttached, arg)
    }

    /**
     * Tile perks without their own enrolled ability fall back to the owner perk's, checked
     * recursively up the owner chain.
     */
    fun getEnrolledAbility(): Ability? {
        var ability = enrollAbilityIndex.let { index -> abilities?.get(index.toString()) }
        if (ability != null)
            return ability
        return (ownerPerk as? CustomPerk)?.getEnrolledAbility()
    }

    /**
     * Prepares what each apply type needs ahead of time and stores it under the item's index.
     * Types not listed need nothing prepared.
     */
    fun initPerkItem(index: Int, perkItem: PerkInfo.PerkItem, ownerItem: ItemModel?) {
        val set = perkItem.set
        val add = perkItem.add
        val level = perkItem.level
        val mul = perkItem.mul
        when (perkItem.applyType) {
            // An ability known to the assets is built at the item level (default 1), free of mana
            // and without the cast motion.
            PerkInfo.EApply.Ability -> {
                if (perkItem.applyArg == null)
                    return
                if (abilities == null)
                    abilities = LinkedHashMap()
                val abilityInfo = Global.assets.getAbilityInfo(perkItem.applyArg!!)
                if (abilityInfo != null) {
                    abilities?.put(
                        index.toString(),
                        Ability(abilityInfo, perkItem.level ?: 1)
                            .apply {
                                manaFree = true
                                skipCastMotion = true
                            }
                    )
                    return
                }
                // An unknown name other than #Basic prepares nothing.
                if (perkItem.applyArg != "#Basic")
                    return
                // For #Basic, a Set modifier holding the item level is enrolled; apply later
                // combines it with the basic skill's level stat.
                enrollMod(index.toString(), perkItem.level ?: 1, EModType.Set, -1)
            }
            // An unconditional OnAttached stat that has a matching equipment modifier on the owner
            // item is written into that modifier instead. The item then becomes Done, so apply
            // never runs it and its text notes it is included.
            PerkInfo.EApply.Stat -> {
                val stat = perkItem.statToChange.toEquipStat()
                var statMod = (ownerItem?.equipModOwner?.mods)?.getOrNull(stat)
                if (stat != null
                    && statMod != null
                    && perkItem.applyTime == EPerkCondition.OnAttached
                    && perkItem.condition == null
                    && perkItem.conditions == null
                ) {
                    statMod.amount += perkItem.add
                    statMod.amountMax += perkItem.add
                    perkItem.applyTime = EPerkCondition.Done
                    return
                }
                // Set wins; otherwise add and mul are each enrolled under the same index key.
                if (set != null)
                    enrollMod(index.toString(), set, EModType.Set, perkItem.duration ?: -1, perkItem.duringBattle)
                else {
                    if (add != null)
                        enrollMod(index.toString(), add, EModType.Add, perkItem.duration ?: -1, perkItem.duringBattle)
                    if (mul != null)
                        enrollMod(index.toString(), mul, EModType.Multiply, perkItem.duration ?: -1, perkItem.duringBattle)
                }
                // The item's conditions go to the enrolled modifier as well.
                getMod(index.toString())?.let { mod -> perkItem.conditions?.let { mod.conditions = it } }
            }
            // Creates the sub-perk once, at the item level, for apply to reuse.
            PerkInfo.EApply.Perk -> {
                if (perkItem.applyArg == null)
                    return
                if (perks == null)
                    perks = LinkedHashMap()
                PerkGenerator.createPerk(perkItem.applyArg!!, perkItem.level ?: 1)
                    ?.let { perks?.put(index.toString(), it) }
            }
            // OnItemCreated items change the owner item itself; other times prepare nothing.
            PerkInfo.EApply.EquipStat -> {
                var statMod: StatModifier? = null

                if (perkItem.applyTime == EPerkCondition.OnItemCreated) {
                    if (perkItem.applyArg == "ArmorPiercing") {
                        ownerItem?.armorPiercing = true
                        return
                    }
                    if (perkItem.applyArg == "NoPenalty") {
                        ownerItem?.penaltyModOwner = null
                        return
                    }
                    // "Dam" stands for the minimum damage stat
                    val statToChange = if (perkItem.applyArg != "Dam")
                        // Unknown names give no stat and change nothing.
                        EEquipStat.values().firstOrNull { it.name == perkItem.applyArg }
                    else EEquipStat.MinDam
                    if (statToChange != null) {
                        val equipModOwner = ownerItem?.equipModOwner
                        val mods = equipModOwner?.mods
                        // A missing equipment modifier is created at 0 before being changed.
                        if (equipModOwner != null && mods != null && !mods.containsKey(statToChange))
                            mods[statToChange] = StatModifier(equipModOwner, 0)
                        statMod = (ownerItem?.equipModOwner?.mods)?.get(statToChange)
                    }
                    // The amount is scaled through percent by mul, then add is added.
                    // onPerkItemRemoved reverses this with subtraction followed by invPercent.
                    statMod?.let {
                        if (perkItem.mul != 0) {
                            it.amount = percent(it.amount, perkItem.mul)
                            it.amountMax = percent(it.amountMax, perkItem.mul)
                        }
                        it.amount += perkItem.add
                        it.amountMax += perkItem.add
                    }
                }
            }
            // Prepares the ability that Skill ZoC and #Enrolled items cast, and records its index
            // for getEnrolledAbility.
            PerkInfo.EApply.EnrollSkill -> {
                if (perkItem.applyArg == null)
                    return
                if (abilities == null)
                    abilities = LinkedHashMap()
                val abilityInfo = Global.assets.getAbilityInfo(perkItem.applyArg!!)
                if (abilityInfo != null) {
                    enrollAbilityIndex = index
                    abilities?.put(
                        index.toString(),
                        Ability(abilityInfo, perkItem.level ?: 1)
                            .apply {
                                manaFree = true
                                skipCastMotion = true
                            }
                    )
                }
            }
            PerkInfo.EApply.ElementalDamage -> {
                initElementalDamage(this, index, perkItem)
            }
            PerkInfo.EApply.AbsDamage -> {
                initAbsDamage(this, index, perkItem)
            }
            // Enrolls an Add modifier of the item level, which the AddSkill branch of apply puts
            // on the ability's level stat.
            PerkInfo.EApply.AddSkill -> {
                if (perkItem.applyArg == null)
                    return
                enrollMod(index.toString(), perkItem.level ?: 1, EModType.Add)
            }
            else -> {
            }
        }
    }

    /**
     * Undoes owner item changes of an EquipStat item, then shifts the index-keyed maps down. The
     * index is looked up before the item leaves perkItems, so removePerkItem must call this first.
     */
    fun onPerkItemRemoved(perkItem: PerkInfo.PerkItem) {
        val set = perkItem.set
        val add = perkItem.add
        val level = perkItem.level
        val mul = perkItem.mul
        val index = perkItems.indexOf(perkItem)
        if (index < 0)
            return
        when (perkItem.applyType) {
            PerkInfo.EApply.EquipStat -> {
                if (perkItem.applyTime == EPerkCondition.OnItemCreated) {
                    if (perkItem.applyArg == "ArmorPiercing")
                        ownerItem?.armorPiercing = false
                    else if (perkItem.applyArg == "NoPenalty")
                        ownerItem?.penaltyModOwner = null
                    else {
                        val statToChange = if (perkItem.applyArg != "Dam")
                            EEquipStat.values().firstOrNull { it.name == perkItem.applyArg }
                        else EEquipStat.MinDam
                        statToChange?.let { stat -> (ownerItem?.equipModOwner?.mods)?.get(stat) }
                            ?.let {
                                if (perkItem.mul != 0) {
                                    it.amount = it.amount.invPercent(perkItem.mul)
                                    it.amountMax = it.amountMax.invPercent(perkItem.mul)
                                }
                                it.amount -= perkItem.add
                                it.amountMax -= perkItem.add
                            }
                    }
                }
            }
            else -> {
            }
        }

        // Shifting runs for every item type, not only EquipStat.
        pullTheIndex(index)

    }

    /**
     * Builds the damage template from an applyArg of the form Type:amount. For example, Holy:12
     * gives a Holy template of 12. The type part must name an EDmgType exactly, since valueOf
     * throws IllegalArgumentException otherwise.
     */
    fun initElementalDamage(perk: CustomPerk, index: Int, perkItem: PerkInfo.PerkItem) {
        var args: List<String>? = perkItem.applyArg?.split(":")
        if (args != null) {
            if (perk.statChangeInfos == null)
                perk.statChangeInfos = LinkedHashMap()
            val type = EDmgType.valueOf(args[0])
            // Without an amount in the argument, the level add is used, then 0.
            val amount = args.getOrNull(1)?.toIntOrNull() ?: perkItem.getAdd(level) ?: 0
            val mul = perkItem.getMul(level)
            val duration = perkItem.getDuration(level) ?: 0
            // A mul stores a percentage of the triggering amount, which apply turns into a flat
            // amount; otherwise the flat amount is stored.
            val statChangeInfo = StatChangeInfo().apply {
                accuracy = 100
                // Marked derived, so apply's derived checks stop this damage from triggering
                // further perk actions.
                derived = true
                dmgType = type
                this.duration = duration
                statChangeType = EStatChangeType.Damaging
                if (mul != null)
                    amountPercent = mul
                else {
                    this.amount = amount
                    amountPercent = 0
                }
            }
            perk.statChangeInfos?.put(index.toString(), statChangeInfo)
        }
    }

    /**
     * Builds the absolute damage template for the item. A mul makes it a percentage amount of type
     * MaxAbsRelHP; otherwise add is a flat absolute amount.
     */
    fun initAbsDamage(perk: CustomPerk, index: Int, perkItem: PerkInfo.PerkItem) {
        perkItem.applyArg
        if (perk.statChangeInfos == null)
            perk.statChangeInfos = LinkedHashMap()
        val amount = perkItem.getAdd(level) ?: 0
        val mul = perkItem.getMul(level)
        val statChangeInfo = StatChangeInfo().apply {
            accuracy = 100
            derived = true
            dmgType = EDmgType.Abs
            this.statChangeType = EStatChangeType.Damaging
            if (mul != null) {
                amountPercent = mul
                amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
            } else {
                this.amount = amount
                amountPercent = 0
                amountType = AbilityInfoStatChangeInfo.EAmountType.Absolute
            }
        }
        perk.statChangeInfos?.put(index.toString(), statChangeInfo)
    }

    /**
     * The new item is always last, so its index is the new size minus one.
     */
    fun addPerkItem(perkItem: PerkInfo.PerkItem) {
        perkItems.add(perkItem)
        initPerkItem(perkItems.size - 1, perkItem, ownerItem)
    }

    /**
     * The order matters: onPerkItemRemoved needs the item still in the list to find its index.
     */
    fun removePerkItem(perkItem: PerkInfo.PerkItem?): PerkInfo.PerkItem? {
        perkItem ?: return null
        onPerkItemRemoved(perkItem)
        perkItems.remove(perkItem)
        return perkItem
    }

    /**
     * The when expressions below and conditionsFlag depend on these entries; conditionsFlag is
     * sized and indexed by ordinal, so adding entries changes its slots.
     */
    enum class EPerkCondition {
        OnItemCreated, //1
        OnAttached,
        OnStacked,
        OnDettached,
        BeforeAct,
        BeforeActInfo,
        OnAct,
        OnWeaponUse,
        OnWeaponHit,
        OnKillWithWeapon,
        OnGuard,
        AfterAct,
        BeforeComputeHit,
        BeforeContentHit,
        BeforeHit,
        OnHit,
        OnNotHit,
        OnHitInfo,
        OnTurnInit,
        OnTurnEnd,
        OnBattleEnd,
        OnPositionChanged,
        OnUnitArrived,
        DuringUnitIsOnFloor,
        OnPhaseEnd,
        OnSkillAdded,  //26
        OnBattleWin, //27
        OnBattleStart, //28
        OnDeActivated, //29
        OnAbilityDone, //30
        IfPrecedingApplied, //31
        OnDead, //32
        OnAllyDead,
        OnDodge,

        Done,

        OnRevived,

        OnRollFailed

        ;

        /**
         * Passed as the derived flag when the Ability branch of apply casts. Lifecycle and
         * bookkeeping conditions give false, while the combat reactions not listed give true.
         */
        fun possibleCounter() = when (this) {
            OnKillWithWeapon -> false
            OnRevived -> false
            Done -> false
            OnAttached -> false
            OnStacked -> false
            OnDettached -> false
            DuringUnitIsOnFloor -> false
            OnBattleWin -> false
            OnDeActivated -> false
            OnAbilityDone -> false
            IfPrecedingApplied -> false
            OnDead -> false
            OnAllyDead -> false
            OnTurnInit -> false
            OnTurnEnd -> false
            OnBattleEnd -> false
            OnBattleStart -> false
            OnItemCreated -> false
            OnPhaseEnd -> false
            OnSkillAdded -> false
            OnRollFailed -> false
            else -> true
        }

        /**
         * True only for the listed momentary events; every other condition, including OnAttached
         * and DuringUnitIsOnFloor, gives false.
         */
        fun isTemporal() = when (this) {
            OnStacked -> true
            BeforeAct -> true
            OnAct -> true
            OnWeaponUse -> true
            OnWeaponHit -> true
            OnKillWithWeapon -> true
            OnGuard -> true
            BeforeHit -> true
            OnHit -> true
            OnTurnInit -> true
            OnTurnEnd -> true
            OnBattleEnd -> true
            OnPositionChanged -> true
            OnUnitArrived -> true
            OnBattleWin -> true
            OnBattleStart -> true
            OnAbilityDone -> true
            OnDodge -> true
            else -> false
        }

    }

    /**
     * The data template of a custom perk. Parsed once through parsePerkItems, it can then produce
     * any number of CustomPerk instances at a chosen level through createPerk.
     */
    class PerkInfo {

        var display: Boolean = true
        var displayOnPerkInfoTable = true

        var perkName: String? = null

        var tilePerkName: String? = null

        /**
         * When null, createPerk leaves the perk's duration alone, except status effects, which get
         * 2.
         */
        var duration: Int? = null
        var params: HashMap<String, PerkItem.IntModTypePair>? = null

        var accuracy: Int? = null

        /**
         * Per-level accuracy, used only when accuracy is null.
         */
        var accuracyForLevel: IntArray? = null

        var iconName: String? = null

        /**
         * The perk items in order; their index becomes the item index in each created perk.
         */
        var infos: Array<PerkItem>? = null

        var bottomEffectInfo: BottomEffectModel.BottomEffectInfo? = null

        var effectInfos: Array<SubCommandInfo>? = null

        /* default false */
        var stackable = false

        /**
         * Null means the created perk keeps its own default.
         */
        var oneForModel: Boolean? = null

        var importanceLevel: Int = 0

        /**
         * Template for the sub-perk placed on floors by ZoC perks; member items also fall back to
         * it.
         */
        var subPerkInfo: PerkInfo? = null
        /**
         * Set by parsePerkItems to the EnrollSkill item, so descriptions can name the enrolled
         * skill before a perk exists.
         */
        var enrollSkillInfo: PerkItem? = null

        var perkType: EPerkType? = null

        var statusEffectType: EStatusEffectType? = null

        var activationEffectInfo: SubCommandInfo? = null

        /**
         * Null keeps the created perk's default target type.
         */
        var targetType: Perk.ETargetType? = null

        var aiControlTypes: Array<EAIControlType>? = null

        var tint: Color? = null

        var zocCondition = EZocCondition.Always

        var zocType = ZoCType.None

        var zocRange: Int = 1

        /**
         * Every value is an action carried out in a branch of apply. EnrollSkill and Nothing have
         * no branch there and report applied unchanged.
         */
        enum class EApply {
            Ability,
            EnrollSkill,
            AddSkill,
            AddLearnableSkill,
            Perk,
            Stat,
            Resource,
            ModifyStatChange,
            StatResult,
            ElementalDamage,
            AbsDamage,
            InvalidateMove,
            Steal,
            ArmorCrush,
            Push,
            EquipStat,
            Facing,
            Restrict,
            Heal,
            Anim,
            Kill,
            Revive,
            RemoveThis,
            RemoveWaterPenalty,
            SkillStat,
            Activate,
            DeActivate,
            DeActivateAfter,
            Nothing,
            Resurrect,
            ChangeClass,
            ChangeRace,
            RemoveItem,
            ChangeAI,
            Mark,
            Summon,
            DisablePerk,
            EnablePerk
        }

        /**
         * Only Near, Far, NearRectangular, BasicSkill, BasicSkillBdry and Skill choose floors in
         * setTilePerks.
         */
        enum class ZoCType{
            None, Near, Far, NearRectangular, BasicSkill, Skill, Allies, Enemies, BasicSkillBdry

        }

        /**
         * A fixed accuracy wins, then the per-level array read through getAutoInc at level - 1,
         * then 100: level 3 reads entry 2.
         */
        fun getAccuracy(level: Int = 1): Int = accuracy ?: accuracyForLevel?.getAutoInc(level - 1) ?: 100

        /**
         * Parses conditions and apply strings of every item and builds sub-perk infos for items
         * with nested items. It then shares the EnrollSkill item with every sub-perk info. Run it
         * once per template, since parseCondition clears the strings it reads.
         */
        fun parsePerkItems() {
            infos?.forEach {
                it.parseCondition()

                if (it.perkItems != null)
                    it.subPerkInfo = it.createSubPerk(this)
            }
            // With several EnrollSkill items, the last one wins.
            infos?.forEach {
                if (it.applyType == EApply.EnrollSkill) {
                    enrollSkillInfo = it
                    infos?.forEach {
                        it.subPerkInfo?.enrollSkillInfo = enrollSkillInfo
                    }
                    subPerkInfo?.enrollSkillInfo = it
                }
            }
            // The template's own sub-perk items are parsed too.
            subPerkInfo?.infos?.forEach {
                it.parseCondition()
            }
        }

        /**
         * Builds the template's description, like getZocInfo does for a placed perk, then one line
         * per item. Far shows -1 here, unlike getZocInfo, and BasicSkillBdry uses the same keys as
         * BasicSkill.
         */
        fun getPerkInfoDescription(level: Int = -1, showUpgrade: Boolean = false, simpleInfo: Boolean = false, owner: Model? = null): String {
            var ret = ""
            if (zocType != ZoCType.None) {
                val zocRangeLocal: Int
                var zocPerkKey = "zoc_perk"
                when (zocType) {
                    ZoCType.Near -> zocRangeLocal = zocRange
                    ZoCType.NearRectangular -> zocRangeLocal = zocRange
                    ZoCType.BasicSkill -> {
                        when (zocCondition) {
                            CustomPerk.EZocCondition.Always -> {
                                zocPerkKey = "zoc_perk_basic"
                            }
                            CustomPerk.EZocCondition.MeleeBasicAttack -> {
                                zocPerkKey = "zoc_perk_basic_melee"
                            }
                            CustomPerk.EZocCondition.RangedBasicAttack -> {
                                zocPerkKey = "zoc_perk_basic_ranged"
                            }
                        }
                        zocRangeLocal = -1
                    }
                    ZoCType.Far -> {
                        zocRangeLocal = -1
                    }
                    ZoCType.Skill -> {
                        zocRangeLocal = -1
                        zocPerkKey = "zoc_perk_skill"
                    }
                    ZoCType.BasicSkillBdry -> {
                        when (zocCondition) {
                            CustomPerk.EZocCondition.Always -> {
                                zocPerkKey = "zoc_perk_basic"
                            }
                            CustomPerk.EZocCondition.MeleeBasicAttack -> {
                                zocPerkKey = "zoc_perk_basic_melee"
                            }
                            CustomPerk.EZocCondition.RangedBasicAttack -> {
                                zocPerkKey = "zoc_perk_basic_ranged"
                            }
                        }
                        zocRangeLocal = -1
                    }
                    else -> {
                        zocRangeLocal = zocRange
                    }
                }
                // The short form names the sub-perk in green, with the melee or ranged note when
                // the condition requires one.
                if (simpleInfo) {
                    var zocPerkLocalKey = "zoc_perk_name"
                    when (zocCondition) {
                        CustomPerk.EZocCondition.Always -> ret += "# " + I18NManager.getBundle(zocPerkLocalKey) + ": [GREEN]" +
                                I18NManager.getPerkName(subPerkInfo?.perkName?:"") + "[]\n"
                        CustomPerk.EZocCondition.MeleeBasicAttack -> {
                            zocPerkLocalKey = "melee_basic_zoc"
                            ret += "# " + I18NManager.getBundle("zoc_perk_name") + "(" +
                                    I18NManager.getBundle(zocPerkLocalKey)+ "): [GREEN]" +
                                    I18NManager.getPerkName(subPerkInfo?.perkName?:"") + "[]\n"
                        }
                        CustomPerk.EZocCondition.RangedBasicAttack -> {
                            zocPerkLocalKey = "ranged_basic_zoc"
                            ret += "# " + I18NManager.getBundle("zoc_perk_name") + "("+
                                    I18NManager.getBundle(zocPerkLocalKey) + "): [GREEN]" +
                                    I18NManager.getPerkName(subPerkInfo?.perkName?:"") + "[]\n"
                        }
                    }

                    // The nested description is always built in short form here.
                    ret += "" + subPerkInfo?.getPerkInfoDescription(level, showUpgrade, true) + "\n\n"
                } else {
                    ret += "# " + I18NManager.getBundle(zocPerkKey, zocRangeLocal.toString()) + "\n\n"
                    ret += "# " + I18NManager.getBundle("tile_perk") + ": [YELLOW]" +
                            I18NManager.getPerkName(subPerkInfo?.perkName?:"") + "[]\n"

                    ret += "" + subPerkInfo?.getPerkInfoDescription(level, showUpgrade, false, owner) + "\n\n"
                }
            }

            // Recomputed for each item from the same pairing rule used by the perk descriptions.
            var hasBothWeaponStats = false

            infos?.forEach {
                val otherHandStat = it.statToChange.getOtherHandStat()
                hasBothWeaponStats = otherHandStat?.let { stat ->
                    infos?.find { item ->
                        item.statToChange == stat && item.set == it.set && item.add == it.add && item.mul == it.mul
                    } != null
                } ?: false

                val itemDesc = it.getInfo(otherPerkItem = null, level = level,
                        bothHand = hasBothWeaponStats, customPerk = null,
                        perkInfo = this, showUpgradeInfo = showUpgrade, simpleInfo = simpleInfo, owner = owner)
                // Items with no text add nothing.
                if (itemDesc?.isNotEmpty() == true) ret += itemDesc + "\n"
            }

            return ret.toString()
        }

        /**
         * The stats a template changes through Stat items, limited to base stats, masteries and
         * FEAR; null when there are no items.
         */
        val perkStats get() = infos?.map {
            when (it.applyType) {
                EApply.Stat ->
                    when {
                        it.statToChange.isBaseStat() || it.statToChange.isMastery() || it.statToChange == EStat.FEAR -> it.statToChange
                        else -> null
                    }
                else -> null
            }
        }?.filterNotNull()

        /**
         * Chooses an icon name from the perk type, and for status effects from the status effect
         * type; anything unmapped uses trait. createPerk uses it when no icon name is set.
         */
        val defaultIconName: String get() {
            val iconName: String
            when (perkType) {
                EPerkType.Active -> iconName = "active"
                EPerkType.Passive -> iconName = "passive"
                EPerkType.React -> iconName = "react"
                EPerkType.Trait -> iconName = "quirk"
                EPerkType.ZoC -> iconName = "zoc"
                EPerkType.StatusEffect -> {
                    iconName =  when (statusEffectType) {
                        EStatusEffectType.Scared -> "scared"
                        EStatusEffectType.Frozen -> "frozen"
                        EStatusEffectType.Entangled -> "entangled"
                        EStatusEffectType.Poisoned -> "poisoned"
                        EStatusEffectType.PhyBuff -> "phy_buff"
                        EStatusEffectType.PhyNerf -> "phy_nerf"
                        EStatusEffectType.MagBuff -> "mag_buff"
                        EStatusEffectType.Nerf -> "mag_nerf"
                        EStatusEffectType.OnWater -> "on_water"
                        else -> "trait"
                    }
                } else -> iconName = "trait"
            }
            return iconName
        }


        /**
         * One effect of a perk: when it fires (applyTime), what it does (applyType with applyArg),
         * on whom (applyTarget), with which numbers, under which conditions and how often. Fixed
         * values win over the per-level arrays in every getter.
         */
        class PerkItem {
            /**
             * Stat by default, which parseCondition also uses when the apply string names no known
             * type.
             */
            var applyType: EApply? = EApply.Stat

            /**
             * The stat a Stat, Steal or Resource item changes; also picks the stat for description
             * text.
             */
            var statToChange: EStat = EStat.MAXHP

            /**
             * For Stat items set wins over add and mul. Most actions read add before mul, but Heal
             * and Revive read mul first.
             */
            var add: Int? = null
            var mul: Int? = null
            var set: Int? = null
            var attr1: String? = null

            /**
             * Raw condition text, turned into conditions by parseCondition and then cleared.
             */
            var condition: String? = null

            var targets: Array<ETargetType>? = null
            var targetInfo: TargetingInfo? = null

            var conditionInfoScript: SpecificConditionScript? = null
            var overrideConditionInfoScript: OverwriteConditionScript? = null

            var duration: Int? = null
            var chance: Int? = null

            var activationScript: CommandScript? = null

            var mult: Mult? = null

            /**
             * Nested items that become this item's own sub-perk info through createSubPerk.
             */
            var perkItems: Array<PerkItem>? = null

            var subPerkInfo: PerkInfo? = null

            class Mult {
                val mathOperator: EModType? = null
                val stats: Array<EStat>? = null
                val add: Int? = null
            }

            /**
             * Points a named parameter at one item (index) and one field (modType).
             */
            class IntModTypePair {
                val ref = 0f
                val mod: EModType? = null
                var index: Int = -1
                var modType: PerkItemModType = PerkItemModType.Add
            }
            var params: HashMap<String, IntModTypePair>? = null
            /**
             * Raw apply text, read by parseCondition into applyType, applyTarget and applyArg and
             * then cleared.
             */
            var apply: String? = null
            /**
             * Free-form argument whose meaning depends on applyType: an ability, perk or class
             * name, a keyword, a number or a marker such as #Basic.
             */
            var applyArg: String? = null
            var applyTime = EPerkCondition.OnAttached
            var applyTarget = ETarget.Owner
            /**
             * None disables counting; other values count applications against applyN.
             */
            var applyLimitType = EApplyLimitType.None
            var applyN: Int? = null
            var applyNForLevel: IntArray? = null
            var level: Int? = null
            var levelForLevel: IntArray? = null
            var durationForLevel: IntArray? = null
            var addForLevel: IntArray? = null
            var mulForLevel: IntArray? = null
            var setForLevel: IntArray? = null
            /**
             * Names of stat change kinds that an item reacts to; apply and getInfo read it token
             * by token.
             */
            var changedStatType: String? = null
            var isStacked = false
            /**
             * When true, the perk detaches once the item has applied applyN times.
             */
            var removePerkAfterLimit = false
            /**
             * Parsed from condition; apply requires every entry to pass.
             */
            var conditions: Array<ConditionTuple>? = null
            var effectModel: Model? = null
            /**
             * Visual effect played on the target, or on the owner for Owner items, after a
             * successful application while the game is running.
             */
            var effectInfo: SubCommandInfo? = null
            /**
             * Kryo's VersionFieldSerializer reads this field only from data written at or after
             * the given version; older data keeps false.
             */
            @VersionFieldSerializer.Since(251231)
            var showNameOnApplied = false
            @VersionFieldSerializer.Since(260224)
            var stackable = false
            @VersionFieldSerializer.Since(260224)
            var duringBattle = false
            var prefixName: String? = null
            /**
             * Applications in the current limit period. Turn limits reset in onAttached and
             * turnInitAction, Battle limits in onBattleInit.
             */
            var currN = 0

            /**
             * A fixed level wins over the per-level array, read through getAutoInc at level - 1.
             */
            fun getLevel(level: Int): Int? {
                return this.level ?: levelForLevel?.let { it.getAutoInc(level - 1) }
            }
            fun getApplyN(level: Int): Int? {
                return this.applyN ?: applyNForLevel?.let { it.getAutoInc(level - 1) }
            }
            // For ZoC perks the application count is tracked on the owning perk
            fun isLimitApplicable(ownerPerk: CustomPerk? = null): Boolean {
                // With applyN 2 and a count of 2 the item is blocked, and at 1 it is allowed. No
                // limit type, no applyN or a non-positive applyN always allow it. A tile perk
                // compares with the owner perk's count and passes if the owner is not a
                // CustomPerk.
                return if (ownerPerk != null && ownerPerk.perkType == Perk.EPerkType.ZoC && ownerPerk.ownerPerk != null)
                    applyLimitType == EApplyLimitType.None || applyN == null || applyN!! <= 0
                            || ownerPerk.ownerPerk as? CustomPerk == null || applyN!! > (ownerPerk.ownerPerk as CustomPerk).currN
                else applyLimitType == EApplyLimitType.None || applyN == null || applyN!! <= 0 || applyN!! > currN
            }
            /**
             * Units holding this group item's perk. createPerk creates it only for group items, so
             * other items keep it null and store nothing.
             */
            var memberPerks:HashMap<UnitModel, Perk>? = null
            /**
             * True only for OnAttached items aimed at Allies, AlliesExcludeOwner, Enemies or
             * Summons; createPerk collects them into allMemberInfos.
             */
            val isAllMemberPerk: Boolean get() {
                return applyTime == EPerkCondition.OnAttached && applyTarget.equalsAmong(ETarget.Allies, ETarget.AlliesExcludeOwner, ETarget.Enemies, ETarget.Summons)
            }
            /**
             * Same precedence as getLevel: fixed value first, then the array entry at level - 1.
             */
            fun getAdd(level: Int): Int? = add ?: addForLevel?.let { it.getAutoInc(level - 1) }
            fun getMul(level: Int): Int? = mul ?: mulForLevel?.let { it.getAutoInc(level - 1) }
            fun getSet(level: Int): Int? {
                return set ?: setForLevel?.getAutoInc(level.dec())
            }
            fun getDuration(level: Int): Int? {
                return duration ?: durationForLevel?.getAutoInc(level.dec())
            }

            /**
             * Wraps the nested items in a new PerkInfo named after the owner with SubPerk
             * appended. The item array is shared with this item, not copied. The bottom effect
             * follows the owner's, with aura0 when none is named.
             */
            fun createSubPerk(ownerPerkInfo: PerkInfo?) : PerkInfo? {
                if(perkItems == null) {
                    return null
                }
                var subPerkInfo = PerkInfo()
                if(ownerPerkInfo != null) {
                    subPerkInfo.bottomEffectInfo = BottomEffectModel.BottomEffectInfo().apply {
                        this.vuName = ownerPerkInfo.bottomEffectInfo?.vuName ?: "aura0"
                        this.color = ownerPerkInfo.bottomEffectInfo?.color
                        this.rotate = ownerPerkInfo.bottomEffectInfo?.rotate ?: false
                        // The sub-perk's effect is two thirds the owner's size: 1.5 becomes 1.0,
                        // and none becomes two thirds.
                        this.scale = (ownerPerkInfo.bottomEffectInfo?.scale ?: 1f) * 2f / 3f
                    }
                }
                subPerkInfo.perkName = (ownerPerkInfo?.perkName ?: "") + "SubPerk"
                // Parsing here recurses into deeper nested items.
                subPerkInfo.infos = perkItems!!
                subPerkInfo.parsePerkItems()
                return subPerkInfo
            }

            /**
             * Gives a member its perk once. A stored perk is only re-added when it is not on that
             * member already. A new one comes from this item's sub-perk info, then PerkGenerator
             * by applyArg, then the owner perk's sub-perk info.
             */
            fun addMemberPerk(member:UnitModel?, ownerPerk:CustomPerk?) {
                member?.also {
                    var existingPerk = memberPerks?.getOrNull(member)
                    if(existingPerk != null) {
                        if(existingPerk.modelAttached != member) {
                            member.addPerk(existingPerk)
                        }
                    } else {
                        val perkToAdd = subPerkInfo?.createPerk(level ?: 1, null)
                            ?: PerkGenerator.createPerk(applyArg, level ?: 1)
                            ?: ownerPerk?.subPerkInfo?.createPerk(level ?: 1, null)

                        // Without a memberPerks map the perk is still added but not remembered.
                        perkToAdd?.also {
                            memberPerks?.put(member, perkToAdd)
                            member.addPerk(perkToAdd)
                        }
                    }
                }
            }
            /**
             * Removes the perk from the member but keeps the map entry for a later addMemberPerk.
             */
            fun removeMemberPerk(member:UnitModel?) {
                member?.also {
                    memberPerks?.getOrNull(member)?.also { perk ->
                        member.removePerk(perk)
                    }
                }
            }
            /**
             * Adds a perk to one model for the Perk action, using mul as the chance in percent
             * (100 when unset). duration, when set, overrides the perk's own. The perk's target
             * type decides whether it goes on the unit, its floor or the model itself.
             */
            fun addPerk(applyTarget:Model, perkToAdd: Perk? = null, caster: Model?) {
                // Only group items have a memberPerks map, so for others this is null and a perk
                // is always created or taken from perkToAdd.
                var perk = memberPerks?.get(applyTarget)

                val d = duration
                val m = mul
                // Only a new perk is applied; an attached perk of the same name is left alone
                if(perk == null || applyArg != perk.name || perk.modelAttached != applyTarget) {
                    perk = perkToAdd ?: PerkGenerator.createPerk(applyArg, level ?: 1)
                    perk?.also {
                        perk.caster = caster
                        if(d != null) {
                            perk.duration = d
                        }

                        when(perk.targetType) {
                            Perk.ETargetType.EUnitTarget -> {
                                val unitModel = applyTarget as? UnitModel ?: applyTarget.unit()
                                unitModel?.addPerk(perk, m ?: 100)
                            }
                            Perk.ETargetType.EFloorTarget -> {
                                // Floor perks go on the target if it is a floor; otherwise on the
                                // target's floor, and only while the game is running.
                                if(Randomizer.static.isInPercent((m ?: 100))) {
                                    val mapModel = when {
                                        applyTarget is FloorModel -> applyTarget
                                        InputManager.inGame -> applyTarget.floor()
                                        else -> null
                                    }
                                    mapModel?.addPerk(perk)
                                }
                            }
                            else -> {
                                if(Randomizer.static.isInPercent(m ?: 100)) {
                                    applyTarget.addPerk(perk)
                                }
                            }
                        }
                    }
                }
            }
            /**
             * Must run once per item: a second call finds condition null and sets conditions to
             * null, though applyType and the rest stay as they were.
             */
            fun parseCondition() {
                val conditions = condition?.split(*charArrayOf())?.map { ConditionTuple(it) }
                condition = null
                this.conditions = conditions?.toTypedArray()
                val applyStringSplit = apply?.split(*charArrayOf())
                apply = null
                // Without an apply string the defaults stay: Stat, Owner and no argument.
                if(applyStringSplit == null) return
                // The first token names the type, the second the target and the third the
                // argument. Unknown names fall back to Stat and Owner.
                applyType = EApply.entries.firstOrNull {
                    it.name == applyStringSplit.getOrNull(0)
                } ?: EApply.Stat
                applyTarget = ETarget.entries.firstOrNull {
                    it.name == applyStringSplit.getOrNull(1)
                } ?: ETarget.Owner
                applyArg = applyStringSplit.getOrNull(2)

            }

            /**
             * Always shows a sign: 3 gives +3, -2 gives -2 and 0 gives +0.
             */
            fun getAddStr(num:Int) = if(num >= 0) "+$num" else "$num"
            fun getPerStr(num:Int) = "$num%"

            // Builds the description text of this perk item; returns null when there is nothing to show.
            fun getInfo(otherPerkItem: PerkItem?, level: Int, bothHand: Boolean, perkInfo: PerkInfo?, customPerk: CustomPerk?, showUpgradeInfo: Boolean = false, simpleInfo: Boolean = false, ownerPerk: CustomPerk? = null, owner: Model? = null): String? {
                // Builds the item's text from three parts: NAME for the trigger, subApplied for
                // the action and prefix for the conditions. Returns null when all three are empty.
                var NAME = ""
                // Every value is read for the requested level, so fixed values and per-level
                // arrays both count.
                val _add = getAdd(level)
                val _per = getMul(level)
                val _set = getSet(level)
                val _duration = getDuration(level)
                val _level = getLevel(level) ?: 1
                val _applyN = getApplyN(level) ?: 0

                var _add_next: Int? = null
                var _per_next: Int? = null
                var _set_next: Int? = null
                var _duration_next: Int? = null
                var _level_next: Int? = null
                var _applyN_next: Int? = null

                // The next-level values feed diffStr, so upgrade text can show the change.
                if (showUpgradeInfo) {
                    _add_next = getAdd(level + 1)
                    _per_next = getMul(level + 1)
                    _set_next = getSet(level + 1)
                    _duration_next = getDuration(level + 1)
                    _level_next = getLevel(level + 1) ?: 1
                    _applyN_next = getApplyN(level + 1) ?: 0
                }

                // The number shown: add wins over mul, and mul over set. With add 5 this is +5,
                // and with only mul 20 it is 20%.
                var NPerStr = ""
                if (_add != null) {
                    NPerStr = "${getAddStr(_add)}${(_add diffStr _add_next)}"
                } else if (_per != null) {
                    NPerStr = "${getPerStr(_per)}${(_per diffStr _per_next)}"
                } else if (_set != null) {
                    NPerStr = "${I18NManager.getBundle("set")} $_set ${(_set diffStr _set_next)}"
                }

                // Describes when the item fires; OnAttached, Done and IfPrecedingApplied have no
                // trigger text.
                NAME = when (applyTime) {
                    EPerkCondition.OnAttached -> ""
                    EPerkCondition.OnDettached -> I18NManager.getBundle("on_dettached")
                    EPerkCondition.OnStacked -> I18NManager.getBundle("on_stacked")
                    EPerkCondition.OnTurnInit -> I18NManager.getBundle("on_turn_init")
                    EPerkCondition.OnTurnEnd -> I18NManager.getBundle("on_turn_end")
                    EPerkCondition.Done -> ""
                    EPerkCondition.BeforeAct, EPerkCondition.OnAct, EPerkCondition.AfterAct -> {
                        // The act triggers name the attack kinds from changedStatType, with
                        // MagicalAttack: followed by a damage type naming that type.
                        val _applyTo = changedStatType?.split(" ")?.map {
                            if (it.startsWith("MagicalAttack:")) {
                                I18NManager.getBundle("magical_attack_arg", EDmgType.values().find { e -> e.name == it.substring("MagicalAttack:".length) }?.getName() ?: "")
                            } else when (EChangedStatType.values().find { e -> e.name == it }) {
                                EChangedStatType.Attack -> I18NManager.getBundle("attack")
                                EChangedStatType.Damaging -> I18NManager.getBundle("attack")
                                EChangedStatType.Always -> ""
                                EChangedStatType.PhysicalAttack -> I18NManager.getBundle("physical_attack")
                                EChangedStatType.MagicalAttack -> I18NManager.getBundle("magical_attack")
                                EChangedStatType.WeaponAttack -> I18NManager.getBundle("weapon_attack")
                                EChangedStatType.PhysicalMeleeAttack -> I18NManager.getBundle("physical_melee_attack")
                                EChangedStatType.PhysicalRangedAttack -> I18NManager.getBundle("physical_ranged_attack")
                                EChangedStatType.RangedAttack -> I18NManager.getBundle("ranged_attack")
                                EChangedStatType.Guardable -> ""
                                EChangedStatType.Healing -> I18NManager.getBundle("healing")
                                EChangedStatType.NonDarkHealing -> I18NManager.getBundle("healing")
                                EChangedStatType.NonPhysicalHealing -> I18NManager.getBundle("healing")
                                EChangedStatType.Summon -> I18NManager.getBundle("on_summoning")
                                EChangedStatType.Buff -> I18NManager.getBundle("on_buff")
                                EChangedStatType.Debuff -> I18NManager.getBundle("on_debuff")
                                else -> ""
                            }
                        }?.filter { it != "" }?.joinToString(" ")
                        if (_applyTo != null) I18NManager.getBundle("on_applying_arg", _applyTo) else ""
                    }
                    EPerkCondition.BeforeComputeHit, EPerkCondition.BeforeHit, EPerkCondition.OnHit -> {
                        val _applyTo = changedStatType?.split(" ")?.map {
                            if (it.startsWith("MagicalAttack:")) {
                                I18NManager.getBundle("magical_attack_arg", EDmgType.values().find { e -> e.name == it.substring("MagicalAttack:".length) }?.getName() ?: "")
                            } else when (EChangedStatType.values().find { e -> e.name == it }) {
                                EChangedStatType.Attack -> I18NManager.getBundle("attack")
                                EChangedStatType.Damaging -> I18NManager.getBundle("attack")
                                EChangedStatType.PhysicalAttack -> I18NManager.getBundle("physical_attack")
                                EChangedStatType.MagicalAttack -> I18NManager.getBundle("magical_attack")
                                EChangedStatType.WeaponAttack -> I18NManager.getBundle("weapon_attack")
                                EChangedStatType.PhysicalMeleeAttack -> I18NManager.getBundle("physical_melee_attack")
                                EChangedStatType.PhysicalRangedAttack -> I18NManager.getBundle("physical_ranged_attack")
                                EChangedStatType.RangedAttack -> I18NManager.getBundle("ranged_attack")
                                EChangedStatType.Guardable -> I18NManager.getBundle("guardable")
                                EChangedStatType.Healing -> I18NManager.getBundle("healing")
                                EChangedStatType.NonDarkHealing -> I18NManager.getBundle("healing")
                                else -> ""
                            }
                        }?.filter { it != "" }?.joinToString(" ")
                        if (_applyTo != null) I18NManager.getBundle("on_hit_by_arg", _applyTo) else ""
                    }
                    EPerkCondition.OnWeaponUse -> I18NManager.getBundle("on_weapon_use")
                    EPerkCondition.OnWeaponHit -> I18NManager.getBundle("on_weapon_hit")
                    EPerkCondition.OnGuard -> I18NManager.getBundle("on_guard")
                    EPerkCondition.OnBattleWin -> I18NManager.getBundle("on_battle_win")
                    EPerkCondition.OnBattleStart -> I18NManager.getBundle("on_battle_start")
                    EPerkCondition.OnAbilityDone -> I18NManager.getBundle("on_ability_done")
                    EPerkCondition.OnKillWithWeapon -> I18NManager.getBundle("on_kill_enemy")
                    // In short form the deactivation trigger is left out.
                    EPerkCondition.OnDeActivated -> if (simpleInfo) "" else I18NManager.getBundle("on_deactivated")
                    EPerkCondition.IfPrecedingApplied -> ""
                    EPerkCondition.OnBattleEnd -> I18NManager.getBundle("on_battle_end")
                    EPerkCondition.OnUnitArrived -> I18NManager.getBundle("on_unit_arrived")
                    EPerkCondition.OnPositionChanged -> I18NManager.getBundle("on_position_changed_arg", applyTarget.getName())
                    EPerkCondition.DuringUnitIsOnFloor -> I18NManager.getBundle("during_unit_is_on_floor")
                    EPerkCondition.OnPhaseEnd -> I18NManager.getBundle("on_phase_end")
                    else -> ""
                }

                var subApplied = ""
                var subAppliedName: String? = null
                var subPerkApplied: PerkInfo? = null
                var skillAbilityName: String? = null
                var skillAbilityNameGetName: String? = null
                // Picks the action text by apply type; types with empty branches get no action
                // text.
                when (applyType) {
                    EApply.Stat -> {
                        // AP items have no action text.
                        if (statToChange != EStat.AP) {
                            var statChanged = statToChange.getName()
                            // For a paired main and off-hand stat only the main-hand item returns
                            // text, named for both hands; the other returns null.
                            if (bothHand) {
                                if (statToChange.name.contains("MAIN")) {
                                    statChanged = (statToChange).getBothHandName()
                                } else return null
                            }
                            subApplied = "$statChanged: $NPerStr"
                            // Done marks items folded into the owner item's equipment by
                            // initPerkItem.
                            if (applyTime == EPerkCondition.Done) subApplied += " (${bundle("included_in")})"
                        }
                    }
                    // The element and number come from applyArg split on spaces, with the level
                    // value as fallback.
                    EApply.ElementalDamage -> {
                        subApplied = I18NManager.getBundle("elemental_damage",
                            applyArg?.split(" ")?.getOrNull(0)?.let {
                                EDmgType.values().find { e -> e.name == it }?.getName()
                            } ?: "",
                            applyArg?.split(" ")?.getOrNull(1) ?: NPerStr
                        )
                    }
                    EApply.AbsDamage -> {
                        subApplied = I18NManager.getBundle("abs_damage", NPerStr)
                    }
                    EApply.Push -> {
                        subApplied = I18NManager.getBundle("apply_push_desc", _add.toString())
                    }
                    EApply.Steal -> {
                        // Life steal shows applyArg as an integer, else mul; other steals
                        // distinguish kills from other triggers.
                        if (statToChange == EStat.HP) {
                            val steal = applyArg?.toIntOrNull() ?: _per
                            subApplied = I18NManager.getBundle("life_steal_percent", steal.toString())
                        } else if (applyTime == EPerkCondition.OnKillWithWeapon) {
                            subApplied = I18NManager.getBundle("resource_steal_kill_arg", statToChange.getName(), applyArg?.toIntOrNull()?.toString() ?: NPerStr)
                        } else {
                            subApplied = I18NManager.getBundle("resource_steal_arg", statToChange.getName(), applyArg?.toIntOrNull()?.toString() ?: NPerStr)
                        }
                    }
                    EApply.Resource -> {
                        subApplied = I18NManager.getBundle("resource_add", statToChange.getName(), applyArg?.toIntOrNull()?.toString() ?: NPerStr)
                    }
                    EApply.ArmorCrush -> {
                        subApplied = I18NManager.getBundle("armor_crush_amount", applyArg?.toIntOrNull()?.toString() ?: NPerStr)
                    }
                    EApply.EquipStat -> {
                        subApplied = if (applyArg == "ArmorPiercing") {
                            "+ ${I18NManager.getBundle("armor_piercing")}"
                        } else if (applyArg == "NoPenalty") {
                            "+ ${I18NManager.getBundle("no_penalty")}"
                        } else {
                            "+ $_add ${applyArg?.let { EEquipStat.values().find { e -> e.name == it }?.getName() } ?: ""}${if (applyTime == EPerkCondition.OnItemCreated) {
                                " (${bundle("included_in")})"
                            } else ""}"
                        }
                    }
                    EApply.ModifyStatChange -> {
                        // These details are hidden in short form unless upgrade info is requested.
                        if (!simpleInfo || showUpgradeInfo) when (applyArg) {
                            "Damage" -> subApplied = "${I18NManager.getBundle("damage")}: $NPerStr"
                            "Amount" -> subApplied = "${I18NManager.getBundle("amount")}: $NPerStr"
                            "PerkDuration" -> subApplied = "${I18NManager.getBundle("perk_duration")}: $NPerStr"
                            "ToHolyAttack" -> subApplied = I18NManager.getBundle("change_to_holy_attack", NPerStr)
                            "SetGuardable" -> subApplied = I18NManager.getBundle("set_guardable")
                            "GiveBack" -> subApplied = I18NManager.getBundle("give_back_by", NPerStr, applyTarget.getName())
                            "ArmorPiercing" -> subApplied = I18NManager.getBundle("make_armor_piercing")
                            "SummonDuration" -> subApplied = "${I18NManager.getBundle("summon_duration")}: $NPerStr"
                            "Level" -> subApplied = "${I18NManager.getBundle("level")}: $NPerStr"
                            "Duration" -> subApplied = "${I18NManager.getBundle("duration")}: $NPerStr"
                            "Accuracy" -> subApplied = "${I18NManager.getBundle("accuracy")}: $NPerStr"
                            "Dodge" -> subApplied = "${I18NManager.getBundle("dodge")}: $NPerStr"
                            "LevelToCaster" -> subApplied = "${I18NManager.getBundle("level")}: ${I18NManager.getBundle("casters_level")} $NPerStr"
                            "HealingAmount" -> subApplied = "${I18NManager.getBundle("healing_amount")}: $NPerStr"
                            "Reflect" -> subApplied = I18NManager.getBundle("reflect", NPerStr, applyTarget.getName())
                            "Cancel" -> subApplied = I18NManager.getBundle("cancel_act", NPerStr)
                        }
                    }
                    EApply.Facing -> {
                        if (!simpleInfo) if (applyArg == "Opposite") subApplied = I18NManager.getBundle("change_facing_opposite", applyTarget.getName())
                        else if (applyArg == "Random") subApplied = I18NManager.getBundle("change_facing_random", applyTarget.getName())
                        else subApplied = I18NManager.getBundle("change_facing_arg", applyTarget.getName(), applyArg?.let { ETarget.values().find { e -> e.name == it }?.getName() } ?: "")
                    }
                    // The skill's level and name appear; the level includes the next-level
                    // difference when known.
                    EApply.AddSkill -> {
                        val abilityName = I18NManager.getAbName(applyArg ?: "")
                        subApplied = I18NManager.getBundle("add_skill_target", "$_level${(_level diffStr _level_next)}", abilityName)
                    }
                    EApply.Heal -> {
                        subApplied = I18NManager.getBundle("heal_arg", applyTarget.getName(), NPerStr)
                    }
                    EApply.Kill -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("kill_arg", applyTarget.getName()) else ""
                    }
                    EApply.Revive -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("revive_arg", applyTarget.getName()) else ""
                    }
                    EApply.RemoveThis -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("remove_this_perk") else ""
                    }
                    EApply.RemoveWaterPenalty -> {
                        subApplied = I18NManager.getBundle("remove_water_penalty")
                    }
                    EApply.InvalidateMove -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("invalidate_move") else ""
                    }
                    EApply.StatResult -> {
                        subApplied = I18NManager.getBundle("change_stat_result_to",
                            applyArg?.let { CStatChange.EResult.values().find { e -> e.name == it }?.getName() } ?: ""
                        )
                    }
                    EApply.Activate -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("activate_arg") else ""
                    }
                    EApply.DeActivateAfter -> {
                        subApplied = if (!simpleInfo) I18NManager.getBundle("deactivate_after_arg", NPerStr) else ""
                    }
                    EApply.Mark -> {
                        subApplied = I18NManager.getBundle("mark_arg", applyTarget.getName(), applyArg?.let { ETarget.values().find { e -> e.name == it }?.getName() } ?: "")
                    }
                    EApply.Restrict -> {
                        // Each token is named through getRestrictionString; blank names are
                        // dropped.
                        val s = applyArg?.split(" ")?.map { getRestrictionString(it) }?.filter { it != null && it != "" }
                        subApplied = if (simpleInfo) s?.joinToString("/ ") ?: "" else s?.joinToString("\n    ") ?: ""
                    }
                    EApply.ChangeAI -> {
                        val s = EStrategy.values().find { e -> e.name == applyArg }
                        val p = EPerception.values().find { e -> e.name == applyArg }
                        // A perception is named only when the argument is not a strategy.
                        if (s == null) {
                            if (p != null) subApplied = I18NManager.getBundle("change_perception_to_arg", p.getName(), p.getDesc())
                        } else subApplied = I18NManager.getBundle("change_strategy_to_arg", s.getName(), s.getDesc())
                    }
                    EApply.Perk -> {
                        // Sub perk lookup: own, asset map, then the perks and perk info passed in
                        val subPerkInfo = this.subPerkInfo ?: Global.assets.perkInfoMap.getOrNull(applyArg) ?: customPerk?.subPerkInfo ?: perkInfo?.subPerkInfo ?: ownerPerk?.subPerkInfo
                        // Remembered so the sub-perk's own description follows the item text.
                        subPerkApplied = subPerkInfo
                        subAppliedName = subPerkInfo?.perkName ?: applyArg
                        // Owner perks show duration and chance in a longer form with the perk's
                        // description; other targets show the target group.
                        subApplied = if (applyTarget == ETarget.Owner) {
                            val perkName = I18NManager.getPerkName(subPerkInfo?.perkName ?: applyArg ?: "")
                            val subPerkRes =
                            "$perkName${if (level > 0) " $_level${(_level diffStr _level_next)}" else ""}"
                            val subPerkExtra = "${if (_duration != null && _duration > 0) {
                                "(${I18NManager.getBundle("duration")}: $_duration${(_duration diffStr _duration_next)})"
                            } else ""}${
                                if (_per != null) {
                                    I18NManager.getBundle("chance_of", _per.toString())
                                } else {
                                    ""
                                }
                            }"
                            I18NManager.getBundle("add_perk_owner", subPerkRes, subPerkExtra, I18NManager.getPerkDesc(applyArg ?: ""))
                        } else {
                            val perkName = I18NManager.getPerkName(subPerkInfo?.perkName ?: applyArg ?: "")
                            I18NManager.getBundle("add_perk_arg",
                                "${perkName}${
                                    if (level > 0) " $_level${(_level diffStr _level_next)}" else ""}${
                                if (_per != null) {
                                    I18NManager.getBundle("chance_of", _per.toString())
                                } else {
                                    ""
                                }
                            }",
                                applyTarget.getName(_add ?: 1)
                            )
                        }
                    }
                    EApply.EnrollSkill -> {
                    }
                    // #Basic names the basic attack. #Enrolled uses the perk's enrolled ability,
                    // then the template's EnrollSkill item, and any other argument is the ability
                    // name.
                    EApply.Ability -> {
                        val abilityName = if (applyArg == "#Basic") {
                            skillAbilityName = "#Basic"
                            I18NManager.getBundle("basic_attack_skill")
                        } else {
                            val abilityName =
                            if (applyArg == "#Enrolled")
                                customPerk?.getEnrolledAbility()?.name
                                    ?: perkInfo?.enrollSkillInfo?.applyArg
                            else applyArg
                            skillAbilityName = abilityName
                            I18NManager.getAbName(abilityName ?: "")
                        }
                        skillAbilityNameGetName = abilityName
                        subApplied = I18NManager.getBundle("cast_skill_to_the",
                            abilityName + (if (level > 0) " $_level${(_level diffStr _level_next)}" else ""),
                            applyTarget.getName(_add ?: 1))
                        subApplied += "${if (_per != null) {
                            I18NManager.getBundle("chance_of", _per.toString())
                        } else {
                            ""
                        }}"
                    }
                    EApply.ChangeClass -> {
                    }
                    EApply.ChangeRace -> {
                    }
                    EApply.SkillStat -> {
                        subApplied = I18NManager.getBundle("skill_stat_arg", I18NManager.getBundle("SkillStat.${applyArg ?: ""}"), NPerStr)
                    }
                    else -> {
                    }
                }

                // Each condition becomes one phrase, and conditions with no wording are dropped.
                var conditionsStr = conditions?.map {
                    when (it.conditionType) {
                        ETargetCondition.AbilityIs -> {
                            val e = it.conditionArg?.split(" ")?.map {
                                getAbilityStringName(it)
                            }?.joinToString(" ${I18NManager.getBundle("")} ")
                            I18NManager.getBundle("ability_is_arg", e ?: "")
                        }
                        ETargetCondition.CategoryIs -> {
                            val e = it.conditionArg?.split(" ")?.map {
                                I18NManager.getObjName(it)
                            }?.joinToString(" ${I18NManager.getBundle("")} ")
                            I18NManager.getBundle("on_condition", e ?: "", it.conditionTarget.getName())
                        }
                        ETargetCondition.ClassIs -> {
                            val e = it.conditionArg?.split(" ")?.map {
                                I18NManager.getObjName(it)
                            }?.joinToString(" ${I18NManager.getBundle("")} ")
                            I18NManager.getBundle("on_condition", e ?: "", it.conditionTarget.getName())
                        }
                        ETargetCondition.HPMoreEqualTo -> {
                            I18NManager.getBundle("hp_more_equal_to", it.conditionTarget.getName(), it.conditionArg ?: "")
                        }
                        ETargetCondition.HPLessEqualTo -> {
                            I18NManager.getBundle("hp_less_equal_to", it.conditionTarget.getName(), it.conditionArg ?: "")
                        }
                        ETargetCondition.DamagedMoreEqualTo -> {
                            I18NManager.getBundle("damage_more_equal_to", it.conditionArg ?: "")
                        }
                        ETargetCondition.Equipping -> {
                            I18NManager.getBundle("equipping_arg", it.conditionTarget.getName(), it.conditionArg?.let { ItemModel.EItemType.values().find { e -> e.name == it }?.getName() } ?: "")
                        }
                        ETargetCondition.StatMoreEqualTo -> {
                            val _name = it.conditionArg?.split(" ")?.getOrNull(0)?.let { EStat.values().find { e -> e.name == it }?.getName() } ?: ""
                            val num = it.conditionArg?.split(" ")?.getOrNull(1)?.toIntOrNull() ?: 0
                            I18NManager.getBundle("stat_more_equal_to", _name, it.conditionTarget.getName(), num.toString())
                        }
                        ETargetCondition.IsNear -> {
                            if (simpleInfo) "" else
                            I18NManager.getBundle("is_near_arg", it.conditionTarget.getName(), it.conditionArg?.let { ETarget.values().find { e -> e.name == it }?.getName() } ?: "")
                        }
                        ETargetCondition.IsAlly -> {
                            if (simpleInfo) "" else I18NManager.getBundle("is_ally_arg", it.conditionTarget.getName())
                        }
                        ETargetCondition.OnGuard -> {
                            I18NManager.getBundle("on_target_guard")
                        }
                        ETargetCondition.OnMiss -> {
                            I18NManager.getBundle("on_target_miss")
                        }
                        ETargetCondition.IsDead -> {
                            I18NManager.getBundle("is_dead", it.conditionTarget.getName())
                        }
                        ETargetCondition.IsActivated -> {
                            if (simpleInfo) "" else I18NManager.getBundle("is_activated")
                        }
                        ETargetCondition.IsEnemy -> {
                            if (simpleInfo) "" else I18NManager.getBundle("is_enemy_arg", it.conditionTarget.getName())
                        }
                        ETargetCondition.KilledMoreEqualTo -> {
                            I18NManager.getBundle("kill_more_equal_to", it.conditionArg ?: "")
                        }
                        ETargetCondition.WeatherIs -> {
                            I18NManager.getBundle("weather_is", it.conditionArg ?: "")
                        }
                        ETargetCondition.FloorIs -> {
                            I18NManager.getBundle("floor_is_arg", it.conditionTarget.getName(), it.conditionArg?.let { bundle(it) } ?: "")
                        }
                        else -> ""
                    }
                }?.filter { it != "" }


                // Short form joins conditions with slashes; the full form lists each on its own
                // bullet line, joined by and.
                var prefix = if (simpleInfo) {
                    conditionsStr?.joinToString("/") ?: ""
                } else conditionsStr?.map {
                    "   * $it"
                }?.joinToString(" ${I18NManager.getBundle("and")}\n") ?: ""

                var nextPerkInfo = ""

                // A sub-perk adds its name in green with its own description; otherwise the named
                // perk's text is looked up.
                if (subPerkApplied != null) {
                    nextPerkInfo = "\n\n# [GREEN]${I18NManager.getPerkName(subPerkApplied.perkName ?: "")}${subPerkApplied.getPerkInfoDescription(_level, showUpgradeInfo, simpleInfo)}\n"
                } else if (subAppliedName != null) {
                    nextPerkInfo = "\n\n# [GREEN]${I18NManager.getPerkName(subAppliedName)}${I18NManager.getPerkDesc(subAppliedName)}\n"
                }

                var abilityDesc = ""
                // The cast skill's description follows the item, with amounts at the item level.
                if (skillAbilityName != null) {
                    if (skillAbilityName == "#Basic") {
                        val ability = (ownerPerk?.modelAttached as? UnitModel)?.basicAttackSkill
                        var skillInfoToShow: SkillInfo? = ability?.info
                        // Without an owner perk's unit, the passed owner's basic skill is used,
                        // then the mainhand_melee_attack info from the assets.
                        if (ability == null || skillInfoToShow == null) {
                            skillInfoToShow = if (owner is UnitModel) {
                                val ownerAbility = owner.basicAttackSkill
                                if (ownerAbility != null) ownerAbility.info else Global.assets.getAbilityInfo("mainhand_melee_attack")
                            } else {
                                Global.assets.getAbilityInfo("mainhand_melee_attack")
                            }
                        }
                        abilityDesc += "\n\n# [GREEN]${I18NManager.getBundle("basic_attack_skill")} $_level${I18NManager.getBundle("basic_attack_skill_desc")}\n" +
                                (skillInfoToShow?.getSimpleAmountDesc(_level, showUpgradeInfo) ?: "")
                    } else {
                        val abilityInfoToShow = Global.assets.abilityInfoMap[skillAbilityName] as SkillInfo?
                        abilityDesc += "\n\n# [GREEN]${skillAbilityNameGetName}${I18NManager.getAbDesc(skillAbilityName)}\n" +
                                "${abilityInfoToShow?.getSimpleAmountDesc(_level, showUpgradeInfo) ?: ""}"
                    }
                }
                // Limited items add how many times and per what period they apply.
                if (applyLimitType != EApplyLimitType.None && _applyN > 0) subApplied += " (${I18NManager.getBundle("applied_only_for_arg", applyLimitType.getName(), "$_applyN${(_applyN diffStr _applyN_next)}")})"
                if (NAME == "" && subApplied == "" && prefix == "") return null

                // For example, a 30-character action with conditions prints the conditions, then
                // the action on the next line. A shorter action puts the conditions in brackets
                // after it.
                if (simpleInfo) {
                    var str = ""
                    if (subApplied != "") if (prefix != "") {
                        str = if (subApplied.length > 25) "  $prefix\n    => $subApplied"
                        else "  $subApplied ($prefix)"
                    } else str = subApplied
                    if (showUpgradeInfo) return str + nextPerkInfo + abilityDesc else return str
                } else {
                    // IfPrecedingApplied items print as an indented continuation of the line
                    // above.
                    if (applyTime == EPerkCondition.IfPrecedingApplied && subApplied != "") return "     => $subApplied$nextPerkInfo$abilityDesc" else {
                        if (NAME != "" || prefix != "" || applyTime == EPerkCondition.IfPrecedingApplied) subApplied = "     => $subApplied"
                        var header = NAME
                        // The trigger becomes the heading line; without a trigger or conditions
                        // the action itself gets the dash.
                        if (NAME != "") header = " - $NAME\n"
                        else if (prefix == "") subApplied = " - $subApplied"
                        subApplied = header + (if (prefix != "") "$prefix\n" else prefix) + subApplied + nextPerkInfo + abilityDesc
                    }
                }
                return subApplied
            }

            /**
             * The field of a perk item that a named parameter addresses.
             */
            enum class PerkItemModType {
                Add, Mul, Set, ApplyN, Duration, Level
            }

            /**
             * Names a token of an AbilityIs condition. Special tokens come first, then ability
             * types and schools; unknown tokens give an empty string.
             */
            fun getAbilityStringName(it: String): String {
                return when (it) {
                    "BowSkill" -> I18NManager.getBundle("BowSkill")
                    "IsNotDelayed" -> I18NManager.getBundle("IsNotDelayed")
                    "IsDelayed" -> I18NManager.getBundle("IsDelayed")
                    "GunSkill" -> I18NManager.getBundle("GunSkill")
                    "CorpseSkill" -> I18NManager.getBundle("CorpseSkill")
                    "Magic" -> I18NManager.getBundle("Magic")
                    else -> EAbilityType.values().firstOrNull { t -> t.name == it }?.getName() ?: SchoolOfAbility.values().firstOrNull { a -> a.name == it }?.getName() ?: ""
                }
            }

            /**
             * Tries restriction types, then physical or magical types, ability types and schools,
             * and the first match wins; no match gives an empty string.
             */
            fun getRestrictionString(restrictionName: String): String {
                return when (restrictionName) {
                    else -> UnitModel.ERestrictType.values().firstOrNull { t -> t.name == restrictionName }?.getName()
                        ?: EPhyMagType.values().firstOrNull { t -> t.name == restrictionName }?.name?.let { I18NManager.getBundle(
                            "phy_mag_restrict_arg", it) }
                        ?: EAbilityType.values().firstOrNull { t -> t.name == restrictionName }?.let { I18NManager.getBundle(
                            "ability_restrict_arg", it.getName()) }
                        ?: SchoolOfAbility.values().firstOrNull { a -> a.name == restrictionName }?.getName()?.let { I18NManager.getBundle(
                            "school_restrict_arg", it) } ?: ""
                }
            }

            /**
             * Describes how this item changes from level - 1 to [level].
             * Returns null when [bothHand] is set and the stat is not a main-hand stat.
             */
            fun getUpgradeInfo(level: Int = -1, bothHand: Boolean = false, showSpecificStatInfo: Boolean = false): String? {
                // Only OnAct and OnHit items get a trigger word.
                val bundle = when (applyTime) {
                    EPerkCondition.OnAct -> I18NManager.getBundle("when_attack")
                    EPerkCondition.OnHit -> I18NManager.getBundle("when_hit")

                    else -> ""
                }
                val s = when (applyType) {
                    EApply.Stat -> {
                        // Reads each per-level array at level and level - 1, and shows only the
                        // first changed value, add before mul before set. Fixed values are not
                        // considered here.
                        val inc = addForLevel?.getAutoInc(level) ?: 0
                        val before = addForLevel?.getAutoInc(level - 1) ?: 0

                        val mul = mulForLevel?.getAutoInc(level) ?: 0
                        val mulBefore = mulForLevel?.getAutoInc(level - 1) ?: 0

                        val abs = setForLevel?.getAutoInc(level) ?: 0
                        val absBefore = setForLevel?.getAutoInc(level - 1) ?: 0

                        val addDelta = inc - before
                        val muliplyDelta = mul - mulBefore
                        val absDelta = abs - absBefore

                        val valueName = if (bothHand) {
                            if (statToChange.name.contains("MAIN")) statToChange.getBothHandName()
                            else return null
                        } else statToChange.getName()

                        if (showSpecificStatInfo && statToChange.showInfoOnSkillInfo()) statToChange.getDesc()

                        when {
                            // If addForLevel gives 3 at level - 1 and 5 at level, the line reads
                            // the stat name : +3 -> +5.
                            addDelta != 0 -> valueName + " : ${if (before > 0) "+" + before else "$before"} -> ${if (inc > 0) "+" + inc else if (inc < 0) "$inc" else ""}"
                            muliplyDelta != 0 -> {
                                "$valueName : x $mulBefore%" + (if (mul > 0) "x${mul}%" else if (mul < 0) "${mul}%" else "") + " -> " + (if (mul > 0) "x${mul}%" else if (mul < 0) "${mul}%" else "")
                            }

                            absDelta != 0 -> "$valueName : $absBefore%${if (abs > 0 || abs < 0) "$abs" else ""} -> ${if (abs > 0 || abs < 0) "$abs" else ""}"

                            else -> ""
                        }
                    }
                    EApply.ElementalDamage -> {
                        val split = applyArg?.split(":")
                        val type = split?.getOrNull(0)?.let { type ->
                            EDmgType.values().firstOrNull { t ->
                                t.name == type
                            }?.getName()
                        } ?: ""
                        val ratio = split?.getOrNull(1) ?: ""

                        I18NManager.getBundle("elemental_damage", type, ratio)
                    }
                    EApply.AbsDamage -> {
                        I18NManager.getBundle("abs_damage", "")
                    }
                    EApply.EquipStat -> {
                        "${if (applyArg == "ArmorPiercing") {
                            "+ " + I18NManager.getBundle("armor_piercing")
                        } else if (applyArg == "NoPenalty") {
                            "+ " + I18NManager.getBundle("no_penalty")
                        } else "+ $add ${(applyArg?.let { EEquipStat.values().firstOrNull { t -> t.name == it }?.getName() } ?: "")}"}"
                    }
                    else -> ""
                }
                // Only category, class, guard and miss conditions are described.
                val cons = conditions?.map {
                    when (it.conditionType) {
                        ETargetCondition.CategoryIs,
                        ETargetCondition.ClassIs -> I18NManager.getBundle("on_condition", I18NManager.getObjName(it.conditionArg), it.conditionTarget.getName())
                        ETargetCondition.OnGuard -> I18NManager.getBundle("on_target_guard")
                        ETargetCondition.OnMiss -> I18NManager.getBundle("on_target_miss")
                        else -> ""
                    }
                }?.joinToString( " ") ?: ""

                // Items with no upgrade text return an empty string even when conditions exist.
                return if (s == "") "" else "$bundle $s $cons"
            }

            /**
             * Copies this item with its level-dependent values resolved for [perkLevel].
             */
            fun getPerkItem(perkLevel: Int): PerkItem {
                // Values are resolved for the perk level, so the copy no longer needs the
                // per-level arrays. The conditions array is copied, but its tuples and subPerkInfo
                // are shared. Fields not set keep PerkItem defaults, such as currN 0 and
                // memberPerks null.
                val p = PerkItem()
                p.applyTime = applyTime
                p.changedStatType = changedStatType
                p.statToChange = statToChange
                p.level = getLevel(perkLevel)
                p.conditions = conditions?.clone()
                p.applyTarget = applyTarget
                p.applyType = applyType
                p.applyArg = applyArg
                p.add = getAdd(perkLevel)
                p.mul = getMul(perkLevel)
                p.set = getSet(perkLevel)
                p.condition = condition
                p.apply = apply
                p.applyLimitType = applyLimitType
                p.applyN = getApplyN(perkLevel)
                p.duration = getDuration(perkLevel)
                p.removePerkAfterLimit = removePerkAfterLimit
                p.subPerkInfo = subPerkInfo
                p.effectInfo = effectInfo
                p.showNameOnApplied = showNameOnApplied
                p.duringBattle = duringBattle
                p.stackable = stackable
                return p
            }
        }

        companion object {

            /**
             * Builds a stackable template of up to three items from apply types and amounts, with
             * the icon named like the perk. The first item's add is always 1; add2 and add3 apply
             * to the optional second and third items.
             */
            fun createSpecialPerkInfo(perkName: String, params: HashMap<String, PerkItem.IntModTypePair>?, perkEnum: EApply? = null, add: Int = 1, perkEnum2: EApply? = null, add2: Int = 1, perkEnum3: EApply? = null, add3: Int = 1): PerkInfo {
                val perkInfo = PerkInfo().also {
                    it.infos = arrayOf(
                        PerkInfo.PerkItem().also {
                            it.applyType = perkEnum
                            it.add = 1
                        }
                    )
                    if (perkEnum2 != null) {
                        it.infos = it.infos!! + PerkInfo.PerkItem().also {
                            it.applyType = perkEnum2
                            it.add = add2
                        }
                    }
                    if (perkEnum3 != null) {
                        it.infos = it.infos!! + PerkInfo.PerkItem().also {
                            it.applyType = perkEnum3
                            it.add = add3
                        }
                    }
                    it.params = params
                    it.perkName = perkName
                    it.iconName = perkName
                    it.stackable = true
                }
                return perkInfo
            }

        }

        /**
         * Kinds of test a ConditionTuple runs in checkConditionAgainst; the description code words
         * some of them.
         */
        enum class ETargetCondition {
            Always,
            CategoryIs,
            ClassIs,
            HPLessEqualTo,
            HPMoreEqualTo,
            StatMoreEqualTo,
            OnDamaged,
            OnGuard,
            OnMiss,
            IsNear,
            IsAlly,
            IsNot, IsActivated,
            IsEnemy,
            KilledMoreEqualTo, DamagedMoreEqualTo,
            FloorIs,
            AbilityIs,
            Equipping,
            Facing,
            IsDead,
            IsInBattle,
            WeatherIs,
            OnCrit,
        }

        /**
         * The applyArg of every Ability item, with missing arguments dropped.
         */
        val perkSkillNames: List<String>? get() {
            return infos?.map { if (it.applyType == EApply.Ability) it.applyArg else null }
                ?.filterNotNull()
        }

        /**
         * Collects the upgrade lines of all items, one per line, using the same both-hand pairing
         * as the descriptions.
         */
        fun getPerkUpgradeInfo(level: Int = -1, infoForTable: Boolean = false): String {
            var r = ""
            infos?.forEach { perkItem ->
                val hasOther = perkItem.statToChange.getOtherHandStat()?.let { otherStat ->
                    infos?.find { otherPerk ->
                        otherStat == otherPerk.statToChange
                                && otherPerk.set == perkItem.set
                                && otherPerk.add == perkItem.add
                                && otherPerk.mul == perkItem.mul
                    }
                } != null
                perkItem.getUpgradeInfo(level, hasOther, infoForTable)?.let { str ->
                    if (str != "") {
                        r += " - $str\n"
                    }
                }
            }
            return r
        }

        /**
         * Creates a perk at the given level from this template and copies its settings. Every item
         * is resolved for the level and initialised against ownerItem. A status effect with no
         * duration gets 2.
         */
        fun createPerk(level: Int, ownerItem: ItemModel?): CustomPerk {
            val result = CustomPerk()
            result.level = level
            result.display = display
            result.displayOnPerkInfoTable = displayOnPerkInfoTable
            if (perkName != null) {
                result.name = perkName!!
            }
            // Active unless the template names a type.
            result.perkType = perkType ?: EPerkType.Active
            if (oneForModel != null) result.oneForModel = oneForModel!!
            if (targetType != null) result.targetType = targetType!!

            result.importanceLevel = importanceLevel
            result.stackable = stackable
            if (statusEffectType != null) {
                result.statusEffectType = statusEffectType!!
            }
            if (aiControlTypes != null) {
                result.aiControlTypes = aiControlTypes!!
            }
            // Without a template icon the default is derived from the perk type just set.
            if (iconName != null) {
                result.iconName = iconName!!
            } else {
                result.iconName = result.defaultIconName
            }
            if (duration != null) {
                result.duration = duration!!
            } else {
                if (result.perkType == EPerkType.StatusEffect) result.duration = 2
            }
            result.zocCondition = zocCondition
            result.zocType = zocType
            result.zocRange = zocRange
            result.tilePerkName = tilePerkName
            result.subPerkInfo = subPerkInfo
            result.perkItems = ArrayList()
            // Group items also join allMemberInfos, with an empty memberPerks map of their own.
            infos?.forEach { i: PerkItem ->
                val item = i.getPerkItem(level)
                result.perkItems.add(item)
                if (i.isAllMemberPerk) {
                    if (result.allMemberInfos == null) result.allMemberInfos = ArrayList()
                    item.memberPerks = HashMap()
                    result.allMemberInfos?.add(item)
                }
            }
            // Items are initialised only after all are in the list, so index keys match positions.
            result.perkItems.forEachIndexed { index, perkItem ->
                result.setConditionFlag(EPerkCondition.OnAttached)
                result.initPerkItem(index, perkItem, ownerItem)
            }
            effectInfos?.let { result.effectInfos = it }
            // A new Color is made so perks do not share the template's colour object.
            tint?.let { result.tint = Color(it) }
            activationEffectInfo?.let { result.activationEffectInfo = it }
            bottomEffectInfo?.let { result.bottomEffectInfo = it }
            // The params map is shared with the template, not copied.
            result.params = params
            return result
        }

        // Parsed from "Target/Condition/Arg"
        class ConditionTuple(str: String) {
            var conditionTarget: ETarget = ETarget.None
            var conditionType: ETargetCondition = ETargetCondition.Always
            var conditionArg: String? = null

            /**
             * Unknown target names fall back to Owner and unknown types to Always, which always
             * passes. For example, Target/HPLessEqualTo/30 tests the target's HP against 30.
             */
            init {
                val strings = str.split('/')
                conditionTarget =
                    ETarget.values().find { it.name == strings.getOrNull(0) } ?: ETarget.Owner
                conditionType = ETargetCondition.values()
                    .find { it.name == strings.getOrNull(1) } ?: ETargetCondition.Always
                conditionArg = strings.getOrNull(2)
            }

            /**
             * Resolves the targets of a single-target condition and delegates to
             * checkConditionAgainst. Without an ability, the target data's ability is used.
             */
            fun checkCondition(
                perk: CustomPerk?,
                caster: Model?,
                target: Model?,
                info: StatChangeInfo?,
                targetData: TargetData?,
                ability: Ability?
            ): Boolean {
                // On a floor, the owner is the unit of the owner perk's model.
                val owner =
                    if (perk?.modelAttached is FloorModel) perk.ownerPerk?.modelAttached?.unit() else perk?.modelAttached?.unit()
                val tempTarget = conditionTarget.getTarget(perk, caster, target, null)
                // The argument chooses the second model; anything other than Caster or Owner uses
                // the target.
                val secondTarget =
                    when (conditionArg) {
                        "Target" -> target
                        "Caster" -> caster
                        "Owner" -> owner
                        else -> target
                    }
                return checkConditionAgainst(
                    perk, owner, tempTarget,
                    secondTarget,
                    info,
                    ability ?: targetData?.ability
                )
            }

            // Tests this condition against the owner unit, the targets, the stat change and the ability.
            fun checkConditionAgainst(perk: CustomPerk?, ownerUnit: UnitModel?, conditionTarget: Model?, conditionTarget2: Model?,
                                info: StatChangeInfo?, ability: Ability?): Boolean {
                // Each condition type gets its own test; a when over every entry, so a new entry
                // needs a branch here.
                val ret = when (conditionType) {
                    ETargetCondition.AbilityIs -> {
                        if (conditionArg == null) false
                        else {
                            // Any one matching token makes the condition pass.
                            val args = conditionArg!!.split(*charArrayOf())
                            var matched = false
                            for (arg in args) {
                                if (arg == "IsDelayed" && ability?.info?.delayed == true) {
                                    matched = true
                                }
                                if (arg == "IsNotDelayed" && ability?.info?.delayed == false) {
                                    matched = true
                                }
                                if (arg == "CorpseSkill" && ability?.info?.rangeInfo?.containType == "Corpse") {
                                    matched = true
                                }
                                if (arg == "CorpseSkill" && ability?.info?.splashInfo?.containType == "Corpse") {
                                    matched = true
                                }
                                // "Magic" decides the result on its own, the remaining arguments are not checked
                                if (arg == "Magic") {
                                    return matched || ability?.info?.school?.equalsAmong(
                                                SchoolOfAbility.ElementalMagic, SchoolOfAbility.DarkMagic,
                                                SchoolOfAbility.NatureMagic, SchoolOfAbility.HolyMagic) == true
                                }
                                if (arg == "BowSkill" && ability?.info?.isBowSkill() == true) {
                                    matched = true
                                }
                                if (arg == "GunSkill" && ability?.info?.isGunSkill() == true) {
                                    matched = true
                                }
                                if (arg == "Curse" && ability?.info?.isCurse() == true) {
                                    matched = true
                                }
                                if (arg == "Poison" && ability?.getPrimarySkillStatChangeInfo()?.dmgType == EDmgType.Blight) {
                                    matched = true
                                }
                                enumValues<EAbilityType>().find { it.name == arg }?.let {
                                    if (ability?.info?.abilityType == it) {
                                        matched = true
                                    }
                                }
                                enumValues<SchoolOfAbility>().find { it.name == arg }?.let {
                                    if (ability?.info?.school == it) {
                                        matched = true
                                    }
                                }
                            }
                            matched
                        }
                    }
                    ETargetCondition.Always -> true
                    // Passes when the unit is in any listed category.
                    ETargetCondition.CategoryIs -> {
                        val categories = conditionArg?.split(*charArrayOf())
                        val unit = conditionTarget?.unit()
                        if (unit == null || categories == null) false
                        else {
                            categories.any { category ->
                                unit.isInCategory(enumValues<EUnitCategory>().find { it.name == category })
                            }
                        }
                    }
                    // Passes when the unit's class name equals any listed name exactly.
                    ETargetCondition.ClassIs -> {
                        val cl = (conditionTarget as? UnitModel)?.className
                        cl != null && conditionArg != null && conditionArg!!.split(*charArrayOf()).any { cond ->
                            cl == cond
                        }
                    }
                    // The argument must be a whole number, since toInt throws otherwise; without
                    // one the threshold is 1.
                    ETargetCondition.DamagedMoreEqualTo -> {
                        (ability?.damagedUnits?.size ?: 0) >= (conditionArg?.toInt() ?: 1)
                    }
                    ETargetCondition.Equipping -> {
                        val conditionUnit = conditionTarget as? UnitModel

                        fun getEquipmentType(): ItemModel.EItemType? {
                            return enumValues<ItemModel.EItemType>().find { it.name == conditionArg }
                        }
                        fun getEqOrEqLeft(): ItemModel.EItemType? {
                            return conditionUnit?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.itemType
                        }
                        fun getOffHandEq(): ItemModel.EItemType? {
                            return conditionUnit?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.itemType
                        }
                        // Shield checks the off hand, bow and gun accept either weapon, and
                        // two-handed needs a two-handed main weapon with an empty off hand. Other
                        // types compare the main hand's type.
                        when (getEquipmentType()) {
                            ItemModel.EItemType.SHIELD -> {
                                getOffHandEq() == ItemModel.EItemType.SHIELD
                            }
                            ItemModel.EItemType.GUN, ItemModel.EItemType.BOW -> {
                                conditionUnit?.isBowEquipping() == true || conditionUnit?.isGunEquipping() == true
                            }
                            ItemModel.EItemType.TwoHandsWeapons-> {
                                conditionUnit?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.isTwoHanded == true &&
                                        conditionUnit.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND) == null
                            }
                            ItemModel.EItemType.MeleeWeapons -> {
                                val item = conditionUnit?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                                item != null && item.isMeleeWeapon
                            }
                            else -> {
                                getEqOrEqLeft() == getEquipmentType()
                            }
                        }
                    }
                    // Passes when the first model faces the second.
                    ETargetCondition.Facing -> {
                        conditionTarget?.modelDir == conditionTarget?.dirTo(conditionTarget2)
                    }
                    ETargetCondition.FloorIs -> {
                        // While the game runs, the floor under the model is tested; otherwise the
                        // model must be a floor itself.
                        var target = if (InputManager.inGame) conditionTarget?.floor() else conditionTarget
                        if (target !is FloorModel || conditionArg == null) false
                        else when (conditionArg) {
                            "AllyCorpse" -> target.itemModel
                                    .let { if (it is CorpseModel) it else null }
                                    .let { it != null && !it.isScrap && it.unit.isOrWasCurrentPartyMember() }
                            "Scrap" -> target.itemModel
                                    .let { it is CorpseModel && it.isScrap }
                            "Corpse" -> target.itemModel
                                    .let { it is CorpseModel && !it.isScrap }
                            "Grass" -> target.terrain is GrassTerrain
                            "Water" -> target.waterTerrain
                                    .let { if (it != null) it is WaterTerrain || it is WaterPuddleTerrain else false }
                            "NotWater" -> target.waterTerrain
                                    .let { if (it != null) !(it is WaterTerrain || it is WaterPuddleTerrain) else true }
                            "WaterNotPuddle" -> target.waterTerrain is WaterTerrain
                            "WaterPuddle" -> target.waterTerrain is WaterPuddleTerrain
                            "Snow" -> target.waterTerrain is SnowTerrain
                            "Ice" -> target.waterTerrain is IceTerrain
                            "SnowOrIce" -> target.waterTerrain is IceTerrain || target.waterTerrain is SnowTerrain
                            "Soil" -> target.waterTerrain == null && target.terrain == null && target.floorTerrainType == FloorModel.EFloorTerrainType.Soil
                            "Rock" -> target.waterTerrain == null && target.terrain == null && target.floorTerrainType == FloorModel.EFloorTerrainType.Rock
                            else -> false
                        }
                    }
                    // Compares the HP ratio in percent: a ratio of 0.25 against argument 30 gives
                    // 25 <= 30 and passes.
                    ETargetCondition.HPLessEqualTo -> {
                        val unit = conditionTarget?.unit()
                        if (unit == null) false
                        else unit.hpRatio() * 100 <= (conditionArg?.toIntOrNull() ?: 0)
                    }
                    ETargetCondition.HPMoreEqualTo -> {
                        val unit = conditionTarget?.unit()
                        if (unit == null) false
                        else unit.hpRatio() * 100 >= (conditionArg?.toIntOrNull() ?: 0)
                    }
                    ETargetCondition.IsActivated -> perk?.isActivated ?: false
                    ETargetCondition.IsAlly -> ownerUnit?.isAlly(conditionTarget?.unit()) ?: false
                    // Tests the owner unit, not the condition target.
                    ETargetCondition.IsDead -> ownerUnit?.isDead ?: false
                    ETargetCondition.IsEnemy -> ownerUnit?.isEnemy(conditionTarget?.unit()) ?: false
                    ETargetCondition.IsInBattle -> Global.mc.metaState == Environment.EMetaState.Battle &&
                            ownerUnit?.isNotActive() != true
                    // Fails when either model is missing or a dead unit; passes at distance 0 or 1
                    // by dist1.
                    ETargetCondition.IsNear -> {
                        if (conditionTarget is UnitModel && conditionTarget.isDead
                                || (conditionTarget2 as? UnitModel)?.isDead == true || conditionTarget == null || conditionTarget2 == null) false
                        else conditionTarget.dist1(conditionTarget2) <= 1
                    }
                    // Passes when the two models are on different coordinates.
                    ETargetCondition.IsNot -> {
                        conditionTarget?.coord != conditionTarget2?.coord
                    }
                    ETargetCondition.KilledMoreEqualTo -> {
                        (ability?.killed ?: 0) >= (conditionArg?.toInt() ?: 1)
                    }
                    // A damaging crit with a positive amount.
                    ETargetCondition.OnCrit -> {
                        (info?.statChangeType ?: Unit) == EStatChangeType.Damaging &&
                                info?.result == CStatChange.EResult.CRIT &&
                                (info?.amount ?: 0) > 0
                    }
                    // A damaging change that hit, crit, grazed or was resisted, with a positive
                    // amount.
                    ETargetCondition.OnDamaged -> {
                        (info?.statChangeType ?: Unit) == EStatChangeType.Damaging &&
                                info?.result?.equalsAmong(CStatChange.EResult.CRIT,
                                        CStatChange.EResult.HIT, CStatChange.EResult.GRAZED, CStatChange.EResult.RESISTED) == true&&
                                (info?.amount ?: 0) > 0
                    }
                    ETargetCondition.OnGuard -> {
                        info?.result ?: Unit == CStatChange.EResult.GUARD
                    }
                    ETargetCondition.OnMiss -> {
                        info?.result ?: Unit == CStatChange.EResult.DODGED
                    }
                    // The argument is a stat name and a number: MAXHP 50 passes when that stat is
                    // at least 50; an unknown stat fails.
                    ETargetCondition.StatMoreEqualTo -> {
                        val unit = conditionTarget?.unit()
                        val args = conditionArg?.split(*charArrayOf())
                        val stat = args?.getOrNull(0)?.let { stat ->
                            enumValues<EStat>().find { it.name == stat }
                        }
                        val amount = args?.getOrNull(1)?.toIntOrNull() ?: 0


                        if (stat == null || unit == null) false
                        else unit.get(stat) >= amount
                    }
                    // Matches the room's climate or temperature name.
                    ETargetCondition.WeatherIs -> {
                        Global.mc.currentRoom?.climate?.name == conditionArg ||
                                Global.mc.currentRoom?.temperature?.name == conditionArg
                    }
                }
                return ret
            }
        }

        /**
         * Kinds of limit period for a perk item; None disables counting. getName reads the
         * localised name under EApplyLimitType and the value's name.
         */
        enum class EApplyLimitType {Cycle, Turn, Battle, Dungeon, None;
            fun getName(): String = I18NManager.getBundle("EApplyLimitType.$this")
        }

        /**
         * Who an item or condition acts on; getTarget maps each value to a model.
         */
        enum class ETarget {
            OwnerItem,
            Owner,
            OwnerBack,
            Target,
            Caster,
            PerkCaster,
            Summon,
            FirstTarget,
            LastTarget,
            Allies,
            AlliesExcludeOwner,
            Summons,
            Enemies,
            EnemiesRandom,
            EnemiesRandomInRange,
            EnemyParty,
            Skill,
            None,
            TargetTile,
            CasterTile,
            OwnerTile;
            /**
             * The amount is passed to the localised text, so group names can show a count.
             */
            fun getName(amount: Int = 1): String = I18NManager.getBundle("ETarget.$name", amount.toString())
            /**
             * The same first and last target check as CustomPerk.checkTarget.
             */
            fun checkTarget(target: Model?, unitTargets: List<Model>? = null): Boolean {
                if (target == null) return false
                return when(this) {
                    FirstTarget -> unitTargets?.firstOrNull()?.coord == target.coord
                    LastTarget -> unitTargets?.lastOrNull()?.coord == target.coord
                    else -> true
                }
            }
            fun getTarget(perk: CustomPerk?, caster: Model?, target: Model?, unitTargets: List<Model>?): Model? {
                return when (this) {
                    OwnerItem -> perk?.ownerItem
                    Owner -> perk?.modelAttached
                    // The floor behind the owner, based on its facing.
                    OwnerBack -> perk?.modelAttached?.let { attached -> attached.floor()?.nearFloor(attached.modelDir.opposite()) }
                    OwnerTile -> perk?.modelAttached?.floor()
                    Target, FirstTarget, LastTarget -> if (checkTarget(target, unitTargets)) target else null
                    TargetTile -> target?.floor()
                    Caster -> caster
                    CasterTile -> caster?.floor()
                    PerkCaster -> perk?.caster
                    // The first ally of the target whose summoner is the target.
                    Summon -> (target as? UnitModel)?.allies?.filter { it.summoner == target }?.getOrNull(0)
                    // Group targets resolve to the passed target; the group itself is built in
                    // apply.
                    Allies, Summons, AlliesExcludeOwner, Enemies -> target
                    else -> null
                }
            }
        }
    }

}
