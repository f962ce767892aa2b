/*
 * Renders one game unit on the board and drives how it looks on screen. It owns the unit's
 * animation frames, equipment layers, blob shadow, water ripples, overhead icon, status UI and
 * floating messages, and it builds libGDX Actions for walking, jumping, falling, dodging and
 * dying. The constructor, updateAnims() and updateViewUnits() turn the model's names and flags
 * into ViewUnit lookups, and match() re-syncs the whole view after the model changes. Each frame,
 * draw() layers bottom effects, outline, ripples, back layer, body, snow and counters under one
 * transform, and resets that transform at the end. positionChanged() moves the shadow, bottom
 * view, UI and icon along with the unit, and several short moves and playAnimAction() hold the
 * model in Global.cm.modelsAnimRunning until their last step.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.ObjectMap
import com.badlogic.gdx.utils.OrderedSet
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.UI.FlickerLabel
import com.jalnetor.game.UI.UnitUI
import com.jalnetor.game.ViewUnits.LabeledIconActor
import com.jalnetor.game.ViewUnits.NextRoomIndicator
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.extendedAction.ExtActions.Companion.execute
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EUnitRelativeDirection
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Terrains.FrozenPuddleTerrain
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.buildings.BuildingModel
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.perks.TimeLimit
import com.jalnetor.game.stats.EStat

import java.util.ArrayList

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import ktx.actors.along
import ktx.actors.then
import ktx.collections.set
import ktx.math.plus
import ktx.math.times

/**
 * Extends ActorView with the model typed as UnitModel. The assets parameter is used only during
 * construction to resolve view units by name; later lookups go through Global.assets.
 */
open class UnitView(override val model: UnitModel, assets: Assets) : ActorView(model) {
    /**
     * Where the unit stands relative to water and ice, chosen by setShadowAndRipple(). inWater and
     * inIce enable drawWaterMask(), inWater also enables ripples, and onIce makes match() raise
     * logicalZ by 5.
     */
    enum class FloorState {
        onFloor,
        inWater,
        inIce,
        onIce
    }

    /**
     * Optional second layer drawn under the unit. setAnim() swaps its animation from bottomAnims,
     * and positionChanged() keeps it 0.1 below the unit's logicalZ.
     */
    var bottomView: ViewUnitActor? = null


    /**
     * Start delay for the next floating message from showMessage(). It grows by a quarter of each
     * message's time and shrinks as messages finish, so a burst of messages appears one after
     * another instead of all at once.
     */
    var delayTime = 0f;

    /**
     * Overwritten on every draw() while the room is not rotating, with whether an outline was
     * actually drawn that frame.
     */
    var drawOutline = false

    /**
     * Extra vertical offset added to dy by the main draw paths.
     */
    var dz = 0f
    var halfTransparent = false
    var icon: ViewUnitActor? = null
    var isTarget = false
    var nString: String? = null
    /**
     * Holds the actor rotation while the shadow passes rotate the actor, and is written back after
     * each pass.
     */
    var rotationReserve = 0f
    var selected = false
    var showedLevelUp = false
    /**
     * Single parking slot for a weapon hidden by hideMainWeapon() or hideOffWeapon(). Both methods
     * share it, so a hide must be paired with its matching show before the other hide is called.
     */
    var tempViewUnit: ViewUnit? = null

    /**
     * Drawn in red by drawLimitNumber() whenever it is not null.
     */
    var timeLimitString: String? = null

    /**
     * Blob shadow actor, created only when the model has haveBlobShadow. It is added to the room
     * in onAddedToRoom() and kept 0.05 below the unit's logicalZ.
     */
    var shadow: ViewUnitActor? = null
    var tint = false
    /**
     * One animation per EAnim, filled by updateAnims() from the model's name map. setAnim() reads
     * it, and a missing entry leaves the current animation in place.
     */
    val anims = ObjectMap<EAnim, ViewUnit>()
    var drawRipple = true
    /**
     * Reusable delta-move actions. avoidAlly() resets and re-aims both on each call rather than
     * creating new ones.
     */
    var moveByDeltaAction = MoveByDeltaAction()
    var moveByDeltaComeAction = MoveByDeltaAction()
    val bottomAnims = ObjectMap<EAnim, ViewUnit>()

    /**
     * Bottom effect views for this unit; draw() renders only the first one, beneath the unit.
     */
    val bottomEffectViews = OrderedSet<BottomEffectView>()

    /**
     * Shows the shadow actor only when both this flag and the unit's own visibility are true.
     * Turning the flag on while the unit is hidden keeps the shadow hidden.
     */
    var drawShadow = true
        set(v) {
            if (v && this.isVisible) {
                shadow?.isVisible = true
            } else {
                shadow?.isVisible = false
            }
            field = v
        }

    /**
     * Half-transparent white. Each new shadow actor gets its own copy, so later edits to one
     * shadow's color do not touch this template.
     */
    val shadowColor = Color(1f, 1f, 1f, 0.5f)
    /**
     * When false, drawShadow(batch) skips both the light-cast and the ambient shadow passes.
     */
    var castShadowFromLightSource = true

    var floorState: FloorState = FloorState.onFloor

    /**
     * Height of the overhead icon above the unit, added to screenHeight. setIcon() picks 0 for
     * buildings and 24 otherwise, and removeIcon() zeroes it.
     */
    var iconY = 24f;

    /**
     * Height of the status UI and messages above the unit, growing by 26 per model height unit.
     * For example, a model height of 2 gives 26*2+20 = 72.
     */
    var uiY = 26 * model.modelHeight.h + 20f

    /**
     * Ripple frames drawn behind (water_ripple) and in front of (ripple_line_front) a unit
     * standing in water. draw() dereferences both with !!, so these assets must exist whenever
     * ripples are drawn.
     */
    var water_ripple: ViewUnit? = Global.assets.viewUnitsMap["water_ripple"]
    var ripple_line_front: ViewUnit? = Global.assets.viewUnitsMap["ripple_line_front"]

    var ui: UnitUI? = null

    /**
     * Label used by setStaticMessage(). The table wrapping it starts hidden and is shown only once
     * a message is set.
     */
    val messageLabel: FlickerLabel = FlickerLabel()
    val staticMessage: Table = Table().also {
        it.add(this.messageLabel).center()
        it.pack()
        it.isVisible = false
    }

    /**
     * Scratch color reused by the draw methods. Each use sets all four channels before the color
     * is assigned to the batch.
     */
    var drawColor = Color()

    /**
     * Floating message tables currently on screen from showMessage(). Their count sets how far the
     * next one rises, and clearMessages() cancels them all.
     */
    var messages: ArrayList<Group> = ArrayList<Group>();

    /**
     * Current main animation frames, swapped by setAnim(). When null, nothing is drawn for the
     * body.
     */
    var vu: ViewUnit? = null

    /**
     * Back layer drawn behind vu. When snow is on and vuSnow exists, most passes draw vuSnow
     * instead.
     */
    var vuBack: ViewUnit? = null

    var drawSnow = false

    var vuSnow: ViewUnit? = null

    /**
     * Mask drawn by drawWaterMask() for units in water or ice. It falls back to the
     * default_unit_water_mask asset when the model names none.
     */
    var water_mask: ViewUnit

    /**
     * Per-body-part layers and tints handed to every ViewUnit draw, indexed by the body part's v
     * value. updateViewUnits() rebuilds them from the inventory.
     */
    val viewUnits: Array<ViewUnit?>;
    val colors: Array<Color?>;

    /**
     * The order of construction matters. anims must be loaded before vu is looked up, and the
     * viewUnits and colors arrays must exist before updateViewUnits() writes into them.
     */
    init {
        drawSnow = model.snowed

        if (model.vuBackName != null) {
            vuBack = assets.viewUnitsMap[model.vuBackName]
        }
        if (model.vuSnowName != null) {
            vuSnow = assets.viewUnitsMap[model.vuSnowName]
        }

        // The icon is built before any UI exists. Since no old icon was attached, setIcon() only
        // creates it here; addUnitUI() attaches it later.
        setIcon()

        // Only characters, destructible obstacles and explosive obstacles get a status UI. It
        // starts hidden, and match() shows it once the unit is on a room.
        if (model.unitType == EUnitType.CHAR || model.unitType == EUnitType.OBS_DEST || model.unitType == EUnitType.OBS_EXPLOSIVE) {
            ui = UnitUI(model).also {
                it.updateTraitTable()
            }
            ui?.isVisible = false
        } else {
            ui = null
        }

        // Both lookups use !!, so a missing named mask, or a missing default mask, throws here.
        water_mask = if (model.waterMaskName != null) {
            assets.viewUnitsMap[model.waterMaskName]!!
        } else {
            assets.viewUnitsMap["default_unit_water_mask"]!!
        }

        // Ripples stay off unless the model sets drawRipple explicitly.
        if (model.drawRipple != null) {
            drawRipple = model.drawRipple!!
        } else {
            drawRipple = false
        }

        // For example, a model height of 2 gives a viewHeight of 1.25.
        viewHeight = model.modelHeight.h * 0.625f
        // Each radius override from the model replaces the inherited value only when the model
        // provides one.
        model.leftR?.also {
            leftR = it
        }
        model.rightR?.also {
            rightR = it
        }
        model.frontR?.also {
            frontR = it
        }
        model.backR?.also {
            backR = it
        }

        // The shadow's viewHeight and radius are zeroed. On the low setting it keeps its scale;
        // otherwise it is scaled to 0.6 on both axes.
        if (model.haveBlobShadow) {

            shadow = ViewUnitActor(assets.viewUnitsMap["shadow"]!!, 0f, 0f, 0f).also {
                it.viewHeight = 0f
                it.positionSubordinated = true
                it.radius = 0f
                val setting = Settings.setting
                if (setting == null || !setting.lowSetting) {
                    it.scaleY = 0.6f
                    it.scaleX = 0.6f
                }
                it.model?.color = Color(shadowColor)
            }
        }

        updateAnims()

        // Both arrays have 35 slots, and every body-part index written by the inventory must fall
        // within them.
        viewUnits = arrayOfNulls<ViewUnit>(35)
        colors = arrayOfNulls<Color>(35)
        updateViewUnits()

        vu = anims[model.currAnim]

        // Terrain-dependent shadow and floor state are resolved only for units already placed in a
        // room.
        if (model.onRoom) {
            setShadowAndRipple()
        }

        castShadowFromLightSource = model.castShadowFromLight;

        // Only the first perk that is a TimeLimit is used; a unit without one skips this step.
        val timeLimit = model.findPerk { it is TimeLimit } as? TimeLimit
        timeLimit?.setInitString(this)
    }

