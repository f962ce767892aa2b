/*
 * A gear-swap ability usable while preparing for battle. Its availability check adds one rule to
 * the base checks: the owner must have an alternate weapon assigned.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.UnitModel

object SwapGears : Ability("swap_gears") {
    init {
        info.usableOnPrepareBattle = true
    }

    override fun isAvailable(
        owner: UnitModel?,
        skipAP: Boolean,
        skipMana: Boolean,
        skipCoolingTime: Boolean,
        skipCharge: Boolean,
        skipArrow: Boolean,
        showMessage: Boolean,
        skipRestriction: Boolean,
        ignoreMetaState: Boolean
    ): Boolean {
        // If the base checks fail, false is returned without the alternate-weapon check or its
        // message.
        if (super.isAvailable(
                owner,
                skipAP,
                skipMana,
                skipCoolingTime,
                skipCharge,
                skipArrow,
                showMessage,
                skipRestriction,
                ignoreMetaState
            )
        ) {
            // Elvis binds tighter than ==, so this is true only when neither the alternate main
            // slot nor the alternate off slot holds an item. Either one alone passes, and so does
            // a null owner's chain only if both resolve to null.
            if (owner?.inventory?.altMain?.itemModel ?: owner?.inventory?.altOff?.itemModel == null) {
                // The big message appears only when the caller asks for messages.
                if (showMessage) {
                    MessageManager.showBigMessage(bundle("no_alt_weapon_assigned_message"))
                }

                return false
            }

            return true
        } else {
            return false
        }
    }
}
