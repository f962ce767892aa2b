/*
 * Builds and shows a hover tooltip panel for abilities, skill definitions, items, devices, corpses
 * and plain text, using libGDX scene2d tables. Each set* method clears the panel and its inner
 * content table, refills the shared header (nameTable, holding the name plus mana, soul, AP and
 * cooldown counters) and the body, then packs and shows the panel. setInfo and setItemInfo turn a
 * model into name, type and description strings and pass them to setText. getAmountInfoTable
 * builds a separate stats row for one stat-change entry and is used by the skill methods.
 * showHotKeys appends to whatever content is current, so it must follow a set* call; act moves the
 * panel to the pointer each frame while stickToCursor is set.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Perk

/**
 * Inherits background and outline drawing from TintedTable, and init sets those colours. The
 * header pieces are created once and reused, while `table` and this panel's own children are
 * rebuilt on every set* call.
 */
class TooltipTable : TintedTable() {

    /**
     * Uses infoFont, and init turns on colour markup for that font's data, so name strings may
     * carry [COLOR] tags.
     */
    var nameLabel: Label = Label(
        "Bummer", Label.LabelStyle(Global.assets.infoFont, Global.assets.uiSkin.getColor("base_font_color"))
    )

    var typeLabel: Label = Label(
        "Bummer", Label.LabelStyle(Global.assets.font, Global.assets.uiSkin.getColor("base_font_color"))
    )

    var amountLabel = PenaltyTable(
        "info_dam",
        ""
    )
    var accLabel = PenaltyTable("info_acc", "")
    var accLabel2 = PenaltyTable("info_acc", "")

    var critLabel = PenaltyTable("info_crit", "")

    var rangeLabel = RangeTable()
    /**
     * Header counters. The skill methods fill them through setDigit and make them visible. setText
     * hides them, so plain-text tooltips keep the header row but show no counters.
     */
    var manaLabel = PenaltyTable("info_mana", "")
    var soulLabel = PenaltyTable("info_soul", "")
    val apLabel = PenaltyTable("info_ap", "")
    var coolingTimeLabel = PenaltyTable("info_cooling_time", "")
    /**
     * Single shared range presenter. setInfo and setItemInfo fill it from an attacker's basic
     * attack and pass it to setText as groupToAdd, so the panel shows at most one range block at a
     * time.
     */
    var rangeTable = SkillRangePresenter()


    /**
     * Header row, laid out once in init. Each set* method adds it back as the first row of
     * `table`. Only the label texts and visibilities change between calls.
     */
    val nameTable = Table().apply { setBackground(Global.assets.underlineBackGroundTitle) }
    /**
     * Body of the tooltip. Every set* call clears and refills it, then adds it back to this panel,
     * whose children were cleared first.
     */
    internal var table = Table()
    var tableColor = Color(1f, 1f, 1f, 0.5f)
    /**
     * Holds the HotKeyLabel cells added by showHotKeys. It is emptied and detached on each
     * showHotKeys call.
     */
    internal var hotkeyTable = Table()
    private val temp = Vector2()

    val typeTable = Table()
    /**
     * Assigned in init. It wraps, so each set* call gives its cell a fixed width, 150 or 200 by
     * default, to bound the line length.
     */
    internal var contentLabel: Label
    /**
     * Read by act each frame. setText sets it from its argument. The skill methods leave it
     * unchanged, so a skill tooltip keeps whatever mode the previous call left.
     */
    internal var stickToCursor = false

    /**
     * A black badge with the localised "range" word, followed by the range number.
     */
    class RangeTable : Table() {
        val rangeIcon = TintedTable().apply {
            setBackColor(Color(0f, 0f, 0f, 1f))
            add(Label(I18NManager.getBundle("range"), Global.assets.uiSkin)).pad(1f).padTop(0f)
        }
        val numberLabel = Label("", Global.assets.uiSkin)

        init {
            add(rangeIcon).padRight(2f)
            add(numberLabel)
        }

        /**
         * Writes "min~max" when both are positive, only max when min is 0 or below, and clears the
         * text when max is not positive. Examples: (5, 2) gives "2~5", (5, 0) gives "5", and (0,
         * 3) gives "". The Boolean result tells callers whether to add the table to a row at all.
         */
        fun setDigit(max: Int, min: Int = 0): Boolean {
            if (max > 0) {
                if (0 < min) {
                    numberLabel.setText("$min~$max")
                } else
                    numberLabel.setText(max.toString())
                return true
            } else {
                numberLabel.setText("")
                return false
            }
        }
    }

