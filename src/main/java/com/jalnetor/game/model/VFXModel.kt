/*
 * An effect model that carries timing flags and optional light settings; setLightInfo fills the
 * light fields and maps a one-letter color code to a fixed color.
 */
package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.managers.LightingManager.MyLight.ELightType

class VFXModel() : Model() {

    /**
     * Since marks lit as added in that serializer version, so data saved before it still loads and
     * keeps the default true.
     */
    @field:VersionFieldSerializer.Since(260118)
    var lit = true

    var duration = 0f
    var started = false

    var continuous = false
    /**
     * Stays null until setLightInfo is called, as does lightColor.
     */
    var lightType: ELightType? = null
    var lightLength = 0f
    var lightSize = 0f
    var lightColor: Color? = null

    fun setLightInfo(lightType: ELightType, lightSize: Float, lightLength: Float = 0f, color: String) {
        this.lightType = lightType
        this.lightLength = lightLength
        this.lightSize = lightSize

        // Codes are case-sensitive, so lowercase or unknown codes fall back to gray, and each call
        // builds a new Color.
        this.lightColor = when (color) {
            "R" -> Color(0.75f, 0.4f, 0.2f, 1f)     //red
            "G" -> Color(0.05f, 0.7f, 0.05f, 1f)    //green
            "B" -> Color(0.2f, 0.2f, 0.7f, 1f)      //blue
            "Y" -> Color(0.6f, 0.6f, 0.1f, 1f)      //yellow
            "P" -> Color(0.1f, 0.025f, 0.2f, 1f)    //purple
            else -> Color(0.3f, 0.3f, 0.3f, 1f)
        }
    }
}
