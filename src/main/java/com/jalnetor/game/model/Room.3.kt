package com.jalnetor.game.model

import com.badlogic.gdx.utils.ArrayMap
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.command.CItem
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.model.items.CorpseModel
import java.util.ArrayList
import kotlin.math.max
import ktx.collections.set

class Room() {

    var type: DungeonFloorGenerator.RoomInfo.ERoomType? = null

    var SIZE_X: Int = 0
    val floors: ArrayMap<Int, FloorModel> = ArrayMap()

    var parties: ArrayList<Party>? = null

    /**
     * Indexed by direction 0 to 3. It must be assigned before any reserved position is added.
     */
    lateinit var meleeEnemyPositions: Array<ArrayList<FloorModel>?>

    lateinit var leaderEnemyPositions: Array<FloorModel?>

    fun setCorruptionReturnGate() {
        val p1 = UnitModel().apply {//right
            unitType = EUnitType.OBS_INDEST
            vuName = "portal_right"
            animNames[EAnim.IDLE] = "portal_right"
            haveBlobShadow = false
            modelHeight = Height(5f)
            outlineable = false
            castShadowFromLight = false
            name = "portalR"
        }
        val p2 = ReturnFromCorruptionToDungeonModel().apply {//mid
            unitType = EUnitType.DEVICE
            vuName = "portal_center"
            animNames[EAnim.IDLE] = "portal_center"
            haveBlobShadow = false
            modelHeight = Height(5f)
            outlineable = false
            castShadowFromLight = false
            name = "portalM"
        }
        val p3 = UnitModel().apply {//left
            unitType = EUnitType.OBS_INDEST
            vuName = "portal_left"
            animNames[EAnim.IDLE] = "portal_left"
            haveBlobShadow = false
            modelHeight = Height(5f)
            outlineable = false
            castShadowFromLight = false
            name = "portalL"
        }

        val midF = getCenterFloor()!!
        val coord = midF.coord!!

        val m = get(coord)!!
        val r = get(coord.xx, coord.yy + 1)!!
        val l = get(coord.xx, coord.yy - 1)!!

        // clear the three portal floors, remembering what stood or lay on them
        m?.deviceOnFloor = null
        val mU = m?.content as? UnitModel ; m?.content = null
        val mI = m?.itemModel
        val mS = m?.itemSlot ; mS?.itemModel = null

        r?.deviceOnFloor = null
        val rU = r?.content as? UnitModel ; r?.content = null
        val rI = r?.itemModel
        val rS = r?.itemSlot ; rS?.itemModel = null

        l?.deviceOnFloor = null
        val lU = l?.content as? UnitModel ; l?.content = null
        val lI = l?.itemModel
        val lS = l?.itemSlot ; lS?.itemModel = null

        // The floor at yy + 1 gets p3 and the floor at yy - 1 gets p1. All three floors must
        // exist, or the !! above throws.
        setUnit(p3, r)
        setUnit(p2, m)
        setUnit(p1, l)

        p3.matchView()
        p2.matchView()
        p1.matchView()

        // move displaced characters and items to a nearby empty floor
        if (mU != null) {
            if (mU.unitType == EUnitType.CHAR) {
                val emptyFloor = getEmptyFloorNear(m.xx, m.yy)
                if (emptyFloor != null) {
                    setUnit(mU, emptyFloor)
                } else {
                    mU.removeUnit()
                }
            } else {
                mU.removeUnit()
            }
            mU.matchView()
        }
        if (mI != null) {
            // The slot was already cleared above, so an item with no empty floor nearby is not
            // placed anywhere.
            val emptyFloor = getEmptyFloorNear(m.xx, m.yy)
            if (emptyFloor != null) {
                setItem(mI, emptyFloor)
                mI.matchView()
            }
        }
        if (rU != null) {
            if (rU.unitType == EUnitType.CHAR) {
                val emptyFloor = getEmptyFloorNear(r.xx, r.yy)
                if (emptyFloor != null) {
                    setUnit(rU, emptyFloor)
                } else {
                    rU.removeUnit()
                }
            } else {
                rU.removeUnit()
            }
            rU.matchView()
        }
        if (rI != null) {
            val emptyFloor = getEmptyFloorNear(r.xx, r.yy)
            if (emptyFloor != null) {
                setItem(rI, emptyFloor)
                rI.matchView()
            }
        }
        if (lU != null) {
            if (lU.unitType == EUnitType.CHAR) {
                val emptyFloor = getEmptyFloorNear(l.xx, l.yy)
                if (emptyFloor != null) {
                    setUnit(lU, emptyFloor)
                } else {
                    lU.removeUnit()
                }
            } else {
                lU.removeUnit()
            }
            lU.matchView()
        }
        if (lI != null) {
            val emptyFloor = getEmptyFloorNear(l.xx, l.yy)
            if (emptyFloor != null) {
                setItem(lI, emptyFloor)
                lI.matchView()
            }
        }
    }