    /**
     * Detaches the four header counters from nameTable. The set* methods only toggle their
     * visibility and never add them back, so after this call they stay out of the header.
     */
    fun removeResourceTable() {
        manaLabel.remove()
        soulLabel.remove()
        apLabel.remove()
        coolingTimeLabel.remove()
    }

    /**
     * Header order is mana, soul, then the name (which takes the spare width), then cooldown and
     * AP on the right.
     */
    init {
        bckColor = Color(0.1f, 0.1f, 0.2f, 0.9f)
        outlineColor = Color(0.5f, 0.5f, 0.5f, 0.9f)
        drawOutline = true
        nameTable.add(manaLabel).left().spaceRight(1f)
        nameTable.add(soulLabel).left()
        nameTable.add(nameLabel).padBottom(4f).expandX().padTop(4f)
        // Markup is a property of the font data shared by every label using this font, not of this
        // label alone. This lets [GREEN] and similar tags render in names and descriptions.
        nameLabel.style.font.data.apply {
            markupEnabled = true
        }
        contentLabel = Label(
            "Bummer", Label.LabelStyle(Global.assets.font, Global.assets.uiSkin.getColor("base_font_color"))
        )
        contentLabel.style.font.data.apply {
            markupEnabled = true
        }
        // Wrapping works only with a set cell width. The set* methods always add contentLabel with
        // an explicit width.
        contentLabel.setWrap(true)
        nameTable.add(coolingTimeLabel).right().spaceRight(1f)
        nameTable.add(apLabel).right()
        // Mana, cooldown and AP start hidden. The skill methods turn them on, and setText hides
        // them again.
        manaLabel.setVisible(false)
        coolingTimeLabel.setVisible(false)
        apLabel.setVisible(false)

        // The tooltip and its children receive no touch or hover events, so the actor under the
        // pointer keeps getting input while the tooltip covers it.
        touchable = Touchable.disabled
    }


    /**
     * Shows a live Ability owned by `owner`. Costs, level and raged state come from the ability
     * instance. The order of rows is header, optional type line, stat rows (for some ability types
     * only), then the description or an empty cell of the same width.
     */
    fun setSkillText(
        ability: Ability, owner: UnitModel?, addSkillDesc: Boolean = true,
        addType: Boolean = true, addAvailability: Boolean = true, width: Float = 200f
    ) {
        manaLabel.setVisible(true)
        coolingTimeLabel.setVisible(true)
        soulLabel.setVisible(false)
        apLabel.setVisible(false)
        // Clears both levels. Otherwise the previous tooltip's rows and the old `table` cell would
        // remain in the panel.
        clearChildren()
        table.clearChildren()
        val abilityInfo = ability.info
        // The type line joins the ability type's name and the weapon requirement with a space.
        typeLabel.setText("${abilityInfo.abilityType.getName()} ${abilityInfo.getWeaponTypeNeed()}")
        nameLabel.setText(ability.getNameToShow())

        // The header row is 20 units tall here and 22 in the other set* methods.
        table.add(nameTable).expandX().fill().height(20f).space(4f).spaceBottom(0f).top().row()

        // A mana-free ability passes 0 instead of its manaCost.
        manaLabel.setDigit(if (ability.manaFree) {
            0
        } else {
            ability.manaCost
        })
        soulLabel.setVisible(true)


        soulLabel.setDigit(ability.info.soulCost)
        apLabel.setVisible(true)
        apLabel.setDigit(ability.info.apCost)
        // Cooldown is requested with the fixed argument 1, not with ability.level.
        coolingTimeLabel.setDigit(abilityInfo.coolingTime(1))
        // trimEnd drops trailing whitespace and newlines from the description, so the wrapped
        // label does not end in blank lines.
        contentLabel.setText(ability.getDesc(unit = owner, addDesc = addSkillDesc, addAvail = addAvailability).trimEnd())
        if (addType) {
            table.add(typeLabel).right().spaceRight(2f).row()
        }
        // Stat rows are built only for these five ability types. Any other type goes straight from
        // the type line to the description.
        if (abilityInfo.abilityType.equalsAmong(
                EAbilityType.Healing,
                EAbilityType.Ranged,
                EAbilityType.Melee,
                EAbilityType.Buff,
                EAbilityType.Nerf,
            )
        ) {
            // Each condition gets one row, built from the first entry of its list only. The `?:`
            // fallback runs only when the condition map is null. A non-null but empty map makes
            // forEach return Unit, so no amount rows appear at all.
            abilityInfo.conditionalStatChangeInfos?.forEach { (condition, statChangeInfos) ->
                statChangeInfos.getOrNull(0)?.getStatChangeInfo(ability.level, ability.raged)?.let {
                    table.add(getAmountInfoTable(ability = ability, info = null, condition = condition, statInfo = it)).growX().left().row()
                }
            } ?: abilityInfo.statChangeInfos.getOrNull(0)?.getStatChangeInfo(ability.level, ability.raged)?.let {
                table.add(getAmountInfoTable(ability = ability, info = null, condition = null, statInfo = it)).growX().left().row()
            }
        }
        // Without the description, an empty cell of the same width keeps the panel as wide as it
        // would be with text.
        if (addSkillDesc) {
            table.add(contentLabel).pad(3f).width(width).row()
        } else {
            table.add().width(width).row()
        }
        // This empty cell takes the leftover height, so the rows above stay packed at the top.
        table.add().growY()
        add(table).pad(3f).growY().row()
        // pack sizes the panel to its new preferred size before it is shown, so act and the caller
        // read up-to-date width and height.
        pack()
        setVisible(true)
    }

