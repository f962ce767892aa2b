/*
 * RoomView is a scene2d Group that renders a room's actors into a set of off-screen frame buffers
 * each frame, then draws the finished screen image as a single texture. act() advances the clock
 * and handles the hold-to-flatten input. It then sorts the children and, unless low settings are
 * on, fills the reflection, human, human-mask, shadow and water-mask buffers. After that, drawFbo
 * composites the background, sorted children, water and hidden-human shader passes, lights and UI
 * into fboScreen, and draw() only blits that result or its shockwave-distorted copy. The buffers,
 * batch, regions and waterArray sit in the companion object and are shared by every instance, so
 * the texture passes must run before drawFbo reads their regions. ScreenRotAction animates a
 * quarter turn of the view, hiding tile shadows, turning directions and rebuilding shadows at
 * fixed angles.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.WaterTerrain

import java.util.Comparator

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

import space.earlygrey.shapedrawer.ShapeDrawer

class RoomView(room: Room) : Group() {
    /**
     * State shared by every RoomView: one batch, one shape drawer, the frame buffers and the
     * regions that view them.
     */
    companion object {
        var screenWidth: Float = 1280f
        var screenHeight: Float = 800f
        /**
         * Ordered array holding the same actors as unSortedChildren, sorted by waterCmp in sort();
         * the reflection and shadow passes walk it so lower surfaces are drawn first.
         */
        val waterArray: Array<Actor> = Array(true, 16, Actor::class.java)
        /**
         * Rebuilds the batch, shape drawer and every frame buffer at a fixed 1280x800, with a
         * projection of the same size. Each old object is disposed before its replacement is made
         * so its GPU memory is released. It must run on the GL thread.
         */
        fun updateFbo() {
            fboBatch.dispose()
            fboBatch = SpriteBatch().apply {
                projectionMatrix = Matrix4().setToOrtho2D(0f, 0f, 1280f, 800f)
            }
            // The shape drawer holds the batch it was built with, so it has to be rebuilt after
            // the new batch replaces the disposed one.
            fboShapeDrawer = ShapeDrawer(fboBatch, Global.assets.whiteRegion)
            fboShockwave.dispose()
            fboShockwave = FrameBuffer(Pixmap.Format.RGBA4444, 1280f.toInt(),
                800f.toInt(), false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            fboScreen.dispose()
            fboScreen = FrameBuffer(Pixmap.Format.RGBA4444, 1280f.toInt(),
                800f.toInt(), false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            fboReflection.dispose()
            fboReflection = FrameBuffer(Pixmap.Format.RGBA4444, 1280f.toInt(),
                800f.toInt(), false).apply {
                // Only the reflection buffer samples with linear filtering; the other buffers use
                // nearest filtering so masks keep hard edges.
                colorBufferTexture.setFilter(Texture.TextureFilter.Linear,
                                             Texture.TextureFilter.Linear)
            }
            fboWaterArea.dispose()
            fboWaterArea = FrameBuffer(Pixmap.Format.RGBA4444, 1280f.toInt(),
                800f.toInt(), false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            fboHumanMasked.dispose()
            fboHumanMasked = FrameBuffer(Pixmap.Format.RGBA4444, 1280f.toInt(),
                800f.toInt(), false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            fboHumans.dispose()
            fboHumans = FrameBuffer(Pixmap.Format.RGBA4444, 1280f.toInt(),
                800f.toInt(), false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            fboShadows.dispose()
            fboShadows = FrameBuffer(Pixmap.Format.RGBA4444, 1280f.toInt(),
                800f.toInt(), false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            // The lighting buffers are resized to the same 1280x800 so they line up with the scene
            // buffers.
            LightingManager.update(1280f.toInt(), 800f.toInt())
        }

        var ambientLight: Color = Color(0.65f, 0.65f, 0.65f, 1f)
        var ambientBase: Float = 0.4f
        /**
         * Shared animation clock, starting at a random offset. act() advances it, the water shader
         * and background rotation read it, and the end of a shockwave resets it to zero.
         */
        internal var stateTime = Randomizer.static.nextFloat()
        var rain: RainView = RainView()

        /**
         * When false, drawFbo skips the hidden-humans shader pass.
         */
        var drawHidden = true
        lateinit var fboBatch: SpriteBatch
        lateinit var fboShapeDrawer: ShapeDrawer
        lateinit var fboShockwave: FrameBuffer
        lateinit var fboScreen: FrameBuffer
        lateinit var fboReflection: FrameBuffer
        lateinit var fboWaterArea: FrameBuffer
        lateinit var fboHumanMasked: FrameBuffer
        lateinit var fboHumans: FrameBuffer
        lateinit var fboShadows: FrameBuffer
        /**
         * These regions start empty. Each pass points one of them at its buffer's texture and
         * flips it vertically, because GL frame buffer textures are stored bottom-up.
         */
        lateinit var fboRegion: TextureRegion
        lateinit var reflectionRegion: TextureRegion
        lateinit var filterRegion: TextureRegion
        lateinit var infoRegion: TextureRegion
        lateinit var humanRegion: TextureRegion
        lateinit var humanMaskedRegion: TextureRegion
        lateinit var shadowRegion: TextureRegion
        lateinit var fboShockwaveRegion: TextureRegion

        /**
         * Recreates the rain and shape drawer, then updateFbo, which replaces the batch and builds
         * the shape drawer once more against it.
         */
        fun reInit() {
            rain = RainView()
            fboShapeDrawer = ShapeDrawer(fboBatch, Global.assets.whiteRegion)
            updateFbo()
        }

        /**
         * Runs once, on first access to the companion. It sizes everything to the current window
         * rather than 1280x800, so it needs a live GL context and assets that already contain
         * "hp_region".
         */
        init {
            fboBatch = SpriteBatch().apply {
                projectionMatrix = Matrix4().setToOrtho2D(0f, 0f, Gdx.graphics.width.toFloat(),
                                                          Gdx.graphics.height.toFloat())
            }
            fboShapeDrawer = ShapeDrawer(fboBatch,
                                       (Global.assets.viewUnitsMap["hp_region"] as
                                               TextureRegionViewUnit).region)
            fboShockwave = FrameBuffer(Pixmap.Format.RGBA4444, Gdx.graphics.width,
                Gdx.graphics.height, false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            fboScreen = FrameBuffer(Pixmap.Format.RGBA4444, Gdx.graphics.width,
                Gdx.graphics.height, false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            fboReflection = FrameBuffer(Pixmap.Format.RGBA4444, Gdx.graphics.width,
                Gdx.graphics.height, false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Linear,
                                             Texture.TextureFilter.Linear)
            }
            fboWaterArea = FrameBuffer(Pixmap.Format.RGBA4444, Gdx.graphics.width,
                Gdx.graphics.height, false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }

            fboHumanMasked = FrameBuffer(Pixmap.Format.RGBA4444, Gdx.graphics.width,
                Gdx.graphics.height, false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            fboHumans = FrameBuffer(Pixmap.Format.RGBA4444, Gdx.graphics.width,
                Gdx.graphics.height, false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            fboShadows = FrameBuffer(Pixmap.Format.RGBA4444, Gdx.graphics.width,
                Gdx.graphics.height, false).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Nearest,
                                             Texture.TextureFilter.Nearest)
            }
            fboRegion = TextureRegion()
            reflectionRegion = TextureRegion()
            filterRegion = TextureRegion()
            infoRegion = TextureRegion()
            humanRegion = TextureRegion()
            humanMaskedRegion = TextureRegion()
            shadowRegion = TextureRegion()
            fboShockwaveRegion = TextureRegion()
        }
    }

    var room: Room? = room

    /**
     * Orders by isoDepth ascending, so actors that visitNode numbered earlier (those behind
     * others) are drawn first.
     */
    private val cmp: Comparator<Actor> = Comparator { o1, o2 ->
        val diff = (o1 as ActorView).isoDepth - (o2 as ActorView).isoDepth
        when {
            diff < 0 -> -1
            diff > 0 -> 1
            else -> 0
        }
    }
    /**
     * Comparator used while rotating. Actors with leftR above 0.5 count as 40 units lower in y,
     * and larger y sorts earlier, with larger logicalZ sorting later on ties. Example: logicalY
     * 100 with leftR 0.7 gives 60, which is below another actor's 80, so it returns 1 and is drawn
     * after that actor.
     */
    private val rotCmp: Comparator<Actor> = Comparator { o1, o2 ->
        o1 as ActorView
        o2 as ActorView
        val y1 = if (o1.leftR > 0.5f) o1.logicalY - 40 else o1.logicalY
        val y2 = if (o2.leftR > 0.5f) o2.logicalY - 40 else o2.logicalY
        when {
            y1 < y2 -> 1
            y1 > y2 -> -1
            o1.logicalZ > o2.logicalZ -> 1
            o1.logicalZ < o2.logicalZ -> -1
            else -> 0
        }
    }
    /**
     * Low-setting comparator. A higher compareIndex is drawn first. Otherwise it uses the rotCmp
     * rule, with a moving UnitView shifted by -20*40/42, about -19.05, in y.
     */
    private val lowCmp: Comparator<Actor> = Comparator { o1, o2 ->
        o1 as ActorView
        o2 as ActorView
        when {
            o1.compareIndex < o2.compareIndex -> 1
            o1.compareIndex > o2.compareIndex -> -1
            else -> {
                val y1 = (if (o1.leftR > 0.5f) o1.logicalY - 40 else o1.logicalY) +
                         if (o1 is UnitView && o1.moving) -20f * 40f/42f else 0f
                val y2 = (if (o2.leftR > 0.5f) o2.logicalY - 40 else o2.logicalY) +
                         if (o2 is UnitView && o2.moving) -20f * 40f/42f else 0f
                when {
                    y1 < y2 -> 1
                    y1 > y2 -> -1
                    o1.logicalZ > o2.logicalZ -> 1
                    o1.logicalZ < o2.logicalZ -> -1
                    else -> 0
                }
            }
        }
    }
    /**
     * Orders by height ascending. A floor counts at its top height minus 0.1, so a unit whose
     * bottom sits exactly on that top sorts after the floor. Ties put the larger logicalY first.
     */
    private val waterCmp: Comparator<Actor> = Comparator { o1, o2 ->
        val h1 = if (o1 is FloorView) o1.model.topHeight.h - 0.1f
        else (o1 as ActorView).model.bottomHeight.h
        val h2 = if (o2 is FloorView) o2.model.topHeight.h - 0.1f
        else (o2 as ActorView).model.bottomHeight.h
        when {
            h1 > h2 -> 1
            h1 < h2 -> -1
            (o1 as ActorView).logicalY < (o2 as ActorView).logicalY -> 1
            o1.logicalY > o2.logicalY -> -1
            else -> 0
        }
    }

    /**
     * Insertion-order list of the ActorView children, kept in step by addActor and removeActor.
     * sort() rebuilds children and waterArray from it.
     */
    var unSortedChildren = SnapshotArray<Actor>(Actor::class.java)
    var shockWavePos = Vector2()
    var shockwaveTime = 0f
    var shockwaveStart = false

    /**
     * Stores the centre in 0..1 screen coordinates for the shader. For example, x=640, y=200 gives
     * (0.5, 0.25).
     */
    fun shockWaveStart(x: Float, y: Float) {
        shockwaveStart = true
        shockwaveTime = 0f
        shockWavePos.x = x / 1280f
        shockWavePos.y = y / 800f
    }

    /**
     * 1 means full height and 0 means fully flattened; tileZ is always 13 times this value.
     */
    var visiblityMod = 1f
    var tileZ = 13f
    var shrinking = false
    var duration = 0.06f
    var actionElapsedTime = 0f
    /**
     * The HUD button is updated on every call, but the view state, wall hiding, floor views and
     * path views change only when the flag actually flips.
     */
    fun setPositionForVisiblity(b: Boolean) {
        Global.hud?.updateFlattenButton(b)
        if (Global.vc.drawForVisiblity != b) {
            Global.vc.drawForVisiblity = b
            Global.vc.checkBoundaryToDraw()
            Global.vc.hideWalls()
            children.forEach {
                (it as? FloorView)?.drawForVisiblity(b)
            }
            PathComputer.clearPathViews()
            if (b) {
                actionElapsedTime = 0f
            }
        }
    }

    /**
     * Per frame the order is: clocks and child actions, flatten input, sort, buffer passes,
     * lights, composite, then the optional shockwave pass over the composite.
     */
    override fun act(delta: Float) {
        // The shared clock uses the frame delta from Gdx.graphics, not the delta parameter.
        stateTime += Gdx.graphics.deltaTime
        hitUIGroup?.act(delta)
        rain.act(delta)
        super.act(delta)
        // Flatten input is read only while InputManager.inGame is true and Global.cm.cmRunning is
        // false.
        if (InputManager.inGame && !Global.cm.cmRunning) {
            // Holding FUNCTION without UI focus enters the flattened view once, then animates the
            // shrink over the following frames.
            if (InputManager.isButtonDown(GameInput.FUNCTION) && !Global.vc.uiFocus) {
                if (!Global.vc.drawForVisiblity) {
                    setPositionForVisiblity(!Global.vc.drawForVisiblity)
                    actionElapsedTime = 0f
                    shrinking = true
                }
                if (shrinking) {
                    // With duration 0.06, after 0.03 s visiblityMod is 0.5 and tileZ is 6.5.
                    if (actionElapsedTime < duration) {
                        actionElapsedTime += Gdx.graphics.deltaTime
                        visiblityMod = 1f - actionElapsedTime / duration
                        tileZ = visiblityMod * 13f
                    } else {
                        // Once the time is used up, the values snap to exactly 0 and every floor
                        // model re-matches its view.
                        visiblityMod = 0f
                        shrinking = false
                        tileZ = visiblityMod * 13f
                        room?.floors?.forEach {
                            it.value?.matchView()
                        }
                    }
                }

            } else if (Global.vc.drawForVisiblity) {
                // Releasing the button restores full height at once, with no reverse animation.
                setPositionForVisiblity(!Global.vc.drawForVisiblity)
                visiblityMod = 1f
                tileZ = visiblityMod * 13f
            }
        }
        // Sorting runs before the passes because they draw in children and waterArray order.
        sort()
        if (Settings.setting?.lowSetting != true) {
            // The human-mask pass must come before the water-mask pass, which draws
            // humanMaskedRegion on top, and all these regions must be ready before drawFbo reads
            // them.
            getReflectionTexture(1f)
            getHumanTexture(1f)
            getHumanMaskedTexture(1f) //Water
            getShadowsTexture()
            getWaterMaskedTexture(1f) //Water
        }
        LightingManager.prepareLights()
        drawFbo()
        // For 0.5 s the frame just composited is re-rendered through the shockwave shader, and
        // draw() shows that copy instead. The frame that passes 0.5 is still rendered before the
        // effect turns off.
        if (shockwaveStart) {
            shockwaveTime += Gdx.graphics.deltaTime
            if (shockwaveTime > 0.5f) {
                shockwaveStart = false
                stateTime = 0f

            }
            fboShockwave.begin()
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
            fboBatch.begin()

            ShaderLoader.setShockWaveShader(fboBatch, shockWavePos, shockwaveTime, fboRegion)
            fboBatch.draw(fboRegion, 0f, 0f)
            fboBatch.end()
            fboBatch.shader = null
            fboShockwave.end()
            fboShockwaveRegion.setRegion(fboShockwave.colorBufferTexture)
            fboShockwaveRegion.flip(false, true)

        }
    }

    /**
     * Builds the water-area mask into infoRegion. Floors draw a green tint plus their water mask,
     * and floors without WaterTerrain also draw their UI. Other actors, except units and corpses,
     * draw normally, then the front background. Finally this frame's humanMaskedRegion is drawn
     * over it through shaderTaM. drawWater uses the result as its texture-unit-0 input.
     */
    fun getWaterMaskedTexture(parentAlpha: Float): TextureRegion {
        fboWaterArea.begin()
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        fboBatch.begin()
        // begin/end take a snapshot so children can change during iteration without breaking the
        // loop.
        this.children.begin()
        this.children.forEach {
            if (!it.isVisible) return@forEach
            when (it) {
                is FloorView -> {
                    it.drawTint(fboBatch, Color.GREEN)
                    it.drawWaterMask(fboBatch, parentAlpha)
                    if (it.model.waterTerrain !is WaterTerrain) {
                        it.drawUI(fboBatch, true)
                    }
                }
                else -> if (it !is UnitView && it !is CorpseView) {
                    it.draw(fboBatch, parentAlpha)
                }
            }
        }
        this.children.end()
        backgroundFront?.let {
            fboBatch.draw(it, 640f - it.width / 2, 400f - it.height / 2,
                it.width.toFloat(), it.height.toFloat())
        }
        // Ending and restarting the batch flushes the scene before the shader changes, so
        // shaderTaM affects only the mask drawn next.
        fboBatch.end()
        fboBatch.begin()
        fboBatch.shader = ShaderLoader.shaderTaM
        fboBatch.draw(humanMaskedRegion, 0f, 0f)
        fboBatch.end()
        fboBatch.shader = null
        fboWaterArea.end()
        infoRegion.setRegion(fboWaterArea.colorBufferTexture)
        infoRegion.flip(false, true)
        return infoRegion
    }

    // Mask of floors (green), characters (red) and other units (blue)
    fun getHumanMaskedTexture(parentAlpha: Float): TextureRegion {
        // DeviceView units are left out, and water masks are drawn at full alpha whatever alpha is
        // passed in.
        fboHumanMasked.begin()
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        fboBatch.begin()
        this.children.begin()
        this.children.forEach {
            if (!it.isVisible) return@forEach
            when (it) {
                is FloorView -> {
                    it.drawTint(fboBatch, Color.GREEN)
                }
                is UnitView -> {
                    if (it.model.unitType == EUnitType.CHAR) {
                        it.drawTint(fboBatch, Color.RED)
                        it.drawWaterMask(fboBatch, 1f)
                    } else if (it !is DeviceView) {
                        it.drawTint(fboBatch, Color.BLUE)
                        it.drawWaterMask(fboBatch, 1f)
                    }
                }
            }
        }
        this.children.end()
        fboBatch.end()
        fboHumanMasked.end()
        humanMaskedRegion.setRegion(fboHumanMasked.colorBufferTexture)
        humanMaskedRegion.flip(false, true)
        return humanMaskedRegion
    }

    // Lit effects, characters and floor UI
    fun getHumanTexture(parentAlpha: Float): TextureRegion {
        fboHumans.begin()
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        fboBatch.begin()
        this.children.begin()
        this.children.forEach {
            if (!it.isVisible) return@forEach
            when {
                it is VFXActor && it.model.lit -> it.drawTint(fboBatch, Color.GREEN)
                it is UnitView -> {
                    if (it.model.unitType == EUnitType.CHAR) {
                        it.drawTint(fboBatch, Color.RED)
                        it.drawWaterMask(fboBatch, 1f)
                    }
                }
                it is FloorView -> {
                    if (it.model.waterTerrain !is WaterTerrain || it.model.content == null) {
                        it.drawUI(fboBatch, true)
                    }
                }
            }
        }
        this.children.end()
        fboBatch.end()
        fboHumans.end()
        humanRegion.setRegion(fboHumans.colorBufferTexture)
        humanRegion.flip(false, true)
        return humanRegion
    }

    /**
     * If reflections are explicitly disabled, only floor water is drawn, in child order.
     * Otherwise, including when there are no settings, floors and flipped units are drawn in
     * waterArray height order. Flipped units are skipped in the flattened view. A second loop adds
     * water highlights so they sit above every reflection.
     */
    fun getReflectionTexture(parentAlpha: Float): TextureRegion {
        fboReflection.begin()
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        fboBatch.begin()

        if (Settings.setting?.drawWaterReflection == false) {
            children.forEach {
                if (!it.isVisible) return@forEach
                (it as? FloorView)?.drawWater(fboBatch, stateTime, parentAlpha)
            }
        } else {
            waterArray.forEach {
                if (!it.isVisible) return@forEach
                when (it) {
                    is FloorView -> it.drawWater(fboBatch, stateTime, parentAlpha)
                    is UnitView -> if (!Global.vc.drawForVisiblity) {
                        it.drawFlipped(fboBatch, parentAlpha)
                    }
                }
            }
            waterArray.forEach {
                if (!it.isVisible) return@forEach
                if (it is FloorView) {
                    it.drawWaterHighlight(fboBatch, stateTime, parentAlpha)
                }
            }
        }
        fboBatch.end()
        fboReflection.end()
        reflectionRegion.setRegion(fboReflection.colorBufferTexture)
        reflectionRegion.flip(false, true)
        return reflectionRegion
    }

    /**
     * Unless shadows from light are explicitly disabled, floors draw their top tiles and units
     * their shadows in height order; otherwise the buffer is just cleared to transparent.
     */
    fun getShadowsTexture(): TextureRegion {
        fboShadows.begin()
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        fboBatch.begin()
        if (Settings.setting?.drawShadowFromLight != false) {
            waterArray.forEach {
                if (!it.isVisible) return@forEach
                when {
                    it is FloorView -> it.drawTopTile(fboBatch)
                    it is UnitView -> if (!Global.vc.drawForVisiblity) {
                        it.drawShadow(fboBatch)
                    }
                }
            }
        }
        fboBatch.end()
        fboShadows.end()
        shadowRegion.setRegion(fboShadows.colorBufferTexture)
        shadowRegion.flip(false, true)
        return shadowRegion
    }

    /**
     * The uniform values are set inside begin/end of the program. Unit 1 is bound before unit 0
     * because Texture.bind(unit) leaves that unit active. The batch then binds its own texture to
     * active unit 0 without overwriting the reflection on unit 1. The caller's batch must not be
     * drawing.
     */
    fun drawWater(batch: Batch, magentaWaterArea: TextureRegion,
                  reflectionTexture: TextureRegion, parentAlpha: Float) {
        val color = room?.waterColor
        ShaderLoader.shaderWater.begin()
        ShaderLoader.shaderWater.setUniformf("u_color", color)
        ShaderLoader.shaderWater.setUniformi("u_texture", 0)
        ShaderLoader.shaderWater.setUniformi("u_mirror", 1)
        ShaderLoader.shaderWater.setUniformf("u_time", stateTime)
        ShaderLoader.shaderWater.end()
        reflectionTexture.texture.bind(1)
        magentaWaterArea.texture.bind(0)
        batch.shader = ShaderLoader.shaderWater
        batch.begin()
        batch.draw(magentaWaterArea, 0f, 0f)
        // Setting the shader to null before end flushes the queued draw while the water shader is
        // still applied.
        batch.shader = null
        batch.end()
    }

    /**
     * Same binding scheme as drawWater: the human texture is drawn on unit 0 while the shader
     * samples the human mask on unit 1.
     */
    fun drawHiddenHumans(batch: Batch, magentaHumanTexture: TextureRegion,
                         humansTexture: TextureRegion, parentAlpha: Float) {
        ShaderLoader.shaderHidden.begin()
        ShaderLoader.shaderHidden.setUniformi("u_texture", 0)
        ShaderLoader.shaderHidden.setUniformi("u_magenta_human", 1)
        ShaderLoader.shaderHidden.end()
        magentaHumanTexture.texture.bind(1)
        humansTexture.texture.bind(0)
        batch.shader = ShaderLoader.shaderHidden
        batch.begin()
        batch.draw(humansTexture, 0f, 0f)
        batch.end()
        batch.shader = null
    }

    /**
     * Draws children in their current sorted order with this group's alpha multiplied in. When a
     * cullingArea is set, a child is drawn only if its x/y box overlaps the area. For example,
     * with area (0,0,1280,800), a child at x=1300 is skipped.
     */
    protected fun drawSortedChildren(batch: Batch, parentAlpha: Float) {
        val alpha: Float = parentAlpha * color.a
        val children: SnapshotArray<Actor?> = getChildren()
        val cullingArea: Rectangle? = cullingArea
        var i: Int
        val n: Int
        if (cullingArea != null) {
            val cullLeft = cullingArea.x
            val cullRight: Float = cullLeft + cullingArea.width
            val cullBottom = cullingArea.y
            val cullTop: Float = cullBottom + cullingArea.height
            i = 0
            n = children.size
            while (i < n) {
                val child: Actor? = children[i]
                if (!child!!.isVisible) {
                    i++
                    continue
                }
                val x: Float = child.x
                val y: Float = child.y
                if (x > cullRight || y > cullTop) {
                    i++
                    continue
                }
                if (x + child.width >= cullLeft && y + child.height >= cullBottom) child.draw(batch, alpha)
                i++
            }
        } else {
            i = 0
            n = children.size
            while (i < n) {
                val child: Actor? = children[i]
                if (child!!.isVisible) child.draw(batch, alpha)
                i++
            }
        }
    }
    /**
     * Solid background colour taken from Global.vc.backgroundColor each frame.
     */
    var baseColor  = Color()
    var background: Texture? = null
    var backgroundFront: Texture? = null
    var charUIGroup: ViewController.CharUIGroup? = null
    var hitUIGroup: Group? = null
    var wobbleBackground: Boolean = false
    var rotateBackground: Boolean = false
    var drawColor = Color(1f, 1f, 1f, 1f)
    var drawColor2 = Color(1f, 1f, 1f, 1f)
    var time: Float = 0f
    /**
     * Set only while a ScreenRotAction runs; it switches sort() to rotCmp.
     */
    var rotating = false
    /**
     * Composites the final frame into fboScreen. The order is: sky gradient and background, or a
     * four-part gradient, then the sorted children, front background and rain. Next come the water
     * and hidden-human shader passes, which manage the batch themselves, and finally the lights
     * and the character and hit UI.
     */
    fun drawFbo() {
        fboScreen.begin()
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        baseColor.set(Global.vc.backgroundColor.x, Global.vc.backgroundColor.y,
            Global.vc.backgroundColor.z, 1f)
        fboBatch.begin()
        val background = background
        val backgroundFront = backgroundFront
        // If background is not null
        if (background != null) {
            // Apply the wobble shader before drawing
            if (wobbleBackground) ShaderLoader.setWobbleShader(fboBatch)
            // Brightens the background colour for the gradient. For example, 0.1 becomes
            // (0.1+0.1)*4 = 0.8, and 0.2 would give 1.2, which Color.set clamps to 1.
            drawColor2.set((Global.vc.backgroundColor.x + 0.1f) * 4f,
                (Global.vc.backgroundColor.y + 0.1f) * 4f,
                (Global.vc.backgroundColor.z + 0.1f) * 4f, 1f)
            fboShapeDrawer.filledRectangle(0f, 480f, 1280f, 320f, drawColor,
                drawColor, drawColor2, drawColor2)
            drawColor.set(0.65f ,0.65f, 0.65f, 1f)
            fboBatch.color = drawColor
            // Centred at (640, 400) and, when rotateBackground is set, spun about its own centre
            // at 1.5 degrees per second of stateTime.
            fboBatch.draw(background, 640f - background.width / 2,
                400f - background.height / 2, background.width / 2f, background.height / 2f,
                background.width.toFloat(), background.height.toFloat(), 1f, 1f,
                if (rotateBackground) (stateTime * 1.5f) % 360f else 0f, 0, 0, background.width,
                background.height, false, false)
            // Stop using the wobble shader
            if (wobbleBackground) {
                fboBatch.shader = null
                fboBatch.flush()
            }
            // Set the color back to default
            fboBatch.color = Color.WHITE
        } else {
            // Without a background, four quadrant rectangles are drawn, two with negative widths
            // so they are mirrored. Each blends baseColor into black at one corner.
            drawColor2.set(0f, 0f, 0f, 1f)
            fboShapeDrawer.filledRectangle(0f, 400f, 640f, 400f, baseColor, baseColor,
                baseColor, drawColor2)
            fboShapeDrawer.filledRectangle(640f, 0f, -640f, 400f, baseColor, drawColor2,
                baseColor, baseColor)
            fboShapeDrawer.filledRectangle(1280f, 400f, -640f, 400f, baseColor,
                baseColor, baseColor, drawColor2)
            fboShapeDrawer.filledRectangle(640f, 0f, 640f, 400f, baseColor, drawColor2, baseColor,
                baseColor)
        }
        // The debug flags replace the whole scene with the reflection buffer or the water mask.
        if (Global.debugDrawWaterTexture) {
            fboBatch.draw(reflectionRegion, 0f, 0f)
        }
        else {
            if (Global.debugDrawMaskScene) {
                fboBatch.draw(infoRegion, 0f, 0f)
            } else {
                drawSortedChildren(fboBatch, 1f)
                if (backgroundFront != null) {
                    drawColor.set(0.75f ,0.75f, 0.75f, 1f)
                    fboBatch.color = drawColor
                    fboBatch.draw(backgroundFront,640f - backgroundFront.width / 2,
                        400f - backgroundFront.height / 2, backgroundFront.width.toFloat(),
                        backgroundFront.height.toFloat())
                    fboBatch.color = Color.WHITE
                }
                rain.draw(fboBatch, 0f)

                // The batch is ended here because drawWater and drawHiddenHumans call begin and
                // end with their own shaders.
                fboBatch.end()
                if (Settings.setting?.lowSetting != true) {
                    if (!Global.debugRemoveWater) {
                        drawWater(fboBatch, infoRegion, reflectionRegion, 1f)
                    }
                    if (drawHidden) {
                        drawHiddenHumans(fboBatch, humanMaskedRegion,
                            humanRegion, 1f)
                    }
                }
                // Restarted for the lights and UI, which draw unshaded over the water results.
                fboBatch.begin()
                LightingManager.drawLights(fboBatch)
                if (charUIGroup?.isVisible == true) {
                    charUIGroup?.drawUI(fboBatch, 1f)
                }
                hitUIGroup?.apply {
                    if (isVisible) draw(fboBatch, 1f)
                }
            }
        }
        fboBatch.end()
        fboScreen.end()
        fboRegion.setRegion(fboScreen.colorBufferTexture)
        fboRegion.flip(false, true)
    }

    /**
     * Chooses the shockwave copy while the effect runs and sets the texture filter every frame
     * from the screen-filter setting. Any other value, including no settings, uses linear
     * filtering plus the uneven-scaling shader, which is cleared again after the draw.
     */
    override fun draw(batch: Batch, alpha: Float) {
        val region = if (shockwaveStart) fboShockwaveRegion else fboRegion
        when(Settings.setting?.screenFilterType) {
            SettingsElts.EScreenFilter.Nearst -> {
                region.texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest)
            }
            SettingsElts.EScreenFilter.Linear -> {
                region.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            }
            else -> {
                region.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                ShaderLoader.setUnevenScalingShader(batch, region, region.regionWidth.toFloat(), region.regionHeight.toFloat())
            }
        }
        batch.draw(region, 0f, 0f)
        batch.shader = null
    }

    /**
     * Builds each ActorView's behindList for the depth sort by comparing every ordered pair. An
     * actor with a higher compareIndex always goes behind one with a lower index. Actors with
     * equal index and overlapping aa/bb/hh ranges use the xx/yy/zz tests. Because each pair is
     * seen in both orders, index edges are added twice; visitNode's finished check turns the
     * repeat into a no-op.
     */
    fun createGraph() {
        val dir = ViewController.xxAxis
        unSortedChildren.forEach {
            val obj = (it as ActorView)
            // The visit flags are cleared here so visitNode starts a fresh traversal.
            obj.isoVisited = false
            obj.isoFinished = false
        }
        for (i in 0 until unSortedChildren.size) {
            val obj = unSortedChildren[i] as ActorView
            // Clear the previous list
            obj.behindList.clear()
            for (j in 0 until unSortedChildren.size) {
                //BEHIND
                if (j != i) {
                    val obj2 = unSortedChildren[j] as ActorView
                    when {
                        obj.compareIndex < obj2.compareIndex -> obj.behindList.add(obj2)
                        obj.compareIndex > obj2.compareIndex -> obj2.behindList.add(obj)
                        else -> {
                            //COLLIDE
                            if (obj.aaMin < obj2.aaMax && obj2.aaMin < obj.aaMax &&
                                obj.bbMin < obj2.bbMax && obj2.bbMin < obj.bbMax &&
                                obj.hhMin < obj2.hhMax && obj2.hhMin < obj.hhMax) {
                                // When the xx, yy and zz ranges all overlap, obj2 goes behind obj
                                // if the y values are within 3 and obj has the larger logicalZ, or
                                // if the logicalZ values are within 3 and obj has the smaller
                                // logicalY.
                                if (!(obj2.xxMax < obj.xxMin) && !(obj.xxMax < obj2.xxMin) &&
                                    !(obj2.yyMax < obj.yyMin) && !(obj.yyMax < obj2.yyMin) &&
                                    !(obj2.zzMax < obj.zz) && !(obj.zzMax < obj2.zz)) {
                                    if (abs(obj.y - obj2.y) < 3f && obj.logicalZ > obj2.logicalZ) {
                                        obj.behindList.add(obj2)
                                    }
                                    else if (abs(obj.logicalZ - obj2.logicalZ) < 3f && obj.logicalY < obj2.logicalY) {
                                        obj.behindList.add(obj2)
                                    }
                                } else {
                                    // When the ranges are separate, the test depends on the view
                                    // direction ViewController.xxAxis. The four cases differ only
                                    // in which xx and yy edges are compared.
                                    when (dir) {
                                        Dir.UL -> {
                                            if (obj.zz > obj2.zzMax || obj.xxMax < obj2.xxMin
                                                || obj.yyMin > obj2.yyMax) {
                                                obj.behindList.add(obj2)
                                            }
                                        }
                                        Dir.DL -> {
                                            if (obj.zz > obj2.zzMax || obj.xxMin > obj2.xxMax
                                                || obj.yyMin > obj2.yyMax) {
                                                obj.behindList.add(obj2)
                                            }
                                        }
                                        Dir.UR -> {
                                            if (obj.zz > obj2.zzMax || obj.xxMax < obj2.xxMin
                                                || obj.yyMax < obj2.yyMin) {
                                                obj.behindList.add(obj2)
                                            }
                                        }
                                        Dir.DR -> {
                                            if (obj.zz > obj2.zzMax || obj.xxMin > obj2.xxMax
                                                || obj.yyMax < obj2.yyMin) {
                                                obj.behindList.add(obj2)
                                            }
                                        }
                                        else -> {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun getCmp() = cmp
    fun getRotCmp() = rotCmp
    fun getLowCmp() = lowCmp
    fun getWaterCmp() = waterCmp
    var sortIndex = 0

    /**
     * Low settings use lowCmp alone and rotation uses rotCmp. Otherwise a topological depth sort
     * runs: createGraph, then visitNode from each actor in insertion order, then sorting by the
     * assigned isoDepth.
     */
    fun sort() {
        //Sort the whole thing
        if (Settings.setting?.lowSetting == true) {
            children.sort(lowCmp)
        } else if (rotating) {
            children.clear()
            children.addAll(unSortedChildren)
            children.sort(rotCmp)
        } else {
            createGraph()
            sortIndex = 0
            unSortedChildren.forEach {
                if (!visitNode(null, it as ActorView)) {
                    // A failed visit that starts from a floor returns from sort at once. This
                    // leaves children in the previous frame's order and waterArray unchanged.
                    if (it is FloorView) {
                        return
                    }
                }
            }

            children.clear()
            children.addAll(unSortedChildren)

            children.sort(cmp)
        }
        // waterArray is rebuilt only on high settings, and only when reflections or light shadows
        // are not both explicitly disabled.
        if (Settings.setting?.lowSetting != true &&
           (Settings.setting?.drawWaterReflection != false ||
            Settings.setting?.drawShadowFromLight != false)) {
            waterArray.clear()
            waterArray.addAll(unSortedChildren)
            waterArray.sort(getWaterCmp())
        }
    }

    /**
     * Depth-first visit that numbers a node only after everything behind it, so isoDepth grows
     * from back to front. For example, if A is behind B, visiting B visits A first, giving A depth
     * 1 and B depth 2. Reaching a node that is still in progress means a cycle. The edge is
     * ignored unless the parent or the node is a floor, in which case false is returned up the
     * chain.
     */
    fun visitNode(parent: ActorView?, node: ActorView): Boolean {
        if (node.isoFinished) return true
        if (node.isoVisited) return parent !is FloorView && node !is FloorView
        node.isoVisited = true
        val behindList = node.behindList
        for (behind in behindList.begin()) {
            if (behind != null && !visitNode(node, behind as ActorView)) {
                return false
            }
        }
        behindList.end()
        sortIndex++
        node.isoDepth = sortIndex
        node.isoFinished = true
        return true
    }
    var rotAction: ScreenRotAction? = null

    /**
     * Only ActorView instances are accepted; other actors are silently ignored. An actor already
     * parented here is not added to unSortedChildren a second time.
     */
    override fun addActor(actor: Actor) {
        if (actor is ActorView) {
            if (actor.parent != this) {
                unSortedChildren.add(actor)
            }
            super.addActor(actor)
            actor.onAddedToRoom(this)
        }
    }

    /**
     * Removal from unSortedChildren matches by identity and happens before the group removal.
     */
    override fun removeActor(actor: Actor?): Boolean {
        unSortedChildren.removeValue(actor, true)
        return super.removeActor(actor)
    }

    /**
     * This overload touches unSortedChildren only if the group actually removed the actor.
     */
    override fun removeActor(actor: Actor?, unfocus: Boolean): Boolean {
        val result = super.removeActor(actor, unfocus)
        if (result) {
            unSortedChildren.removeValue(actor, true)
        }
        return result
    }

    /**
     * Clears the shadow step and both ambient-occlusion flags on every floor view.
     */
    fun hideTileshadows() {
        children.forEach {
            if (it is FloorView) {
                it.shadowStep = 0
                it.aoLDraw = false
                it.aoRDraw = false
            }
        }
    }
    // Creation of tile shadows
    fun setTileShadows(southDir: Dir = ViewController.xxAxis) {
        // Resets all floor shadows, then walks the room column by column along the model direction
        // of the view's DR. Each column starts at the first tile that exists and is not a Corner
        // wall.
        val room = room ?: return
        children.forEach {
            if (it is FloorView) {
                it.shadowStep = 0
                it.aoLDraw = false
                it.aoRDraw = false
            }
        }
        val dir = Dir.DR.toModelDir(southDir)
        val start = room.getStartCoord(dir)
        val right = dir.rotate90(-1)
        var xStart = Coord(start)
        // The range -1..SIZE includes one ring of coordinates outside the room.
        while (xStart.xx in -1..room.SIZE_X
            && xStart.yy in -1..room.SIZE_Y) {
            var nearestTile: FloorModel? = null
            var startTile = Coord(xStart)
            while (startTile.xx in -1..room.SIZE_X
                && startTile.yy in -1..room.SIZE_Y) {
                nearestTile = room[startTile]
                if (nearestTile != null && nearestTile.wallType != FloorModel.EWallType.Corner) {
                    break
                } else {
                    startTile += dir
                }
            }
            if (nearestTile != null) {
                // h is the running height, in steps, of whatever casts the shadow onto the next
                // tile.
                var h = (nearestTile.nearFloorHeight ?: nearestTile.topHeight).hStep
                while (startTile.xx in -1..room.SIZE_X
                    && startTile.yy in -1..room.SIZE_Y) {
                    val nearTile = startTile + dir
                    val startModel = room[startTile]
                    val nearModel = room[nearTile]
                    if (nearModel != null && !nearModel.isPit()) {
                        val roomH = (nearModel.nearFloorHeight ?: nearModel.topHeight).hStep
                        // Example: h=5 over a neighbour at 3 gives shadowStep 2, and h drops to 3.
                        // With h=9 over 2, the difference of 7 caps shadowStep at 4 and h drops
                        // only to 6, so a tall drop shades several tiles, losing 3 steps per tile.
                        // A higher neighbour clamps the step to 0 and becomes the new h.
                        val shadowStep = h - roomH
                        // The left ambient-occlusion edge is drawn on the neighbour when the
                        // current tile stands higher than it.
                        if ((((startModel?.nearFloorHeight ?: startModel?.topHeight)?.hStep ?: 0) - roomH) > 0
                            && startModel != null) {
                            (nearModel.view as? FloorView)?.aoLDraw = true
                        }
                        if (shadowStep <= 3) {
                            (nearModel.view as? FloorView)?.shadowStep = max(shadowStep, 0)
                            h = roomH
                        } else {
                            (nearModel.view as? FloorView)?.shadowStep = 4
                            h -= 3
                        }
                    } else {
                        // A missing or pit neighbour casts nothing, but the running height still
                        // falls by 3.
                        h -= 3
                    }

                    // The side neighbour gets the right ambient-occlusion edge when the current
                    // tile is higher, unless the current tile is a bridge or the neighbour is a
                    // pit.
                    val xNearTile = startTile + right
                    val xNearModel = room[xNearTile]
                    val startH = (startModel?.nearFloorHeight ?: startModel?.topHeight)?.hStep ?: 0
                    val xRoomH = (xNearModel?.nearFloorHeight ?: xNearModel?.topHeight)?.hStep ?: 0
                    if (startModel != null && xNearModel != null && startH > xRoomH
                        && !startModel.isBridge() && !xNearModel.isPit()) {
                        (xNearModel.view as? FloorView)?.aoRDraw = true
                    }
                    startTile = nearTile
                }
            }
            xStart = xStart + right
        }
    }

    /**
     * degree*PI/90 is twice the angle in radians, so s = (9 - sin²)/9 is 1 at 0 and 90 degrees and
     * 8/9, about 0.889, at 45. The view therefore shrinks by up to about 11% mid-turn. A corpse's
     * unit view is rotated along with the corpse.
     */
    fun updateRotPos(degree: Float, scale: Boolean = true) {
        //Scale it
        val sinTheta = sin(degree * PI/90f).toFloat()
        val s = if (scale)(9f - sinTheta*sinTheta)/9f else 1f
        children.forEach {
            if (it is ActorView) {
                it.rotate(degree = degree, scale = s)
                when (it) {
                    is CorpseView -> it.unitView?.rotate(degree = degree, scale = s)
                }
            }
        }
    }

    fun rotateScreen(cw: Boolean = true,
                     instant: Boolean = Settings.setting?.instantRotation ?: false) {

        // An unfinished previous rotation is forced to finish; the condition also holds when there
        // is none, and the safe call then does nothing.
        if (rotAction?.isComplete != true) {
            rotAction?.finish()
        }
        SoundManager.playSound("screen_rotation.wav")
        if (instant) {
            rotateScreenInstantly(cw)
           Global.gsm?.resetOnCursorUI()
        } else {
            // A 0.6 s animation using circle easing. Actions.after makes it wait for the group's
            // other actions to complete first.
            rotAction = ScreenRotAction(0.6f, this, cw)
            rotAction?.interpolation = Interpolation.circle
            rotAction?.scale = true
            // TemporalAction already eases percent, so doubleInterpolation set to true would apply
            // the circle curve a second time.
            rotAction?.doubleInterpolation = false
            this.addAction(Actions.after(rotAction))
        }

    }

    /**
     * One clockwise quarter turn for cw; otherwise three clockwise quarter turns, which equal one
     * counter-clockwise turn. The view, move-map window and minimap are then rebuilt for the new
     * direction.
     */
    fun rotateScreenInstantly(cw: Boolean = true) {
        val newDir = if (cw) ViewController.xxAxis.rotateCW90(1)
        else ViewController.xxAxis.rotateCW90(3)
        Global.vc.rePositionView(newDir)
        Windows.moveMapWindow.setMap()
        //Force update of minimap too
        Global.hud?.minimap?.setMap()
        Global.gsm?.onCameraMoved()
    }


    /**
     * Animates a 90 degree turn. Past 22.5 degrees tile shadows are hidden. Past 45 degrees water
     * walls are rechecked and every actor's direction is turned. Past 67.5 degrees shadows are
     * rebuilt for the target direction. Each step runs once per action, guarded by its flag.
     */
    class ScreenRotAction(duration: Float, val roomView: RoomView, var cw: Boolean = true): TemporalAction() {
        var doubleInterpolation = false
        var tileShadowsHidden = false
        var dirsTurned = false
        var tileShadowsSet = false
        var portal: ActorView? = null

        var scale = false
        init {
            this.duration = duration
        }
        /**
         * Clears the stage flags, turns on rotating so sort() uses rotCmp, and stores each actor's
         * position before rotation begins. The compass is pointed at the target direction straight
         * away.
         */
        override fun begin() {
            super.begin()
            Global.gsm?.update()
            Global.gsm?.onCursorOnTileChanged(null, null)
            Global.vc.hideBdryToDraw()
            Global.hud?.compass?.apply {
                setRotation(ViewController.xxAxis.rotateCW90(if (cw) 1 else 3))
            }
            tileShadowsHidden = false
            dirsTurned = false
            tileShadowsSet = false
            roomView.rotating = true
            roomView.children.forEach {
                (it as? ActorView)?.storeOriginalPos()
            }
        }

        override fun reset() {
            super.reset()
        }

        /**
         * Example: clockwise at percent 0.3 the angle is 27 degrees. Actors move to 27 degrees and
         * tile shadows are hidden, while directions still wait for 45.
         */
        override fun update(percent: Float) {
            val maxDegree = 90f
            val p = if (doubleInterpolation) {
                interpolation?.apply(percent) ?: percent
            } else percent
            val degree = maxDegree * p
            if (cw) {
                roomView.updateRotPos(degree, scale = scale)
            } else {
                roomView.updateRotPos(-degree, scale = scale)
            }
            if (degree > maxDegree/4f && !tileShadowsHidden) {
                roomView.hideTileshadows()
                tileShadowsHidden = true
            }
            if (degree > maxDegree/2f && !dirsTurned) {
                dirsTurned = true
                if (cw) {
                    Global.vc.checkWaterWallToDraw(ViewController.xxAxis.rotateCW90(1))
                } else {
                    Global.vc.checkWaterWallToDraw(ViewController.xxAxis.rotateCW90(3))
                }
                roomView.children.forEach {
                    (it as? ActorView)?.apply {
                        // A corpse's own unit view turns too, and falls back to DL if it has no
                        // direction.
                        if (cw) dir = dir.rotateCW90(1)
                        else dir = dir.rotateCW90(3)
                        if (it is CorpseView) {
                            if (cw) {
                                it.unitView?.dir = it.unitView?.dir?.rotateCW90(1) ?: Dir.DL
                            } else {
                                it.unitView?.dir = it.unitView?.dir?.rotateCW90(3) ?: Dir.DL
                            }
                        }
                    }
                }
                //Rotate the directions of corpse and actors

            }
            // Walls are updated on every step, not only when a threshold is crossed.
            Global.vc.hideWallsInRotateAction(cw, degree)
            if (degree > maxDegree*0.75f && !tileShadowsSet) {
                tileShadowsSet = true
                if (cw) {
                    roomView.setTileShadows(ViewController.xxAxis.rotateCW90(1))
                } else {
                    roomView.setTileShadows(ViewController.xxAxis.rotateCW90(3))
                }
            }
        }

        /**
         * rotating is cleared before rotateScreenInstantly applies the final direction. That call
         * rebuilds the view positions, so the animated positions are replaced by the real ones.
         */
        override fun end() {
            super.end()
            portal?.isVisible = true
            roomView.rotating = false
            roomView.rotateScreenInstantly(cw)
            Global.gsm?.resetOnCursorUI()
        }
    }
}
