/*
 * Walks the player through pre-battle preparation as a scripted coroutine. run() moves through
 * named states, shows localized text and markers, and suspends on waitUntil or waitUntilContinue
 * until the player acts. The callbacks form the other half: onWindowOpen and onCardSelected check
 * the current state and set the flags that run() polls, and onPieMenuOpened moves markers.
 * onStateChanged returns false for PhaseInitState in every state, and for BattleInit until the
 * state is start_battle; it marks the tutorial completed when BattleInit arrives in that state.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.StateMachine.BattleInit
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.StateMachine.PhaseInitState
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.abilities.UseCard
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import kotlinx.coroutines.delay

/**
 * Tutorial for arranging allies and using a card before the battle starts
 */
class TutorialPrepareBattle: TutorialEntry() {
    override var name: String = "tut_prepare"
    override var headEntry = true
    /**
     * The callbacks below check these names through isState, so renaming a state here means
     * changing those checks too.
     */
    override var states: Array<String> = arrayOf("arrange_allies", "use_card", "learn_skill", "start_battle")

    /**
     * Target tile for the leader, picked in run() as the first empty player position and watched
     * to detect the move.
     */
    var floorToSet: FloorModel? = null
    /**
     * These flags are set to true only by the callbacks while run() polls them, which is why
     * onInit resets them.
     */
    var cardWindowOpened = false
    var inventoryOpened = false
    var itemInfoOpened = false
    var onCardSelect = false

    /**
     * Clearing the flags before each start keeps a repeated run from passing its waits at once on
     * values left over from an earlier run.
     */
    override fun onInit(startFromThis: Boolean) {
        floorToSet = null
        cardWindowOpened = false
        onCardSelect = false
        inventoryOpened = false
        itemInfoOpened = false
        loadBeforeBattleData()
    }

    override suspend fun run() {
        delay(100)

        state = "arrange_allies"
        setTitle(I18NManager.getBundle("tut_prepare_title"))
        setText(I18NManager.getBundle("tut_prepare0"))
        delay(1000)

        // Two markers on the same presenter: one positioned below it and a circle around it.
        setMarker(Global.hud?.metaStatePresenter, TutorialManager.EMarkerPosition.Down)
        setMarker(Global.hud?.metaStatePresenter, type = TutorialMarker.EMarkerType.Circle)
        addText(I18NManager.getBundle("tut_prepare1"))
        waitUntilContinue()

        clearMarkers()
        setText(I18NManager.getBundle("tut_prepare2"))
        // One marker per player position shows every tile where allies may be placed.
        Global.mc.currentRoom?.playerPositions?.forEach{
            setMarker(it)
        }
        waitUntilContinue()

        clearMarkers()
        setText(I18NManager.getBundle("tut_prepare3"))
        floorToSet = Global.mc.currentRoom?.playerPositions?.firstOrNull { it.content == null }
        setMarker(Global.mc.playerParty?.leader, type = TutorialMarker.EMarkerType.Circle, text = "1")
        delay(1000)

        setMarker(floorToSet, type = TutorialMarker.EMarkerType.Circle, text = "2")
        // If no position was empty, floorToSet is null and this wait passes only when the leader
        // is also null.
        waitUntil { floorToSet?.content == Global.mc.playerParty?.leader }

        setText(I18NManager.getBundle("tut_prepare4"))
        clearMarkers()
        waitUntilContinue()

        // ----------- next state --------------------------
        state = "use_card"
        setText(I18NManager.getBundle("tut_prepare5"))
        waitUntilContinue()

        val cKeyName = Global.assets.getKeyNameOrNull(GameInput.CARD)
        // Picks one of three hints: controller players with no card key bound are sent to the
        // leader's pie menu, touch-only HUDs to the on-screen button, and everyone else to the
        // button with the key name.
        if (cKeyName == null && ViewController.useController) {
            setText(I18NManager.getBundle("tut_prepare6'"))
            setMarker(Global.mc.playerParty?.leader, 15f, TutorialMarker.EMarkerType.Circle,
                input = GameInput.OPEN_PIE_MENU)
        }
        else if (Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tut_prepare6_t"))
            setMarker(Global.hud?.useCardButton, type= TutorialMarker.EMarkerType.Circle)
        }
        else {
            setText(I18NManager.getBundle("tut_prepare6", cKeyName ?: ""))
            setMarker(Global.hud?.useCardButton, TutorialManager.EMarkerPosition.Up)
            setMarker(Global.hud?.useCardButton, type = TutorialMarker.EMarkerType.Circle)
        }

        // cheat
        MyCommandExecutor.setCard("heal")

        // onWindowOpen sets this flag only while the state is use_card and the card use window
        // opens.
        waitUntil { cardWindowOpened }
        delay(200)

        setText(I18NManager.getBundle("tut_prepare7"))
        SoundManager.playSound("turn_init.wav")
        setText(I18NManager.getBundle("tut_prepare8"))
        addText(I18NManager.getBundle("tut_prepare9"))

        // Marker 1 goes on the button holding the heal card granted by setCard above.
        setMarker(Windows.cardUseWindow.cardButtons.firstOrNull{
            it.card?.name == "heal"
        }, TutorialManager.EMarkerPosition.Up, text = "1")

        setMarker(Windows.cardUseWindow.useButton, type = TutorialMarker.EMarkerType.Circle, text = "2")
        // onCardSelected sets this flag only for a card named heal.
        waitUntil { onCardSelect }
        delay(20)

        setMarker(Global.hud?.applyCardButton, TutorialManager.EMarkerPosition.Up)

        // Waits for the heal card in the party's slots to become unusable, which is taken as the
        // sign that it was applied; with no such slot, the wait is skipped.
        val chk = Global.mc.playerParty?.cardSlots?.firstOrNull {it.card?.name == "heal"}?.card
        if (chk != null) {
            waitUntil { !chk.usable }
        }

        setText(I18NManager.getBundle("tut_prepare10"))
        clearMarkers()
        waitUntilContinue()

        // ---------------------------------------------------------
        setText(I18NManager.getBundle("tut_prepare11"))
        setMarker(Global.hud?.battleStartButton, TutorialManager.EMarkerPosition.Up)
        setMarker(Global.hud?.battleStartButton, type = TutorialMarker.EMarkerType.Circle)


        // Unlike the card step, this step chooses the touch text only when no controller is in
        // use.
        if (!ViewController.useController && Global.isTouchOnlyHUD()) {
            addText(I18NManager.getBundle("tut_prepare12_t"))
        } else {
            addText(I18NManager.getBundle(
                "tut_prepare12", Global.assets.getKeyName(GameInput.END)))
        }
        delay(1000)

        addText(I18NManager.getBundle("tut_prepare13"))

        // -----------------------------------------

        state = "start_battle"
    }