    /**
     * Same header and costs as setSkillText, but appends ability.getDmgDesc(owner) after a blank
     * line in the description. It builds no getAmountInfoTable rows. When addSkillDesc is false,
     * that damage text is also left out, because contentLabel is not added.
     */
    fun setSkillTextAndDmgInfo(
        ability: Ability,
        owner: UnitModel?,
        addSkillDesc: Boolean = true,
        addType: Boolean = true,
        addAvailability: Boolean = true,
        width: Float = 200f
    ) {
        manaLabel.setVisible(true)
        coolingTimeLabel.setVisible(true)
        soulLabel.setVisible(false)
        apLabel.setVisible(false)
        clearChildren()
        table.clearChildren()
        val abilityInfo = ability.info
        typeLabel.setText("${abilityInfo.abilityType.getName()} ${abilityInfo.getWeaponTypeNeed()}")
        nameLabel.setText(ability.getNameToShow())

        table.add(nameTable).expandX().fill().height(20f).space(4f).spaceBottom(0f).top().row()

        manaLabel.setDigit(if (!ability.manaFree) {
            ability.manaCost
        } else {
            0
        })
        soulLabel.setVisible(true)


        soulLabel.setDigit(ability.info.soulCost)
        apLabel.setVisible(true)
        apLabel.setDigit(ability.info.apCost)
        coolingTimeLabel.setDigit(abilityInfo.coolingTime(1))
        contentLabel.setText(
            ability.getDesc(unit = owner, addDesc = addSkillDesc, addAvail = addAvailability).trimEnd() + "\n\n" +
                ability.getDmgDesc(owner)
        )
        if (addType) {
            table.add(typeLabel).right().spaceRight(2f).row()
        }
        if (addSkillDesc) {
            table.add(contentLabel).pad(3f).width(width).row()
        } else {
            table.add().width(width).row()
        }
        table.add().growY()
        add(table).pad(3f).growY().row()
        pack()
        setVisible(true)
    }

