/*
 * Quest node that tags a town event as Good, Neutral or Bad, defaulting to Neutral.
 */
package com.jalnetor.game.quest

class TownEvent : QuestNode() {
    enum class TownEventType{
        Good,
        Neutral,
        Bad,
    }

    var eventType = TownEventType.Neutral
}
