package com.jalnetor.game.managers

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.UI.SkillIconViewUnit
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.TerrainModel
import com.jalnetor.game.model.Town
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.VFXModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.devices.ItemShrineModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.CardModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.BookView
import com.jalnetor.game.view.BottomEffectView
import com.jalnetor.game.view.CardView
import com.jalnetor.game.view.CorpseView
import com.jalnetor.game.view.DeviceView
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.ItemShrineView
import com.jalnetor.game.view.ItemView
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.ScrollView
import com.jalnetor.game.view.TerrainView
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.VFXActor
import com.jalnetor.game.view.ViewUnitActor
import ktx.actors.minusAssign
import ktx.actors.plusAssign

// Creates views for models, builds room views and sets the current room view on the stage.
class ViewController() {

    private lateinit var stage: MyStage



    private lateinit var actionIndicator: ViewUnitActor

    private lateinit var charUIGroup: CharUIGroup
    private var currentRoomView: RoomView? = null
    private lateinit var hitUIGroup: Group
    private lateinit var selectedMarker: ViewUnitActor
    private lateinit var stickCursor: ViewUnitActor

    private lateinit var assets: Assets

    companion object {
        /**
         * 1280 / 2f = 640; the y centre is 300 minus 13 bottom height steps.
         */
        var centerX: Float = 1280 / 2f
        var centerY = 600 / 2f - RoomGenerator.bottomHeightStep * 13
        var xxAxis = Dir.UR
    }

    private lateinit var cancelActor: Group


    /**
     * An existing ActorView is reused, so calling this again for the same model never builds a
     * second actor.
     */
    fun createView(model: Model): ActorView? {
        return if (model.view != null && model.view is ActorView) {
            model.view as ActorView
        } else if (model.noView) {
            null
        } else {
            var viewActor: ActorView? = null
            // Branches are tried in order and the first type match wins, so ItemShrineModel is
            // tested before DeviceModel.
            if (model is ItemShrineModel) {
                viewActor = ItemShrineView(model, assets)
            } else if (model is DeviceModel) {
                viewActor = DeviceView(model, assets)
            } else if (model is UnitModel) {
                when {
                    model is ItemShrineModel -> {
                        model.createViews()

                        model.inventory?.slots?.forEach { it.itemModel?.let { itemModel -> createView(itemModel) } }
                        model.inventory?.altMain?.itemModel?.let { createView(it) }
                        if (model.inventory?.altOff?.itemModel != null) {
                            createView(model.inventory!!.altOff!!.itemModel!!)
                        }
                        viewActor = ItemShrineView(model, assets)
                    }
                    else -> {
                        // Item views in the inventory and alternate slots are built before the
                        // unit's own view.
                        model.inventory?.slots?.forEach { it.itemModel?.let { itemModel -> createView(itemModel) } }
                        model.inventory?.altMain?.itemModel?.let { createView(it) }
                        if (model.inventory?.altOff?.itemModel != null) {
                            createView(model.inventory!!.altOff!!.itemModel!!)
                        }
                        model.createViews()
                        viewActor = UnitView(model, assets)
                    }
                }
            } else if (model is FloorModel) {
                viewActor = FloorView(model, assets, this)
            } else if (model is ScrollModel) {
                viewActor = ScrollView(model)
            } else if (model is CardModel) {
                viewActor = CardView(model)
            } else if (model is BookModel) {
                viewActor = BookView(model)
            } else if (model is CorpseModel) {
                // A corpse reuses its unit's view, creating it first if missing.
                viewActor = CorpseView(model).apply {
                    if (model.unit != null) {
                        if (model.unit!!.view == null)
                            createView(model.unit!!)
                        unitView = model.unit!!.view as? UnitView

                        // The unit view's stateTime is set to the animation duration, or 0 when
                        // there is no view unit, so the corpse starts at the end of its animation.
                        unitView?.stateTime = unitView?.let { u -> unitView?.vu?.let { vu -> if (u == null || vu == null) 0f else vu.animationDuration } } ?:0f
                    }
                }
            } else if (model is ItemModel) {
                viewActor = ItemView(model)
            } else if (model is TerrainModel) {
                viewActor = TerrainView(Global.assets.getVU(model.vuName), model)
            } else if (model is BottomEffectModel) {
                viewActor = BottomEffectView(model)
            } else if (model is VFXModel) {
                viewActor = VFXActor(Global.assets.getVUOrNull(model.vuName) ?: SkillIconViewUnit(model.vuName), model)
            } else {
                // Any model type not listed here fails loudly instead of getting no view.
                throw Exception("View is not implemented.")
            }
            // The view is stored on the model before perk views are built.
            model.view = viewActor
            model.perks?.forEach { it.createViews() }
            return viewActor
        }
    }

