/*
 * Three-page tip about units that have a primary perk. The first page marks every matching unit.
 * The later pages use touch-only wording when no controller is in use and the HUD is touch only.
 * isCompleted is set once the last page is shown.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.UnitModel

class SpecialEnemyTipEntry() :
        UnitTipEntry("SpecialEnemy", null){

    override fun checkUnit(unit: UnitModel?): Boolean {
        return unit?.primaryPerk != null
    }

    override var stopBetweenModels = false

    override suspend fun run(){
        setTitleBundle("tip_SpecialEnemy_title")

        setTextBundle("tip_SpecialEnemy_text0")

        markUnits()
        waitUntilContinue()

        // This condition is checked again before the third page, so both later pages switch
        // between wordings together.
        if (!ViewController.useController && Global.isTouchOnlyHUD()) {
            setTextBundle("tip_SpecialEnemy_text1_t")
        } else {
            setTextBundle("tip_SpecialEnemy_text1")
        }

        waitUntilContinue()

        if (!ViewController.useController && Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tip_${keyword}_text2_t"))
        } else {
            // If no key name exists for GameInput.INFO, an empty string is passed into the bundle
            // text.
            val keyName = Global.assets.getKeyName(GameInput.INFO) ?: ""
            setText(I18NManager.getBundle("tip_${keyword}_text2", keyName))
        }

        isCompleted = true

    }

}
