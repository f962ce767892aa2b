/*
 * A window that steps through a dungeon's battles one room at a time, showing a room minimap and
 * that room's enemy members on the left, and a clicked member's unit details on the right. Setting
 * dungeon starts the chain: its setter picks a room and resets the index, then calls
 * setDungeonInfo, which calls setRoomInfo to rebuild the member buttons. Setting room swaps in
 * that room's primary enemy party and feeds the minimap, so room must be assigned before
 * setRoomInfo runs. The prev and next buttons walk corruptionOrderList by roomIndex and repeat the
 * same room, party and rebuild steps.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.PartyMemberButton
import com.jalnetor.game.UI.RewardSlotPresenter
import com.jalnetor.game.UI.RoomMiniMap
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Slot

class DungeonInfoWindow: BaseWindow(true, true, BaseWindow.EWindowSize.Normal) {
    /**
     * Assigning null, as onWindowClosed and clearWindow do, still runs the whole setter, so the
     * room, party and minimap are cleared and the buttons end up disabled.
     */
    var dungeon : Dungeon? = null
        set(value) {
            field = value
            // The first room shown is the one at (0,0), while roomIndex points at the first entry
            // of corruptionOrderList.
            room = if (value != null) { value.get(0,0) } else { null }
            roomIndex = 0
            setDungeonInfo(value)
        }
    var roomMiniMap = RoomMiniMap()
    var room : Room? = null
        set(value) {
            field = value
            // party is derived here, so code that reads it always sees the primary enemy party of
            // the current room, or null when there is no room.
            party = if (value != null) { value.primaryEnemyParty } else { null }
            roomMiniMap.room = value
        }
    var roomIndex : Int = 0
    var party : Party? = null
    var descriptionTable = TintedTable()
    var lowerTable : Table = Table(Global.assets.uiSkin)
    var leftInnerTable : Table = Table(Global.assets.uiSkin)
    var rightInnerTable : Table = Table(Global.assets.uiSkin)

    val minimapLabel = UnderlinedLabel(I18NManager.getBundle("minimap"))
    val membersLabel = UnderlinedLabel(I18NManager.getBundle("enemies"))
    val membersButtons = ArrayList<PartyMemberButton>()
    val membersTable = TintedTable()
    val membersPane: MyControllerScrollPane = createScrollPane(membersTable, "no-background").apply { setScrollingDisabled(true, false) }
    /**
     * Read only once, when the members pane's cell is created in init, so changing it later does
     * not resize the pane.
     */
    var membersHeight = 80f
    lateinit var roomNameLabel : UnderlinedLabel
    lateinit var rewardPresenters : Array<RewardSlotPresenter>
    lateinit var prevButton: UnitButton
    lateinit var nextButton: UnitButton
    init {
        roomNameLabel = UnderlinedLabel("Battle ${roomIndex + 1}", EFontSize.Medium)
        // Four presenters, each given an empty Slot up front; setDungeonInfo only clears them.
        rewardPresenters = Array(4) { RewardSlotPresenter().apply { slot = Slot() } }
        prevButton = UnitButton("button_arrow_left", "small", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        prevButton.setHotKey(GameInput.PREV, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)
        prevButton.onTouchDown {
            setNextBattleInfo(true)
            true
        }
        prevButton.setDisabled(false)
        nextButton = UnitButton("button_arrow_right", "small", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        nextButton.setHotKey(GameInput.NEXT, HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN)
        nextButton.onTouchDown {
            setNextBattleInfo()
            true
        }
        nextButton.setDisabled(false)

        this.nameLabel.setText(I18NManager.getBundle("dungeon_info"))

        addNameTableLeft()
        table.add(lowerTable).grow().padTop(5f).padBottom(5f)

        var leftWrapper = Table(Global.assets.uiSkin)
        var rightWrapper = Table(Global.assets.uiSkin)
        lowerTable.add(leftWrapper).width(290f).padRight(10f).growY()
        lowerTable.add(rightWrapper).padLeft(10f).width(290f).growY()

        leftWrapper.setBackground("outlined_button_dark_up_10")
        leftWrapper.add(leftInnerTable).pad(5f).grow()
        rightWrapper.add(rightInnerTable).pad(5f).grow()
        rightWrapper.setBackground("outlined_button_dark_up_10")

        // Nothing is placed in the right panel until a member button is clicked.
        rightInnerTable.clear()

        val ii = Table()
        val roomCell = Table()
        ii.add(prevButton).size(24f).pad(2f)
        ii.add(roomCell).size(100f, 19f)
        roomCell.add(roomNameLabel)
        ii.add(nextButton).size(24f).pad(2f)
        leftInnerTable.add(ii).row()

        //MINIMAP
        leftInnerTable.add(minimapLabel).height(17f).padLeft(5f).expandX().left().row()
        leftInnerTable.add(roomMiniMap).height(135f).growX().pad(5f).row()
        //MEMBERS
        leftInnerTable.add(membersLabel).height(17f).padLeft(5f).expand().left().row()
        leftInnerTable.add(membersPane).height(membersHeight).growX().padLeft(5f).padRight(5f)
        membersTable.row()
        // An empty cell that grows vertically to take up spare space in the members pane.
        membersTable.add().growY()

        // Menu navigation inputs page between battles, and the info input works the minimap's
        // rotate button.
        enrollHotKey(GameInput.MENU_PREV, prevButton)
        enrollHotKey(GameInput.MENU_NEXT, nextButton)
        enrollHotKey(GameInput.MENU_INFO, roomMiniMap.rotateButton)
    }

    override fun onWindowClosed() {
        super.onWindowClosed()
        dungeon = null
    }

    /**
     * Disables a button at either end of the list. For 3 rooms, index 0 disables prev and index 2
     * disables next. With a null dungeon or at most one room, both are disabled.
     */
    fun setNextPrevButtonsVisible() {
        val dLocal = dungeon
        val roomCount = dungeon?.corruptionOrderList?.size?: 0
        if (dLocal != null && roomCount > 1) {
            if (roomIndex == 0) {
                prevButton.setDisabled(true)
                nextButton.setDisabled(false)
            } else if (roomIndex == roomCount-1) {
                prevButton.setDisabled(false)
                nextButton.setDisabled(true)
            } else {
                prevButton.setDisabled(false)
                nextButton.setDisabled(false)
            }
        } else {
            prevButton.setDisabled(true)
            nextButton.setDisabled(true)
        }
    }

    /**
     * The bounds checks keep the modulo from ever wrapping. For size 3 and index 2, prev gives (2
     * + 3 - 1) % 3 = 1, and next leaves the index at 2. The room is then reloaded even if the
     * index did not move.
     */
    fun setNextBattleInfo(prev: Boolean = false) {
        val roomList = dungeon?.corruptionOrderList
        val d = dungeon
        if (roomList != null) {
            if( prev){
                if (roomIndex > 0) {
                    roomIndex = (roomIndex + roomList.size - 1 ) % roomList.size
                }
            } else {
                if (roomIndex < roomList.size - 1) {
                    roomIndex = (roomIndex + 1) % roomList.size
                }
            }
            // Entries may be null, and a coordinate may map to no room. In either case the current
            // room and member list stay as they are.
            val roomCoord = roomList[roomIndex]
            if (roomCoord != null && d != null) {
                val newRoom = d[roomCoord]
                if (newRoom != null) {
                    room = newRoom
                    setRoomInfo()
                }
            }
        }
        setNextPrevButtonsVisible()
    }

    fun hasPrevBattle() : Boolean {
        return roomIndex > 0
    }

    fun hasNextBattle() : Boolean {
        val roomCount = dungeon?.corruptionOrderList?.size?: 0
        return roomIndex < roomCount-1
    }
    /**
     * This runs from the dungeon setter after room and roomIndex are already reset, so setRoomInfo
     * then shows the first battle.
     */
    fun setDungeonInfo(dungeon: Dungeon?) {
        setNextPrevButtonsVisible()

        for (r in rewardPresenters) {
            r.clearReward()
        }

        val table = Global.mc.town
        val node = dungeon?.dungeonNode
        val observatory = table.buildings.find { p -> p.name == "observatory" }
        setRoomInfo()

    }

    /**
     * Rebuilds the member grid from party. It skips members whose summonedType is Summon and puts
     * four buttons on each row inside their own partyTable. For 6 members that gives a row of 4
     * and then a row of 2.
     */
    fun setRoomInfo() {
        roomNameLabel.text = "Battle ${roomIndex + 1}"
        var partyTable = Table()
        membersTable.clearChildren()
        // Any unit details shown for the previous room are dropped.
        rightInnerTable.clear()
        // Visibility hides a button at either end, on top of the disabled state set in
        // setNextPrevButtonsVisible.
        nextButton.setVisible(hasNextBattle())
        prevButton.setVisible(hasPrevBattle())

        membersTable.add(partyTable).space(4f).growX()
        membersButtons.clear()
        this.party?.members?.let {
            var i = 0
            for (m in it) {
                if (m.summonedType != ESummonType.Summon) {
                    val b = PartyMemberButton()
                    b.setUnit(m)
                    // Clicking puts the shared unitInfoWindow's leftTable into the right panel.
                    // Focusables are then registered again for both windows, and focus is put back
                    // on the clicked button.
                    b.onTouchDown {
                        Windows.unitInfoWindow.setUnit(m)
                        rightInnerTable.clear()
                        rightInnerTable.add(Windows.unitInfoWindow.leftTable)
                        addFocusableActors()
                        Windows.unitInfoWindow.addFocusableActorsSub()
                        setFocusedActor(b)
                        true
                    }

                    partyTable.add(b).size(65f, 70f).space(2f).left()
                    membersButtons.add(b)
                    i++
                    // four member buttons per row
                    if (i % 4 == 0) {
                        // A trailing growX cell on each row keeps the buttons packed to the left.
                        // When the count is a multiple of 4, the last row created here stays
                        // empty.
                        partyTable.add().growX()
                        membersTable.row()
                        partyTable = Table()
                        membersTable.add(partyTable).space(4f).growX()
                    }
                }
            }
        }
        partyTable.add().growX()
        addFocusableActors()
    }

    override fun open(): Boolean {
        if (super<BaseWindow>.open()) {
            // The window is sized to its content only after the base open succeeds.
            pack()
            return true
        }
        return false
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        for (b in membersButtons) {
            addFocusableActor(b)
        }
        // Initial focus goes to the first member button, or to null when the room has no
        // non-summon members.
        setFirstFocuseActor(membersButtons.getOrNull(0))
    }

    override fun clearWindow() {
        super.clearWindow()
        // The setter already rebuilds the member grid with no party; the clears that follow also
        // drop the unit details panel and the button list.
        dungeon = null
        membersTable.clearChildren()
        rightInnerTable.clear()
        membersButtons.clear()
    }
}
