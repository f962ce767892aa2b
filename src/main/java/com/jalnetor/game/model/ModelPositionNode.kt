/*
 * A ModelNode that also carries a lateinit pos, which must be assigned before it is read.
 */
package com.jalnetor.game.model

// node holding a position
class ModelPositionNode: ModelNode {
	lateinit var pos: ModelPosition

	constructor(pos: ModelPosition, model: Model, parentNode: ModelNode? = null, distance: Int = 0): this() {
		this.pos = pos
		this.model = model
		this.parent = parentNode
		this.distance = distance
	}

	constructor(): super()

}
