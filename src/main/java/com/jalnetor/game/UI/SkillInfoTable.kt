/*
 * Builds a scene2d panel that describes one ability at a chosen level: name, mana, cooldown,
 * charges, spawn and slot type, knowledge requirement, range, description, hit count, stat changes
 * and learnable classes. setInitialInfo stores the ability and/or its info and the display flags,
 * picks the starting level, then calls setSkillInfo. setSkillInfo clears the table and rebuilds
 * the layout from long-lived child actors created in init plus fresh ones made per call. The
 * nested LevelLabel's arrow buttons call back into setSkillInfo with currentLevel minus or plus
 * one. Tooltip lambdas read fields such as spawnType, spawnLevel and slotTypeTitle when shown, so
 * they reflect the last rebuild.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.diffStr
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.UnitModel
import ktx.actors.KtxInputListener

class SkillInfoTable : Table() {
    /**
     * Live ability instance; when set, its info, cooldown, display name, upgrade cost and
     * description take priority over abilityInfo in setSkillInfo.
     */
    var ability: Ability? = null
    /**
     * Fallback info; LevelLabel also reads it to decide whether the next-level arrow is visible,
     * and the stat tooltip reads its schoolLevel.
     */
    var abilityInfo: SkillInfo? = null

    var icon: TextureRegion? = null
    var typeIcon: TextureRegion? = null
    var showKnowledgeInfo = false
    var showUpgradeCost = false
    var simpleInfo = false
    var skillOwner: UnitModel? = null

    var nameTable = Table()
    var nameLabel = Label("", Global.assets.uiSkin, "little_large", Global.assets.uiSkin.getColor("base_font_color"))
    var typeTable = Table()

    var typeLabel = Label("", Global.assets.uiSkin)
    /**
     * spawnType and spawnLevel are copied from the info on each rebuild and read lazily by the
     * spawn type tooltip built in init.
     */
    var spawnType: ESpawnType? = null
    var spawnTypeTable = TintedTable()
    var spawnLevel = 0
    lateinit var spawnTypeLabel: Label
    lateinit var manaLabel: PenaltyTable
    lateinit var quantityLabel: Label
    lateinit var coolingTimeLabel: PenaltyTable
    lateinit var skillImgTable: Table
    lateinit var rangeTable: SkillRangeTable
    lateinit var typeImage: Image
    /**
     * Set on each rebuild and read by the slot image tooltip lambdas, so hovering shows the text
     * for the ability last displayed.
     */
    var slotTypeTitle = ""
    var slotTypeDesc = ""
    val slotTypeTable: Table
    val abTypeLabel = Label("", Global.assets.uiSkin)
    val abTypeTable: Table
    val learnableClassesLabel = BaseWindow.UnderlinedLabel(bundle("learnable_classes"))
    val hittingTimesLabel = Label("", Global.assets.uiSkin)

    /**
     * The image's listeners are cleared and the table made touchable so that hovering the whole
     * table shows the knowledge tooltip, whose school level is read at display time.
     */
    val statTable = StatTable().apply {
        image.clearListeners()
        touchable = Touchable.enabled
        addTooltip({
            "${bundle("knowledge_required")} : ${statType.getName()}:${abilityInfo?.schoolLevel}"
        }, {
            statType.getDesc()
        }, width = 180f)
    }

    /**
     * The back-reference lets the arrow buttons call setSkillInfo and lets update read
     * allowChangeLevel, currentLevel and abilityInfo.
     */
    var levelTable = LevelLabel().apply { skillInfoTable = this@SkillInfoTable }

    var currentLevel = 1
    var initialLevel = 1
    var showUpgradeInfo = true
    var allowChangeLevel = true
    lateinit var maxLevelInfoLabel: Label
    lateinit var maxOuterTintTable: TintedTable

    /**
     * Removes the hot keys of both arrow buttons; call it when the panel is taken out of its
     * window.
     */
    fun clearFromWindow() {
        levelTable.nextButton.removeHotKey()
        levelTable.prevButton.removeHotKey()
    }

    /**
     * Rebuilds the whole panel for skillLevel. clear() drops every child, so reused actors such as
     * nameTable, rangeTable and levelTable are re-added on each call, and skillImgTable is emptied
     * so the icon is not added twice.
     */
    fun setSkillInfo(skillLevel: Int = currentLevel) {
        currentLevel = skillLevel
        clear()
        skillImgTable.clearChildren()
        manaLabel.isVisible = true
        coolingTimeLabel.isVisible = true
        // Info source for the layout: the ability's own info first, then abilityInfo.
        var abInfo = ability?.info
        if (abInfo == null) abInfo = abilityInfo
        // Without any info the maximum falls back to skillLevel itself, so the level display reads
        // "n / n".
        val maxLevel = abInfo?.getMaxUpgrade(skillLevel) ?: skillLevel
        // The ability's live cooldown wins; otherwise the info's cooldown for skillLevel is used.
        val coolingTime = ability?.coolingTime ?: abilityInfo?.coolingTime(skillLevel) ?: 0
        // Mana and cooldown text is set before the early return below; when neither source exists
        // the table is left empty after clear().
        manaLabel.setText(I18NManager.getBundle("mana") + " : " + (abInfo?.manaCost ?: 0))
        coolingTimeLabel.setText(I18NManager.getBundle("cool") + " : " + coolingTime)
        if (abInfo == null && ability == null) return
        // Upgradability: the ability's own check wins, then the info's check at currentLevel,
        // otherwise false.
        val abUpgradable = ability?.isUpgradable() ?: abInfo?.isUpgradable(currentLevel) ?: false

        // outTable is added to this table inside apply, so it becomes the only child and holds
        // every row added below.
        val outTable = Table(Global.assets.uiSkin).apply {
            defaults().space(8f).expandX()
            this@SkillInfoTable.add(this).growX().pad(10f).expand().top()
        }
        icon?.let { skillImgTable.add(Image(it)).right() }
        // Without an ability the level is appended to the name except at level 1; e.g. level 3
        // gives the name followed by " 3", level 1 gives the name and a trailing space.
        val levelStr = ability?.getNameToShow() ?: run {
            I18NManager.getAbName(abInfo?.name ?: "") + " ${if (currentLevel == 1) "" else currentLevel}"
        }
        // The "-> next" part of the level display is shown only when upgrade info is on.
        levelTable.update(currentLevel, maxLevel, if (showUpgradeInfo) abUpgradable else false)
        if (abInfo != null) {
            // Charge count line stays blank when maxCharge is 0.
            quantityLabel.setText(
                if (abInfo.maxCharge > 0) " ${I18NManager.getBundle("quantity")}:  ${abInfo.maxCharge}" else ""
            )
            nameLabel.setText(levelStr)
            // The upgrade-limit banner is shown only outside a game and only with upgrade info.
            if (!InputManager.inGame && showUpgradeInfo) outTable.add(maxOuterTintTable).height(15f).growX().row()
            outTable.add(nameTable).growX().height(50f).padTop(5f).padBottom(0f).row()

            outTable.add(typeTable).top().expand().growX().row()
            // typeTable is reused across calls and must be emptied; leftTable and slotOuterTable
            // are created fresh each call.
            typeTable.clearChildren()
            val leftTable = Table()
            val slotOuterTable = TintedTable()
            spawnType = abInfo.spawnType
            spawnLevel = abInfo.skillLevel
            spawnTypeLabel.setText("${spawnType?.getName() ?: ""} $spawnLevel")
            leftTable.add(spawnTypeTable).growY().space(5f)
            typeTable.add(leftTable).growY().left()
            typeTable.add(levelTable).expandX().right().row()

            slotOuterTable.add(slotTypeTable).growY().space(5f)
            slotOuterTable.add(abTypeTable).height(20f).space(5f)
            typeTable.add(slotOuterTable).expandX().left().colspan(3).space(5f)
            // A required weapon type replaces the ability type name whenever it is non-empty.
            abTypeLabel.setText(
                if (abInfo.getWeaponTypeNeed() != "") abInfo.getWeaponTypeNeed() else
                    abInfo.abilityType.getName()
            )

            // The knowledge requirement is shown only when requested, for a school other than Etc
            // and a positive school level.
            if (showKnowledgeInfo && abInfo.school != SchoolOfAbility.Etc && abInfo.schoolLevel > 0) {
                statTable.setStat(abInfo.school.stat, abInfo.schoolLevel)
                leftTable.add(statTable).space(5f)
            }

            val slotType = abInfo.slotType
            typeImage.run { clearListeners() }
            slotTypeTitle = (if (abInfo.delayed) "${bundle("slot_type")} : ${I18NManager.getBundle("delayed")} " else
                "${bundle("slot_type")} : ") + "${abInfo.slotType.getName()}"
            slotTypeDesc = if (abInfo.delayed) bundle("desperation_move_desc") else
                slotType.desc
            typeLabel.setText(slotType.getName())
            // Exhaustive over the slot types, so a new slot type must be mapped here; Passive and
            // ClassSkill share one icon.
            val iconName = when (slotType) {
                EAbilitySlotType.Main -> "icon_main"
                EAbilitySlotType.Support -> "icon_support"
                EAbilitySlotType.Reaction -> "icon_counter"
                EAbilitySlotType.Passive -> "icon_passive"
                EAbilitySlotType.ClassSkill -> "icon_passive"
            }
            typeIcon = Global.assets.getStatIcon(iconName)
            // A delayed ability overrides both the slot icon and the slot label text.
            if (abInfo.delayed) {
                typeIcon = Global.assets.getStatIcon("icon_delayed")
                typeLabel.setText(I18NManager.getBundle("delayed"))
            }
            typeIcon?.let { typeImage.setDrawable(TextureRegionDrawable(it)) }

            val upgradeTable = Table(Global.assets.uiSkin)

            // With upgrade info, the range table is shown only when abilityInfo's slot type is
            // Main or Support, filled from the ability's info when an ability is set and passing
            // true as the third argument.
            if (showUpgradeInfo) {
                abilityInfo?.let {
                    val slotType = it.slotType
                    if (slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support)) {
                        outTable.add(rangeTable).space(5f).row()
                        ability?.let { ab -> rangeTable.setAbilityInfo(ab.info, skillLevel, true) }
                            ?: rangeTable.setAbilityInfo(abInfo, skillLevel, true)
                    }
                }
                // Cost precedence mirrors upgradability: ability first, then the info at
                // currentLevel, else 0.
                val upgradeCost = ability?.getUpgradeCost() ?: abilityInfo?.getUpgradeCost(currentLevel) ?: 0
                if (showUpgradeCost) {
                    // The cost line appears only for a positive cost on an upgradable ability; a
                    // cost of 0 or a non-upgradable ability shows the "not upgradable" line
                    // instead.
                    if (upgradeCost > 0 && abUpgradable) {
                        val costLabel = Label(
                            "[YELLOW]${I18NManager.getBundle("upgrade_cost")} : $upgradeCost ${bundle("soul")}[]\n",
                            Global.assets.uiSkin
                        )
                        outTable.add(upgradeTable).growX().padTop(5f).row()
                        upgradeTable.add(costLabel).expand().row()
                    } else {
                        val costLabel = Label(
                            "[YELLOW]${
                                I18NManager.getBundle("not_upgradable")
                            }[]\n", Global.assets.uiSkin
                        )
                        outTable.add(upgradeTable).growX().padTop(5f).row()
                        upgradeTable.add(costLabel).expand().row()
                    }
                }
            }
            // Without upgrade info the range table uses the ability's info when an ability is set,
            // otherwise abInfo, and omits the third argument.
            if (!showUpgradeInfo) {
                val ab = ability
                if (ab != null) {
                    ab.info?.let {
                        val slotType = it.slotType
                        if (slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support)) {
                            outTable.add(rangeTable).space(5f).row()
                            rangeTable.setAbilityInfo(ab.info, skillLevel)
                        }
                    }
                } else {
                    val slotType = abInfo.slotType
                    if (slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support)) {
                        outTable.add(rangeTable).space(5f).row()
                        rangeTable.setAbilityInfo(abInfo, skillLevel)
                    }
                }
            }
            // The wrapped description is shown only without upgrade info; in Quest mode an ability
            // with charges gets the halved-charge note appended.
            if (!showUpgradeInfo) {
                Label("", Global.assets.uiSkin).apply {
                    setWrap(true)
                    setAlignment(Align.topLeft)
                    outTable.add(this).growX().padLeft(5f).padRight(5f).row()
                    setText(
                        (ability?.getDesc(skillOwner) ?: abInfo.getDesc()).let {
                            if (Global.gameMode == Environment.EGameMode.Quest && abInfo.maxCharge > 0) {
                                it + "\n" + bundle("quest_mode_charge_halved_text") + "\n"
                            } else {
                                it
                            }
                        }
                    )
                }
            }

            // 타수 표기
            abInfo.splashInfo.getHittingTime(skillLevel).let { hittingTime ->
                if (hittingTime > 1) {
                    // Drawn only for more than one hit; with upgrade info, diffStr compares this
                    // level's hit count with the next level's.
                    val nextHittingTimes = abInfo.splashInfo.getHittingTime(skillLevel + 1)
                    hittingTimesLabel.setText(
                        "${bundle("hitting_times")}: $hittingTime" + if (showUpgradeInfo)
                            hittingTime.diffStr(nextHittingTimes)
                        else
                            ""
                    )
                    outTable.add(hittingTimesLabel).expandX().left().row()
                }
            }
            // A new stat change table is built per call from the same flags that shaped the rest
            // of the panel.
            val infoTable = StatChangeInfoTable()
            infoTable.setInfo(skillOwner, abInfo, skillLevel, showUpgradeInfo, abUpgradable, simpleInfo)

            outTable.add(infoTable).padBottom(4f).expandX().left().row()
            // Learnable classes are listed only in the detailed, non-upgrade view, for non-system
            // abilities that name at least one class.
            if (!showUpgradeInfo && !simpleInfo && !abInfo.system && abInfo.learnableClasses.size > 0) {
                var idx = 0
                val classTable = Table()
                (outTable.add(learnableClassesLabel).height(16f).pad(4f).expandX().left().colspan(15)).row()
                outTable.add(classTable).left().padLeft(15f).padBottom(7f).row()
                outTable.row()
                val raceConst = abInfo.learnableClasses
                // Each name is looked up first in the class map, then in the race map; names found
                // in neither are skipped.
                raceConst
                    ?.forEach { raceStr ->
                        (Global.assets.unitClassMap.getOrNull(raceStr) ?: Global.assets.unitRaceMap.getOrNull(raceStr))
                            ?.let { unitClass ->
                                classTable.add(
                                    ClassInfoTable.ChangeableClassButton(
                                        unitClass,
                                        ignoreUnlock = false
                                    )
                                )
                                    .width(105f)
                                    .height(20f)
                                    .pad(4f)
                                // idx counts only the buttons actually added, so rows break after
                                // every second one; e.g. three classes give two buttons then one.
                                idx++
                                if (idx % 2 == 0)
                                    classTable.row()
                            }
                    }
            }
        }
        (parent as? MyControllerScrollPane)?.apply {
            // When hosted in MyControllerScrollPane, the scroll position is reset so each rebuild
            // starts from the beginning of the content.
            scrollPercentX = 0f
            scrollPercentY = 0f
            updateVisualScroll()
        }
    }

    fun setInitialInfo(
        ability: Ability? = null,
        abilityInfo: SkillInfo? = null,
        level: Int? = null,
        icon: TextureRegion? = null,
        showKnowledgeInfo: Boolean = false,
        showUpgradeInfo: Boolean = true,
        simpleInfo: Boolean = false,
        skillOwner: UnitModel? = null,
        allowChangeLevel: Boolean = true,
        showUpgradeCost: Boolean = true
    ) {
        // Level precedence for the initial setup is worked out again after the fields are stored.
        initialLevel = level ?: ability?.level ?: 1
        this.icon = icon
        this.showKnowledgeInfo = showKnowledgeInfo
        this.showUpgradeInfo = showUpgradeInfo
        this.simpleInfo = simpleInfo
        this.skillOwner = skillOwner
        // Here an explicitly passed info wins over the ability's info, the reverse of the order
        // setSkillInfo uses.
        val realInfo = abilityInfo ?: ability?.info
        // When the registry holds an entry with the same name, that entry replaces the given info.
        this.abilityInfo = Global.assets.abilityInfoMap.getOrNull(realInfo?.name) ?: realInfo
        this.ability = ability
        // The ability's level wins over the level argument; e.g. an ability at level 4 with level
        // = 2 opens at 4.
        currentLevel = ability?.level ?: level ?: 1
        initialLevel = currentLevel
        this.allowChangeLevel = allowChangeLevel
        this.showUpgradeCost = showUpgradeCost
        setSkillInfo(currentLevel)
    }

    /**
     * Runs after every property initializer above, creating the lateinit children that
     * setSkillInfo uses, so setSkillInfo must not be called before construction finishes.
     */
    init {
        spawnTypeLabel = Label("", Global.assets.uiSkin).apply {
            spawnTypeTable.add(this).padLeft(5f).padRight(5f)
            // The tooltip text is built when it is shown, from the spawnType and spawnLevel stored
            // by the last rebuild.
            addTooltip({
                "${bundle("spawn_type")} : ${spawnType?.getName()} $spawnLevel ${bundle("lvl")}"
            }, {
                "${spawnType?.desc ?: ""}\n\n#" +
                        "${bundle("spawn_level", spawnLevel.toString())}\n" +
                        "  ${bundle("spawn_level_desc")}"
            }, openWindowWhenTouchMode = true)
        }
        manaLabel = PenaltyTable("info_mana", "")
        // The quantity tooltip always carries the Quest mode note, whatever the current mode.
        quantityLabel = Label(I18NManager.getBundle("quantity"), Global.assets.uiSkin).apply {
            addTooltip(
                text = bundle("quest_mode_charge_halved_text"),
                tooltipPos = TooltipManager.EPosition.Upper
            )
        }
        coolingTimeLabel = PenaltyTable("info_cooling_time", "")
        skillImgTable = Table()
        rangeTable = SkillRangeTable()
        typeImage = Image()
        val slotImageTable = Table().apply {
            add(typeImage).pad(5f)
            add(typeLabel)
        }.also {
            // The slot tooltip sits on the image and label together and reads slotTypeTitle and
            // slotTypeDesc lazily.
            it.addTooltip({ slotTypeTitle }, { slotTypeDesc }, openWindowWhenTouchMode = true)
        }
        slotTypeTable = slotImageTable
        abTypeTable = Table().apply {
            add(abTypeLabel).padRight(5f)
        }
        nameLabel.setAlignment(Align.center)
        val rightTable = Table()

        // Name row layout: icon column 60 wide, wrapped centred name 130 wide, then a 60-wide
        // column stacking mana, cooldown and quantity.
        nameTable.apply {
            defaults().grow()
            add(skillImgTable).width(60f)
            add(nameLabel).width(130f).center()
            nameLabel.setWrap(true)
            add(rightTable).width(60f)

            val rightTopTable = Table().apply {
                defaults().space(1f)
                nameTable.defaults().padBottom(3f)
                add(manaLabel).left().row()
                add(coolingTimeLabel).left().row()
                add(quantityLabel).left().row()
            }
            rightTable.add(rightTopTable)
            background = Global.assets.underlineBackGroundTitle
        }
        // Made untouchable so the banner does not take input.
        maxLevelInfoLabel = Label(bundle("dungeon_mode_upgrade_limit_message"), Global.assets.uiSkin).apply {
            touchable = Touchable.disabled
        }
        maxOuterTintTable = TintedTable().apply {
            add(maxLevelInfoLabel).expand()
        }
    }

    /**
     * Level display with arrows: previous button, digit box and next button, after the "lvl" label
     * added during property initialization.
     */
    class LevelLabel : Table() {
        var skillInfoTable: SkillInfoTable? = null

        var prevButton =
            UnitButton(
                "button_arrow_left",
                "simple",
                GameInput.NONE,
                HotKeyActor.EKeyPosition.TOP_LEFT_OUT,
            )
                .apply {
                    addListener(object : KtxInputListener() {
                        override fun touchDown(
                            event: InputEvent,
                            x: Float,
                            y: Float,
                            pointer: Int,
                            button: Int
                        ): Boolean {
                            // A disabled button ignores the press; the listener still returns
                            // true, so the touch is handled by this button.
                            if (!isDisabled) {
                                skillInfoTable?.setSkillInfo((skillInfoTable?.currentLevel ?: 1) - 1)
                            }
                            return true
                        }
                    })
                }

        var nextButton = UnitButton(
            "button_arrow_right",
            "simple",
            GameInput.NONE,
            HotKeyActor.EKeyPosition.TOP_LEFT_OUT
        )
            .apply {
                addListener(object : KtxInputListener() {
                    override fun touchDown(
                        event: InputEvent,
                        x: Float,
                        y: Float,
                        pointer: Int,
                        button: Int
                    ): Boolean {
                        if (!isDisabled) {
                            skillInfoTable?.setSkillInfo((skillInfoTable?.currentLevel ?: 1) + 1)
                        }
                        return true
                    }
                })
            }

        /**
         * Added to the table inside apply while properties initialize, which runs before init, so
         * it sits left of the arrow buttons.
         */
        var levelLabel = Label(bundle("lvl"), Global.assets.uiSkin, "little_large", Global.assets.uiSkin.getColor("base_font_color")).apply {
            this@LevelLabel.add(this).space(2f)
        }
        var levelDigitLabel = Label("1", Global.assets.uiSkin, "little_large", Global.assets.uiSkin.getColor("base_font_color")).apply {
            setAlignment(Align.center)
        }

        init {
            add(prevButton).size(20f).space(2f)
            TintedTable().let { digitTable ->
                add(digitTable).size(50f, 20f).space(2f)
                digitTable.add(levelDigitLabel).grow()
            }
            add(nextButton).size(20f).space(2f)
        }

        /**
         * Shows e.g. level 2, max 5 as "2 -> 3 / 5" with the next level tagged GREEN when
         * showUpgrade is on, otherwise "2 / 5". Previous is visible only when level changes are
         * allowed and currentLevel is above 1; next is visible only when they are allowed and
         * abilityInfo is upgradable at currentLevel.
         */
        fun update(level: Int, maxLevel: Int, showUpgrade: Boolean) {
            skillInfoTable?.also {
                if (showUpgrade) levelDigitLabel.setText("$level [GREEN]-> ${level + 1}[] / $maxLevel")
                else levelDigitLabel.setText("$level / $maxLevel")
                prevButton.isVisible = (it.allowChangeLevel && it.currentLevel > 1)
                nextButton.isVisible = it.allowChangeLevel && it.abilityInfo?.isUpgradable(it.currentLevel) == true
            }
        }
    }

}
