/*
 * Gives each member that passes condition its own StatAddPerk built from statInfos and the
 * optional member effect. The holder's aura is derived from a sample StatAddPerk, scaled up the
 * same way as in the named-perk variant.
 */
package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.UnitModel

class AllMemberStatAddPerk(
    name: String,
    val statInfos: Array<StatAddPerk.StatPerkInfo>,
    var condition: ((member: UnitModel) -> Boolean) = {true},
    bottomEffectInfo: BottomEffectModel.BottomEffectInfo? = null,
    subPerkName: String? = null,
): AllMemberPerk() {
    // This effect is shown under members; the holder's own effect is replaced in init.
    var memberBottomEffectInfo: BottomEffectModel.BottomEffectInfo? = bottomEffectInfo
    // When no name is passed, this defaults to name plus "SubPerk".
    var subPerkName: String = subPerkName?:(name+"SubPerk")

    init {
        this.name = name

        //derive the aura from the member perk
        StatAddPerk(this.name + "SubPerk", statInfos, bottomEffectInfo).let {perk ->

            //add glowing aura effect
            this.bottomEffectInfo = BottomEffectModel.BottomEffectInfo().apply {
                vuName = "aura0"
                rotate = true
                // Fallbacks apply when the sample perk has no effect info, giving scale 1.2,
                // rotSpeed 33 and white.
                scale = (perk?.bottomEffectInfo?.scale?:1f) * 1.2f
                rotSpeed = (perk?.bottomEffectInfo?.rotSpeed?:22f) * 1.5f
                sineScaling = true
                color = perk?.bottomEffectInfo?.color ?: Color.WHITE
            }
        }

    }

    override fun apply(member: UnitModel?) {
        //condition
        if (member != null && condition(member)) {
            // Each call builds a new StatAddPerk, so members never share one instance.
            addMemberPerk(member, StatAddPerk(subPerkName, statInfos, memberBottomEffectInfo))
        }
    }
}
