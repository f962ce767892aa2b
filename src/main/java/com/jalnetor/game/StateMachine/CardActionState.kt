/*
 * Runs the play of one selected action card and owns two shared fields: cardSelected, which is set
 * before entry, and cardRange, the tiles it highlights. On entry a card that needs no input shows
 * its apply region and waits for the apply button, while a card that needs input marks its range
 * and waits for tile taps. Taps go to the card's apply with the touched coordinate, and cancel
 * either undoes a step or returns to PrepareBattleState. exit hides both buttons, clears every
 * highlight flag on cardRange and nulls it.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.view.FloorView

object CardActionState : GameState () {
    override var stateName = "Card Action State"

    override fun init(gsm: GameStateMachine) {
        super.init (gsm)

        // Party mana is set to zero on every entry, before the card is checked, so it happens even
        // when the state immediately bails out.
        Global.mc.playerParty?.mana = 0
        Global.hud?.cancelButton?.isVisible = true

        // Without a card the state hands control straight back to PrepareBattleState, and the
        // return skips all highlighting.
        if (cardSelected == null) {
            gsm.currentState = PrepareBattleState
            return
        }

        //如果是一张NoTarget卡，则选其后不需要选择目标，显示其作用区域并等待按下应用按钮
        if (cardSelected!=null) {
            // init() runs before needInput, getApplyRegion or getRange are read, so those are
            // taken after the card's own setup.
            cardSelected!!.init ()
            if (!cardSelected!!.needInput) {
                Global.hud?.applyCardButton?.apply {
                    isVisible = true
                }

                cardSelected!!.apply {
                    // A null target asks for the whole region the card affects, and those tiles
                    // get isAttackTarget rather than inRange; keeping them in cardRange lets
                    // cancelCard and exit clear them later.
                    cardRange = getApplyRegion (null)
                    if (cardRange != null) {
                        for (m in cardRange!!) {
                            m.view?.let { (it as? FloorView)?.isAttackTarget = true }
                        }
                    }
                }
                MessageManager.showBigMessage(I18NManager.getBundle ("press_apply_card_button_msg"), 2.5f,
                    MessageManager.EMessagePosition.Top, MessageManager.EMessageType.Positive)
            } else { //需要输入的卡：显示该卡的范围
                MessageManager.showBigMessage( I18NManager.getBundle ("choose_a_tile_to_apply_the_card"), 2.5f,
                    MessageManager.EMessagePosition.Top, MessageManager.EMessageType.Positive)

                // Targeted cards only flag inRange here; attack flags are left for the card's own
                // logic.
                cardRange = cardSelected!!.getRange()
                if (cardRange != null) {
                    for (m in cardRange!!) {
                        m.view?.let { (it as? FloorView )?.inRange = true }
                    }
                }
            }
        }
    }

    /**
     * Applies the card only when it needs no input, because input cards were already applied tap
     * by tap in onButtonUp; then it disables card use and, in Quest mode only, removes the card
     * from the party before leaving.
     */
    fun applyNoTargetCardAndDone() {
        if (cardSelected!=null && !cardSelected!!.needInput) cardSelected!!.apply (null)

        val message = cardSelected?.name?:""
        MessageManager.showBigMessage(I18NManager.getCardName(message), 1.5f, MessageManager.EMessagePosition.Top)

        Global.mc.playerParty?.cardUsable = false
        cardSelected?.usable = false
        Global.hud?.useCardButton?.isVisible = false

        if (Global.gameMode == Environment.EGameMode.Quest) {
            Global.mc.playerParty?.removeCard(cardSelected)
        }

        gsm.currentState = PrepareBattleState
    }

    fun cancelCard() {
        //对于targeted牌，取消导致回到“选择一个目标”的状态
       if (cardSelected!=null) {
            // A true undo means one step was taken back, so the state stays, the apply button
            // hides and the range is redrawn; false re-inits the card and leaves. A null card
            // makes cancel do nothing.
            if (cardSelected!!.undo()) {
                Global.mc.selectedModel = null
                Global.hud?.applyCardButton?.apply {
                    isVisible = false
                }
                // All three flags are cleared because no-input cards set isAttackTarget, targeted
                // cards set inRange, and isNonAttackTarget may be set on these tiles elsewhere.
                if (cardRange != null) {
                    for (m in cardRange!!) {
                        m.view?.let { (it as? FloorView)?.isAttackTarget = false }
                        m.view?.let { (it as? FloorView)?.isNonAttackTarget = false }
                        m.view?.let { (it as? FloorView )?.inRange = false }
                    }

                }
                cardSelected?.apply {
                    //重新显示该卡的范围
                    cardRange = getRange()
                    if (cardRange != null) {
                        for (m in cardRange!!) {
                            m.view?.let { (it as? FloorView)?.inRange = true }
                        }
                    }
                }
            } else {
                cardSelected!!.init ()
                gsm.currentState = PrepareBattleState
            }
        }
    }

    override fun onInputReceived(input: GameInput): Boolean {
        super.onInputReceived (input)


        when (input) {
            GameInput.ROTATEL -> {
                // While cm is running, rotation and panning are not consumed and fall through to
                // return false.
                if (!Global.cm.cmRunning ) { //cm在运行期间旋转屏幕设计上会有问题
                    resetOnCursorUI ()
                    Global.vc.currentRoomView?.rotateScreen ()
                    // Only left rotation resets the cursor UI and re-fires the cursor callback
                    // with nulls; right rotation just rotates.
                    onCursorOnTileChanged(null, null)
                    return true
                }
            }
            GameInput.ROTATER -> {
                if (!Global.cm.cmRunning) {
                    Global.vc.currentRoomView?.rotateScreen(false)
                    return true
                }
            }
            GameInput.PAND, GameInput.PANU, GameInput.PANL, GameInput.PANR -> {
                if (!Global.cm.cmRunning) {
                    Global.vc.panDigital(input)
                    return true
                }
            }

            GameInput.CANCEL, GameInput.CANCEL_OR_MENU -> {
                cancelCard()
                return true
            }
            GameInput.MENU_PROCEED -> {
                // MENU_PROCEED acts as a press of the apply button rather than applying the card
                // directly.
                Global.hud?.applyCardButton?.apply { pressButton(true) }
                return true
            }
            else ->{

            }
        }

        return false
    }

    override fun onButtonUp(input: GameInput): Boolean {
        super.onButtonUp (input)


        // Acts only on a SELECT release that the view controller has not already handled.
        if (input== GameInput.SELECT && !Global.vc.clickProcessed) {
            cardSelected?.let { card ->
                //只有NonTarget卡可以
                if (card.needInput) {
                    // The touched tile's xx/yy become the target; a true result means the card
                    // accepted this target.
                    if (card.apply(Coord(Global.mc.touchedPos.xx, Global.mc.touchedPos.yy))) {
                        Global.mc.selectedModel = null

                        // Once the card reports done, the apply button is shown and the highlights
                        // stay as they are; otherwise the range is recomputed, since getRange may
                        // change after each accepted target.
                        if (card.isDone()) {
                            Global.hud?.applyCardButton?.apply {
                                isVisible = true
                            }
                        } else {
                            Global.hud?.applyCardButton?.apply {
                                isVisible = false
                            }
                            if (cardRange != null) {
                                for (m in cardRange!!) {
                                    m.view?.let { (it as? FloorView)?.isAttackTarget = false }
                                    m.view?.let { (it as? FloorView)?.isNonAttackTarget = false }
                                    m.view?.let { (it as? FloorView)?.inRange = false }
                                }
                            }
                            card.apply {
                                //重新显示该卡的范围
                                cardRange = getRange()
                                if (cardRange != null) {
                                    for (m in cardRange!!) {
                                        m.view?.let { (it as? FloorView)?.inRange = true }
                                    }
                                }
                            }

                        }
                    } else { //cast失败也得取消显示
                        // A rejected target still wipes and redraws the range, so stale highlights
                        // from the card's apply attempt do not remain.
                        if (cardRange != null) {
                            for (m in cardRange!!) {
                                m.view?.let { (it as? FloorView)?.isAttackTarget = false }
                                m.view?.let { (it as? FloorView)?.isNonAttackTarget = false }
                                m.view?.let { (it as? FloorView)?.inRange = false }
                            }
                        }
                        card.apply {
                            //重新显示该卡的范围
                            cardRange = getRange()
                            if (cardRange != null) {
                                for (m in cardRange!!) {
                                    m.view?.let { (it as? FloorView)?.inRange = true }
                                }
                            }
                        }
                    }
                }
            }
        } else if (input== GameInput.END) {
            // END on release triggers the apply button the same way MENU_PROCEED does on press.
            Global.hud?.applyCardButton?.apply { pressButton(true) }
        }

        // Always false, even after handling a tap.
        return false
    }

    override fun exit() {
        super.exit()
        // Buttons are hidden and flags cleared here whichever way the state is left, but
        // cardSelected is kept.
        Global.hud?.applyCardButton?.apply {
            isVisible = false
        }
        Global.hud?.cancelButton?.apply {
            isVisible = false
        }
        if (cardRange != null) {
            for (m in cardRange!!) {
                m.view?.let { (it as? FloorView)?.isAttackTarget = false }
                m.view?.let { (it as? FloorView)?.isNonAttackTarget = false }
                m.view?.let { (it as? FloorView)?.inRange = false }
            }
        }

        cardRange = null
    }



    /**
     * Read by init, which falls back to PrepareBattleState when it is null.
     */
    var cardSelected : CardGenerator.ActionCard? = null
    /**
     * Tiles currently flagged in their FloorView; every path that replaces it first clears the old
     * tiles' flags.
     */
    var cardRange : List<FloorModel>? = null
}