    /**
     * Adds or overwrites one entry for each model anim name that resolves to a loaded view unit.
     * Names that do not resolve are skipped, and existing entries are never removed, so calling it
     * again only adds or replaces entries.
     */
    fun updateAnims() {

        model.animNames.forEach {
            val unit = Global.assets.viewUnitsMap[it.value]
            if (unit != null) {
                anims[it.key] = unit
            }
        }
    }

    /**
     * Passes visibility on to the shadow and to every perk effect whose view is an ActorView, so
     * hiding the unit hides its attached effects too. Unlike the drawShadow setter, this shows the
     * shadow even when drawShadow is false.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        shadow?.isVisible = visible
        model.perks?.forEach {
            it.effectModels?.forEach {
                if (it.view is ActorView) {
                    (it.view as ActorView).setVisible(visible)
                }
            }
        }
    }

    /**
     * Parks the main-hand layer in tempViewUnit and blanks its slot; showMainWeapon() puts it
     * back.
     */
    fun hideMainWeapon() {
        tempViewUnit = viewUnits.getOrNull(UnitInventory.BODY_PARTS.GEAR_MAIN_HAND.v)
        viewUnits[UnitInventory.BODY_PARTS.GEAR_MAIN_HAND.v] = null
    }

    /**
     * Restores whatever tempViewUnit holds. If nothing was hidden, that is null, which blanks the
     * slot.
     */
    fun showMainWeapon() {
        viewUnits[UnitInventory.BODY_PARTS.GEAR_MAIN_HAND.v] = tempViewUnit
        tempViewUnit = null
    }

    /**
     * Same as hideMainWeapon() for the off-hand slot, using the same shared parking field.
     */
    fun hideOffWeapon() {
        tempViewUnit = viewUnits.getOrNull(UnitInventory.BODY_PARTS.GEAR_OFF_HAND.v)
        viewUnits[UnitInventory.BODY_PARTS.GEAR_OFF_HAND.v] = null

    }

    fun showOffWeapon() {
        viewUnits[UnitInventory.BODY_PARTS.GEAR_OFF_HAND.v] = tempViewUnit
        tempViewUnit = null
    }

    /**
     * Attaches the status UI and the icon to the shared character UI group unless UI is globally
     * hidden. The icon's visibility comes from the model's iconVisible flag.
     */
    fun addUnitUI() {
        val unit = model

        if (!Global.hideUI) {
            ui?.also { Global.vc.charUIGroup.addActor(it) }
            icon?.also {
                Global.vc.charUIGroup.addActor(icon)
                it.isVisible = unit.iconVisible
            }
        }
    }

    /**
     * Detaches the UI and the icon but keeps both objects, so addUnitUI() can reattach them.
     */
    fun removeUnitUI() {

        ui?.remove()

        icon?.remove()

    }

    /**
     * Spawns a temporary level_up image centred over the unit, 50 above it. It fades in over 0.2s,
     * holds for 0.6s, then rises 50 over 1s while fading out over 0.8s, after which it removes
     * itself. The whole effect is skipped when motion is skipped for debugging.
     */
    fun showLevelUpImage() {

        if (Global.debugSkipMotion) return

        val image = Image(Global.assets.getUIImage("level_up"))
        // Subtracting half the image width, truncated to a whole pixel, centres the image on the
        // unit's x.
        image.setPosition(getX() - (image.width * 0.5f).toInt(), getY() + 50f)
        image.color.a = 0f
        Global.vc.charUIGroup.addActor(image)

        image.addAction(
            Actions.fadeIn(0.2f).then(Actions.delay(0.6f))
            .then(Actions.moveBy(0f, 50f, 1f).along(Actions.fadeOut(0.8f).then(
                execute(this.showLevelUpImageCallback(image)))))
        )
    }

    private fun showLevelUpImageCallback(image: Image): () -> Unit {
        return { image.remove() }
    }

    /**
     * Same pattern as the level-up image, but it rises only 10 over 2s, and the fade-out starts
     * after a 3s wait. Removal therefore fires 3.8s into that phase, after the rise has ended.
     */
    fun showBossImage() {

        val image = Image(Global.assets.getUIImage("boss"))
        image.setPosition(getX() - (image.width * 0.5f).toInt(), getY() + 50f)
        image.color.a = 0f

        Global.vc.charUIGroup.addActor(image)
        image.addAction(
            Actions.fadeIn(0.2f).then(Actions.delay(0.6f))
            .then(Actions.moveBy(0f, 10f, 2f).along(Actions.delay(3f).then(Actions.fadeOut(0.8f)).then(
                execute(this.showBossImageCallback(image))))))
    }


    private fun showBossImageCallback(image: Image): () -> Unit {
        return { image.remove() }
    }


    /**
     * Shows death_icon 40 above the unit. It fades in over 0.2s, then rises 6 over 0.8s while it
     * waits 0.6s and fades over 0.6s, so removal comes 1.2s into that phase.
     */
    fun showDeathIcon() {
        val image = Image(Global.assets.getUIImage("death_icon"))
        val vector2 = Vector2(getX() - (image.width * 0.5f).toInt(), getY() + 40.0f)
        image.setPosition(vector2.x, vector2.y)
        image.color.a = 0f
        Global.vc.charUIGroup.addActor(image)
        image.addAction(
            Actions.fadeIn(0.2f).then(Actions.moveBy(0f, 6f, 0.8f).along(
                Actions.delay(0.6f).then(Actions.fadeOut(0.6f)).then(
                    execute(this.showDeathIconCallback(image))))))
    }

    private fun showDeathIconCallback(image: Image): () -> Unit {
        return { image.remove() }
    }

    /**
     * Reads the room tile under the model and sets drawShadow and floorState from its water
     * terrain. Water puts the unit in water; ice that is not a frozen puddle puts it inside or on
     * top of the ice; anything else puts it on the floor with a shadow. Dead units and device
     * views never get a shadow. When the room or tile is missing, the terrain step is skipped and
     * the previous floorState stays.
     */
    fun setShadowAndRipple() {
        Global.mc.currentRoom?.get(model.xx, model.yy)?.also {
            if (it.waterTerrain is WaterPuddleTerrain) {

                drawShadow = false
            }
            if (it.waterTerrain is WaterTerrain) {
                drawShadow = false
                floorState = FloorState.inWater
            } else if (it.waterTerrain is IceTerrain && it.waterTerrain !is FrozenPuddleTerrain) {
                drawShadow = false

                // inIce is chosen when the model has a perk that matches the predicate: a null
                // perk, or the dive_perk found through the name-to-id map. An unknown name maps to
                // -1, for which getOrNull returns null.
                floorState = if (model.findPerk(
                        { t -> t == null || t == Global.assets.allPerks.getOrNull(Global.assets.name_id_map.get("dive_perk", -1)) })
                    != null) {
                    FloorState.inIce
                } else {
                    FloorState.onIce
                }
            } else {
                drawShadow = true
                floorState = FloorState.onFloor
            }



            if (model.state == EUnitState.DEAD) {
                drawShadow = false
            }
        }

        if (this is DeviceView) {
            drawShadow = false
        }
    }

    /**
     * Rebuilds the view from the model after a state change. It resets per-turn counters and
     * offsets, reapplies the current animation, floor state and equipment layers, copies the
     * direction to the bottom view and icon, and clears tint. It then calls positionChanged() so
     * every attached actor follows, and finally each model part re-matches its own view.
     */
    override fun match() {
        status_change_label_n = 0
        delayTime = 0f

        // super.match() runs before the local offsets are zeroed and the ice lift is applied, so
        // those adjustments come after whatever it sets.
        super.match()

        dx = 0f; dy = 0f; dz = 0f
        setAnim(model.currAnim)

        // Units on top of ice sit 5 higher, matching the +5 that the walk and jump actions add on
        // ice tiles; indestructible obstacles are not lifted. The floorState checked here is the
        // value from before setShadowAndRipple() runs below.
        if (floorState == FloorState.onIce && model.unitType != EUnitType.OBS_INDEST) {

            logicalZ += 5.0f
        }

        drawSnow = model.snowed
        if (model.onRoom) {
            ui?.isVisible = true
            setShadowAndRipple()
        } else {
            ui?.isVisible = false

        }
        updateViewUnits()

        bottomView?.apply {
            dir = this@UnitView.dir
        }
        icon?.apply {
            dir = this@UnitView.dir
            // The icon stays hidden for dead units even when the model marks it visible.
            isVisible = this@UnitView.model.iconVisible && !this@UnitView.model.isDead
            matchIcon()

        }
        // MoveByDeltaAction writes the unit's dx and dy onto the shadow, so the shadow's offsets
        // are cleared here along with the unit's own.
        shadow?.apply {
            this.dx = 0f
            this.dy = 0f
        }
        tint = false
        positionChanged()
        ui?.updateAIState()

        model.parts?.forEach {
            it?.matchView()
        }
    }

    /**
     * Puts the shadow, the bottom view and each perk effect that is a VFXActor into the room,
     * attaching each effect after it is added. The status UI is added only when the model's state
     * is not ignored.
     */
    override fun onAddedToRoom(roomView: RoomView) {
        shadow?.also {
            roomView.addActor(it)
        }


        bottomView?.apply {
            roomView.addActor(this)
        }


        model.perks?.forEach {
            it.effectModels?.forEach {
                if (it.view is VFXActor) {
                    (it.view as VFXActor).also {
                        roomView.addActor(it)
                        it.attach()
                    }
                }
            }
        }

        if (!model.ignoreState()) addUnitUI()

    }

    /**
     * The unit counts as shown when it is visible and either sits in the scene graph or is
     * represented by a corpse whose view is shown. A missing corpse or corpse view counts as not
     * shown.
     */
    override fun isShown(): Boolean = isVisible && (parent != null || model.corpse?.view?.isShown() ?: false)

    /**
     * Detaches every companion actor before removing the unit itself, so none is left behind in
     * the room or the UI groups.
     */
    override fun remove(): Boolean {
        shadow?.remove();
        ui?.remove()
        icon?.remove()
        bottomView?.remove()
        return super.remove()
    }

