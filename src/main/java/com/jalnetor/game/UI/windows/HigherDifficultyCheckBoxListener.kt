package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TooltipManager

/**
 * 高難易度開始オプションのチェックボックスタッチリスナー
 * 
 * パーティ選択ウィンドウでの高難易度開始チェックボックスの状態変更を処理します。
 * ゴールドの獲得・消費を管理し、選択状態に応じたパーティ設定の変更を行います。
 * 
 * 主な機能：
 * - 高難易度オプションの選択・解除
 * - ゴールドの獲得・消費処理
 * - チェックボックスの状態管理
 * - パーティ構成の動的変更
 * 
 * @param checkBox 対象のチェックボックス
 * @param window このリスナーを所有するPartySelectionWindow
 * @param focusCheckBox フォーカス管理用のチェックボックス
 */
class HigherDifficultyCheckBoxListener(
    private val checkBox: ControllerCheckBox, 
    private val window: PartySelectionWindow, 
    private val focusCheckBox: ControllerCheckBox
) : InputListener(){
    
    /**
     * タッチ開始時の処理
     * チェックボックスがクリックされた際に呼ばれます
     * 
     * 実行フロー（選択時）：
     * 1. ゴールドの獲得（デバッグモード以外）
     * 2. StartDifficultyパラメータの削除
     * 3. StartDifficulty/4パラメータの設定
     * 
     * 実行フロー（解除時）：
     * 1. ゴールド残高の確認
     * 2. 不足時はエラーメッセージ表示
     * 3. ゴールドの消費（デバッグモード以外）
     * 4. StartDifficultyパラメータの削除
     * 
     * @param event 入力イベント（タッチダウンイベント）
     * @param x タッチのX座標
     * @param y タッチのY座標
     * @param pointer ポインターID（マルチタッチ用）
     * @param button ボタン番号（0: 左クリック、1: 右クリック等）
     * @return 常にtrue（イベント処理完了）
     */
    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // Checking grants 50 gold and unchecking takes 50 back, so outside debug mode a check
        // followed by an uncheck leaves gold unchanged.
        if(!checkBox.boxChecked){
            // 高難易度オプションを選択する場合
            checkBox.boxChecked = !checkBox.boxChecked
            
            // 上位クラスリーダーの設定を更新
            window.upperClassLeader = checkBox.boxChecked
            
            // ゴールド獲得（デバッグモード以外）
            if(!window.debugMode){
                window.party?.addGold(50)
            }
            
            // 既存のStartDifficultyパラメータを削除
            window.party?.removeParam("StartDifficulty")
            
            // 新しいStartDifficulty/4パラメータを設定
            window.party?.setParam("StartDifficulty/4")
        } else {
            // 高難易度オプションを解除する場合
            if (!window.debugMode && (window.party?.gold ?: 0) < 50) {
                // ゴールド不足の場合：エラーメッセージを表示
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
                // On refusal the box stays checked and gold is untouched. The window is still
                // redrawn and focus restored, as on success.
                window.setPartyWindow()
                // Focus goes back to focusCheckBox so it stays on this option after the redraw.
                Global.ui_stage.setFocusedActor(focusCheckBox)
                return true
            }
            
            // チェックボックスを解除
            checkBox.boxChecked = !checkBox.boxChecked
            
            // 上位クラスリーダーの設定を更新
            window.upperClassLeader = checkBox.boxChecked
            
            // ゴールド消費（デバッグモード以外）
            if(!window.debugMode){
                // This 50 must match the amount added when checking, or toggling would create or
                // destroy gold. For example, 30 gold becomes 80 when checked and 30 again when
                // unchecked.
                window.party?.addGold(-50)
            }
            
            // StartDifficultyパラメータを削除
            window.party?.removeParam("StartDifficulty")
        }
        
        // パーティウィンドウのUIを更新
        window.setPartyWindow()
        
        // フォーカスを維持
        Global.ui_stage.setFocusedActor(focusCheckBox)
        
        // Always true. Checking has no gold condition, so only unchecking can be refused.
        return true
    }
    
    /**
     * ホバー開始時の処理
     * マウスがチェックボックスに入った際にツールチップを表示します
     * 
     * @param event 入力イベント
     * @param x ホバー開始時のX座標
     * @param y ホバー開始時のY座標
     * @param pointer ポインターID
     * @param fromActor 移動元のアクター
     */
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // 高難易度開始オプションのツールチップを表示
        TooltipManager.setTooltip(
            focusCheckBox, 
            I18NManager.getBundle("higher_difficulty_start"), 
            null, 
            I18NManager.getBundle("higher_difficulty_start_desc"), 
            200f
        )
    }
    
    /**
     * ホバー終了時の処理
     * マウスがチェックボックスから離れた際にツールチップを非表示にします
     * 
     * @param event 入力イベント
     * @param x ホバー終了時のX座標
     * @param y ホバー終了時のY座標
     * @param pointer ポインターID
     * @param toActor 移動先のアクター
     */
    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        // ツールチップを非表示
        TooltipManager.releaseTooltip()
    }
}
