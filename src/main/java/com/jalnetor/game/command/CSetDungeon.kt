/*
 * Installs a dungeon and enters its current room without motion, either from a ready Dungeon or,
 * when none is given, from a newly generated floor. Both paths initialise the player party with
 * healMemberPercent and chargeMemberPercent and rebuild the views before Global.setRoom. Only the
 * generated path raises world difficulty and then shows either the abyssal penalty window or a
 * banner with level, depth and difficulty.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.World

class CSetDungeon : Command()
{
    var dungeon: Dungeon? =null
    override val hasMotion= false
    var showPenalties= false
    override var name = "Set Dungeon"
    /**
     * Passed to onDungeonInit together with chargeMemberPercent; the defaults are 0 and 100.
     */
    var healMemberPercent =0
    var chargeMemberPercent= 100
    override fun applyModelChange(mc: ModelController, cm: CommandManager)
    {
        super.applyModelChange(mc, cm)

        val dungeon= dungeon
        if(dungeon!=null)
        {
            Global.mc.setDungeon(dungeon)
            Global.mc.playerParty?.onDungeonInit(healMemberPercent, chargeMemberPercent)
            Global.vc.constructViews(Global.mc)
            // Faces the dungeon node's start direction, or south when the node or its direction is
            // null.
            Global.setRoom(Global.mc.currentRoom, Room.EArriveType.ENoMotion, false, true, dungeon.dungeonNode?.startDirection?: ModelDir.SOUTH)
        }
        else {
            // no dungeon given: generate a new floor for the current world node
            val worldNodeLevel= Global.mc.world?.currentNode?: World.DungeonNode()
            // Difficulty is raised before it is read, so the new floor is generated at the
            // increased value; with no world it falls back to 1.
            Global.mc.world?.addWorldDifficulty()
            val worldDifficulty= Global.mc.world?.worldDifficulty ?: 1
            Global.mc.setDungeon(DungeonFloorGenerator.createDungeon(worldDifficulty,worldNodeLevel,Global.mc.playerParty,Global.gameMode,false,populate = true))
            Global.mc.playerParty?.onDungeonInit(healMemberPercent, chargeMemberPercent)
            Global.vc.constructViews(Global.mc)
            Global.setRoom(Global.mc.currentRoom, Room.EArriveType.ENoMotion, false, true, ModelDir.SOUTH)
            if (showPenalties)
                Windows.abyssalPenaltyWindow.open()
            else
                MessageManager.showBigMessage(bundle("dungeon") + " " + Global.mc.world?.worldNodeLevel + " - " + (Global.mc.world?.currentNode?.currentDepth ?: 1)
                    + "\n" + bundle("difficulty") + " " + worldDifficulty, 2f, type = MessageManager.EMessageType.Positive)
        }
    }
    override fun reset() {
    }
}