    /**
     * Clears every layer, then lets each inventory slot write its layer into viewUnits and colors,
     * tinted by model.color. Hair is held back and drawn only when no head slot holds an item.
     * Head slots are skipped entirely when hideHeadGear is set, and the body armor slot is skipped
     * when hideArmor is set. For dead units, the dead-slot map then overwrites its body parts.
     */
    fun updateViewUnits() {

        val length = viewUnits.size
        for (i in 0 until length) {
            viewUnits[i] = null
            colors[i] = null
        }


        var hasHeadGear: Boolean = false
        model.inventory?.slots?.forEach {
            if (it.slotType == UnitInventory.EInventorySlots.HAIR) {
                //skip, draw later
            } else if (it.slotType in arrayOf(UnitInventory.EInventorySlots.GEAR_HEAD,
                    UnitInventory.EInventorySlots.OUTFIT_HEAD)) {

                // With hideHeadGear set, hasHeadGear stays false, so hair is drawn even when a
                // helmet is equipped.
                if (model.hideHeadGear) {
                    //skip
                } else {
                    if (it.itemModel != null) {
                        hasHeadGear = true;
                    }

                    it.updateViewUnit(viewUnits, colors, model.color)

                }

            } else {

                // Passes every non-head slot, except GEAR_BODY when hideArmor is set.
                if (!model.hideArmor || it.slotType != UnitInventory.EInventorySlots.GEAR_BODY) {
                    it.updateViewUnit(viewUnits, colors, model.color)
                }
            }
        }

        if (!hasHeadGear) {
            model.inventory?.getSlot(UnitInventory.EInventorySlots.HAIR)?.also {
                it.updateViewUnit(viewUnits, colors, model.color)
            }
        }

        if (model.state == EUnitState.DEAD) {
            model.inventory?.deadSlots?.forEach {
                viewUnits[it.key.v] = Global.assets.getVU(it.value)
            }
        }
    }

    /**
     * Switches vu to the requested animation when it exists and otherwise keeps the old one. The
     * bottom view switches too and takes the unit's stateTime, so both layers stay in step.
     * Returns whether the main animation exists; for an EAnim with no entry it returns false and
     * vu is unchanged.
     */
    fun setAnim(animType: EAnim): Boolean {
        anims[animType]?.also {
            vu = it
        }

        bottomAnims[animType]?.also {
            bottomView?.apply {
                this.vu = it
                this.stateTime = this@UnitView.stateTime
            }
        }
        return anims[animType] != null
    }


    /**
     * Returns zero when the animation is not loaded.
     */
    fun getAnimDuration(animType: EAnim): Float {
        return anims[animType]?.animationDuration ?: 0f
    }


    /**
     * Moves the companions to match the unit. The shadow and the bottom view copy x and logicalY
     * and sit 0.05 and 0.1 below logicalZ. The UI sits 10 left of x and uiY above y, and the icon
     * sits iconY plus screenHeight above y.
     */
    override fun positionChanged() {
        super.positionChanged()
        shadow?.apply {
            this.x = this@UnitView.x
            this.logicalY = this@UnitView.logicalY
            this.logicalZ = this@UnitView.logicalZ - 0.05f
            setViewPosition()

            setFlattedPosition()
        }
        ui?.apply {
            setPosition(this@UnitView.x - 10f, this@UnitView.y + this@UnitView.uiY)
        }
        icon?.apply {
            setPosition(this@UnitView.x,
                this@UnitView.y + this@UnitView.iconY + this@UnitView.screenHeight)
        }
        bottomView?.also {
            it.x = this@UnitView.x
            it.logicalY = this@UnitView.logicalY
            it.logicalZ = this@UnitView.logicalZ - 0.1f
            it.setViewPosition()

            it.setFlattedPosition()
        }
    }

    /**
     * Draws the body, then the snow or back layer, mirrored vertically through flipYMat at 70% of
     * the model color and shifted by -dy-8. The back and snow layers are left out in the
     * visibility pass. The batch color and transform are reset before children are drawn.
     */
    fun drawFlipped(batch: Batch, parentAlpha: Float) {
        applyTransform(batch, computeTransform().mul(flipYMat))
        drawColor.set(model.color.r * 0.7f, model.color.g * 0.7f, model.color.b * 0.7f, 1f);
        batch.color = drawColor
        vu?.draw(batch, stateTime, dir, 0, dx, -dy - 8, 0f, viewUnits, colors)
        if (!Global.vc.drawForVisiblity) {
            if (drawSnow && vuSnow != null) {
                (vuSnow)?.draw(batch, stateTime, dir, 0, dx, -dy - 8f, 0f, viewUnits)
            } else {
                vuBack?.draw(batch, stateTime, dir, 0, dx, -dy - 8f, 0f, viewUnits, colors)

            }
        }

        batch.color = Color.WHITE
        resetTransform(batch)
        super.draw(batch, parentAlpha)
        batch.color = Color.WHITE
    }

    /**
     * Chooses one shadow style: in casting-magic mode, one cast per shadow-casting light;
     * otherwise, the flattened ambient shadow.
     */
    fun drawShadow(batch: Batch) {
        if (castShadowFromLightSource) {
            if (LightingManager.castingMagicMode) {
                castShadowFromLightSource(batch, 1f)
            } else {
                drawAmbientShadow(batch, 1f)
            }
        }
    }

    /**
     * Draws the unit squashed to half height, mirrored and sheared through flipShearMat, using a
     * tint shader whose red channel carries half the actor alpha. Rotation and scaleY are restored
     * afterwards, because computeTransform() reads them and the normal draw must not inherit them.
     */
    fun drawAmbientShadow(batch: Batch, parentAlpha: Float) {
        if (drawShadow) {
            rotationReserve = rotation
            scaleY = 0.5f
            applyTransform(batch, computeTransform().mul(flipShearMat))
            drawColor.set(color.a * 0.5f, 0f, 0f, 1f);
            ShaderLoader.setTintShader(batch, 1024f, 1024f, drawColor)
            vu?.draw(batch, stateTime, dir, 0, dx, -dy, 0f, viewUnits, colors)
            if (!Global.vc.drawForVisiblity) {
                if (drawSnow && vuSnow != null) {
                    vuSnow?.draw(batch, stateTime, dir, 0, dx, -dy - 8, 0f, viewUnits);
                } else {
                    vuBack?.draw(batch, stateTime, dir, 0, dx, -dy - 8, 0f, viewUnits, colors)
                }
            }
            batch.shader = null
            batch.color = Color.WHITE
            resetTransform(batch)
            rotation = rotationReserve
            scaleY = 1f
        }
    }

    /**
     * For each shadow-casting light that is not a line light, rotates and stretches the unit away
     * from the light and draws it with the tint shader, whose red channel is the light's
     * intensity. The angle uses the offset with y halved. scaleY is the distance divided by 90,
     * clamped to 0.2..2.5: a distance of 45 gives 0.5, 300 gives 2.5 and 10 gives 0.2. Rotation
     * and scaleY are restored after each light so the passes do not compound.
     */
    fun castShadowFromLightSource(batch: Batch, parentAlpha: Float) {
        run {

            for (light in LightingManager.lights) {

                if (light.castShadow && light.type != LightingManager.MyLight.ELightType.Line) {
                    val vec = Vector2(x - light.x, logicalY - light.y)
                    val angle = Vector2(vec.x, vec.y / 2).angleDeg() - 90f
                    val len = vec.len()
                    rotationReserve = rotation
                    rotation = angle
                    scaleY = max(min(len / 90f, 2.5f), 0.2f)

                    applyTransform(batch, computeTransform())
                    ShaderLoader.setTintShader(batch, 1024f, 1024f,
                        Color(light.lightIntensity, 0f, 1f, 1f))
                    vu?.draw(batch, stateTime, dir, 0, dx, -dy, 0f, viewUnits, colors)
                    if (!Global.vc.drawForVisiblity) {
                        if (drawSnow && vuSnow != null) {
                            vuSnow?.draw(batch, stateTime, dir, 0, dx, -dy - 8, 0f, viewUnits);
                        } else {
                            vuBack?.draw(batch, stateTime, dir, 0, dx, -dy - 8, 0f, viewUnits,
                                colors)
                        }
                    }
                    batch.shader = null
                    batch.color = Color.WHITE
                    resetTransform(batch)
                    rotation = rotationReserve
                    scaleY = 1f
                }
            }
        }
    }

    /**
     * Draws the water mask only for units in water or inside ice, and not in the visibility pass.
     * The batch color is reset to white in every case.
     */
    fun drawWaterMask(batch: Batch, parentAlpha: Float) {
        if (floorState == FloorState.inWater || floorState == FloorState.inIce) {
            if (!Global.vc.drawForVisiblity) {

                applyTransform(batch, computeTransform())
                val color = Color(1f, 0f, 1f, 1f)
                water_mask.draw(batch, stateTime, dir, 0, dx, dy + dz, 0f, null)

                resetTransform(batch)
            }
        }
        batch.color = Color.WHITE
    }

    /**
     * Shows a persistent message above the unit until removeStaticMessage() is called. The table
     * is rebuilt on each call, re-added to the hit UI group and placed uiY above the unit's
     * position at call time. positionChanged() does not move it, so it stays where it was placed.
     */
    fun setStaticMessage(message: String?, color: Color = Color.WHITE) {
        messageLabel.setText(message)
        messageLabel.setColor(color)
        staticMessage.clearChildren()
        staticMessage.add(this.messageLabel).center()
        staticMessage.setDebug(false, true)
        staticMessage.setWidth(0f)
        Global.vc.hitUIGroup.addActor(staticMessage)
        staticMessage.isVisible = true
        staticMessage.setPosition(getX(), getY() + uiY)
    }

    fun removeStaticMessage() {
        staticMessage.remove()
        staticMessage.isVisible = false
    }

