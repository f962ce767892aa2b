/*
 * Runs a scripted town tutorial. The coroutine run() moves `state` through town_hall,
 * build_a_building, promotion and portal, and at each step it shows localized text, places markers
 * and suspends in waitUntil until the player acts. onInputReceived accepts only the selections and
 * proceeds that fit the current state, and it switches town_hall to build_a_building itself.
 * onWindowOpen gives the class-change window the apprentice. run() fills townHall, portal and
 * apprentice, which those hooks then read, and onInit clears them.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.UI.WorldMapTable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.buildings.AltarOfPromotion
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay

class TutorialTown : TutorialEntry() {
    override var name: String = "tut_town"
    override var headEntry: Boolean = true
    override var states: Array<String> = arrayOf("town_hall", "build_a_building", "promotion", "portal", "over")

    var townHall: UnitModel? = null
    var buildPlace: FloorModel? = null
    var portal: UnitModel? = null
    var apprentice: UnitModel? = null

    /**
     * Outside the town, rebuilds the town's buildings for the party and enters TownInitState;
     * inside it, only the references are cleared.
     */
    override fun onInit(startFromThis: Boolean) {
        townHall = null
        if(Global.mc.currentRoom != Global.mc.town){
            Global.mc.town.updateBuildings(Global.mc.playerParty)
            Global.gsm?.currentState = TownInitState
        }
        buildPlace = null
        townHall = null
        portal = null
        apprentice = null
    }

    /**
     * Used when the tutorial starts here: creates a new town, builds its view, then enters
     * TownInitState.
     */
    override fun onBeginFromThis() {
        Global.mc.town = RoomGenerator.createTownRoom()
        Global.vc.createRoomView(Global.mc.town)
        Global.gsm?.currentState = TownInitState
    }

    override suspend fun run() {
        setTitle(I18NManager.getBundle("tut_town_title"))
        setText(I18NManager.getBundle("tut_town0"))
        val town = Global.mc.town
        state = "town_hall"
        // Stays null if the town has no building named town_hall.
        townHall = town.buildings.find { building -> building.name == "town_hall" }
        delay(100)
        Global.vc.closeAllWindows()

        waitUntilContinue()
        setMarker(townHall)
        setText(I18NManager.getBundle("tut_town1"))
        delay(1000)
        addText(I18NManager.getBundle("tut_town2"))
        // Only onInputReceived changes the state here, when the player selects the town hall's
        // tile.
        waitUntil { isState("build_a_building") }
        clearMarkers()
        setText(I18NManager.getBundle("tut_town3"))
        waitUntilContinue()
        Windows.playerInformationWindow.hideTable()
        town.buildings.forEach { if (it.name == "build_place") setMarker(it) }
        setText(I18NManager.getBundle("tut_town4"))
        addText(I18NManager.getBundle("tut_town5"))
        (Global.mc.playerParty?.soul ?: 0).let { if(it < 3) MyCommandExecutor.addSoul(3 - it) }
        // Cleared so the wait below only passes once the player picks a floor after this point.
        Windows.constructBuildingWindow.floor = null
        waitUntil { Windows.constructBuildingWindow.floor != null }
        buildPlace = Windows.constructBuildingWindow.floor
        clearMarkers()

        setText(I18NManager.getBundle("tut_town6"))
        delay(1000)
        addText(I18NManager.getBundle("tut_town7'"))
        val altarButton = Windows.constructBuildingWindow.buildingButtons.find { it.building?.name == "altar_of_promotion" }
        setMarker(altarButton, TutorialManager.EMarkerPosition.Right, type = TutorialMarker.EMarkerType.Circle, text = "1")
        setMarker(Windows.constructBuildingWindow.constructButton,
                type = TutorialMarker.EMarkerType.Circle,
                text = "2"
                )
        // Passes once any altar exists in the town, however it was built.
        waitUntil { town.buildings.any { it is AltarOfPromotion } }
        setText(I18NManager.getBundle("tut_town8"))
        // Reuses a party Apprentice, or creates one and adds it to the party.
        apprentice = playerParty?.members?.find { it.className == "Apprentice" }
        if(apprentice == null){
            apprentice = UnitGenerator.createUnit("Human/Apprentice/1/Female")
            playerParty?.addMember(apprentice!!)
        }
        // The promotion step needs an apprentice; without one, run goes straight to the portal
        // step.
        if(apprentice != null){
            state = "promotion"
            delay(1000)
            val ap = apprentice!!
            // The altar is searched among the room's floors; if none is found, the whole promotion
            // step is skipped.
            val altar = room?.floors?.find { it.value.content is AltarOfPromotion }?.value?.content
            if(altar != null){
                // raise the apprentice to the class level needed for promotion, at most 10 level-ups
                var di = 0
                // With CLASSLVL at 1 this calls levelUp three times; the counter ends the loop
                // even if CLASSLVL never reaches 4.
                while(ap.get(EStat.CLASSLVL) < 4 && di < 10){
                    ap.levelUp()
                    di++
                }
                ap.skillPoint = 0
                clearMarkers()
                setText(I18NManager.getBundle("tut_portal8'"))
                setMarker(altar)
                // onWindowOpen puts the apprentice into this window during promotion, so opening
                // it at the altar is enough.
                waitUntil {
                    Global.vc.lastWindow == Windows.classChangeWindow && Windows.classChangeWindow.unit == ap
                }
                playSuccessSound()

                clearMarkers()
                setText(I18NManager.getBundle("tut_portal9'"))
                val elementalMageButton = Windows.classChangeWindow.classButtons.find { it.classUnit?.className == "ElementalMage" }
                setMarker(elementalMageButton, TutorialManager.EMarkerPosition.Right, text = "1")
                setMarker(Windows.classChangeWindow.classChangeButton, type = TutorialMarker.EMarkerType.Circle, text = "2")

                // Any class other than Apprentice ends the wait, not only the marked
                // ElementalMage.
                waitUntil {
                    ap.className != "Apprentice"
                }
                Global.vc.closeAllWindows()
                playSuccessSound()
            }
        }
        state = "portal"
        delay(1000)
        portal = town.buildings.find { it.name == "portal" }
        setMarker(portal)
        setText(I18NManager.getBundle("tut_town9"))
        addText(I18NManager.getBundle("tut_town10"))
        waitUntil { Global.vc.lastWindow == Windows.worldMapWindow}
        setText(I18NManager.getBundle("tut_town11"))
        // Marks the first next node; with no next nodes, findNodeButton gets null.
        val nodeButton = WorldMapTable.findNodeButton(WorldMapTable.getNextNodes()?.getOrNull(0))
        setMarker(nodeButton, text = "1")
        setMarker(Windows.worldMapWindow.proceedButton, type = TutorialMarker.EMarkerType.Circle, text = "2")
        // The player must both select a node and proceed.
        waitUntil { Windows.worldMapWindow.nodeToSelect != null && Windows.worldMapWindow.proceed }
        setText(I18NManager.getBundle("tut_town12"))

        isCompleted = true
    }

    /**
     * Always returns true; during promotion the class-change window is set to show the apprentice.
     */
    override fun onWindowOpen(window: BaseWindow): Boolean {
        if(isState("promotion") && window == Windows.classChangeWindow){
            window.unit = apprentice
        }
        return true
    }

    /**
     * Returns true for accepted input. SELECT is accepted on the town hall's coord in town_hall
     * (which also advances the state), on the portal's coord in portal, or on a build_place floor
     * in build_a_building.
     */
    override fun onInputReceived(input: GameInput): Boolean {
        if(input == GameInput.SELECT){
            val floor = Global.vc.floorOnCursor?.model as? FloorModel
            if(isState("town_hall")){
                if(floor?.coord == townHall?.coord){
                    state = "build_a_building"
                    return true
                }
            }
            if(isState("portal")){
                if(floor?.coord == portal?.coord){
                    return true
                }
            }
            if(isState("build_a_building")){
                if(floor?.content?.name == "build_place")
                    return true
            }
        }else if(input == GameInput.MENU_PROCEED){
            // Proceed is accepted only while building or at the portal.
            return isState("portal") || isState("build_a_building")
        }

        // Movement and menu directions pass in every state; a SELECT that no step accepted drops
        // here and returns false.
        if(input.equalsAmong(GameInput.UL, GameInput.UR, GameInput.DR, GameInput.DL, GameInput.MENU_U,GameInput.MENU_D, GameInput.MENU_R, GameInput.MENU_L, GameInput.MENU_UL, GameInput.MENU_UR, GameInput.MENU_DL, GameInput.MENU_DR)
        ) return true
        return false
    }
}
