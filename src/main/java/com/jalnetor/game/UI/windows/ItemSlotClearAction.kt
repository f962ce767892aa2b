package com.jalnetor.game.UI.windows

import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.items.ItemModel

/**
 * アイテムスロットをクリアするアクション
 * 
 * 装備アイテムスロットからアイテムを取り外し、ゴールドを返却する処理を行います。
 * デバッグモード以外では適切な金額のゴールドが返却されます。
 * 
 * 主な機能：
 * - アイテムスロットのクリア
 * - スロットプレゼンターの状態リセット
 * - ゴールド返却処理
 * - デバッグモードではゴールドを返却しない
 * 
 * @param invenSlot クリア対象のインベントリスロット
 * @param slotPresenter スロットの表示を更新するプレゼンター
 * @param window 親ウィンドウ（ゴールド管理とデバッグモード確認用）
 * @param item 取り外されるアイテム（ゴールド計算用）
 */
class ItemSlotClearAction(private val invenSlot: Slot, private val slotPresenter: SlotPresenter, private val window: PartySelectionWindow, private val item: ItemModel?) : ()->Unit {
    
    /**
     * アイテムスロットのクリア処理を実行
     * 
     * 実行フロー：
     * 1. インベントリスロットからアイテムを削除
     * 2. スロットプレゼンターの状態を未設定に変更
     * 3. ゴールド返却処理（デバッグモード以外）
     * 4. アイテムの種類に応じた適切な金額の計算
     * 5. ウィンドウのリソース表示を更新
     */
    override fun invoke() {
        // インベントリスロットからアイテムを削除
        invenSlot.clearItem()
        
        // スロットプレゼンターの状態をクリア
        slotPresenter.slot = null
        
        // 使った金額を返す（デバッグモード以外）
        if(!window.debugMode){
            // アイテムの種類に応じて返却金額を決定
            val ghold = if(item != null && Windows.startItemSelectionWindow.itemNames.any {it.startsWith(item.name)}) 50 
                       else 
                       100
            // The refund is 50 when some itemNames entry starts with item.name and 100 otherwise;
            // a null item also gets 100. In debug mode nothing is refunded, though the slot is
            // still cleared.
            window.party?.addGold(ghold)
        }
        
        // ウィンドウのリソース表示を更新
        window.updateResources()
    }
}
