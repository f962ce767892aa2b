/*
 * Builds and positions a floating scene2d tooltip that previews what an ability will do to a
 * target before it is used. showInfo anchors the panel near the target's on-screen position, and
 * setInfo rebuilds its contents: addInfo turns each StatChangeInfo into rows of icons and labels,
 * and contextual modifiers are gathered through addPenaltyInfo. Those modifiers include flanking,
 * height, cover, rain, water and temperature. Penalties fill a fixed pool of ten reusable
 * PenaltyTable slots, and penaltyIndex selects which one has its details shown, advanced by
 * cyclePenaltyIndex and shiftPerkInfo. The penalty count is reset only by clearPenaltyInfos (via
 * release), so callers must release the panel between targets or entries pile up.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.basics.parseUnitNames
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EUnitRelativeDirection
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.NaturesAim
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatChangeComputer
import com.jalnetor.game.view.ActorView
import kotlin.math.max

class TargetInfo : Table() {
    /**
     * Number of filled slots at the front of penaltyList; it only grows in addPenaltyInfo, which
     * stops at 10, and only clearPenaltyInfos sets it back to zero.
     */
    var penaltySize = 0
    var bck: TextureRegion? = Global.assets.getStatIcon("info_background")
    var bckColor = Color(0.1f, 0.1f, 0.2f, 0.6f)
    var outlineColor = Color(0.5f, 0.5f, 0.5f, 0.8f)
    var drawBack = true
    /**
     * Target anchor in UI coordinates, written by setModel and used in draw as the far end of the
     * connector line from the panel corner.
     */
    var modelPos = Vector2()
    var innerTable = Table(Global.assets.uiSkin)
    var infoTable = Table(Global.assets.uiSkin)
    var penaltyTable = Table().apply { background = Global.assets.underlineBackGround }
    var penaltyInnerTable = Table()
    /**
     * Ten reusable penalty entries, allocated once; addPenaltyInfo overwrites their icon and text
     * instead of creating new actors.
     */
    var penaltyList = Array(10) { PenaltyTable() }
    var penalyInnerTable = Table()
    /**
     * Slot whose details are shown in penaltyInfoTable; it starts at -1, is set to 0 by setInfo,
     * and cyclePenaltyIndex wraps it modulo penaltySize.
     */
    var penaltyIndex = -1
    var penaltyInfoTable = Table(Global.assets.uiSkin)
    var penaltyLabel = Label("Bummer", Label.LabelStyle(Global.assets.font, Color.WHITE)).apply { setWrap(true) }
    var penaltyNameLabel = Label("Bummer", Label.LabelStyle(Global.assets.infoFont, Color.WHITE))
    internal var label = Label("Bummer", Label.LabelStyle(Global.assets.font, Color.YELLOW))

    /**
     * Attached directly to this table rather than to innerTable, so it stays touchable while
     * innerTable is not; its only action is to raise the INFO input through InputManager.
     */
    var nextPerkButton = UnitButton("button_arrow_right", "simple", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT).apply {
        color = Color(1f, 1f, 1f, 0.7f)
        onTouchDown {
            InputManager.setKey(GameInput.INFO)
            true
        }
    }

    init {
        add(innerTable).pad(2f)
        label.setColor(1.0f, 1.0f, 1.0f, 1.0f)
        label.setWrap(true)
        // Disables touch for the info content and all its children, so the panel does not consume
        // touches aimed at what lies beneath it.
        innerTable.touchable = Touchable.disabled
        // Markup is enabled on the BitmapFont data itself, which is shared, so every label drawn
        // with this font parses colour markup from here on.
        label.style.font.data.markupEnabled = true

        penaltyTable.add(penaltyInnerTable).expandX().left()
        // The hotkey hint next to the penalty icons is only added when the HUD also accepts
        // keyboard input.
        if (!Global.isTouchOnlyHUD())
            penaltyTable.add(HotKeyLabel(GameInput.INFO, "")).expandX().right()
    }
    /**
     * Shared across all addInfo branches; each call overwrites their text before adding them to a
     * table.
     */
    val perkNameLabel = Label("Bummer", Label.LabelStyle(Global.assets.infoFont, Color.WHITE)).apply { setWrap(true) }
    val perkInfoLabel = Label("Bummer", Label.LabelStyle(Global.assets.infoFont, Color.WHITE)).apply { setWrap(true) }

    /**
     * Hides the panel and empties the penalty row; call this before showing a different target so
     * penaltySize starts from zero again.
     */
    fun release() {
        releaseText()
        clearPenaltyInfos()
    }

    /**
     * Computes the connector anchor 4 units left of the target view; floors are raised by their
     * height converted with toZ, and other models use a fixed 15-unit lift. The result is then
     * mapped from stage to UI coordinates.
     */
    fun setModel(model: Model) {
        (model.view as? ActorView)?.let { view ->
            if (model is FloorModel) {
                modelPos.x = view.x - 4.0f
                modelPos.y = view.y + ViewController.toZ(model.modelHeight)
                modelPos = Global.vc.stageToUICoord(Vector2(modelPos))
            } else {
                modelPos.x = view.x - 4.0f
                modelPos.y = view.y + 15.0f
                modelPos = Global.vc.stageToUICoord(Vector2(modelPos))
            }
        }
    }

    /**
     * Returns silently when there is no target, the target has no ActorView, or the UI is hidden.
     * Otherwise the panel is re-attached to the UI stage and filled, then placed up and to the
     * right of the target.
     */
    fun showInfo(target: Model?, caster: Model?, info: StatChangeInfo, secondaryInfo: StatChangeInfo?, level: Int) {
        target ?: return
        val view = (target.view as? ActorView) ?: return
        if (Global.hideUI) {
            return
        }
        // Removing and re-adding makes this the stage's last child, so it is drawn above the other
        // UI actors.
        this.remove()
        val stage = Global.ui_stage
        stage.addActor(this)
        this.setModel(target)
        // Positioning happens only when setInfo built content; on false, the panel is attached but
        // keeps its previous position.
        if (setInfo(target, caster, info, secondaryInfo, false, level)) {
            val modelX: Float
            val modelY: Float
            if (target is FloorModel) {
                modelX = view.x + 20
                modelY = view.y + ViewController.toZ(target.modelHeight) + 40
            } else {
                modelX = view.x + 20
                modelY = view.y + 40
            }

            var posX = Global.vc.stageToUICoordX(modelX, modelY)
            var posY = Global.vc.stageToUICoordY(modelX, modelY)
            // Clamps against the packed size with a 5-unit margin. For example, with stage width
            // 800 and panel width 150, posX 700 becomes 645, and posX 2 becomes 5; posY is only
            // clamped at the top.
            if (posY > stage.height - height - 5) posY = stage.height - height - 5
            if (posX > stage.width - width - 5) posX = stage.width - width - 5
            else if (posX < 5) posX = 5f

            this.setPosition(posX, posY)
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        // Draws a tinted background, then a 1.5-wide line from the panel's bottom-left corner to
        // the target anchor and an outline. The batch colour is reset to white before the children
        // draw so they are not tinted.
        if (drawBack) {
            batch.color = bckColor
            batch.draw(bck, x, y, width, height)
            ViewController.shapeDrawer?.line(x, y, modelPos.x, modelPos.y, outlineColor, 1.5f)
            ViewController.shapeDrawer?.rectangle(x, y, width, height, outlineColor)
            batch.color = Color.WHITE
        }
        super.draw(batch, parentAlpha)
    }

    /**
     * Rebuilds the panel for a target: the primary effect, an optional secondary effect below a
     * 5-unit gap, then penalty icons when a caster is given. Returns false for OBS_INDEST units or
     * when the primary effect type has nothing to show, and true after packing and making the
     * panel visible.
     */
    fun setInfo(target: Model, caster: Model?, info: StatChangeInfo, secondaryInfo: StatChangeInfo?, covered: Boolean, level: Int): Boolean {
        innerTable.clear()
        // Resets the detail selection, but not penaltySize; earlier penalties remain unless
        // clearPenaltyInfos ran before this call.
        penaltyIndex = 0
        drawBack = true
        penaltyLabel.clear()
        penaltyNameLabel.clear()
        nextPerkButton.remove()
        infoTable.clear()

        if (target is UnitModel && target.unitType == EUnitType.OBS_INDEST) {
            return false
        }
        val primaryTable = addInfo(target, caster, this, level, info, true) ?: return false
        infoTable.add(primaryTable).expandX().left().padTop(1f).row()
        secondaryInfo?.let {
            infoTable.add().height(5f).row()
            // The secondary call passes isSecondary, which suppresses a second HP row and the
            // temperature entries tied to the primary effect.
            infoTable.add(addInfo(target, caster, this, level, it, false, true)).expandX().left().padTop(1f).row()
        }
        innerTable.add(infoTable).pad(1f).growX().row()
        // Positional, height, cover and weather modifiers need a caster; without one, only the
        // effect rows are shown.
        if (caster != null) {
            if (info.isPhysicalAttack() && target is UnitModel) {
                // Side positions count as flanking and a rear position counts as back-stabbing; a
                // frontal attack adds nothing.
                val relDirect = target.getRelativeDirection(caster.coord)
                when (relDirect) {
                    EUnitRelativeDirection.Left, EUnitRelativeDirection.Right -> {
                        addPenaltyInfo("info_planking", I18NManager.getBundle("flanking"), I18NManager.getBundle("flanking_desc"))
                    }
                    EUnitRelativeDirection.Backward -> {
                        addPenaltyInfo("info_backstab", I18NManager.getBundle("back_stabbing"), I18NManager.getBundle("back_stabbing_desc"))
                    }
                    else -> {
                    }
                }

                val heightDifference = StatChangeComputer.getHeightDifference(target, caster)
                // A positive difference is a penalty and a negative one a bonus, and the text
                // values scale with its size. For example, a difference of 2 fills in 10, 20 and
                // 50, and -1 fills in 5, 10 and 25.
                if (heightDifference > 0) {
                    addPenaltyInfo("info_height_penalty", I18NManager.getBundle("height_penalty"), I18NManager.getBundle("height_penalty_desc", "${heightDifference * 5}", "${heightDifference * 10}", "${heightDifference * 25}"))
                }
                else if (heightDifference < 0)
                    addPenaltyInfo("info_height_bonus", I18NManager.getBundle("height_bonus"), I18NManager.getBundle("height_bonus_desc",  "${-heightDifference * 5}", "${-heightDifference * 10}", "${-heightDifference * 25}"))

                if (covered) {
                    addPenaltyInfo("info_cover_penalty", "Cover penaly", "  -50 Acc")
                }
            }
            // Rain penalises physical ranged attacks unless the caster has the NaturesAim perk;
            // the text is given the value 75.
            if (Global.mc.currentRoom?.climate == Room.EClimate.Rain && info.isPhysicalRangedAttack() && !caster.hasPerk { it is NaturesAim })
                addPenaltyInfo("info_rain_penalty", I18NManager.getBundle("rain_penalty"), I18NManager.getBundle("rain_penalty_desc", "75"))

            val isRain = Global.mc.currentRoom?.climate == Room.EClimate.Rain
            val targetFloor = target.floor()
            // Non-derived fire damage gets the water entry when it rains or the target floor has
            // water or puddle terrain.
            if ((isRain || targetFloor?.waterTerrain is WaterTerrain || targetFloor?.waterTerrain is WaterPuddleTerrain) && !info.derived && info.dmgType == EDmgType.Fire)
                addPenaltyInfo("info_water_penalty", I18NManager.getBundle("water_penalty"), I18NManager.getBundle("water_penalty_desc"))

            // The penalty row and its detail table are added only when there is at least one
            // entry, and the cycle button only when there are several to step through.
            if (penaltySize > 0) {
                innerTable.add(penaltyTable).expandX().fillX().height(18f).row()
                innerTable.add(penaltyInfoTable)
                if (penaltySize > 1) {
                    this.addActor(nextPerkButton)
                    nextPerkButton.setSize(32f, 32f)
                    nextPerkButton.setPosition(118f, -32f)
                }
            }
        }

        pack()
        this.isVisible = true
        return true
    }

    // Builds the info table for one stat change; null when the change type has nothing to show
    private fun addInfo(
        model: Model?,
        caster: Model?,
        tableInfo: TargetInfo,
        defaultLevel: Int,
        info: StatChangeInfo?,
        isPrimary: Boolean = false,
        isSecondary: Boolean = false
    ): Table? {
        val texTable = Table()

        info?.let {
            val amount = it.amount
            val min = it.amountMax
            val accuracy = it.accuracy

            val isUnit = model is UnitModel
            // Block and dodge are computed against the target as a UnitModel, or null for other
            // models; how null is handled is up to StatChangeComputer.
            val block = StatChangeComputer.getBlock(model as? UnitModel, caster, it)
            val crits = it.crit
            val dodge = StatChangeComputer.getDodge(model as? UnitModel, caster, it)

            val temperature = Global.mc.currentRoom?.temperature
            // The floor hook is called with the outer info, which is the same object as it, before
            // the hit rate is read.
            model?.floor()?.beforeContentHit(caster, info, true)

            val accuracyRate = StatChangeComputer.getHitRate(it)

            // Each change type produces its own rows inside texTable; types without a branch
            // return null, which makes setInfo return false for a primary effect.
            when (it.statChangeType) {
                EStatChangeType.Damaging -> {
                    if (isUnit) {
                        val dmgType = it.dmgType
                        val dmgIcon: String? = when (dmgType) {
                            EDmgType.Abs, EDmgType.PhysicalMelee, EDmgType.PhysicalRanged -> "info_dam"
                            EDmgType.Fire -> {
                                // Temperature entries are added only for the primary effect, so
                                // the same effect is not reported twice. Cold penalises fire and
                                // favours ice; heat does the reverse.
                                if (isPrimary)
                                    when(temperature) {
                                        Room.ETemperature.Cold -> tableInfo.addPenaltyInfo("info_dam_ice", I18NManager.getBundle("temperature_penalty"), I18NManager.getBundle("temperature_penalty_desc"))
                                        Room.ETemperature.Hot  -> tableInfo.addPenaltyInfo("info_dam_fire", I18NManager.getBundle("temperature_bonus"), I18NManager.getBundle("temperature_bonus_desc"))
                                        else -> {}
                                    }
                                "info_dam_fire"
                            }
                            EDmgType.Ice -> {
                                if (isPrimary)
                                    when (temperature) {
                                        Room.ETemperature.Cold -> tableInfo.addPenaltyInfo("info_dam_ice", I18NManager.getBundle("temperature_bonus"), I18NManager.getBundle("temperature_bonus_desc"))
                                        Room.ETemperature.Hot  -> tableInfo.addPenaltyInfo("info_dam_fire", I18NManager.getBundle("temperature_penalty"), I18NManager.getBundle("temperature_penalty_desc"))
                                        else -> {}
                                    }
                                "info_dam_ice"
                            }
                            EDmgType.Lightning -> "info_dam_lightning"
                            EDmgType.Blight -> "info_dam_poison"
                            EDmgType.Holy -> "info_dam_holy"
                            EDmgType.Dark -> "info_dam_dark"
                            EDmgType.Force -> "info_dam_force"

                            else -> null
                        }
                        val dmgTable = Table(Global.assets.uiSkin)

                        // Damage types that map to no icon get no HP row and no damage row, though
                        // accuracy and crit rows can still appear.
                        dmgIcon?.let { icon ->
                            if (!isSecondary) {
                                // Current and maximum HP are shown only above the primary effect.
                                texTable.add(PenaltyTable("info_hp", "${(model as UnitModel).get(EStat.HP)} / ${model.get(EStat.MAXHP)}"))
                                    .expandX().left().space(1f).row()
                            }

                            dmgTable.add(PenaltyTable(icon, amount)).space(1f)
                            // The matching defence is shown in parentheses after the damage only
                            // when it is non-zero. Physical defence is skipped for armour-piercing
                            // effects, and blight protection is shown only when positive.
                            when (dmgType) {
                                EDmgType.Abs, EDmgType.PhysicalMelee, EDmgType.PhysicalRanged  ->
                                    if (!it.armorPiercing) (model as UnitModel).get(EStat.DEF).let { def ->
                                        if (def != 0) {
                                            dmgTable.add("(")
                                            dmgTable.add(PenaltyTable("info_def", def)).space(1f)
                                            dmgTable.add(")")
                                        }
                                    }
                                EDmgType.Fire -> (model as UnitModel).get(EStat.FIRE_PROT).let { prot ->
                                    if (prot != 0) {
                                        dmgTable.add("(")
                                        dmgTable.add(PenaltyTable("info_fire_prot", prot)).space(1f)
                                        dmgTable.add(")")
                                    }
                                }
                                EDmgType.Ice -> (model as UnitModel).get(EStat.ICE_PROT).let { prot ->
                                    if (prot != 0) {
                                        dmgTable.add("(")
                                        dmgTable.add(PenaltyTable("info_ice_prot", prot)).space(1f)
                                        dmgTable.add(")")
                                    }
                                }
                                EDmgType.Lightning -> (model as UnitModel).get(EStat.LIGHTNING_PROT).let { prot ->
                                    if (prot != 0) {
                                        dmgTable.add("(")
                                        dmgTable.add(PenaltyTable("info_lightning_prot", prot)).space(1f)
                                        dmgTable.add(")")
                                    }
                                }
                                EDmgType.Blight -> (model as UnitModel).get(EStat.BLIGHT_PROT).let { prot ->
                                    if (prot > 0) {
                                        dmgTable.add("(")
                                        dmgTable.add(PenaltyTable("info_poison_prot", prot)).space(1f)
                                        dmgTable.add(")")
                                    }
                                }
                                EDmgType.Holy -> (model as UnitModel).get(EStat.HOLY_PROT).let { prot ->
                                    if (prot != 0) {
                                        dmgTable.add("(")
                                        dmgTable.add(PenaltyTable("info_holy_prot", prot)).space(1f)
                                        dmgTable.add(")")
                                    }
                                }
                                EDmgType.Dark -> (model as UnitModel).get(EStat.DARK_PROT).let { prot ->
                                    if (prot != 0) {
                                        dmgTable.add("(")
                                        dmgTable.add(PenaltyTable("info_dark_prot", prot)).space(1f)
                                        dmgTable.add(")")
                                    }
                                }
                                else -> {}
                            }
                            texTable.add(dmgTable).space(1f).expandX().left().row()

                        }

                        if (accuracyRate > 0) {
                            val accTable = Table(Global.assets.uiSkin)
                            texTable.add(accTable).space(1f).expandX().left().row()
                            accTable.add(PenaltyTable("info_acc", accuracyRate))
                                .space(1f)
                            // Block is shown only for guardable effects and dodge only for
                            // physical attacks. For example, a guardable spell with block 10 and
                            // dodge 5 shows the accuracy followed by block only.
                            val isBlocked = block != 0 && it.guardable
                            val isDodged = dodge != 0 && it.isPhysicalAttack()
                            if (isBlocked || isDodged)
                                accTable.add("(")
                            if (isBlocked)
                                accTable.add(PenaltyTable("info_blk", block)).space(1f)
                            if (isDodged)
                                accTable.add(PenaltyTable("info_dodge", dodge)).space(1f)
                            if (isBlocked || isDodged)
                                accTable.add(")")
                        }

                        if (crits > 0) {
                            val critTable = Table(Global.assets.uiSkin)
                            texTable.add(critTable).space(1f).expandX().left().row()
                            critTable.add(PenaltyTable("info_crit", crits))
                                .space(1f)
                        }
                    }
                }

                EStatChangeType.Healing -> {
                    if (isUnit) {
                        val dmgTable = Table(Global.assets.uiSkin)
                        if (!isSecondary) {
                            val u = model as UnitModel
                            texTable.add(PenaltyTable("info_hp", "${u.get(EStat.HP)} / ${u.get(EStat.MAXHP)}"))
                                .expandX().left().space(1f).row()
                        }
                        texTable.add(PenaltyTable("info_heal", amount)).expandX().left().space(1f).row()
                    }
                }

                EStatChangeType.Buff, EStatChangeType.Debuff, EStatChangeType.Restrict -> {
                    // A buff, debuff or restriction without a perk name has nothing to describe,
                    // so the whole info is dropped.
                    val perkName = it.arg ?: return null
                    perkNameLabel.setText(I18NManager.getPerkName(perkName).toString())
                    val info = Global.assets.perkInfoMap?.getOrNull(perkName)
                    // The level-specific description from perkInfoMap is preferred; without one,
                    // the generic perk description from I18NManager is used. Either way it is
                    // prefixed by the duration line when the duration is positive.
                    val description = info?.getPerkInfoDescription(defaultLevel, false, true)
                    val duration = if (it.duration > 0) " ${I18NManager.getBundle("duration")}: ${it.duration}" + "\n" else ""
                    description?.let {
                        perkInfoLabel.setText(duration + description)
                    } ?: perkInfoLabel.setText(duration + I18NManager.getPerkDesc(perkName))

                    texTable.add(perkNameLabel).growX().left().padBottom(5f).row()
                    val duraTable = Table()
                    duraTable.add(PenaltyTable("info_acc", accuracyRate)).space(1f)
                    if (it.duration > 0)
                        duraTable.add(PenaltyTable("info_cooling_time", it.duration)).space(1f)
                    texTable.add(duraTable).expandX().left().row()

                    texTable.add(perkInfoLabel).width(140f).padTop(5f).row()
                }

                EStatChangeType.Stat, EStatChangeType.Resource -> {
                    // Builds a single label of the form arg, colon, amount, plus a duration line
                    // when positive. With a null arg and an amount of 5, the text is ": 5".
                    perkNameLabel.setText((it.arg?.let { arg -> bundle(arg) } ?: "") + ": " + it.amount + (if (it.duration > 0) "\n${I18NManager.getBundle("duration")}: ${it.duration}" else ""))

                    texTable.add(perkNameLabel).growX().left().padBottom(5f).row()
                    if (accuracyRate > 0) {
                        texTable.add(PenaltyTable("info_acc", accuracyRate)).space(1f).expandX().left().row()
                    }
                }

                EStatChangeType.Summon -> {
                    val dmgTable = Table()
                    // The level shown is at least 1, so an amount of 0 still reads as level 1.
                    perkNameLabel.setText(I18NManager.getBundle("add_obj", (it.arg?.let { arg -> arg.parseUnitNames() } ?: "") + " ${bundle("lvl")}${max(it.amount, 1)}"))
                    texTable.add(perkNameLabel).growX().left().padBottom(5f).row()
                    if (it.duration > 0) {
                        dmgTable.add(PenaltyTable("info_cooling_time", it.duration)).space(1f).left()
                    }
                    texTable.add(dmgTable).expandX().left().row()
                }

                EStatChangeType.Steal -> {
                    perkNameLabel.setText(bundle("${it.arg}_steal"))
                    texTable.add(perkNameLabel).growX().left().padBottom(5f).row()
                    // Only gold stealing has an icon; other stolen things show just their name and
                    // accuracy.
                    val icon = when (it.arg) {
                        "Gold" -> "info_steal"
                        else -> null
                    }
                    val dmgTable = Table(Global.assets.uiSkin)

                    icon?.let {
                        dmgTable.add(PenaltyTable(it, amount)).space(1f)
                    }
                    // Unlike the damage branch, steal and break show an accuracy of zero too, and
                    // hide it only when it is negative.
                    if (accuracyRate >= 0) {
                        dmgTable.add(PenaltyTable("info_acc", accuracyRate)).space(1f)
                    }
                    texTable.add(dmgTable).space(1f).expandX().left().row()
                }

                EStatChangeType.BreakItem -> {
                    perkNameLabel.setText(bundle("${it.arg}_break"))
                    texTable.add(perkNameLabel).growX().left().padBottom(5f).row()
                    if (accuracyRate >= 0) {
                        texTable.add(PenaltyTable("info_acc", accuracyRate)).space(1f).expandX().left().row()
                    }
                }
                EStatChangeType.Persuade -> {
                    perkNameLabel.setText(bundle("persuade"))
                    texTable.add(perkNameLabel).growX().left().padBottom(5f).row()
                    if (accuracyRate > 0) {
                        texTable.add(PenaltyTable("info_acc", accuracyRate)).space(1f).expandX().left().row()
                    }
                    texTable.row()
                }
                EStatChangeType.Resurrect, EStatChangeType.Reanimate -> {
                    // Only dead units show anything. The label marks whether the unit is or was in
                    // the party, then shows its unit name, or a translated class or race name when
                    // it has none.
                    if (model is UnitModel && model.state == EUnitState.DEAD){
                        texTable.add().pad(1f)
                        perkNameLabel.setText(I18NManager.getBundle(if (model.isCurrentPartyAlly() || model.isOrWasCurrentPartyMember()) "ally" else "not_ally") + "\n" + (model.unitName ?: " ${I18NManager.getObjName(model.className ?: model.raceName ?: "")}"))
                        texTable.add(perkNameLabel).growX().left().row()
                    }
                }
                EStatChangeType.RemovePerk -> {
                    val removedPerks = model?.getPerksToRemove(it)
                    // Lists each removed perk on its own indented line; a null result shows the
                    // "none" bundle text, while an empty list leaves the list blank.
                    perkNameLabel.setText("* " + bundle("perks_removed") + "\n  " + (removedPerks?.joinToString(separator = "\n  ") { it.getNameToShow() } ?: bundle("none")) )
                    texTable.add(perkNameLabel).growX().left().row()
                }
                else -> return null
            }
        }

        // Wraps the rows in a fixed 140-wide column so the primary and secondary blocks line up.
        return Table().apply {
            add(texTable).width(140f).grow()
        }
    }

    /**
     * Advances penaltyIndex to the next slot, wrapping modulo penaltySize, and reports whether a
     * different entry is now selected. Because every slot below penaltySize holds an entry, the
     * first step already succeeds. For example, with three entries the index goes 2 to 0 and
     * returns true, while with one entry it stays on 0 and returns false.
     */
    fun cyclePenaltyIndex(): Boolean {
        val current = penaltyList.getOrNull(penaltyIndex)
        var new = if (penaltySize > 0) {
            (1 .. penaltySize).firstNotNullOfOrNull{ i ->
                penaltyIndex = (penaltyIndex + 1) % penaltySize
                penaltyList.getOrNull(penaltyIndex)
            }
        }
        else null

        // No penalties give null here, so the method returns false and leaves penaltyIndex
        // unchanged.
        return new?.let{ it != current} ?: false
    }

    /**
     * Moves to the next penalty and redraws its details; the return value says whether the
     * displayed entry changed.
     */
    fun shiftPerkInfo(): Boolean {
        val new = cyclePenaltyIndex()
        setPenaltyInfo(penaltyIndex)
        return new
    }

    /**
     * Fills the detail area with the name and icon of slot index, plus its description wrapped at
     * 140 across both columns, then repacks the whole panel. An index with no entry leaves the
     * area empty.
     */
    fun setPenaltyInfo(index: Int) {
        penaltyInfoTable.clear()

        penaltyList.getOrNull(index)?.let {
            penaltyInfoTable.add(penaltyNameLabel).padLeft(5f).left()
            penaltyNameLabel.setText(it.penaltyName)
            penaltyInfoTable.add(it.image2).size(12f).padLeft(1f).expandX().left().row()
            penaltyLabel.setText(it.description)
            penaltyInfoTable.add(penaltyLabel).width(140f).colspan(2).expandX().padLeft(5f).left()
            pack()
        }
    }

    /**
     * Writes into the next free pooled slot and appends it to the icon row. The first entry added
     * is shown in detail immediately. Returns false and drops the entry once all ten slots are
     * used.
     */
    fun addPenaltyInfo(icon: String, name: String, description: String): Boolean {
        if (penaltySize < 10) {
            penaltyList[penaltySize].let {
                it.setIcon(icon)
                it.penaltyName = name
                it.description = description
                penaltyInnerTable.add(it).expandX().left()
            }
            penaltySize++
            if (penaltySize == 1) setPenaltyInfo(0)
            return true
        }
        return false
    }

    /**
     * Only hides the panel; content and penalty entries stay until the next setInfo or
     * clearPenaltyInfos.
     */
    fun releaseText() {
        this.isVisible = false
    }

    /**
     * Removes the pooled entries from the icon row and resets the count; the entries are reused by
     * later addPenaltyInfo calls, and the detail table keeps its old content until setPenaltyInfo
     * next runs.
     */
    fun clearPenaltyInfos() {
        penaltySize = 0
        penaltyInnerTable.clear()
    }
}
