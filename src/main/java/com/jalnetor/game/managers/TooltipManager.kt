/*
 * Places hover tooltips on the libGDX scene2d UI stage (Global.ui_stage), either next to a UI
 * actor or above a game model's view on the map. Most show methods return early when
 * Global.noTooltip is set, or when the HUD is touch-only and Global.infoMode is off. They then
 * remove the shared TooltipTable instances from the stage, fill one with text or model info, and
 * add it back. Next they position it from the anchor's stage coordinates on the requested
 * EPosition side and clamp it toward the stage edges with a 5-unit margin. Paired panels sit side
 * by side, top-aligned, and are moved as one block. The tables live in mutable fields that
 * resetTooltips replaces, and tooltipOccur records whether a tooltip was last shown or released.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ScreenToolTipTable
import com.jalnetor.game.UI.TooltipTable
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.Terrains.TerrainModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.FloorView

object TooltipManager {
    /**
     * Main panel, filled by the setTooltip, setItemTooltip and setSkillTooltip methods; addHotKeys
     * also writes only to this one.
     */
    var tooltip: TooltipTable
    /**
     * Right-hand panel shown beside tooltip for comparisons or a second text block; its top edge
     * is aligned with tooltip's and it sits 4 units to the right of it.
     */
    var secandaryTooltip: TooltipTable
    /**
     * Filled only by setInfoTooltip and detached only by releaseInfoTooltip; releaseTooltip leaves
     * it alone.
     */
    var infoTooltip: TooltipTable

    /**
     * Anchored to a model's map view rather than a UI actor; it is filled by setTooltip(floor) and
     * placed by the addScreenTooltip methods, with secandaryScreenTooltip as the panel placed to
     * its right.
     */
    var screenTooltip: ScreenToolTipTable
    var secandaryScreenTooltip: ScreenToolTipTable

    /**
     * Stage-unit offset added to a view's vertical position, so screen tooltips appear above the
     * model rather than on it.
     */
    var TOOLTIP_HEIGHT = 60f
    /**
     * Set true by each anchored or item show method once its guards pass, and false by
     * releaseTooltip and releaseInfoTooltip; setTooltip(floor) does not change it.
     */
    var tooltipOccur = false

    init {
        tooltip = TooltipTable()
        secandaryTooltip = TooltipTable()
        infoTooltip = TooltipTable()

        // Initial width matches the non-touch width used by resetTooltips.
        screenTooltip = ScreenToolTipTable(155f)
        secandaryScreenTooltip = ScreenToolTipTable(155f)

    }

    /**
     * Builds fresh tables instead of reconfiguring the old ones, so the screen tooltip width
     * follows the current HUD mode: 170 on a touch-only HUD, 155 otherwise. The anchored tables
     * are recreated with their default constructor in both modes.
     */
    fun resetTooltips() {
        var defWidth = 155f
        if (Global.isTouchOnlyHUD()) defWidth = 170f

        tooltip = TooltipTable()
        infoTooltip = TooltipTable()
        secandaryTooltip = TooltipTable()
        screenTooltip = ScreenToolTipTable(defWidth)
        secandaryScreenTooltip = ScreenToolTipTable(defWidth)
    }

    /**
     * Clears the text of the main, secondary and both screen panels without removing them from the
     * stage; infoTooltip is not affected.
     */
    fun releaseTooltip() {
        tooltipOccur = false
        if (tooltip != null) tooltip.releaseText()
        if (secandaryTooltip != null) secandaryTooltip.releaseText()
        if (screenTooltip != null) screenTooltip.releaseText()
        secandaryScreenTooltip.releaseText()
    }

    /**
     * Unlike releaseTooltip, this detaches infoTooltip from the stage instead of clearing its
     * text.
     */
    fun releaseInfoTooltip() {
        tooltipOccur = false
        infoTooltip.remove()
    }

    /**
     * Fills the main tooltip without computing a position, so it stays wherever it was last
     * placed; this is the only setter that passes true as setText's fourth argument.
     */
    fun setTooltip(name: String? = null, type: String? = null, str: String, width: Float = 200f) {
        if (Global.noTooltip) return
        if (Global.isTouchOnlyHUD() == true && !Global.infoMode) return
        tooltip.remove()
        secandaryTooltip.remove()
        // releaseTooltip resets tooltipOccur to false, so the flag has to be set after this call,
        // not before it.
        releaseTooltip()
        tooltipOccur = true
        Global.ui_stage.addActor(tooltip)
        tooltip.setText(name, type, str, true, width)
    }

    /**
     * Shows the item, and shows the weapon in the secondary panel, labelled with the
     * "equipped_item" bundle string, when the given unit has a different equipped weapon to
     * compare against. unitModel defaults to Global.mc.selectedModel; a null itemModel shows
     * nothing and leaves the current tooltips in place.
     */
    fun setItemTooltip(actorOnUI: Actor, itemModel: ItemModel?, unitModel: UnitModel? = Global.mc.selectedModel, tooltipPos: EPosition = EPosition.Upper) {
        if (Global.noTooltip) return
        if (Global.isTouchOnlyHUD() == true && !Global.infoMode) return
        if (itemModel == null) return
        tooltipOccur = true
        tooltip.remove()
        secandaryTooltip.remove()

        tooltip.setInfo(itemModel)
        Global.ui_stage.addActor(tooltip)

        // Height of the combined block; it grows to the taller panel when the secondary is shown
        // and drives the Down offset, the vertical clamp and the top alignment.
        var topPanelH = tooltip.height

        var isSecondaryVisible = false

        val equippedWeapon = itemModel.getEquippedWeaponToCompare(unitModel)
        // The secondary is added only when a weapon exists and is a different item; otherwise only
        // the main panel is on the stage after this call.
        if (equippedWeapon != null && equippedWeapon != itemModel) {

            secandaryTooltip.setInfo(equippedWeapon, I18NManager.getBundle("equipped_item") + ": ")
            Global.ui_stage.addActor(secandaryTooltip)
            isSecondaryVisible = true
            topPanelH = Math.max(tooltip.height, secandaryTooltip.height)
        }

        // Stage coordinates of the anchor's bottom-left corner; stage y grows upward, so Upper
        // adds the anchor height and Down subtracts the block height.
        val pos = actorOnUI.localToStageCoordinates(Vector2(0f, 0f))
        var x: Float
        var y: Float
        val space = 5f

        when (tooltipPos) {
            EPosition.Right -> {
                x = pos.x + actorOnUI.width + space
                y = pos.y
            }
            EPosition.Down -> {
                x = pos.x
                y = pos.y - topPanelH - space
            }
            EPosition.Left -> {
                // Left shifts by the full block width so both panels end 5 units left of the
                // anchor; with two 150-wide panels the block is 150 + 150 + 5 - 1 = 304, giving x
                // = pos.x - 309.
                x = pos.x - (if (isSecondaryVisible) (tooltip.width + secandaryTooltip.width + space - 1f) else tooltip.width) - space
                y = pos.y
            }
            EPosition.Upper -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
            else -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
        }

        // Keeps the block 5 units inside the stage vertically: on a 720-high stage with topPanelH
        // 200, a y of 600 becomes 720 - 200 - 5 = 515, and a negative y becomes 5.
        if (y < space)
            y = space
        else if (y > Global.ui_stage.height - topPanelH - space)
            y = Global.ui_stage.height - topPanelH - space

        // The right-edge test uses the combined width when the secondary is shown, so the whole
        // block is pulled left as one; the left edge is checked only when the right-edge test
        // fails.
        if (x > Global.ui_stage.width - (if (isSecondaryVisible) (tooltip.width + secandaryTooltip.width + space - 1f) else (tooltip.width + space)))
            x = Global.ui_stage.width - (if (isSecondaryVisible) (tooltip.width + secandaryTooltip.width + space - 1f) else (tooltip.width + space))
        else if (x < space) x = space


        // Lifts each panel from the block's bottom so their tops line up: with y = 100, topPanelH
        // = 200 and a 120-high main panel, the main panel goes to y = 180 and both tops sit at
        // 300.
        tooltip.setPosition(x, y + topPanelH - tooltip.height)
        secandaryTooltip.setPosition(x + tooltip.width + space - 1f, y + topPanelH - secandaryTooltip.height)
    }

    /**
     * Compares itemModel with an explicit itemCompare instead of the equipped weapon; the
     * secondary panel shows itemCompare labelled with the "reward" bundle string, and each panel
     * receives the other item as its comparison.
     */
    fun setItemTooltip(actorOnUI: Actor, itemModel: ItemModel?, itemCompare: ItemModel?, tooltipPos: EPosition = EPosition.Upper) {
        if (Global.noTooltip) return
        if (Global.isTouchOnlyHUD() == true && !Global.infoMode) return
        if (itemModel == null) return
        tooltipOccur = true
        tooltip.remove()
        secandaryTooltip.remove()

        tooltip.setItemInfo(itemModel, itemCompare)
        Global.ui_stage.addActor(tooltip)

        var topPanelH = tooltip.height

        var isSecondaryVisible = false
        // A null itemCompare, or the same instance as itemModel, leaves only the main panel on the
        // stage.
        if (itemCompare != null && itemCompare != itemModel) {
            secandaryTooltip.setItemInfo(itemCompare, itemModel, I18NManager.getBundle("reward") + ": ")
            Global.ui_stage.addActor(secandaryTooltip)
            isSecondaryVisible = true
            topPanelH = Math.max(tooltip.height, secandaryTooltip.height)
        }

        val pos = actorOnUI.localToStageCoordinates(Vector2(0f, 0f))
        var x: Float
        var y: Float
        val space = 5f
        when (tooltipPos) {
            EPosition.Right -> {
                x = pos.x + actorOnUI.width + space
                y = pos.y
            }
            EPosition.Down -> {
                x = pos.x
                y = pos.y - topPanelH - space
            }
            EPosition.Left -> {
                x = pos.x - (if (isSecondaryVisible) (tooltip.width + secandaryTooltip.width + space - 1f) else tooltip.width) - space
                y = pos.y
            }
            EPosition.Upper -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
            else -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
        }
        if (y < space)
            y = space
        else if (y > Global.ui_stage.height - topPanelH - space)
            y = Global.ui_stage.height - topPanelH - space

        if (x > Global.ui_stage.width - (if (isSecondaryVisible) (tooltip.width + secandaryTooltip.width + space - 1f) else (tooltip.width + space)))
            x = Global.ui_stage.width - (if (isSecondaryVisible) (tooltip.width + secandaryTooltip.width + space - 1f) else (tooltip.width + space))
        else if (x < space) x = space

        tooltip.setPosition(x, y + topPanelH - tooltip.height)
        secandaryTooltip.setPosition(x + tooltip.width + space - 1f, y + topPanelH - secandaryTooltip.height)
    }


    /**
     * Slot-based variant: the item comes from the slot and is compared with the selected model's
     * equipped weapon. Nothing is shown for a null slot or an empty one.
     */
    fun setItemTooltip(actorOnUI: Actor, itemSlot: Slot?, tooltipPos: EPosition = EPosition.Upper) {
        if (Global.noTooltip) return
        if (Global.isTouchOnlyHUD() == true && !Global.infoMode) return
        val itemModel = itemSlot?.itemModel
        if (itemSlot == null || itemModel == null) return
        tooltipOccur = true
        tooltip.remove()
        secandaryTooltip.remove()

        tooltip.setInfo(itemModel)
        Global.ui_stage.addActor(tooltip)

        var topPanelH = tooltip.height

        var isSecondaryVisible = false

        val equippedWeapon = itemModel.getEquippedWeaponToCompare(Global.mc.selectedModel)
        // Comparison is skipped when the slot's owner is a UnitModel; slots with any other owner
        // get the equipped-weapon panel.
        if (equippedWeapon != null && itemSlot.owner !is UnitModel && equippedWeapon != itemModel) {

            secandaryTooltip.setInfo(equippedWeapon, I18NManager.getBundle("equipped_item") + ": ")
            Global.ui_stage.addActor(secandaryTooltip)
            isSecondaryVisible = true
            topPanelH = Math.max(tooltip.height, secandaryTooltip.height)
        }


        val pos = actorOnUI.localToStageCoordinates(Vector2(0f, 0f))
        var x: Float
        var y: Float
        val space = 5f
        when (tooltipPos) {
            EPosition.Right -> {
                x = pos.x + actorOnUI.width + space
                y = pos.y
            }
            EPosition.Down -> {
                x = pos.x
                y = pos.y - topPanelH - space
            }
            EPosition.Left -> {
                x = pos.x - (if (isSecondaryVisible) (tooltip.width + secandaryTooltip.width + space - 1f) else tooltip.width) - space
                y = pos.y
            }
            EPosition.Upper -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
            else -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
        }

        if (y < space)
            y = space
        else if (y > Global.ui_stage.height - topPanelH - space)
            y = Global.ui_stage.height - topPanelH - space

        if (x > Global.ui_stage.width - (if (isSecondaryVisible) (tooltip.width + secandaryTooltip.width + space - 1f) else (tooltip.width + space)))
            x = Global.ui_stage.width - (if (isSecondaryVisible) (tooltip.width + secandaryTooltip.width + space - 1f) else (tooltip.width + space))
        else if (x < space) x = space


        tooltip.setPosition(x, y + topPanelH - tooltip.height)
        secandaryTooltip.setPosition(x + tooltip.width + space - 1f, y + topPanelH - secandaryTooltip.height)
    }


    /**
     * Single-panel ability tooltip; owner and addSkillDesc are passed through to setSkillText, and
     * placement uses the main panel's own size because no secondary is shown.
     */
    fun setSkillTooltip(actorOnUI: Actor, ability: Ability, tooltipPos: EPosition = EPosition.Upper, owner: UnitModel? = null, addSkillDesc: Boolean = true) {
        if (Global.noTooltip) return
        if (Global.isTouchOnlyHUD() == true && !Global.infoMode) return
        tooltipOccur = true
        tooltip.remove()
        secandaryTooltip.remove()
        Global.ui_stage.addActor(tooltip)
        tooltip.setSkillText(ability, owner, addSkillDesc = addSkillDesc)
        // Width and height are read only after setSkillText has filled the panel.
        val pos = actorOnUI.localToStageCoordinates(Vector2(0f, 0f))
        var x: Float
        var y: Float
        val space = 5f
        when (tooltipPos) {
            EPosition.Right -> {
                x = pos.x + actorOnUI.width + space
                y = pos.y
            }
            EPosition.Down -> {
                x = pos.x
                y = pos.y - tooltip.height - space
            }
            EPosition.Left -> {
                x = pos.x - tooltip.width - space
                y = pos.y
            }
            EPosition.Upper -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
            else -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
        }
        // Same 5-unit clamp as the item variants, applied to the main panel alone; for a 200-high
        // panel on a 720-high stage the highest y is 515.
        if (y < space)
            y = space
        else if (y > Global.ui_stage.height - tooltip.height - space)
            y = Global.ui_stage.height - tooltip.height - space

        if (x > Global.ui_stage.width - tooltip.width - space)
            x = Global.ui_stage.width - tooltip.width - space
        else if (x < space) x = space

        tooltip.setPosition(x, y)
    }

    /**
     * Same placement as the Ability variant, with the content coming from a SkillInfo through
     * setAbilityInfoText.
     */
    fun setSkillTooltip(actorOnUI: Actor, abilityInfo: SkillInfo, tooltipPos: EPosition = EPosition.Upper) {
        if (Global.noTooltip) return
        if (Global.isTouchOnlyHUD() == true && !Global.infoMode) return
        tooltipOccur = true

        tooltip.remove()
        secandaryTooltip.remove()

        Global.ui_stage.addActor(tooltip)
        tooltip.setAbilityInfoText(abilityInfo)
        val pos = actorOnUI.localToStageCoordinates(Vector2(0f, 0f))
        var x: Float
        var y: Float
        val space = 5f
        when (tooltipPos) {
            EPosition.Right -> {
                x = pos.x + actorOnUI.width + space
                y = pos.y
            }
            EPosition.Down -> {
                x = pos.x
                y = pos.y - tooltip.height - space
            }
            EPosition.Left -> {
                x = pos.x - tooltip.width - space
                y = pos.y
            }
            EPosition.Upper -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
            else -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
        }

        if (y < space)
            y = space
        else if (y > Global.ui_stage.height - tooltip.height - space)
            y = Global.ui_stage.height - tooltip.height - space

        if (x > Global.ui_stage.width - tooltip.width - space)
            x = Global.ui_stage.width - tooltip.width - space
        else if (x < space) x = space

        tooltip.setPosition(x, y)
    }

    /**
     * Anchored text tooltip; unlike the unanchored setTooltip it positions the panel, and it
     * passes false as setText's fourth argument.
     */
    fun setTooltip(actorOnUI: Actor, name: String? = null, type: String? = null, str: String, width: Float = 200f, tooltipPos: EPosition = EPosition.Upper) {
        if (Global.noTooltip) return
        if (Global.isTouchOnlyHUD() == true && !Global.infoMode) return
        tooltipOccur = true
        tooltip.remove()
        secandaryTooltip.remove()

        Global.ui_stage.addActor(tooltip)

        tooltip.setText(name, type, str, false, width)
        val pos = actorOnUI.localToStageCoordinates(Vector2(0f, 0f))
        var x: Float
        var y: Float
        val space = 5f
        when (tooltipPos) {
            EPosition.Right -> {
                x = pos.x + actorOnUI.width + space
                // For side placements the panel hangs downward with its top edge 12 units above
                // the anchor's bottom: a 100-high panel beside an anchor at y = 300 gets y = 212,
                // with its top at 312.
                y = pos.y - tooltip.height + 12f
            }
            EPosition.Down -> {
                x = pos.x
                y = pos.y - tooltip.height - space
            }
            EPosition.Left -> {
                x = pos.x - tooltip.width - space
                y = pos.y - tooltip.height + 12f
            }
            EPosition.Upper -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
            else -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
        }

        if (y < space)
            y = space
        else if (y > Global.ui_stage.height - tooltip.height - space)
            y = Global.ui_stage.height - tooltip.height - space


        if (x > Global.ui_stage.width - tooltip.width - space)
            x = Global.ui_stage.width - tooltip.width - space
        else if (x < space) x = space

        tooltip.setPosition(x, y)
    }

    /**
     * Same placement as the anchored text setTooltip but on infoTooltip, and it runs even when
     * Global.noTooltip is set or the HUD is touch-only without info mode.
     */
    fun setInfoTooltip(actorOnUI: Actor, name: String? = null, type: String? = null, str: String, width: Float = 200f, tooltipPos: EPosition = EPosition.Upper) {
        tooltipOccur = true

        // All three are detached first so that only the info panel of these is on the stage
        // afterward; releaseTooltip is not called, so the others keep their text.
        tooltip.remove()
        infoTooltip.remove()
        secandaryTooltip.remove()

        Global.ui_stage.addActor(infoTooltip)

        infoTooltip.setText(name, type, str, false, width)

        val pos = actorOnUI.localToStageCoordinates(Vector2(0f, 0f))
        var x: Float
        var y: Float
        val space = 5f
        when (tooltipPos) {
            EPosition.Right -> {
                x = pos.x + actorOnUI.width + space
                y = pos.y - infoTooltip.height + 12f
            }
            EPosition.Down -> {
                x = pos.x
                y = pos.y - infoTooltip.height - space
            }
            EPosition.Left -> {
                x = pos.x - infoTooltip.width - space
                y = pos.y - infoTooltip.height + 12f
            }
            EPosition.Upper -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
            else -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
        }

        if (y < space)
            y = space
        else if (y > Global.ui_stage.height - infoTooltip.height - space)
            y = Global.ui_stage.height - infoTooltip.height - space


        if (x > Global.ui_stage.width - infoTooltip.width - space)
            x = Global.ui_stage.width - infoTooltip.width - space
        else if (x < space) x = space

        infoTooltip.setPosition(x, y)
    }

    /**
     * Two independent text blocks shown side by side; both panels are always added, and both use
     * the same width argument.
     */
    fun setTooltip(actorOnUI: Actor,
                   name: String? = null, type: String? = null, str: String,
                   name2: String? = null, type2: String? = null, str2: String, width: Float = 200f, tooltipPos: EPosition = EPosition.Upper) {
        if (Global.noTooltip) return
        if (Global.isTouchOnlyHUD() == true && !Global.infoMode) return
        tooltipOccur = true

        tooltip.remove()
        secandaryTooltip.remove()

        Global.ui_stage.addActor(tooltip)
        Global.ui_stage.addActor(secandaryTooltip)

        tooltip.setText(name, type, str, false, width)
        secandaryTooltip.setText(name2, type2, str2, false, width)

        // Block height for the Down offset, the vertical clamp and the top alignment.
        val topPanelH = Math.max(tooltip.height, secandaryTooltip.height)

        val pos = actorOnUI.localToStageCoordinates(Vector2(0f, 0f))
        var x: Float
        var y: Float
        val space = 5f
        when (tooltipPos) {
            EPosition.Right -> {
                x = pos.x + actorOnUI.width + space
                y = pos.y
            }
            EPosition.Down -> {
                x = pos.x
                y = pos.y - topPanelH - space
            }
            EPosition.Left -> {
                // The block width here is tooltip.width + secandaryTooltip.width + 4, so Left ends
                // the block 5 units before the anchor.
                x = pos.x - tooltip.width - secandaryTooltip.width - 4f - space
                y = pos.y
            }
            EPosition.Upper -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
            else -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
        }

        if (y < space)
            y = space
        else if (y > Global.ui_stage.height - topPanelH - space)
            y = Global.ui_stage.height - topPanelH - space


        // The right-edge clamp uses the same block width, which keeps the secondary panel inside
        // the stage too.
        if (x > Global.ui_stage.width - tooltip.width - secandaryTooltip.width - 4f - space)
            x = Global.ui_stage.width - tooltip.width - secandaryTooltip.width - 4f - space
        else if (x < space) x = space

        tooltip.setPosition(x, y + topPanelH - tooltip.height)
        // The 4-unit gap matches the block width used in the Left and clamp calculations.
        secandaryTooltip.setPosition(x + tooltip.width + 4f, y + topPanelH - secandaryTooltip.height)
    }

    /**
     * Single-panel tooltip for any Model through setInfo; a null model shows nothing and leaves
     * the existing tooltips untouched.
     */
    fun setTooltip(actorOnUI: Actor, model: Model?, tooltipPos: EPosition = EPosition.Upper) {
        if (Global.noTooltip) return
        if (Global.isTouchOnlyHUD() == true && !Global.infoMode) return
        if (model == null) return
        tooltipOccur = true
        tooltip.remove()
        secandaryTooltip.remove()

        Global.ui_stage.addActor(tooltip)


        tooltip.setInfo(model)
        val pos = actorOnUI.localToStageCoordinates(Vector2(0f, 0f))
        var x: Float
        var y: Float
        val space = 5f
        when (tooltipPos) {
            EPosition.Right -> {
                x = pos.x + actorOnUI.width + space
                y = pos.y
            }
            EPosition.Down -> {
                x = pos.x
                y = pos.y - tooltip.height - space
            }
            EPosition.Left -> {
                x = pos.x - tooltip.width - space
                y = pos.y
            }
            EPosition.Upper -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
            else -> {
                x = pos.x
                y = pos.y + actorOnUI.height + space
            }
        }
        if (y < space)
            y = space
        else if (y > Global.ui_stage.height - tooltip.height - space)
            y = Global.ui_stage.height - tooltip.height - space

        if (x > Global.ui_stage.width - tooltip.width - space)
            x = Global.ui_stage.width - tooltip.width - space
        else if (x < space) x = space

        tooltip.setPosition(x, y)
    }


    /**
     * Side of the anchor actor the tooltip goes on; Upper is the default for every method that
     * takes one.
     */
    enum class EPosition {
        Upper, Left, Right, Down
    }


    /**
     * Forwards to the main tooltip only, acting on whatever content it currently holds.
     */
    fun addHotKeys(vararg gameInputs: GameInput) {
        tooltip.showHotKeys(*gameInputs)
    }


    /**
     * Shows the world-anchored tooltip for what is on a floor tile, choosing by priority: a unit,
     * then an item, then a device. Existing tooltips and the HUD bottom info are cleared first, so
     * a null floor only clears them and then passes null to Global.hud?.setInfo.
     */
    fun setTooltip(floor: FloorModel?) {
        tooltip.remove()
        screenTooltip.remove()
        Global.hud?.bottomInfo?.releaseText()
        secandaryScreenTooltip.remove()

        if (floor != null) {
            val unit = floor.content
            val item = floor.itemModel
            val device = floor.deviceOnFloor
            var wt: TerrainModel? = floor.waterTerrain
            // Water terrain takes precedence over the floor's regular terrain.
            wt = wt ?: floor.terrain

            if (unit != null) {
                // A unit without a view returns here and skips the HUD update at the end; a unit
                // that is not a UnitModel shows nothing but still reaches that update.
                if (unit.view == null) return
                if (unit is UnitModel) {
                    screenTooltip.setInfo(unit)
                    screenTooltip.setModel(unit)
                    addScreenTooltipOnScreen(unit)
                }

            } else if (item != null) {
                screenTooltip.setInfo(item)
                // When the selected model has an equipped weapon, the two screen panels are placed
                // together as one block.
                val equippedWeapon = item.getEquippedWeaponToCompare(Global.mc.selectedModel)

                if (equippedWeapon != null) {

                    screenTooltip.setInfo(item)
                    secandaryScreenTooltip.setInfo(equippedWeapon, I18NManager.getBundle("equipped_item") + ": ")
                    screenTooltip.setModel(item)
                    addScreenTooltipAndSecandaryOnScreen(item)
                } else {
                    screenTooltip.setInfo(item)
                    screenTooltip.setModel(item)
                    addScreenTooltipOnScreen(item)
                }
            } else if (device != null) {
                screenTooltip.setInfo(device)
                screenTooltip.setModel(device)
                addScreenTooltipOnScreen(device)
            } else if (wt == null) {
                val perks = floor.perks
                if (perks != null && perks.size > 0) {

                }
            }
        }
        // Reached on every path except the view-less unit, including a null floor.
        Global.hud?.setInfo(floor)
    }


    /**
     * pack re-sizes the screen tooltip to its new content after the perk info shifts; its position
     * is not recomputed here.
     */
    fun shiftPerkInfo() {
        screenTooltip.shiftPerkInfo()
        screenTooltip.pack()
    }

    /**
     * Places screenTooltip above a model's view. Horizontally the anchor is the view's x plus 20;
     * vertically it is the FloorView's topPosition when available, otherwise the view's logicalZ,
     * plus logicalY and TOOLTIP_HEIGHT. A model without an ActorView is anchored at (20,
     * TOOLTIP_HEIGHT).
     */
    fun addScreenTooltipOnScreen(model: Model) {
        if (Global.noTooltip) return
        val ui = Global.ui_stage
        ui.addActor(screenTooltip)

        val view = model.view
        val actorView = if (view is ActorView) {
            view
        } else null

        val fv = if (actorView is FloorView) {
            actorView
        } else null

        val posStageX = (actorView?.x ?: 0f) + 20f
        val posStageY = (fv?.topPosition
                ?: actorView?.logicalZ ?: 0f) + (actorView?.logicalY
                ?: 0f) + TOOLTIP_HEIGHT
        // Each UI axis is computed from the full stage point, since Global.vc's conversion takes
        // both x and y.
        var posUIX = Global.vc.stageToUICoordX(posStageX, posStageY)
        var posUIY = Global.vc.stageToUICoordY(posStageX, posStageY)

        val space = 5f
        // Only the top, right and left edges are clamped here; for example, a 155-wide panel on a
        // 1280-wide stage is held at x <= 1120.
        if (posUIY > ui.height - screenTooltip.height - space)
            posUIY = ui.height - screenTooltip.height - space
        if (posUIX > ui.width - screenTooltip.width - space)
            posUIX = ui.width - screenTooltip.width - space
        else if (posUIX < space) posUIX = space

        screenTooltip.setPosition(posUIX, posUIY)
    }


    /**
     * Same anchor as addScreenTooltipOnScreen, but the two screen panels are clamped and placed as
     * one block.
     */
    fun addScreenTooltipAndSecandaryOnScreen(model: Model) {
        if (Global.noTooltip) return
        val ui = Global.ui_stage
        ui.addActor(screenTooltip)
        ui.addActor(secandaryScreenTooltip)


        // Block size is both widths plus the 4-unit gap, and the taller height; for example 155 +
        // 155 + 4 = 314 wide, so on a 1280-wide stage x stays at or below 961.
        val width = screenTooltip.width + secandaryScreenTooltip.width + 4f
        val height = Math.max(screenTooltip.height, secandaryScreenTooltip.height)

        val view = model.view
        val actorView = if (view is ActorView) {
            view
        } else null

        val fv = if (actorView is FloorView) {
            actorView
        } else null

        val posStageX = (actorView?.x ?: 0f) + 20f
        val posStageY = (fv?.topPosition
                ?: actorView?.logicalZ ?: 0f) + (actorView?.logicalY
                ?: 0f) + TOOLTIP_HEIGHT
        var posUIX = Global.vc.stageToUICoordX(posStageX, posStageY)
        var posUIY = Global.vc.stageToUICoordY(posStageX, posStageY)

        val space = 5f
        if (posUIY > ui.height - height - space)
            posUIY = ui.height - height - space
        if (posUIX > ui.width - width - space)
            posUIX = ui.width - width - space
        else if (posUIX < space) posUIX = space

        // Both tooltips share the same top edge
        screenTooltip.setPosition(posUIX, posUIY + height - screenTooltip.height)
        secandaryScreenTooltip.setPosition(posUIX + screenTooltip.width + 4, posUIY + height - secandaryScreenTooltip.height)
    }


}
