package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.actors.KtxInputListener
import ktx.async.KtxAsync

/**
 * PartySelectionWindow内の「alt」ボタンのタッチリスナー
 * 
 * ユーザーが「alt」ボタンをタップすると、少し待ってから
 * PartySelectionWindowの`altParty()`メソッドを呼び出します。
 * 
 * @param actor タッチイベントを監視するUIコンポーネント（TextButton）
 * @param window altParty()を実行するPartySelectionWindowインスタンス
 */
class AltButtonTouchListener(
    private val actor: Actor,
    private val window: PartySelectionWindow
) : KtxInputListener() {
    
    /**
     * タッチダウンイベント処理
     * 
     * 処理フロー：
     * 1. altPressed フラグで重複実行を防止
     * 2. 100ms待機後、altParty()を呼び出す
     * 3. 完了後、フラグをリセットして次の操作を許可
     * 
     * @param event 入力イベント（タッチダウンイベント情報を含む）
     * @param x タッチX座標（ボタン内の相対座標）
     * @param y タッチY座標（ボタン内の相対座標）
     * @param pointer マルチタッチ時のポインターID
     * @param button マウスボタンID（左クリック=0）
     * @return true（イベント消費を示す）
     */
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        val clickedButton = actor as TextButton
        
        // 重複クリック防止：既にalt処理中でなければ実行
        if (!window.altPressed){
            // altPressedフラグをtrueに設定して重複実行を防止
            window.altPressed = true
            
            // 100ms後に非同期で実行
            KtxAsync.launch {
                // altPressed stays true through the delay and altParty, so taps during that span
                // are ignored.
                delay(100)
                window.altParty()
                // If altParty throws, this reset is skipped and later taps keep being ignored.
                window.altPressed = false           // フラグをリセットして次の操作を許可
            }
        }
        
        // True is returned even when a tap is ignored.
        return true // イベントを消費
    }
}
