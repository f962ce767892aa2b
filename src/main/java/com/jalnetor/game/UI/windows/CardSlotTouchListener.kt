package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import kotlin.jvm.internal.Ref

/**
 * カードスロットのタッチリスナー
 * 
 * パーティのカードスロットに対するクリック処理を実行します。
 * カードの設定・解除、ホバー時のツールチップ表示を処理します。
 * 
 * 主な機能：
 * - カードスロットのクリック処理
 * - カードの設定・削除處理
 * - カード削除時のゴールドの返却
 * - ホバー時のツールチップ表示
 * - デバッグモードではゴールドを返却しない
 * 
 * @param thisActor このリスナーが登録されているアクター
 * @param soundPlayed サウンド再生フラグ
 * @param window このリスナーを所有するPartySelectionWindow
 * @param slotIndex 処理対象のスロットインデックス
 * @param slotPresenter スロットプレゼンター（UI更新用）
 * @param enterSlotIndex ホバー処理用のスロットインデックス
 * @param presenter ホバー処理用のプレゼンター
 */
class CardSlotTouchListener(private val thisActor: Ref.ObjectRef<Actor>, private val soundPlayed: Ref.BooleanRef, private val window: PartySelectionWindow, private val slotIndex: Int, private val slotPresenter: SlotPresenter, private val enterSlotIndex: Int, private val presenter: SlotPresenter) : InputListener(){
    
    /**
     * タッチ開始時の処理
     * カードスロットがクリックされた際に呼ばれます
     * 
     * 実行フロー：
     * 1. アクターの可視性チェック
     * 2. クリック音の再生
     * 3. カスタムパーティ編集中のスロットクリック処理
     * 4. カードが設定済みの場合はカードを削除
     * 5. ゴールド返却の處理
     * 6. カードが未設定の場合は選択ウィンドウを開く
     * 7. それ以外ではカード情報確認UI表示
     * 
     * @param event 入力イベント（タッチダウンイベント）
     * @param x タッチのX座標
     * @param y タッチのY座標
     * @param pointer ポインターID（マルチタッチ用）
     * @param button ボタン番号（0: 左クリック、1: 右クリック等）
     * @return アクターが可視の場合はtrue、不可視の場合はfalse
     */
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // An invisible slot returns false without playing a sound, so the touch is left unhandled.
        if(thisActor.element.isVisible){
            // クリック音の再生
            SoundManager.playSound("button_click2.wav")
            // soundPlayed is a shared Ref, so clearing it is seen by every holder of the same
            // reference.
            soundPlayed.element = false
            
            // getOrNull yields null for an index past the end of the slot list or for a null
            // party, and then nothing below acts on the click.
            val cardSlot = window.party?.cardSlots?.getOrNull(slotIndex)
            
            // カードスロットがクリックされた際の吹き出し表示、設定ウィンドウ表示
            if (window.party?.isUnlocked() == true && window.customParty) {
                if (cardSlot != null) {
                    // The card is kept in a local so dealAction still has its name for the refund
                    // after cardSlot.card is set to null.
                    val card = cardSlot.card
                    if(card != null){
                        // カードが設定済みの場合 → カードを削除
                        val dealAction: () -> Unit = {
                            // スロットから削除
                            cardSlot.card = null
                            slotPresenter.slot = null
                            
                            // 使用金額を返却（デバッグモード以外）
                            if(!window.debugMode){
                                // 高級カードかどうかを判定
                                val goldNeeded = if(Windows.startCardSelectionWindow.expensiveCardNames.any { it == card.name }) 75 else 50
                                // The refund is 75 when the name is in expensiveCardNames and 50
                                // otherwise.
                                window.party?.addGold(goldNeeded)
                            }
                            window.updateResources()
                        }
                        
                        // On a touch-only HUD, removal waits for the tooltip's remove button;
                        // otherwise a click removes the card at once.
                        if(Global.isTouchOnlyHUD()) {
                            // タッチデバイス → 確認ツールチップを表示
                            Windows.tooltipWindow.open(
                                I18NManager.getCardName(card.name), 
                                null, 
                                I18NManager.getCardDesc(card.name), 
                                true, 
                                bundle("remove"), 
                                dealAction
                            )
                        } else {
                            // タッチ専用HUD以外 → 直接削除処理を実行
                            dealAction()
                        }
                    } else {
                        // カードが未設定の場合 → カード選択ウィンドウを開く
                        Windows.startCardSelectionWindow.party = window.party
                        // Party and slot are set before open, so the window opens already bound to
                        // this party and this slot.
                        Windows.startCardSelectionWindow.cardSlot = cardSlot
                        Windows.startCardSelectionWindow.open()
                    }
                }
            } else {
                // 編集できない場合 → 現在設定されているカード情報を確認用に表示
                if(Global.isTouchOnlyHUD()){
                    // No tooltip is shown for an empty or missing slot.
                    val card = cardSlot?.card
                    if (card != null) {
                        Windows.tooltipWindow.open(
                            I18NManager.getCardName(card.name), 
                            null, 
                            I18NManager.getCardDesc(card.name)
                        )
                    }
                }
            }
            
            return true
        }
        return false
    }
    
    /**
     * ホバー終了時の処理
     * マウスがスロットから離れた際にツールチップを非表示にします
     * 
     * @param event 入力イベント
     * @param x ホバー終了時のX座標
     * @param y ホバー終了時のY座標
     * @param pointer ポインターID
     * @param toActor 移動先のアクター
     */
    override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        // ツールチップを非表示
        TooltipManager.releaseTooltip()
    }
    
    /**
     * ホバー開始時の処理
     * マウスがスロットに入った際にツールチップを表示します
     * 
     * @param event 入力イベント
     * @param x ホバー開始時のX座標
     * @param y ホバー開始時のY座標
     * @param pointer ポインターID
     * @param fromActor 移動元のアクター
     */
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // Hover uses enterSlotIndex rather than slotIndex, so the tooltip follows that index.
        val cardSlot = window.party?.cardSlots?.getOrNull(enterSlotIndex)
        val card = cardSlot?.card
        
        // カード情報が存在する場合はツールチップを表示
        if (card != null) {
            TooltipManager.setTooltip(
                presenter, 
                I18NManager.getCardName(card.name), 
                null, 
                I18NManager.getCardDesc(card.name)
            )
        }
    }
}