    /**
     * Builds a new standalone Table for one stat-change entry. It creates its own local labels
     * instead of using the class fields, so several rows from different conditions can coexist in
     * one tooltip. Either `ability` (live values) or `info` (static definition) should be given,
     * and `ability` wins when both are. Row one holds the condition, amount, accuracy, crit and
     * range. Row two holds status-effect type, accuracy and duration, and a wrapped perk
     * description follows.
     */
    fun getAmountInfoTable(
        ability: Ability? = null,
        info: SkillInfo? = null,
        condition: String?,
        statInfo: StatChangeInfo
    ): Table {
        // When both are null, abilityInfo is null. No ability-type branch then matches, and only
        // the arg-driven rows can appear.
        val abilityInfo = ability?.info ?: info
        val table = Table()
        // A null condition gives an empty label, which is still added to the stats row.
        val s = condition?.bundle() ?: ""
        val conditions = Label(s, Global.assets.uiSkin)
        val amountLabel = PenaltyTable("info_dam", "")
        val accLabel = PenaltyTable("info_acc", "")
        val accLabel2 = PenaltyTable("info_acc", "")

        val critLabel = PenaltyTable("info_crit", "")

        val rangeLabel = RangeTable()
        val bottomTable = Table().apply {
            defaults().pad(4f).expand().left()
        }
        // Picks the stat key for the amount label. Physical attacks and unlisted damage types keep
        // "info_dam", the key the label was built with.
        when (statInfo.statChangeType) {
            EStatChangeType.Damaging -> {
                if (statInfo.isPhysicalAttack()) {
                    amountLabel.setStat("info_dam", "")
                } else if (statInfo.isMagicalAttack()) {
                    when (statInfo.dmgType) {
                        EDmgType.Fire -> amountLabel.setStat("info_dam_fire", "")
                        EDmgType.Ice -> amountLabel.setStat("info_dam_ice", "")
                        EDmgType.Lightning -> amountLabel.setStat("info_dam_lightning", "")
                        EDmgType.Blight -> amountLabel.setStat("info_dam_poison", "")
                        EDmgType.Holy -> amountLabel.setStat("info_dam_holy", "")
                        EDmgType.Dark -> amountLabel.setStat("info_dam_dark", "")
                        EDmgType.Force -> amountLabel.setStat("info_dam_force", "")
                        else -> {}
                    }
                }
            }
            EStatChangeType.Healing -> amountLabel.setStat("info_heal", "")
            EStatChangeType.Steal -> amountLabel.setStat("info_steal", "")
            EStatChangeType.BreakItem -> amountLabel.setStat("info_break_item", "")
            else -> {}
        }
        // Tracks whether any row was added. It also gates the second row further down.
        var hasInfo = false
        when (abilityInfo?.abilityType) {
            EAbilityType.Melee,
            EAbilityType.Ranged,
            EAbilityType.RangedThrow -> {
                hasInfo = true
                bottomTable.add(conditions)
                bottomTable.add(amountLabel)
                bottomTable.add(accLabel)
                bottomTable.add(critLabel)
                // Weapon attacks are scaled from the wielded weapon, so they show percentages. For
                // example, amountPercent 150 shows "150%". Other attacks show flat amount,
                // accuracy and crit values.
                if (statInfo.isWeaponAttack()) {
                    amountLabel.setText(statInfo.amountPercent.toString() + "%")
                    accLabel.setText(statInfo.accPercent.toString() + "%")
                    critLabel.setText(statInfo.critPercent.toString() + "%")
                } else {
                    amountLabel.setDigit(statInfo.amount)
                    accLabel.setDigit(statInfo.accuracy)
                    critLabel.setDigit(statInfo.crit)
                }

                // A live ability asks its own minRange and maxRange. A bare SkillInfo reads its
                // rangeInfo, with maxRange taken at level 1 and not raged.
                val minRange = if (ability != null) {
                    ability.minRange()
                } else {
                    abilityInfo.rangeInfo.minRange
                }
                val maxRange = if (ability != null) {
                    ability.maxRange()
                } else {
                    abilityInfo.rangeInfo.maxRange(level = 1, raged = false)
                }
                // The range badge is added only when maxRange is positive.
                if (rangeLabel.setDigit(maxRange, minRange)) {
                    bottomTable.add(rangeLabel)
                }
            }
            // Healing shows no crit cell. The amount key is always "info_heal" here, whatever
            // statChangeType chose above.
            EAbilityType.Healing -> {
                hasInfo = true
                bottomTable.add(conditions)
                bottomTable.add(amountLabel)
                bottomTable.add(accLabel)
                amountLabel.setStat("info_heal", "")
                // Heals relative to maximum HP show percentages. Other heals show flat numbers.
                if (statInfo.amountType == AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP) {
                    amountLabel.setText(statInfo.amountPercent.toString() + "%")
                    accLabel.setText(statInfo.accPercent.toString() + "%")
                    critLabel.setText(statInfo.critPercent.toString() + "%")
                } else {
                    amountLabel.setDigit(statInfo.amount)
                    accLabel.setDigit(statInfo.accuracy)
                    critLabel.setDigit(statInfo.crit)
                }

                val minRange = if (ability != null) {
                    ability.minRange()
                } else {
                    abilityInfo.rangeInfo.minRange
                }
                val maxRange = if (ability != null) {
                    ability.maxRange()
                } else {
                    abilityInfo.rangeInfo.maxRange(level = 1, raged = false)
                }
                if (rangeLabel.setDigit(maxRange, minRange)) {
                    bottomTable.add(rangeLabel)
                }
            }
            else -> {

            }
        }
        if (hasInfo) {
            table.add(bottomTable).expandX().left().row()
        }
        val botRightTable = Table()
        // `arg` names a perk or status effect applied by this entry. "#Custom" refers to the
        // skill's own customPerkInfo.
        if (statInfo.arg != null) {
            val arg = statInfo.arg
            val perkName = if (arg == "#Custom") {
                abilityInfo?.customPerkInfo?.perkName
            } else {
                arg
            }

            // `amount` doubles as the perk level when it is positive, and the level defaults to 1
            // otherwise. For example, arg "X" with amount 3 describes level 3 of X, while amount 0
            // describes level 1.
            val perkLevel = if (perkName != null && statInfo.amount > 0) {
                statInfo.amount
            } else {
                1
            }
            // Adds a green "type" entry only when the perk maps to a real status-effect category,
            // not None.
            perkName?.let { PerkGenerator.getStatusEffectType(it) }?.let {
                if (it != Perk.EStatusEffectType.None) {
                    hasInfo = true
                    botRightTable.add(Label("${I18NManager.getBundle("type")}: [GREEN]${it.getName()}[]", Global.assets.uiSkin))
                        .space(2f).pad(5f).left()
                }
            }
            // This is a second accuracy label, accLabel2, so it can sit in this row while accLabel
            // stays in the stats row.
            if (statInfo.accuracy > 0) {
                hasInfo = true
                accLabel2.setDigit(statInfo.accuracy)
                botRightTable.add(accLabel2).space(2f).pad(5f).left()
            }
            // Duration is shown as the raw number after the localised "duration" word.
            if (statInfo.duration > 0) {
                hasInfo = true
                botRightTable.add(Label(I18NManager.getBundle("duration") + ": " + statInfo.duration, Global.assets.uiSkin))
                    .space(2f).left()
            }
            // The row is shown when either the stats row above or any of these entries was added
            if (hasInfo) {
                botRightTable.add().grow()
                table.add(botRightTable).growX().left().row()
            }
            // "#Custom" reads the ability's own customPerkInfo, which perkInfoMap does not hold;
            // any other arg is looked up by name. A missing entry yields "", and then no
            // description row is added.
            val perkDescription = (if (arg == "#Custom") abilityInfo?.customPerkInfo else Global.assets.perkInfoMap.getOrNull(arg))
                ?.getPerkInfoDescription(
                    perkLevel
                ) ?: ""
            if (perkDescription != "") {
                table.add(Label(perkDescription.trimEnd(), Global.assets.uiSkin).apply { setWrap(true) }).fillX().row()
            }
        }

        return table
    }

