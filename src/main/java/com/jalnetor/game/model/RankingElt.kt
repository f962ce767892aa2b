/*
 * Holds one ranking entry's run statistics, formats its elapsed time and orders entries by
 * combined difficulty level, then currentDungeonDifficulty, difficultyPoint and maxMemberLevel.
 */
package com.jalnetor.game.model

class RankingElt
{
    var elapsedTime: Long = 0 // elapsed time in nano seconds
    var difficultyPoint: Int = 0
    var tormentLevel: Int = 0
    var currentDungeonDifficulty: Int = 0
    var members = ArrayList<UnitModel>()
    var lives: Int? = null

    var gameDifficulty: Environment.EDifficulty = Environment.EDifficulty.Casual
    var maxMemberLevel: Int = 1
    var dungeonType: World.EDungeonBiomeType? = null
    var gameMode: Environment.EGameMode = Environment.EGameMode.Dungeon

    fun getGameDifficultyLevel(): Int
    {
        return gameDifficulty.level + tormentLevel
    }

    fun getElapsedTimeString(): String
    {
        var et = elapsedTime

        // Converts nanoseconds to whole seconds: 3,725,000,000,000 ns gives 3,725 s and
        // "001:02:05". Hours never wrap and show at least three digits.
        et /= 1000000000
        val es = et % 60

        et /= 60
        val em = et % 60

        et /= 60
        val eh = et

        return String.format("%03d:%02d:%02d", eh, em, es)
    }

    // The result is negative when this entry ranks higher, so an ascending sort lists the best
    // entries first.
    fun compareTo(other: RankingElt): Int
    {
        if (getGameDifficultyLevel() != other.getGameDifficultyLevel()) return other.getGameDifficultyLevel() - getGameDifficultyLevel()
        if (currentDungeonDifficulty != other.currentDungeonDifficulty) return other.currentDungeonDifficulty - currentDungeonDifficulty
        if (difficultyPoint != other.difficultyPoint) return other.difficultyPoint - difficultyPoint

        return other.maxMemberLevel - maxMemberLevel
    }
}
