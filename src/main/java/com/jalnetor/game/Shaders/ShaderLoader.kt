/*
 * Compiles a fixed set of GLSL shader programs from internal asset files and switches a libGDX
 * Batch between them for outline, tint, mask, water, shockwave, wobble, pixel-scaling and lighting
 * effects. initShader must run once, with a GL context, before any setter, because every program
 * and source string is a lateinit field left unset until then. Most setters end the batch, open
 * their program, write uniforms, close it, install it as batch.shader and begin again, so later
 * draws use it. The lighting and water setters instead draw a region themselves and leave the
 * batch drawing with the default shader. Two scratch vectors are shared by all setters and
 * overwritten on each call.
 */
package com.jalnetor.game.Shaders

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Settings
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.view.RoomView

object ShaderLoader {

    // the currently installed shader program
    var currentShader: ShaderProgram? = null

    /**
     * Each effect keeps its vertex source, fragment source and compiled program as a trio;
     * initShader fills them in the order they are declared.
     */
    lateinit var outlineVertexShader: String
    lateinit var outlineFragShader: String
    lateinit var shaderOutline: ShaderProgram

    lateinit var outlineInnerVertexShader: String
    lateinit var outlineInnerFragShader: String
    lateinit var shaderOutlineInner: ShaderProgram

    lateinit var waterVertexShader: String
    lateinit var waterFragShader: String
    lateinit var shaderWater: ShaderProgram


    lateinit var wobbleVertexShader: String
    lateinit var wobbleFragShader: String
    lateinit var shaderWobble: ShaderProgram

    lateinit var tintVertexShader:String
    lateinit var tintFragShader:String
    lateinit var shaderTint:ShaderProgram

    lateinit var tamVertexShader:String
    lateinit var tamFragShader:String
    lateinit var shaderTaM:ShaderProgram

    lateinit var colorVertexShader:String
    lateinit var colorFragShader:String
    lateinit var colorTint:ShaderProgram

    lateinit var shockWaveVert:String
    lateinit var shockWaveFrag:String
    lateinit var shockWave:ShaderProgram

    lateinit var hiddenVert:String
    lateinit var hiddenFrag:String
    lateinit var shaderHidden:ShaderProgram

    lateinit var unevenVert:String
    lateinit var unevenFrag:String
    lateinit var shaderUneven:ShaderProgram

    lateinit var lightingVert:String
    lateinit var lightingFrag:String
    lateinit var shaderLighting: ShaderProgram

    lateinit var lightingLowVert:String
    lateinit var lightingLowFrag:String
    lateinit var shaderLowLighting: ShaderProgram

    /**
     * Reused scratch vectors that avoid per-call allocation; setUniformf uploads their values to
     * GL right away, so overwriting them later does not change uniforms already set.
     */
    private val _vec = Vector2()
    private val _vec3 = Vector3()

    /**
     * Each pair is loaded and compiled in turn; the first pair that fails throws a
     * RuntimeException carrying the GL log, leaving every later field unset and the programs
     * already compiled undisposed.
     */
    fun initShader() {
        // currentShader = null 表示没shader
        currentShader = null
        // 关闭 pedantic(严格检查)
        ShaderProgram.pedantic = false

        outlineVertexShader = Gdx.files.internal("shaders/outline_vertex.glsl").readString()
        outlineFragShader = Gdx.files.internal("shaders/outline_frag.glsl").readString()
        shaderOutline = ShaderProgram(outlineVertexShader,outlineFragShader)
        // isCompiled is false when either stage or the link fails, and the log holds the
        // compiler's message.
        if (!shaderOutline.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shaderOutline.log}")
        }

