/*
 * Shows an item model as a scene actor: the constructor picks a view unit from the model and,
 * unless the model sets noShadow, builds a half-transparent black shadow actor. The shadow is a
 * separate actor owned by this one: onAddedToRoom adds it to the room, remove takes it out, and
 * matchShadow places or hides it. Each draw variant makes an optional outline pass with the
 * outline shader, then a tinted normal pass, and resets the batch color to white. A countdown
 * string, when set, is drawn in red beside the item.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.ViewUnits.SkeletalAnim
import com.jalnetor.game.ViewUnits.SkeletalAnimViewUnit
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ItemModel.EWeaponType
import com.jalnetor.game.perks.TimeLimit
import ktx.actors.plusAssign
import ktx.actors.then

open class ItemView(model: ItemModel):ViewUnitActor(model) {
    /**
     * Redeclared with the narrower ItemModel type so item fields can be read without casts.
     */
    override var model: ItemModel = model
    public var shadow: ViewUnitActor? = null
    init {
        setVU()
        if (!model.noShadow){
            // The local shadow hides the property until it is stored in this.shadow below.
            var shadow = ViewUnitActor(Global.assets.viewUnitsMap["shadow"]!!,0f,0f,0f)
            shadow.viewHeight = 0.0f
            shadow.positionSubordinated = true
            shadow.radius = 0f
            this.shadow = shadow
            shadow.model?.color?.set(0f, 0f, 0f, 0.5f)
        }
    }
    /**
     * The setter keeps the font in step with the string: a non-null value selects the outlined
     * pixel font and null clears it.
     */
    var timeLimitString : String? = null
        set(value) {
            field = value
            turnFont = if (value != null) Global.assets.pixelOutlinedFont else null
        }

    var turnFont : BitmapFont? = null
    /**
     * This block runs after the timeLimitString and turnFont initializers, so a font picked by the
     * timeLimitString setter here is not reset to null by turnFont's initializer.
     */
    init {
        val timeLimit = model.findPerk { it.name == "TimeLimit" } as? TimeLimit
        timeLimit?.setInitString(this)
    }
    /**
     * Three cases: an empty vuName gives the "empty" unit; a non-null vuNames list builds an armor
     * portrait from the body unit plus up to three more units; otherwise a single lookup runs,
     * falling back to "empty" when it is missing.
     */
    fun setVU(){
        if (model.vuName != ""){
            if(model.vuNames != null){
                var bodyVU = Global.assets.getVUOrNull(model.vuName)
                // getOrNull leaves absent entries null, so a shorter vuNames list still builds a
                // portrait.
                var headVU  = Global.assets.getVUOrNull(model.vuNames?.getOrNull(0))
                var handVU1 =  Global.assets.getVUOrNull(model.vuNames?.getOrNull(1))
                var handVU2 =  Global.assets.getVUOrNull(model.vuNames?.getOrNull(2))
                val armorVU = SkeletalAnimViewUnit("cloth",30f,40f, Global.assets.getSkeletalAnim("armor_portrait"))
                armorVU.playMode = SkeletalAnim.EPlayMode.NORMAL
                armorVU.internalViewUnits = arrayOf(bodyVU,headVU, handVU1, handVU2)
                armorVU.drawInternalViewUnits = true
                vu = armorVU
            } else{
                if(Gdx.app.logLevel >=Application.LOG_DEBUG) Gdx.app.debug("DEBUG", model.vuName)
                var vu = Global.assets.getVUOrNull(model.vuName)
                if(vu != null) this.vu = vu
                else{
                    this.vu = Global.assets.viewUnitsMap["empty"]
                    if(Gdx.app.logLevel >=Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "WARNING : No VU ${model.vuName}")
                }
            }
            // Applies to both non-empty cases, so gun sprites are turned by -90 degrees.
            if (model.weaponType == ItemModel.EWeaponType.Gun){
                rotation = -90f
            }
        } else{
            vu = Global.assets.viewUnitsMap["empty"]
        }
    }


    override fun match() {
        super.match()
        // Corpse views skip the bobbing motion; clearing first keeps repeated match calls from
        // stacking motions.
        if (this !is CorpseView){
            clearActions()
            addMoveMotion()
        }
    }

    fun matchShadow(floorView: FloorView) {
        val floor = floorView.model
        // The shadow shows only while the item lies in a room on a floor whose waterTerrain is not
        // a WaterTerrain; otherwise it is hidden.
        if (this.model.onRoom && floor.waterTerrain !is WaterTerrain) {
            shadow?.let {
                it.isVisible = true
                it.x = floorView.x
                it.logicalY = floorView.logicalY + 0.1f
                it.logicalZ = floorView.topPosition - 0.1f
                it.setViewPosition()
                it.setFlattedPosition()
            }
        } else {
            shadow?.let { it.isVisible = false }
        }

    }
    /**
     * The shadow is a sibling in the room rather than a child, so it has to be removed explicitly.
     */
    override fun remove(): Boolean {
        shadow?.remove()
        return super.remove()
    }
    override fun onAddedToRoom(roomView : RoomView) {
        super.onAddedToRoom(roomView)
        shadow?.let {roomView.addActor(it)}
    }
    fun addMoveMotion(){
        // Moves by +10 on the third axis, then loops -4 and +4 forever, so the offset swings
        // between 10 and 6.
        this += ExtActions.moveBy(0f,0f,10f,1f).then(Actions.forever(ExtActions.moveBy(0f,0f,-4f,1f).then(ExtActions.moveBy(0f,0f,4f,1f))))
    }
    /**
     * Draws shifted 2 units right and uses the actor's own rotation; the rot argument is not read.
     */
    open fun drawItemFloor(batch: Batch, parentAlpha: Float,x: Float, y: Float,
                           scaleX: Float, scaleY: Float, rot : Float,  outlined : Boolean = false, color: Color? = null){
        if (outlined){
            // Outline color by grade: Magic is green, Rare and Legendary are yellow, every other
            // grade is gray.
            val outlineColor = when(model.weaponGrade){
                ItemModel.EWeaponGrade.Magic -> Color.GREEN
                ItemModel.EWeaponGrade.Rare, ItemModel.EWeaponGrade.Legendary -> Color.YELLOW
                else -> Color.GRAY
            }
            ShaderLoader.setOutlineShader(batch, 2048f, 2048f,1f, outlineColor)
            vu?.drawCenter(batch,this.masterView?.stateTime ?: stateTime, 0,
                x + 2f, y + 0f,
                scaleX, scaleY, rotation + 0f)
            // Ending the batch flushes the outlined pass with the outline shader before the shader
            // is cleared and drawing resumes.
            batch.end()
            batch.shader = null
            batch.begin()
        }

        // An explicit color overrides the model tint.
        batch.color = color ?: model.color
        vu?.drawCenter(batch,this.masterView?.stateTime ?: stateTime, 0,
            x + 2f, y + 0f,
            scaleX, scaleY, rotation + 0f)
        batch.color = Color.WHITE
    }

    open fun drawItemCenter(batch: Batch, parentAlpha: Float,x: Float, y: Float,
                            scaleX: Float, scaleY: Float, rot : Float,  outlined : Boolean = false,
                            color: Color? = null){
        // Long weapons get a -90 degree offset; a two-handed sword is then turned to +90 instead.
        var rot_dev = if (model.weaponType.equalsAmong(
                EWeaponType.Spear,
                EWeaponType.Bow,
                EWeaponType.Gun,
                EWeaponType.Sword,
                EWeaponType.Axe,
                EWeaponType.Club,
                EWeaponType.Staff
            )
        ) {
            -90f
        } else {
            0f
        }
        if(model.weaponType == EWeaponType.Sword && model.isTwoHanded) rot_dev = 90f
        if (outlined){
            val outlineColor = when(model.weaponGrade){
                ItemModel.EWeaponGrade.Magic -> Color.GREEN
                ItemModel.EWeaponGrade.Rare, ItemModel.EWeaponGrade.Legendary -> Color.YELLOW
                else -> Color.GRAY
            }
            ShaderLoader.setOutlineShader(batch, 2048f, 2048f,1f, outlineColor)
            vu?.drawCenter(batch,this.masterView?.stateTime ?: stateTime, 0,
                x + 0f, y + 0f,
                scaleX, scaleY, rotation + rot_dev)
            batch.end()
            batch.shader = null
            batch.begin()
        }

        batch.color = color ?: model.color
        vu?.drawCenter(batch,this.masterView?.stateTime ?: stateTime, 0,
            x + 0f, y + 0f,
            scaleX, scaleY, rotation + rot_dev)
        batch.color = Color.WHITE
    }

    /**
     * Same as drawItemCenter.
     */
    open fun drawItemQuick(batch: Batch, parentAlpha: Float,x: Float, y: Float,
                           scaleX: Float, scaleY: Float, rot : Float,  outlined : Boolean = false, color: Color? = null){
        drawItemCenter(batch,parentAlpha, x,y,
            scaleX, scaleY, rot, outlined, color)
    }
    /**
     * Uses the directional draw at the given position with a white outline and always tints with
     * the model color.
     */
    open fun drawItem(batch: Batch, parentAlpha: Float,x: Float, y: Float,
                      scaleX: Float, scaleY: Float, rot : Float,  outlined : Boolean = false){
        if (outlined){
            ShaderLoader.setOutlineShader(batch, 2048f, 2048f,1f, Color.WHITE)
            vu?.draw(batch, this.masterView?.stateTime ?: stateTime, dir, 0, x, y,
                scaleX, scaleY, rotation)
            batch.end()
            batch.shader = null
            batch.begin()
        }

        batch.color = model.color
        vu?.draw(batch, this.masterView?.stateTime ?: stateTime, dir, 0, x, y,
            scaleX, scaleY, rotation)
        batch.color = Color.WHITE
    }
    fun drawLimitNumber(batch: Batch){
        if(timeLimitString != null){
            turnFont?.apply {
                color = Color.RED
                draw(batch, timeLimitString!!, x + 10, y)
                // Turns the shared font back to the skin's base color so other text drawn with it
                // is not red.
                color = Global.assets.uiSkin.getColor("base_font_color")
            }
        }
    }

    /**
     * Always draws outlined; the unit's drawCenterOnFloor flag picks the floor variant, and
     * nothing is drawn without a view unit.
     */
    override fun draw(batch: Batch, parentAlpha: Float) {
        vu?.let {
            batch.color = model.color
            if(it.drawCenterOnFloor){
                drawItemFloor(batch,parentAlpha, x, y,1f,1f,0f, true)
            } else {
                drawItem(batch,parentAlpha, x, y,1f,1f,0f, true)
            }
            drawLimitNumber(batch)
            batch.color = Color.WHITE
        }
    }

}
