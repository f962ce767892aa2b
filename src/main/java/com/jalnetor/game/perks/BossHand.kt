/*
 * When one boss hand dies while the other is already dead, the head's BossHead perk is told to
 * transform.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.model.UnitModel

class BossHand : Perk() {
    override var name = "BossHand"
    override var perkType = EPerkType.Trait
    /**
     * head, lhand and rhand are assigned from outside; while they are null, the death checks do
     * nothing.
     */
    var head: UnitModel? = null
    var lhand: UnitModel? = null
    var rhand: UnitModel? = null

    override fun onDead() {
        super.onDead()

        if (modelAttached == lhand && rhand?.isDead == true) {
            (head?.findPerk { it.name == "BossHead" })
                    ?.let { (it as? BossHead)?.let { it.transform() } }
            // Returning here stops the second check from calling transform again when both hands
            // are the same unit.
            return
        }
        if (modelAttached == rhand && lhand?.isDead == true) {
            (head?.findPerk { it.name == "BossHead" })
                    ?.let { (it as? BossHead)?.let { it.transform() } }
        }
    }
}