    override fun onBeginFromThis() {

    }

    /**
     * During use_card, replaces the leader marker with a circle on the pie menu's UseCard button
     * once the menu opens.
     */
    override fun onPieMenuOpened(pieMenu: PieSkillMenu) {
        super.onPieMenuOpened(pieMenu)
        if (isState("use_card")) {
            val item = pieMenu.findSkillButton { it is UseCard }
            clearMarkers()
            setMarker(item, type = TutorialMarker.EMarkerType.Circle)
        }
    }

    /**
     * Returns true only for the window the current state expects; the player information window
     * counts in every state except learn_skill.
     */
    override fun onWindowOpen(window: BaseWindow): Boolean {
        if (isState("use_card") && window == Windows.cardUseWindow) {
            cardWindowOpened = true
            return true
        }
        if (!isState("learn_skill") && window == Windows.playerInformationWindow) {
            inventoryOpened = true
            return true
        }
        if (isState("learn_skill") && window == Windows.itemInfoWindow) {
            itemInfoOpened = true
            return true
        }
        if (isState("start_battle") && window == Windows.confirmWindow) {
            return true
        }
        return false
    }

    override fun onStateChanged(state: GameState?): Boolean {
        if (state == PhaseInitState) return false // prevents from transfer to other phases
        // BattleInit is refused until run() has reached start_battle, so the battle cannot begin
        // mid-tutorial.
        if (!isState("start_battle") && state == BattleInit) {
            return false
        }
        // Reaching BattleInit in start_battle completes the tutorial, and the final true lets that
        // change go through.
        if (isState("start_battle") && state == BattleInit) {
            isCompleted = true
            clearMarkers()
        }
        return true
    }

    /**
     * Any card other than heal is refused with false and leaves the flag unset.
     */
    override fun onCardSelected(card: CardGenerator.ActionCard): Boolean {
        if (card.name == "heal") {
            onCardSelect = true
            return true
        }
        return false
    }
}
