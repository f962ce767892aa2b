package com.jalnetor.game.perks

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.CustomPerk.PerkInfo.ZoCType

import java.util.EnumSet

class CustomPerk(
    var perkItems: ArrayList<PerkInfo.PerkItem>,
    level: Int,
    var tilePerkName: String?,
    var subPerkInfo: PerkInfo?,
    conditions: EnumSet<EPerkCondition>,
    var zocType: ZoCType,
    var zocRange: Int,
    var zocCondition: EZocCondition
) : Perk(level) {

    enum class EZocCondition {
        Always,
        MeleeBasicAttack,
        RangedBasicAttack
    }

    var tilePerks: ArrayList<Perk>? = null
        private set

    /**
     * Tile perks already on floors are detached first, so every early return below leaves none
     * placed. The pooled list is kept for reuse.
     */
    fun setTilePerks(room: Room?) {
        removeTilePerksFromFloor()
        modelAttached?.let { attachedModel ->
            if (attachedModel.onRoom && (InputManager.inGame ||
                        Global.gameMode == Environment.EGameMode.Skirmish)) {
                // The list is normally created in init when a tile perk name or sub-perk info is
                // given. This covers the case where it was not.
                if (tilePerks == null) {
                    tilePerks = ArrayList()
                }
                tilePerks?.let {

                    var tileFloors: List<FloorModel>? = null
                    val castAsUnit = attachedModel as? UnitModel
                    val basicAttackSkill = castAsUnit?.basicAttackSkill

                    // If the basic attack does not match the condition, the method stops with the
                    // perks already removed. A unit with no basic attack also stops here.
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

                    // A null room, ZoCType.None or any type not listed leaves tileFloors null, so
                    // no perks are placed.
                    when(zocType) {
                        ZoCType.Near -> tileFloors = room?.getFloorsNear(attachedModel,
                            zocRange, false, false)?.filter { floor -> floor.isWalkable }
                        ZoCType.Far -> tileFloors = room?.getFloorsFar(attachedModel,
                            zocRange, false)?.filter { floor -> floor.isWalkable }
                        ZoCType.NearRectangular -> tileFloors = room?.getFloorsNear(attachedModel,
                            zocRange, true, false)?.filter { floor -> floor.isWalkable }
                        ZoCType.BasicSkill -> {
                            castAsUnit?.let { unit ->
                                basicAttackSkill?.let { basicAttackSkill ->
                                    if (basicAttackSkill.isAvailable(unit, true,
                                            true, true, true, true,
                                            false, false, true)) {
                                        // distance > 0 excludes the caster's own tile.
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
                        ZoCType.BasicSkillBdry -> {
                            castAsUnit?.let { unit ->
                                basicAttackSkill?.let { basicAttackSkill ->
                                    if (basicAttackSkill.isAvailable(unit, true,
                                            true, true, true, true,
                                            false, false, true)) {
                                        // This keeps only the tiles exactly at the basic attack's
                                        // max range, the outer edge of its reach.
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
                        ZoCType.Skill -> {
                            castAsUnit?.let { unit ->
                                getEnrolledAbility()?.let { enrolledAbility ->
                                    if (enrolledAbility.isAvailable(unit, true,
                                            true, true,
                                            true, true,
                                            false, false, true)) {
                                        // This calls computeRange without the room, unlike the
                                        // basic skill cases.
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
                                // tilePerkName takes precedence over subPerkInfo. If both are
                                // null, nothing is added and the list stays shorter than the floor
                                // list.
                                val subPerk = tilePerkName.let { name ->
                                    if (name != null) PerkGenerator.createPerk(name, level) else subPerkInfo?.createPerk(level, null)
                                }
                                subPerk?.let { subPerk -> it.add(subPerk) }
                            }
                        }
                        else if(toAdd < 0) {
                            for(i in 0 until -toAdd) {
                                it.removeAt(it.size - 1)
                            }
                        }

                        // getOrNull skips any floors left without a perk when creation returned
                        // null.
                        tileFloors.forEachIndexed { idx, floor ->
                            it.getOrNull(idx)?.let { perk ->
                                perk.ownerPerk = this
                                perk.caster = modelAttached
                                // This uses the same false flag as the removePerk call in
                                // removeTilePerksFromFloor.
                                floor.addPerk(perk, false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This only detaches perks from their floors and keeps the list. Call it before
     * clearTilePerks, or the cleared perks stay on their floors.
     */
    fun removeTilePerksFromFloor() {
        tilePerks?.forEach { tilePerk ->
            tilePerk.modelAttached?.removePerk(tilePerk, false)
        }
    }

    fun clearTilePerks() {
        tilePerks?.clear()
    }



    // One flag per EPerkCondition, indexed by ordinal
    private var conditionsFlag: Array<Boolean>

    fun hasCondition(condition: EPerkCondition): Boolean {
        // The flag array is sized at construction from the enum, so indexes follow the declaration
        // order of EPerkCondition.
        return conditionsFlag[condition.ordinal]
    }

    fun setConditionFlag(condition: EPerkCondition) {
        conditionsFlag[condition.ordinal] = true
    }

    /**
     * Kryo reads this field only from data written with at least this version. Older data leaves
     * it false.
     */
    @VersionFieldSerializer.Since(260210)
    private var disabled: Boolean = false

    init {
        tilePerkName?.let {
            tilePerks = ArrayList()
        }
        subPerkInfo?.let {
            tilePerks = ArrayList()
        }

        // The array is built from set membership. For example, the conditions set {A} gives true
        // only at A's ordinal.
        conditionsFlag = Array(size = EPerkCondition.values().size) { EPerkCondition.values()[it] in conditions }
    }

    fun getZocInfo(showUpgrade: Boolean = false, simpleInfo: Boolean = false): String {
        if(zocType != ZoCType.None) {
            var zocInfo = ""
            val bundleName: String
            // Near, NearRectangular and every type not listed (Far, BasicSkillBdry) use the plain
            // "zoc_perk" text with the range as its token.
            val tokenNumber: Int = when(zocType) {
                ZoCType.Near -> {
                    bundleName = "zoc_perk"
                    zocRange
                }
                ZoCType.NearRectangular -> {
                    bundleName = "zoc_perk"
                    zocRange
                }
                // Skill-based types have no fixed range, so the token is -1. The text varies only
                // by the attack condition.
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

            if(simpleInfo) {
                // A parenthesized qualifier is added only for melee or ranged conditions.
                val zocAdjunct = when (zocCondition) {
                    EZocCondition.Always -> ""
                    EZocCondition.MeleeBasicAttack -> "(" + I18NManager.getBundle("melee_basic_zoc") + ")"
                    EZocCondition.RangedBasicAttack -> "(" + I18NManager.getBundle("ranged_basic_zoc") + ")"
                }
                zocInfo += "# [YELLOW]" + I18NManager.getBundle("zoc_perk_name")+ "[]$zocAdjunct : "

                zocInfo += I18NManager.getPerkName(subPerkInfo?.getPerkName() ?: "") + "\n => "
                zocInfo += (subPerkInfo?.getPerkInfoDescription(level, showUpgrade,
                    simpleInfo) ?: null)
                zocInfo += "\n\n"
            }
            else {
                zocInfo += "# " + I18NManager.getBundle(bundleName, tokenNumber.toString()) + "\n\n"
                zocInfo += "# "+ I18NManager.getBundle("tile_perk") + ": [YELLOW]" + I18NManager.getPerkName(subPerkInfo?.getPerkName() ?: "") + "[]\n"
                zocInfo += (subPerkInfo?.getPerkInfoDescription(level, showUpgrade, simpleInfo) ?: null)
                zocInfo += "\n\n"
            }

            return zocInfo
        }
        else {
            return ""
        }
    }

    override fun getPerkDescription(refPerk: Perk?, simpleInfo: Boolean, showUpgrade: Boolean): String {
        var perkInfo = ""

        // The zone text comes before the stat items.
        if(zocType != ZoCType.None) {
            perkInfo += getZocInfo(simpleInfo = simpleInfo)
        }

        perkItems.forEach { perkItem ->
            // True when a matching item with the same values exists for the other hand
            val hasOffHandPair = perkItem.getStatToChange().otherHandStat?.let { offHandStat ->
                perkItems.firstOrNull {
                    it.getStatToChange() == offHandStat &&
                            it.getSet() == perkItem.getSet() &&
                            it.getAdd() == perkItem.getAdd() &&
                            it.getMul() == perkItem.getMul()
                } != null
            } ?: false
            // The reference item is used only when refPerk is a CustomPerk. It is matched by the
            // same stat.
            perkItem.getInfo((refPerk as? CustomPerk)?.perkItems?.
                firstOrNull { it.getStatToChange() == perkItem.getStatToChange() },
                0, hasOffHandPair, null, null,
                showUpgrade, simpleInfo, this, null)?.let {
                perkInfo += "$it\n"
            }
        }

        return perkInfo
    }

    override fun getPerkDescriptionTable(pos: TooltipManager.EPosition, simpleInfo: Boolean, showUpgrade: Boolean,
                                         prefWidth: Float?): Table {
        var perkInfoTable = Table()

        perkItems.forEach { perkItem ->
            val hasOffHandPair = perkItem.getStatToChange().otherHandStat?.let { offHandStat ->
                perkItems.firstOrNull {
                    it.getStatToChange() == offHandStat &&
                            it.getSet() == perkItem.getSet() &&
                            it.getAdd() == perkItem.getAdd() &&
                            it.getMul() == perkItem.getMul()
                } != null
            } ?: false
            perkItem.getInfo(null, 0, hasOffHandPair, null, null,
                showUpgrade, simpleInfo, this, null)?.let {
                val buttonTable = TextButton(it, Global.assets.uiSkin, "transparent_bracket")
                buttonTable.label.setAlignment(Align.left)
                // The label ignores hits, so touches reach the button that carries the tooltip.
                buttonTable.label.touchable = Touchable.disabled

                buttonTable.label.wrap = true
                // The default children are removed so the label can be re-added with an explicit
                // width and wrap against it.
                buttonTable.clearChildren()
                if (prefWidth != null) {
                    // The label is 20 narrower than the row. For example, a prefWidth of 300 gives
                    // a label width of 280.
                    buttonTable.add(buttonTable.label).width(prefWidth - 20F).left().row()
                } else {
                    buttonTable.add(buttonTable.label).growX().left().row()
                }

                if (prefWidth != null) {
                    perkInfoTable.add(buttonTable).width(prefWidth).left().row()
                } else {
                    perkInfoTable.add(buttonTable).growX().left().row()
                }

                buttonTable.setTooltip(perkItem, pos)
            }
        }

        return perkInfoTable
    }

}
