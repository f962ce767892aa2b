/*
 * Scripts the inventory tutorial as one suspending run(). run() moves a state string through the
 * entries of states and waits at each step for the player to do something. The override hooks
 * return true or false for window and ability events, and each answer depends on the current
 * state. For that reason run() assigns each state before the wait that needs it. The tutorial is
 * only marked complete inside onWindowClosed, after run() has set the last state.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.ItemInfoWindow
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.OpenInventory
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay

class TutorialInventory : TutorialEntry() {

    override var name = "tut_inven"

    override var headEntry = true

    /**
     * run() assigns these names in this same order. The hooks below test for each one by its exact
     * string through isState.
     */
    override var states: Array<String> = arrayOf(
        "open_inven",
        "use_scroll",
        "equip_shield",
        "knowledge",
        "learn_skill",
        "skill_slot",
        "close_inven"
    )

    /**
     * Both getters read from Windows on every access. The hooks therefore compare against whatever
     * instance Windows holds at that moment.
     */
    val playerInformationWindow: PlayerInformationWindow
        get() = Windows.playerInformationWindow

    val itemInfoPresenter: ItemInfoWindow
        get() = Windows.itemInfoWindow

    override fun onBeginFromThis() {
        TutorialEntry.loadStartData()
    }

    /**
     * Returns true only for the window the current state expects. In knowledge and close_inven
     * every window falls through to the last line and gets false.
     */
    override fun onWindowOpen(window: BaseWindow): Boolean {
        if(isState("use_scroll") && (window == playerInformationWindow || window == itemInfoPresenter)){
            return true
        }

        if(isState("open_inven"))
            return window == playerInformationWindow

        if(isState("equip_shield"))
            // Opening item info on the heal scroll or the book returns false here. The safe-call
            // chain also gives false when the slot or its item is null.
            return (window == itemInfoPresenter && itemInfoPresenter.slot?.itemModel?.weaponType == ItemModel.EWeaponType.Shield)

        if(isState("skill_slot"))
            return (window == Windows.skillSlotSelectionWindow)

        return isState("learn_skill") && window == itemInfoPresenter
    }

    override fun onWindowClosed(window: BaseWindow): Boolean {
        if(isState("equip_shield"))
            return window == itemInfoPresenter

        if(isState("skill_slot"))
            return (window == Windows.skillSlotSelectionWindow)

        if(isState("use_scroll") && (window == playerInformationWindow || window == itemInfoPresenter)){
            return true
        }

        // This is the only place that sets isCompleted. It fires only when the inventory window
        // closes after run() has reached close_inven.
        if(isState("close_inven") && window == playerInformationWindow) {
            clearMarkers()
            setText(I18NManager.getBundle("tut_inven20"))
            isCompleted = true
            return true
        }

        return isState("learn_skill") && window == itemInfoPresenter
    }

    /**
     * Only the first two states accept any ability. Every other state returns false, whatever the
     * caster or ability.
     */
    override fun onSetAbility(caster: Model?, ability: Ability?): Boolean{
        if(isState("open_inven"))
            return ability is OpenInventory

        if(isState("use_scroll"))
            return ability?.name == "heal" || ability is OpenInventory

        return false
    }

    /**
     * Unlike onSetAbility, states after use_scroll fall through to true for any ability.
     */
    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?): Boolean{
        if(isState("open_inven"))
            return ability is OpenInventory

        if(isState("use_scroll")) {
            if(ability is OpenInventory){
                return true
            } else if(targetFloor == caster?.floor() && ability?.name == "heal") {
                clearMarkers()
                return true
            }  else {
                return false
            }
        }

        return true
    }

    override fun onPieMenuOpened(pieMenu: PieSkillMenu){
        super.onPieMenuOpened(pieMenu)

        // The marker is set even when findSkillButton finds no OpenInventory button, because
        // button is passed as found.
        if (isState("open_inven") || isState("use_scroll")) {
            val button = pieMenu.findSkillButton {s -> s is OpenInventory}

            clearMarkers()
            setMarker(button, type = TutorialMarker.EMarkerType.Circle)
        }
    }

    override suspend fun run() {
        state = "open_inven"
        this.playerInformationWindow.lockUIShift = true;

        setTitle(I18NManager.getBundle("tut_inven_title"))

        // Selecting the leader first lets the controller branch below put its marker on
        // Global.mc.selectedModel.
        if(Global.mc.selectedModel != this.playerParty?.leader){
            Global.mc.selectedModel = this.playerParty?.leader
            Global.gsm?.currentState?.update()
        }

        // There are three prompts: controller, keyboard and mouse when the HUD is not touch-only,
        // and touch-only. Only the keyboard branch waits for a continue before showing markers.
        if (ViewController.useController) {
            setText(I18NManager.getBundle("tut_inven0_c"))
            setMarker(Global.mc.selectedModel, 15f, TutorialMarker.EMarkerType.Circle,
                input = if (ViewController.useController) GameInput.OPEN_PIE_MENU else null)
            addText(I18NManager.getBundle("tut_inven1"))
        }else if (!Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tut_inven0"))
            waitUntilContinue()

            val leader = PartyPanel.panels.find {p -> p.unit == this.playerParty?.leader}
            setMarker(leader, TutorialManager.EMarkerPosition.Right)
            setMarker(leader, type = TutorialMarker.EMarkerType.Circle)
            setMarker(Global.hud?.inventoryButton, type = TutorialMarker.EMarkerType.Circle)

            addText(I18NManager.getBundle("tut_inven1"))
        } else { //Touch only
            setMarker(Global.hud?.inventoryButton, type = TutorialMarker.EMarkerType.Circle)
            setText(I18NManager.getBundle("tut_inven1_t'"))
        }

        // The inventory may have been opened for another unit. After the wait, both the selection
        // and the window's unit are forced back to the leader.
        waitUntil { Global.vc.lastWindow == this.playerInformationWindow}
        Global.mc.selectedModel = this.playerParty?.leader
        this.playerInformationWindow.unit = this.playerParty?.leader

        setText(I18NManager.getBundle("tut_inven2"))
        clearMarkers()

        waitUntilContinue()





        setTextBundle("tut_inven21")

        var heal: UnitModel? = null
        var shield : ItemModel? = null

        val scroll = MyCommandExecutor.setScroll("heal")
        // The slot is found by comparing each slot's item with the returned scroll. If either the
        // slot or the leader is null, the whole use_scroll block is skipped and run() goes
        // straight to equip_shield.
        val sprScroll = this.playerInformationWindow.slots.find {s -> s.slot?.itemModel == scroll}
        heal = this.playerParty?.leader

        if(sprScroll != null && heal != null) {
            state = "use_scroll"

            delay(500)
            addTextBundle("tut_inven22")
            setMarker(sprScroll)
            setMarker(heal)
            setMarker(this.itemInfoPresenter.useButton)

            // This completes when that slot no longer holds the scroll item.
            waitUntil { sprScroll.slot?.itemModel != scroll }
            clearMarkers()

            delay(2000)
            SoundManager.playSound("button_click2.wav")

            // Controller and touch-only players get the _c text. Keyboard players get
            // tut_inven23_1 plus a pie-menu marker when OPEN_PIE_MENU has a key, otherwise
            // tut_inven23.
            if(ViewController.useController || Global.isTouchOnlyHUD()){
                setTextBundle("tut_inven23_c")
            } else if(Global.assets.isInputAssigned(GameInput.OPEN_PIE_MENU)){
                setTextBundle("tut_inven23_1", Global.assets.getKeyName(GameInput.OPEN_PIE_MENU))
                setMarker(Global.mc.selectedModel, 15f, TutorialMarker.EMarkerType.Circle, input = GameInput.OPEN_PIE_MENU)
            } else {
                setTextBundle("tut_inven23", Global.assets.getKeyName(GameInput.OPEN_PIE_MENU))
            }

            setMarker(heal)
            // The step ends once the inventory window is the last window again.
            waitUntil { Global.vc.lastWindow == this.playerInformationWindow}

            playSuccessSound()
        }




        state = "equip_shield"

        if (ViewController.useController || Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tut_inven3_c"))
        } else {
            val key = Global.assets.getKeyName(GameInput.FUNCTION)
            setText(I18NManager.getBundle("tut_inven3", key?:""))
        }

        delay(500)
        // If setItem returns null, no slot marker is placed, but the equip button is still marked.
        shield = MyCommandExecutor.setItem("wooden_shield")
        addText(I18NManager.getBundle("tut_inven4"))

        if(shield != null) {
            val sprShield = this.playerInformationWindow.slots.find { s -> s.slot?.itemModel == shield }
            setMarker(sprShield, TutorialManager.EMarkerPosition.Up)
        }

        setMarker(this.itemInfoPresenter.equipButton)

        // Keep the inventory on the leader while waiting for the shield to be equipped
        waitUntil {

            // heal still holds the leader assigned before the scroll step, and it is set even when
            // that step was skipped. Switching the window to another unit resets it on the next
            // check and shows the restriction message.
            if (this.playerInformationWindow.unit != heal) {
                this.playerInformationWindow.unit = heal
                this.playerInformationWindow.update()
                MessageManager.showBigMessage(bundle("change_char_restricted_msg"), 2f)
            }

            // Any item in the leader's off-hand slot ends the wait, not only this shield.
            Global.mc.playerParty?.leader?.inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND) != null
        }




        playSuccessSound();
        clearMarkers()

        setText(I18NManager.getBundle("tut_inven5"))
        addText(I18NManager.getBundle("tut_inven6"))

        val equipSlot = Windows.playerInformationWindow.equipSlotsPresenter.slots.find { s -> s.slot?.itemModel == shield }
        if(equipSlot != null) {
            setMarker(equipSlot, TutorialManager.EMarkerPosition.Up)
        }

        setMarker(this.itemInfoPresenter.unEquipButton)

        waitUntil {

            if (this.playerInformationWindow.unit != heal) {
                this.playerInformationWindow.unit = heal
                this.playerInformationWindow.update()
                MessageManager.showBigMessage(bundle("change_char_restricted_msg"), 2f)
            }

            // This mirrors the equip wait and ends once the off-hand slot is empty again.
            Global.mc.playerParty?.leader?.inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND) == null
        }

        setText(I18NManager.getBundle("tut_inven7"))
        clearMarkers()
        playSuccessSound()



        waitUntilContinue()
        // In knowledge, onWindowOpen and onSetAbility return false for everything, while
        // onApplyAbility returns true.
        state = "knowledge"

        setText(I18NManager.getBundle("tut_inven8"))
        val book = MyCommandExecutor.setBook("lightning")
        // ab is null when setBook returns something that is not a BookModel.
        val ab = (book as? BookModel)?.ability
        addText(I18NManager.getBundle("tut_inven9"))


        waitUntilContinue()

        clearMarkers()
        val sprBook = this.playerInformationWindow.slots.find {s -> s.slot?.itemModel == book}

        setText(I18NManager.getBundle("tut_inven10"))
        delay(100)
        // The leader's ELT_MAG_LVL base stat goes up by one before learn_skill begins.
        Global.mc.playerParty?.leader?.getStat(EStat.ELT_MAG_LVL)?.addBaseStat(1)


        state = "learn_skill"
        setText(I18NManager.getBundle("tut_inven14"))


        setMarker(sprBook, TutorialManager.EMarkerPosition.Up)
        // Either opening item info or already knowing ab passes this wait. A player who memorizes
        // quickly therefore does not stall here.
        waitUntil { Global.vc.lastWindow == this.itemInfoPresenter ||
                Global.mc.selectedModel?.abilities?.contains(ab, true) == true }

        setText(I18NManager.getBundle("tut_inven15"))
        delay(200)
        addText(I18NManager.getBundle("tut_inven16"))
        setMarker(this.itemInfoPresenter.memorizeButton, TutorialManager.EMarkerPosition.Up)
        // This second wait accepts only the learned ability, so opening the info window alone no
        // longer advances the tutorial.
        waitUntil { Global.mc.selectedModel?.abilities?.contains(ab, true) == true }




        state = "skill_slot"
        clearMarkers()

        setTableLeft()

        setText(I18NManager.getBundle("tut_inven17"))
        // The slot is looked up by the name lightning, which the memorize step should have placed.
        // Later steps reuse this presenter.
        val skillSlot = Windows.playerInformationWindow.skillSlotsPresenter.abilitySlotPresenters.find {s -> s.abilitySlot?.ability?.info?.name == "lightning"}
        setMarker(skillSlot, TutorialManager.EMarkerPosition.Up)

        // The leader learns burn first. After one second the lightning slot is emptied, so the
        // player can fill it with burn.
        heal?.learnSkill("burn", false, false)
        delay(1000)
        skillSlot?.abilitySlot?.ability = null

        addTextBundle("tut_inven24", I18NManager.getAbName("burn"))
        waitUntil {Global.vc.lastWindow == Windows.skillSlotSelectionWindow}

        val burn = Windows.skillSlotSelectionWindow.abilityButtons.find {b -> b.ability?.name == "burn"}
        val confirm = Windows.skillSlotSelectionWindow.applyButton
        // The numbered markers show the order: pick burn, then apply.
        setMarker(burn, text = "1")
        setMarker(confirm, text = "2")
        // The step ends only when the emptied slot now holds an ability named burn.
        waitUntil { skillSlot?.abilitySlot?.ability?.name == "burn" }
        playSuccessSound()

        clearMarkers()
        // Controller players see the CANCEL key when it is assigned, otherwise CANCEL_OR_MENU.
        // Either falls back to an empty string when there is no key name.
        if (ViewController.useController) {
            if (Global.assets.isInputAssigned(GameInput.CANCEL)) {
                val key = Global.assets.getKeyName(GameInput.CANCEL) ?: ""
                setText(I18NManager.getBundle("tut_inven18_c", key))
            } else {
                val key = Global.assets.getKeyName(GameInput.CANCEL_OR_MENU) ?: ""
                setText(I18NManager.getBundle("tut_inven18_c", key))
            }
        } else if (Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tut_inven18_t"))
            // The touch prompt circles the close button of whichever window was opened last.
            setMarker(Global.vc.lastWindow?.closeSmallButton, type = TutorialMarker.EMarkerType.Circle)
        } else {
            setText(I18NManager.getBundle("tut_inven18"))
        }
        delay(1000)
        addText(I18NManager.getBundle("tut_inven19"))
        // run() ends here. Completion waits for onWindowClosed to see the inventory close in this
        // state.
        state = "close_inven"

    }
}
