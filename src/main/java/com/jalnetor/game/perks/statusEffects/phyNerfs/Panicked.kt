/*
 * Puts a unit in a scared state. It plays a sound, adds the Panicked restriction and shows an
 * effect above the unit. Healing removes it through onHit. The isAttached flag makes the cleanup
 * in onDettached run at most once per attachment and skips it entirely when the attach was
 * refused.
 */
package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat

/**
 * duration defaults to 2 and is copied into the base field in init.
 */
class Panicked(duration:Int = 2) : Perk() {
    override var name: String = "Panicked"
    override var iconName: String = "scared"

    override var removeAfterBattle: Boolean = true

    override var perkType: EPerkType = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Scared

    init {
        showRemovedMessage = true
        this.duration = duration
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)
        val attachedModel = model as? UnitModel
        // Example: attaching to a unit with HP 0 skips the sound, restriction and effect.
        // isAttached is cleared first so the guarded onDettached does no cleanup if dettach
        // reaches it.
        if (attachedModel == null || attachedModel.get(EStat.HP) <= 0) {
            isAttached = false
            this.dettach()
            return
        }
        SoundManager.playSoundRandomPitch("dark_magic.wav")
        attachedModel.restrict(UnitModel.ERestrictType.Panicked)
        Global.cm.runCommands(CShowEffect(
            "scared_effect",
            attachedModel,
            this,
            Vector3(0f, 0f, 32f),
            -1f,
            false
        ).apply {
            onTop = true
        })
        // Set only once the restriction is in place, which arms the cleanup in onDettached.
        isAttached = true
    }

    override fun onHit(
        caster: Model?,
        target: Model?,
        floor: FloorModel,
        info: StatChangeInfo,
        forInform: Boolean,
        targetData: TargetData?
    ) {
        super.onHit(caster, target, floor, info, forInform, targetData)
        // Any healing ends the panic
        if (info.statChangeType == EStatChangeType.Healing) {
            dettach()
        }
    }
    /**
     * Starts true at construction. If onDettached runs before onAttached, it still tries to remove
     * the restriction.
     */
    var isAttached = true
    override fun onDettached(attached: Model?) {
        if (isAttached) {
            val attachedModel = this.modelAttached as? UnitModel
            attachedModel?.removeRestriction(UnitModel.ERestrictType.Panicked)
            isAttached = false
            super.onDettached(attached)
        }

    }
}
