package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.view.UnitView

/**
 * Stuns a unit. On attach it bars blocking, avoiding and acting, shows a stun effect, and pauses
 * the unit's view after saving its old pause state. undoAttach and onDettached lift all three
 * restrictions and restore that saved state.
 */
class Stunned : Perk() {

    override var name: String = "Stunned"
    override var iconName: String = "stunned"
    /**
     * Nullable because the safe cast gives null when the view is not a UnitView. On removal, null
     * restores as false.
     */
    var pauseBefore : Boolean? = false
    override var removeAfterBattle: Boolean = true

    override var perkType: EPerkType = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Nerf
    init {
        duration = 2
    }
    override fun onAttached(model: Model) {
        super.onAttached(model)
        val effectedModel = modelAttached as? UnitModel
        // Inside apply, this is the UnitModel. That is why the effect's owner is written as
        // this@Stunned.
        effectedModel?.apply {
            restrict(UnitModel.ERestrictType.CannotBlock)
            restrict(UnitModel.ERestrictType.CannotAvoid)
            restrict(UnitModel.ERestrictType.CannotAct)
            Global.cm.runCommands(CShowEffect(
                "stunn_effect",
                this,
                this@Stunned,
                Vector3(0f, 0f, 32f),
                -1f,
                false
            ))
            // Remember the view's pause state so it can be restored on removal
            pauseBefore = (this.view as? UnitView)?.pause
            ((this.view as? UnitView))?.pause = true
        }
    }

    /**
     * Same order of removals as onDettached, ending with the pause restore before the base call.
     */
    override fun undoAttach() {
        val effectedModel = modelAttached as? UnitModel
        effectedModel?.apply {
            removeRestriction(UnitModel.ERestrictType.CannotAvoid)
            removeRestriction(UnitModel.ERestrictType.CannotBlock)
            removeRestriction(UnitModel.ERestrictType.CannotAct)
            ((this.view as? UnitView))?.pause = pauseBefore ?: false
        }
        super.undoAttach()
    }

    override fun onDettached(attached: Model?) {
        val effectedModel = modelAttached as? UnitModel
        effectedModel?.apply {
            removeRestriction(UnitModel.ERestrictType.CannotAvoid)
            removeRestriction(UnitModel.ERestrictType.CannotBlock)
            removeRestriction(UnitModel.ERestrictType.CannotAct)
            ((this.view as? UnitView))?.pause = pauseBefore ?: false
        }
        super.onDettached(attached)
    }
    var apBefore = 0
    var maxAPBefore = 0
}
