/*
 * Describes a battle's team layout and its win, lose and surrender rules, and applies them to the
 * parties in play. A BattleInfo template builds a BattleCondition, turning each
 * WinLoseConditionInfo's condition and result strings into a WinLoseCondition for the given
 * dungeon and level. setParties then sets each party's teamIndex, publishes the team lists to
 * Global.mc.env.teamArray, and links each matched WinLoseCondition to its party and back. Each
 * team entry is either "Player" or a decimal index into the parties list that was passed in.
 */
package com.jalnetor.game.quest

import com.jalnetor.game.Global
import com.jalnetor.game.managers.BattleManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Party

class BattleCondition {
    /**
     * Each inner array is one team, and its position becomes the teamIndex of the parties named in
     * it; when null, BattleManager's default teams are used instead.
     */
    var teams: Array<Array<String>>? = null
    var addSurrenderRuntime = false
    var allowFlee = true
    var winLoseConditions: MutableList<WinLoseCondition>? = null
    var allyParty: Party? = null
    var opposingParty: Party? = null
    /**
     * Team assignment runs first, and both steps index the same parties list, so the numbers in
     * teams and each partyIndex must refer to the same order.
     */
    fun setParties(parties: MutableList<Party>?) {
        assignAlliesAndEnemies(parties)
        assignWinLoseConditions(parties)
    }

