package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.env.Pour

class RainCard : CardGenerator.ActionCard() {
    override var name: String = "rain"
    override var shortName: String = "Rain"

    override var needInput: Boolean = false
    /**
     * Success is returned even when there is no current room to receive the Pour perk.
     */
    override fun apply(coord: Coord?): Boolean {
        Global.mc.currentRoom?.addPerk(Pour())
        return true
    }
    /**
     * Rain is only allowed in ruin, forest or river_side dungeons, and only while the room's
     * climate is None. Each refusal shows a two-second message when showMessage is true.
     */
    override fun isAvailable(showMessage: Boolean): Boolean {
        val climate = Global.mc.currentRoom?.climate
        val name = Global.mc.currentDungeon?.info?.name
        if (name != null && name.equalsAmong("ruin", "forest", "river_side")) {
            // A missing room gives a null climate, which is not None, so it is refused with the
            // already-pouring message.
            if (climate !=  Room.EClimate.None) {
                if (showMessage) MessageManager.showBigMessage(bundle("rain_card_already_pour_message"), 2f)
                return false
            }
        } else {
            if (showMessage) MessageManager.showBigMessage(bundle("rain_card_need_outdoor_message"), 2f)
            return false
        }
        return true
    }
}