    /**
     * Rebuilds the overhead icon from model.iconType. The when maps each type to an icon asset
     * name and, for some types, a label. Dead keeps the default skull_icon, Invasion keeps
     * skull_icon with a label, and unlisted types give no icon. A label yields a LabeledIconActor,
     * a door yields a NextRoomIndicator aimed along the door, and anything else yields a plain
     * LabeledIconActor. A null iconType leaves no icon.
     */
    fun setIcon() {
        // removeIcon() zeroes iconY and reports whether the old icon was attached. For that reason
        // iconY is assigned after the call, and the new icon is attached only if the old one was.
        val iconWasAttached = removeIcon()
        iconY = if (model is BuildingModel) 0f else 24f;
        model.iconType?.also {
            var lable: String? = null
            var iconName: String? = "skull_icon"
            when (it) {
                PathComputer.EIconType.Dead -> {}
                PathComputer.EIconType.Move -> {
                    iconName = "move_icon"
                }
                PathComputer.EIconType.Pickup -> {
                    iconName = "pickup_icon"

                }
                PathComputer.EIconType.Attack -> {
                    iconName = "attack_icon2"
                }
                PathComputer.EIconType.Immune -> {
                    iconName = "immune_icon"

                }
                PathComputer.EIconType.Info -> {
                    iconName = "info_icon"

                }
                PathComputer.EIconType.Select -> {
                    iconName = "select_icon"

                }
                PathComputer.EIconType.Inven -> {
                    iconName = "inven_icon"

                }
                PathComputer.EIconType.Empty -> {
                    iconName = "empty"
                }
                PathComputer.EIconType.Event -> {
                    iconName = "event_icon"
                    lable = bundle("event")

                }
                PathComputer.EIconType.Shop -> {
                    iconName = "icon_shop"

                }
                PathComputer.EIconType.Talk -> {
                    iconName = "speach_bubble_icon"

                }
                PathComputer.EIconType.Set -> {
                    iconName = "set_icon"
                }
                PathComputer.EIconType.PieMenu -> {
                    iconName = "pie_icon"

                }
                PathComputer.EIconType.Door -> {
                    iconName = "arrow_outlined_move"

                }
                PathComputer.EIconType.ExitDoor -> {
                    iconName = "arrow_exit"
                }
                PathComputer.EIconType.NextLevelDoor -> {
                    iconName = "arrow_next_level"
                }
                PathComputer.EIconType.Named -> {
                    lable = bundle("named")
                    iconName = "event_icon"
                }
                PathComputer.EIconType.UnitShop -> {
                    iconName = "icon_shop"
                }
                PathComputer.EIconType.Exchange -> {
                    iconName = "exchange_icon"
                }
                PathComputer.EIconType.Card -> {
                    iconName = "icon_card"
                }
                PathComputer.EIconType.SkillUpgrade -> {
                    iconName = "icon_skill_upgrade"
                }
                PathComputer.EIconType.SkillShop -> {
                    iconName = "icon_skill_shop"
                }
                PathComputer.EIconType.WeaponUpgrade -> {
                    iconName = "icon_weapon_upgrade"
                }
                PathComputer.EIconType.SpellShop -> {
                    iconName = "icon_spell_shop"
                }
                PathComputer.EIconType.Tes -> {
                    iconName = "tes_icon"
                }
                PathComputer.EIconType.CutEntangle -> {
                    iconName = "cut_entangle"
                }
                PathComputer.EIconType.Operate -> {
                    iconName = "operate"
                }
                PathComputer.EIconType.NotUsed -> {
                    lable = bundle("not_used")
                    iconName = "event_icon"
                }
                PathComputer.EIconType.Invasion -> {
                    lable = bundle("invasion")
                }
                PathComputer.EIconType.ConstructBuilding -> {
                    lable = bundle("construct_building")
                    iconName = "construct_icon"
                }
                else -> {
                    iconName = null
                }
            }
            if (iconName != null) {
                val unit = Global.assets.viewUnitsMap[iconName]
                if (unit != null) {
                    if (lable != null) {

                        icon = LabeledIconActor(unit)
                        (icon as LabeledIconActor).setText(lable)

                    } else {

                        if (model is DoorDevice) {

                            val doorDevice = model as DoorDevice

                            icon = NextRoomIndicator(unit)

                            val m = icon?.model

                            // Reinforce doors point their indicator the opposite way from the
                            // door's own direction.
                            if (doorDevice.doorType == DoorDevice.EDoorType.Reinforce) {
                                m?.modelDir = doorDevice.modelDir.opposite()
                            } else {
                                m?.modelDir = doorDevice.modelDir
                            }
                        } else {

                            icon = LabeledIconActor(unit).also {
                                // Unit shops label their plain icon with the localized mercs name.
                                if (model.iconType == PathComputer.EIconType.UnitShop) {
                                    it.setText(I18NManager.getObjName("mercs"))
                                }
                            }
                        }
                    }
                } else {
                    icon = null
                }
            } else {
                icon = null
            }
        }

        // Does nothing when no icon resulted.
        icon?.setPosition(getX(), getY() + iconY + screenHeight)
        if (iconWasAttached)
            addUnitUI()
    }

    /**
     * Uses the same mapping as setIcon() but appends str to the label. Because the label starts as
     * an empty string rather than null, types without a label of their own also get a
     * LabeledIconActor showing just str. For example, Move with str 3 shows the move icon labelled
     * 3.
     */
    fun setIconAndText(str: String) {
        val iconWasAttached = removeIcon()
        iconY = if (model is BuildingModel) 0f else 24f;
        model.iconType?.also {
            var lable: String? = ""
            var iconName: String? = "skull_icon"
            when (it) {
                PathComputer.EIconType.Dead -> {}
                PathComputer.EIconType.Move -> {
                    iconName = "move_icon"

                }
                PathComputer.EIconType.Pickup -> {
                    iconName = "pickup_icon"

                }
                PathComputer.EIconType.Attack -> {
                    iconName = "attack_icon2"

                }
                PathComputer.EIconType.Immune -> {
                    iconName = "immune_icon"

                }
                PathComputer.EIconType.Info -> {
                    iconName = "info_icon"

                }
                PathComputer.EIconType.Select -> {
                    iconName = "select_icon"

                }
                PathComputer.EIconType.Inven -> {
                    iconName = "inven_icon"

                }
                PathComputer.EIconType.Empty -> {
                    iconName = "empty"
                }
                PathComputer.EIconType.Event -> {
                    iconName = "event_icon"
                    lable = bundle("event")

                }
                PathComputer.EIconType.Shop -> {
                    iconName = "icon_shop"
                }
                PathComputer.EIconType.Talk -> {
                    iconName = "speach_bubble_icon"
                }
                PathComputer.EIconType.Set -> {
                    iconName = "set_icon"
                }
                PathComputer.EIconType.PieMenu -> {
                    iconName = "pie_icon"

                }
                PathComputer.EIconType.Door -> {
                    iconName = "arrow_outlined_move"

                }
                PathComputer.EIconType.ExitDoor -> {
                    iconName = "arrow_exit"
                }
                PathComputer.EIconType.NextLevelDoor -> {
                    iconName = "arrow_next_level"
                }
                PathComputer.EIconType.Named -> {
                    lable = bundle("named")
                    iconName = "event_icon"
                }
                PathComputer.EIconType.UnitShop -> {
                    iconName = "icon_shop"
                }
                PathComputer.EIconType.Exchange -> {
                    iconName = "exchange_icon"
                }
                PathComputer.EIconType.Tes -> {
                    iconName = "tes_icon"
                }

                PathComputer.EIconType.SpellShop -> {
                    iconName = "icon_spell_shop"
                }
                PathComputer.EIconType.WeaponUpgrade -> {
                    iconName = "icon_weapon_upgrade"
                }
                PathComputer.EIconType.SkillShop -> {
                    iconName = "icon_skill_shop"
                }
                PathComputer.EIconType.SkillUpgrade -> {
                    iconName = "icon_skill_upgrade"
                }
                PathComputer.EIconType.Card -> {
                    iconName = "icon_card"
                }
                PathComputer.EIconType.CutEntangle -> {
                    iconName = "cut_entangle"
                }
                PathComputer.EIconType.Operate -> {
                    iconName = "operate"
                }
                PathComputer.EIconType.NotUsed -> {
                    lable = bundle("not_used")
                    iconName = "event_icon"
                }
                PathComputer.EIconType.Invasion -> {
                    lable = bundle("invasion")
                }
                PathComputer.EIconType.ConstructBuilding -> {
                    lable = bundle("construct_building")
                    iconName = "construct_icon"
                }
                else -> {
                    iconName = null
                }
            }
            if (iconName != null) {

                val unit = Global.assets.viewUnitsMap[iconName]
                if (unit != null) {
                    if (lable != null) {

                        lable += str
                        icon = LabeledIconActor(unit)
                        (icon as LabeledIconActor).setText(lable)

                    } else if (model is DoorDevice) {

                        val doorDevice = model as DoorDevice

                        icon = NextRoomIndicator(unit)

                        val m = icon?.model

                        if (doorDevice.doorType == DoorDevice.EDoorType.Reinforce) {
                            m?.modelDir = doorDevice.modelDir.opposite()
                        } else {
                            m?.modelDir = doorDevice.modelDir
                        }

                    } else {

                        icon = LabeledIconActor(unit).also {
                            if (model.iconType == PathComputer.EIconType.UnitShop) {
                                it.setText(I18NManager.getObjName("mercs"))
                            }
                        }

                    }
                } else {
                    icon = null

                }


            } else {
                icon = null
            }
        }


        icon?.setPosition(getX(), getY() + iconY + screenHeight)
        if (iconWasAttached)
            addUnitUI()
    }


    /**
     * Installs an icon built by the caller and attaches it at once, without the hideUI check that
     * addUnitUI() uses. iconY is set after removeIcon() because that call zeroes it.
     */
    fun setIcon(icon: ViewUnitActor, iconY: Float = 24f) {
        removeIcon()
        this.iconY = iconY;
        this.icon = icon
        Global.vc.charUIGroup.addActor(icon)
        icon.isVisible = true
        icon.setPosition(getX(), getY() + iconY + screenHeight)
    }


    /**
     * Same as the overload above, but for an asset name. If the name does not resolve, no icon is
     * left, since removeIcon() has already cleared the old one.
     */
    fun setIcon(iconName: String, iconY: Float = 24f) {
        removeIcon()
        val unit = Global.assets.viewUnitsMap[iconName]
        if (unit != null) {
            icon = ViewUnitActor(unit, 0f, 0f, 0f)
        }
        this.iconY = iconY;
        icon?.also {
            Global.vc.charUIGroup.addActor(it)
            it.isVisible = true
            it.setPosition(getX(), getY() + iconY + screenHeight)
        }
    }


    /**
     * Always clears icon and zeroes iconY. Returns true only when the old icon was attached to a
     * parent, which callers use to decide whether to reattach the replacement.
     */
    fun removeIcon(): Boolean {
        if (icon != null && icon!!.hasParent()) {
            icon?.remove()
            icon = null
            iconY = 0f
            return true
        } else {
            icon = null
            iconY = 0f
        }
        return false
    }

