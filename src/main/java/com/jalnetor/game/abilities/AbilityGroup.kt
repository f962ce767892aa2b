/*
 * Acts as a menu element that is not a leaf, keeping its child menu elements in a mutable list
 * that starts empty.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.UI.IMenuElement

class AbilityGroup : IMenuElement {
	override var name: String
		get() {
			TODO("not implemented")
		}
		set(value) {}
	override var contents: ArrayList<IMenuElement> = ArrayList<IMenuElement>()
	override var isLeaf: Boolean = false
	override var shortName: String
		get() {
			TODO("not implemented")
		}
		set(value) {}

}
