package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import ktx.actors.KtxInputListener

/**
 * 新しいパーティメンバーを追加するためのタッチリスナー
 * 
 * パーティ選択ウィンドウで「メンバー追加」ボタンがタッチされた際に、
 * ゴールドを消費して新しいユニットをパーティに追加する處理を担当します。
 * 
 * 主な機能：
 * - ゴールドの消費（50ゴールド）
 * - 新しいユニットの生成と追加
 * - 雇用可能数の確認
 * - デバッグモードではゴールドを消費しない
 * 
 * @param actor タッチイベントのターゲットアクター
 * @param window このリスナーを所有するPartySelectionWindow
 */
class AddMemberTouchListener(private val actor: Actor, private val window: PartySelectionWindow) : KtxInputListener() {
    
    /**
     * タッチ開始時の處理
     * メンバー追加ボタンがクリックされた際に呼ばれます
     * 
     * 實行フロー：
     * 1. 雇用可能数の確認
     * 2. ゴールド残高の確認（デバッグモード以外）
     * 3. ゴールドの消費（デバッグモード以外）
     * 4. 新しいユニット（見習い戦士）の生成
     * 5. パーティへの追加とUI更新
     * 6. 不足時はエラーメッセージの表示
     * 
     * @param event 入力イベント（タッチダウンイベント）
     * @param x タッチのX座標
     * @param y タッチのY座標
     * @param pointer ポインターID（マルチタッチ用）
     * @param button ボタン番号（0: 左クリック、1: 右クリック等）
     * @return true（イベントを消費済みとしてマーク）
     */
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // The cast throws ClassCastException unless the actor is a TextButton, and it does so
        // before any gold or party change.
        val button0 = actor as TextButton
        
        // 現在のメンバー数を参照（値は使われない）
        if (window.party?.members != null) {
            window.party?.members!!.size
        }
        
        // && binds tighter than ||, so debug mode skips only the gold test. A null party or a
        // failed hire check still blocks the hire, and both show the gold message.
        if (window.party == null || window.party?.hasEnoughHire() == false || (window.party?.gold ?: 0) < 50 && !window.debugMode) {
            // リソース不足の場合：エラーメッセージを表示
            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
            return true
        }
        
        // ゴールド消費（デバッグモードでは無料）
        if (!window.debugMode) {
            // This must stay equal to the 50 in the check above so gold never goes negative; for
            // example, 50 gold becomes 0.
            window.party?.addGold(-50)
        }
        
        // 新しいユニットをパーティに追加
        window.party?.addMember(UnitGenerator.createUnit("Human/NoviceWarrior/1/Male"))
        
        // パーティ選択ウィンドウのUIを更新（新メンバーを表示）
        window.setPartyWindow()
        
        return true
    }
}
