/*
 * Shows a window where a unit spends skill points on stat upgrades, on base abilities gated by
 * character level, and on class and subclass abilities gated by class levels. update clears
 * levelUpRewardList and calls setAbilitiesToLearn, which rebuilds every reward button and passes
 * each through setListener. Touching a button stores it in levelUpReward, fills the right panel
 * through setInfo and marks it as the only selected button. The learn button then learns it either
 * at once or after an 800 ms hold, spends one point, clears the selection and calls update again
 * so every button's dimmed state reflects the new levels and points.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.SkillInfoTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.updateHotKey
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getHandler
import com.jalnetor.game.basics.parseLevelSkillInfoString
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync
import ktx.collections.sortBy
import kotlin.math.max

class NewSkillWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal) {

    /**
     * Currently chosen reward button, or null. The setter keeps the learn button's disabled state
     * in step, and isLearnable(null) is false, so clearing the selection also disables the button.
     */
    var levelUpReward: SkillInfoButton? = null
        set(value) {
            field = value
            learnButton.isDisabled = !isLearnable(value)
        }

    /**
     * Section title labels. setAbilitiesToLearn resets all three to null on each rebuild, then
     * sets each one only if its section is built.
     */
    var statLabel: UnderlinedLabel? = null
    var baseLabel: UnderlinedLabel? = null
    var classLabel: UnderlinedLabel? = null

    var leftTable: Table = Table(Global.assets.uiSkin)
    var rightTable: Table = Table(Global.assets.uiSkin)

    /**
     * Tooltip text takes character level, class level and subclass level in that order; with no
     * unit, each is an empty string.
     */
    val classLevelLabel = Label("", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE)).apply {
        addListener(object : InputListener() {
            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                val bundle = I18NManager.getBundle("level")
                TooltipManager.setTooltip(
                    this@apply,
                    bundle,
                    null,
                    I18NManager.getBundle(
                        "level_class_level_desc",
                        unit?.get(EStat.LVL)?.toString() ?: "",
                        unit?.get(EStat.CLASSLVL)?.toString() ?: "",
                        unit?.get(EStat.SUB_CLASSLVL)?.toString() ?: ""
                    ), 160f, TooltipManager.EPosition.Down
                )
            }
        })
    }

    var levelPointLabel = Label("", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE))
    var skillsTable = TintedTable()
    var skillOuterTable = Table()
    var skillsPane: MyControllerScrollPane = createScrollPane(skillsTable, "no-background")
    var skillInfoTable = SkillInfoTable()
    /**
     * Unlike skillsPane, this pane can scroll on both axes, so long skill descriptions stay
     * reachable.
     */
    var skillInfoPane: MyControllerScrollPane = createScrollPane(skillInfoTable, "no-background").apply {
        setScrollingDisabled(false, false)
    }
    var infoParentTable = TintedTable()
    /**
     * With the label untouchable, touches land on the button itself, where the press listener
     * below is attached.
     */
    var learnButton = TextButton(I18NManager.getBundle("learn_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
    }

    /**
     * Holds every reward button of the current build. update clears it, setAbilitiesToLearn fills
     * it, and removeSelected and addFocusableActors walk it.
     */
    var levelUpRewardList = ArrayList<SkillInfoButton>()

    /**
     * A new unit invalidates both the detail panel and the chosen reward; nulling levelUpReward
     * also disables the learn button.
     */
    override fun onUnitChanged() {
        super.onUnitChanged()
        infoParentTable.clearChildren()
        levelUpReward = null
    }

    /**
     * Unselects every listed reward button, including ones that are no longer selected.
     */
    fun removeSelected() {
        for (s in levelUpRewardList) {
            s.setSelected(false)
        }
    }

    /**
     * Clears all other selections first, so at most one button in levelUpRewardList shows as
     * selected.
     */
    fun setSelected(button: SkillInfoButton) {
        removeSelected()
        button.setSelected(true)
    }

    /**
     * Lays out a left column (level text, point count, learn button, then the reward list spanning
     * those three columns) and a right column holding the detail panel, then wires the learn
     * button's press handling.
     */
    init {
        hotKeyInfoTableY = 20f
        addNameTableCenter()
        val rootTable = Table()
        table.add(rootTable).grow()
        nameLabel.setText(I18NManager.getBundle("new_skill_window"))
        rootTable.add(leftTable).size(300f, 270f).pad(5f)
        leftTable.setBackground(Global.assets.innerFrameBackground)
        rightTable.add(infoParentTable).size(280f, 270f).row()
        rootTable.add(rightTable).size(290f, 280f).pad(5f).row()
        leftTable.add(classLevelLabel).padRight(12f)
        leftTable.add(levelPointLabel)
        leftTable.add<TextButton>(learnButton).width(75f).row()
        leftTable.add(skillsPane).size(290f, 230f).padTop(5f).colspan(3).row()
        skillsPane.setFadeScrollBars(false)
        infoParentTable.setBackground(Global.assets.concaveBackground)
        learnButton?.apply {
            // Flags the button's HotKeyActor child, if one exists, for long press; the hold path
            // below drives that actor's progress value.
            children.find { it is HotKeyActor }?.let {
                (it as HotKeyActor).longPress = true
            }
            // Hold time needed on the long-press path. Example: after 400 ms held the progress
            // shown is 400 / 800 = 0.5.
            val holdMillis = 800L
            // Both flags are captured by the listener and shared across its callbacks. soundPlayed
            // limits the hover click to once per entry, and buttonPressed is polled by the hold
            // coroutine.
            var soundPlayed = false
            var buttonPressed = false

            addListener(object : InputListener() {

                override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    if (!soundPlayed) {
                        soundPlayed = true
                        SoundManager.playSound("button_click.wav")
                    }
                }

                // Leaving the button clears buttonPressed, which cancels a hold in progress, and
                // re-arms the hover sound.
                override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    buttonPressed = false
                    soundPlayed = false
                }

                // Releasing the touch clears buttonPressed, so the hold loop stops at its next 25
                // ms check.
                override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
                    buttonPressed = false
                    super.touchUp(event, x, y, pointer, button)
                }

                override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    // In info mode the touch is consumed but nothing is learned.
                    if (Global.infoMode) return true
                    if (!isDisabled) {
                        // Only an explicit false takes the immediate path. When longPress is true,
                        // or no settings object exists, the hold path below runs.
                        if (Settings.setting?.longPress == false) {
                            SoundManager.playSound("button_click2.wav")
                            unit?.let { unit ->
                                levelUpReward?.let {
                                    // Checks come in a set order: missing points show the point
                                    // message first, and any other isLearnable failure shows the
                                    // level message.
                                    if (unit.skillPoint > 0) {
                                        if (isLearnable(levelUpReward)) {
                                            if (it.learn(unit)) {
                                                SoundManager.playSound("positive_blip.wav")
                                                // The point is spent only when learn reports
                                                // success; a failed learn leaves points, selection
                                                // and list unchanged.
                                                unit.skillPoint--
                                                levelUpReward = null
                                                // Clearing the detail panel and rebuilding is needed
                                                // because the learned reward may now be gone or no
                                                // longer learnable, and other buttons' dimmed states
                                                // depend on the new levels and points.
                                                skillInfoTable.setInitialInfo(null)
                                                this@NewSkillWindow.update()
                                            }
                                        } else {
                                            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_level_message"), 2f)
                                        }
                                    } else {
                                        MessageManager.showBigMessage(I18NManager.getBundle("not_enough_point_message"), 2f)
                                    }
                                }
                            }
                        } else {
                            unit?.let { unit ->
                                levelUpReward?.let {
                                    if (unit.skillPoint > 0) {
                                        if (isLearnable(levelUpReward)) {
                                            // Set before the coroutine starts; touchUp or exit
                                            // clears it, and the loop treats that as a cancel.
                                            buttonPressed = true
                                            // May be null, in which case the hold still works but
                                            // no progress is shown.
                                            val hotKeyActor = children.find { it is HotKeyActor } as? HotKeyActor
                                            var canceled = false
                                            val start = System.currentTimeMillis()
                                            var timeElapsed = 0L

                                            // Stores the time held in timeElapsed and pushes the
                                            // matching fraction to the hot key actor.
                                            fun updateProgress() {
                                                timeElapsed = System.currentTimeMillis() - start
                                                hotKeyActor?.progress = timeElapsed / holdMillis.toFloat()
                                            }
                                            // Learns only once the button has been held for the whole delay
                                            KtxAsync.launch(getHandler()) {
                                                if (timeElapsed < holdMillis) {
                                                    delay(25)
                                                    while (true) {
                                                        if (!this@apply.isClickable() || !buttonPressed) {
                                                            canceled = true
                                                            hotKeyActor?.progress = 0f
                                                            break
                                                        }
                                                        updateProgress()
                                                        if (timeElapsed < holdMillis) delay(25) else break
                                                    }
                                                }
                                                // Unit and levelUpReward are read again at the
                                                // moment the hold completes, so a change made during
                                                // the hold affects what is learned.
                                                if (!canceled) {
                                                    hotKeyActor?.progress = 0f
                                                    SoundManager.playSound("button_click2.wav")
                                                    unit?.let { learner ->
                                                        levelUpReward?.let { reward ->
                                                            if (reward.learn(learner)) {
                                                                SoundManager.playSound("positive_blip.wav")
                                                                learner.skillPoint--
                                                                levelUpReward = null
                                                                skillInfoTable.setInitialInfo(null)
                                                                this@NewSkillWindow.update()
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_level_message"), 2f)
                                        }
                                    } else {
                                        MessageManager.showBigMessage(I18NManager.getBundle("not_enough_point_message"), 2f)
                                    }
                                }
                            }
                        }
                    }
                    // Always claiming the touch keeps this listener receiving the matching
                    // touchUp, which the hold logic needs.
                    return true
                }
            })
        }
        // Binds the menu-proceed input to this button as a long-press hot key.
        enrollLongPressHotKey(GameInput.MENU_PROCEED, learnButton)
    }

    /**
     * Rebuilds the whole reward list and resets the button text, which setInfo may have changed to
     * the upgrade wording. The list is cleared before setAbilitiesToLearn refills it, so old
     * buttons never remain selectable.
     */
    override fun update() {
        learnButton.setText(bundle("learn"))
        levelUpRewardList.clear()
        // Default text used only when no unit is set; with a unit, it is replaced by a message
        // chosen by whether any skill point remains.
        descLabel.setText(I18NManager.getBundle("choose_a_trait_to_learn_message"))
        unit?.let { unit ->
            if (unit.skillPoint > 0) {
                descLabel.setText(I18NManager.getBundle("choose_a_skill_to_learn_message"))
            } else {
                descLabel.setText(I18NManager.getBundle("no_skill_point_to_learn_message"))
            }
            setAbilitiesToLearn(unit)
        }
        // Re-syncs the button, since a rebuild can change whether the kept selection is still
        // learnable.
        learnButton.isDisabled = !isLearnable(levelUpReward)
        learnButton.updateHotKey()
        // Focus registration only happens while the window is attached to a parent.
        if (this.hasParent()) {
            addFocusableActors()
        }
    }

    /**
     * Follows the same check order as the learn button's immediate path (points, then isLearnable,
     * then a successful learn) but plays no sounds.
     */
    fun learn() {
        unit?.let { unit ->
            if (unit.skillPoint > 0) {
                if (isLearnable(levelUpReward)) {
                    if (levelUpReward?.learn(unit) == true) {
                        unit.skillPoint--
                        levelUpReward = null
                        skillInfoTable.setInitialInfo(null)
                        update()
                    }
                } else {
                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_level_message"), 2f)
                }
            } else {
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_point_message"), 2f)
            }
        }
    }

    /**
     * Returns true only when a unit exists, it has a skill point, its level passes the button's
     * constraint, and the button's own checkLearnableOnSkillWindow agrees. A null button is always
     * false.
     */
    fun isLearnable(skillButton: SkillInfoButton?): Boolean {
        unit?.let { unit ->
            val abConstraint = skillButton?.abConstraint
            // A missing constraint gives -1, so the level comparison passes for any level of at
            // least -1. Stat buttons from upgradeStat have no constraint and rely only on
            // checkLearnableOnSkillWindow.
            val minLevel = abConstraint?.minLevel ?: -1
            if (unit.skillPoint > 0) {
                // Constraints without needClassLevel compare character level instead, in the
                // else-if below.
                if (abConstraint == null || abConstraint.needClassLevel) {
                    // A constraint for a class other than the unit's counts against the subclass
                    // level. Example: minLevel 10, another class, SUB_CLASSLVL 9 gives false.
                    val isSubClass = unit.className != abConstraint?.className
                    if (unit.get(if (isSubClass) EStat.SUB_CLASSLVL else EStat.CLASSLVL) >= minLevel) {
                        skillButton?.let {
                            return it.checkLearnableOnSkillWindow(unit)
                        }
                    }
                } else if (unit.get(EStat.LVL) >= minLevel) {
                    skillButton?.let {
                        return it.checkLearnableOnSkillWindow(unit)
                    }
                }
            }
        }
        return false
    }

    /**
     * Builds three kinds of row into skillsTable: stat upgrades, base abilities and, if the unit
     * has a class, class abilities. Each created button is dimmed when not learnable, given
     * setListener and added to levelUpRewardList.
     */
    fun setAbilitiesToLearn(unit: UnitModel) {
        statLabel = null
        baseLabel = null
        classLabel = null
        // Produces the level, then class level and subclass level only when those names exist,
        // each joined by " / ".
        var levelString = bundle("lvl") + ": " + unit.get(EStat.LVL)
        if (unit.className != null) {
            levelString += " / " + unit.get(EStat.CLASSLVL)
        }
        if (unit.subClassName != null) {
            levelString += " / " + unit.get(EStat.SUB_CLASSLVL)
        }
        classLevelLabel.setText(levelString)
        levelPointLabel.setText(I18NManager.getBundle("skill_point") + ":" + unit.skillPoint)
        val className = unit.className
        // Counts buttons in the current row; five buttons force a new row. The class section below
        // reuses this counter.
        var nSkillInRow = 0
        skillsTable.clearChildren()
        // The outer table has no background; each row table carries its own underline background
        // instead.
        skillsTable.setBackground(null as Drawable?)
        var hBox = Table()
        UnderlinedLabel(I18NManager.getBundle("stats"), EFontSize.Medium).apply {
            statLabel = this
            addTooltip(bundle("stats"), null, bundle("new_skills_stats_desc"), 180f, TooltipManager.EPosition.Upper)
        }.also { hBox.add(it) }
        skillsTable.add<Table>(hBox).growX().row()
        // Stat buttons get no constraint, so isLearnable decides their dimming from skill points
        // and the button's own check.
        for (stat in unit.upgradeStat) {
            val skillInfoButton = SkillInfoButton()
            skillInfoButton.statType = stat
            setListener(skillInfoButton)
            skillInfoButton.dimmed = !isLearnable(skillInfoButton)
            hBox.add(skillInfoButton).size(35f).pad(5f).padBottom(15f)
            levelUpRewardList.add(skillInfoButton)
        }
        // Trailing filler keeps the buttons packed to the left.
        hBox.add().expandX()
        hBox.setBackground(Global.assets.underlineBackGroundSimple)
        val learnableAbilities = unit.learnableAbilities
        // Ordered by minLevel so rows run from the lowest level requirement upward.
        if (learnableAbilities.size > 1) {
            learnableAbilities.sortBy { it.minLevel }
        }
        // Base abilities are the ones gated by character level instead of class level.
        val abilitiesNotNeedClassLevel = learnableAbilities.filter { !it.needClassLevel }
        if (abilitiesNotNeedClassLevel.isNotEmpty()) {
            hBox = Table(Global.assets.uiSkin)
            hBox.setBackground(Global.assets.underlineBackGroundSimple)
            skillsTable.add(hBox).growX().left().row()
            UnderlinedLabel(I18NManager.getBundle("base"), EFontSize.Medium).apply {
                baseLabel = this
                addTooltip(bundle("base"), null, bundle("new_skills_base_desc"), 180f, TooltipManager.EPosition.Upper)
            }.also { hBox.add(it) }
            for (constraint in abilitiesNotNeedClassLevel) {
                // Only dims the "among" heading; each button is dimmed separately by isLearnable.
                val isReached = unit.get(EStat.LVL) >= constraint.minLevel
                var resetSkillCount = false
                // A constraint with several contents is shown as a choice group: its buttons sit
                // in a sub-table under an "among" heading, and the group always ends its row.
                if (constraint.contents != null) {
                    val among = Table()
                    UnderlinedLabel(I18NManager.getBundle("among"), dimmed = !isReached).also { among.add(it).growX().height(14f).colspan(10).row() }
                    hBox.add(among).padRight(20f)
                    for (content in constraint.contents!!) {
                        // Gives the skill info as first and its level as second.
                        val levelSkillInfo = parseLevelSkillInfoString(content)
                        SkillInfoButton().apply {
                            skillInfo = levelSkillInfo.first
                            abConstraint = constraint
                            level = levelSkillInfo.second
                            showMinLevel = true
                            dimmed = !isLearnable(this)
                            setListener(this)
                            levelUpRewardList.add(this)
                            among.add(this).size(35f).left().pad(1f).padRight(5f).padLeft(5f).padBottom(12f)
                            nSkillInRow++
                        }
                    }
                    resetSkillCount = true
                } else if (constraint.content != null) {
                    // The second parsed value is not used here; a skill takes priority, and a stat
                    // is shown only when no skill was parsed.
                    val (parsedSkillInfo, _, stat, parsedLevel) = constraint.parseInfo()
                    if (parsedSkillInfo != null) {
                        SkillInfoButton().apply {
                            skillInfo = parsedSkillInfo
                            abConstraint = constraint
                            level = parsedLevel
                            showMinLevel = true
                            dimmed = !isLearnable(this)
                            setListener(this)
                            hBox.add(this).size(35f).pad(5f).padTop(15f).padBottom(15f)
                            levelUpRewardList.add(this)
                            nSkillInRow++
                        }
                    } else if (stat != null) {
                        // Stats already at their maximum are not offered
                        if (constraint.setMax && unit.get(stat) >= (constraint.amount ?: 0)) {
                            continue
                        }
                        val statButton = SkillInfoButton().apply {
                            statType = stat
                            abConstraint = constraint
                            setMax = constraint.setMax
                            // Falls back to the parsed level when the constraint gives no amount.
                            amount = constraint.amount ?: parsedLevel
                            showMinLevel = true
                            dimmed = !isLearnable(this)
                            setListener(this)
                        }
                        hBox.add(statButton).size(35f).pad(5f).padTop(15f).padBottom(15f)
                        levelUpRewardList.add(statButton)
                        nSkillInRow++
                    }
                }
                // Closes the current row after five buttons or a choice group. An empty row loses
                // its underline, a filler is added, and a fresh row table starts with a 35-pixel
                // indent spacer.
                if (nSkillInRow >= 5 || resetSkillCount) {
                    nSkillInRow = 0
                    skillsTable.row()
                    if (hBox.children.isEmpty) {
                        hBox.setBackground(null as Drawable?)
                    }
                    hBox.add().grow()
                    hBox = Table(Global.assets.uiSkin)
                    hBox.setBackground(Global.assets.underlineBackGroundSimple)
                    skillsTable.add(hBox).growX().left().row()
                    hBox.add().width(35f)
                }
            }
            // Closes the last base row the same way, dropping its underline if nothing was added.
            hBox.add().grow()
            if (hBox.children.isEmpty) {
                hBox.setBackground(null as Drawable?)
            }
        }
        // The class section exists only when the unit has a class name.
        className?.let {
            // Starting values that no real constraint matches, so the first addSkill call always
            // opens a titled row.
            var minLevel = -10
            var minLevelPrevious = 0
            var category = -1
            var previousCategory = 0
            var classHBox = Table(Global.assets.uiSkin)
            classHBox.setBackground(Global.assets.underlineBackGroundSimple)
            skillsTable.add(classHBox).growX().left()
            // Places one class-level constraint. The row category is 2 for another class's ability
            // and 1 for the unit's own class. The local needClassLevel is true only in the
            // other-class case and picks the subclass wording for the title and tooltip.
            val addSkill = fun(constraint: UnitModel.UnitTemplate.AbilityConstraint) {
                minLevelPrevious = minLevel
                minLevel = constraint.minLevel
                var needClassLevel = true
                if (constraint.needClassLevel && unit.className != constraint.className) {
                    previousCategory = category
                    category = 2
                } else {
                    previousCategory = category
                    category = if (constraint.needClassLevel) 1 else 0
                    needClassLevel = false
                }
                // Reached means the matching level meets minLevel: class level for the unit's own
                // class, subclass level for another class, and character level when no class level
                // is needed.
                val isReached = if (constraint.needClassLevel) unit.get(if (unit.className == constraint.className) EStat.CLASSLVL else EStat.SUB_CLASSLVL) >= minLevel else unit.get(EStat.LVL) >= minLevel
                // A new level or class category starts a new titled row
                if (minLevelPrevious != minLevel || category != previousCategory) {
                    nSkillInRow = 0
                    // max keeps the shown level at least 1. Example: minLevel -1 shows level 1.
                    val title = I18NManager.getBundle(if (needClassLevel) "sub_skill_window_level" else "skill_window_level", max(1, minLevel).toString())
                    val tocCategory = bundle(if (needClassLevel) "sub_class_skill" else "class_skill")
                    val desc = bundle(if (needClassLevel) "new_skills_sub_desc" else "new_skills_class_desc")
                    // A -1 title goes into the existing row started above without a line break or
                    // dimming; any other title starts a new row and is dimmed while its level is
                    // unreached.
                    if (minLevel == -1) {
                        UnderlinedLabel(title, EFontSize.Medium).apply {
                            classLabel = this
                            addTooltip(tocCategory, null, desc, 180f, TooltipManager.EPosition.Upper)
                        }.also { classHBox.add(it) }
                    } else {
                        skillsTable.row()
                        if (classHBox.children.isEmpty) {
                            classHBox.setBackground(null as Drawable?)
                        }
                        classHBox.add().grow()
                        classHBox = Table(Global.assets.uiSkin)
                        classHBox.setBackground(Global.assets.underlineBackGroundSimple)
                        skillsTable.add(classHBox).growX().left()
                        // classLabel keeps only the first titled class row; later titles are not
                        // stored.
                        if (classLabel == null) {
                            UnderlinedLabel(title, EFontSize.Medium, !isReached).apply {
                                classLabel = this
                                addTooltip(tocCategory, null, desc, 180f, TooltipManager.EPosition.Upper)
                            }.also { classHBox.add(it) }
                        } else {
                            UnderlinedLabel(title, EFontSize.Medium, !isReached).apply {
                                addTooltip(tocCategory, null, desc, 180f, TooltipManager.EPosition.Upper)
                            }.also { classHBox.add(it) }
                        }
                    }
                }
                var resetSkillCount = false
                // Choice groups and single rewards are laid out the same way as in the base
                // section, but without the minimum-level badge.
                if (constraint.contents != null) {
                    val among = Table()
                    UnderlinedLabel(I18NManager.getBundle("among"), dimmed = !isReached).also { among.add(it).growX().height(14f).colspan(10).row() }
                    classHBox.add(among).padRight(20f)
                    for (content in constraint.contents!!) {
                        val levelSkillInfo = parseLevelSkillInfoString(content)
                        SkillInfoButton().apply {
                            skillInfo = levelSkillInfo.first
                            abConstraint = constraint
                            level = levelSkillInfo.second
                            dimmed = !isLearnable(this)
                            setListener(this)
                            levelUpRewardList.add(this)
                            among.add(this).size(35f).left().pad(1f).padRight(5f).padLeft(5f).padBottom(12f)
                            nSkillInRow++
                        }
                    }
                    resetSkillCount = true
                } else if (constraint.content != null) {
                    val (parsedSkillInfo, _, stat, parsedLevel) = constraint.parseInfo()
                    if (parsedSkillInfo != null) {
                        SkillInfoButton().apply {
                            skillInfo = parsedSkillInfo
                            abConstraint = constraint
                            level = parsedLevel
                            dimmed = !isLearnable(this)
                            setListener(this)
                            classHBox.add(this).size(35f).pad(5f).padTop(15f).padBottom(15f)
                            levelUpRewardList.add(this)
                            nSkillInRow++
                        }
                    } else if (stat != null) {
                        // Stats already at their maximum are not offered
                        if (constraint.setMax && unit.get(stat) >= (constraint.amount ?: 0)) {
                            // Inside this anonymous function, return leaves only addSkill, so just
                            // this maxed stat is skipped and the loops continue.
                            return
                        }
                        val statButton = SkillInfoButton().apply {
                            statType = stat
                            abConstraint = constraint
                            setMax = constraint.setMax
                            amount = constraint.amount ?: parsedLevel
                            dimmed = !isLearnable(this)
                            setListener(this)
                        }
                        classHBox.add(statButton).size(35f).pad(5f).padTop(15f).padBottom(15f)
                        levelUpRewardList.add(statButton)
                        nSkillInRow++
                    }
                }
                // Same row-break rule as the base section: five buttons or a choice group start a
                // fresh indented row.
                if (nSkillInRow >= 5 || resetSkillCount) {
                    nSkillInRow = 0
                    skillsTable.row()
                    if (classHBox.children.isEmpty) {
                        classHBox.setBackground(null as Drawable?)
                    }
                    classHBox.add().grow()
                    classHBox = Table(Global.assets.uiSkin)
                    classHBox.setBackground(Global.assets.underlineBackGroundSimple)
                    skillsTable.add(classHBox).growX().left()
                    classHBox.add().width(35f)
                }
            }
            // Own-class constraints are added first and other-class ones second. Because the
            // category changes between them, the subclass constraints always start under a new
            // title.
            for (constraint in unit.learnableAbilities.filter { it.needClassLevel && it.className == unit.className }) {
                addSkill(constraint)
            }
            for (constraint in unit.learnableAbilities.filter { it.needClassLevel && it.className != unit.className }) {
                addSkill(constraint)
            }
            // Closes the final class row, then adds a growing cell so the content stays at the top
            // of the pane.
            if (classHBox.children.isEmpty) {
                classHBox.setBackground(null as Drawable?)
            }
            classHBox.add().grow()
            skillsTable.row()
            skillsTable.add().grow()
        }
    }

    /**
     * Fills the right panel for the touched button. A skill the unit already has is shown as an
     * upgrade at the button's level, with the button text changed to the upgrade wording. An
     * unknown skill is shown from the button's skill info, and a stat shows its name and
     * description. A button with neither only resets the text.
     */
    fun setInfo(skillInfoButton: SkillInfoButton) {
        learnButton.setText(bundle("learn"))
        val ability = skillInfoButton.skillInfo
        val stat = skillInfoButton.statType
        val level = skillInfoButton.level
        val unitTemplate = skillInfoButton.abConstraint
        if (ability != null) {
            // Looks the skill up by name on the unit; a match means the skill is already known.
            unit?.findSkill(ability.name)?.let {
                infoParentTable.clearChildren()
                infoParentTable.add(skillInfoPane).grow()
                skillInfoTable.setInitialInfo(it, null, level, skillInfoButton.icon, false, true, false, null,
                        false, false)
                learnButton.setText(bundle("upgrade"))
                return
            }
            infoParentTable.clearChildren()
            infoParentTable.add(skillInfoPane).grow()
            skillInfoTable.setInitialInfo(null, ability, level, skillInfoButton.icon, false, false, false, null,
                    false, false)
        } else if (stat != null) {
            infoParentTable.clearChildren()
            val msg = Label(stat.getInfo().toString(), Global.assets.uiSkin)
            msg.setWrap(true)
            // A trailing growing cell after the description pushes the stat text to the top of the
            // panel.
            infoParentTable.add(UnderlinedLabel(I18NManager.getBundle("increase_stat_message", stat.getName()), EFontSize.Medium)).height(24f).growX().pad(15f).row()
            infoParentTable.add(msg).growX().pad(20f).row()
            infoParentTable.add().grow()
        }
    }

    /**
     * Hover shows the button's tooltip and leaving hides it. Touch selects the button: the
     * levelUpReward setter updates the learn button, then the details are filled and the highlight
     * moves.
     */
    fun setListener(skillInfoButton: SkillInfoButton) {
        skillInfoButton.addListener(object : InputListener() {
            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                skillInfoButton.setTooltip()
            }

            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                levelUpReward = skillInfoButton
                setInfo(skillInfoButton)
                setSelected(skillInfoButton)
                return true
            }
        })
    }

    /**
     * Refreshes the unit and player information windows so points spent here show up there.
     */
    override fun onWindowClosed() {
        Windows.unitInfoWindow.update()
        Windows.playerInformationWindow.update()
    }

    /**
     * Makes every reward button focusable, and starts focus on the first reward, or on the learn
     * button when the list is empty.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        for (actor in levelUpRewardList) {
            Global.ui_stage.addFocusableActor(actor)
        }
        setFirstFocuseActor(levelUpRewardList.getOrNull(0) ?: learnButton)
    }
}
