/*
 * Base for a drawn ray between two models, built as an actor group. p0 sits at model0's bottom
 * height and p1 at model1's top height, each lifted by 0.5, so points (0,0,1.5) and (3,4,1.5) are
 * 5 apart and give 20 dots. model0 is kept as caster, and subclasses report the hit node through
 * checkCollied.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.view.ActorViewGroup
import kotlin.math.sqrt

abstract class Ray(model0: Model, model1: Model) : ActorViewGroup() {
  val p0 = Vector3(model0.pos.xx.toFloat(), model0.pos.yy.toFloat(), model0.bottomHeight.h+0.5f)
  val p1 = Vector3(model1.pos.xx.toFloat(), model1.pos.yy.toFloat(), model1.topHeight.h+0.5f)
  val posArray = mutableListOf<Vector3>()
  val caster: Model
  var dotNum: Int

  init {
    this.caster = model0
    // four dots per unit of distance between the two end points
    dotNum = (sqrt((p1.x-p0.x)*(p1.x-p0.x) + (p1.y-p0.y)*(p1.y-p0.y) + (p1.z-p0.z)*(p1.z-p0.z))*4).toInt()

    Vector3(p0)
    Vector3(p1)
  }

  abstract fun checkCollied(): ModelNode
}