    fun setFinalBoss() {
        type = DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS
        // Existing parties are taken out of the room before the boss party is added.
        val part2 = this.parties
        if (part2 != null) {
            for (party in part2) {
                party.removeMembersFromRoom(false, this)
            }
        }
        removeManaAndRageDevices()

        // With win = false, orbs and crystals are removed instead of used.
        removeCorpseAndManaAndGiveExpSoul(win = false)

        // The difficulty defaults to 1 when there is no current dungeon.
        val dd: Int = Global.mc.currentDungeon?.dungeonDifficulty ?: 1
        val numOfMembersInPlayerParty = Global.mc.playerParty?.members?.size ?: 1
        val numberOfEnemies = max(numOfMembersInPlayerParty, 2) * 4 / 3

        val information = Global.assets.partyInfoMap.get("NogParty")
        // If the party info is missing, the room is still marked FINAL_BOSS but gets no enemies.
        if (information != null) {
            val party: Party =
                information.createParty(Global.mc.currentDungeon, Global.mc.playerParty, Party.PartyInformation.EThreat.Strong, Party.EPartyType.Boss)

            EconomyManager.addBossConBonus(dd, party.leader)

            RoomGenerator.addEnemyPartyToRoom(this, getEmptyFloors(), party, false)

            val leader = party.leader
            // Every member except the leader is marked as the leader's summon.
            for (m in party.members) {
                if (m != leader) {
                    m.summoner = leader
                    m.summonedType = ESummonType.Summon
                }
            }
        }
    }

    fun removeCorpseAndManaAndGiveExpSoul(
        noMotion: Boolean = false, win: Boolean = false, removePlayerCorpse: Boolean = false, removeScrap: Boolean = false
    ) {

        for (f in floors) {
            val itemModel = f.value.itemModel
            // Scrap corpses stay unless removeScrap is set.
            if (itemModel is CorpseModel && (removeScrap || !itemModel.isScrap)) {

                val corpse = f.value.itemSlot.itemModel as CorpseModel

                // Corpses of player party members that are neither summons nor guests are kept
                // unless removePlayerCorpse is set. They lose their most expensive weapons unless
                // the difficulty revives allies after battle.
                if (corpse.unit.isOrWasPlayerPartyMember && corpse.unit.summonedType != ESummonType.Summon && !corpse.unit.isGuest) {
                    if (!Difficulty.has(Difficulty.EDifficultyElt.ReviveAllyAfterBattle)) {
                        corpse.unit.dropMostExpensiveWeapons()
                    }
                    if (removePlayerCorpse) {
                        f.value.itemSlot.removeItem()
                        corpse.matchView()
                    }
                } else {
                    f.value.itemSlot.removeItem()
                    corpse.matchView()
                }
            } else {
                val name = f.value.itemModel?.name
                if (name != null && equalsAmong(name, "soul_crystal", "exp_orb")) {
                    // On a win, the leader, or else the first member, uses the orb or crystal.
                    // With no player party it is left on the floor. On a loss it is removed.
                    if (win) {
                        val c = Global.mc.playerParty?.leader
                            ?: Global.mc.playerParty?.members?.getOrNull(0)
                        if (c != null) {
                            Global.cm.runCommand(CItem(CItem.EItemCommand.USE, c, f.value.itemSlot).also { i -> if (!noMotion) i.soundName = "item.wav" })
                        }
                    } else {
                        f.value.itemSlot.removeItem()
                    }
                }
            }
            val u = f.value.content as? UnitModel
            if (u?.deadAfterBattle == true) {
                u.kill()
            }
        }
    }

    fun removeManaAndRageDevices() {

        for (f in floors) {
            // A floor holding a mana stone skips the device checks below, so any device on that
            // same floor stays.
            if (f.value.itemModel?.name == "mana_stone") {
                val item = f.value.itemModel
                item?.removeFromRoom()
                item?.matchView()
                continue
            }
            if (f.value.deviceOnFloor?.name == "mana_device") {
                val device = f.value.deviceOnFloor
                device?.removeFromRoom()
                device?.matchView()
            } else if (f.value.deviceOnFloor?.name == "rage_device") {
                val device = f.value.deviceOnFloor
                device?.removeFromRoom()
                device?.matchView()
            }
        }
    }

    fun removeCorruption() {

        type = DungeonFloorGenerator.RoomInfo.ERoomType.EMPTY
        // Only the room type and its parties change. Floors, items and devices are left as they
        // are.
        val p = this.parties
        if (p != null) {
            for (party in p) {
                party.removeMembersFromRoom(false, this)

            }
        }
    }

