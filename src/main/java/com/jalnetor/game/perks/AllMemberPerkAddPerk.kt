/*
 * Gives each member that passes condition a freshly generated copy of the perk named by perkName.
 * It also gives the holder a larger, faster-spinning aura whose colour is taken from that perk's
 * own effect.
 */
package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.UnitModel

class AllMemberPerkAddPerk(
    name: String,
    applyToSelf: Boolean,
    val perkName: String,
    var condition: ((member: UnitModel) -> Boolean) = {true},
): AllMemberPerk(applyToSelf) {

    init {
        this.name = name

        //derive the aura from the applied perk
        PerkGenerator.createPerk(perkName).let { perk ->
            //add glowing aura effect
            bottomEffectInfo = BottomEffectModel.BottomEffectInfo().apply {
                vuName = "aura0"
                rotate = true
                // Example: a granted perk with scale 1 and rotSpeed 22, or one with no effect
                // info, gives scale 1.2 and rotSpeed 33.
                scale = (perk?.bottomEffectInfo?.scale ?: 1f) * 1.2f
                rotSpeed = (perk?.bottomEffectInfo?.rotSpeed ?: 22f) * 1.5f
                sineScaling = true
                color = perk?.bottomEffectInfo?.color ?: Color(1f, 1f, 1f, 1f)
            }
        }
    }

    override fun apply(member: UnitModel?) {
        super.apply(member)

        //condition
        if (member != null && condition(member)) {
            // Each member gets a new instance because a perk holds one modelAttached; a null from
            // createPerk adds nothing.
            PerkGenerator.createPerk(perkName)?.let { addMemberPerk(member, it) }
        }
    }
}
