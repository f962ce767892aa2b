/*
 * Counts down a model's remaining turns and expires it once they run out. A countdown label is
 * kept on the item or unit view on attach and at each turn start. When detached after expiry, a
 * live unit is either killed or restored through a Subtitute perk, and its perks are nullified.
 * Any other model may play a cast effect and is removed from its room.
 */
package com.jalnetor.game.perks

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.passivePerk.Subtitute
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.ItemView
import com.jalnetor.game.view.UnitView

class TimeLimit(limit: Int = 2) : Perk() {
  override var name = "TimeLimit"
  var showEffect = false
  override var perkType = EPerkType.Trait

  /**
   * The constructor's limit becomes the perk's duration, so TimeLimit(3) counts down from 3.
   */
  init {
    duration = limit
  }

  /**
   * Shows one more than onAttached and turnInitAction do: with duration 2 and turnAfterAttached 0
   * it writes "3" where they write "2".
   */
  fun setInitString(view: ActorView) {
    if (view is ItemView){
      view.timeLimitString = (duration - turnAfterAttached + 1).toString()
    }

    if (view is UnitView){
      view.timeLimitString = (duration - turnAfterAttached + 1).toString()
    }
  }
  override fun onAttached(model: Model) {
    super.onAttached(model)
    if (model.view is ItemView) (model.view as ItemView)
        .timeLimitString = (duration - turnAfterAttached).toString()
    if (model.view is UnitView) (model.view as UnitView)
      .timeLimitString = (duration - turnAfterAttached).toString()
  }
  override fun turnInitAction() {
    super.turnInitAction()
    if (modelAttached?.view is ItemView) (modelAttached?.view as ItemView)
        .timeLimitString = (duration - turnAfterAttached).toString()
    if (modelAttached?.view is UnitView) (modelAttached?.view as UnitView)
      .timeLimitString = (duration - turnAfterAttached).toString()
  }

  override fun onDettached(attached: Model?) {
    super.onDettached(attached)
    val actualModel = modelAttached
    // Expiry happens only once turnAfterAttached passes duration, e.g. 3 > 2; earlier calls run
    // only the base detach.
    if (turnAfterAttached > duration) {
      if (actualModel is UnitModel) {
        if (actualModel.view is UnitView) (actualModel.view as UnitView).timeLimitString = null
        if (actualModel.state == EUnitState.DEAD) {
          dettach(false)
        } else {
          // A Subtitute with setRelativeHP on the attached model restores that model's original
          // instead of killing the unit. Either way the unit's perks are then nullified.
          val s = attached?.findPerk { it is Subtitute } as? Subtitute
          if (s != null && s.setRelativeHP) {
            (attached as? UnitModel)?.apply { restoreOriginal(true) }
          } else actualModel.kill()
          actualModel.nullifyPerks()
        }
      } else if (actualModel != null) {
        // The cast effect plays only when the model is still in a room and showEffect is set.
        if (actualModel.onRoom && showEffect)
          Global.cm.runCommands(
            CShowEffect("cast_effect", actualModel, null, Vector3(0f, 0f, 0f)).apply {
              setLight(75f, "B")
              soundName = "cast_magic.wav"
            })
        if (actualModel.view is ItemView) (actualModel.view as ItemView).timeLimitString = null
        // Removes the item from its room, then syncs its view to match.
        actualModel.removeFromRoom()
        actualModel.matchView()
      }
      dettach(false)
    }
  }
}
