/*
 * Turns card names into playable action cards and keeps the name lists and level-based pools that
 * cards are drawn from. Callers get a fresh card from createCard, call init to reset its counters,
 * then call apply (with a tile when needInput is set) until isDone reports true, and may call undo
 * to step back. Most cards are separate classes, but cannon, do_nothing, hot, cold and stop_rain
 * are built inline here. CardSlot holds one optional card and answers with safe defaults when it
 * is empty.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.env.Cold
import com.jalnetor.game.perks.env.Hot
import com.jalnetor.game.perks.env.StopPour
import java.util.LinkedList

object CardGenerator {

    /**
     * Pool for the no-argument createCard. It holds 28 names and leaves out dispel_all, the three
     * reinforcement cards, dragon_cannon and cannon, so random draws never produce those.
     */
    var abyssalCardNames: Array<String> = arrayOf(
            "tactician",
            "heal",
            "heal_all",
            "rain",
            "stop_rain",
            "cold",
            "hot",
            "transmute",
            "sylph",
            "golem",
            "fire_trap",
            "ice_trap",
            "lightning_trap",
            "poison_trap",
            "move_object",
            "move_char",
            "cleanse_ally",
            "reverse_terrain",
            "create_water",
            "drought",
            "flood",
            "rearrange_enemies",
            "invert_position",
            "increase_grass",
            "burn_all",
            "wild_fire",
            "lightning_rnd",
            "poison_clouds"
    )

    // Card pools by dungeon level range
    var cardsForLevel = Global.assets.json.fromJson(Array<Dungeon.OddsPair>::class.java,
    """    [
    {
        minLevel: 1
        maxLevel: 7
        contents: [
            heal
            transmute
            move_object
            move_char
            cleanse_ally
            create_water
            rearrange_enemies
            increase_grass
            hot
            cold
            rain
            stop_rain
            golem
            sylph
            tactician
        ]
    }
    {
        minLevel: 6
        contents: [
            heal_all
            reverse_terrain
            drought
            flood
            invert_position
            burn_all
            wild_fire
            lightning_rnd
            poison_clouds
            dispel_all
            hot
            cold
            rain
            stop_rain
            golem
            sylph
            tactician
        ]
    }
]"""
    )

    /**
     * Full list of 34 names, a superset of abyssalCardNames. Every entry has a branch in
     * createCard(name). do_nothing and bolt_turret can be built there but appear in neither list.
     */
    var cardNames: Array<String> = arrayOf(
            "tactician",
            "heal",
            "heal_all",
            "rain",
            "stop_rain",
            "cold",
            "hot",
            "transmute",
            "sylph",
            "golem",
            "fire_trap",
            "ice_trap",
            "lightning_trap",
            "poison_trap",
            "move_object",
            "move_char",
            "cleanse_ally",
            "reverse_terrain",
            "create_water",
            "drought",
            "flood",
            "rearrange_enemies",
            "invert_position",
            "increase_grass",
            "burn_all",
            "wild_fire",
            "lightning_rnd",
            "poison_clouds",
            "dispel_all",
            "reinforcement_defender",
            "reinforcement_archer",
            "reinforcement_warrior",
            "dragon_cannon",
            "cannon"
    )

    /**
     * Draws a name from abyssalCardNames with getRandom and builds it. Each of those names has a
     * branch in createCard(name), so a null result would only come from an unknown name.
     */
    fun createCard(): ActionCard? {
        return createCard(abyssalCardNames.getRandom())
    }

    /**
     * The room argument is ignored. This collects the floor tile of every member of every party in
     * Global.mc.parties and skips members whose floor() is null. It throws if parties or any
     * member is null.
     */
    fun getMembers(room: Room?): MutableList<FloorModel> {
        val result = ArrayList<FloorModel>()
        for (p in Global.mc.parties!!) {
            for (m in p.members) {
                val mm = m!!.floor()
                if (mm != null)
                    result.add(mm)
            }
        }
        return result
    }

    /**
     * Collects the floor tiles of members of the room's own parties. A null room or null party
     * list gives an empty list rather than an error.
     */
    fun getNotPlayerMembers(room: Room?): MutableList<FloorModel> {
        val result = ArrayList<FloorModel>()
        if (room != null) {
            val parties = room.parties
            if (parties != null) {
                for (p in parties) {
                    for (m in p.members) {
                        val mm = m!!.floor()
                        if (mm != null)
                            result.add(mm)
                    }
                }
            }
        }
        return result
    }

    /**
     * Returns a new instance on every call, so per-card state such as applied and the cannon's
     * placed tiles is never shared between two cards. Unknown names fall through to null.
     */
    fun createCard(name: String): ActionCard? {
        return when (name) {
            "wild_fire" -> WildFireCard()
            "dragon_cannon" -> DragonCannonCard()
            "rearrange_enemies" -> RearrangeEnemiesCard()
            "cannon" -> object : ActionCard() {
                // Places a cannon on a free tile, or rotates one already placed by this card
                override fun apply(coord: Coord?): Boolean {
                    // A null coord, or a coord with no tile in the current room, does nothing and
                    // returns false.
                    if (coord != null) {
                        val floorModel = Global.mc.currentRoom?.get(coord)
                        val unit = floorModel?.content as? UnitModel
                        if (floorModel != null) {
                            // Tapping a tile this card already placed on rotates the unit there
                            // and returns false, so rotating never counts as one of the n
                            // placements.
                            if (originalPos.contains(floorModel)) {
                                unit?.rotate90(matchView = true)
                            } else if (!isDone() && unit == null) {
                                // Placement needs an empty tile while fewer than n cannons are
                                // placed. With n = 2, a third tap on a new tile plays the negative
                                // sound and returns false.
                                applied++
                                originalPos.add(floorModel)
                                MyCommandExecutor.set("cannon_wood")
                                SoundManager.playSound("positive_blip.wav")
                                return true
                            } else
                                SoundManager.playSound("negative_blip.wav")
                        }
                    }
                    return false
                }

                // Tiles placed on, in order, so undo can remove the most recent one first.
                var originalPos = LinkedList<FloorModel>()

                // super.init resets applied and this clears the placed tiles, so a reused card
                // starts over with no placements.
                override fun init() {
                    super.init()
                    originalPos.clear()
                }

                override var needInput = true
                override var name = "cannon"
                override var shortName: String = "Cannon"
                // True once applied reaches n, which blocks further placements and empties the
                // range.
                override fun isDone(): Boolean {
                    return applied >= n
                }

                // Number of cannons one use of this card may place.
                override var n = 2

                // Offers every walkable tile without a unit. Because isDone is part of the filter,
                // the list is empty after the last placement, and it is null when there is no
                // current room.
                override fun getRange(): List<FloorModel>? {
                    return Global.mc.currentRoom?.floors
                            ?.map { it.value }
                            ?.filter {
                                val content = it.content as? UnitModel
                                it != null && it.isWalkable() && !isDone() && content == null
                            }
                }

                // Undo works last-in first-out. After placing on A and then B, one undo removes
                // the unit on B and drops applied from 2 to 1. It returns false when nothing has
                // been placed.
                override fun undo(): Boolean {
                    if (originalPos.size > 0) {
                        val pos = originalPos.pollLast()
                        if (pos != null) {
                            ((pos.content as? UnitModel)?.removeUnit(Global.mc.currentRoom))
                            applied--
                            return true
                        }
                    }
                    return false
                }
            }
            "burn_all" -> BurnAllCard()
            "poison_clouds" -> PoisonCloudsCard()
            "heal_all" -> HealAllCard()
            "dispel_all" -> DispelAllCard()
            "do_nothing" -> object : ActionCard() {
                // Needs no tile and always succeeds, leaving the room unchanged.
                override fun apply(coord: Coord?): Boolean {
                    return true
                }

                override var needInput = false
                override var name = "do_nothing"
                override var shortName: String = "Nothing"

            }

            "ice_trap" -> IceTrapCard()
            "tactician" -> TacticianCard()
            "reverse_terrain" -> ReverseTerrainCard()
            "fire_trap" -> FireTrapCard()
            "bolt_turret" -> BoltTurretCard()
            "hot" -> object : ActionCard() {
                // Returns true even when there is no current room, in which case no perk is added.
                override fun apply(coord: Coord?): Boolean {
                    Global.mc.currentRoom?.addPerk(Hot())
                    return true

                }

                // Unavailable only when the room is already hot. With no current room the
                // comparison is null != Hot, so the card counts as available.
                override fun isAvailable(showMessage: Boolean): Boolean {
                    return Global.mc.currentRoom?.temperature != Room.ETemperature.Hot
                }

                override var needInput = false
                override var name = "hot"
                override var shortName: String = "Hot"

            }

            "cold" -> object : ActionCard() {
                // Mirrors hot: adds a Cold perk and always reports success.
                override fun apply(coord: Coord?): Boolean {
                    Global.mc.currentRoom?.addPerk(Cold())
                    return true
                }

                // Blocked only when the room is already cold. A missing room leaves the card
                // available.
                override fun isAvailable(showMessage: Boolean): Boolean {
                    return Global.mc.currentRoom?.temperature != Room.ETemperature.Cold
                }

                override var needInput = false
                override var name = "cold"
                override var shortName: String = "Cold"

            }

            "heal" -> HealCard()
            "rain" -> RainCard()
            "flood" -> FloodCard()
            "golem" -> GolemCard()
            "sylph" -> SylphCard()
            "move_object" -> MoveObjectCard()
            "invert_position" -> InvertPositionCard()
            "reinforcement_archer" -> ReinforcementArcherCard()
            "lightning_trap" -> LightningTrapCard()
            "increase_grass" -> IncreaseGrassCard()
            "lightning_rnd" -> LightningCard()
            "reinforcement_warrior" -> ReinforcementWarriorCard()
            "poison_trap" -> PoisonTrapCard()
            "transmute" -> TransmuteCard()
            "move_char" -> MoveCharCard()
            "reinforcement_defender" -> ReinforcementDefenderCard()
            "stop_rain" -> object : ActionCard() {
                // Adds a StopPour perk to the current room and always reports success.
                override fun apply(coord: Coord?): Boolean {
                    Global.mc.currentRoom?.addPerk(StopPour())
                    return true

                }

                // Unlike hot and cold, a missing room makes this false, because null never equals
                // Rain. The card can only be played while it is raining.
                override fun isAvailable(showMessage: Boolean): Boolean {
                    return Global.mc.currentRoom?.climate == Room.EClimate.Rain
                }

                override var needInput = false
                override var name = "stop_rain"
                override var shortName: String = "S Rain"

            }

            "create_water" -> CreateWaterCard()
            "cleanse_ally" -> CleanseAllyCard()
            "drought" -> DroughtCard()
            else -> null
        }
    }

    /**
     * Holder for at most one card. Every accessor falls back to a neutral value (false, null or an
     * empty string) while card is null.
     */
    class CardSlot {
        val needInput: Boolean
            get() {
                return card?.needInput ?: false
            }

        /**
         * Returns null for an empty slot, which lets callers tell an empty slot apart from a card
         * that refused the coord.
         */
        fun apply(coord: Coord?) : Boolean? {
            return card?.apply(coord)
        }

        var card: ActionCard? = null

        /**
         * Returns an empty string when there is no card.
         */
        fun getName(): String {
            if (card != null && card?.name != null)
                return card?.name!!
            return ""
        }

        /**
         * An empty slot is never usable.
         */
        val usable: Boolean
            get() {
                return card?.usable ?: false
            }
    }

    /**
     * Base card with single-shot defaults: no input needed, n = 1, done right after construction,
     * and no undo support. Subclasses override only what they need.
     */
    open class ActionCard {
        /**
         * Count of successful applications. Subclasses compare it with n in isDone.
         */
        var applied = 0
        open var needInput = false
        open var name = ""
        open var shortName: String = ""
        /**
         * Plain flag read through CardSlot.usable. Nothing in the base class changes it.
         */
        var usable = true

        /**
         * Overrides must call super so that applied goes back to zero.
         */
        open fun init() {
            applied = 0
        }

        /**
         * Looks up the short description by the card's name, so name must match the localisation
         * key.
         */
        fun getInfo(): String {
            return I18NManager.getCardDesc(name)
        }

        fun getLongInfo(): String {
            return I18NManager.getCardDescLong(name)
        }

        /**
         * Tiles a card would affect at the given coord. The base card reports none.
         */
        open fun getApplyRegion(coord: Coord?): List<FloorModel>? {
            return null
        }

        open fun getRange(): List<FloorModel>? {
            return null
        }

        /**
         * The base card does nothing and reports success.
         */
        open fun apply(coord: Coord?) : Boolean {
            return true
        }

        /**
         * Availability check before play. The base card is always available, and showMessage has
         * no effect here.
         */
        open fun isAvailable(showMessage: Boolean = false) : Boolean {
            return true
        }

        open var n = 1

        /**
         * The base card is finished at once, whatever applied holds. Multi-step cards override
         * this, usually as applied >= n.
         */
        open fun isDone(): Boolean {
            return true
        }

        /**
         * False means there was nothing to undo, which is always the case for the base card.
         */
        open fun undo(): Boolean {
            return false
        }
    }
}