    /**
     * Draws the unit through the tint shader in the given color, honoring drawOutline. In the
     * visibility pass, models taller than 2 steps are squashed to the height of 2 steps; for
     * example, hStep 4 gives scaleY 0.5. scaleY is restored to 1 before children are drawn.
     */
    open fun drawTint(batch: Batch, color: Color) {
        scaleY =
            if (Global.vc.drawForVisiblity && model.modelHeight.hStep > 2)
                2f / model.modelHeight.hStep
            else
                1f
        applyTransform(batch, computeTransform())
        ShaderLoader.setTintShader(batch, 1024f, 1024f, color, drawOutline)

        vu?.draw(batch, stateTime, dir, 0, dx, dy, 0f, viewUnits, colors)

        if (!Global.vc.drawForVisiblity) {

            if (drawSnow && vuSnow != null) {
                vuSnow!!.draw(batch, stateTime, dir, 0, dx, dy, 0f, viewUnits);
            } else {
                vuBack?.draw(batch, stateTime, dir, 0, dx, dy, 0f, viewUnits, colors)

            }
        }

        batch.shader = null
        batch.color = Color.WHITE;
        resetTransform(batch)

        scaleY = 1f;

        super.draw(batch, 1f)
    }

    /**
     * Plain two-layer draw, back then body, both offset by dz, with no color, shader or snow
     * handling.
     */
    fun drawHuman(batch: Batch, parentAlpha: Float) {
        applyTransform(batch, computeTransform())


        vuBack?.draw(batch, stateTime, dir, 0, dx, dy + dz, 0f, viewUnits, colors)

        vu?.draw(batch, stateTime, dir, 0, dx, dy + dz, 0f, viewUnits, colors)
        resetTransform(batch)

        super.draw(batch, parentAlpha)
    }

    /**
     * Forces an outline in the given color, with the same visibility-pass squash as drawTint().
     */
    fun drawOutline(batch: Batch, parentAlpha: Float, color: Color = Color.WHITE) {
        scaleY =
            if (Global.vc.drawForVisiblity && model.modelHeight.hStep > 2)
                2f / model.modelHeight.hStep
            else
                1f
        applyTransform(batch, computeTransform())
        ShaderLoader.setOutlineShader(batch, 2048f, 2048f, 1f, color, false)

        vu?.draw(batch, stateTime, dir, 0, dx, dy, 0f, viewUnits, colors)

        if (!Global.vc.drawForVisiblity) {

            if (drawSnow && vuSnow != null) {
                vuSnow!!.draw(batch, stateTime, dir, 0, dx, dy, 0f, viewUnits);
            } else {
                vuBack?.draw(batch, stateTime, dir, 0, dx, dy, 0f, viewUnits, colors)
            }
        }

        batch.shader = null
        batch.color = Color.WHITE;
        resetTransform(batch)
        scaleY = 1f;
        super.draw(batch, parentAlpha)
    }


    /**
     * Decides whether and how to outline the unit this frame, draws the outline if so, and returns
     * true when it was drawn. The color comes from allegiance: allies of the current party are
     * green or red depending on the main player's party, dimmed when out of AP; enemies get the
     * dimmed color; obstacles and neutrals get none. Selection and hovering force white or keep
     * the team color, and the game state decides whether the outline shows at all.
     */
    fun drawOutline(batch: Batch, parentAlpha: Float): Boolean {
        var color: Color?
        if (model.unitType == EUnitType.OBS_DEST || model.unitType == EUnitType.OBS_INDEST ) {
            color = null
        } else {
            if (model.isCurrentPartyAlly()) {
                if (model.isMainPlayerPartyAlly()) {
                    // For example, a main-player ally with 0 AP gets greenTeamDimmedColor.
                    if (model[EStat.AP] > 0) {
                        color = greenTeamColor
                    } else {
                        color = greenTeamDimmedColor
                    }
                } else {
                    if (model[EStat.AP] > 0) {
                        color = redTeamColor
                    } else {
                        color = redTeamDimmedColor
                    }
                }
            } else if (model.isCurrentPartyEnemy()) {
                if (model.isMainPlayerPartyAlly()) {
                    color = greenTeamDimmedColor
                } else {
                    color = redTeamDimmedColor
                }
            } else {
                color = null
            }
        }

        var draw = false
        var _selected = false



        if (selected) {
            color = Color.WHITE
            _selected = true
            draw = true;
        }
        // Holding the function button outlines every unit that has a color. Otherwise only the
        // battle and pre-battle states decide, and other meta states draw no outline unless the
        // unit is selected or hovered.
        if (!InputManager.isButtonDown(GameInput.FUNCTION)) {
            if (Global.mc.metaState in listOf(Environment.EMetaState.Battle,
                    Environment.EMetaState.PrePareBattle)) {

                val currentState = Global.gsm?.currentState
                when (currentState) {
                    is ChooseCharState -> {
                        // While choosing a character, only the party's player-controlled members
                        // with AP left are outlined, in the selected style.
                        if (model.isCurrentPartyMember() && model[EStat.AP] > 0 && model.controlled == EControlled.PLAYER) {
                            draw = true
                            _selected = true
                        }
                    }
                    is ChooseAbilityState -> {
                        if (model[EStat.AP] > 0 && model.isCurrentPartyAlly() && model.controlled == EControlled.PLAYER) {
                            draw = true
                        }
                    }
                    is PrepareBattleState -> {
                        // Before battle every unit is outlined, and party members also get the
                        // selected style.
                        if (!model.isCurrentPartyMember()) {
                            draw = true
                        } else {
                            draw = true
                            _selected = true
                        }
                    }
                    is ChooseTargetState -> {
                        // While choosing a target, everything except indestructible obstacles is
                        // outlined, leaving out dead units that are not allies.
                        if (model.unitType != EUnitType.OBS_INDEST && (model.state != EUnitState.DEAD || model.isCurrentPartyAlly())) {
                            draw = true
                        }
                    }
                    else -> {
                    }
                }
            }
        } else {
            draw = true
        }

        // Hovering always draws, in white if no team color was chosen, so hovered obstacles are
        // outlined too.
        if (onCursor) {
            color = color ?: Color.WHITE
            draw = true
            _selected = true
        }

        if (draw && color != null) {

            ShaderLoader.setOutlineShader(batch, 2048f, 2048f, 1f, color, _selected)

            // Only one layer is outlined: snow if present, else the back layer, else the body. In
            // the visibility pass, the snow and back cases draw nothing.
            if (drawSnow && vuSnow != null) {
                if (!Global.vc.drawForVisiblity) {
                    vuSnow?.draw(batch, stateTime, dir, 0, dx + 0f, dy, 0f, viewUnits);
                }
            } else {
                if (vuBack != null) {
                    if (!Global.vc.drawForVisiblity) {
                        vuBack?.draw(batch, stateTime, dir, 0, dx + 0f, dy + 0f, 0f, viewUnits, colors)
                    }
                } else {
                    vu?.draw(batch, stateTime, dir, 0, dx, dy + dz, 0f, viewUnits)
                }
            }

            // end() and begin() flush the outlined sprites under the outline shader before it is
            // cleared, so the normal body drawn next is unaffected and lands on top.
            batch.end()
            batch.shader = null
            batch.begin()
            return true

        } else {
            return false
        }
    }

    /**
     * Per-frame render of the unit inside one transform: bottom effect, outline, back ripple,
     * tinted back, body and snow layers, front ripple, then the time-limit and activation
     * counters, followed by children. Several layers are skipped in the visibility pass or while
     * the room view rotates.
     */
    override fun draw(batch: Batch, parentAlpha: Float) {

        val currentRoomView = Global.vc.currentRoomView

        // The first bottom effect is drawn at the unit's offset position before the transform is
        // applied, only for living units and only when the room is not rotating.
        if (!(currentRoomView?.rotating
                ?: false) && model.state != EUnitState.DEAD && bottomEffectViews.size > 0) {
            batch.color = color
            this.bottomEffectViews.first().draw(x + dx, y + dy + dz, batch, parentAlpha)
            batch.color = Color.WHITE
        }

        // Only indestructible obstacles are squashed in the visibility pass; for example, hStep 5
        // gives 0.4.
        scaleY =
            if (model.unitType == EUnitType.OBS_INDEST &&
                Global.vc.drawForVisiblity && model.modelHeight.hStep > 2) 2f /
                model.modelHeight.hStep
            else
                1f

        applyTransform(batch, computeTransform())

        if (!(Global.vc.currentRoomView?.rotating ?: false)) {
            // The outline is drawn before the body so that the body covers its interior. It is
            // skipped while Global.cm.cmRunning is set or UI is hidden.
            drawOutline = model.outlineable && !Global.cm.cmRunning && !Global.hideUI && drawOutline(batch,
                parentAlpha)

            // Tint leaves the white tint shader active for the body layers below. It is cleared
            // only after the front ripple.
            if (tint) {
                val color = Color.WHITE
                ShaderLoader.setTintShader(batch, 1024f, 1024f, color)
            }
        }


        val setting = Settings.setting
        // Ripples are drawn 5 lower on the low setting.
        var offset: Float = if (setting != null && setting.lowSetting) -5f else 0f

        // For living units in water, the back ripple goes under the body and the front ripple line
        // over it, both at 60% grey with the actor alpha.
        if (floorState == FloorState.inWater && drawRipple && model.state != EUnitState.DEAD) {
            drawColor.set(0.6f, 0.6f, 0.6f, color.a);
            batch.color = drawColor

            water_ripple!!.draw(batch, stateTime, Dir.DL, 0, dx, dy + 11 + offset, 0f, null)
            batch.color = Color.WHITE
        }

        // Obstacles brighten with height by 0.125 per step plus one: hStep 0 adds 0.125 to each
        // channel, and hStep 3 adds 0.5. Other units use the model color as is.
        if (model.unitType == EUnitType.OBS_DEST) {
            drawColor.set(color.r + (model.pos.zz.hStep + 1) * 0.125f,
                color.g + (model.pos.zz.hStep + 1) * 0.125f,
                color.b + (model.pos.zz.hStep + 1) * 0.125f,
                color.a);
            batch.color = drawColor

        } else if (model.unitType == EUnitType.OBS_INDEST) {
            drawColor.set(color.r + (model.pos.zz.hStep + 1) * 0.125f,
                color.g + (model.pos.zz.hStep + 1) * 0.125f,
                color.b + (model.pos.zz.hStep + 1) * 0.125f,
                color.a);
            batch.color = drawColor
        } else {
            batch.color = model.color
        }

        // For transparent units with a back layer, the back or snow layer is drawn at 30% alpha.
        // Unless the unit is hovered, the same layer is drawn again through a black inner-outline
        // shader in the actor color. Finally the body is drawn at full actor alpha.
        if (vuBack != null && transparent) {
            drawColor.set(batch.color.r, batch.color.g, batch.color.b, color.a * 0.3f);
            batch.color = drawColor
            if (!Global.vc.drawForVisiblity) {
                if (drawSnow && vuSnow != null) {
                    vuSnow?.draw(batch, stateTime, dir, 0, dx + 0f, dy + dz, 0f, viewUnits, colors)
                } else {
                    vuBack?.draw(batch, stateTime, dir, 0, dx + 0f, dy + dz, 0f, viewUnits, colors)
                }
            }
            if (!onCursor) {

                batch.color = color;

                ShaderLoader.setOutlineInnerShader(batch, 1024f, 1024f, Color.BLACK, false)
                if (!Global.vc.drawForVisiblity) {
                    if (drawSnow && vuSnow != null) {
                        vuSnow?.draw(batch, stateTime, dir, 0, dx + 0f, dy + dz, 0f, viewUnits, colors)
                    } else {
                        vuBack?.draw(batch, stateTime, dir, 0, dx + 0f, dy + dz, 0f, viewUnits, colors)
                    }
                }
                batch.shader = null
            }
            drawColor.set(batch.color.r, batch.color.g, batch.color.b, color.a);
            batch.color = drawColor
            vu?.draw(batch, stateTime, dir, 0, dx, dy + dz, 0f, viewUnits, colors)
        } else {
            drawColor.set(batch.color.r, batch.color.g, batch.color.b, color.a);
            batch.color = drawColor

            // Normal path: the back layer unless snow replaces it, then the body, then snow on
            // top.
            if (!Global.vc.drawForVisiblity && !(drawSnow && vuSnow != null)) {
                vuBack?.draw(batch, stateTime, dir, 0, dx, dy + dz, 0f, viewUnits, colors)
            }
            vu?.draw(batch, stateTime, dir, 0, dx, dy + dz, 0f, viewUnits, colors)
            if (!Global.vc.drawForVisiblity && drawSnow) {
                vuSnow?.draw(batch, stateTime, dir, 0, dx, dy + dz, 0f, viewUnits, colors)
            }
        }


        if (!Global.vc.drawForVisiblity) {
            if (floorState == FloorState.inWater && drawRipple && model.state != EUnitState.DEAD) {

                drawColor.set(0.6f, 0.6f, 0.6f, color.a);
                batch.color = drawColor
                ripple_line_front!!.draw(batch, stateTime, Dir.DL, 0, dx, dy + 11 + offset, 0f, null)
                batch.color = Color.WHITE
            }
        }
        batch.shader = null
        batch.color = Color.WHITE;
        // The counters are drawn while the unit transform is still applied, so their positions of
        // 10,0 and 10,12 are relative to the unit.
        if (!Global.hideUI) {
            if (model.state != EUnitState.DEAD) {
                drawLimitNumber(batch)
                drawActivationN(batch)
            }
        }

        // The transform and scaleY are reset before children are drawn.
        resetTransform(batch)
        scaleY = 1f;

        super.draw(batch, parentAlpha)
    }

