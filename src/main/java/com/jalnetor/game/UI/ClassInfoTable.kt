/*
 * Builds a libGDX scene2d panel that describes a character, a race or a unit class, looked up by
 * name in the asset maps. It merges data from the character, its race, up to two ancestor races
 * and its class, and the race variant when one matches. It lays out sections into innerTable:
 * name, portraits, description, class skill, categories, stats, knowledges and masteries,
 * abilities, learnable abilities, traits, race variants and changeable classes. Each setInfo
 * clears and rebuilds the panel, hands out buttons from a fixed pool, and records stat tables and
 * extra buttons so addFocusableActors can register them afterwards. The nested buttons reopen the
 * class info window with a name string that setInfo(String) resolves again.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow.EFontSize
import com.jalnetor.game.UI.windows.BaseWindow.UnderlinedLabel
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.RegexUtil
import com.jalnetor.game.basics.add
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.hasSex
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.basics.parseLevelNameString
import com.jalnetor.game.basics.parseLevelSkillInfoString
import com.jalnetor.game.basics.plus
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.ESex
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.UnitModel.CharInfo
import com.jalnetor.game.model.UnitModel.Race
import com.jalnetor.game.model.UnitModel.UnitClass
import com.jalnetor.game.model.UnitModel.UnitClass.EClassType.EnemyClass
import com.jalnetor.game.model.UnitModel.UnitTemplate
import com.jalnetor.game.stats.EStat
import ktx.actors.isShown

/**
 * Thin generic wrapper over the imported add extension, so the many nested merges below read the
 * same way. How a null array on either side is combined is decided by that extension.
 */
private fun <T> addArrays(a: kotlin.Array<T>?, b: kotlin.Array<T>?) = a.add(b)

/**
 * Holds one fixed-width inner table that is cleared and refilled on every setInfo call. The labels
 * and sub-tables declared below are created once and added back into innerTable on each rebuild.
 */
class ClassInfoTable : Table() {
    val classNameLabel = UnderlinedLabel("", EFontSize.Large)
    val classSkillLabel = UnderlinedLabel(I18NManager.getBundle("class_skill"), EFontSize.Medium)
        .apply {
            addTooltip(bundle("class_skill"), null, bundle("class_skill_label_desc"), 180f, TooltipManager.EPosition.Upper)
        }
    val categoryLabel = UnderlinedLabel(I18NManager.getBundle("category"), EFontSize.Medium)
    val categoryTable = Table()
    val statsLabel = UnderlinedLabel(I18NManager.getBundle("base_stat_bonus"), EFontSize.Medium)
        .apply {
            addTooltip(bundle("base_stat_bonus"), null, bundle("base_stat_bonus_label_desc"), 180f, TooltipManager.EPosition.Upper)
        }
    // The tooltip body has no title and uses a heading line for knowledges, followed by the
    // masteries text, because this one label heads both groups of stats.
    val knowledgesLabel = UnderlinedLabel(I18NManager.getBundle("knowledges")+" & "+I18NManager.getBundle("masteries"), EFontSize.Medium)
        .apply {
            addTooltip(null, null,
                    "# ${bundle("knowledges")}\n${bundle("knowledges_label_desc")}" +
                    "${bundle("masteries")}\n${bundle("masteries_label_desc")}\n",
                180f, TooltipManager.EPosition.Upper)
        }
    val masteriesLabel = UnderlinedLabel(
        I18NManager.getBundle("masteries"),
        EFontSize.Medium
    )
    val basicAbilityLabel = UnderlinedLabel(I18NManager.getBundle("base_skills"), EFontSize.Medium)
    val learnableAbilityLabel = UnderlinedLabel(I18NManager.getBundle("learnable_skills"), EFontSize.Medium)
    val traitsLabel = UnderlinedLabel(I18NManager.getBundle("traits"), EFontSize.Medium)
        .apply {
            addTooltip(bundle("traits"), null, bundle("traits_desc"), 180f, TooltipManager.EPosition.Upper)
        }
    var changeableClassLabel = UnderlinedLabel(bundle("changeable_classes"), EFontSize.Medium)
    var raceVariantLabel = UnderlinedLabel(bundle("race_variants"), EFontSize.Medium)

    val classSkillTable = Table()
    val statsTable = Table()
    val knowledgesTable = Table()
    val masteriesTable = Table()
    val statGrowthsLabel = UnderlinedLabel(I18NManager.getBundle("stat_growths"), EFontSize.Medium)
        .apply {
            addTooltip(bundle("stat_growths"), null, bundle("stat_growths_label_desc"), 180f, TooltipManager.EPosition.Upper)
        }
    val statGrowthsTable = Table()
    // These tables take the UI skin, unlike the plain tables above. Their rows are nested tables
    // built fresh on each setInfo.
    val abilityTable = Table(Global.assets.uiSkin)
    val learnableTable = Table(Global.assets.uiSkin)
    val perkInfoTable = Table(Global.assets.uiSkin)
    // First portrait slot, used for the character or for the male model. potraitTable2 holds the
    // female model when both sexes are drawn.
    val potraitTable = PotraitTable()
    val potraitTable2 = PotraitTable()
    val descriptionLabel = Label("", Global.assets.uiSkin).apply {
        setWrap(true)
    }

