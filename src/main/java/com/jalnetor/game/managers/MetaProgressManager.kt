/*
 * Tracks progress that carries over between runs. Soul that a party earns is added to a running
 * total, and entries of an ordered unlock list are granted one at a time as that total passes a
 * rising cost curve. Each unlocked name is kept in unlockedMap with a MetaInfo state: NotInformed
 * when new, Informed once it is sent to the unlock window, Checked after check is called, and
 * DoNotInform for silent unlocks. An entry with slash-separated names unlocks several classes or
 * parties at once. Torment levels are tracked apart from this, and several operations end by
 * calling SaveManager.saveMetaProgress.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.utils.OrderedMap
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.save.SaveManager
import kotlinx.coroutines.Job
import ktx.collections.set

class MetaProgressManager {
    var totalSoulScore = 0
    var unlockIndex = 0
    private val scoreStep = 2
    private val lateTierBase = 4
    private val tierCutoff = 4
    /**
     * Counts the unlocks that have cost soul so far and picks the next cost through
     * getUnlockScore. It moves separately from unlockIndex, because entries that add no new name
     * cost nothing.
     */
    private var scoreIndex = 0
    /**
     * Only acts on Torment difficulty. It raises tormentUnlock to the current level plus one,
     * capped at 6, and shows a message only when that is higher than before. Any torment unlock
     * above 0 also grants the debug parties and custom difficulty.
     */
    fun unlockNextTormentLevel() {
        if (Global.mc.env.gameDifficulty === Environment.EDifficulty.Torment) {
            val maxTormentLevel = 6
            val nextTormentLevel = Math.min(maxTormentLevel, Global.mc.env.tormentLevel + 1)
            if (tormentUnlock < nextTormentLevel) {
                tormentUnlock = nextTormentLevel
                MessageManager.showBigMessage(I18NManager.getBundle("torment_level_unlocked_message", "" + tormentUnlock), 2.5f, type = MessageManager.EMessageType.Positive)
            }
            if (tormentUnlock > 0) {
                unLock("DebugParty/DebugQuestParty")
                unLock("CustomDifficulty")
            }
            SaveManager.saveMetaProgress()
        }
    }

    /**
     * Silently marks every entry as unlocked and sets the torment cap to 6, so nothing is queued
     * for the unlock window.
     */
    fun unlockAll() {
        for (unlockName in unlockList) unLockWithNoInform(unlockName)
        tormentUnlock = 6
        SaveManager.saveMetaProgress()
    }

    fun unlockBasicElts() {
        for (i in 0 until basicUnlockIndex) unLockWithNoInform(unlockList[i])
    }

    fun isBasicUnlock(str: String): Boolean =
        if (unlockList.indexOf(str) < basicUnlockIndex) true else false

    /**
     * The unlockAll flag overrides the stored torment progress with the cap of 6.
     */
    fun getMaxTormentLevelUnlocked(): Int = if (unlockAll) 6 else tormentUnlock

    // soul total required for the unlock at the given score index
    fun getUnlockScore(index: Int): Int =
        if (index < 0) 0 else if (index <= tierCutoff) (index + 1) * (8 + scoreStep * index) / 2 else 40 + (index - tierCutoff) * 12
    /**
     * Cost of the next paid unlock. getUnlockScore gives 4, 10, 18, 28 and 40 for indices 0 to 4,
     * then adds 12 per index, so index 5 costs 52.
     */
    val unlockScore: Int
        get() = getUnlockScore(scoreIndex)
    @Transient
    var showUnlockJob: Job? = null
    /**
     * Gap between consecutive getUnlockScore values: 2*index+4 up to the cutoff, then 12. For
     * example, index 3 gives 10, which is 28 minus 18.
     */
    fun getUnlockScoreDiff(index: Int): Int =
        if (index < 0) 0 else if (index <= tierCutoff) scoreStep * index + 4 * 1 else 12

    /**
     * Finds the first entry whose slash-separated parts include the class name and returns the
     * soul still missing for it. The result is 0 when no entry matches or when the total already
     * covers the cost.
     */
    fun getSoulToUnlockClass(className: String): Int {
        var index = -1
        for (i in unlockList.indices) if (unlockList[i].split('/').contains(className)) {
            index = i
            break
        }
        if (index >= 0) return Math.max(0, getSoulToUnlock(index) - totalSoulScore)
        return 0
    }

    fun getSoulToUnlock(str: String): Int {
        val indexToUnlock = unlockList.indexOf(str)
        if (indexToUnlock >= 0) return Math.max(0, getSoulToUnlock(indexToUnlock) - totalSoulScore)
        return 0
    }

    /**
     * Returns the cumulative cost, not the remaining amount. It starts from scoreIndex and adds
     * one for each still-locked entry before the target. For example, with scoreIndex 2,
     * unlockIndex 3 and one locked entry before index 5, it returns getUnlockScore(3), which is
     * 28. Entries that are already unlocked, or that lie behind unlockIndex, return 0.
     */
    fun getSoulToUnlock(indexToUnlock: Int): Int {
        var retVal = 0
        if (unlockIndex <= indexToUnlock && !isItemUnlocked(indexToUnlock)) {
            retVal = scoreIndex
            for (i in unlockIndex until indexToUnlock) if (!isItemUnlocked(i)) retVal++
            retVal = getUnlockScore(retVal)
        }
        return retVal
    }

    /**
     * Order in which soul unlocks entries. The first basicUnlockIndex entries count as basic and
     * are granted silently by unlockBasicElts and initUnlock.
     */
    @Transient
    var unlockList = arrayOf("AdventurerParty", "Adventurer", "WhiteKnight", "SergeantParty", "Sergeant", "NoviceWarrior", "Knight", "Defender", "NoviceArcher", "Archer", "BowMaster", "Apprentice", "ElementalMage", "ArchMage", "Fighter", "Berserker", "Acolyte", "Priest", "Bishop", "QuestModeParty", "Thief/Assassin/ShadowMaster/Corsair/Gambler", "NaturesDisciple/Druid/Sage", "ApprenticeOfIce/Cryomancer", "Noble/NobleParty", "Heretic/AcolyteOfDeath/Necromancer/UmbraNecromancer", "Ranger/Sentinel/RangerParty/DivineArcher", "Mechanic/Gunner/Sniper/Gunslinger", "Spearman/Lancer/DragonSlayer/Phalanx/Centurion", "SpellSword/ElementalBlade/RuneKnight", "MageParty", "DarkAcolyte/Warlock/DreadLord", "ApprenticeOfFire/Pyromancer", "Seeker/Outlaw/ShadowStriker", "Summoner/SacredElementalist", "KnightParty", "Brawler/TwinBlade", "DruidOfBeast/BeastMaster/ApprenticeOfNature/NatureMage/Hermit", "CustomParty/CustomQuestParty", "DarkWarrior/TerrorKnight", "ApprenticeOfLightning/ElectroMage", "NecromancerPlayerParty", "Hunter/MasterHunter/Scout/VenomStrider", "CustomDifficulty", "Squire/Cleric/Paladin", "Brigand/Dreadnaught/GreatSword", "DebugParty/DebugQuestParty", "Witch/Hag/Demonologist", "Tinkerer/Machinist/Alchemist/Philosopher", "Rogue/RogueAssassin/RogueParty", "RogueMage/Marauder")
    @Transient
    var unlockAll = false
    /**
     * Keys are single class or party names, never slash-joined entries. The value records whether
     * the player has been shown the unlock.
     */
    var unlockedMap = OrderedMap<String, MetaInfo?>()

    //for torment:
    var tormentUnlock = -1

    @Transient
    var basicUnlockIndex = 20
    /**
     * Only names that isUnlocked does not already report are added, including names unlocked
     * through asset defaults. It returns false when nothing new was stored, which progress uses to
     * decide whether to charge soul.
     */
    fun unLock(string: String): Boolean {
        var addedSmth = false
        if (string.contains("/")) {
            val refNames = string.split('/')
            for (refName in refNames) if (!isUnlocked(refName)) {
                unlockedMap[refName] = MetaInfo.NotInformed
                addedSmth = true
            }
        } else if (!isUnlocked(string)) {
            unlockedMap[string] = MetaInfo.NotInformed
            addedSmth = true
        }
        return addedSmth
    }

    /**
     * Same as unLock, but it stores DoNotInform, so setUnlockedItemsToShow never lists these
     * names.
     */
    fun unLockWithNoInform(string: String): Boolean {
        var addedSmth = false
        if (string.contains("/")) {
            val refNames = string.split('/')
            for (refName in refNames) if (!isUnlocked(refName)) {
                unlockedMap[refName] = MetaInfo.DoNotInform
                addedSmth = true
            }
        } else if (!isUnlocked(string)) {
            unlockedMap[string] = MetaInfo.DoNotInform
            addedSmth = true
        }
        return addedSmth
    }

    fun isUnlocked(name: String?): Boolean = isClassUnlocked(name) || isPartyUnlocked(name)

    /**
     * A name counts as unlocked if it is in the map, if unlockAll is set, if the asset marks it
     * unlocked, or if its class type is anything other than NormalClass. Unknown names return
     * false.
     */
    fun isClassUnlocked(name: String?): Boolean {
        if (name == null) return false
        if (unlockAll || unlockedMap.containsKey(name)) return true
        val unitClass = Global.assets.unitClassMap.getOrNull(name) ?: return false
        return unitClass.unlocked || unitClass.classType != UnitModel.UnitClass.EClassType.NormalClass
    }

    fun isPartyUnlocked(name: String?): Boolean {
        if (name == null) return false
        if (unlockAll || unlockedMap.containsKey(name)) return true
        val info = Global.assets.getPartyInfo(name)
        return info != null && info.unlocked
    }

    /**
     * True for unlocks that are recorded but not yet acknowledged, meaning Informed or
     * NotInformed. Names unlocked silently or already checked return false.
     */
    fun needCheck(name: String?): Boolean =
        !unlockAll && unlockedMap.getOrNull(name)?.equalsAmong(MetaInfo.Informed, MetaInfo.NotInformed) == true

    /**
     * Marks a stored name as acknowledged. Names that were never unlocked are left out of the map
     * and return false.
     */
    fun check(key: String?): Boolean {
        if (key != null && unlockedMap.containsKey(key)) {
            unlockedMap.put(key, MetaInfo.Checked)
            return true
        }
        return false
    }

    enum class MetaInfo {
        Informed, NotInformed, DoNotInform, Checked
    }

    fun getUnlockState(name: String?): MetaInfo? = if (unlockAll) MetaInfo.Checked else unlockedMap.getOrNull(name)
    fun getUnlockStatus(string: String): MetaInfo? = if (unlockAll) MetaInfo.Checked else unlockedMap.getOrNull(string)
    /**
     * Moves every NotInformed entry to Informed and hands the batch to the unlock window, saving
     * first so the same items are not shown again after a restart.
     */
    fun setUnlockedItemsToShow(openWindow: Boolean = false) {
        val unlockedList: com.badlogic.gdx.utils.Array<String> = com.badlogic.gdx.utils.Array<String>()
        var changed = false
        for (entry in unlockedMap) if (entry.value === MetaInfo.NotInformed) {
            unlockedList.add(entry.key)
            unlockedMap[entry.key] = MetaInfo.Informed
            changed = true
        }
        if (unlockedList.size > 0) {
            if (changed) SaveManager.saveMetaProgress()
            Windows.unlockDisplayWindow.addUnlock(unlockedList)
            if (openWindow) Windows.unlockDisplayWindow.open()
        }
    }

    fun stopShowingUnlocks() {
        showUnlockJob?.cancel()
    }

    fun showUnlock(string: String) {
        SoundManager.playSound("battle_win.wav")
        MessageManager.showBigMessage(I18NManager.getBundle("unlocked_message", I18NManager.getObjName(string)), 3f, MessageManager.EMessagePosition.Bottom)
    }

    val isUnlockedAll: Boolean
        get() {
            for (itemName in unlockList) if (!isItemUnlocked(itemName)) return false
            return true
        }

    fun isItemUnlocked(index: Int): Boolean = isItemUnlocked(unlockList.getOrNull(index))
    /**
     * Reads only unlockedMap, ignoring unlockAll and asset defaults. A slash entry counts as
     * unlocked only when every part is stored.
     */
    fun isItemUnlocked(item: String?): Boolean = when {
        item == null -> false
        item.contains("/") -> {
            var retVal = true
            val refNames = item.split('/')
            for (refName in refNames) if (!unlockedMap.containsKey(refName)) {
                retVal = false
                break
            }
            retVal
        }
        else -> unlockedMap.containsKey(item)
    }

    /**
     * Silently grants at least the basic entries plus everything up to unlockIndex, and re-grants
     * the extras from torment progress.
     */
    fun initUnlock() {
        for (i in 0 until Math.max(unlockIndex, basicUnlockIndex)) unLockWithNoInform(unlockList[i])
        if (tormentUnlock > 0) {
            unLockWithNoInform("DebugParty/DebugQuestParty")
            unLockWithNoInform("CustomDifficulty")
        }
        SaveManager.saveMetaProgress()
    }

    /**
     * Returns true if any new name was unlocked. Demo builds, a null party and a party with no
     * soul change nothing.
     */
    fun progress(playerParty: Party?, openUnlockWindow: Boolean = true): Boolean {
        var unlockedSmth = false
        if (playerParty != null && Global.productType != PROD_TYPE.DEMO && playerParty.totalSoul > 0) {
            val roundTotalSoul = playerParty.totalSoul
            totalSoulScore += roundTotalSoul
            // The party's soul is cleared so that a second call cannot count the same soul twice.
            playerParty.totalSoul = 0
            Windows.unlockDisplayWindow.soulCollectedLabel.setText(bundle("soul_earned") + ": " + roundTotalSoul + "/" + totalSoulScore)
            if (unlockIndex < 0) unlockIndex = 0
            // unlock entries in order while the collected soul covers the next unlock cost
            if (unlockIndex < unlockList.size) while (unlockScore <= totalSoulScore) {
                val unlockName = unlockList.getOrNull(unlockIndex) ?: break
                val unLocked = unLock(unlockName)
                if (unLocked) unlockedSmth = true
                unlockIndex++
                if (unlockIndex >= unlockList.size) break
                // Entries that added nothing keep the same cost. For example, with a total of 12
                // starting from index 0, the costs 4 and 10 unlock two entries, then 18 stops the
                // loop.
                if (unLocked) scoreIndex++
            }
            setUnlockedItemsToShow(openUnlockWindow)
            SaveManager.saveMetaProgress()
        }
        return unlockedSmth
    }
}
