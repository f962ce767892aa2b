/*
 * Draws a chain from a head point back to a root point. setPosition stores both points, act
 * recomputes the direction, rotation, link count and leftover length, and draw lays a head sprite
 * followed by link sprites along that direction. act must run before draw so the links match the
 * current positions.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.model.VFXModel
import ktx.math.times

class HookShotActor(model: VFXModel = VFXModel()) : VFXActor(Global.assets.viewUnitsMap["empty"] as ViewUnit, model) {

    val chain_head = Global.assets.getTextureAtlas("ui.atlas").findRegion("chain_head2")
    val chain = Global.assets.getTextureAtlas("ui.atlas").findRegion("chain2")

    val size = 16f
    val center = size / 2

    var dirVector = Vector2()

    var root = Vector3()

    fun setPosition(head: Vector3, root: Vector3) {
        this.x = head.x
        this.logicalY = head.y
        this.logicalZ = head.z
        this.root = root
    }

    var length = 0f

    override fun act(delta: Float) {
        super.act(delta)

        dirVector.x = root.x - x
        // The root's z is added into its screen y.
        dirVector.y = root.y + root.z - y
        length = dirVector.len()
        // The step between links is center (8) units long.
        dirVector = dirVector.nor() * (center.toInt())
        rotation = dirVector.angleDeg() + 90f
        // E.g. a length of 37 gives 4 links with 5 units left over.
        chainN = length.toInt() / center.toInt()
        rem = length.toInt() % center.toInt()
    }

    var chainN = 0
    var rem = 0
    var rot: Float = 0f

    override fun draw(batch: Batch, parentAlpha: Float) {
        val v = Vector2(x, y)
        batch.draw(chain_head, v.x - center / 2, v.y - center / 2, center / 2, center / 2, center, center, 1f, 1f, rotation)
        // After the head, chainN-1 full links are drawn, then one shortened link; for length 37
        // that is the head, 3 full links and a 5-unit link.
        repeat(chainN - 1) {
            v.x += dirVector.x
            v.y += dirVector.y
            batch.draw(chain, v.x - center / 2, v.y - center / 2, center / 2, center / 2, center, center, 1f, 1f, rotation)
        }
        v.x += dirVector.x
        v.y += dirVector.y
        // the last link is cut to the remaining length
        batch.draw(chain, v.x - center / 2, v.y - center / 2, center / 2, center / 2, center, rem.toFloat(), 1f, 1f, rotation + 180f)
    }
}
