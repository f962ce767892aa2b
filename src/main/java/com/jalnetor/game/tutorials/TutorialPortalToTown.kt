/*
 * Scripted tutorial that leads the player from a treasure chest to an angel statue, then through a
 * door into a portal room and onto the portal until the game reaches the town state. The run
 * coroutine drives the steps: it shows text and markers, then suspends in waitUntil until the
 * state string changes. Most state changes come from onApplyAbility, which checks each attempted
 * ability and returns true for the ones that match the current step; onActingDone completes the
 * arrival step. onInit runs first to reset the fields and place the player in room (0, 2).
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.TresureChest
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DoorToWayPointDevice
import com.jalnetor.game.model.shops_dungeon.DungeonAngelStatue
import kotlinx.coroutines.delay

class TutorialPortalToTown : TutorialEntry() {
    override var name = "tut_portal"
    override var headEntry = true
    override var skipNextButton = true
    override var states = arrayOf("move_treasure", "pickup_treasure", "statue", "angel", "move_to_portal_room", "arrived_to_portal_room", "move_to_portal", "completed")

    override fun onBeginFromThis() {
        restoreEndRoom()
    }

    override fun onInit(startFromThis: Boolean){
        pickUpTreasure = false
        treasureFloor = null
        portalRoomDoor = null
        treasure = null

        val currentRoom = Global.mc.currentRoom
        val currentDungeon = Global.mc.currentDungeon
        // Move to the room at (0, 2) unless the player is already there
        if (currentDungeon != null && !(currentRoom?.coord?.xx == 0 && currentRoom?.coord?.yy == 2)){
            // The !! makes room (0, 2) a precondition: a dungeon without that room throws here.
            val room = currentDungeon.get(0, 2)!!
            Global.setRoom(room, Room.EArriveType.ENoMotion, false)
        }
    }
    override suspend fun run(){
        setTitle(I18NManager.getBundle("tut_portal_title"))
        setText(I18NManager.getBundle("tut_portal0"))
        delay(150)
        Global.vc.closeAllWindows()
        delay(350)

        // An existing chest on floor (3, 3) is reused; otherwise a reward is generated. If that
        // also yields null, the treasure steps are skipped by jumping straight to "statue".
        treasure = Global.mc.currentRoom?.get(3, 3)?.content as? TresureChest
        if (treasure == null)
            treasure = RewardGenerator.createDungeonReward()

        if (treasure != null){
            addText(I18NManager.getBundle("tut_portal1"))
            addText(I18NManager.getBundle("tut_portal2"))
            treasureFloor = Global.mc.currentRoom?.get(3, 3)
            // Requires the current room to have a floor at (3, 3), because treasureFloor is forced
            // non-null here.
            Global.mc.currentRoom?.setUnit(treasure!!, treasureFloor!!)
            treasure?.matchView()
            state = "move_treasure"
            setMarker(treasure)
        }else
            state = "statue"

        waitUntil {
            isState("statue")
        }

        setText(I18NManager.getBundle("tut_portal6"))
        // Takes the content of the first floor that holds a DungeonAngelStatue. If the room has
        // none, this is null and setMarker receives null.
        val angel = room?.floors?.firstOrNull { it.value.content is DungeonAngelStatue}?.value?.content
        waitUntilContinue()
        clearMarkers()
        state = "angel"
        setMarker(angel)
        setText(I18NManager.getBundle("tut_portal7"))

        portalRoomDoor = Global.mc.currentRoom?.findFloor { it.deviceOnFloor is DoorToWayPointDevice }

        waitUntil {
            portalRoomDoor?.content == null
        }

        clearMarkers()
        state = "move_to_portal_room"
        setText(I18NManager.getBundle("tut_portal3"))
        setMarker(portalRoomDoor)

        // Reached only after onApplyAbility sets "arrived_to_portal_room" and onActingDone then
        // moves the state to "move_to_portal".
        waitUntil {
            isState("move_to_portal")
        }

        clearMarkers()
        setText(I18NManager.getBundle("tut_portal4"))
        setMarker(Global.mc.currentRoom?.get(3, 3))

        waitUntil {
            Global.gsm?.currentState == TownState
        }

        isCompleted = true
    }

    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?) : Boolean {
        // First step: a move onto a floor whose dist1 to the chest's floor is 1 advances to
        // "pickup_treasure".
        if (isState("move_treasure") && targetFloor?.coord?.dist1(treasureFloor?.coord) == 1) {
            if (ability == (caster as? UnitModel)?.moveAbility) {
                state = "pickup_treasure"
                return true
            }
        }

        // On the chest's floor, a move finishes the pickup and an activate is accepted without
        // changing state. Any other ability returns false here and never reaches the general
        // checks below.
        if (isState("pickup_treasure") && targetFloor?.coord == treasureFloor?.coord) {
            if (ability == (caster as? UnitModel)?.moveAbility) {
                state = "statue"
                clearMarkers()
                return true
            }else if (ability?.name ?: "" == "activate"){
                return true
            }

            return false
        }

        if (isState("move_to_portal_room") && targetFloor?.coord == portalRoomDoor?.coord) {
            if (ability == (caster as? UnitModel)?.moveAbility) {
                state = "arrived_to_portal_room"
                clearMarkers()
                return true
            }
        }

        if (isState("move_to_portal")) {
            // A null target falls back to 10, so the dist <= 1 test fails and nothing is accepted
            // in this branch.
            val dist = targetFloor?.coord?.dist1(portalCoord) ?: 10
            if (dist <= 1)
                if (ability == (caster as? UnitModel)?.moveAbility) {
                    return true
                }
        }

        // Outside the branches above, any ability named activate returns true, and during the
        // angel step every ability does.
        if (ability?.name ?: "" == "activate")
            return true

        if (isState("angel"))
            return true

        return false
    }

    override fun onWindowOpen(window: BaseWindow): Boolean {
        if (isState("angel"))
            if (window == Windows.questPresenter)
                return true

        return false
    }

    /**
     * Called after an action finishes. This turns the arrival at the door into the
     * "move_to_portal" step that run is waiting for.
     */
    override fun onActingDone() {
        if (isState("arrived_to_portal_room"))
            state = "move_to_portal"
        else if (isState("completed")){
            isCompleted = true
            clearMarkers()
            setText(I18NManager.getBundle("tut_portal5"))
        }
    }

    var treasureFloor: FloorModel? = null
    var portalRoomDoor: FloorModel? = null
    var pickUpTreasure = false
    var treasure: TresureChest? = null
    /**
     * Portal position checked in the "move_to_portal" step; run marks the same (3, 3) floor.
     */
    val portalCoord = Coord(3, 3)
}
