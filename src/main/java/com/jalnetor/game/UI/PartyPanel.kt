/*
 * Shows the party as a column layout of small portrait cells beside the play area, with one
 * CharPanel per non-summoned member and a row of perk icons next to each. Setting party calls
 * update. update picks how many portraits fit per column from the stage height and HUD type,
 * rebuilds innerTable, and hands members to pooled CharPanels in order. Assigning a panel's unit
 * fetches its view units and feeds its CharPerkPresenter. The presenter reads
 * PartyPanel.perkDisplayN, so update sets that value before any unit is assigned. CharPanel.draw
 * then paints the portrait, HP bar, fear marker and either the AP pips or the level on every
 * frame.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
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
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ExamineRoomState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.HotKeyActor.EKeyPosition.TOP_LEFT_IN
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.Environment.EMetaState.Town
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView

object PartyPanel : Table(Global.assets.uiSkin) {
    var vertical: Boolean = true
    var innerTable: Table = Table()
    /**
     * Pool of 40 reusable panels, each given the function-key hotkey for its index and placed just
     * inside its top-left corner. update reuses these panels and only swaps their unit, so it
     * never allocates panels.
     */
    var panels: ArrayList<CharPanel> =
        (0..39).map { CharPanel().apply { setHotKey(GameInput.indexToFunctionKey(it), TOP_LEFT_IN, dX = -5f, dY = 2f) } }.toCollection(ArrayList())
    /**
     * Number of portraits stacked in one column before a new column starts. update recomputes it
     * from the stage height and never lets it fall below 5.
     */
    var displayN: Int = 8
    /**
     * Maximum number of perk icons per panel. It is 1 when the party needs more than one column,
     * and 5 otherwise. Only four PerkTables exist, so a value of 5 still shows at most four.
     */
    var perkDisplayN: Int = 5
    /**
     * Caps on how many panels are placed outside town and in town. Both are clamped to the pool
     * size.
     */
    var dungeonDisplayN: Int = 24
    var townDisplayN: Int = 40
    var charN: Int = 5
    var hotKeyLabel: HotKeyLabel = HotKeyLabel(GameInput.NEXT_CHAR)

    /**
     * Assigning a party rebuilds the whole layout at once.
     */
    var party: Party? = null
        set(value) {
            field = value
            update()
        }

    init {
        add(innerTable).grow()
    }

    /**
     * Linear search by equality on the unit. The first matching panel wins.
     */
    fun getPanel(unit: UnitModel?): CharPanel? {
        return panels.firstOrNull { it.unit == unit }
    }

    fun updateHotKeys() {
        hotKeyLabel.update()
        panels.forEach(CharPanel::updateHotKey)
    }

    fun update() {
        // Height left for portraits is the stage height minus a band reserved for the HUD type.
        // The band is larger outside town, where the hotkey label is also shown.
        val h = Global.ui_stage.height.toInt()
        (if (Settings.setting?.hudType == SettingsElts.EHUDType.Mobile) {
            // The Mobile HUD hides the panel but still computes the layout.
            isVisible = false
            h - (if (Global.mc.metaState != Town) 250 else 100)
        } else if (Settings.setting?.hudType == SettingsElts.EHUDType.Handheld) {
            isVisible = true
            h - (if (Global.mc.metaState != Town) 190 else 70)
        } else {
            isVisible = true
            h - (if (Global.mc.metaState != Town) 220 else 100)
        }).let {
            // For example, a 720-pixel stage with the default HUD in a dungeon gives 720-220=500,
            // and 500/32 makes 15 portraits per column.
            displayN = maxOf(5, it / 32)
        }
        updateHotKeys()

        // Rebuilds from scratch, so cells from the previous party never linger.
        innerTable.clear()

        // The current column. It is replaced whenever a column fills up.
        var table: Table = Table()
        innerTable.add(table).growY().padRight(15f)
        party?.run {
            // Summoned units never get a panel, so they are excluded from the count that decides
            // perkDisplayN.
            val n = members.count { it.summonedType != ESummonType.Summon }
            perkDisplayN = if (n > displayN) 1 else 5
            // For example, a dungeon caps at min(40, 24)=24 panels, and any further members are
            // silently left out.
            val max = minOf(panels.size,
                if (Global.mc.metaState == Town) townDisplayN else dungeonDisplayN)
            members
                .filter { it.summonedType != ESummonType.Summon }.let { list ->
                    var j = 0
                    list.forEach { m: UnitModel ->
                        if (j < max && m.summonedType != ESummonType.Summon) {
                            panels[j].let { panel ->
                                panel.unit = m
                                table.add(panel).size(30f, 30f).space(2f)
                                // In vertical mode each portrait gets its own row, so a column
                                // table holds a stack of portraits.
                                if (vertical) table.row()
                                ++j
                                // For example, with displayN 15 and 20 members, panels 0 to 14
                                // fill the first column and 15 to 19 the second. An exact multiple
                                // leaves an empty trailing column table.
                                if (j % displayN == 0) {
                                    table = Table()
                                    innerTable.add(table).growY().padRight(15f)
                                }
                            }
                        }
                    }
                }

            // The growing empty cell pushes the last column's portraits to the top.
            table.row()
            table.add().growY()
            innerTable.row()
            if (Global.mc.metaState != Town) {
                // The next-character hotkey hint sits under the columns outside town and spans up
                // to 10 of them.
                innerTable.add(hotKeyLabel).padTop(2f).colspan(10).left()
            }
            if (vertical) {
                innerTable.row()
                innerTable.add().growY()
            }
            // Packing sizes the panel to its new content before the HUD is asked to reposition it.
            // Both steps run only when a party is set.
            pack()
            Global.hud?.updatePartyPanelPosition(false)
        }
    }

    /**
     * Replaces the pool with 24 fresh panels, fewer than the initial 40. This re-reads all
     * portrait regions, and later layouts, including town, are capped at 24 panels.
     */
    fun reAssignRerouces() {
        panels =
            (0..23).map { CharPanel().apply { setHotKey(GameInput.indexToFunctionKey(it), TOP_LEFT_IN, dX = -5f, dY = 2f) } }
                .toCollection(ArrayList())
    }

    /**
     * One party member's portrait cell, with a skill-up button, a perk presenter and click
     * handling for selection and the equipment window.
     */
    class CharPanel : Table() {
        /**
         * Accumulated from the frame delta in act.
         */
        var elapsedTime = 0f
        /**
         * Offset of the status strip from the panel's origin. The HP bar, fear marker,
         * death's-door icon, level text and AP pips are all placed relative to it.
         */
        var hpPositionX = 5f
        var hpPositionY = 0f
        var ally_hp_color: Color = Color(0f, 0.4f, 0f, 1f)
        var enemy_hp_color: Color = Color(0.6f, 0.1f, 0f, 1f)
        var potraitBack: TextureRegion? = Global.assets.getRegion("potrait_fancy_back", "ui.atlas")
        var potraitFront: TextureRegion? = Global.assets.getRegion("potrait_fancy_front", "ui.atlas")
        var potraitOver: TextureRegion? = Global.assets.getRegion("potrait_fancy_over", "ui.atlas")
        var potraitSelected: TextureRegion? = Global.assets.getRegion("potrait_fancy_selected", "ui.atlas")
        var vu: ViewUnit? = Global.assets.viewUnitsMap["potrait_dl"]
        /**
         * The cast and !! make panel construction throw if this asset is missing or is not a
         * TextureRegionViewUnit.
         */
        var hp_region: TextureRegion = (Global.assets.viewUnitsMap["hp_region"] as TextureRegionViewUnit).region!!
        var apIndicator: ViewUnit = Global.assets.viewUnitsMap["ap_indicator"]
        val death_door_region: TextureRegion = (Global.assets.viewUnitsMap["deaths_door"] as TextureRegionViewUnit).region!!
        var grayColor: Color = Color(0.3f, 0.3f, 0.3f, 1f)
        var skillUpRegion: TextureRegionDrawable =
            TextureRegionDrawable(Global.assets.getIcon("skill_up"))
        var skillUpHoverRegion: TextureRegionDrawable =
            TextureRegionDrawable(Global.assets.getIcon("skill_up_over"))
        var skillUpImage: ImageButton = ImageButton(skillUpRegion).apply {
            style.imageOver = skillUpHoverRegion
        }
        /**
         * True while the pointer is over the skill-up button. It stops the portrait click from
         * also selecting or opening windows.
         */
        var onSkillUpButton: Boolean = false
        /**
         * Per-unit view parts passed to the shared portrait ViewUnit so that it draws this unit's
         * appearance.
         */
        var viewUnits: Array<ViewUnit?>? = null
        var perkInfo: CharPerkPresenter = CharPerkPresenter()
        var indexLabel: Label = Label("", Global.assets.uiSkin)
        var nameLabel: Label = Label("", Global.assets.uiSkin)
        var classLabel: Label = Label("", Global.assets.uiSkin)

        var unit: UnitModel? = null
            set(value) {
                field = value
                // Cleared first, so a unit whose view is not a UnitView leaves no stale parts from
                // the previous unit.
                viewUnits = null
                perkInfo.unitModel = value
                if (value != null) {
                    indexLabel.setText("0")
                    nameLabel.setText(value.name ?: "")
                    // Uses the class name, then the race name, then an empty string.
                    classLabel.setText(I18NManager.getObjName(value.className ?: value.raceName ?: ""))
                    field = value
                    // Creates the unit's view on demand so its view units exist before the first
                    // draw.
                    if (value.view == null) Global.vc.createView(value)
                    viewUnits = (value.view as? UnitView)?.viewUnits
                }
            }

        init {
            touchable = Touchable.enabled
            addActor(skillUpImage)
            skillUpImage.setPosition(17f, 20f)
            skillUpImage.addListener(object : InputListener() {
                override fun touchDown(event: InputEvent?,
                                       x: Float,
                                       y: Float,
                                       pointer: Int,
                                       button: Int): Boolean {
                    run {
                        // In info mode the button does nothing but still consumes the touch.
                        if (Global.infoMode) return@run
                        if (unit != null) {
                            Windows.newSkillWindow.unit = unit
                            Windows.newSkillWindow.open()
                        }
                    }
                    // Returning true keeps the touch with the button, so it does not also count as
                    // a portrait click.
                    return true
                }

                override fun enter(event: InputEvent?,
                                   x: Float,
                                   y: Float,
                                   pointer: Int,
                                   fromActor: Actor?) {
                    onSkillUpButton = true
                }

                override fun exit(event: InputEvent?,
                                  x: Float,
                                  y: Float,
                                  pointer: Int,
                                  toActor: Actor?) {
                    onSkillUpButton = false
                }
            })
            // Portrait clicks are ignored while examining a room. In town a click selects the unit
            // and opens its equipment window. Elsewhere a click does something only when not over
            // the skill-up button, while cm is not running, and for a unit whose inventory can be
            // opened. A second click on the already selected unit opens the equipment window,
            // while a first click selects it.
            onTouchDown {
                if (Global.gsm?.currentState != ExamineRoomState) {
                    if (Global.mc.metaState == Town) {
                        Global.mc.selectedModel = unit
                        Windows.playerInformationWindow.setUnit(unit)
                        Windows.playerInformationWindow.setWindowType(PlayerInformationWindow.UIType.EEquip)
                        Windows.playerInformationWindow.open()
                    } else if (!onSkillUpButton &&
                        !Global.cm.cmRunning) {
                        if (unit?.isInventoryOpenable() == true) {
                            SoundManager.playSound("select_char.wav")
                            if (Global.mc.selectedModel == unit) {
                                Windows.playerInformationWindow.setUnit(unit)
                                Windows.playerInformationWindow.setWindowType(PlayerInformationWindow.UIType.EEquip)
                                Windows.playerInformationWindow.open()
                            } else {
                                Global.mc.selectedModel = unit
                                // Selecting a unit moves the state machine to ability choice
                                // unless it is preparing a battle or in town.
                                if (Global.gsm?.currentState.let { state ->
                                        state == null || !state.equalsAmong(PrepareBattleState, TownState)
                                    }) {
                                    Global.gsm?.currentState = ChooseAbilityState
                                }
                            }
                        }
                    }
                }
                false
            }
            addListener(object : InputListener() {
                override fun exit(event: InputEvent?,
                                   x: Float,
                                   y: Float,
                                   pointer: Int,
                                   toActor: Actor?) {
                    // Leaving the portrait drops any tooltip it showed.
                    TooltipManager.releaseTooltip()
                }

                override fun enter(event: InputEvent?,
                                   x: Float,
                                   y: Float,
                                   pointer: Int,
                                   fromActor: Actor?) {
                    // Hovering the panel clears the floor under the cursor on the map view.
                    Global.vc.setFloorOnCursor(null)
                }
            })
            addActor(perkInfo)
            // Perk icons sit to the right of the 30-pixel portrait cell.
            perkInfo.setPosition(57.0f, 4.0f)
        }

        override fun act(delta: Float) {
            super.act(delta)
            // The skill-up button is shown only while the unit has unspent skill points.
            skillUpImage.isVisible = (unit?.skillPoint ?: 0) > 0
            elapsedTime += Gdx.graphics.deltaTime
        }

        override fun draw(batch: Batch, parentAlpha: Float) {
            batch.color = Color.WHITE
            // Layering order: back frame, then the clipped portrait, then the front frame, the
            // selection overlays, the status marks, and finally the child actors.
            batch.draw(potraitBack, x, y)
            val color = if (unit?.party == Global.mc.playerParty) ally_hp_color
            else enemy_hp_color
            unit?.let {
                val ap = it[EStat.AP]
                val hp = it[EStat.HP]
                val maxHp = it[EStat.MAXHP]
                // Fear is capped at 100 so its marker stays within the 22-pixel bar.
                val fear = minOf(100, it[EStat.FEAR])
                // Flushing before clipping keeps earlier draws out of the scissor area. If
                // clipBegin returns false, the portrait is skipped but the frames and bars are
                // still drawn.
                batch.flush()
                if (clipBegin(x + 2, y + 2, width - 4, height - 4)) {
                    batch.flush()
                    if (ap > 0) {
                        vu?.draw(batch,
                            0f,
                            Dir.DL,
                            0,
                            x + width / 2,
                            y + 11,
                            0f,
                            viewUnits,
                            (it.view as? UnitView)?.colors)
                    } else {
                        // A unit with no AP left is drawn through a gray color shader, and the
                        // shader is reset afterwards.
                        ShaderLoader.setColorShader(batch, 1024f, 1024f, grayColor)
                        vu?.draw(batch,
                            0f,
                            Dir.DL,
                            0,
                            x + width / 2,
                            y + 11,
                            0f,
                            viewUnits,
                            (it.view as? UnitView)?.colors)
                        batch.shader = null
                    }
                    // Flushing before clipEnd makes the clipped portrait render while the scissor
                    // is still active.
                    batch.flush()
                    clipEnd()
                }
                batch.draw(potraitFront, x, y)
                val view: UnitView? = it.view as? UnitView
                // A unit selected on the map gets both the hover and the selected overlays.
                if (view?.selected == true) {
                    batch.draw(potraitOver, x, y)
                    batch.draw(potraitSelected, x, y)
                }
                val statusX = 10f
                if (it.deathsDoor)
                    batch.draw(
                        death_door_region,
                        x + hpPositionX + statusX,
                        y + hpPositionY + 14,
                        0f,
                        0f,
                        16f,
                        16f,
                        1f,
                        1f,
                        0f)
                batch.color = color
                // The bar is 22 pixels at full health, so 30 of 60 HP gives 11 pixels. A
                // non-positive max HP draws a full bar rather than dividing by zero.
                val pixel = if (maxHp <= 0) 22.0f else (hp.toFloat() / maxHp.toFloat()) * 22f
                batch.draw(hp_region,
                    x + hpPositionX + 1,
                    y + hpPositionY + 2,
                    0f,
                    0f,
                    pixel,
                    2f,
                    1f,
                    1f,
                    0f)
                if (fear > 0) {
                    // The fear marker is a 1-by-3-pixel tick along the bar, so fear 50 places it
                    // at 50*22*0.01=11 pixels.
                    val fearHud = (fear * 22 * 0.01f).toInt()
                    // Fear shows red on allies of the main player party and green on everyone
                    // else.
                    batch.color = if (it.isMainPlayerPartyAlly()) Color.RED else Color.GREEN
                    batch.draw(hp_region,
                        x + hpPositionX + 1 + fearHud,
                        y + hpPositionY + 3,
                        0f,
                        0f,
                        1f,
                        3f,
                        1f,
                        1f,
                        0f)
                    batch.color = Color.WHITE
                }
                // Town states show the unit's level, and every other state shows AP pips.
                if (Global.gsm?.currentState?.run {
                        this.equalsAmong(TownState, TownInitState)
                    } == true) {
                    Global.assets.pixelOutlinedFont.draw(batch,
                        it[EStat.LVL].toString(),
                        x + hpPositionX + 18,
                        y + hpPositionY + 12)
                } else {
                    batch.setColor(0.8f, 0.8f, 0.8f, 1f)
                    // Pips are right-anchored with pip i at 25-(maxAp-i)*4. For example, maxAp 3
                    // and ap 2 draws at 13 and 17, leaving the slot at 21 empty for the spent
                    // point.
                    val maxAp = maxOf(it[EStat.MAXAP], ap)
                    for (i in 0 until ap) {
                        apIndicator.draw(batch,
                            0f,
                            Dir.DL,
                            0,
                            x + hpPositionX + 25f - (maxAp - i) * 4f,
                            y + hpPositionY + 9,
                            0f)
                    }
                }
                batch.color = Color.WHITE
            }
            // Resets the tint so the child actors (the skill button and perk icons) are drawn
            // untinted.
            batch.color = Color.WHITE
            super.draw(batch, parentAlpha)
        }
    }

    /**
     * Row of up to four 12-pixel perk slots shown beside a portrait. Assigning unitModel refreshes
     * it.
     */
    class CharPerkPresenter : Table() {
        var perkTables: Array<PerkTable> = arrayOf(PerkTable(), PerkTable(), PerkTable(), PerkTable())
        var unitModel: UnitModel? = null
            set(value) {
                field = value
                update()
            }

        init {
            add(Table().apply {
                perkTables.forEach {
                    add(it).size(12f).space(1f)
                }
            })
        }

        /**
         * Hides every slot and then refills them in the unit's perk order. A perk is shown only if
         * it is removed after battle, is a status effect, or has a positive duration. i advances
         * only for shown perks, so a skipped perk does not take a slot. Filling stops at the
         * smaller of four and perkDisplayN, because getOrNull returns null past the last slot.
         */
        fun update() {
            var i = 0
            perkTables.forEach {
                it.perk = null
                it.isVisible = false
            }
            unitModel?.run {
                perks?.forEach { p ->
                    perkTables.getOrNull(i)?.let {
                        if (i < PartyPanel.perkDisplayN &&
                            (p.removeAfterBattle ||
                                p.perkType == Perk.EPerkType.StatusEffect ||
                                p.duration > 0)) {
                            it.perk = p
                            it.isVisible = true
                            ++i
                        }
                    }
            }
        }}
    }
}
