/*
 * Keeps a timestamped, capped history of game events and shows the newest lines in a small clipped
 * HUD table that scrolls each new line in from the bottom. The public addLog overloads turn event
 * types, stat changes and targeting data into localized text. Each one passes its text to the
 * private addLog, which stores a LogElt and hands its color-markup string to LogTable.scrollLog.
 * LogTable queues those strings and animates one per step from act, reusing a ring of displaySize
 * + 1 labels. Nothing is recorded until beginLogging sets logRunning, since every public overload
 * checks it and the paused counter.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.ThrowItemAbility
import com.jalnetor.game.abilities.UseItemAbility
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

import java.text.SimpleDateFormat
import java.util.LinkedList

object LogManager {

    class LogElt {
        var timeString : String? = null
        var str : String? = null
        var color : Color? = null

        val colorStr : String
            get() {
                val col = color
                val str = str
                return when {
                    str != null -> when {
                        col != null -> "[#$col]$str[]"
                        else -> str
                    }
                    else -> ""
                }
            }

        val timeColorStr : String
            get() = "$timeString | $colorStr"

        val timeStr : String
            get() = "$timeString | $str"
    }

    class LogTable : Table(Global.assets.uiSkin) {

        /**
         * These are the label fading in and the label fading out during the current scroll step.
         */
        var toSet : Label? = null
        var toRemove : Label? = null

        /**
         * The ring uses displaySize + 1 of the 10 labels, so this must stay at 9 or below.
         */
        var displaySize = 5

        var labels = Array(10) {
            Label("", Global.assets.uiSkin, "info_outlined", "base_font_color").apply {
                touchable = Touchable.disabled
            }
        }

        var duration = 0.1f
        var elapsed = 0f
        /**
         * This holds the progress reached on the previous frame, so each frame moves the labels
         * only by the difference.
         */
        var progressBefore = 0f
        /**
         * This is the ring slot that the next line will fill, kept in 0..displaySize.
         */
        var currIndex = 0
        var scrolling = false
        var fade = false

        var fontColor : Color? = Global.assets.uiSkin.getColor("base_font_color")
        var strToScroll = LinkedList<String?>()

        /**
         * Stacks the labels 12 units apart from the top down. With displaySize 7, label 0 sits at
         * y = 86 and label 7 sits at y = 2.
         */
        fun resetLogTable(displaySize : Int) {
            this.displaySize = displaySize

            labels.forEach { it.clearActions() }
            this.clearActions()

            repeat(displaySize) {
                labels.forEachIndexed { i, label ->
                    logTable.addActor(label)
                    with (label) {
                        setSize(300f, 12f)
                        setPosition(5f, (displaySize - i) * 12f + 2f)
                    }
                }
            }
            currIndex = 0
        }

        fun clearLog() {
            labels.forEach {
                it.setText("")
            }
            clearScroll()
        }

        /**
         * A line that arrives during a scroll waits in the queue. scroll starts it once the
         * current step reaches full progress.
         */
        fun scrollLog(str: String) {
            strToScroll.add(str)
            if (!scrolling) {
                scrollStart()
            }
        }

        /**
         * Drops pending lines and stops the animation but leaves the labels where they are.
         */
        fun clearScroll() {
            strToScroll.clear()
            scrolling = false
            elapsed = 0f
            progressBefore = 0f
            toSet = null
            toRemove = null
        }

        fun scrollStart() {
            val str = strToScroll.pollFirst()

            scrolling = true
            elapsed = 0f
            progressBefore = 0f

            toSet = labels[currIndex]
            // The slot after the one being filled holds the oldest line, so it fades out. With
            // displaySize 7 and currIndex 7, label 7 is filled, label 0 fades and currIndex wraps
            // to 0.
            toRemove = labels[(currIndex + 1) % (displaySize + 1)]

            // The new line starts one row below the bottom and ends at y = 0 after one full
            // 12-unit step.
            toSet?.setPosition(5f, -12f)
            toSet?.setText(str)
            currIndex = (currIndex + 1) % (displaySize + 1)
        }

        fun scroll() {
            // The frame time comes from Gdx.graphics, not from the delta passed to act.
            val deltaTime = Gdx.graphics.deltaTime
            elapsed += deltaTime

            // With duration 0.1 and 0.04 s frames, progress goes 0.4, 0.8, 1.0. The moves are 4.8,
            // 4.8 and 2.4, which always add up to exactly 12.
            val progress = (elapsed / duration).coerceIn(0f, 1f)
            val moveAmount = 12f * (progress - progressBefore)
            progressBefore = progress
            labels.forEach { it.moveBy(0f, moveAmount) }

            toSet?.color?.a = progress
            toRemove?.color?.a = 1f - progress

            // At full progress the next queued line starts straight away, so a burst of lines
            // scrolls one after another.
            if (progress >= 1f) {
                if (strToScroll.size > 0) {
                    scrollStart()
                } else {
                    scrolling = false
                }
            }
        }

        override fun act(delta: Float) {
            super.act(delta)
            if (this.scrolling) {
                scroll()
            }
        }

        override fun draw(batch: Batch?, parentAlpha: Float) {
            // Flushing first keeps sprites drawn earlier from being clipped. The flush after the
            // children makes them render before clipEnd removes the clip area.
            batch?.flush()
            if (clipBegin(x + 1f, y + 1f, width - 1f, height - 1f)) {
                super.draw(batch, parentAlpha)
                batch?.flush()
                clipEnd()
            }
        }
    }

    var logTable = LogTable()

    /**
     * This works as a nesting counter: each stopLogging needs a matching resumeLogging, and
     * logging happens only while it is 0 or below.
     */
    var paused = 0
    var logRunning = false
    val logBuffer = ArrayDeque<LogElt>()
    /**
     * This is the maximum number of entries that logBuffer keeps. The oldest entries are dropped
     * first.
     */
    var logSize = 250

    /**
     * The pattern uses a 12-hour clock with no AM/PM marker.
     */
    val sdf = SimpleDateFormat("hh:mm:ss")

    /**
     * The entry name doubles as the bundle key in addLog. A null color leaves the text without
     * markup.
     */
    enum class ELogType(val color : Color? = null) {

        LOG_SetDungeon(Color.YELLOW),
        LOG_SetRoom(Color.YELLOW),

        LOG_Move,
        LOG_Set,
        LOG_Push,

        LOG_Equip,
        LOG_UseItemTarget,
        LOG_UseItem,
        LOG_UnEquip,
        LOG_Pickup,
        LOG_InventoryEquip,
        LOG_InventoryUnEquip,
        LOG_ItemSet,

        LOG_AddMember,
        LOG_RemoveMember,
        LOG_AddBuilding,
        LOG_RemoveBuilding,
        LOG_AddTrap,
        LOG_RemoveTrap,
        LOG_UpgradeTrap,

        LOG_BattleInit(Color.YELLOW),
        LOG_TurnInit(Color.YELLOW),
        LOG_PhaseInit(Color.YELLOW),
        LOG_BattleEnd(Color.YELLOW),
        LOG_WeekInit(Color.YELLOW),

        LOG_Dead(Color.SCARLET),
        LOG_DeadFromBy(Color.SCARLET),
        LOG_DeadBy(Color.SCARLET),
        LOG_CorpseSet(Color.SCARLET),
        LOG_CorpseRemoved(Color.SCARLET),
        LOG_RemovedBy(Color.SCARLET),
        LOG_Revive(Color.LIME),

        LOG_CreateUnit(Color.SCARLET),
        LOG_PerkAdd,
        LOG_PerkRemove,
        LOG_StatChange,
        LOG_XP_Gain,
        LOG_ResourceChange(Color.GOLD),

        LOG_CastSkill,
        LOG_CastSkillNoCaster,

        LOG_Damaging_HIT,
        LOG_Damaging_DODGED,
        LOG_Damaging_MISS,
        LOG_Damaging_RESISTED,
        LOG_Damaging_GRAZED,
        LOG_Damaging_GUARD,
        LOG_Damaging_CANCELED,

        LOG_Damaged(Color.SCARLET),
        LOG_Healed(Color.LIME),

        LOG_RollSuccess(Color.LIME),
        LOG_RollFail(Color.SCARLET),

        LOG_LearnSkill,
        LOG_UpgradeSkill,
        LOG_UpgradeBuilding,
        LOG_SkillRemoved,
        LOG_ClassChange(Color.GOLD),
        LOG_SubClassChange(Color.GOLD),
        LOG_Rebirth(Color.GOLD),

        LOG_SetTown(Color.YELLOW),
        LOG_TownEvent(Color.YELLOW),
        LOG_EventEncounter(Color.YELLOW),
        LOG_EventEncounter_NoName(Color.YELLOW),
        LOG_EventChoice(Color.YELLOW),
        LOG_SetTownEntrance(Color.YELLOW),

        LOG_SetCorruptionChamber(Color.YELLOW),

        LOG_AddXPWeight;
    }

    init {
        logTable.resetLogTable(5)
    }

    /**
     * The new table isn't positioned until resetLogTable runs, which beginLogging does.
     */
    fun reInit() {
        logTable = LogTable()
    }

    fun clearLog() {
        logBuffer.clear()
        logTable.clearLog()
    }

    /**
     * This resets the pause count and both histories, then lays out 7 visible rows.
     */
    fun beginLogging() {
        logRunning = true
        paused = 0
        logTable.isVisible = true
        clearLog()
        Settings.setting?.hudType
        logTable.resetLogTable(7)
    }

    fun endLogging() {
        logRunning = false
        logTable.isVisible = false
    }

    fun stopLogging() {
        paused++
    }

    fun resumeLogging() {
        paused--
    }

    /**
     * Each of obj1..obj4 becomes a string argument for the bundle. Null values become empty
     * strings.
     */
    fun addLog(type : ELogType,
               obj1 : Any? = null,
               obj2 : Any? = null,
               obj3 : Any? = null,
               obj4 : Any? = null) {
        if (logRunning && paused <= 0) {
            var type2 = type

            var str1 = obj1?.toString()
            var str2 = obj2?.toString()
            var str3 = obj3?.toString()
            val str4 = obj4?.toString()
            when(type2) {

                // Yields the biome name only when the dungeon, its node and the biome type are all
                // present. Otherwise the first argument is empty.
                ELogType.LOG_SetDungeon -> {
                    val dungeon = obj1 as? Dungeon
                    val node = dungeon?.dungeonNode
                    val nodeType = node?.dungeonBiomeType
                    str1 = when {
                        dungeon != null && node != null && nodeType != null ->
                            nodeType.getName()
                        else -> null
                    }
                    str2 = dungeon?.dungeonDifficulty?.toString()
                }
                ELogType.LOG_ResourceChange, ELogType.LOG_StatChange -> {
                    // A non-EStat first argument keeps its toString. A non-EStat second argument
                    // becomes empty.
                    str1 = (obj1 as? EStat)?.getName() ?: str1
                    str2 = (obj2 as? EStat)?.getName()
                }
                // A killer in obj2 switches the entry to LOG_DeadBy, or to LOG_DeadFromBy when
                // obj3 is also given. Only the key changes, because all three types are scarlet.
                ELogType.LOG_Dead -> {
                    if (str2 != null) {
                        type2 = when {
                            str3 != null -> ELogType.LOG_DeadFromBy
                            else -> ELogType.LOG_DeadBy
                        }
                    }
                }
                else -> {} // Do nothing
            }

            addLog(bundle(type2.name, str1 ?: "", str2 ?: "", str3 ?: "", str4 ?: ""), type2.color)
        }
    }

    /**
     * This skips null or empty text, and it doesn't check logRunning itself.
     */
    private fun addLog(str: String?, color : Color? = null) {
        if (!str.isNullOrEmpty()) {
            // Any successful log clears the pause count. Every caller logs only while it is zero
            // or below, so no stopLogging call is cancelled here.
            paused = 0
            val timeStr = sdf.format(System.currentTimeMillis())
            val size = logBuffer.size
            // A full buffer of 250 entries loses 1 entry here, so after the add the size is back
            // to 250.
            if (size >= logSize) {
                for (i in 0 until size - logSize + 1) {
                    logBuffer.removeFirst()
                }
            }
            val elt = LogElt()
            elt.timeString = timeStr
            elt.str = str
            elt.color = color
            logBuffer.add(elt)

            // The HUD gets the markup string, while the buffer keeps the plain text and color
            // apart.
            logTable.scrollLog(elt.colorStr)
        }
    }

    fun addLog(info : StatChangeInfo, unit : UnitModel?) {
        if (logRunning && paused <= 0) {
            // Only changes that info.isDamaging reports for this unit are logged.
            if (unit != null && info.isDamaging(unit)) {
                // CRIT, and any result not listed, is logged as a plain hit.
                val type = when (info.result) {
                    CStatChange.EResult.HIT -> ELogType.LOG_Damaging_HIT
                    CStatChange.EResult.MISS -> ELogType.LOG_Damaging_MISS
                    CStatChange.EResult.DODGED -> ELogType.LOG_Damaging_DODGED
                    CStatChange.EResult.RESISTED -> ELogType.LOG_Damaging_RESISTED
                    CStatChange.EResult.GRAZED -> ELogType.LOG_Damaging_GRAZED
                    CStatChange.EResult.GUARD -> ELogType.LOG_Damaging_GUARD
                    CStatChange.EResult.CANCELED -> ELogType.LOG_Damaging_CANCELED
                    CStatChange.EResult.CRIT -> ELogType.LOG_Damaging_HIT
                    else -> ELogType.LOG_Damaging_HIT
                }
                addLog(type, unit, info.dmgType.getName(), info.amount)
            }
        }
    }

    fun addLog(targetData : TargetData) {
        if (!logRunning || paused > 0) return
        val unit = targetData.caster as? UnitModel
        val target = targetData.primaryTarget
        val skillUsed = targetData.ability
        // When the caster isn't a UnitModel and there is no ability, both sides are null. This
        // branch is then taken and logs "?" names.
        if (unit?.moveAbility == skillUsed) {
            addLog(I18NManager.getBundle("LOG_Move", unit?.nameToShow ?: "?", skillUsed?.getNameToShow() ?: "?", target?.coord?.toString() ?: "?"))
        } else if (skillUsed is ThrowItemAbility) {
            addLog(I18NManager.getBundle("LOG_UseItemTarget", unit?.nameToShow ?: "?", skillUsed.itemModel?.nameToShow ?: "?", target?.coord?.toString() ?: "?"))
        } else if (skillUsed is UseItemAbility) {
            addLog(I18NManager.getBundle("LOG_UseItemTarget", unit?.nameToShow ?: "?", skillUsed.itemModel?.nameToShow ?: "?", target?.coord?.toString() ?: "?"))
        } else if (skillUsed == unit?.basicAttackSkill || skillUsed?.info?.spawnType != ESpawnType.System) { // system-spawned skills are not logged, except the basic attack
            val coorStr = target?.coord?.toString() ?: "?"
            // The target name is joined straight onto the coordinate with no separator. With no
            // unit on the target, only the coordinate is shown.
            val targetStr = target?.unit()?.nameToShow ?: ""
            if (unit != null) {
                addLog(I18NManager.getBundle("LOG_CastSkill", unit.nameToShow ?: "?", skillUsed?.getNameToShow() ?: "?", targetStr + coorStr))
            } else {
                addLog(I18NManager.getBundle("LOG_CastSkillNoCaster", skillUsed?.getNameToShow() ?: "?", targetStr + coorStr))
            }
        }
    }
}
