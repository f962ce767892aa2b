package com.jalnetor.game.model

import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.EEquipStat
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.EStat
import kotlin.math.abs
import kotlin.math.max

class Party(context: Context, matchView: Boolean) : Model(context, matchView) {
    val members = SnapshotArray<UnitModel>()
    val inventory = PartyInventory()

    fun filterPlayerNearRow(
        filterPlayerNearRow: List<FloorModel>,
        room: Room,
        startDir: ModelDir,
        ratio: Float,
    ) =
        when (startDir) {
            // Keeps floors past the given fraction of the room along the direction's axis.
            // Example: SIZE_X 20, ratio 0.35 gives EAST xx > 7 and WEST xx < 13. Any other
            // direction throws NotImplementedError.
            ModelDir.EAST -> filterPlayerNearRow.filter { it.xx > room.SIZE_X * ratio }
            ModelDir.NORTH -> filterPlayerNearRow.filter { it.yy > room.SIZE_Y * ratio }
            ModelDir.WEST -> filterPlayerNearRow.filter { it.xx < room.SIZE_X * (1 - ratio) }
            ModelDir.SOUTH -> filterPlayerNearRow.filter { it.yy < room.SIZE_Y * (1 - ratio) }
            else -> TODO()
        }


    /**
     * Drops the outer ring: both coordinates must lie in 1 .. SIZE - 2.
     */
    fun filterBoundaryRegion(filterBoundaryRegion: List<FloorModel>, room: Room) =
        filterBoundaryRegion.filter { floor ->
            (1 <= floor.xx && floor.xx < room.SIZE_X - 1 && 1 <= floor.yy && floor.yy < room.SIZE_Y - 1)
        }

    fun setEnemiesRandomly(
        room: Room,
        doorFloor: Model,
        startDir: ModelDir,
        enemies: MutableList<UnitModel>,
        leader: UnitModel?,
        matchView: Boolean = true,
    ) {
        if (members.size > 0) {
            val emptyFloors = room.getEmptyFloors(true)
            val emptyBoundaryFloors =
                filterBoundaryRegion(
                    filterPlayerNearRow(
                        emptyFloors,
                        room,
                        startDir,
                        0.35f
                    ), room
                ).toMutableList()
            emptyBoundaryFloors.shuffle(Randomizer.static)

            leader?.let {
                val emptyHighBoundaryFloors =
                    filterBoundaryRegion(
                        filterPlayerNearRow(
                            emptyFloors,
                            room,
                            startDir,
                            0.67f
                        ), room
                    ).toMutableList()
                if (emptyHighBoundaryFloors.isNotEmpty()) {
                    val boss = emptyHighBoundaryFloors.getRandom()
                    // The leader is placed only on an empty floor. Otherwise it stays in enemies
                    // and is placed by the loop below like the rest.
                    if (boss.isEmpty) {
                        room.setUnit(leader, boss)
                        enemies.remove(leader)
                        emptyBoundaryFloors.remove(boss)
                    }
                }
            }

            for (e in enemies) {
                if (emptyBoundaryFloors.isNotEmpty()) {
                    val floor = emptyBoundaryFloors.getRandom()
                    // A drawn floor always leaves the pool. If it is no longer empty, the enemy is
                    // taken out of the party and the room instead of placed.
                    emptyBoundaryFloors.remove(floor)
                    if (floor.isEmpty) {
                        room.setUnit(e, floor)
                    } else {
                        removeMember(e)
                        e.onRoom = false
                        e.removeFromRoom(room)
                        if (matchView) {
                            e.matchView()
                        }
                    }

                } else {
                    // Enemies left without a floor are removed from the party and the room rather
                    // than kept off the map.
                    removeMember(e)
                    e.onRoom = false
                    e.removeFromRoom(room)
                    if (matchView) {
                        e.matchView()
                    }
                }
            }
        }

    }

