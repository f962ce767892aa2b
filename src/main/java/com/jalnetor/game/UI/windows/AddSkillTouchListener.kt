package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import ktx.actors.KtxInputListener

/**
 * スキル追加用のタッチリスナー
 * 
 * パーティのリーダースキルを扱うボタンのクリックを処理します。
 * LeaderSkillInfoWindowに現在のパーティを渡して開きます。
 * 
 * 主な機能：
 * - リーダースキル情報ウィンドウの表示
 * 
 * @param actor タッチイベントのターゲットアクター
 * @param window このリスナーを所有するPartySelectionWindow
 */
class AddSkillTouchListener(private val actor: Actor, private val window: PartySelectionWindow) : KtxInputListener() {
    
    /**
     * タッチ開始時の処理
     * スキル追加ボタンがクリックされた際に呼ばれます
     * 
     * 実行フロー：
     * 1. LeaderSkillInfoWindowに現在のパーティを設定
     * 2. リーダースキル情報ウィンドウを開く
     * 
     * @param event 入力イベント（タッチダウンイベント）
     * @param x タッチのX座標
     * @param y タッチのY座標
     * @param pointer ポインターID（マルチタッチ用）
     * @param button ボタン番号（0: 左クリック、1: 右クリック等）
     * @return true（イベントを消費済みとしてマーク）
     */
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // The cast throws ClassCastException unless the actor is a TextButton, so the failure
        // happens before the window is opened.
        val button0 = actor as TextButton
        
        // LeaderSkillInfoWindowに現在のパーティを設定
        Windows.leaderSkillInfoWindow.setParty(window.party)
        
        // リーダースキル情報ウィンドウを開く
        Windows.leaderSkillInfoWindow.open()
        
        // Returning true makes the stage send this pointer's later touchUp and drag events to this
        // listener.
        return true
    }
}
