/*
 * Adds elemental damage of one randomly picked type, leaving the amount to
 * addElementalDamageForItemLevel, which receives the item level.
 */
package com.jalnetor.game.model.items

import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.basics.pick

class ItemModelAddMagicProperty41(
    private val itemLevel: Int,
    private val model: ItemModel
) : () -> Unit {
    override fun invoke() {
        // Levels below 3 pick from five types without Ice, while level 3 and above pick from six,
        // so Ice first appears at level 3.
        if (itemLevel < 3) {
            //if low rank, only elemental damage other then ice
            model.addElementalDamageForItemLevel(
                pick(
                    arrayOf(
                        EDmgType.Fire,
                        EDmgType.Lightning,
                        EDmgType.Blight,
                        EDmgType.Holy,
                        EDmgType.Dark
                    )
                ), itemLevel
            )
        } else {
            //if higher tier, all elemental damage
            model.addElementalDamageForItemLevel(
                pick(
                    arrayOf(
                        EDmgType.Fire,
                        EDmgType.Ice,
                        EDmgType.Lightning,
                        EDmgType.Blight,
                        EDmgType.Holy,
                        EDmgType.Dark
                    )
                ), itemLevel
            )
        }
    }
}