    var unitClass: UnitClass? = null
    var unitRace: Race? = null
    // Every StatTable placed in the stats, growth and knowledge sections during the last rebuild,
    // kept so addFocusableActors can register each one's image.
    var statTables = Array<StatTable>()
    var innerTable = Table()
    // Race variant and changeable class buttons from the last rebuild. Each one registers itself
    // for focus through addFocusableActor.
    var buttons = java.util.ArrayList<Group>()
    // Copy of the unlocked flag given to the last setInfo. It gates focus registration along with
    // unitClass.
    var unlocked = false
    // Pool of 20 skill buttons, created once with their default listeners. Each rebuild hands them
    // out in order, starting from index 0, through a local buttonCounter, so one button appears at
    // only one place per layout.
    var abilityButtons = kotlin.Array(20) { SkillInfoButton().apply { addDefaultListener() } }

    // When true, each mastery value also gets the bonus from the class skill's customPerkInfo at
    // the parsed perk level.
    var addStatFromPerk = false

    init {
        // Everything is laid out inside innerTable, which grows but is held at 260 wide.
        add(innerTable).grow().width(260f)
    }

    // Registers this panel's interactive actors with the UI stage for controller focus. It does
    // nothing unless the last setInfo stored a non-null unitClass and unlocked was true, so
    // race-only and character views register nothing. Pool buttons are registered only when
    // isShown reports them as shown, which leaves out pool entries not placed in the current
    // layout.
    fun addFocusableActors() {
        if (unitClass != null && unlocked) {
            statTables.forEach {
                Global.ui_stage.addFocusableActor(it.image)
            }

            abilityButtons.forEach {
                if (it.isShown()) {
                    Global.ui_stage.addFocusableActor(it)
                }
            }

            buttons.forEach {
                it.addFocusableActor()
            }
        }
    }

    // Empties the panel and the stat list only. The buttons list, unitClass and unlocked keep
    // their last values.
    fun clearInfo() {
        innerTable.clear()
        statTables.clear()
    }

    // Resolves a lookup string and shows it. A string without '/' is trimmed and tried as a
    // character, then as a race, then as a class, and the first match wins. A class opened this
    // way is locked unless mpm reports it unlocked, and it is locked when mpm is null. A string
    // with '/' is read as "race/class", the form RaceVariantButton builds: the race must exist,
    // the class may be missing and then becomes null. Only that path returns true. The plain-name
    // paths return false even when a match was found.
    fun setInfo(str: String, enemyInfo: Boolean = false): Boolean {
        if (!str.contains('/')) {
            val text = str.trim()
            // The five-argument setInfo returns Unit, which is non-null, so each following ?: run
            // branch runs only when the lookup before it finds nothing.
            Global.assets.charInfoMap[text]?.let { setInfo(it) } ?: run {
                Global.assets.unitRaceMap[text]?.let { race ->
                    setInfo(
                        null,
                        race
                    )
                } ?: run {
                    Global.assets.unitClassMap[text]?.let { unitClass -> setInfo(
                        null,
                        null,
                        unitClass = unitClass,
                        Global.mpm?.isClassUnlocked(
                             unitClass.name
                        ) ?: false
                    ) }
                }
            }
        } else {
            // The contains check guarantees at least two parts, so split[1] exists. Any segments
            // after the second are ignored.
            val split = str.trim().split('/')
            Global.assets.unitRaceMap[split[0]]?.let { race ->
                setInfo(
                    null,
                    race,
                    Global.assets.unitClassMap[split[1]],
                    true,
                    enemyInfo
                )
                return true
            }
        }

        return false
    }

    // Picks the part of a difficulty-tiered name that applies to the given difficulty
    fun getNameForEnemySkillLevel(initialString: String, difficulty: Int): String {
        if (initialString.startsWith("")) {
             // Drops the leading character, then scans the space-separated tokens from left to
             // right.
             val string = initialString.substring(1)
            string.split(' ').forEach {
                // A token starting with 'D' takes its second character as the required difficulty
                // digit. If difficulty is at least that digit, the token minus its first three
                // characters is returned. Otherwise the token, or one with a non-digit second
                // character, is skipped. The first token not starting with 'D' is returned at once
                // as the fallback. For tokens "D7?X D4?Y Z" at difficulty 5, the first is skipped
                // (7 > 5) and "Y" is returned.
                if (it.startsWith('D'))
                    it[1].digitToIntOrNull()?.let { reqLevel ->
                        if (difficulty >= reqLevel)
                            return it.substring(3)
                    }
                else
                    return it
            }
            // Every token was a 'D' token whose requirement was above the given difficulty.
            return ""
        }
        return initialString
    }

