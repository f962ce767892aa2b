package com.jalnetor.game.model

import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.ai.AIController
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat
import kotlin.math.min

class Party : Model() {
    var soulCollectedDuringRun = 0
    var startSoul = 0
    var totalSoul = 0

    private val stats = hashMapOf<EStat, PartyStat>()
    private val members = SnapshotArray<UnitModel>()
    private val inventory = PartyInventory()
    private var leader: UnitModel? = null

    val aic: AIController
    private var quest: QuestNode? = null

    open class PartyStat(partyStat: EStat, val ownerParty: Party) : Stat(partyStat) {

        override fun changed(init: Boolean, log: Boolean) {
            // The old and new final values are captured around super.changed, which is always
            // passed log = false, so the only log entry written is this one, and only for the
            // player's party.
            val o = finalStat
            super.changed(init, false)
            val n = finalStat
            if (Global.mc.playerParty == ownerParty) {
                LogManager.addLog(LogManager.ELogType.LOG_ResourceChange, statType, o, n)
            }
            ownerParty.updateUI()
        }
    }

    fun receiveItem(slot: Slot?) {
        if (slot == null || slot.itemModel == null)
            return

        val itemModel = slot.itemModel!!

        if (itemModel.useOnPickup) {
            (leader ?: members.getOrNull(0)).also { itemModel.useItem(it, null) }
            slot.itemModel = null
        } else {
            (leader ?: members.getOrNull(0)).also {
                // The item goes to the inventory first, then to town storage in the final boss
                // room, otherwise to the room floor. The slot is cleared only once the item has
                // been placed, so a rejected item stays in the slot.
                if (inventory.set(itemModel)) {
                    slot.itemModel = null
                } else if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS) {
                    if (Global.mc.town.storage.set(itemModel)) {
                        slot.itemModel = null
                    }
                } else {
                    if (Global.mc.currentRoom?.setItem(it, itemModel) == true)
                        slot.itemModel = null
                }
            }
        }
    }

    fun receiveItem(itemModel: ItemModel) {
        if (itemModel.useOnPickup) {
            (leader ?: members.getOrNull(0)).also { itemModel.useItem(it, null) }
        } else {
            (leader ?: members.getOrNull(0)).also {
                if (!inventory.set(itemModel)) {
                    Global.mc.currentRoom?.setItem(it, itemModel)
                }
            }
        }
    }

    var gold: Int
        get() = stats[EStat.Gold]!!.value()
        set(g) {
            val stat = stats[EStat.Gold]!!
            if (stat.value() != g) {
                stat.setBase(g)
                if (this == Global.mc.playerParty)
                    SoundManager.playSound2("buy_item.wav")
                updateUI()
            }
        }

    fun addGold(g: Int, nonNegative: Boolean = false): Int {
        val diff = gold
        // With nonNegative, an overdraw clamps gold to 0. The return value is the actual change,
        // e.g. 5 gold, g = -8 gives 0 gold and returns -5.
        if(nonNegative && gold + g < 0) {
            gold = 0
        } else {
            gold += g
        }
        return gold - diff
    }

    fun setInitialGold(g: Int) {
        val stat = stats[EStat.Gold]!!
        if (stat.value() != g) {
            // Unlike the gold setter, no purchase sound is played.
            stat.setBase(g)
            updateUI()
        }
    }

    fun setInitialAlignment(g: Int) {
        val stat = stats[EStat.Alignment]!!
        var g2 = g
        if (g2 > 4) g2 = 4
        else if (g2 < -4) g2 = -4

        if (stat.value() != g2) {
            stat.setBase(g2)
            updateUI()
        }
    }

    var mana: Int
        get() = stats[EStat.Mana]!!.value()
        set(mana) {
            var mana2 = mana
            val stat = stats[EStat.Mana]!!
            val mm = stats[EStat.MaxMana]!!.value()

            if (mana2 > mm)
                mana2 = mm
            else if (mana2 < 0)
                mana2 = 0

            if (stat.value() != mana2) {
                stat.setBase(mana2)
                updateUI()
            }
        }

    fun addMana(diff: Int): Int {
        val cm = mana
        // The return value is the change after clamping, e.g. mana 8, max 10, diff +5 gives 10 and
        // returns 2.
        mana += diff
        return mana - cm
    }

    fun addManaIgnoreMax(diff: Int): Int {
        val stat = stats[EStat.Mana]
        return stat?.let {
            val a = stat.value()
            // This ignores MaxMana and only floors at 0. It returns 0 when the party has no Mana
            // stat.
            val amount = Math.max(0, a + diff)
            stat.setBase(amount)
            stat.value() - a
        } ?: 0
    }

    var maxMana: Int
        get() = stats[EStat.MaxMana]!!.value()
        set(mm) {
            val stat = stats[EStat.MaxMana]!!
            val am = stat.value()

            if (am != mm) {
                val diff = mm - am
                // The base is shifted by the gap between the current and requested value instead
                // of being overwritten.
                stat.addBaseStat(diff)
                updateUI()
            }
        }

    fun addMaxMana(diff: Int) {
        maxMana += diff
    }

    var manaCharge: Int
        get() = stats[EStat.ManaCharge]!!.value()
        set(mc) {
            var mc2 = mc
            val stat = stats[EStat.ManaCharge]!!
            val am = stat.value()
            if (am != mc2) {
                mc2 -= am
                stat.addBaseStat(mc2)
            }
        }

    fun addManaCharge(diff: Int) {
        manaCharge += diff
    }

    var soul: Int
        get() = stats[EStat.Soul]!!.value()
        set(soul) {
            val stat = stats[EStat.Soul]!!
            val s = stat.value()
            if (s != soul) {
                // Only gains count toward the run and total soul counters. Spending never lowers
                // them.
                if (soul > s) {
                    soulCollectedDuringRun += soul - s
                    totalSoul += soul - s
                }
                stat.setBase(soul)
                updateUI()

                // This is checked on every change, including decreases, whenever the new value is
                // 25 or more.
                if (soul >= 25) Global.ac?.setAchievement(Achievements.ACHIEVEMENT.ACH_RESERVE_SOUL_25)
            }
        }

    fun addSoul(v: Int, nonNegative: Boolean = false): Int {
        val p = soul
        if(nonNegative && p + v < 0) {
            soul = 0
        } else {
            soul += v
        }
        return soul - p
    }

    fun setInitialSoul(soul: Int) {
        val stat = stats[EStat.Soul]
        if (stat != null) {
            // This sets the base directly, with no run or total soul counting, achievement or UI
            // update.
            stat.setBase(soul)
        }
    }

    var food: Int
        get() = stats[EStat.Food]!!.value()
        set(food) {
            val stat = stats[EStat.Food]!!
            if (stat.value() != food) {
                stat.setBase(food)
                updateUI()
            }
        }

    fun refillFood() {
        leader?.unitClass?.baseResources?.get("Food")?.let {
            // This only raises food to the class base amount and never lowers it.
            if(it > food)
                food = it
        }
    }

    var alignment: Int
        get() = stats[EStat.Alignment]?.value() ?: 0
        set (v) {
            val stat = stats[EStat.Alignment]!!
            val a = stat.value()
            // Alignment is clamped to [-4, 4], the same range as setInitialAlignment.
            val a2 = if(v > 4) 4 else if(v < -4) -4 else v

            if (a != a2) {
                stat.setBase(a2)
                updateUI()

                if (a < a2) {
                    MessageManager.showBigMessage(I18NManager.getBundle("alignment_inc_message"), 2f, type = MessageManager.EMessageType.Positive)
                } else {
                    MessageManager.showBigMessage(I18NManager.getBundle("alignment_dec_message"), 2f)
                }

                // This compares the requested value, not the clamped one, with the old value. Any
                // non-leader member with an alignment perk leaves the party and the room when
                // alignment drops.
                if(v < a) {
                    // iterate over a snapshot so members can be removed inside the loop
                    members.begin().forEach {
                        if(it != null && it != leader && it.hasPerk { perk: Perk -> perk is AlignmentPerk || perk is TeamAlignmentPerk }) {
                            removeMember(it)
                            it.findExitAndLeaveRoom(Global.mc.currentRoom)
                        }
                    }
                    members.end()
                }
            }
        }

    fun addAlignment(diff: Int) {
        alignment += diff
    }

    var security : Int
        get() = stats[EStat.Security]?.value() ?: 0
        set (v) {
            val stat = stats[EStat.Security]
            stat?.let {
                val a = it.value()
                // Security is clamped to [-2, 2].
                val innerV = if(v > 2) 2 else if(v < -2) -2 else v

                if(a != innerV) {
                    it.setBase(innerV)
                    updateUI()
                }
            }
        }

    fun addSecurity(diff: Int) {
        security += diff
    }

    var hirePoint: Int
        get() = stats[EStat.MaxHire]!!.value()
        set(lv) {
            val stat = stats[EStat.MaxHire]!!
            val av = stat.value()

            if (av != lv) {
                val diff = lv - av
                stat.addBaseStat(diff)
                updateUI()
            }
        }

    fun addHirePoint(diff: Int) {
        hirePoint += diff
    }

    var hired: Int
        get() = stats[EStat.Hire]!!.value()
        set(lv) {
            val stat = stats[EStat.Hire]!!
            val av = stat.value()

            if (av != lv) {
                stat.setBase(lv)
                updateUI()
            }
        }

    var maxRage: Int
        get() = stats[EStat.MaxRage]!!.value()
        set(level) {
            val stat = stats[EStat.MaxRage]!!
            val av = stat.value()

            if (av != level) {
                stat.setBase(level)
                updateUI()
            }
        }

    var rage: Int
        get() = stats[EStat.Rage]!!.value()
        set(rage) {
            var rage = rage
            val stat = stats[EStat.Rage]!!
            val mr = stats[EStat.MaxRage]!!.value()

            // Rage is capped at MaxRage only. There is no lower bound here.
            rage = min(rage, mr)

            val av = stat.value()
            if (av != rage) {
                stat.setBase(rage)
                updateUI()
            }
        }

    fun addRage(diff: Int): Int {
        val r = rage
        rage += diff
        return rage - r
    }

    fun addMaxRage(diff: Int) {
        maxRage += diff
    }

    var rageCharge: Int
        get() = stats[EStat.RageCharge]!!.value()
        set(level) {
            val stat = stats[EStat.RageCharge]!!
            val av = stat.value()

            if (av != level) {
                stat.addBaseStat(level - av)
            }
        }

    fun addRageCharge(diff: Int) {
        rageCharge += diff
    }

    operator fun get(i: Int): UnitModel? {
        return members.getOrNull(i)
    }

    fun hasAP(): Boolean {
        return members.any { it.controlled == EControlled.PLAYER && it.canAct() }
    }

    fun hasEnoughHire(): Boolean {
        // There is room only while hired is strictly below hirePoint.
        return hired < hirePoint
    }

    /**
     * Check if perks agree the unit joins or not
     */
    fun isUnitHireable(unit: UnitModel?): Boolean {
        unit ?: return false

        // A member whose perks are null counts as agreeing.
        return members.all { it.perks?.all { it.agreeHire(unit) } != false }
    }

    fun setBackInvisibleMembers() {
        if (members.size > 1) {
            val list = arrayListOf<UnitModel>()
            // iterate over a snapshot so members can be removed inside the loop
            members.begin().forEach {
                if (it != null && (it.summonedType == ESummonType.Summon || it.isGuest)) {
                    members.removeValue(it, true)
                    list.add(it)
                }
            }
            members.end()
            list.forEach { members.add(it) }
        }
    }

    fun swapMemberPosition(i: Int) {
        // This swaps with the next member. The last index and out-of-range indices are ignored.
        if(i >= 0 && i < members.size - 1) {
            members.swap(i, i + 1)
        }
    }

    fun exchangeMember(existMember: UnitModel?, newMember: UnitModel?) {
        if(existMember == null || newMember == null || existMember == newMember)
            return

        val i = members.indexOf(existMember, true)
        val isLeader = leader == existMember

        if(i >= 0) {
            // The quest is captured before removeMember and put back afterwards, so the party
            // keeps the same quest and stays its primary party across the swap.
            val questNode = if(quest?.primaryParty == this) quest else null
            removeMember(existMember)
            addMember(newMember, isLeader, i)
            if(questNode != null) {
                quest = questNode
                questNode.primaryParty = this
            }
        }
    }
}