    fun createRoomView(room: Room?): RoomView? {
        room ?: return null
        room.view = RoomView(room)

        // First pass adds floors, upper floors, items and devices; units follow in a second pass,
        // so they are added later and drawn above them.
        room.floors.forEach {
            createView(it.value)?.let { actorView -> room.view?.addActor(actorView) }
            if (it.value.upperFloor != null) {
                createView(it.value.upperFloor!!)?.let { actorView ->
                    if (actorView is FloorView) actorView.setUpper(true)
                    room.view?.addActor(actorView)
                }
            }
            if (it.value.itemModel != null)
                createView(it.value.itemModel!!)?.let { actorView ->
                    room.view?.addActor(actorView)
                }
            // Water and terrain views are created here but not added to the room view.
            if (it.value.waterTerrain != null)
                createView(it.value.waterTerrain!!)
            if (it.value.terrain != null)
                createView(it.value.terrain!!)
            if (it.value.deviceOnFloor != null)
                createView(it.value.deviceOnFloor!!)?.let { actorView ->
                    room.view?.addActor(actorView)
                }
        }
        room.floors.forEach {
            if (it.value.content is UnitModel) {
                createView(it.value.content as UnitModel)?.let { actorView -> room.view?.addActor(actorView) }
            }
        }
        // Effect views other than BottomEffectView are attached before being added to the room
        // view.
        room.turnPerks.forEach {
            it.createViews()
            it.effectModels?.forEach {
                val view = Global.vc.createView(it)
                if (view != null) {
                    if(view !is BottomEffectView && view is ViewUnitActor) {
                        view.attach()
                    }
                    room.view?.addActor(view)
                }
            }
        }
        // Background priority: final boss room, then AbyssalGate mode, then corrupted room, then
        // the room theme.
        if (room.type == DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS) {
            if (Global.gameMode == Environment.EGameMode.Dungeon) {
                room.view!!.background = Global.assets.getBackgroundTexture("vortex_background.png")?.apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }

                room.view!!.backgroundFront = null

                room.view!!.rotateBackground = true

            } else {
                room.view!!.background = Global.assets.getBackgroundTexture("skull_background.png")?.apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }

                room.view!!.backgroundFront = null
                room.view!!.wobbleBackground = true
                room.view!!.rotateBackground = true
            }

        } else if (Global.gameMode == Environment.EGameMode.AbyssalGate) {
            room.view!!.background = Global.assets.getBackgroundTexture("vortex_background.png")?.apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }

            room.view!!.backgroundFront = null

            room.view!!.rotateBackground = true

        }  else if (room.type == DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED) {
            room.view!!.background = Global.assets.getBackgroundTexture("vortex_background.png")?.apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }

            room.view!!.backgroundFront = null

            room.view!!.rotateBackground = true

        }else{

            // A room without a theme, or a theme without these entries, gets a null background.
            room.view!!.background = room.theme?.background?.let { Global.assets.getBackgroundTexture(it) }
            room.view!!.backgroundFront = room.theme?.backgroundFront?.let { Global.assets.getBackgroundTexture(it) }

        }
        if (room is Town) {
            room.storage.createViews()
        }
        // Never null here, because room.view is assigned at the top.
        return room.view!!
    }

    fun removeRoomView() {
        currentRoomView?.remove()
        // Unit UI is stripped from every UnitView of the room view being removed.
        currentRoomView?.children?.forEach {
            if (it is UnitView)
                it.removeUnitUI()
        }
    }

    fun setRoomView(roomView: RoomView?) {
        // A null room view leaves the current view in place.
        roomView ?: return
        PathComputer.clearPathViews()
        removeRoomView()
        // The old view's UI group references are cleared before it is replaced.
        currentRoomView?.charUIGroup = null
        currentRoomView?.hitUIGroup = null
        currentRoomView = roomView
        Global.mc.env.initialTurn = true
        updateInitialPoint(xxAxis)
        // The marker and the char UI group are detached here and re-added after the room view, so
        // they draw above it.
        charUIGroup -= selectedMarker
        stage -= charUIGroup
        charUIGroup.clearChildren()
        hitUIGroup.clearChildren()

        // On Mobile and Tablet HUDs the cancel actor is re-added just before the room view, which
        // places it directly below the room in draw order.
        if (Settings.setting?.hudType?.equalsAmong(SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Tablet) == true) {
            cancelActor.remove()
            stage.addActor(cancelActor)
        }
        stage.addActor(roomView)
        RoomView.rain.setPosition(centerX, centerY)
        stage += charUIGroup
        currentRoomView?.charUIGroup = charUIGroup

        // Town rooms get no selected marker and no hit UI group.
        if (Global.mc.currentRoom?.type != DungeonFloorGenerator.RoomInfo.ERoomType.TOWN) {
            charUIGroup += selectedMarker
            currentRoomView?.hitUIGroup = hitUIGroup
            actionIndicator.remove()
        }

        hideActionIcon()

        checkWaterWallToDraw()
        checkBoundaryToDraw()

        Global.mc.currentRoom?.view?.children?.forEach {
            // Units whose ignoreState() is true, or that have no model, get no unit UI.
            if (it is UnitView && it.model?.ignoreState() == false)
                it.addUnitUI()
        }
        // The action indicator is added last, so it draws above the other char UI children.
        charUIGroup.addActor(actionIndicator)
        rePositionView()
        Global.vc.setFloorOnCursor(null)
        stickCursor.isVisible = false


    }

    fun constructViews(mc: ModelController) {
        // Views are created before the rotation is reset and the quick slots are refreshed.
        mc.env.createViews()
        resetRotation()
        Global.hud?.updateQuickSlots(Global.mc.playerParty)
    }


}
