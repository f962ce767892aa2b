/*
 * Shows the details of one perk in a scene2d table, taken either from a live Perk or from a
 * CustomPerk.PerkInfo record. The constructor builds a reusable header row (icon cell, centred
 * name, right-hand cell) and two type labels whose hover listeners show tooltips. Each setInfo
 * overload stores its source, clears the other source and rebuilds the body top-down: header, type
 * row, localized description if there is one, then an extra description block. It then scrolls an
 * enclosing MyControllerScrollPane back to the top-left. Hover tooltips read perk before perkInfo,
 * so the most recent setInfo call decides what they describe.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Perk

class PerkInfoTable2() : Table() {
    /**
     * After any setInfo call at most one of perk and perkInfo is non-null, because each overload
     * sets the other one to null.
     */
    var perk: Perk? = null
    var perkInfo: CustomPerk.PerkInfo? = null
    var nameTable = Table()
    /**
     * This header label is created once and reused; each setInfo call only changes its text.
     */
    var nameLabel = Label("", Global.assets.uiSkin, "little_large", Global.assets.uiSkin.getColor("base_font_color"))
    var typeTable: Table = Table()
    var typeLabel: Label
    var statusTypeLabel: Label
    /**
     * Holds the header icon and is emptied on every setInfo call, so only the newest icon is
     * shown.
     */
    var imgTable = Table()

    fun addFocusableActors() {

    }

    init {
        typeLabel = Label("", Global.assets.uiSkin)
        val listener = object: InputListener() {

            // This is captured when the listener is created, which is after typeLabel is assigned
            // just above; if typeLabel were later replaced, the tooltip would still anchor to the
            // old label.
            val thisLabel = this@PerkInfoTable2.typeLabel
            override fun exit(
                event: InputEvent,
                x: Float,
                y: Float,
                pointer: Int,
                toActor: Actor?
            ) {
                TooltipManager.releaseTooltip()
            }

            override fun enter(
                event: InputEvent,
                x: Float,
                y: Float,
                pointer: Int,
                fromActor: Actor?
            ) {
                // A live perk's type takes priority over perkInfo's. If both are null, no tooltip
                // is set, though exit still releases whatever tooltip is showing.
                val type = perk?.perkType ?: perkInfo?.perkType
                if (type != null) {
                    val s = type.getName()
                    TooltipManager.setTooltip(thisLabel, s, null, type.getDesc())
                }
            }
        }
        typeLabel.addListener(listener)

        statusTypeLabel = Label("", Global.assets.uiSkin)
        val listener2 = object: InputListener() {

            val thisLabel = this@PerkInfoTable2.statusTypeLabel
            override fun exit(
                event: InputEvent,
                x: Float,
                y: Float,
                pointer: Int,
                toActor: Actor?
            ) {
                TooltipManager.releaseTooltip()
            }

            override fun enter(
                event: InputEvent,
                x: Float,
                y: Float,
                pointer: Int,
                fromActor: Actor?
            ) {
                // This follows the same priority as the type label, but reads the status effect
                // type.
                val type = perk?.statusEffectType ?: perkInfo?.statusEffectType
                if (type != null) {
                    val s = type.getName()
                    TooltipManager.setTooltip(thisLabel, s, null, type.getDesc())
                }
            }
        }
        statusTypeLabel.addListener(listener2)

        nameLabel.setAlignment(Align.center)

        // The 60-wide right cell mirrors the 60-wide icon cell, so the 130-wide name stays centred
        // in the 250-wide header.
        val table2 = Table()
        nameTable.defaults().grow()
        nameTable.add(imgTable).width(60f)
        nameTable.add(nameLabel).width(130f).center()
        nameTable.add(table2).width(60f)
        val buttonsTable = Table().apply {
            defaults().space(1f)
        }
        nameTable.defaults().padBottom(3f)
        table2.add(buttonsTable)
        nameTable.background = Global.assets.underlineBackGroundTitle
    }

    /**
     * Rebuilds the panel for a live perk. The icon is added even when perk is null, but the header
     * and text rows are only built for a non-null perk.
     */
    fun setInfo(perk: Perk?, level: Int = 1, icon: TextureRegion? = null) {
        this.perk = perk
        this.perkInfo = null

        // Clearing before rebuilding keeps repeated calls from stacking rows.
        clear()
        imgTable.clearChildren()
        clearChildren()
        val table = Table(Global.assets.uiSkin).apply {
            defaults().space(8f).expandX()
        }
        add(table).growX().pad(10f).expand().top()

        imgTable.add(Image(icon)).right()

        if (perk != null) {
            val name = perk.name ?: ""
            // The level suffix is omitted for level 1, giving "Name " with a trailing space, while
            // level 3 gives "Name 3".
            val text = I18NManager.getPerkName(name) + " " + (if (level == 1) "" else level.toString())
            nameLabel.setText(text)
            // Adding the shared header and type tables to the new body table moves them out of the
            // body table built by the previous call.
            table.add(nameTable).growX().height(50f).padTop(5f).spaceBottom(2f).row()
            table.add(typeTable).top().expand().growX().height(20f).spaceTop(0f).row()
            // The type table is emptied before the two labels are re-added, so its cells do not
            // pile up across calls.
            typeTable.clearChildren()
            typeTable.add(typeLabel).expandX().left()
            typeTable.add(statusTypeLabel).expandX().right()
            typeLabel.setText(perk.perkType.getName())
            statusTypeLabel.setText(perk.statusEffectType.getName())

            val descLabel = Label("", Global.assets.uiSkin)
            val description = I18NManager.getPerkDesc(name)
            // A null or empty localized description adds no row at all.
            if (description != null && description != "") {
                descLabel.setWrap(true)
                descLabel.setAlignment(Align.topLeft)
                table.add(descLabel).growX().padLeft(5f).padRight(5f).row()
                descLabel.setText(description)
            }
            // A CustomPerk gets its own description in a separate table with a growing empty cell
            // below it. Any other perk gets an empty growY cell instead, which pushes the rows
            // above it to the top.
            if (perk is CustomPerk) {
                val desc = perk.getPerkDescription() ?: ""
                val descLabel = Label(desc, Global.assets.uiSkin)
                descLabel.setWrap(true)

                val descTable = Table()
                table.add(descTable).growX().padLeft(5f).padRight(5f).row()
                descTable.add(descLabel).growX().row()
                descTable.add().grow()
            } else {
                table.add().growY()
            }

        }

        // If this table sits in a MyControllerScrollPane, the scroll is reset to 0,0 and the
        // visual scroll is updated, so the new content starts at the top-left.
        val parent = parent
        if (parent is MyControllerScrollPane) {
            parent.scrollPercentX = 0f
            parent.scrollPercentY = 0f
            parent.updateVisualScroll()
        }
    }

    /**
     * This mirrors the Perk overload, with three differences: the types may be null, the extra
     * description always comes from getPerkInfoDescription(level), and there is no filler cell.
     */
    fun setInfo(perkInfo: CustomPerk.PerkInfo?, level: Int = 1, icon: TextureRegion? = null) {
        this.perkInfo = perkInfo
        perk = null

        clear()
        imgTable.clearChildren()
        clearChildren()
        val table = Table(Global.assets.uiSkin).apply {
            defaults().space(8f).expandX()
        }
        add(table).growX().pad(10f).expand().top()

        imgTable.add(Image(icon)).right()

        if (perkInfo != null) {
            val name = perkInfo.perkName ?: ""
            val text = I18NManager.getPerkName(name) + " " + (if (level == 1) "" else level.toString())
            nameLabel.setText(text)
            table.add(nameTable).growX().height(50f).padTop(5f).spaceBottom(2f).row()
            table.add(typeTable).top().expand().growX().height(20f).spaceTop(0f).row()
            typeTable.clearChildren()
            typeTable.add(typeLabel).expandX().left()
            typeTable.add(statusTypeLabel).expandX().right()
            typeLabel.setText(perkInfo.perkType?.getName())
            // Unlike the type label above, a missing status effect type falls back to an empty
            // string here.
            statusTypeLabel.setText(perkInfo.statusEffectType?.getName() ?: "")

            val descLabel2 = Label("", Global.assets.uiSkin)
            val description2 = I18NManager.getPerkDesc(perkInfo.perkName ?: "")
            if (description2 != null && description2 != "") {
                descLabel2.setWrap(true)
                descLabel2.setAlignment(Align.topLeft)
                table.add(descLabel2).growX().padLeft(5f).padRight(5f).row()
                descLabel2.setText(description2)
            }

            // The level is passed through, so the generated text can depend on the perk level.
            val desc = perkInfo.getPerkInfoDescription(level) ?: ""
            val descLabel = Label(desc, Global.assets.uiSkin)
            descLabel.setWrap(true)

            val descTable = Table()
            table.add(descTable).growX().padLeft(5f).padRight(5f).row()
            descTable.add(descLabel).growX().row()
            descTable.add().grow()
        }

        val parent = parent
        if (parent is MyControllerScrollPane) {
            parent.scrollPercentX = 0f
            parent.scrollPercentY = 0f
            parent.updateVisualScroll()
        }
    }
}