    fun setEnemiesOppositeSide(
        room: Room,
        doorFloor: Model,
        startDir: ModelDir,
        enemies: MutableList<UnitModel>,
        leader: UnitModel?,
        partiesExist: List<Party>?,
    ): Boolean {
        if (members.size > 0) {
            // Returns false when the room has no start position for this direction, placing
            // nobody. Otherwise it returns true even if some enemies had to be removed.
            val startPos = room.startPositions.getOrNull(startDir.v)
            val doorFloor = room.doorFloors.getOrNull(startDir.v)
            val oppositeDir = startDir.opposite()
            startPos?.let {
                val opFloors =
                    room.getStartPositions(
                        it,
                        startDir.opposite(),
                        max(8, enemies.size)
                    )
                for (e in enemies) {
                    if (opFloors.isNotEmpty()) {
                        val floor = opFloors.getRandom()
                        opFloors.remove(floor)
                        if (floor.isEmpty) {
                            room.setUnit(e, floor)
                        } else {
                            removeMember(e)
                            e.onRoom = false
                            e.removeFromRoom(room)
                            e.matchView()
                        }

                    } else {
                        removeMember(e)
                        e.onRoom = false
                        e.removeFromRoom(room)
                        e.matchView()
                    }
                }
                return true
            }
        }
        return false
    }

    fun setEnemiesFarFromAllies(
        room: Room,
        doorFloor: Model,
        startDir: ModelDir,
        enemies: MutableList<UnitModel>,
        leader: UnitModel?,
        partiesExist: List<Party>?,
    ): Boolean {
        if (members.size > 0) {
            val emptyFloors = room.getEmptyFloors(true).toMutableList()
            // boundary floor farthest from the door (and from the existing parties)
            val centerFloor =
                if (partiesExist.isNullOrEmpty()) {
                    // Negating the distance makes minElement pick the farthest boundary floor.
                    // Example: door at (0,0), floors (3,4) and (5,1) score -7 and -6, so (3,4)
                    // wins. With no boundary floor the method returns false and places nobody.
                    filterBoundaryRegion(emptyFloors, room).minElement { floor ->
                        -(abs(floor.xx - doorFloor.xx) + abs(floor.yy - doorFloor.yy))
                    }
                } else {
                    filterBoundaryRegion(emptyFloors, room).minElement { floor ->
                        -(abs(floor.xx - doorFloor.xx) + abs(floor.yy - doorFloor.yy) +
                            partiesExist.sumOf { party ->
                                party.members.sumOf { member -> abs(floor.xx - member.xx) + abs(floor.yy - member.yy) }
                            })
                    }
                } ?: return false

            // Floors are taken nearest-first from the chosen center.
            emptyFloors.sortBy { abs(it.xx - centerFloor.xx) + abs(it.yy - centerFloor.yy) }

            for (e in enemies) {
                // Half the time the nearest remaining floor is skipped, so enemies spread out from
                // the center instead of packing tightly.
                if (emptyFloors.isNotEmpty() && Randomizer.static.isInRatio(0.5f)) {
                    emptyFloors.removeAt(0)
                }

                if (emptyFloors.isNotEmpty()) {
                    val floor = emptyFloors.removeAt(0)
                    if (floor.isEmpty) {
                        room.setUnit(e, floor)
                    } else {
                        removeMember(e)
                        e.onRoom = false
                        e.removeFromRoom(room)
                        e.matchView()
                    }

                } else {
                    removeMember(e)
                    e.onRoom = false
                    e.removeFromRoom(room)
                    e.matchView()
                }
            }
            return true
        }
        return false
    }

