package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.ActorView

/**
 * Info on a model on the map, shown beside it (TooltipManager) or docked in the HUD: the name,
 * type and description, the HP of a unit, the height of a floor, and the model's perks as a strip
 * of icons with the name and description of one of them, which shiftPerkInfo cycles.
 *
 * tableWidth is the width of the text; drawLine draws a leader line to the model set by setModel;
 * showHeight adds the height of a floor. drawBdry outlines the table, adjustSize packs it to its
 * content (else its owner sizes it), doNotHide keeps it shown but empty on releaseText,
 * showOnlyOnePerk shows only the icon of the current perk, and dontShowTextWhenHavePerks leaves
 * the description out when there are perks to show.
 */
class ScreenToolTipTable(var tableWidth: Float = 155f, var drawLine: Boolean = true, var showHeight: Boolean = false) : CulledTable() {
    var drawBdry = true
    var adjustSize = true
    var doNotHide = false
    var showOnlyOnePerk = false
    var dontShowTextWhenHavePerks = false

    var bck: TextureRegion? = Global.assets.getStatIcon("info_background")
    var bckColor = Color(0.1f, 0.1f, 0.2f, 0.9f)
    var outlineColor = Color(0.5f, 0.5f, 0.5f, 0.9f)
    private var drawBackground = true

    /**
     * UI position of the model set by setModel, the end of the leader line.
     */
    var modelPos = Vector2()
    private var lineModel: Model? = null

    private var infoModel: Model? = null
    private var addedNameText: String? = null
    private var perks: List<Perk> = emptyList()
    var perkIndex = 0

    val nameLabel = Label("", Label.LabelStyle(Global.assets.infoFont, Global.assets.uiSkin.getColor("base_font_color")))
    val typeLabel = Label("", Label.LabelStyle(Global.assets.font, Global.assets.uiSkin.getColor("base_font_color")))
    val contentLabel = Label("", Label.LabelStyle(Global.assets.font, Global.assets.uiSkin.getColor("base_font_color"))).apply {
        setWrap(true)
        setAlignment(Align.topLeft)
    }
    val perkNameLabel = Label("", Label.LabelStyle(Global.assets.infoFont, Color.WHITE)).apply { setWrap(true) }
    val perkDescLabel = Label("", Label.LabelStyle(Global.assets.font, Color.WHITE)).apply { setWrap(true) }
    val nameTable = Table().apply { background = Global.assets.underlineBackGroundTitle }
    val perkIconTable = Table()

    init {
        // Colour tags such as [GREEN] in item and perk texts are parsed.
        contentLabel.style.font.data.markupEnabled = true
        nameLabel.style.font.data.markupEnabled = true
        // The info never takes hover or clicks from the actors under it.
        touchable = Touchable.disabled
        isVisible = false
    }

    fun setDrawBack(draw: Boolean) {
        drawBackground = draw
    }

    /**
     * Anchors the leader line to the model: a floor at its top, any other model 15 above its view.
     */
    fun setModel(model: Model?) {
        lineModel = model
        val view = model?.view as? ActorView ?: return
        val z = if (model is FloorModel) ViewController.toZ(model.modelHeight) else 15f
        modelPos = Global.vc.stageToUICoord(Vector2(view.x - 4f, view.y + z))
    }

    fun setInfo(model: Model?) = setInfo(model, null)

    /**
     * addedNameText goes before the name, as "Equipped: " before the weapon compared with.
     */
    fun setInfo(model: Model?, addedNameText: String?) {
        infoModel = model
        this.addedNameText = addedNameText
        perks = model?.perks?.filter { it.display }?.sortedByDescending { it.importanceLevel } ?: emptyList()
        perkIndex = 0
        setElts(tableWidth)
    }

    /**
     * Shows the next perk's name and description, wrapping around.
     */
    fun shiftPerkInfo() {
        if (perks.isEmpty()) return
        perkIndex = (perkIndex + 1) % perks.size
        setElts(tableWidth)
    }

