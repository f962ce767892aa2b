/*
 * Grants defense perks to every unit in every party listed in Global.mc.parties, with the player's
 * party getting more, and needs no target tile. The card is unavailable in boss and final boss
 * rooms, and getApplyRegion takes its tiles from CardGenerator.getMembers.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.StatAddPerk
import com.jalnetor.game.stats.EStat

class GolemCard : CardGenerator.ActionCard() {
    override var name        : String  = "golem"
    override var shortName   : String = "Golem"
    override var needInput   : Boolean = false

    override fun isAvailable(showMessage: Boolean): Boolean {
        val room = Global.mc.currentRoom

        return !room?.type.equalsAmong(DungeonFloorGenerator.RoomInfo.ERoomType.BOSS, DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS)
    }


    override fun apply(coord : Coord?) : Boolean {
        Global.mc.parties?.forEach { party ->


            if (party == Global.mc.playerParty) {
                // Player party members get this +60 DEF perk and then also the +30 perk below, so
                // they carry two Golem perks while other parties get only the +30 one.
                party.members.forEach { unit ->
                    val perk = StatAddPerk("Golem", arrayOf(
                            StatAddPerk.StatPerkInfo().apply {
                                statToChange = EStat.DEF
                                amount = 60
                            }
                        ))
                    perk.perkType = Perk.EPerkType.StatusEffect
                    // Both perks are marked as status effects to be removed after battle; a null
                    // member makes unit!! throw, and apply always returns true.
                    perk.duration = -1
                    perk.removeAfterBattle = true

                    unit!!.addPerk(perk)
                }
            }

            party.members.forEach { unit ->
                val perk = StatAddPerk("Golem", arrayOf(
                        StatAddPerk.StatPerkInfo().apply {
                            statToChange = EStat.DEF
                            amount = 30
                        }
                    ))
                perk.perkType = Perk.EPerkType.StatusEffect
                perk.duration = -1
                perk.removeAfterBattle = true

                unit!!.addPerk(perk)
            }
        }

        return true
    }

    override fun getApplyRegion(coord : Coord?) : List<FloorModel>? = CardGenerator.getMembers(Global.mc.currentRoom)
}
