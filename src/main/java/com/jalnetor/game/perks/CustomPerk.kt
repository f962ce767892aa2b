package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel

class CustomPerk : Perk() {
    enum class EZocCondition {
        Always,
        MeleeBasicAttack,
        RangedBasicAttack
    }

    /**
     * VersionFieldSerializer reads this field only from data written at this version or later;
     * older data leaves it false.
     */
    @VersionFieldSerializer.Since(260210)
    private var disabled = false
    var abilities: LinkedHashMap<String, Ability>? = null
    var etcNames: ArrayList<String>? = null
    var statChangeInfos: LinkedHashMap<String, StatChangeInfo>? = null
    var ownerItem: ItemModel? = null
    /**
     * One flag per EPerkCondition value, indexed by its ordinal, all false at start.
     */
    var conditionsFlag = Array<Boolean>(EPerkCondition.values().size){false}
    var tilePerks: ArrayList<Perk>? = null
    var tilePerkName: String? = null
    var subPerkInfo: PerkInfo? = null
    var zocType: PerkInfo.ZoCType = PerkInfo.ZoCType.None
    var zocCondition: EZocCondition = EZocCondition.Always
    var zocRange = 1
    var targetDataBackup: TargetData? = null
    var enrollAbilityIndex = 0
    var tint: Color? = null
    var allMemberInfos: ArrayList<PerkInfo.PerkItem>? = null
    var params: HashMap<String, PerkInfo.PerkItem.IntModTypePair>? = null
    var currN = 0

    fun incCurrN() {
        currN++
    }

    val isZocPerk: Boolean
        get() = perkType == EPerkType.ZoC && ownerPerk != null

    lateinit var perkItems: ArrayList<PerkInfo.PerkItem>

    // A named parameter points at one value of one perk item
    fun setParam(name: String, num: Int) {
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
     * Returns 0 for an unknown name or an out-of-range item index. An unset value gives the
     * default for its kind: 100 for Mul, -1 for Duration, 1 for Level, 0 otherwise.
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
        return 0
    }

    fun reInitPerkItems() {
        // Detach before clearing so nothing stays applied from the old entries. Rebuilding in list
        // order keeps each map key equal to its item's index.
        dettach()
        mods.clear()
        abilities?.clear()
        perks?.clear()
        statChangeInfos?.clear()
        perkItems.forEachIndexed{ index, perkItem -> initPerkItem(index, perkItem, ownerItem) }
    }

    // Copies each entry after the given index to the key one lower
    fun pullTheIndex(index: Int) {
        // For index 1 with 4 items, key "2" goes to "1", then "3" to "2". If index is the last
        // item, nothing is copied.
        for(i in (index + 1)..<perkItems.size) {
            mods.getOrNull(i.toString())?.let { mods[(i - 1).toString()] = it }
            abilities?.getOrNull(i.toString())?.let { abilities?.set((i - 1).toString(), it) }
            perks?.getOrNull(i.toString())?.let { perks?.set((i - 1).toString(), it) }
            statChangeInfos?.getOrNull(i.toString())?.let { statChangeInfos?.set((i - 1).toString(), it) }
        }
    }

    fun activateMemberPerks(perkItem: PerkInfo.PerkItem) {
        var model = modelAttached as? UnitModel
        // Allies includes the owner itself; AlliesExcludeOwner skips it. Any target other than
        // allies or summons goes to enemies.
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
            model?.let{
                it.allies?.forEach {
                    if (it.summoner == model) {
                        perkItem.addMemberPerk(it, this)
                    }
                }
            }
        }
        else {
            model?.let{
                it.enemies?.forEach {
                    perkItem.addMemberPerk(it, this)
                }
            }
        }
    }
    fun deactivateMemberPerks(perkItem: PerkInfo.PerkItem) {
        val model = modelAttached as? UnitModel
        // Member perks are detached but stay in memberPerks.
        perkItem.memberPerks?.forEach{(_, p) ->
            p.dettach()
        }

    }

    fun removeEnemyMemberPerks(perkItem: PerkInfo.PerkItem) {
        val model = modelAttached as? UnitModel ?: return
        // The keys are copied to a list first, so removing entries inside the loop does not break
        // the iteration.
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

}
