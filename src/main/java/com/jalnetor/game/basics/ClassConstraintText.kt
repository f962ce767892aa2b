/*
 * Formats a class constraint as its class name and minimum level joined by a colon, so a minimum
 * level of 5 ends in ":5".
 */
package com.jalnetor.game.basics

import com.jalnetor.game.model.UnitModel

object ClassConstraintText : (UnitModel.UnitTemplate.ClassConstraint) -> CharSequence {

    override fun invoke(constraint: UnitModel.UnitTemplate.ClassConstraint) = "${constraint.className}:${constraint.minLevel}"
}