    /**
     * Shows a skill definition with no Ability instance, for example in lists of skills not yet
     * owned. Costs come straight from the SkillInfo, stats are taken at level 1 and not raged, and
     * the type row and a 200-wide description are always added.
     */
    fun setAbilityInfoText(abilityInfo: SkillInfo) {
        manaLabel.setVisible(true)
        coolingTimeLabel.setVisible(true)
        apLabel.setVisible(false)
        soulLabel.setVisible(false)
        clearChildren()
        table.clearChildren()
        typeLabel.setText("${abilityInfo.abilityType.getName()} ${abilityInfo.getWeaponTypeNeed()}")
        // The name is the localised ability name looked up from the info's name key.
        nameLabel.setText(I18NManager.getAbName(abilityInfo.name))

        // The header row is 22 units tall here.
        table.add(nameTable).expandX().fill().height(22f).space(4f).spaceBottom(0f).top().row()

        manaLabel.setDigit(abilityInfo.manaCost)
        soulLabel.setVisible(true)


        soulLabel.setDigit(abilityInfo.soulCost)
        apLabel.setVisible(true)
        apLabel.setDigit(abilityInfo.apCost)
        coolingTimeLabel.setDigit(abilityInfo.coolingTime(1))
        contentLabel.setText(abilityInfo.getDesc())
        table.add(typeLabel).right().spaceRight(2f).row()
        if (abilityInfo.abilityType.equalsAmong(
                EAbilityType.Healing,
                EAbilityType.Ranged,
                EAbilityType.Melee,
                EAbilityType.Buff,
                EAbilityType.Nerf,
            )
        ) {
            // Stat rows appear only when the skill has a first stat-change entry at level 1. A
            // skill whose statChangeInfos is empty gets no stat rows, even if it has conditional
            // entries.
            abilityInfo.statChangeInfos.getOrNull(0)?.getStatChangeInfo(1, false)?.let {
                Table().apply {

                    abilityInfo.conditionalStatChangeInfos?.forEach { (condition, statChangeInfos) ->
                        statChangeInfos.getOrNull(0)?.getStatChangeInfo(1, false)?.let {
                            table.add(getAmountInfoTable(ability = null, info = abilityInfo, condition = condition, statInfo = it))
                                .growX().left().row()
                        }
                    } ?: abilityInfo.statChangeInfos.getOrNull(0)?.getStatChangeInfo(1, false)?.let {
                        table.add(
                            getAmountInfoTable(
                                ability = null,
                                info = abilityInfo,
                                condition = null,
                                statInfo = it
                            )
                        ).growX().left().row()
                    }
                }
            }
        }
        // This cell gets no trailing row and no growY filler, unlike setSkillText.
        table.add(contentLabel).pad(3f).width(200f)
        add(table).pad(3f).row()
        pack()
        setVisible(true)
        stickToCursor = stickToCursor
    }

