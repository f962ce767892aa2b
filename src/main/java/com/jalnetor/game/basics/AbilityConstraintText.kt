/*
 * Renders an ability constraint as text by delegating to its toString, for use as a list join
 * transform.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.model.UnitModel

object AbilityConstraintText : (UnitModel.UnitTemplate.AbilityConstraint) -> CharSequence {

    override fun invoke(constraint: UnitModel.UnitTemplate.AbilityConstraint) = constraint.toString()
}
