/*
 * Damage-over-time status effect. At each turn end it queues a CStatChange built from info against
 * the attached unit, credited to the caster. At turn start, standing on water terrain or being in
 * a rainy room cuts the remaining duration once. On attach it plays a poison effect and tints the
 * model green, and on detach it resets the tint. getValue estimates how much stat change is still
 * to come.
 */
package com.jalnetor.game.perks.statusEffects

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.StatChangeComputer
import kotlin.math.max

class Poisoned(var info: StatChangeInfo?, duration: Int = 3) : Perk() {
    override var name = "Poisoned"
    override var iconName = "poisoned"
    override var removeAfterBattle = true
    override var perkType: EPerkType = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Poisoned

    /**
     * This flag keeps the halving to a single time per poisoning.
     */
    var halved = false

    init {
        this.duration = duration
    }

    override fun turnInitAction() {
        super.turnInitAction()
        val floor:FloorModel? = modelAttached?.floor()
        val permeableTerrain = floor?.waterTerrain
        // Standing in water or being in the rain halves the remaining duration once
        val isRaining = permeableTerrain is WaterTerrain || (Global.mc.currentRoom?.climate?: null) == Room.EClimate.Rain
        if(isRaining && !halved){
            // Worked values: duration 3 becomes 1, and duration 1 stays 1 because of max, so the
            // poison is never cut to zero here.
            duration = max(1, duration/2)
            halved = true
            modelAttached?.showMessage(I18NManager.getBundle("poison_duration_reduced_msg"))
        }
    }

    override fun turnEndAction() {
        super.turnEndAction()
        val model = modelAttached
        if (model != null) {
            (model as? UnitModel)?.let { unit ->
                info?.let {
                    Global.cm.commandQueue.add(
                        CStatChange(model, caster, it)
                    )
                }
            }
        }
    }

    fun getAmount(): Int {
        return info?.let {
            // This returns 0 when info is null.
            StatChangeComputer.getMinAmount(modelAttached as? UnitModel, caster, it)
        } ?: 0
    }

    fun getValue(): Int {
        // Worked value: an amount of 4, a duration of 3 and 1 turn since attach give 4*(3-1)=8.
        return getAmount() * (duration - turnAfterAttached)
    }

    override fun phaseInitAction() {
        (modelAttached as? UnitModel)?.let { unitModel ->

        }
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)
        // The effect and tint apply only if attaching actually bound this model.
        if (model == modelAttached) {
            model.apply {
                Global.cm.addDerivedCommand(CShowEffect("poison_hit", model, null, Vector3(0f, 0f, 15f), 0f).apply { soundName = "splatter.wav"; setLight(80f, "G") })
                color = Color(0.3f,1f,0.5f,1f)
            }
        }
    }

    override fun onDettached(attached: Model?) {
        // The tint is set back to opaque white, whatever color the model had before.
        attached?.color = Color(1f,1f,1f,1f)
        super.onDettached(attached)
    }
}