    fun setEnemiesFromHighGround(
        room: Room,
        doorFloor: Model,
        startDir: ModelDir,
        enemies: MutableList<UnitModel>,
        leader: UnitModel?,
        partiesExist: List<Party>?,
    ) {
        if (members.size > 0) {
            val emptyFloors = room.getEmptyFloors(true)
            val emptyBoundaryFloors =
                filterBoundaryRegion(
                    filterPlayerNearRow(
                        emptyFloors,
                        room,
                        startDir,
                        0.45f
                    ), room
                ).toMutableList()
            if (partiesExist.isNullOrEmpty()) {
                emptyBoundaryFloors.sortBy { abs(it.xx - doorFloor.xx) + abs(it.yy - doorFloor.yy) }
            } else {
                emptyBoundaryFloors.sortBy { floor ->
                    abs(floor.xx - doorFloor.xx) + abs(floor.yy - doorFloor.yy) +
                        partiesExist.sumOf { party ->
                            party.members.sumOf { member -> abs(floor.xx - member.xx) + abs(floor.yy - member.yy) }
                        }
                }
            }

            leader?.let {
                // The leader gets a dedicated floor only in boss rooms. Elsewhere it is placed
                // with the other enemies.
                if (room.type == DungeonFloorGenerator.RoomInfo.ERoomType.BOSS) {
                    val emptyHighBoundaryFloors =
                        filterPlayerNearRow(
                            emptyBoundaryFloors,
                            room,
                            startDir,
                            0.67f
                        )
                    if (emptyHighBoundaryFloors.isNotEmpty()) {
                        // Only a positive roll skips floors, so most rolls take the nearest floor
                        // as is.
                        val nearest = Randomizer.static.nextIntFromTo(-1, 1)
                        if (nearest > 0) {
                            for (i in 0 until nearest) {
                                emptyBoundaryFloors.removeAt(0)
                            }
                        }

                        // The filter keeps the door-distance order, so this is the nearest floor
                        // beyond 0.67 of the room toward the start side.
                        val g = emptyHighBoundaryFloors.getOrNull(0)
                        if (g?.isEmpty == true) {
                            room.setUnit(leader, g)
                            enemies.remove(leader)
                            emptyBoundaryFloors.remove(g)
                        }
                    }
                }
            }

            // Enemies are then clustered around the first remaining floor rather than spread along
            // the door-distance order.
            val center = emptyBoundaryFloors[0]
            emptyBoundaryFloors.sortBy { abs(it.xx - center.xx) + abs(it.yy - center.yy) }

            for (e in enemies) {
                val nearest = Randomizer.static.nextIntFromTo(-1, 1)
                if (nearest > 0) {
                    for (i in 0 until nearest) {
                        if (emptyBoundaryFloors.size > 0) {
                            emptyBoundaryFloors.removeAt(0)
                        }
                    }

                }
                if (emptyBoundaryFloors.isNotEmpty()) {
                    val floor = emptyBoundaryFloors.removeAt(0)
                    if (floor.isEmpty) {
                        room.setUnit(e, floor)
                    } else {
                        removeMember(e)
                        e.onRoom = false
                        e.removeFromRoom(room)
                        e.matchView()
                    }

                } else {
                    removeMember(e)
                    e.onRoom = false
                    e.removeFromRoom(room)
                    e.matchView()
                }
            }
        }

    }

    fun autoEquipAndLearn() {
        for (slot in inventory.slots) {
            autoEquipAndLearn(slot)
        }
    }