    fun getDebugHeightMap(): String {
        var s = ""
        // Treats the room as SIZE_X by SIZE_X, with one line per xx. A missing floor prints 0.
        for (xx in 0 until SIZE_X) {
            for (yy in 0 until SIZE_X) {
                s += "${get(xx, yy)?.topHeight?.hStep ?: 0} "
            }
            s += "\n"
        }
        return s
    }
    fun symmCol(template: Array<Array<String>>, reverseDirChar: Boolean = false): Array<Array<String>> {
        val copy = template
        val X = template.sizeOf(0)
        val Y = template.sizeOf(1)
        val s = Array(X) { Array(Y) { "" } }
        // Swaps entry x with entry X - 1 - x along the first index. For X = 3, entries 0 and 2
        // swap and entry 1 is copied. The template itself is not modified.
        for (x in 0 until X / 2) {
            for (y in 0 until Y) {
                val r = copy[x][y]
                s[x][y] = copy[X - 1 - x][y]
                s[X - 1 - x][y] = r
            }
        }
        if (X % 2 == 1) {
            val x = X / 2
            for (y in 0 until Y) {
                s[x][y] = copy[x][y]
            }
        }
        return s
    }

    fun symmRow(template: Array<Array<String>>): Array<Array<String>> {
        val copy = template
        val X = template.sizeOf(0)
        val Y = template.sizeOf(1)
        val s = Array(X) { Array(Y) { "" } }
        for (y in 0 until X) {
            // Reverses each inner array. For Y = 4, a b c d becomes d c b a. The middle element is
            // copied when Y is odd.
            for (x in 0 until Y / 2) {
                val r = copy[y][x]
                s[y][x] = copy[y][Y - 1 - x]
                s[y][Y - 1 - x] = r
            }
        }
        if (Y % 2 == 1) {
            val x = Y / 2
            for (y in 0 until X) {
                s[y][x] = copy[y][x]
            }
        }
        return s
    }

    fun symmYeX(template: Array<Array<String>>): Array<Array<String>> {
        val copy = template
        val X = template.sizeOf(0)
        val Y = template.sizeOf(1)
        val s = Array(Y) { Array(X) { "" } }

        for (x in 0 until X) {
            for (y in 0 until Y) {
                val r = copy[x][y]
                // Every cell ends as s[y][x] = template[x][y], so the result is Y by X. The
                // guarded write only fills cells that a later iteration overwrites with the same
                // value.
                if (x < s.sizeOf(0) && y < s.sizeOf(1)) s[x][y] = copy[y][x]
                s[y][x] = r
            }
        }


        return s
    }

    fun rot1(template: Array<Array<String>>): Array<Array<String>> {

        // Reverses each inner array, then transposes. For a, b / c d this gives b d / a c.
        return symmYeX(symmRow(template))

    }

    fun rot2(template: Array<Array<String>>): Array<Array<String>> {

        // Reverses both indices. For a, b / c d this gives d c / b a.
        return symmCol(symmRow(template))

    }

    fun rot3(template: Array<Array<String>>): Array<Array<String>> {

        // Reverses the outer order, then transposes. For a, b / c d this gives c a / d b.
        return symmYeX(symmCol(template))

    }

    fun charToDir(char: Char?, startIndex:Int): ModelDir? {
        val i = charToDirIndex(char, startIndex)
        // Only indices 0 to 3 map to a direction. Anything else, including -1, gives null.
        if (i in 0..3) return ModelDir.get(i)
        return null
    }

    fun addLeaderReservedPosition(char: Char?, startIndex:Int, floor: FloorModel) {
        val dir = charToDirIndex(char, startIndex)
        // A direction index of -1 reserves the floor for all four directions. Any other value must
        // be 0 to 3, or the array index throws.
        if (dir == -1) for (i in 0 until 4) leaderEnemyPositions[i] = floor else leaderEnemyPositions[dir] = floor
    }

    fun addMeleeReservedPosition(char: Char?, startIndex:Int, floor: FloorModel) {
        val dir = charToDirIndex(char, startIndex)
        // Lists are created on first use per direction. The same floor is not checked for
        // duplicates and can be added more than once.
        if (dir == -1) for (i in 0 until 4) {
            if (meleeEnemyPositions[i] == null) meleeEnemyPositions[i] = ArrayList()
            meleeEnemyPositions[i]?.add(floor)
        } else {
            if (meleeEnemyPositions[dir] == null) meleeEnemyPositions[dir] = ArrayList()
            meleeEnemyPositions[dir]?.add(floor)
        }
    }

}
