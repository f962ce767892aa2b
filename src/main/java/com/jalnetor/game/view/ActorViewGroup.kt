/*
 * Keeps a set of ActorViews that are placed into one parent group and removed together, while the
 * group actor itself goes on the global stage.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.Global
import ktx.actors.plusAssign
import java.util.LinkedList

open class ActorViewGroup : Actor() {
    val actorViews: LinkedList<ActorView> = LinkedList()

    open fun addTo(root: Group, toBack: Boolean = false) {
        // Adding in reverse puts the list's first view on top; with toBack the whole set goes
        // behind root's existing children, in list order from back to front.
        for (actorView in actorViews.reversed()) {
            root += actorView
            if (toBack)
                actorView.toBack()
        }
        Global.vc.stage.addActor(this)
    }

    override fun remove(): Boolean {
        actorViews.forEach(ActorView::remove)
        return super.remove()
    }
}