        outlineInnerVertexShader = Gdx.files.internal("shaders/outline_inner_vertex.glsl").readString()
        outlineInnerFragShader = Gdx.files.internal("shaders/outline_inner_frag.glsl").readString()
        shaderOutlineInner = ShaderProgram(outlineInnerVertexShader,outlineInnerFragShader)
        if (!shaderOutlineInner.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shaderOutlineInner.log}")
        }

        waterVertexShader = Gdx.files.internal("shaders/water_vertex.glsl").readString()
        waterFragShader = Gdx.files.internal("shaders/water_frag.glsl").readString()
        shaderWater = ShaderProgram(waterVertexShader,waterFragShader)
        if (!shaderWater.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shaderWater.log}")
        }

        wobbleVertexShader = Gdx.files.internal("shaders/wobble_vertex.glsl").readString()
        wobbleFragShader = Gdx.files.internal("shaders/wobble_frag.glsl").readString()
        shaderWobble = ShaderProgram(wobbleVertexShader,wobbleFragShader)
        if (!shaderWobble.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shaderWobble.log}")
        }


        tintVertexShader = Gdx.files.internal("shaders/tint_vertex.glsl").readString()
        tintFragShader = Gdx.files.internal("shaders/tint_frag.glsl").readString()
        shaderTint = ShaderProgram(tintVertexShader,tintFragShader)
        if (!shaderTint.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shaderTint.log}")
        }

        tamVertexShader = Gdx.files.internal("shaders/tint_and_mask_vert.glsl").readString()
        tamFragShader = Gdx.files.internal("shaders/tint_and_mask_frag.glsl").readString()
        shaderTaM = ShaderProgram(tamVertexShader,tamFragShader)
        if (!shaderTaM.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shaderTaM.log}")
        }

        colorVertexShader = Gdx.files.internal("shaders/color_vertex.glsl").readString()
        colorFragShader = Gdx.files.internal("shaders/color_frag.glsl").readString()
        colorTint = ShaderProgram(colorVertexShader,colorFragShader)
        if (!colorTint.isCompiled) {
            throw RuntimeException("Shader compile faild: ${colorTint.log}")
        }

        shockWaveVert = Gdx.files.internal("shaders/shockwave_vertex.glsl").readString()
        shockWaveFrag = Gdx.files.internal("shaders/shockwave_frag.glsl").readString()
        shockWave = ShaderProgram(shockWaveVert,shockWaveFrag)
        if (!shockWave.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shockWave.log}")
        }

        hiddenVert = Gdx.files.internal("shaders/hidden_vertex.glsl").readString()
        hiddenFrag = Gdx.files.internal("shaders/hidden_frag.glsl").readString()
        shaderHidden = ShaderProgram(hiddenVert,hiddenFrag)
        if (!shaderHidden.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shaderHidden.log}")
        }


        unevenVert = Gdx.files.internal("shaders/uneven_scaling_vertex.glsl").readString()
        unevenFrag = Gdx.files.internal("shaders/uneven_scaling_frag.glsl").readString()
        shaderUneven = ShaderProgram(unevenVert,unevenFrag)
        if (!shaderUneven.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shaderUneven.log}")
        }

        lightingVert = Gdx.files.internal("shaders/lighting_vertex.glsl").readString()
        lightingFrag = Gdx.files.internal("shaders/lighting_frag.glsl").readString()
        shaderLighting = ShaderProgram(lightingVert, lightingFrag)
        if (!shaderLighting.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shaderLighting.log}")
        }

        lightingLowVert = Gdx.files.internal("shaders/lighting_low_vertex.glsl").readString()
        lightingLowFrag = Gdx.files.internal("shaders/lighting_low_frag.glsl").readString()
        shaderLowLighting = ShaderProgram(lightingLowVert, lightingLowFrag)
        if (!shaderLowLighting.isCompiled) {
            throw RuntimeException("Shader compile faild: ${shaderLowLighting.log}")
        }
    }

    /**
     * The batch must be drawing on entry, because end() is called first and flushes pending
     * sprites with the previous shader. u_viewportInverse is one texel in UV units: a 64x32
     * texture gives (0.015625, 0.03125); a zero width gives infinity.
     */
    fun setOutlineShader(batch: Batch, textureWidth: Float, textureHeight: Float, lineThickness: Float, color: Color, flicker:Boolean = false) {
        batch.end()
        _vec.set(1f / textureWidth, 1f / textureHeight)
        _vec3.set(color.r,color.g,color.b)

        shaderOutline.begin()
        shaderOutline.setUniformf("u_viewportInverse", _vec)
        shaderOutline.setUniformf("u_thickness", lineThickness)
        shaderOutline.setUniformf("u_color", _vec3)
        // With flicker, alpha follows ViewController.flickerValue as read at this moment;
        // otherwise the outline is fully opaque.
        if (flicker) shaderOutline.setUniformf("u_alpha", ViewController.flickerValue)
        else shaderOutline.setUniformf("u_alpha", 1f)
        shaderOutline.end()

        // Uniform values stay stored in the program object, so they still hold once batch.begin()
        // binds this program.
        batch.shader = shaderOutline
        batch.begin()
    }

    /**
     * Works like setOutlineShader without a thickness uniform, and allocates a fresh Vector3 for
     * the colour on each call instead of using the scratch vector.
     */
    fun setOutlineInnerShader(batch: Batch, textureWidth: Float, textureHeight: Float, color: Color, flicker:Boolean = false) {
        batch.end()
        _vec.set(1f / textureWidth, 1f / textureHeight)

        shaderOutlineInner.begin()
        shaderOutlineInner.setUniformf("u_viewportInverse", _vec)
        shaderOutlineInner.setUniformf("u_color", Vector3(color.r,color.g,color.b))
        if (flicker) shaderOutlineInner.setUniformf("u_alpha", ViewController.flickerValue)
        else shaderOutlineInner.setUniformf("u_alpha", 1f)
        shaderOutlineInner.end()

        batch.shader = shaderOutlineInner
        batch.begin()
    }

    /**
     * The region's texture is bound on unit 0 to match the u_texture sampler. Only the time
     * uniform varies with input, and the batch stays drawing with this program after return.
     */
    fun setShockWaveShader(batch: Batch, pos:Vector2, time:Float, region: TextureRegion) {
        batch.end()

        shockWave.begin()
        shockWave.setUniformf("center", pos)
        // Wrapping time into [0, 2) repeats the effect every 2 time units: 5.3 becomes 1.3. A
        // negative time yields a negative remainder, since Kotlin's % keeps the sign of the
        // dividend.
        shockWave.setUniformf("time", time % 2f)
        // The third component equals 1 divided by the first, about 0.1429.
        shockWave.setUniformf("shockParams", Vector3(7f,.8f,1f/7f))
        shockWave.setUniformi("u_texture",0)
        shockWave.end()

        batch.shader = shockWave
        region.texture.bind(0)
        batch.begin()
    }


    /**
     * Unlike the outline and tint setters, u_textureSize receives the raw width and height, not
     * their inverses.
     */
    fun setUnevenScalingShader(batch: Batch, region: TextureRegion, textureWidth: Float, textureHeight: Float) {
        _vec.set(textureWidth, textureHeight)
        batch.end()

        shaderUneven.begin()
        // The zoom setting indexes ZOOM_AMOUNT by ordinal and falls back to index 0 when the
        // settings or their zoom are null; an index past the last entry throws.
        val v = ZOOM_AMOUNT.entries[Settings.setting?.zoom?:0].v
        shaderUneven.setUniformf("u_textureSize", _vec)
        shaderUneven.setUniformf("u_TexelsPerPixel", v)
        shaderUneven.end()

        batch.shader = shaderUneven
        region.texture.bind(0)
        batch.begin()
    }

    /**
     * Unlike most setters, this one draws humanMaskedRegion at the origin itself with four
     * textures bound on units 0 to 3, then returns with the batch still drawing but its shader
     * reset to the default.
     */
    fun setLightingShader(
        batch: Batch,
        humanMaskedRegion: TextureRegion,
        waterRegion: TextureRegion,
        shadowRegion: TextureRegion,
        humanRegion:TextureRegion,
        ambient: Color,
        litUnits:Boolean
    ) {
        batch.flush()

        batch.end()
        shaderLighting.begin()

        shaderLighting.setUniformf("u_ambient",ambient)
        // GLSL bool-like flags are sent as ints, 1 for true and 0 for false.
        shaderLighting.setUniformi("lit_units",if (litUnits) 1 else 0)
        shaderLighting.setUniformi("u_texture",0)
        shaderLighting.setUniformi("u_info",1)
        shaderLighting.setUniformi("shadows",2)
        shaderLighting.setUniformi("u_human",3)
        shaderLighting.end()
        batch.shader = shaderLighting
        // Texture.bind(unit) leaves that unit active, so binding unit 0 last makes unit 0 active
        // again before the batch begins and binds its own texture there.
        humanRegion.texture.bind(3)
        shadowRegion.texture.bind(2)
        waterRegion.texture.bind(1)
        humanMaskedRegion.texture.bind(0)

        batch.begin()
        batch.draw(humanMaskedRegion,0f,0f)

        // On a SpriteBatch, changing the shader while drawing flushes first, so the queued draw
        // above still renders with the lighting program.
        batch.shader = null
    }

    /**
     * A single-texture version of setLightingShader: only the ambient colour is set, and
     * shadowRegion is drawn at the origin with the batch's own unit-0 binding before the default
     * shader is restored.
     */
    fun setLowLightingShader(batch:Batch,shadowRegion:TextureRegion,ambient: Color) {
        batch.flush()

        batch.end()
        shaderLowLighting.begin()
        shaderLowLighting.setUniformf("u_ambient",ambient)
        shaderLowLighting.end()

        batch.shader = shaderLowLighting
        batch.begin()
        batch.draw(shadowRegion,0f,0f)
        batch.shader = null

    }

    /**
     * Sends the full RGBA Color, so alpha reaches the shader, unlike the outline and water
     * setters, which send only RGB. outlined is passed as an int flag.
     */
    fun setTintShader(batch: Batch, textureWidth: Float, textureHeight: Float, color: Color,outlined:Boolean = false) {
        _vec.set(1f / textureWidth, 1f / textureHeight)
        batch.end()

        shaderTint.begin()
        shaderTint.setUniformf("u_viewportInverse", _vec)
        shaderTint.setUniformi("outlined",if (outlined) 1 else 0)
        shaderTint.setUniformf("u_color",color)
        shaderTint.end()

        batch.shader = shaderTint
        batch.begin()
    }

    fun setTintMaskShader(batch: Batch,refRegion: TextureRegion,color:Color) {
        batch.end()

        shaderTaM.begin()
        shaderTaM.setUniformf("u_color",color)
        shaderTaM.setUniformi("u_reference",1)
        shaderTaM.end()
        // The reference texture goes on unit 1, which u_reference samples, while the drawn sprite
        // stays on unit 0.
        refRegion.texture.bind(1)
        // Make unit 0 active again so the batch's own texture binding lands on u_texture.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0)

        batch.shader = shaderTaM
        batch.begin()
    }

    /**
     * Only u_color is set here, as full RGBA.
     */
    fun setColorShader(batch: Batch, textureWidth: Float, textureHeight: Float, color:Color) {
        batch.end()

        colorTint.begin()
        colorTint.setUniformf("u_color",color)
        colorTint.end()

        batch.shader = colorTint
        batch.begin()
    }

    /**
     * Draws fboTexture at the origin through the water program, with reflectionTexture on unit 1
     * as u_mirror, then returns with the batch drawing under the default shader. The colour's
     * alpha is dropped.
     */
    fun setWaterShader(batch: Batch, textureWidth: Float, textureHeight: Float, color: Color,fboTexture:TextureRegion,reflectionTexture:TextureRegion) {

        _vec3.set(color.r,color.g,color.b)
        batch.end()

        shaderWater.begin()
        shaderWater.setUniformf("u_color",_vec3)
        shaderWater.setUniformi("u_texture",0)
        shaderWater.setUniformi("u_mirror",1)
        shaderWater.end()
        // bind mirror texture to unit 1
        reflectionTexture.texture.bind(1)
        fboTexture.texture.bind(0)

        batch.shader = shaderWater
        batch.begin()
        batch.draw(fboTexture,0f,0f)
        // Ending here flushes the water draw while shaderWater is still installed, before the
        // shader switches back.
        batch.end()

        batch.shader = null
        batch.begin()
    }


    /**
     * u_time is read from RoomView.stateTime only when this is called, so the wobble advances only
     * if the setter is called again on later frames.
     */
    fun setWobbleShader(batch: Batch) {
        batch.end()

        shaderWobble.begin()
        shaderWobble.setUniformi("u_texture",0)
        shaderWobble.setUniformf("u_time", RoomView.stateTime)
        shaderWobble.end()

        batch.shader = shaderWobble
        batch.begin()
    }

}
