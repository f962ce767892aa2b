package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Logger
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode

/**
 * Caps how many parent links are followed, so a parent cycle cannot loop forever.
 */
val MAX_ITER = 3000

/**
 * Returns the target's node first, then its parents back to the root; null when no node has the
 * target's coord.
 */
fun List<ModelNode>.getPath(target: Model): List<ModelNode>? {
  var node = this.firstOrNull{it.model.coord == target.coord}
  if(node!=null){
    val path = mutableListOf(node!!)
    node = node.parent

    var i = 0
    if (Gdx.app.logLevel >= Logger.DEBUG) {
      Gdx.app.debug("DEBUG", "Getting path")
    }
    while(i<MAX_ITER && node != null){
      path.add(node)
      node = node.parent
      i++
    }
    path.forEach{
      if (Gdx.app.logLevel >= Logger.DEBUG) {
        Gdx.app.debug("DEBUG", "${it.model.pos}")
      }
    }
    return path
  }
  else
    return null
}
