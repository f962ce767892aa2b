/*
 * Search node that ties a Model to the node it was reached from, with a step distance.
 */
package com.jalnetor.game.model

open class ModelNode {
	lateinit internal var model: Model

	internal var isTarget: Boolean = false

	internal var weight: Float = 0F

	internal var parent: ModelNode? = null

	internal var distance: Int = 0

	constructor()

	constructor(model: Model, parentNode: ModelNode? = null, distance: Int = 0) {
		this.model = model
		this.parent = parentNode
		this.distance = distance
	}

	fun initialize() {
		val parent = this.parent
		this.parent = null
		parent?.initialize()
	}

	/**
	 * Reverses the parent links along the chain. For C→B→A, C.reverse() makes C the root, with B
	 * pointing to C and A to B.
	 */
	fun reverse(child: ModelNode? = null) {
		val parent = this.parent
		this.parent = child
		parent?.reverse(this)
	}
	override fun toString()= " model: ${model.pos}, parent: ${parent?.model?.pos ?: "null"}, d:$distance"
}
