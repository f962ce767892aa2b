/*
 * Container for a mutable list of UnitModel entries named deadMembers.
 */
package com.jalnetor.game.model

class Outside {
	var deadMembers: ArrayList<UnitModel> = ArrayList()
}