    // Rebuilds the whole panel. When charInfo is given, it overrides race and unitClass: the race
    // comes from charInfo.raceName, defaulting to "Human", and the class from charInfo.className.
    // this.unitClass still stores the unitClass parameter, not the class resolved from charInfo.
    // With unlocked false, only the header, portraits, description and categories are built.
    fun setInfo(charInfo: CharInfo? = null, race: Race? = null, unitClass: UnitClass? = null, unlocked: Boolean = true, enemyInfo: Boolean = false) {
        innerTable.clear()
        statTables.clear()
        buttons.clear()

        this.unitClass = unitClass
        // With no charInfo and no race, the race falls back to the one named by the class.
        val parentRace = if (charInfo != null)
            Global.assets.unitRaceMap[charInfo.raceName ?: "Human"]
        else
            race ?: unitClass?.raceName?.let { Global.assets.unitRaceMap[it] }
        // Walks up to two ancestor levels through parent. The chain stops at the first parent that
        // is not a Race.
        val uberRace = parentRace?.parent as? Race
        val majorRace = uberRace?.parent as? Race
        // A character without a class name looks up "", so it usually gets no class data.
        val modUnitClass = if (charInfo != null) Global.assets.unitClassMap[charInfo.className ?: ""] else unitClass

        this.unlocked = unlocked

        // With neither a class nor a race, nothing is added, but the scroll reset at the end still
        // runs.
        if (modUnitClass != null || parentRace != null) {
            // buttonCounter indexes abilityButtons across every section of this rebuild.
            // slotCounter counts the buttons in the current row of a section.
            var slotCounter = 0
            var buttonCounter = 0

            // colspan 15 lets section headers span the widest rows added below.
            innerTable.add(classNameLabel).pad(10f).padBottom(4f).fillX().expandX().bottom().colspan(15).row()
            // The name comes from the character first, then the class, then the race.
            classNameLabel.text = I18NManager.getObjName(charInfo?.name ?: modUnitClass?.name ?: parentRace?.name ?: "")

            val modelsTable = Table()
            // A character gets a single portrait, and null sex is passed to getClassArcheoType.
            if (charInfo != null){
                innerTable.add(modelsTable).padBottom(15f).row()

                potraitTable.silloutte = !unlocked
                potraitTable.drawOutline = true
                // The cell height is hStep * 25, so a model with no height data gets 2 * 25 = 50.
                potraitTable.unitModel = Global.assets.getClassArcheoType(charInfo, null,null, null)
                modelsTable.add(potraitTable)
                    .size(40f, (potraitTable.unitModel?.modelHeight?.hStep ?: 2) * 25f)
                    .pad(5f).padLeft(15f)
                    .left().top()
            } else {
                // Male First
                var addedModel = false
                // The male model is drawn when the race or class allows males, or when it reports
                // neither sex. A female-only combination skips it.
                if (hasSex(parentRace, modUnitClass, ESex.Male) || !hasSex(parentRace, modUnitClass, ESex.Female)) {
                    innerTable.add(modelsTable)
                        .padBottom(15f).row()

                    potraitTable.silloutte = !unlocked
                    potraitTable.drawOutline = true
                    potraitTable.unitModel = Global.assets.getClassArcheoType(charInfo, parentRace, modUnitClass, ESex.Male)
                    addedModel = true
                    modelsTable.add(potraitTable)
                        .size(40f, (potraitTable.unitModel?.modelHeight?.hStep ?: 2) * 25f)
                        .pad(5f).padLeft(15f)
                        .left().top()
                }

                // Female Second
                if (hasSex(parentRace, modUnitClass, ESex.Female)) {
                    // When no male portrait was added, modelsTable has not been placed yet, so it
                    // is placed here before the female portrait.
                    if (!addedModel) {
                        innerTable.add(modelsTable)
                            .padBottom(15f).row()
                        modelsTable.clearChildren()
                    }
                    potraitTable2.silloutte = !unlocked
                    potraitTable2.drawOutline = true
                    potraitTable2.unitModel = Global.assets.getClassArcheoType(charInfo, parentRace, modUnitClass, ESex.Female)
                    modelsTable.add(potraitTable2)
                        .size(40f, (potraitTable2.unitModel?.modelHeight?.hStep ?: 2) * 25f)
                        .pad(5f).padLeft(15f)
                        .left().top()
                }
            }

            // The description comes from the character, else the class, else the race. A class
            // description is prefixed with a note: enemy-only first, then male-only, then
            // female-only.
            val infoString = charInfo?.let { I18NManager.getObjDesc(charInfo.name) }
                ?: modUnitClass?.let{
                    (if (modUnitClass?.classType == EnemyClass) bundle("enemy_only") else
                        if (modUnitClass?.isMaleOnlyClass == true) bundle("male_only") else
                            if (modUnitClass?.isFemaleOnlyClass == true) bundle("female_only") else "") +
                            I18NManager.getObjDesc(it.name)
                } ?: parentRace?.let { I18NManager.getObjDesc(it.name) } ?: ""

            // An empty description adds no row, which avoids a blank gap.
            if (infoString != "") {
                descriptionLabel.setText(infoString)
                innerTable.add(descriptionLabel).pad(4f).padBottom(8f).grow().row()
            }

            // The class skill string may carry a level, which parseLevelSkillInfoString splits
            // out. If it yields no skill info, the header is not added either.
            if (unlocked && modUnitClass?.classSkill != null) {
                classSkillTable.clearChildren()
                parseLevelSkillInfoString(modUnitClass.classSkill!!).let { (skillInfo, levelOpt) ->
                    if (skillInfo != null) {
                        innerTable.add(classSkillLabel).height(16f).pad(4f).expandX().top().left().colspan(15).row()
                        innerTable.add(classSkillTable).left().padLeft(15f).padBottom(7f).row()

                        classSkillTable.add(abilityButtons[buttonCounter++].apply {
                            ability = null
                            this.skillInfo = skillInfo
                            level = levelOpt
                            showMinLevel = false
                            touchable = Touchable.enabled
                        }).size(35f).left().pad(4f).padBottom(16f)
                    }
                }
            }

            categoryTable.clear()
            // Categories are merged from the race and its two ancestor levels. toSet removes
            // duplicates and keeps the first occurrence's order. This set also feeds the ability
            // and trait merges further down.
            val categories = addArrays(addArrays(parentRace?.categories, uberRace?.categories), majorRace?.categories)?.toSet()
            if (parentRace != null && categories != null) {
                // Only the first five categories get an icon. The rest are still used for the
                // ability and trait merges.
                categories.forEachIndexed { i, category ->
                    if (i < 5) {
                        val categoryPresenter = CategoryPresenter()
                        categoryPresenter.category = category
                        categoryPresenter.setIcon(category)
                        // On a touch-only HUD, a tap on the icon opens the tooltip window with the
                        // category's name and description.
                        if (Global.isTouchOnlyHUD())
                            categoryPresenter.onTouchDown {
                                Windows.tooltipWindow.open(category.getName(), bundle("category"), category.getDesc(), true)
                                true
                            }
                        categoryTable.add(categoryPresenter).size(12f).pad(5f)
                    }
                }

                innerTable.add(categoryLabel).pad(4f).height(13f).expandX().left().colspan(15).row()
                innerTable.add(categoryTable).pad(1f).left().padLeft(15f).padBottom(7f).row()
            }

            // Stats
            statsTable.clear()
            statGrowthsTable.clear()
            // Everything from here to the end of the block appears only for unlocked entries.
            if (unlocked) {
                // The plus extension merges the stat maps of all five sources. How it combines
                // duplicate keys and nulls is decided by that extension.
                val baseStats =  charInfo?.baseStats + parentRace?.baseStats + uberRace?.baseStats + majorRace?.baseStats + modUnitClass?.baseStats
                baseStats?.let {
                    var statCount = 0
                    for (i in EStat.baseStats) {
                        // A stat missing from the map counts as 0. Only positive values are shown,
                        // and a row break follows every sixth one. For example, 7 positive stats
                        // give a row of 6 and a row of 1.
                        val num = i.let { baseStats.getOrDefault(it.toString(), 0) }
                        if (num > 0) {
                            statCount++
                            statsTable.add(StatTable(i, num)
                                .apply { touchable = Touchable.enabled }
                            )
                                .left().pad(1f)
                            // The last cell holds the StatTable just added. It is kept for focus
                            // registration.
                            statTables.add(statsTable.cells.last().actor as StatTable)
                            if (statCount % 6 == 0) {
                                statsTable.row()
                            }
                        }
                    }

                    if (statCount > 0) {
                        innerTable.add(statsLabel).pad(4f).height(13f).expandX().left().colspan(15).row()
                        innerTable.add(statsTable).pad(1f).left().padLeft(15f).padBottom(7f).row()
                    }
                }

                // Growth keys must equal an EStat name exactly. Unknown keys and non-positive
                // growths are skipped, and this table never breaks into rows.
                val statGrowths = charInfo?.statGrowth +
                    parentRace?.statGrowth +
                    uberRace?.statGrowth +
                    majorRace?.statGrowth +
                    modUnitClass?.statGrowth
                var statCount = 0
                if (statGrowths != null) {
                    statGrowths.forEach { (statName, growth) ->
                        val eStat = EStat.values().firstOrNull { statName == it.name }
                        if (eStat != null && growth > 0) {
                            statGrowthsTable.add(StatTable(eStat, growth)
                                .apply { touchable = Touchable.enabled }
                            )
                                .left().pad(1f)
                            statTables.add(statGrowthsTable.cells.last().actor as StatTable)
                            statCount++
                        }
                    }
                }

                if (statCount > 0) {
                    innerTable.add(statGrowthsLabel).pad(4f).height(13f).expandX().left().colspan(15).row()
                    innerTable.add(statGrowthsTable).pad(1f).left().padLeft(15f).padBottom(7f).row()
                }

                //Knowledges
                knowledgesTable.clear()
                // The class skill may name an ability directly, or as "name/level" when the direct
                // lookup fails. For "X/3", perkLevel becomes 3. A non-numeric level, or no level,
                // leaves it at 1.
                val perkInfoName = modUnitClass?.classSkill
                var perkLevel = 1
                val perkInfo = if (modUnitClass != null && perkInfoName != null) {
                    var abilityInfo = Global.assets.getAbilityInfo(perkInfoName)
                    if (abilityInfo == null && perkInfoName.contains('/')) {
                        val split = perkInfoName.split('/')
                        abilityInfo = Global.assets.abilityInfoMap[split[0]]
                        if (abilityInfo != null)
                            perkLevel = split[1].toIntOrNull() ?: 1
                    }
                    abilityInfo?.customPerkInfo
                } else null

                // One counter spans the knowledge and mastery loops, so the eight-per-row wrapping
                // runs across both. For example, 5 knowledges and 4 masteries break after the
                // third mastery.
                statCount = 0
                // This reuses the merged baseStats from the stats section above, not a new lookup.
                if (baseStats != null && baseStats.isNotEmpty()) {
                    EStat.knowledgeStats.forEach { stat ->
                        val num = baseStats.get(stat.toString())?: 0
                        if (num > 0) {
                            knowledgesTable.add(
                                StatTable(stat, num)
                                    .apply { touchable = Touchable.enabled }
                            )
                                .left().pad(1f)
                            statTables.add(knowledgesTable.cells.last().actor as StatTable)
                            statCount++
                            if (statCount % 8 == 0) {
                                knowledgesTable.row()
                            }
                        }
                    }

                    EStat.masteryStats.forEach { stat ->
                        var num = baseStats.get(stat.toString()) ?: 0
                        // The bonus comes from the first perk entry that changes this stat, at
                        // perkLevel. No matching entry adds 0.
                        if (addStatFromPerk)
                            num += perkInfo?.infos?.find { it.statToChange == stat }?.getAdd(perkLevel) ?: 0

                        if (num > 0) {
                            statCount++
                            knowledgesTable.add(
                                StatTable(stat, num)
                                    .apply { touchable = Touchable.enabled }
                            )
                                .left().pad(1f)
                            statTables.add(knowledgesTable.cells.last().actor as StatTable)
                            if (statCount % 8 == 0) {
                                knowledgesTable.row()
                            }
                        }
                    }
                }

                if (statCount > 0) {
                    innerTable.add(knowledgesLabel).height(16f).pad(4f).expandX().left().colspan(17).row()
                    innerTable.add(knowledgesTable).pad(1f).left().padLeft(15f).padBottom(7f).row()
                }


                // Abilities
                abilityTable.clear()
                // Abilities are laid out as a column of row tables. currentRow is the row being
                // filled, and a new one starts when slotCounter reaches a multiple of 5.
                var currentRow = Table()
                slotCounter = 0
                abilityTable.add(currentRow).expandX().left()
                // Ability names are merged in order: character, race, the two ancestor races,
                // class, and then the class's variant for parentRace when one exists.
                var abilities: kotlin.Array<String>? =
                    addArrays(addArrays(addArrays(addArrays(addArrays(
                        charInfo?.abilities,
                            parentRace?.abilities),
                            uberRace?.abilities),
                            majorRace?.abilities),
                            modUnitClass?.abilities),
                            modUnitClass?.raceVariants?.getOrNull(parentRace?.name)?.abilities)
                // Abilities of each category found in unitCategoryMap are appended after the
                // merged list.
                categories?.forEach {
                    abilities = addArrays(abilities, Global.assets.unitCategoryMap?.let { map -> map.getOrNull(it) }?.abilities)
                }

                abilities?.forEach {
                    // An entry starting with "#Among" becomes a group under an "among" header on
                    // its own row. Every space-separated token of the entry is parsed, and tokens
                    // that yield no skill info add nothing.
                    if (it.startsWith("#Among")) {
                        abilityTable.row()

                        // An empty cell that grows horizontally closes the previous row, so its
                        // buttons stay left-aligned.
                        currentRow.add(Table()).growX()

                        val tempTable = Table()
                        abilityTable.add(tempTable).expandX().left().padTop(2f).padBottom(2f)
                        currentRow = tempTable

                        val innerTable2 = Table()
                        innerTable2.add(
                            UnderlinedLabel(I18NManager.getBundle("among"))
                        ).growX().height(14f).colspan(10).row()
                        tempTable.add(innerTable2).padRight(20f).row()

                        it.trimStart().trimEnd().split(RegexUtil.spaces).forEach {theSkill ->
                            parseLevelSkillInfoString(theSkill).let { (skillInfo, levelOpt) ->
                                if (skillInfo != null) {
                                    innerTable2.add(abilityButtons[buttonCounter++].apply {
                                        ability = null
                                        level = levelOpt
                                        this.skillInfo = skillInfo
                                        showMinLevel = false
                                        touchable = Touchable.enabled
                                    }).size(35f).left().pad(1f).padRight(5f).padLeft(5f)

                                    // Grouped skills also advance slotCounter. The multiple-of-5
                                    // check below runs once per entry, so a group that steps past
                                    // a multiple of 5 without landing on it does not start a new
                                    // row.
                                    slotCounter++
                                }
                            }
                        }
                    } else {
                        parseLevelSkillInfoString(
                            getNameForEnemySkillLevel(it, 5)
                        ).let { (skillInfo, levelOpt) ->
                            if (skillInfo != null) {
                                currentRow.add(abilityButtons[buttonCounter++].apply {
                                    ability = null
                                    this.skillInfo = skillInfo
                                    level = levelOpt
                                    showMinLevel = false
                                    touchable = Touchable.enabled
                                }).size(35f).left().pad(4f).padBottom(16f)
                                slotCounter++
                            }
                        }
                    }

                    // A slotCounter of 0 also passes this check, so an entry that places nothing
                    // before the first button starts another row.
                    if (slotCounter % 5 == 0) {
                        abilityTable.row()

                        currentRow.add(Table()).growX()

                        val tempTable = Table()
                        abilityTable.add(tempTable).expandX().left()
                        currentRow = tempTable
                    }
                }
                // Trailing growing cell that left-aligns the final row.
                currentRow.add().growX()

                // The section header and table are added only when at least one ability button was
                // placed.
                if (slotCounter > 0) {
                    innerTable.add(basicAbilityLabel).height(16f).pad(4f).expandX().left().colspan(15).row()
                    innerTable.add(abilityTable).left().padLeft(15f).padBottom(7f).row()
                    innerTable.row()
                }

                // Learnable
                learnableTable.clear()
                // Learnable abilities come in two passes. The first covers the character and the
                // three race levels, the second the class and its race variant. Each pass is
                // sorted by minLevel, and sortedBy keeps the list order for equal levels.
                currentRow = Table()
                learnableTable.add(currentRow).expandX().left()
                slotCounter = 0
                var hasAbilities = false
                addArrays(addArrays(addArrays(
                    charInfo?.abilitiesToLearn,
                        parentRace?.abilitiesToLearn),
                        uberRace?.abilitiesToLearn),
                        majorRace?.abilitiesToLearn)?.sortedBy { it.minLevel }?.forEach { abConstraint ->
                    abConstraint.contents?.let {
                        // A constraint with contents becomes a choice group. Its header shows the
                        // constraint's minLevel, clamped to at least 1, followed by the "among"
                        // text.
                        val tempTable = Table().apply {
                            add(
                                UnderlinedLabel(bundle("")+" "+ Math.max(1,abConstraint.minLevel)+" : "+I18NManager.getBundle("among"))
                            ).growX().height(14f).colspan(10).row()
                        }
                        learnableTable.row()
                        currentRow.add(Table()).growX()
                        currentRow = Table()
                        learnableTable.add(currentRow).expandX().left().padTop(5f).padBottom(3f)
                        currentRow.add(tempTable).expandX().padRight(20f).padBottom(5f).left().row()
                        abConstraint.contents?.forEach {
                            parseLevelSkillInfoString(it).let { (skillInfo, levelOpt) ->
                                if (skillInfo != null) {
                                    hasAbilities = true
                                    tempTable
                                        .add(
                                            abilityButtons[buttonCounter++].apply {
                                                this.abConstraint = abConstraint
                                                ability = null
                                                level = levelOpt
                                                this.skillInfo = skillInfo
                                                showMinLevel = false
                                                touchable = Touchable.enabled
                                            }
                                    )

                                        .size(35f).left().pad(1f).padRight(5f).padLeft(5f)
                                    // Resetting slotCounter to 0 makes the multiple-of-5 check
                                    // after this constraint start a new row, so the next item
                                    // never shares a line with the group.
                                    slotCounter = 0
                                }
                            }
                        }
                    } ?: abConstraint.parseInfo().let { (skillInfo, category, statType, level) ->
                        if (skillInfo != null || statType != null) {
                            hasAbilities = true
                            currentRow
                                .add(
                                    abilityButtons[buttonCounter++].apply {
                                        this.abConstraint = abConstraint
                                        ability = null
                                        this.level = level
                                        if (skillInfo != null) {
                                            this.statType = statType
                                            this.skillInfo = skillInfo
                                        } else {
                                            this.skillInfo = skillInfo
                                            this.statType = statType
                                        }
                                        showMinLevel = true
                                        touchable = Touchable.enabled
                                    }
                            )

                                .size(35f).left().pad(4f).padBottom(16f)
                            slotCounter++
                        }
                    }


                    if (slotCounter % 5 == 0) {
                        learnableTable.row()
                        currentRow.add(Table()).growX()
                        currentRow = Table()
                        learnableTable.add(currentRow).expandX().left().padTop(5f).padBottom(3f)
                    }
                }

                // Closes the first pass's row and starts a new one with a fresh count, so the
                // class-side constraints begin on their own line.
                learnableTable.row()
                currentRow.add().growX()
                currentRow = Table()
                learnableTable.add(currentRow).expandX().left().padTop(5f).padBottom(3f)
                slotCounter = 0
                // Second pass, over the class's learnable constraints plus those of its variant
                // for parentRace. The layout rules are the same as in the first pass.
                addArrays(modUnitClass?.abilitiesToLearn, modUnitClass?.raceVariants?.getOrNull(parentRace?.name)?.abilitiesToLearn)?.sortedBy { it.minLevel }?.forEach { abConstraint->
                    abConstraint.contents?.let {
                        val tempTable = Table().apply {
                            add(
                                UnderlinedLabel(bundle("")+" "+ Math.max(1,abConstraint.minLevel)+" : "+I18NManager.getBundle("among"))
                            ).growX().height(14f).colspan(10).row()
                        }



                        learnableTable.row()
                        currentRow.add(Table()).growX()
                        currentRow = Table()
                        learnableTable.add(currentRow).expandX().left().padTop(5f).padBottom(3f)
                        currentRow.add(tempTable).expandX().padRight(20f).padBottom(5f).left().row()
                        abConstraint.contents?.forEach {
                            parseLevelSkillInfoString(it).let { (skillInfo, levelOpt) ->
                                if (skillInfo != null) {
                                    hasAbilities = true
                                    tempTable
                                        .add(abilityButtons[buttonCounter++].apply {
                                            this.abConstraint = abConstraint
                                            ability = null
                                            level = levelOpt
                                            this.skillInfo = skillInfo
                                            showMinLevel = false
                                            touchable = Touchable.enabled
                                        })

                                        .size(35f).left().pad(1f).padRight(5f).padLeft(5f)
                                    slotCounter = 0
                                }
                            }
                        }
                    } ?: abConstraint.parseInfo().let { (skillInfo, category, statType, level) ->
                        if (skillInfo != null || statType != null) {
                            hasAbilities = true
                            currentRow
                                .add(
                                    abilityButtons[buttonCounter++].apply {
                                        this.abConstraint = abConstraint
                                        ability = null
                                        this.level = level
                                        if (skillInfo != null) {
                                            this.statType = statType
                                            this.skillInfo = skillInfo
                                        } else {
                                            this.skillInfo = skillInfo
                                            this.statType = statType
                                        }
                                        showMinLevel = true
                                        touchable = Touchable.enabled
                                    }
                                )
                                    .size(35f).left().pad(4f).padBottom(16f)
                            slotCounter++
                        }
                    }

                    if (slotCounter % 5 == 0) {
                        learnableTable.row()
                        currentRow.add(Table()).growX()
                        currentRow = Table()
                        learnableTable.add(currentRow).expandX().left().padTop(5f).padBottom(3f)
                    }
                }
                currentRow.add().growX()


                // hasAbilities is set by either pass, so one header covers both.
                if (hasAbilities) {
                    innerTable.add(learnableAbilityLabel).height(16f).pad(4f).expandX().top().left().colspan(15).row()
                    innerTable.add(learnableTable).left().padLeft(15f).padBottom(7f).row()
                }

                // Traits
                var traits = addArrays(addArrays(addArrays(addArrays(addArrays(
                    charInfo?.traits,
                        parentRace?.traits),
                        uberRace?.traits),
                        majorRace?.traits),
                        modUnitClass?.traits),
                        modUnitClass?.raceVariants?.getOrNull(parentRace?.name)?.traits)
                // Traits are merged from the same sources as abilities, then each category's
                // traits are appended.
                categories?.forEach {
                    Global.assets.unitCategoryMap?.get(it)?.let { category ->
                        traits = addArrays(traits, category.traits)
                    }
                }
                // clearChildren removes the buttons from the previous rebuild. Trait buttons are
                // created fresh each time rather than taken from the pool.
                perkInfoTable.clearChildren()
                if (traits?.isNotEmpty() == true) {
                    // Only the first five traits are shown. Each is resolved at difficulty 5, then
                    // split into a name and an optional level.
                    traits?.forEachIndexed { i, traitName ->
                        if (i < 5) {
                            getNameForEnemySkillLevel(traitName, 5)
                                .let {parseLevelNameString(it)}
                                .let { (trait, levelOpt) ->
                                    perkInfoTable.add(
                                        SkillInfoButton().apply {
                                            level = levelOpt
                                            // A trait found in perkInfoMap shows its perk data.
                                            // Otherwise the button gets only the name.
                                            val perkInfo = Global.assets.perkInfoMap.getOrNull(trait)
                                            if (perkInfo!=null){
                                                this.perkInfo = perkInfo
                                            }
                                            else {
                                                this.perkName = trait
                                            }
                                            addDefaultListener()
                                        }
                                    ).space(5f).padRight(10f).padBottom(12f)
                                }
                        }
                    }

                    innerTable.add(traitsLabel).height(16f).pad(4f).expandX().top().left().colspan(15).row()
                    innerTable.add(perkInfoTable).left().padLeft(15f).padBottom(7f).row()
                }

                // Race variants are listed only in enemy-info mode. Each variant name that
                // resolves to a race gets a button, placed two per row.
                if (enemyInfo && modUnitClass?.raceVariants != null) {
                    val tempTable = Table()
                    innerTable.add(raceVariantLabel).height(16f).pad(4f).expandX().left().colspan(15).row()

                    innerTable.add(tempTable).left().padLeft(15f).padBottom(7f).row()
                    innerTable.row()

                    var counter = 0
                    modUnitClass.raceVariants?.forEach { (name, raceM) ->
                        Global.assets.unitRaceMap.getOrNull(name)?.let {
                            buttons.add(RaceVariantButton(modUnitClass,it).also {

                                tempTable.add(it).width(105f).height(20f).pad(4f)

                                counter++
                                if (counter % 2 == 0) {
                                    tempTable.row()
                                }
                            })
                        }
                    }
                }

                (modUnitClass ?: parentRace)?.let { unitClassOrRace ->
                    if (unlocked && unitClassOrRace.changeableClasses != null && unitClassOrRace.changeableClasses?.isNotEmpty() == true) {
                        // The changeable classes come from the class, or from the race when no
                        // class is set. Each name is looked up as a class first and then as a
                        // race, and a name matching neither is skipped. Buttons go two per row,
                        // and enemyInfo is passed as ignoreUnlock.
                        val tempTable = Table()
                        innerTable.add(changeableClassLabel).height(16f).pad(4f).expandX().left().colspan(15).row()

                        innerTable.add(tempTable).left().padLeft(15f).padBottom(7f).row()
                        innerTable.row()

                        var counter = 0
                        unitClassOrRace.changeableClasses?.forEach { changeableClass ->
                            Global.assets.unitClassMap.getOrNull(changeableClass.className)?.let { unitClass ->
                                buttons.add(ChangeableClassButton(unitClass, enemyInfo).also {

                                    tempTable.add(it).width(105f).height(20f).pad(4f)

                                    counter++
                                    if (counter % 2 == 0) {
                                        tempTable.row()
                                    }
                                })
                            } ?: Global.assets.unitRaceMap.getOrNull(changeableClass.className)?.let { race ->
                                buttons.add(ChangeableClassButton(race, enemyInfo).also {

                                    tempTable.add(it).width(105f).height(20f).pad(4f)

                                    counter++
                                    if (counter % 2 == 0) {
                                        tempTable.row()
                                    }
                                })
                            }
                        }
                    }
                }
            }

            // A final expanding cell takes up the leftover space and keeps the sections packed at
            // the top.
            innerTable.add().expand()
        }


        (parent as? MyControllerScrollPane)?.let {
            // When the panel sits in a MyControllerScrollPane, each rebuild scrolls back to the
            // top-left. updateVisualScroll applies it at once instead of animating.
            it.scrollPercentX = 0f
            it.scrollPercentY = 0f
            it.updateVisualScroll()
        }
    }

