/*
 * Records finished runs in three lists capped at maxN: recent results newest first, plus quest
 * results and dungeon or abyssal gate results, each kept in RankingElt.compareTo order.
 */
package com.jalnetor.game.model

import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.Environment.EGameMode

@Suppress("UNCHECKED_CAST")
class Rankings () {
    var maxN = 5

    var dungeonModeElts = ArrayList<RankingElt>()
    var questModeElts = ArrayList<RankingElt>()
    var recentElts = ArrayList<RankingElt>()

    /**
     * Runs in any other mode reach only recentElts. With maxN 5, a sixth quest entry is sorted in
     * and whichever entry sorts last is dropped. One removal per call is enough because each call
     * grows a list by one.
     */
    fun addOrDiscard(elt: RankingElt) {
        recentElts.add(0, elt)
        if (recentElts.size > maxN) {
            recentElts.removeAt(recentElts.size - 1)
        }
        when {
            elt.gameMode == EGameMode.Quest -> {
                questModeElts.add(elt)
                questModeElts.sortWith(Comparator { o1: RankingElt, o2: RankingElt -> o1.compareTo(o2) })
                if (maxN < questModeElts.size) {
                    questModeElts.removeAt(questModeElts.size - 1)
                }
            }
            elt.gameMode.equalsAmong(EGameMode.Dungeon, EGameMode.AbyssalGate) -> {
                dungeonModeElts.add(elt)
                dungeonModeElts.sortWith(Comparator { o1: RankingElt, o2: RankingElt -> o1.compareTo(o2) })
                if (maxN < dungeonModeElts.size) {
                    dungeonModeElts.removeAt(dungeonModeElts.size - 1)
                }
            }
        }
    }
}