    fun getMembersThatNeed(
        item: ItemModel,
        members: List<UnitModel>?,
    ): List<UnitModel>? {
        // Returns null for item types not listed below, which makes the caller discard the item.
        val results = members?.filter { item.isNeededBy(it) }
        return when (item.weaponType) {
            ItemModel.EWeaponType.Sword,
            ItemModel.EWeaponType.Axe,
            ItemModel.EWeaponType.Club,
            ItemModel.EWeaponType.Spear,
            ItemModel.EWeaponType.Bow,
            ItemModel.EWeaponType.Shield -> {
                val mastery = item.weaponType.masteryType
                val stat = when (item.weaponType) {
                    ItemModel.EWeaponType.Sword, ItemModel.EWeaponType.Axe, ItemModel.EWeaponType.Club, ItemModel.EWeaponType.Spear -> EStat.STR
                    ItemModel.EWeaponType.Bow, ItemModel.EWeaponType.Gun -> EStat.DEX
                    ItemModel.EWeaponType.Shield -> EStat.MAXHP
                    else -> null
                }
                val roles = when (item.weaponType) {
                    ItemModel.EWeaponType.Sword, ItemModel.EWeaponType.Axe, ItemModel.EWeaponType.Club, ItemModel.EWeaponType.Spear ->
                        arrayOf(EUnitRole.Leader, EUnitRole.Protector, EUnitRole.Assassin, EUnitRole.Striker)
                    ItemModel.EWeaponType.Bow, ItemModel.EWeaponType.Gun -> arrayOf(EUnitRole.Sniper)
                    ItemModel.EWeaponType.Shield -> arrayOf(EUnitRole.Leader, EUnitRole.Protector, EUnitRole.Striker)
                    else -> null
                }
                // The class role wins over the race role. A member with neither role is excluded.
                // Ranking is mastery plus the main stat, highest first.
                results?.filter { roles?.contains(it.unitClass?.unitRole ?: it.unitRace?.unitRole) ?: true }
                    ?.sortedByDescending { it.get(mastery) + (stat?.let { s -> it.get(s) } ?: 0) }
            }
            ItemModel.EWeaponType.Staff -> results?.sortedByDescending { it.get(EStat.INT) }
            ItemModel.EWeaponType.Gun -> results?.sortedByDescending { it.get(EStat.DEX) }
            ItemModel.EWeaponType.ClothArmor,
            ItemModel.EWeaponType.LightArmor -> {
                // Cloth and light armor with an INT bonus go to the highest INT. Otherwise they go
                // to the highest DEX.
                if (item.get(EEquipStat.INT) > 0) {
                    results?.sortedByDescending { it.get(EStat.INT) }
                } else {
                    results?.sortedByDescending { it.get(EStat.DEX) }
                }
            }
            // Heavy armor is only offered to members with some armor mastery.
            ItemModel.EWeaponType.HeavyArmor -> results?.filter { it.get(EStat.ARMOR_MASTERY) > 0 }
                ?.sortedByDescending { it.get(EStat.ARMOR_MASTERY) }
            else -> null
        }
    }

    fun autoEquipAndLearn(slot: Slot, candidates: MutableList<UnitModel> = members.toMutableList()) {
        val item = slot.itemModel
        var equipFlag = false
        if (item != null) {
            // With no members left, the item is discarded.
            if (members.isEmpty) {
                slot.removeItem()
            } else if (item is BookModel) {
                for (member in this.members) {
                    if (item.isLearnable(member, false)) {
                        item.useItem(member, null)
                    }
                }
            } else {
                val needers = getMembersThatNeed(item, candidates)
                if (needers == null) {
                    slot.removeItem()
                } else {
                    for (e in needers) {
                        val equipSlot = item.getEquippedSlotToCompare(e)
                        if (equipSlot != null) {
                            // The item is never equipped when the paired slot holds a two-handed
                            // item.
                            val dual = equipSlot.coupleSlot?.itemModel?.isTwoHanded() ?: false
                            if (!dual && item.isBetterThan(equipSlot.itemModel, e)) {
                                equipFlag = e.inventory?.equip(slot) ?: false
                                equipSlot.itemModel?.matchView()
                                slot.itemModel?.matchView()
                                candidates.remove(e)
                                // Only one member is equipped per round. Later needers are handled
                                // by the recursive call.
                                break
                            }
                        }
                    }
                }
            }
        }
        // A failed equip, an empty slot, a learned book or a type nobody can use all end here. The
        // item is then dropped from the party inventory.
        if (!equipFlag || slot.itemModel == null) {
            slot.removeItem()
        } else {// get better
            // Recurses with whatever the slot holds after equipping, offered only to the members
            // not yet served. The candidate list loses one member per round, so the recursion
            // ends.
            autoEquipAndLearn(slot, candidates)
        }
    }

}