    /**
     * Puts the result at the front of the first WinLoseCondition's surrender results and creates
     * that list if needed; with null or empty winLoseConditions nothing is stored.
     */
    fun addSurrenderResult(result: QuestNode.ResultTuple?) {
        if(result != null) {
            if(winLoseConditions?.getOrNull(0)?.surrenderResult == null){
                winLoseConditions?.getOrNull(0)?.surrenderResult = ArrayList()
            }
            winLoseConditions?.getOrNull(0)?.surrenderResult?.add(0, result)
        }
    }
    fun assignAlliesAndEnemies(parties: MutableList<Party>?) {
        val primaryParty = Global.mc.playerParty
        val teamNames = teams
        if (teamNames != null) {
            for ((index, team) in teamNames.withIndex()) {
                for (p in team) {
                    // "Player" is placed by name only when neither opposingParty nor allyParty is
                    // set; otherwise it fails the integer parse below and is skipped, so the
                    // player is placed after the lists are built. Entries that are not numbers, or
                    // are out of range, are ignored too.
                    if(opposingParty == null && allyParty == null && p == "Player") {
                        Global.mc.playerParty?.teamIndex = index
                        continue
                    }
                    p.toIntOrNull()?.let { i ->
                        parties?.getOrNull(i)?.teamIndex = index
                    }
                }
            }
            // Rebuilds the teams as party lists, dropping unknown entries and any team left empty,
            // so list positions can differ from the teamIndex values just set. Example:
            // [["Player","0"],["1","2"]] with no opposing or ally party gives the player and
            // parties[0] teamIndex 0, and parties[1] and parties[2] teamIndex 1.
            val teamArray = teamNames.mapIndexed { _, team ->
                team.map { p ->
                    if(opposingParty == null && allyParty == null && p == "Player") {
                        return@map Global.mc.playerParty
                    }
                    p.toIntOrNull()?.let { i -> parties?.getOrNull(i) }
                }.filterNotNull()
            }.filter {array ->
                array.isNotEmpty()
            }.map { array ->
                ArrayList<Party?>(array)
            }
            val teams = ArrayList(teamArray)
            // The stored lists are the same objects mutated below, so adding the player to a team
            // also changes the environment's teamArray.
            Global.mc.env.teamArray = teams
            // The returns inside these lets leave assignAlliesAndEnemies itself, so allyParty is
            // only considered when opposingParty is null.
            opposingParty?.let{
                // The player joins the first team that does not contain the opposing party
                for(team in teams) {
                    if(!team.contains(opposingParty)) {
                        team.add(primaryParty)
                        // The player copies the teamIndex of the team's first member.
                        primaryParty?.teamIndex = team.getOrNull(0)?.teamIndex ?: -1
                        return
                    }
                }
                // When every team holds the opposing party, the player gets a new team of its own
                // at the end, and its teamIndex is left as it was.
                teams.add(arrayListOf(primaryParty))
                return
            }
            allyParty?.let{
                for(team in teams) {
                    // Same placement, except that the player joins the first team that contains
                    // allyParty.
                    if(team.contains(allyParty)) {
                        team.add(primaryParty)
                        primaryParty?.teamIndex = team.getOrNull(0)?.teamIndex ?: -1
                        return
                    }
                }
                teams.add(arrayListOf(primaryParty))
            }
        } else {
            BattleManager.setDefaultBattleTeam(parties)
        }
    }
    /**
     * Links each condition to the party at its partyIndex in both directions; conditions whose
     * index is out of range, including the default -1, get no primaryParty.
     */
    fun assignWinLoseConditions(parties: MutableList<Party>?) {
        winLoseConditions?.forEach {
            val p = parties?.getOrNull(it.partyIndex)
            if (p != null) {
                it.primaryParty = p
                p.winLoseCondition = it
            }
        }
    }
    /**
     * Template read from quest data; each createBattleCondition call builds a fresh
     * BattleCondition with its own WinLoseCondition objects.
     */
    open class BattleInfo {
        var teams: Array<Array<String>>? = null
        var addSurrenderRuntime = false
        /**
         * This value is copied over, so a built condition allows fleeing only when the data turns
         * it on, despite BattleCondition's own default of true.
         */
        var allowFlee = false
        var winLoseConditions: Array<WinLoseCondition.WinLoseConditionInfo>? = null
        var playerCondition: WinLoseCondition? = null
        fun createBattleCondition(
            isHead: Boolean = false,
            dungeon: Dungeon,
            level: Int,
            uniqueNode: Boolean = false,
            parent: QuestNode?
        ): BattleCondition {
            val battleCondition = BattleCondition()
            battleCondition.teams = teams
            battleCondition.addSurrenderRuntime = addSurrenderRuntime
            battleCondition.winLoseConditions = winLoseConditions?.map {
                it.createWinLoseCondition(dungeon, level)
            }?.toMutableList()
            battleCondition.allowFlee = allowFlee
            return battleCondition
        }
    }
    /**
     * Per-party rules and outcomes; each list stays null until something is added to it.
     */
    class WinLoseCondition : QuestNode() {
        var partyIndex = -1
        var loseCondition: ArrayList<ConditionTuple>? = null
        var winCondition: ArrayList<ConditionTuple>? = null
        var surrenderCondition: ArrayList<ConditionTuple>? = null
        var defeatResult: ArrayList<ResultTuple>? = null
        var surrenderResult: ArrayList<ResultTuple>? = null
        var loseResult: ArrayList<ResultTuple>? = null
        var winResult: ArrayList<ResultTuple>? = null
        /**
         * Builds tooltip text from the surrender results by appending each non-empty line after a
         * "   - " prefix; returns an empty string when there are no results.
         */
        fun getSurrenderResultInfo(): String {
            var infoString = ""
            surrenderResult?.forEach { r ->
                if(r.children != null) {
                    // Sums the child weights so that each leaf child can report its share;
                    // children weighted 1 and 3 give a divisor of 4.0. Children that have children
                    // of their own add nothing.
                    var divisor = 0.0
                    r.children?.forEach{
                        divisor += it.weight
                    }
                    r.children?.forEach {
                        if(it.children == null) {
                            val subString = it.getTooltipInfoString(true, divisor.toFloat(), this)
                            if(subString != null && subString != "") {
                                infoString += "   - $subString"
                            }
                        }
                    }
                } else {
                    val subString = r.getTooltipInfoString(false, 0f, this)
                    if(subString != null && subString != "") {
                        infoString += "   - $subString"
                    }
                }
            }
            return infoString
        }
        class WinLoseConditionInfo : QuestInfo() {
            var partyIndex = -1
            var defeatCondition: String? = null
            var surrenderCondition: String? = null
            var defeatResults: Array<String>? = null
            var surrenderResults: Array<String>? = null
            var loseResults: Array<String>? = null
            var winResults: Array<String>? = null
            fun createWinLoseCondition(
                dungeon: Dungeon?,
                dungeonDifficulty: Int?
            ): WinLoseCondition {
                // Results are parsed in list order and only non-null parses are kept, so a result
                // list stays null if none of its strings yields a result.
                val winLoseCondition = WinLoseCondition()
                winLoseCondition.partyIndex = partyIndex
                defeatCondition?.let {
                    ConditionTuple.parseCondition(it)?.let { condition ->
                        if (winLoseCondition.loseCondition == null) {
                            winLoseCondition.loseCondition = ArrayList()
                        }
                        winLoseCondition.loseCondition?.add(condition)
                    }
                }
                surrenderCondition?.let {
                    // The surrender condition is several conditions joined by '&'; parts that fail
                    // to parse are dropped, yet the list is created even when none succeed.
                    val surCon = it.split('&').mapNotNull { cond ->
                        ConditionTuple.parseCondition(cond)
                    }
                    if (winLoseCondition.surrenderCondition == null) {
                        winLoseCondition.surrenderCondition = ArrayList()
                    }
                    winLoseCondition.surrenderCondition?.addAll(surCon)
                }
                surrenderResults?.forEach {r ->
                    parseAndSetResult(
                        winLoseCondition,
                        r,
                        dungeon,
                        dungeonDifficulty
                    )?.let {
                        if (winLoseCondition.surrenderResult == null) {
                            winLoseCondition.surrenderResult = ArrayList()
                        }
                        winLoseCondition.surrenderResult?.add(it)
                    }
                }
                defeatResults?.forEach {r ->
                    parseAndSetResult(
                        winLoseCondition,
                        r,
                        dungeon,
                        dungeonDifficulty
                    )?.let {
                        if (winLoseCondition.defeatResult == null) {
                            winLoseCondition.defeatResult = ArrayList()
                        }
                        winLoseCondition.defeatResult?.add(it)
                    }
                }
                loseResults?.forEach {r ->
                    parseAndSetResult(
                        winLoseCondition,
                        r,
                        dungeon,
                        dungeonDifficulty
                    )?.let {
                        if (winLoseCondition.loseResult == null) {
                            winLoseCondition.loseResult = ArrayList()
                        }
                        winLoseCondition.loseResult?.add(it)
                    }
                }
                winResults?.forEach {r ->
                    parseAndSetResult(
                        winLoseCondition,
                        r,
                        dungeon,
                        dungeonDifficulty
                    )?.let {
                        if (winLoseCondition.winResult == null) {
                            winLoseCondition.winResult = ArrayList()
                        }
                        winLoseCondition.winResult?.add(it)
                    }
                }
                return winLoseCondition
            }
        }
    }
}