    /**
     * Item tooltip with an explicit item to compare against. addedNameText is prefixed to the name
     * with a space. The range block is shown only for melee or ranged weapons when an attacker and
     * a matching basic attack are found.
     */
    fun setItemInfo(
        model: ItemModel,
        compare: ItemModel?,
        addedNameText: String? = null,
        width: Float = 150f,
    ) {
        // Name fallback order: shortName, then nameToShow (each skipped when null or empty), then
        // the localised object name.
        setText(
            name = (model.shortName?.takeIf { it != "" }
                ?: model.nameToShow?.takeIf { it != "" }
                ?: I18NManager.getObjName(model.name))
                .let { if (addedNameText != null) "$addedNameText $it" else it },
            type = model.itemType.getName(),
            str = model.getTooltipStringWithDiff(compare),
            stickToCursor = false,
            width = width,
            groupToAdd = run {
                // The range shown is the attacker's basic attack for this weapon type, not a value
                // stored on the item.
                if (model.isMeleeWeapon || model.isRangedWeapon) {
                    // Uses the selected unit, or the first party member when nothing is selected.
                    // When neither exists, no range block is added.
                    val attackerForRange = (Global.mc.selectedModel ?: Global.mc.playerParty?.members?.getOrNull(0))

                    if (attackerForRange != null) {
                        val ability = attackerForRange.run {
                            // Sword, Axe, Club and Staff share the main-hand melee attack. Spear,
                            // Bow and Gun have their own attack keys. Any other weapon type gives
                            // null.
                            when (model.weaponType) {
                                ItemModel.EWeaponType.Sword,
                                ItemModel.EWeaponType.Axe,
                                ItemModel.EWeaponType.Club,
                                ItemModel.EWeaponType.Staff -> basicAttackAbilities?.get("mainhand_melee_attack")

                                ItemModel.EWeaponType.Spear -> basicAttackAbilities?.get("spear_attack")
                                ItemModel.EWeaponType.Bow -> basicAttackAbilities?.get("shoot_arrow")
                                ItemModel.EWeaponType.Gun -> basicAttackAbilities?.get("mainhand_shoot_gun")
                                else -> null
                            }
                        }
                        // A missing ability (no map, or no entry for the key) makes groupToAdd
                        // null, so setText adds no range cell.
                        ability?.let {
                            rangeTable.setRange(ability)
                            rangeTable
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            },
        )
    }

    /**
     * Builds name, type and description for any model, then passes them to setText with
     * stickToCursor false. Buildings are matched by unitType first, and everything else by the
     * model's class. A model that matches no branch ends up with an empty text-only tooltip.
     */
    fun setInfo(model: Model, addedNameText: String? = null) {
        var name = ""
        var description = ""
        var type = ""
        var groupToAdd: Group? = null
        // Non-unit models map to null here and fall through to the class-based branches.
        when (if (model is UnitModel) model.unitType else null) {
            EUnitType.BUILDING -> {
                name = I18NManager.getObjName(model.name)
                description = I18NManager.getObjDesc(model.name)
            }
            else -> {
                when (model) {
                    is DeviceModel -> {
                        model.let {
                            // 过滤修复楼层
                            if (model is DoorDevice && model.doorType == DoorDevice.EDoorType.Reinforce) {
                                name = ""
                                description = ""
                            } else {
                                name = it.nameToShow
                                description = I18NManager.getObjDesc(model.name)
                            }
                            // Every door, including the one blanked above, appends its next-room
                            // info to the description.
                            if (model is DoorDevice) {
                                description += model.getNextRoomInfo()
                            }
                            // While preparing a battle, the device on the floor the party entered
                            // through is described as the retreat point. This replaces its normal
                            // name and description.
                            if (Global.mc.metaState == Environment.EMetaState.PrePareBattle) {
                                if (Global.mc.currentRoom?.fromDoorFloor?.deviceOnFloor == model) {
                                    name = I18NManager.getBundle("retreat")
                                    description = I18NManager.getBundle("retreat_desc")
                                }
                            }
                        }
                    }
                    is CorpseModel -> {
                        // Both corpses and scrap use the unit's class name, falling back to race
                        // name and then plain name, inside a "corpse_of" or "scrap_of" template.
                        model.let {
                            if (!it.isScrap) {
                                name = I18NManager.getObjName(
                                    "corpse_of",
                                    I18NManager.getObjName(it.unit.className ?: it.unit.raceName ?: it.unit.name)
                                )
                                description = ""
                                // Only an activated UndeadRevive perk that is a CustomPerk adds a
                                // revive line. The remaining turns are reviveDuration minus
                                // turnAfterActivated, so a duration of 3 with 1 turn passed shows
                                // 2.
                                it.unit.perks?.firstOrNull { perk ->
                                    perk.name == "UndeadRevive"
                                }?.let {
                                    (it as? CustomPerk)
                                }?.let {
                                    if (it.isActivated) description += I18NManager.getBundle(
                                        "corpse_revive_description",
                                        (it.getParam("reviveDuration") - it.turnAfterActivated).toString()
                                    )
                                }
                                // The generic corpse description is appended after any revive
                                // line.
                                description += I18NManager.getObjDesc("corpse_of")
                            } else {
                                name = I18NManager.getObjName(
                                    "scrap_of",
                                    I18NManager.getObjName(it.unit.className ?: it.unit.raceName ?: it.unit.name)
                                )
                                description = ""
                                description += I18NManager.getObjDesc("scrap_of")
                            }
                        }
                    }
                    is ItemModel -> {
                        // Same name fallback and weapon-range lookup as setItemInfo, but with no
                        // width or prefix control.
                        model.let {
                            name = it.shortName?.takeIf { shortName -> shortName != "" }
                                ?: it.nameToShow?.takeIf { nameToShow -> nameToShow != "" }
                                ?: I18NManager.getObjName(model.name)
                            type = model.itemType.getName()
                            // The item is compared with the weapon it would replace on the
                            // selected unit, as chosen by getEquippedWeaponToCompare.
                            description = model.getTooltipStringWithDiff(it.getEquippedWeaponToCompare(Global.mc.selectedModel))
                            if (it.isMeleeWeapon || it.isRangedWeapon) {
                                val attackerForRange = (Global.mc.selectedModel ?: Global.mc.playerParty?.members?.getOrNull(0))
                                if (attackerForRange != null) {
                                    val ability = attackerForRange.run {
                                        when (it.weaponType) {
                                            ItemModel.EWeaponType.Sword,
                                            ItemModel.EWeaponType.Axe,
                                            ItemModel.EWeaponType.Club,
                                            ItemModel.EWeaponType.Staff -> basicAttackAbilities?.get("mainhand_melee_attack")

                                            ItemModel.EWeaponType.Spear -> basicAttackAbilities?.get("spear_attack")
                                            ItemModel.EWeaponType.Bow -> basicAttackAbilities?.get("shoot_arrow")
                                            ItemModel.EWeaponType.Gun -> basicAttackAbilities?.get("mainhand_shoot_gun")

                                            else -> null
                                        }
                                    }
                                    ability?.let {
                                        rangeTable.setRange(ability)
                                        groupToAdd = rangeTable
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // addedNameText is prefixed to the computed name. When name is empty, the result is the
        // prefix plus a trailing space, which is non-empty, so the header row is then shown.
        setText(
            name = addedNameText?.let { "$it $name" } ?: name,
            type = type,
            str = description,
            stickToCursor = false,
            groupToAdd = groupToAdd,
        )
    }

    /**
     * Shared plain-text path. It clears the panel, hides all cost counters, and adds the header
     * only for a non-empty name, the type line only for a non-empty type, then the description,
     * then an optional extra group.
     */
    fun setText(
        name: String?,
        type: String?,
        str: String,
        stickToCursor: Boolean = true,
        width: Float = 150f,
        groupToAdd: Group? = null,
    ) {
        clearChildren()
        table.clearChildren()
        // Text tooltips never show costs, but the counters stay in nameTable so the skill methods
        // can turn them back on.
        manaLabel.setVisible(false)
        coolingTimeLabel.setVisible(false)
        soulLabel.setVisible(false)
        apLabel.setVisible(false)
        // Cleared first so a stale type from an earlier tooltip cannot show through.
        typeLabel.setText("")
        if (name != null && name != "") {
            nameLabel.setText(name)
            typeLabel.setText(type)
            table.add(nameTable).expandX().fill().height(22f).space(4f).spaceBottom(0f).top().row()
        }
        contentLabel.setText(str)

        if (type != null && type != "") {
            table.add(typeLabel).right().spaceRight(2f).spaceBottom(3f).row()
        }

        table.add(contentLabel).pad(3f).width(width).row()

        // The extra group, for example rangeTable, goes under the description in the last row of
        // `table`.
        groupToAdd?.let {
            table.add(it).pad(3f).expandX()
        }
        add(table).pad(3f).row()

        // The growing empty cell sits below `table`, inside this panel, and keeps the content at
        // the top when the panel is taller than needed.
        add().growY()

        pack()
        setVisible(true)
        // Stored last. With the default true, the next act call moves the panel to the pointer.
        this.stickToCursor = stickToCursor
    }

    /**
     * Appends a hotkey row below the current content. Any set* call clears it, because it runs
     * clearChildren on the panel, so hotkeys must be added after the content is set.
     */
    fun showHotKeys(vararg inputs: GameInput) {
        hotkeyTable.clearChildren()
        // Detaching first drops the previous cell holding hotkeyTable. Without this, repeated
        // calls would leave the table in an old cell while adding a new one.
        hotkeyTable.remove()
        for (input in inputs) {
            hotkeyTable.add(HotKeyLabel(input)).pad(2f)
        }
        // Re-packs because the hotkey row changes the panel's preferred size.
        add(hotkeyTable).expand().left()
        pack()
        setVisible(true)
    }

    /**
     * Only hides the panel. Its content stays until the next set* call.
     */
    fun releaseText() {
        setVisible(false)
    }

    /**
     * Follows the pointer in UI stage coordinates. Near the right or top edge (within 60 units),
     * the panel flips to the other side of the pointer. For example, on a 1280-wide stage with the
     * pointer at x 1250 (above 1220) and a 200-wide panel, the panel is placed at x 1050.
     */
    override fun act(delta: Float) {
        if (isVisible && stickToCursor) {
            val xPos = Math.round(Global.vc.inputUIX)
            val yPos = Math.round(Global.vc.inputUIY)
            val xPosToUse = if (xPos > Global.ui_stage.width - 60) xPos - this.getWidth().toInt() else xPos
            val yPosToUse = if (yPos > Global.ui_stage.height - 60) yPos - this.getHeight().toInt() else yPos
            setPosition(xPosToUse.toFloat(), yPosToUse.toFloat())
        }
    }
}
