/*
 * Wraps a scene2d Actor as a ViewUnit, passing the base constructor half the actor's width and
 * height, then its full width and height, then three zeros. Both draw overloads move the actor to
 * the given point and draw it at parent alpha 1. They ignore stateTime, dir, viewIndex, rot,
 * viewUnits and colors.
 */
package com.jalnetor.game.ViewUnits

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalnetor.game.view.Dir

class ActorViewUnit(var actor: Actor) :
    ViewUnit(
        actor.name,
        actor.width / 2f,
        actor.height / 2f,
        actor.width,
        actor.height,
        0f,
        0f,
        0f
    ) {
    override fun draw(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>?,
        colors: Array<Color?>?
    ) {
        actor.x = x
        actor.y = y
        actor.draw(batch ,1f)
    }

    override fun draw(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>?,
        colors: Array<Color?>?
    ) {
        actor.x = x
        actor.y = y
        // Scale written here stays on the actor, so a later call to the unscaled overload draws it
        // with this same scale.
        actor.scaleX = scaleX
        actor.scaleY = scaleY
        actor.draw(batch, 1f )
    }
}