    // Shows a live unit's race and class, without enemy info. A null unit passes nulls, so nothing
    // is built.
    fun setInfo(cUnit: UnitModel?, unlocked: Boolean = true) {
        setInfo(null, cUnit?.unitRace, cUnit?.unitClass, unlocked, false)
    }

    // A text button for a class or race that its row can change into. It is rebuilt as an optional
    // status icon, then the label, then an optional gender icon. A tap opens the class info window
    // with the template's plain name, which setInfo(String) resolves through its lookup chain.
    class ChangeableClassButton(unitTemplate: UnitTemplate, ignoreUnlock: Boolean = false) : TextButton(I18NManager.getObjName(unitTemplate.name), Global.assets.uiSkin, "simple") {

        var lockedIcon = Image(Global.assets.getIcon((("locked_icon")))).apply { touchable = Touchable.disabled }
        var enemyIcon = Image(Global.assets.getIcon("enemy_icon")).apply { touchable = Touchable.disabled }
        var genderIcon: Image? = null

        init {
            label.setEllipsis("...")
            val unitClass = unitTemplate as? UnitClass

            // Removes the default label cell so the icon, label and gender icon can be added in
            // this order.
            clearChildren()
            // ignoreUnlock treats the entry as unlocked without asking mpm, and a null mpm counts
            // as locked.
            val unlocked = ignoreUnlock || Global.mpm?.isUnlocked(unitTemplate.name) == true
            val enemy = (unitClass != null && unitClass.classType == EnemyClass)

            // The label is 85 wide when an enemy or lock icon sits beside it, and 100 when neither
            // is shown. A gender-restricted class loses 15 for the gender icon. For example, an
            // unlocked male-only class gets 85 and a locked female-only one gets 70.
            var width = 85f
            if (enemy) {
                add(enemyIcon)
            } else if (!unlocked) {
                add(lockedIcon)
            } else {
                width += 15f
            }

            lockedIcon.touchable = Touchable.disabled
            // The label ignores touches, so taps reach the button's own listener.
            label.touchable = Touchable.disabled
            val maleOnly = unitClass?.let { it.isMaleOnlyClass } ?: false
            val femaleOnly = unitClass?.let { it.isFemaleOnlyClass } ?: false

            if (unlocked) {
                lockedIcon.isVisible = false
            } else {
                // A locked entry keeps its name but is drawn in gray.
                label.color = Color.GRAY
            }

            if (maleOnly || femaleOnly) {
                width -= 15f
            }

            add(label).width(width)

            if (maleOnly) {
                genderIcon = Image(Global.assets.getIcon(("button_male"))).apply {
                    touchable = Touchable.disabled
                    add(this)
                }
            } else if (femaleOnly) {
                genderIcon = Image(Global.assets.getIcon(("button_female"))).apply {
                    touchable = Touchable.disabled
                    add(this)
                }
            }

            genderIcon?.touchable = Touchable.disabled

            // The gender restriction note goes before the description in the tooltip, matching the
            // description prefix in setInfo.
            val genderString = if (maleOnly)
                bundle("male_only")
            else if (femaleOnly)
                bundle("female_only")
            else
                ""

            addTooltip(
                I18NManager.getObjName(unitTemplate.name),
                if (enemy) bundle("enemy_class") else null,
                genderString + I18NManager.getObjDesc(unitTemplate.name),
                180f,
                TooltipManager.EPosition.Upper
            )

            onTouchDown {
                // The name is set before open is called.
                Windows.classInfoWindow.nameToInfo = unitTemplate.name
                Windows.classInfoWindow.open()
                true
            }
        }
    }

    // Opens the class info window for one race variant of a class. It passes "race/class", which
    // setInfo(String) handles on its slash path and which returns true when the race exists.
    class RaceVariantButton(unitClass: UnitClass, race: Race) : TextButton(I18NManager.getObjName(race.name), Global.assets.uiSkin, "simple") {
        init {
            clearChildren()
            add(label).expandX()

            label.touchable = Touchable.disabled

            addTooltip(
                I18NManager.getObjName(race.name),
                null,
                I18NManager.getObjDesc(race.name),
                180f,
                TooltipManager.EPosition.Upper
            )

            onTouchDown {
                // The race comes first, because setInfo(String) reads split[0] as the race and
                // split[1] as the class.
                Windows.classInfoWindow.nameToInfo = "${race.name}/${unitClass.name}"
                Windows.classInfoWindow.open()
                true
            }
        }
    }
}
