/*
 * Draws one unit's portrait as a scene2d table: the unit figure, an optional stand beneath it, an
 * HP bar, name and requirement labels, a level tag, a price and a skill-up button. Assigning
 * unitModel is the entry point. It fetches or creates the unit's view and fills the label strings,
 * and the show flags then pick which strings appear. validate places the free-floating children,
 * act updates visibility each frame, and draw paints the figure in layers before the children.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView

class PotraitTable : Table() {
    var view: UnitView? = null
    /**
     * Drawn over the top-left corner whenever silloutte is on.
     */
    var lockedIcon: TextureRegion = Global.assets.getIcon("locked_icon")
    var hpTable: UnitHPTable = UnitHPTable()
    /**
     * Looked up once from the shared asset map, so every PotraitTable draws the same stand and
     * smallView objects; any tint put on them must be undone after drawing.
     */
    var stand: ViewUnit? = Global.assets.viewUnitsMap["stand"]
    var smallView: ViewUnit? = Global.assets.viewUnitsMap["potrait_dl"]
    /**
     * The only child laid out as a table cell; the other children are free actors placed by
     * validate.
     */
    var topInfoLabel: Label

    var levelString = ""
    var className = ""
    var unitName = ""
    var classReq: String = ""
    /**
     * Property initializers write the backing field directly, so these setters run only on later
     * assignments, after init has created the labels.
     */
    var showClassName = false
    set(value) {
        field = value
        setLabelText()
    }
    var showUnitName = false
    set(value) {
        field = value
        setLabelText()
    }
    /**
     * Only shows or hides textLabel; nameLabel is left as it is until setLabelText next runs.
     */
    var showClassReq = false
    set(value) {
        field = value
        if (value){
            textLabel.setText(classReq)
            textLabel.isVisible = true
        }else{
            textLabel.isVisible = false
        }
    }

    /**
     * showClassName wins over showUnitName. Only the class branch sets textLabel's visibility; the
     * unit-name branch leaves it as it was. Silhouetted (locked) portraits get light-gray names.
     */
    fun setLabelText() {
        if (showClassName) {
            if (silloutte) nameLabel.color = Color.LIGHT_GRAY else nameLabel.color = Color.WHITE
            if (showClassReq) {
                nameLabel.setText(className)
                textLabel.setText(classReq)
            }else{
                nameLabel.setText(className)
            }
            nameLabel.isVisible = true
            textLabel.isVisible = showClassReq
        } else if (showUnitName) {
            if (silloutte) nameLabel.color = Color.LIGHT_GRAY else nameLabel.color = Color.WHITE
            nameLabel.setText(unitName)
            nameLabel.isVisible = true
        } else {
            nameLabel.isVisible = false
        }
    }

    /**
     * null hides the label; the visibility change is applied in act, not here.
     */
    fun setTopInfo(str: String?) {
        if (str != null) {
            showTopInfoLabel = true
            topInfoLabel.setText(str)
        } else {
            showTopInfoLabel = false
            topInfoLabel.setText("")
        }
    }

    var drawOutline = false
    var dimmed = false
    var small =false
        set(value) {
            field = value
            // validate sets the button's position again on the next layout, so these coordinates
            // hold only until then.
            if (value) skillUpButton.setPosition(2f, 20f) else skillUpButton.setPosition(2f, 40f)
        }
    var silloutte = false
        set(value) {
            field = value
            setLabelText()
        }
    var nameLabel: Label
    var textLabel: Label
    /**
     * Base y of nameLabel; textLabel sits 15 below it, and both drop 10 more when small or without
     * a stand. With 8: name at 8 and text at -7, or -2 and -17.
     */
    var labelDZ = 8f
    var showLevel = false
    var showTopInfoLabel = false
    /**
     * The setter switches the ".." ellipsis on both labels; init already sets it, so this default
     * matches.
     */
    var stripIfLong = true
        set(value) {
            field = value
            if (value) {
                nameLabel.setEllipsis("..")
                textLabel.setEllipsis("..")
            } else {
                nameLabel.setEllipsis(null)
                textLabel.setEllipsis(null)
            }
        }
    /**
     * Gates both the hover flag and opening the skill window from the skill-up button.
     */
    var skillUpIconClickable = false
    var drawHp = false
        set(value) {
            field = value
            hpTable!!.setVisible(value)
        }
    var unitModel: UnitModel? = null
        set(value) {
            field = value
            hpTable!!.unit = value
            if (value != null) {
                if (value.view == null) Global.vc!!.createView(value)
                this.view = value.view as? UnitView
                levelString = "Lv " + value.get(EStat.LVL)
                className = I18NManager.getObjName(value.className ?: value.raceName ?: "")
                unitName = if (value.unitName != null) value.unitName!! else I18NManager.getObjName(value.raceName?: "")
                setLabelText()
            } else {
                this.view = null
                levelString = ""
                nameLabel.setText("")
                textLabel.setText("")
            }
        }
    var skillUpRegion: TextureRegionDrawable
    var skillUpHoverRegion: TextureRegionDrawable
    var skillUpButton: ImageButton
    var showSkillUpIcon = false
    /**
     * Fill color for the locked silhouette pass; lightGrayColor is the tint used for dimmed
     * portraits.
     */
    var grayColor: Color = Color(0.3f, 0.3f, 0.3f, 1f)
    var lightGrayColor: Color = Color(0.5f, 0.5f, 0.5f, 1f)
    /**
     * Tracks hover over the skill-up button; it is only updated while skillUpIconClickable is
     * true.
     */
    var onSkillUpButton = false
    /**
     * When set, replaces the computed outline color.
     */
    var outlineColor: Color? = null
    var sellSlot = false
    /**
     * Centers children horizontally and raises them when a full-size stand is drawn. Example:
     * width 60 puts the 34-wide HP bar at x 13, at y 17 with a stand and y 1 otherwise.
     */
    override fun validate() {
        hpTable!!.setPosition((width - 34f) / 2, if (small || !drawStand) 1f else 17f)
        nameLabel.setPosition((width - nameLabel.width) / 2, if (small || !drawStand) labelDZ - 10 else labelDZ)
        textLabel.setPosition((width - textLabel.width) / 2, if (small || !drawStand) labelDZ - 10-15 else labelDZ-15)
        if (drawStand) skillUpButton.setPosition(width / 2 - 15f, 56f) else skillUpButton.setPosition(width / 2 - 15f, 40f)
        super.validate()
    }

    var needClip = false
    var drawStand = false
    var drawBack = false
    override fun act(delta: Float) {
        super.act(delta)
        topInfoLabel.setVisible(showTopInfoLabel)
        // The button appears only when enabled, a model is set and it has unspent skill points.
        skillUpButton.setVisible(showSkillUpIcon && unitModel != null && unitModel!!.skillPoint > 0)
    }

    /**
     * When true, the outline and the level text turn yellow.
     */
    var enter = false
    override fun draw(batch: Batch, parentAlpha: Float) {
        // Full-size figures standing on the stand are lifted 16 pixels.
        val dy = if (!small && drawStand) 16f else 0f
        var clipAdded = false
        if (needClip) {
            // Flushing first keeps sprites already batched from being cut by the new scissor area;
            // clipEnd runs only if clipBegin reported a clip was pushed.
            batch.flush()
            clipAdded =
                clipBegin(x + 1, y + 1, width - 1, height - 1)
        }
        if (view != null) {
            // Outline pass: the figure is drawn once with the outline shader, then drawn again
            // normally on top in the steps below.
            if (drawOutline) {
                var c = outlineColor
                if (c != null) {
                    if (c == null) c = Color.WHITE
                } else {
                    // Yellow on hover, gray for locked or dimmed portraits, white otherwise.
                    c = if (enter) Color.YELLOW else if (silloutte || dimmed) Color.GRAY else Color.WHITE
                }
                ShaderLoader.setOutlineShader(
                    batch, 2048f, 2048f, 1f, c
                )
                if (!small && drawStand && stand != null) {
                    stand!!.draw(batch, 0.0f, Dir.DL, 0, x + width * 0.5f , y + height * 0.5f - 19, 0.0f)
                }
                if (small) smallView?.draw(
                    batch,
                    0.0f,
                    Dir.DL,
                    0,
                    x + width / 2,
                    y + height / 2 - 4,
                    0.0f,
                    view!!.viewUnits,
                    view!!.colors
                ) else if (view != null) view!!.draw(
                    batch,
                    if (drawBack) Dir.UR else Dir.DL,
                    x + width * 0.5f,
                    y + height * 0.5f - 22 + dy
                )
                // Ending and restarting the batch flushes the outlined sprites before the default
                // shader comes back.
                batch.end()
                batch.setShader(null)
                batch.begin()
            }
            if (sellSlot) Global.assets.font.draw(batch, "$" + (unitModel?.price ?: 0), x, y)
            if (!small && drawStand && view != null && stand != null) {
                stand!!.draw(batch, 0.0f, Dir.DL, 0, x + width * 0.5f, y + height * 0.5f - 19, 0.0f)
            }
            // Locked units are drawn as a flat grayColor shape through the color shader, with no
            // dimming.
            if (silloutte) {
                ShaderLoader.setColorShader(batch, 1024f, 1024f, grayColor)
                if (small) smallView?.draw(
                    batch,
                    0.0f,
                    Dir.DL,
                    0,
                    x + width / 2,
                    y + height / 2 - 4,
                    0.0f,
                    view!!.viewUnits,
                    view!!.colors
                ) else if (view != null) view!!.draw(
                    batch,
                    if (drawBack) Dir.UR else Dir.DL,
                    x + width * 0.5f,
                    y + height * 0.5f - 22 + dy
                )
                batch.end()
                batch.setShader(null)
                batch.begin()
            } else {
                if (small) {
                    // The tint goes on the shared smallView and is set back to white afterwards so
                    // other portraits aren't left gray.
                    if (dimmed) smallView?.color = lightGrayColor
                    smallView?.draw(
                        batch,
                        0.0f,
                        Dir.DL,
                        0,
                        x + width / 2,
                        y + height / 2 - 4,
                        0.0f,
                        view!!.viewUnits,
                        view!!.colors
                    )
                    if (dimmed) smallView?.color = Color.WHITE
                } else {
                    // Dimming tints the model's color for this draw only and resets it to white
                    // afterwards.
                    if (dimmed && view != null && view!!.model != null) view!!.model!!.color =
                        lightGrayColor
                    if (view != null) view!!.draw(
                        batch,
                        if (drawBack) Dir.UR else Dir.DL,
                        x + width * 0.5f,
                        y + height * 0.5f - 22 + dy
                    )
                    if (dimmed && view != null && view!!.model != null) view!!.model!!.color =
                        Color.WHITE
                }
                // Resets any tint the view drawing left on the batch.
                batch.color = Color.WHITE
            }
        }
        // The clip is closed before the price, level and lock icon are drawn, so these aren't cut
        // by it.
        if (clipAdded) {
            batch.flush()
            clipEnd()
        }
        if (sellSlot) Global.assets.font.draw(batch, "$" + (unitModel?.price ?: 0), x, y)
        // Level text is skipped for locked portraits and while no model is set (empty
        // levelString).
        if (!silloutte && showLevel && levelString != "") {
            // Level text turns yellow on hover and the font color is restored afterwards.
            val prevFontColor = Global.assets.infoFont.color.cpy()
            Global.assets.infoFont.color = if (enter) Color.YELLOW else Color.WHITE
            Global.assets.infoFont
                .draw(
                batch,
                levelString,
                x + 35,
                y + 38 + dy)
            Global.assets.infoFont.color = prevFontColor
        }
        if (silloutte) {
            val color = if(enter) Color.YELLOW else if(silloutte) Color.LIGHT_GRAY else Color.WHITE
            // The lock icon is drawn first with a light-gray or yellow outline shader, then
            // plainly on top so the icon itself keeps its colors.
            ShaderLoader.setOutlineShader(batch,2048f,2048f, 1f, color)
            batch.draw(lockedIcon, x+5,y+ height - 16f)
            batch.shader = null
            batch.draw(lockedIcon, x+5,y+ height - 16f)
        }
        // Children (labels, HP bar, skill-up button) are painted last, over the figure.
        super.draw(batch, parentAlpha)
    }

    init {
        topInfoLabel = Label(
            I18NManager.getBundle("level_up"),
            Global.assets.uiSkin,
            "info_outlined",
            Color.YELLOW
        )
        nameLabel = Label("", Global.assets.uiSkin, "info_outlined", Color.WHITE)
        nameLabel.setEllipsis("..")
        textLabel = Label("", Global.assets.uiSkin, "info_outlined", Color.WHITE)
        textLabel.setEllipsis("..")
        skillUpRegion = TextureRegionDrawable(
            Global.assets.getIcon("skill_up")
        )
        skillUpHoverRegion = TextureRegionDrawable(
            Global.assets.getIcon("skill_up_over")
        )
        skillUpButton = ImageButton(skillUpRegion)
        skillUpButton.getStyle().imageOver = skillUpHoverRegion
        // The top-info label fills the table and sits at its top; every other child is added with
        // addActor and positioned in validate.
        add(topInfoLabel).expand().top().row()
        hpTable.setSize(34f, 5f)
        hpTable.setVisible(false)
        nameLabel.setSize(60f, 20f)
        textLabel.setSize(60f, 20f)
        nameLabel.setAlignment(Align.top, Align.center)
        textLabel.setAlignment(Align.top, Align.center)
        this.addActor(nameLabel)
        this.addActor(textLabel)
        addActor(hpTable)
        // Name and top-info labels let touches pass through to the portrait and the button.
        nameLabel.touchable = Touchable.disabled
        topInfoLabel.touchable = Touchable.disabled
        // nameLabel wraps within its 60-pixel width, with ".." when it overflows.
        nameLabel.wrap = true
        addActor(skillUpButton)
        skillUpButton.setPosition(2f, 40f)
        skillUpButton.addListener(object : InputListener() {
            // Returning true claims the touch in every case, even in info mode, where the window
            // is not opened.
            override fun touchDown(
                event: InputEvent,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                if (Global.infoMode) return true
                if (skillUpIconClickable && unitModel != null) {
                    // The unit is handed to the window before open is called.
                    Windows.newSkillWindow.unit = unitModel
                    Windows.newSkillWindow.open()
                }
                return true
            }

            override fun enter(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                fromActor: Actor?
            ) {
                if (skillUpIconClickable) onSkillUpButton = true
            }

            override fun exit(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                toActor: Actor?
            ) {
                if (skillUpIconClickable) onSkillUpButton = false
            }
        })
    }
}
