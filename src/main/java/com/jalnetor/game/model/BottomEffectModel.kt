/*
 * A model for a bottom effect, with display flags for rotation, sine scaling, slant, scale and
 * rotation speed; BottomEffectInfo holds the same settings as a template and builds a new model
 * from them on each call.
 */
package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color

class BottomEffectModel : Model() {
    var rotate = false
    var sineScaling = false
    var slant = false
    var scale: Float = 1f
    var rotSpeed: Float = 22f
    var importanceLevel: Int = 0
    class BottomEffectInfo() {
        var vuName: String = ""
        var color: Color? = null
        var rotate = false
        var scale: Float = 1f
        var slant = false
        var sineScaling = false
        var rotSpeed: Float = 22f
        /**
         * Each call returns a new model with the template's values copied in. importanceLevel is
         * not part of the template, so it stays at 0.
         */
        fun createBottomEffectModel(): BottomEffectModel {
            val model = BottomEffectModel()
            model.vuName = vuName
            model.rotate = rotate
            // The Color is copied so the model and the template do not share one mutable instance;
            // a null color leaves the model's own color untouched.
            color?.let { model.color = Color(it) }
            model.slant = slant
            model.scale = scale
            model.sineScaling = sineScaling
            model.rotSpeed = rotSpeed
            return model
        }
    }
}