    companion object {
        /**
         * Refreshes the shared counter font from the current assets. turnFont keeps the font read
         * at companion init until this runs.
         */
        fun reInit() {
            turnFont = Global.assets.pixelOutlinedFont
        }

        /**
         * Negates the y axis.
         */
        val flipYMat = Matrix4(floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f))
        /**
         * Matrix4 takes its values in column-major order, so the 0.6 makes x gain 0.6 times y, a
         * shear along x.
         */
        val shearMat = Matrix4(floatArrayOf(
            1f, 0f, 0f, 0f,
            .6f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f))
        /**
         * Flip composed with the shear, used by drawAmbientShadow().
         */
        var flipShearMat = flipYMat.cpy().mul(shearMat)
        /**
         * Outline colors for the red and green teams, with dimmed variants for units out of AP or
         * on the enemy side.
         */
        var redTeamColor = Color(0.8f, 0.2f, 0f, 1f)
        var greenTeamColor = Color(0f, 0.8f, 0f, 1f)
        var redTeamDimmedColor = Color(0.6f, 0.2f, 0f, 1f)
        var greenTeamDimmedColor = Color(0f, 0.5f, 0.0f, 1f)
        var turnFont = Global.assets.pixelOutlinedFont

    }

    /**
     * Draws timeLimitString in red, then restores the font to the skin's base color, since every
     * unit shares turnFont.
     */
    fun drawLimitNumber(batch: Batch) {
        if (timeLimitString != null) {
            turnFont.color = Color.RED;

            turnFont.draw(batch, timeLimitString!!, 10f, 0f)
            turnFont.color = Global.assets.uiSkin.getColor("base_font_color");

        }
    }

    /**
     * Same pattern in green for nString, drawn 12 above the limit text.
     */
    fun drawActivationN(batch: Batch) {
        if (nString != null) {
            turnFont.color = Color.GREEN;

            turnFont.draw(batch, nString!!, 10f, 12f)
            turnFont.color = Global.assets.uiSkin.getColor("base_font_color");

        }
    }


    /**
     * Draws the bottom and body layers at an explicit direction and position, without applying the
     * actor transform, shader or color. The only state it changes afterwards is the batch color,
     * which it resets to white.
     */
    fun draw(batch: Batch, dir: Dir, x: Float, y: Float) {
        bottomView?.vu?.draw(batch, stateTime, dir, 0, x, y, 0f, viewUnits, colors)

        vu?.draw(batch, stateTime, dir, 0, x, y, 0f, viewUnits, colors)
        batch.color = Color.WHITE;
    }


    /**
     * Builds the item-use animation. Scrolls only wait 0.1s. For other items, the item's view unit
     * goes into the main-hand slot right away, the ITEM animation plays and is restored, and the
     * previous main-hand layer is put back at the end. The swap happens when the action is built,
     * not when it starts.
     */
    public fun showItemAction(item: ItemModel): Action {
        if (item is ScrollModel) {
            return Actions.delay(0.1f)
        }


        val toDraw = (item.view as? ViewUnitActor)?.vu
        val to_put_back = viewUnits[UnitInventory.BODY_PARTS.GEAR_MAIN_HAND.ordinal]
        viewUnits[UnitInventory.BODY_PARTS.GEAR_MAIN_HAND.ordinal] = toDraw

        return this.playAnimAction(EAnim.ITEM, true).then(
            execute {
                viewUnits[UnitInventory.BODY_PARTS.GEAR_MAIN_HAND.ordinal] = to_put_back
            })
    }

    /**
     * Nudges the unit 8 pixels in a direction relative to its facing and back, with a 0.1s pause.
     * Backward, Left and Right turn the facing by 2, 3 and 1 quarter turns clockwise. The model
     * stays in Global.cm.modelsAnimRunning until the final step, which also calls
     * positionChanged() to resync the companions.
     */
    fun moveLittle(dir: EUnitRelativeDirection, duration: Float = 0.03f): Action {
        Global.cm.modelsAnimRunning.add(model)
        val dir_ = when (dir) {
            EUnitRelativeDirection.Forward -> model.modelDir.toDir()
            EUnitRelativeDirection.Backward -> model.modelDir.toDir().rotateCW90(2)
            EUnitRelativeDirection.Left -> model.modelDir.toDir().rotateCW90(3)
            EUnitRelativeDirection.Right -> model.modelDir.toDir().rotateCW90(1)
        }

        val scl = dir_.toVector2().scl(8f)
        // The target is truncated to whole pixels, while the return target is the exact start.
        val to = scl + Vector2(x, y)
        val vector2 = Vector2(x, y)
        return Actions.moveTo(to.x.toInt().toFloat(),
            to.y.toInt().toFloat(),
            duration).then(Actions.delay(0.1f)).then(Actions.moveTo(vector2.x, vector2.y, duration)).then(
            execute {
                Global.cm.modelsAnimRunning.remove(model)
                positionChanged()
            })

    }

    /**
     * Same nudge as moveLittle() with a 0.15s hold. match() is called after the start position and
     * target have been read from the current x and y.
     */
    fun dodge(dir: EUnitRelativeDirection, duration: Float = 0.07f): Action {
        Global.cm.modelsAnimRunning.add(model)
        val x = this.x
        val y = this.y
        val dir_ = when (dir) {
            EUnitRelativeDirection.Forward -> model.modelDir.toDir()
            EUnitRelativeDirection.Backward -> model.modelDir.toDir().rotateCW90(2)
            EUnitRelativeDirection.Left -> model.modelDir.toDir().rotateCW90(3)
            EUnitRelativeDirection.Right -> model.modelDir.toDir().rotateCW90(1)
        }

        val scl = dir_.toVector2().scl(8f)
        val to = scl + Vector2(this.x, this.y)
        match()
        return Actions.moveTo(to.x.toInt().toFloat(),
            to.y.toInt().toFloat(),
            duration).then(Actions.delay(0.15f)).then(Actions.moveTo(x, y, duration)).then(
            execute {
                Global.cm.modelsAnimRunning.remove(model)
                positionChanged()
            })

    }

    /**
     * Steps 14 pixels sideways from fromDir and back, with a 0.3s pause. The offset is fromDir
     * turned a quarter turn, flipped to point down on screen if it pointed up, then flipped again
     * when toDir faces UR or UL. The shadow is hidden until the return step ends.
     */
    fun avoidAlly(fromDir: ModelDir, toDir: ModelDir): Action {
        val delay = 0.125f
        Global.cm.modelsAnimRunning.add(model)
        val x = this.x
        val y = this.y
        val scl = fromDir.toDir().rotateCW90(1).toVector2().scl(14f)

        if (scl.y > 0) {
            scl.scl(-1f)
        }
        if (toDir.toDir() == Dir.UR || toDir.toDir() == Dir.UL) {
            scl.scl(-1f)
        }

        val to = scl + Vector2(this.x, this.y)

        // Both delta actions are reset and given opposite amounts over 0.225s (0.125 times 1.8).
        moveByDeltaAction.reset()
        moveByDeltaAction.setAmount(scl.x, scl.y)
        moveByDeltaAction.setDuration(delay * 1.8f)

        moveByDeltaComeAction.reset()
        moveByDeltaComeAction.setAmount(-scl.x, -scl.y)
        moveByDeltaComeAction.setDuration(delay * 1.8f)

        drawShadow = false
        return Actions.moveTo(to.x.toInt().toFloat(),
            to.y.toInt().toFloat(),
            delay).then(Actions.delay(0.3f)).then(Actions.moveTo(x, y, delay)).then(
            execute {
                Global.cm.modelsAnimRunning.remove(model)
                positionChanged()
                drawShadow = true
            })

    }

    /**
     * Starts the walk animation and a footstep sound chosen from the tile (water, grass, slime or
     * plain) while moving to the tile over 0.325s. Ice tiles add 5 to the target height, matching
     * the lift match() gives units on ice.
     */
    public fun walkToAction(xx: Int, yy: Int, zz: Height): Action {
        return execute {
            setAnim(EAnim.WALK)
            if (floorState == FloorState.inWater) {
                SoundManager.playSoundRandomPitch("foot_steps_water.wav")
            } else {
                val floor = Global.mc.currentRoom?.get(model.coord)
                val terrain = floor?.terrain
                if (terrain is GrassTerrain) {
                    SoundManager.playSoundRandomPitch("foot_steps_grass.wav")
                } else {
                    if (model.slimeWalk) {
                        SoundManager.playSoundRandomPitch("slime_walk.wav")
                    } else
                        SoundManager.playSound("foot_steps.wav")
                }

            }
        }.along(
            ExtActions.moveTo(ViewController.toX(xx, yy),
                ViewController.toY(xx, yy),
                ViewController.toZ(zz) + if (Global.mc.currentRoom?.get(model)?.waterTerrain !is IceTerrain)
                    0f
                else
                    5f,
                0.325f
            )

        )
    }

    /**
     * Drops the unit onto its model tile from 500 above. It shows and places the unit, starts the
     * jump animation, jumps down over 0.25s, plays a splash or landing sound, then goes idle and
     * recomputes shadow and floor state. drawShadow stays off until that final step.
     */
    public fun fallFromSkyAction(): Action {
        return execute {
            isVisible = true;
            drawShadow = false
            logicalZ = ViewController.toZ(model.bottomHeight) + 500f
            setX(ViewController.toX(model.xx, model.yy))
            logicalY = ViewController.toY(model.xx, model.yy)
        }.then(Actions.delay(0.05f).along(
            execute {
                stateTime = 0f
                setAnim(EAnim.JUMP)
            }
        )).then(execute {
            drawShadow = false
            floorState = FloorState.onFloor
        }.along(
            ExtActions.jumpTo(ViewController.toX(model.xx, model.yy),
                ViewController.toY(model.xx, model.yy),
                ViewController.toZ(model.bottomHeight) + if (Global.mc.currentRoom?.get(model.xx,
                        model.yy)?.waterTerrain !is IceTerrain)
                    0f
                else
                    5f,
                0.25f)
        )).then(
            execute {
                if (Global.mc.currentRoom?.get(model)?.waterTerrain is WaterTerrain) {
                    SoundManager.playSound("splash.wav")
                } else
                    SoundManager.playSound("land.wav")
            }.along(
                Actions.delay(0.05f)
            )
        ).then(
            execute {
                setAnim(EAnim.IDLE)
                setShadowAndRipple()
            },
        )
    }

    /**
     * Same fall, aimed at the given floor's top height. With a null floor it only shows and places
     * the unit 500 above its model tile, without falling.
     */
    public fun fallFromSkyAction(floorModel: FloorModel?): Action {
        return if (floorModel != null) {
            execute {
                isVisible = true;
                drawShadow = false
                logicalZ = ViewController.toZ(floorModel.topHeight) + 500f
                setX(ViewController.toX(floorModel.xx, floorModel.yy))
                logicalY = ViewController.toY(floorModel.xx, floorModel.yy)
            }.then(Actions.delay(0.05f).along(
                execute {
                    stateTime = 0f
                    setAnim(EAnim.JUMP)
                }
            )).then(execute {
                drawShadow = false
                floorState = FloorState.onFloor
            }.along(
                ExtActions.jumpTo(ViewController.toX(floorModel.xx, floorModel.yy),
                    ViewController.toY(floorModel.xx, floorModel.yy),
                    ViewController.toZ(floorModel.topHeight) + if (Global.mc.currentRoom?.get(floorModel.xx,
                            floorModel.yy)?.waterTerrain !is IceTerrain)
                        0f
                    else
                        5f,
                    0.25f)
            )).then(
                execute {
                    if (floorModel.waterTerrain is WaterTerrain) {
                        SoundManager.playSound("splash.wav")
                    } else
                        SoundManager.playSound("land.wav")
                }.along(
                    Actions.delay(0.05f)
                )
            ).then(
                execute {
                    setAnim(EAnim.IDLE)
                    setShadowAndRipple()
                },
            )
        } else {
            execute {
                isVisible = true;
                drawShadow = false
                logicalZ = ViewController.toZ(model.topHeight) + 500f
                setX(ViewController.toX(model.xx, model.yy))
                logicalY = ViewController.toY(model.xx, model.yy)
            }
        }
    }


    /**
     * Lifts the unit 900 over 1s and hides it after 0.5s. Shadow and ripples are turned off, and
     * this action does not turn them back on.
     */
    public fun riseToSkyAction(): Action {

        return execute {
            drawShadow = false
            drawRipple = false
            SoundManager.playSoundRandomPitch("wind.wav")
        }.along(ExtActions.moveTo(getX(), this.logicalY, this.logicalZ + 900f, 1f)).along(
            Actions.delay(.5f).then(
                execute {
                    isVisible = false
                }
            )
        )
    }

    /**
     * Jumps to a tile over 0.2s after a 0.005s start. The ice lift and the splash check both look
     * at the tile at model.xx and model.yy, and shadow and floor state are recomputed on landing.
     */
    public fun jumpToAction(xx: Int, yy: Int, zz: Height): Action {
        return Actions.delay(0.005f).along(
            execute {

                stateTime = 0f
                setAnim(EAnim.JUMP)
            }
        ).then(execute {
            drawShadow = false
            floorState = FloorState.onFloor
        }.along(
            ExtActions.jumpTo(ViewController.toX(xx, yy),
                ViewController.toY(xx, yy),
                ViewController.toZ(zz) + if (Global.mc.currentRoom?.get(model.xx,
                        model.yy)?.waterTerrain !is IceTerrain)
                    0f
                else
                    5f,
                0.2f)
        )).then(
            execute {
                if (Global.mc.currentRoom?.get(model.xx, model.yy)?.waterTerrain is WaterTerrain) {
                    SoundManager.playSoundRandomPitch("splash.wav")
                } else
                    SoundManager.playSoundRandomPitch("land.wav")
                setShadowAndRipple()
            }.along(
                Actions.delay(0.005f)
            )
        )
    }

    /**
     * A longer 0.5s leap whose ice lift and splash sound come from the destination floor itself. A
     * null floor gives an empty action.
     */
    public fun leapAction(toFloor: FloorModel?): Action {
        return if (toFloor != null) {

            val xx = toFloor.xx
            val yy = toFloor.yy
            val zz = toFloor.topHeight

            Actions.delay(0.1f).along(
                execute {

                    stateTime = 0f
                    setAnim(EAnim.JUMP)
                }
            ).then(execute {
                drawShadow = false
                floorState = FloorState.onFloor
            }.along(
                ExtActions.jumpTo(ViewController.toX(xx, yy),
                    ViewController.toY(xx, yy),
                    ViewController.toZ(zz) + if (toFloor.waterTerrain !is IceTerrain)
                        0f
                    else
                        5f,
                    0.5f)
            )).then(
                execute {
                    if (toFloor.waterTerrain is WaterTerrain) {
                        SoundManager.playSoundRandomPitch("splash.wav")
                    } else
                        SoundManager.playSoundRandomPitch("land.wav")
                    setShadowAndRipple()
                }
            )
        } else {
            execute { }
        }
    }

    /**
     * ff removes both the 0.1s start delay and the 0.08s landing pause; delay=false removes only
     * the landing pause.
     */
    public fun leapAction(xx: Int, yy: Int, zz: Height, ff: Boolean = false, delay: Boolean = true): Action {
        return Actions.delay(
            if (ff)
                0f
            else
                0.1f).along(
            execute {

                stateTime = 0f
                setAnim(EAnim.JUMP)
            }
        ).then(execute {
            drawShadow = false
            floorState = FloorState.onFloor
        }.along(
            ExtActions.jumpTo(ViewController.toX(xx, yy),
                ViewController.toY(xx, yy),
                ViewController.toZ(zz) + if (Global.mc.currentRoom?.get(model.xx,
                        model.yy)?.waterTerrain !is IceTerrain)
                    0f
                else
                    5f,
                0.5f)
        )).then(
            execute {
                if (Global.mc.currentRoom?.get(model.xx, model.yy)?.waterTerrain is WaterTerrain) {
                    SoundManager.playSoundRandomPitch("splash.wav")
                } else
                    SoundManager.playSoundRandomPitch("land.wav")
                setShadowAndRipple()
            }.along(
                Actions.delay(
                    if (ff || !delay)
                        0f
                    else
                        0.08f)
            )
        )
    }

    /**
     * The jump animation starts at once, followed by a 0.2s fall with the same landing handling as
     * jumpToAction().
     */
    public fun fallToAction(xx: Int, yy: Int, zz: Height): Action {
        return execute {
            stateTime = 0f
            setAnim(EAnim.JUMP)
        }.then(execute {
            drawShadow = false
            floorState = FloorState.onFloor
        }.along(
            ExtActions.jumpTo(ViewController.toX(xx, yy),
                ViewController.toY(xx, yy),
                ViewController.toZ(zz) + if (Global.mc.currentRoom?.get(model.xx,
                        model.yy)?.waterTerrain !is IceTerrain)
                    0f
                else
                    5f,
                0.2f)
        )).then(
            execute {
                if (Global.mc.currentRoom?.get(model.xx, model.yy)?.waterTerrain is WaterTerrain) {
                    SoundManager.playSoundRandomPitch("splash.wav")
                } else
                    SoundManager.playSoundRandomPitch("land.wav")
                setShadowAndRipple()
            }.along(
                Actions.delay(0.05f)
            )
        )

    }


    /**
     * Fast-forward move: straight to the tile in 0.05s, with no animation, sound or ice lift.
     */
    public fun ffMoveAction(xx: Int, yy: Int, zz: Height): Action {
        return ExtActions.moveTo(ViewController.toX(xx, yy), ViewController.toY(xx, yy), ViewController.toZ(zz), 0.05f)
    }


    /**
     * Fast-forward jump in 0.05s through jumpToHigher.
     */
    public fun ffJumpAction(xx: Int, yy: Int, zz: Height): Action {
        return ExtActions.jumpToHigher(ViewController.toX(xx, yy), ViewController.toY(xx, yy), ViewController.toZ(zz), 0.05f)

    }

    /**
     * The duration grows with the height change: dZ 2 gives (1+1)*0.25 = 0.5s, or 0.1s with ff.
     */
    public fun flyMoveAction(xx: Int, yy: Int, zz: Float, dZ: Float, ff: Boolean = false): Action {
        return ExtActions.moveTo(ViewController.toX(xx, yy), ViewController.toY(xx, yy), ViewController.toZ(zz), (1+ dZ*0.5f)*(if (ff) 0.05f else 0.25f))

    }

    /**
     * The walk animation is set when the action is built, not when it runs, and the footstep sound
     * plays after arrival.
     */
    public fun moveAction(xx: Int, yy: Int, zz: Height): Action {
        setAnim(EAnim.WALK)
        return Actions.delay(0.02f).then(
            ExtActions.jumpToLower(ViewController.toX(xx, yy), ViewController.toY(xx, yy), ViewController.toZ(zz), 0.125f)
         ).then(execute {
            if (floorState == FloorState.inWater) {
                SoundManager.playSoundRandomPitch("foot_steps_water.wav")
            } else {
                val floor = Global.mc.currentRoom?.get(model.coord)
                val terrain = floor?.terrain
                if (terrain is GrassTerrain) {
                    SoundManager.playSoundRandomPitch("foot_steps_grass.wav")
                } else {
                    if (model.slimeWalk) {
                        SoundManager.playSoundRandomPitch("slime_walk.wav")
                    } else
                        SoundManager.playSoundRandomPitch("foot_step.wav")
                }

            }
        })
    }

    /**
     * Immediately drops hover, hides the icon, removes the UI and swaps in the dead layers; the
     * returned action then plays the death sequence. Characters wait 0.2s first, others 0. The
     * view is paused during the effect. With coolDeathEffect the unit is tinted, a flame burst is
     * shown, and the second wait is ten times longer (2s for a character).
     */
    public fun deadAction(): Action {
        onCursor = false
        icon?.isVisible = false
        removeUnitUI()
        updateViewUnits()
        val delay = when (model.unitType) {
            EUnitType.CHAR -> 0.2f
            else -> 0f
        }
        return Actions.delay(delay).then(
            execute {
                stateTime = 0f
                pause = true

                if (model.unitType == EUnitType.CHAR)
                    if (model.coolDeathEffect) {
                        tint = true
                        showParticleEffect("flame_large",
                            model,
                            Vector3(0f, 0f, 10f),
                            1.7f,
                            false,
                            "death_explosion.wav")
                    } else {
                        if (!Global.noScream) {
                            // The scream uses the model's death-agony sound, or dead.wav when it
                            // has none, only when settings exist and deathAgony is on. The death
                            // icon is shown whenever screams are allowed.
                            val screamFilename = Settings.setting?.let {
                                if (it.deathAgony) {
                                    model.deathAgonyName ?: "dead.wav"
                                } else {
                                    ""
                                }
                            } ?: ""

                            SoundManager.playSoundRandomPitch(screamFilename)
                            showDeathIcon()
                        }
                    }
            }).then(Actions.delay(delay * if (model.coolDeathEffect) 10f else 1f)).then(
            execute {
                // Floating messages are cleared before the smoke, and non-character units lose
                // their shadow at the very end.
                clearMessages()
                if (model.coolDeathEffect) {
                    tint = false
                } else {
                    showEffect("smoke",
                        model,
                        Vector3(0f, 0f, 10f),
                        false)
                    if (!Global.noScream) {
                        if (model.unitType == EUnitType.CHAR && !Global.noScream) {

                            SoundManager.playSound("dark_magic.wav")

                        }
                    }
                }
                pause = false
            }
        ).then(execute {
            if (model.unitType != EUnitType.CHAR) {

                drawShadow = false
            }
        }
        )
    }

    /**
     * Off-room counterpart of deadAction(): it only removes the UI and, for non-characters, the
     * shadow.
     */
    public fun deadActionOnNotRoom() {
        removeUnitUI()
        if (model.unitType != EUnitType.CHAR) {
            drawShadow = false
        }
    }


    /**
     * Faces the model's direction and bumps 5 pixels forward and back over about 0.18s, while the
     * GUARD animation plays and then restores idle.
     */
    public fun shieldGuardAction(): Action {
        val dir_ = model.modelDir.toDir()
        val vector2 = dir_.toVector2()
        val scl = vector2 * 5
        dir = model.modelDir.toDir()
        return Actions.moveBy(scl.x,
            scl.y,
            0.04f).then(Actions.delay(0.1f)).then(Actions.moveBy(-scl.x, -scl.y, 0.04f)).along(
            playAnimAction(EAnim.GUARD, true)
        )
    }

    /**
     * Reverses a death: reattaches the UI, goes idle, rebuilds the layers from the model and
     * clears isBelow.
     */
    public fun undoDead() {
        addUnitUI()
        setAnim(EAnim.IDLE)
        updateViewUnits()
        isBelow = false

    }

    /**
     * Same steps as undoDead().
     */
    public fun revive() {
        addUnitUI()
        setAnim(EAnim.IDLE)
        updateViewUnits()
        isBelow = false

    }




    /**
     * Hit test on a box of width by height centred on centerX and centerY: the larger of the two
     * normalized distances must be at most 0.5. For example, with width 20, a point 10 from the
     * centre gives 0.5, which counts as a hit. When touchability is required and the actor is not
     * enabled, nothing is hit.
     */
    override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
        return if (touchable && this.touchable != Touchable.enabled) {
            null
        } else if (max(abs(x - centerX) / width, abs(y - centerY) / height) <= 0.5f) {
            this
        } else {
            null
        }
    }

    /**
     * Takes a centre rather than a corner. sizeChanged() fires only when the width or height
     * actually changes.
     */
    override fun setBounds(centerX: Float, centerY: Float, width: Float, height: Float) {
        if (this.centerX != centerX || this.centerY != centerY) {
            this.centerX = centerX
            this.centerY = centerY
        }
        if (this.width != width || this.height != height) {
            this.width = width
            this.height = height
            this.sizeChanged()
        }
    }

    /**
     * Plays an animation once as an action: resets stateTime for the unit and the bottom view,
     * switches the animation, waits its duration, then runs the callback. Returns a zero delay
     * when the model is in an ignored state or the animation is not loaded. The duration is read
     * when the action is built.
     */
    public fun playAnimAction(anim: EAnim, restore: Boolean = false, addAnimsRunning: Boolean = true): Action {
        if (model.ignoreState() || anims[anim] == null) {
            return Actions.delay(0f)
        }
        if (addAnimsRunning) {
            Global.cm.modelsAnimRunning.add(model)
        }
        return Actions.sequence(execute {
            stateTime = 0f
            bottomView?.stateTime = 0f
            setAnim(anim)
        }, Actions.delay(anims[anim]?.animationDuration ?: 0f),
            execute(playAnimCallback(restore, this, anim)))
    }

    /**
     * Removes the model from the running set even when addAnimsRunning was false.
     */
    private fun playAnimCallback(restore: Boolean, view: UnitView, anim: EAnim): () -> Unit {
        return {
            // restores the idle animation if the played one is still showing
            if (restore && view.vu == view.anims[anim]) {
                view.setAnim(EAnim.IDLE)
            }
            Global.cm.modelsAnimRunning.remove(view.model)
        }
    }

    /**
     * When run, restarts and switches the animation, without waiting or restoring.
     */
    fun setAnimAction(anim: EAnim): RunnableAction {
        return execute {
            stateTime = 0f
            setAnim(anim)
        }
    }

    /**
     * Pops a floating message over the unit. It waits delayTime, then places the message with a
     * random x jitter of up to 5 either way, uiY-8 above the unit. The font grows from 0 to 1 in
     * 0.15s while the message rises delta over 0.2s and holds for half of time; it then floats 15
     * more while fading over 1s and removes itself. Skipped when UI is hidden.
     */
    override fun showMessage(message: String, time: Float, color: Color) {
        if (!Global.hideUI) {
            val table= Table()
            val label = Label(message, Global.assets.uiSkin, "pixel_outlined", color)
            label.isVisible = true
            label.pack()
            table.add(label).center()
            Global.vc.hitUIGroup.addActor(table)
            table.isVisible = true
            messages.add(table)
            label.setFontScale(0.01f)
            // The rise cycles with the list size after adding: sizes 1, 2 and 3 give 20, 30 and
            // 10, so stacked messages spread apart.
            val delta = 10f + (messages.size % 3) * 10f
            table.addAction(
                Actions.delay(delayTime).then(Actions.run {
                    table.setPosition(x + Randomizer.static.nextFloatFromTo(-5f, 5f), y + uiY - 8f)
                })
                .then(ViewController.FontScaleAction(0f,
                    1f,
                    0.15f,
                    label).along(
                    Actions.moveBy(0f, delta, 0.2f).then(Actions.delay(0.5f * time))))
                .then(
                    Actions.run {
                        messages.remove(table)
                        // Each finished message gives back its quarter of time, clamped at 0. For
                        // example, two messages with time 2 push delayTime to 1 and bring it back
                        // to 0.
                        delayTime -= time * 0.25f
                        if (delayTime <= 0)
                            delayTime = 0f
                    })
                .then(Actions.moveBy(0f,
                    15f,
                    1f).along(Actions.fadeOut(1f)))
                .then(Actions.removeActor()))
            // For example, with time 2 the first message waits 0, the next 0.5 and the one after
            // that 1.
            delayTime += time * 0.25f

        }
    }

    /**
     * Stops and removes every floating message before its own cleanup step runs, which is why
     * delayTime is reset here instead.
     */
    fun clearMessages() {
        for (message in messages) {
            message.clearActions()
            message.remove()
        }
        messages.clear()
        delayTime = 0f
    }

    fun showInfo(value: Boolean) {}

    /**
     * Temporal action that slides the enclosing view's dx and dy by a set amount, starting from
     * the target's offsets when the target is a UnitView, and copies both onto the shadow. Because
     * it is an inner class, update() writes the owning view's offsets, not the target's.
     */
    inner class MoveByDeltaAction : TemporalAction() {
        var amountX = 0f
        var amountY = 0f
        var startX = 0f
        var startY = 0f


        /**
         * The start offsets are read when the action begins, not when it is configured. A target
         * that is not a UnitView leaves the previous start values.
         */
        protected override fun begin() {
            super.begin()
            val actor = target as? UnitView
            if (actor != null) {
                startX = actor.dx
                startY = actor.dy
            }
        }

        protected override fun update(percent: Float) {
            dx = startX + amountX * percent
            shadow?.dx = dx
            dy = startY + amountY * percent
            shadow?.dy = dy

        }

        fun setAmount(x: Float, y: Float) {
            amountX = x
            amountY = y
        }
    }
}
