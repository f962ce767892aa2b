/*
 * Builds the end-of-run screen that reports soul score toward the next unlock, and returns to the
 * main menu when its one button is pressed. The constructor takes over input, lays out a label and
 * the button, calls progress on the party before reading the scores, then registers focus.
 */
package com.jalnetor.game.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager

class UnlockScreen : BaseMenuScreen() {
  val button: TextButton
  init {
    // The stage becomes both the global UI stage and the input processor, so the button receives
    // touches.
    InputManager.inGame = false
    Global.ui_stage = stage!!
    Gdx.input.inputProcessor = stage

    val table = Table()
    stage!!.addActor(table)
    table.setFillParent(true)

    setButtonInfos()
    table.addActor(buttonInfoTable)

    button = TextButton(I18NManager.getBundle("accept"), Global.assets.uiSkin)
    val total = Label(I18NManager.getBundle("no_unlock"), Global.assets.uiSkin, "large", Color.WHITE)
    // Touches on the text go to the button itself rather than stopping at the label.
    button.label.touchable = Touchable.disabled
    button.addListener(object : ClickListener() {
      // Switches screens on touch down rather than on a full click, and returning true claims the
      // touch.
      override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        Global.game.screen = MenuScreen()
        return true
      }
    })

    table.add(total).row()
    table.add(button).uniform().space(10f)

    val playerParty = Global.mc.playerParty
    // Read before progress runs, and 0 when there is no party.
    val gainedScore = playerParty?.soulCollectedDuringRun ?: 0
    if (playerParty != null)
      Global.mpm?.progress(playerParty)

    if (Global.mpm?.isUnlockedAll == true) {
      total.setText(I18NManager.getBundle("no_unlock"))
    } else {
      val unlockScore = Global.mpm?.unlockScore ?: 0
      val totalScore = Global.mpm?.totalSoulScore ?: 0
      // With an unlock score of 500 and a total of 320, this shows 320/500 and 180 needed.
      total.setText("${I18NManager.getBundle("soul_earned")}: $gainedScore\n${I18NManager.getBundle("total_soul")}: $totalScore/$unlockScore\n${I18NManager.getBundle("soul_needed")}: ${unlockScore - totalScore}")
    }

    setFocusableActors()
  }

  /**
   * Adds the button to the focus list and makes it the first focused actor.
   */
  override fun setFocusableActors() {
    super.setFocusableActors()

    stage!!.addFocusableActor(button)
    firstFocusableActor = button
  }
}
