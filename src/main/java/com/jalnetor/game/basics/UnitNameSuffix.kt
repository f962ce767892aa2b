/*
 * Appends a space to the result of `parseUnitNames` for a given name.
 */
package com.jalnetor.game.basics

internal object UnitNameSuffix : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence {
        return name.parseUnitNames() + " "
    }
}