    /**
     * Lays the current model out again at the given text width.
     */
    fun setElts(width: Float) {
        tableWidth = width
        clearChildren()
        nameTable.clearChildren()
        perkIconTable.clearChildren()
        val model = infoModel
        if (model == null) {
            isVisible = doNotHide
            return
        }

        var name = model.nameToShow
        var type = ""
        var description = model.description
        when (model) {
            is UnitModel -> {
                val className = model.className
                type = (if (className != null) I18NManager.getObjName(className) + " " else "") +
                    I18NManager.getBundle("lvl") + " " + model.get(EStat.LVL)
            }
            is ItemModel -> {
                name = model.shortName?.takeIf { it != "" } ?: model.nameToShow
                type = model.itemType.getName()
                description = model.getTooltipStringWithDiff(model.getEquippedWeaponToCompare(Global.mc.selectedModel))
            }
            is FloorModel -> {
                // Water lies over the base terrain, so it is what the floor shows.
                (model.waterTerrain ?: model.terrain)?.let {
                    name = it.nameToShow
                    description = it.description
                }
            }
        }
        addedNameText?.let { name = it + name }

        val table = Table()
        nameLabel.setText(name)
        nameTable.add(nameLabel).expandX().left().pad(2f)
        if (showHeight && model is FloorModel) {
            nameTable.add(Label("${model.topHeight.hStep}H", Label.LabelStyle(Global.assets.font, Color.WHITE))).right().pad(2f)
        }
        table.add(nameTable).growX().height(20f).row()
        if (type != "") {
            typeLabel.setText(type)
            table.add(typeLabel).right().spaceRight(2f).row()
        }
        if (model is UnitModel) {
            table.add(PenaltyTable("info_hp", "${model.get(EStat.HP)} / ${model.get(EStat.MAXHP)}")).left().pad(1f).row()
        }
        if (description.isNotEmpty() && !(dontShowTextWhenHavePerks && perks.isNotEmpty())) {
            contentLabel.setText(description.trimEnd())
            table.add(contentLabel).width(tableWidth).pad(2f).row()
        }

        val currentPerk = perks.getOrNull(perkIndex)
        if (currentPerk != null) {
            val shownPerks = if (showOnlyOnePerk) listOf(currentPerk) else perks
            for (perk in shownPerks) {
                val icon = Image(Global.assets.getPerkIcon(perk.iconName))
                // The current perk is drawn fully, the others dimmed.
                if (perk !== currentPerk) icon.color = Color(1f, 1f, 1f, 0.5f)
                perkIconTable.add(icon).size(16f).space(1f)
            }
            table.add(perkIconTable).left().pad(1f).row()
            perkNameLabel.setText(currentPerk.getNameToShow() + if (perks.size > 1) "  (${perkIndex + 1}/${perks.size})" else "")
            table.add(perkNameLabel).width(tableWidth).pad(2f).row()
            perkDescLabel.setText(currentPerk.getPerkDescription().trimEnd())
            table.add(perkDescLabel).width(tableWidth).pad(2f).row()
        }
        add(table).pad(3f).growX().top().row()
        add().growY()
        if (adjustSize) pack()
        isVisible = true
    }

    /**
     * Empties the info; the table is hidden unless doNotHide is set.
     */
    fun releaseText() {
        infoModel = null
        perks = emptyList()
        lineModel = null
        setElts(tableWidth)
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        if (drawBackground) {
            batch.color = bckColor
            batch.draw(bck, x, y, width, height)
            batch.color = Color.WHITE
        }
        // The outline and line are drawn only while the shape drawer's batch is drawing.
        val shapeDrawer = ViewController.shapeDrawer
        if (shapeDrawer != null && shapeDrawer.batch.isDrawing) {
            if (drawLine && lineModel != null) shapeDrawer.line(x, y, modelPos.x, modelPos.y, outlineColor, 1.5f)
            if (drawBdry) shapeDrawer.rectangle(x, y, width, height, outlineColor)
        }
        super.draw(batch, parentAlpha)
    }
}
